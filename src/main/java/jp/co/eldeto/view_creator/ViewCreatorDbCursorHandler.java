/*
 * Exposes a scrollable, updatable JDBC result set to script code for reading and editing rows in
 * place. The script constructor takes a data source name and a query. The constructor opens a
 * connection through DbManager, runs the query on a TYPE_SCROLL_SENSITIVE, CONCUR_UPDATABLE
 * statement and keeps the connection, statement and result set in fields. Scripts move with next,
 * read with getString, change one column of the current row with updateRow and end with release.
 * Setup errors go to the error properties, while the row methods signal failure only through their
 * return values.
 */
package jp.co.eldeto.view_creator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jp.co.eldeto.foundation.database.DbManager;
import jp.co.eldeto.foundation.database.DbsConnection;
import jp.co.eldeto.system.javascript.Context;
import jp.co.eldeto.system.javascript.Function;
import jp.co.eldeto.system.javascript.ScriptableObject;
import jp.co.eldeto.system.javascript.imapi.ValueObject;

/**
 * ビューファイル作成ツールカーソルHandlerオブジェクト
 */
public class ViewCreatorDbCursorHandler extends ScriptableObject
{
private final static ScriptableObject PROTOTYPE = new ValueObject();

	/**
	 * Created in this order by the constructor; a field stays null if the constructor stops before
	 * reaching it.
	 */
	private DbsConnection dbsc          = null;
	private Statement statement			= null;
	private ResultSet result			= null;
//////////////////////////////////////////////////////////////////////////////
//	Constructor
///////////////////////////////////////////////////////////////////////////////

	/**
	 *  コンストラクタ処理
	 */
	public ViewCreatorDbCursorHandler()
	{
		// Sets every error property to its no-error value; the two-argument constructor does not
		// call this one.
		this.defineProperty( "majorErrorCode", new Integer(0), 0 );
		this.defineProperty( "majorErrorMessage", "", 0 );
		this.defineProperty( "minorErrorCode", new Integer(0), 0 );
		this.defineProperty( "minorErrorMessage", "", 0 );
		this.defineProperty( "errorMessage", "", 0 );
		this.defineProperty( "sql", "", 0 );
		this.defineProperty( "error", new Boolean(false), 0 );
	}

	/**
	   *  コンストラクタ処理
	   *
	 * @param dbName				DataSource
	 * @param sql					ＳＱＬ
	   */
	public ViewCreatorDbCursorHandler( String dbName, String sql )
	{
		// The sql property keeps the query exactly as it was passed in.
		if( sql != null )
		{
			this.defineProperty( "sql", sql, 0 );
		}

		// Both arguments are required; if either is null, only the invalid-argument message and
		// the error flag are set.
		if( dbName != null && sql != null )
		{
			try
			{
				DbManager dbm = new DbManager( dbName );
				if( dbm.isConnect() == false )
				{
					// No connection: majorErrorCode -1, and no JDBC object is created.
					this.defineProperty( "majorErrorCode", new Integer(-1), 0 );
					this.defineProperty( "majorErrorMessage", "エラーです。", 0 );
					this.defineProperty( "minorErrorCode", new Integer(0), 0 );
					this.defineProperty( "minorErrorMessage", "", 0 );
					this.defineProperty( "errorMessage", "接続が確立されていません。", 0 );
					this.defineProperty( "error", new Boolean(true), 0 );
					return;
				}
				dbsc = dbm.getConnection();
				// CONCUR_UPDATABLE is what allows updateRow to write through the result set
				// itself, with no separate UPDATE statement.
				statement = dbsc.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE	);
				// If no result set is produced, result stays null and no error is set; the statement
				// and connection are released, and updateRow then returns false.
				if( statement.execute(sql) == false )
				{
					jsFunction_release();
					return;	//	エラー
				}
				result = statement.getResultSet();
			}
			catch( SQLException sqle )
			{
				// Error codes are stored here as strings, while the other paths store Integer
				// values.
				this.defineProperty( "majorErrorCode", Integer.toString(sqle.getErrorCode()), 0 );
				this.defineProperty( "majorErrorMessage", sqle.getMessage(), 0 );

				// The chained exception, if present, fills the minor fields; otherwise they are
				// reset.
				SQLException _sqle = sqle.getNextException();
				if( _sqle != null )
				{
					this.defineProperty( "minorErrorCode", Integer.toString(_sqle.getErrorCode()), 0 );
					this.defineProperty( "minorErrorMessage", _sqle.getMessage(), 0 );
				}
				else
				{
					this.defineProperty( "minorErrorCode", new Integer(0), 0 );
					this.defineProperty( "minorErrorMessage", "", 0 );
				}

				this.defineProperty( "errorMessage", "エラーです。", 0 );
				this.defineProperty( "error", new Boolean(true), 0 );
				// Closes whatever had been opened before the exception.
				jsFunction_release();
			}
		}
		else
		{
			this.defineProperty( "errorMessage", "引数が不正です。", 0 );
			this.defineProperty( "error", new Boolean(true), 0 );
		}

	}

///////////////////////////////////////////////////////////////////////////////
//	Mandatory Method
///////////////////////////////////////////////////////////////////////////////

	/**
	 * クラス名称を返します。
	 *
	 *@return クラス名称
	 */
	public String getClassName()
	{
		return "ViewCreatorDbCursorHandler";
	}


	/**
	 * コンストラクタ処理を行います。
	 */
	public static Object js_ViewCreatorDbCursorHandler(
														Context cx,
														Object[] args,
														Function ctorObj,
														boolean inNewExpr)
	{
		// Called without new, it returns null.
		if (!inNewExpr)
		{
			return null;
		}

		String dbName = null;
		String sql = null;

		// With fewer than two arguments, or on a failed cast, the unassigned names stay null and
		// the constructor reports invalid arguments.
		if( args.length >= 2 )
		{	//	引数は２個
			try
			{
				dbName = (String)args[0];
				sql = (String)args[1];
			}
			catch( ClassCastException cce )
			{
				//	パラメータが不正
			}
		}

		return( new ViewCreatorDbCursorHandler( dbName, sql ) );
	}


//////////////////////////////////////////////////////////////////////////////////////
//	Method
//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * リリースです。
	 */
	public void jsFunction_release()
	{
		try
		{
			// Fields left null by a failed constructor are skipped; any exception ends the method
			// silently.
			if( result != null )
			{
				result.close();
			}
			if( statement != null )
			{
				statement.close();
			}
			if( dbsc != null )
			{
				dbsc.release();
			}
			return;
		}
		catch( SQLException sqle )
		{
			return;
		}
		catch( Exception e )
		{
			return;
		}
	}

	/**
	 * 次の行があるかを判定します。
	 * @return  ture:行あり。false:行すでになし。
	 */
	public boolean jsFunction_next()
	{
		boolean flag = false;
		try
		{
			// An SQLException is reported the same way as reaching the end of the rows.
			flag = result.next();
		}
		catch( SQLException sqle )
		{
			flag = false;
		}
		return( flag );
	}

	/**
	 * 指定した列名の内容をを文字列で返します。
	 * @param name  カラム名
	 * @return  カラムから書き出された結果
	 */
	public String jsFunction_getString( String name )
	{
		try
		{
			// Reads by column label from the current row; an SQL error and an SQL NULL both give
			// null.
			return( result.getString( name ) );
		}
		catch( SQLException sqle )
		{
			return( null );
		}
	}

	protected void finalize()
      {
		try
		{
			// Closes only while the connection is open; the first exception ends the chain
			// silently.
			if( dbsc.isClosed() == false )
			{
				result.close();
				statement.close();
				dbsc.release();
			}
			return;
		}
		catch( SQLException sqle )
		{
			return;
		}
		catch( Exception e )
		{
			return;
		}

	}

	/**
	 * 列を更新するためのupdateメソッドです。
	 * @param name  カラム名
	 * @param obj  更新後のデータ
	 * @return  ture:列更新成功、false:列更新失敗。
	 */
	public boolean jsFunction_updateRow( String name, Object obj )
	{
		boolean flag = false;

		// Returns false without touching the cursor when there is no result set or no column name.
		if( result == null || name == null )
		{
			return( flag );
		}

		try
		{
			// updateObject stages the value in the current row and updateRow writes it to the
			// database, so each call changes one column. Any exception is swallowed and gives
			// false without setting the error properties.
			result.updateObject(name, obj);
			result.updateRow();
			flag = true;
		}
		catch( SQLException sqle )
		{
		}
		catch( Exception e )
		{
		}

		return( flag );
	}

}

/*
 * Exposes a DB2-style updatable cursor to script code, so a script can walk the rows of a query
 * and rewrite the row the cursor is on with a positioned UPDATE. The script constructor gathers
 * three string arguments and passes them to the constructor. The constructor opens a connection
 * through DbManager, runs the query with FOR UPDATE, reads the cursor name and prepares the update
 * statement with a WHERE CURRENT OF clause. Callers then loop with next and getString, bind the
 * update's parameters with setUpdateRowData, run updateRow for the current row and finish with
 * release. Failures are not thrown but reported through the error properties.
 */
package jp.co.eldeto.view_creator;

import java.sql.PreparedStatement;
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
 * ビューファイル作成ツールDB2カーソルHandlerオブジェクト
 */
public class ViewCreatorDb2CursorHandler extends ScriptableObject
{
private final static ScriptableObject PROTOTYPE = new ValueObject();

	/**
	 * The connection, statement, cursor and prepared update are all created in the constructor, in
	 * that order, and stay null from the point where it stops early; release closes whichever of
	 * them were opened.
	 */
	private DbsConnection dbsc          = null;
	private Statement statement			= null;
	private ResultSet result			= null;
	private PreparedStatement preStatement= null;
	/**
	 * Taken from the open result set, so the prepared update is tied to this cursor: with cursor
	 * C1 and updateSql "UPDATE T SET A = ?", the prepared text becomes "UPDATE T SET A = ? WHERE
	 * CURRENT OF C1".
	 */
	private String cursorName			= null;
	private String positionClause	= null;
//////////////////////////////////////////////////////////////////////////////
//	Constructor
///////////////////////////////////////////////////////////////////////////////

	/**
	 *  コンストラクタ処理
	 */
	public ViewCreatorDb2CursorHandler()
	{
		// Sets every error property to its no-error value. The argument constructor does not chain
		// to this one, so it defines only the properties that its own path reaches.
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
	 * @param updateSql				ＵＰＤＡＴＥＳＱＬ
	   */
	public ViewCreatorDb2CursorHandler( String dbName, String sql, String updateSql )
	{
		// Records the query as passed in, before " FOR UPDATE" is added further down.
		if( sql != null )
		{
			this.defineProperty( "sql", sql, 0 );
		}

		// All three arguments are required; if any is null, the else branch only sets the
		// invalid-argument message and the error flag.
		if( dbName != null && sql != null && updateSql != null )
		{
			try
			{
				DbManager dbm = new DbManager( dbName );
				// When no connection is available, the method returns with majorErrorCode -1
				// before any JDBC object exists, so release has nothing to close.
				if( dbm.isConnect() == false )
				{
					this.defineProperty( "majorErrorCode", new Integer(-1), 0 );
					this.defineProperty( "majorErrorMessage", "エラーです。", 0 );
					this.defineProperty( "minorErrorCode", new Integer(0), 0 );
					this.defineProperty( "minorErrorMessage", "", 0 );
					this.defineProperty( "errorMessage", "接続が確立されていません。", 0 );
					this.defineProperty( "error", new Boolean(true), 0 );
					return;
				}
				dbsc = dbm.getConnection();
				statement = dbsc.createStatement();

				// FOR UPDATE makes the cursor updatable so that WHERE CURRENT OF can name it; only
				// the local copy changes, and the sql property keeps the original text.
				sql = sql + " FOR UPDATE";
				// When execute reports an update count instead of rows, the constructor returns
				// with result and preStatement null and sets no error property; updateRow then
				// returns false.
				if( statement.execute(sql) == false )
				{
					return;	//	エラー
				}
				result = statement.getResultSet();

				// The cursor name is only available once the query is executing, which is why the
				// update is prepared after execute and not before it.
				cursorName = result.getCursorName();
				positionClause = " WHERE CURRENT OF "+cursorName;
				preStatement = dbsc.prepareStatement(updateSql+positionClause);
			}
			catch( SQLException sqle )
			{
				// Here the error codes are stored as strings, while the not-connected and no-error
				// paths store Integer values.
				this.defineProperty( "majorErrorCode", Integer.toString(sqle.getErrorCode()), 0 );
				this.defineProperty( "majorErrorMessage", sqle.getMessage(), 0 );

				// The chained exception, if there is one, fills the minor fields; otherwise they
				// are reset to 0 and an empty string.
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
				// Closes whatever was opened before the failing call.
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
		return "ViewCreatorDb2CursorHandler";
	}


	/**
	 * コンストラクタ処理を行います。
	 */
	public static Object js_ViewCreatorDb2CursorHandler(
														Context cx,
														Object[] args,
														Function ctorObj,
														boolean inNewExpr)
	{
		// Called as a plain function rather than with new, it returns null and creates no object.
		if (!inNewExpr)
		{
			return null;
		}

		String dbName = null;
		String sql = null;
		String updateSql = null;

		// With fewer than three arguments all three stay null, so the constructor takes the
		// invalid-argument path. A failed cast keeps the values assigned before it: if args[1] is
		// a number, dbName is set but sql and updateSql stay null.
		if( args.length >= 3 )
		{	//	引数は３個
			try
			{
				dbName = (String)args[0];
				sql = (String)args[1];
				updateSql = (String)args[2];
			}
			catch( ClassCastException cce )
			{
				//	パラメータが不正
			}
		}

		return( new ViewCreatorDb2CursorHandler( dbName, sql, updateSql ) );
	}


//////////////////////////////////////////////////////////////////////////////////////
//	Method
//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * リリースです。
	 */
	public void jsFunction_release()
	{
		// Closes the cursor before the statement and the connection. Fields left null by a failed
		// constructor are skipped; any exception ends the method silently and skips the remaining
		// closes.
		try
		{
			if( result != null )
			{
				result.close();
			}
			if( statement != null )
			{
				statement.close();
			}
			if( preStatement != null )
			{
				preStatement.close();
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
			// Moves the cursor that the positioned update targets, so updateRow changes the row
			// last reached here. An SQLException is treated the same as having no more rows.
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
			// Reads the column by its label from the current row. An SQL error gives null, the
			// same value that an SQL NULL gives.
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
			// Closes everything only while the connection is still open; the first exception ends
			// the chain silently and skips the remaining closes.
			if( dbsc.isClosed() == false )
			{
				result.close();
				statement.close();
				preStatement.close();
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
     * 更新用SQLのパラメータを設定します。
     */
	public void jsFunction_setUpdateRowData( int index, Object value )
	{
		try
		{
			// Index is the 1-based position of a ? in updateSql. Bound values stay in place across
			// updateRow calls until they are set again.
			preStatement.setObject(index, value);
		}
		catch( SQLException sqle )
		{
			this.defineProperty( "majorErrorCode", Integer.toString(sqle.getErrorCode()), 0 );
			this.defineProperty( "majorErrorMessage", sqle.getMessage(), 0 );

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
		}
		catch( Exception e )
		{
			// Non-SQL exceptions are only printed to standard output and leave the error
			// properties unchanged.
			System.out.println(e);
		}
	}

	/**
	 * 列を更新するためのupdateメソッドです。
	 */
	public boolean jsFunction_updateRow()
	{
		boolean flag = false;

		// Covers the constructor paths that stopped before the cursor or the update statement
		// existed.
		if( result == null || preStatement == null )
		{
			return( flag );
		}

		try
		{
			// Runs the positioned update against the cursor's current row; the method reports true
			// once execute returns, whatever number of rows it changed.
			preStatement.execute();
			flag = true;
		}
		catch( SQLException sqle )
		{
			this.defineProperty( "majorErrorCode", Integer.toString(sqle.getErrorCode()), 0 );
			this.defineProperty( "majorErrorMessage", sqle.getMessage(), 0 );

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
		}
		catch( Exception e )
		{
			System.out.println(e);
		}

		return( flag );
	}
}

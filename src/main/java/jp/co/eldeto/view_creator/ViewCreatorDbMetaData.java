/*
 * Gives script code read access to database structure through JDBC DatabaseMetaData on a single
 * connection. The constructor opens the connection through DbManager for the given data source
 * name. getTableInfo, getColumnInfo and getPrimaryInfo each fetch the metadata, use the connected
 * user name as the schema and return text joined by spaces or pipes, retrying with upper-cased
 * names when the first lookup finds nothing. getColumnInfo resolves the table through
 * findTableName before it queries it. release hands the connection back, and the query methods
 * return null on failure instead of setting the error properties.
 */
package jp.co.eldeto.view_creator;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jp.co.eldeto.foundation.database.DbManager;
import jp.co.eldeto.foundation.database.DbsConnection;
import jp.co.eldeto.system.javascript.Context;
import jp.co.eldeto.system.javascript.Function;
import jp.co.eldeto.system.javascript.ScriptableObject;
import jp.co.eldeto.system.javascript.imapi.ValueObject;

/**
 * ビューファイル作成ツールDBメタ情報オブジェクト
 */
public class ViewCreatorDbMetaData extends ScriptableObject
{
    private static final ScriptableObject PROTOTYPE = new ValueObject();
    /**
     * Set only when the constructor connects; release, finalize and every query method read it.
     */
    private DbsConnection dbsc          = null;

    // DB のMeta情報を持つオブジェクト
    private DatabaseMetaData oDBMeta = null;

///////////////////////////////////////////////////////////////////////////////
//  Constructor
///////////////////////////////////////////////////////////////////////////////

    /**
     *  コンストラクタ処理
     *
     */
    public ViewCreatorDbMetaData()
    {
        // Sets every error property to its no-error value; the one-argument constructor does not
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
       */
    public ViewCreatorDbMetaData( String dbName)
    {
        // A null name sets the invalid-argument error and leaves the connection null.
        if( dbName == null )
        {
            this.defineProperty( "errorMessage", "引数が不正です。", 0 );
            this.defineProperty( "error", new Boolean(true), 0 );
            return;
        }

        try
        {
            DbManager dbm = new DbManager( dbName );
            if( dbm.isConnect() == false )
            {
                // No connection: majorErrorCode -1 and the connection field stays null.
                this.defineProperty( "majorErrorCode", new Integer(-1), 0 );
                this.defineProperty( "majorErrorMessage", "エラーです。", 0 );
                this.defineProperty( "minorErrorCode", new Integer(0), 0 );
                this.defineProperty( "minorErrorMessage", "", 0 );
                this.defineProperty( "errorMessage", "接続が確立されていません。", 0 );
                this.defineProperty( "error", new Boolean(true), 0 );
                return;
            }

            dbsc = dbm.getConnection();
        }
        catch( SQLException sqle )
        {
            // Error codes are stored here as strings, with the chained exception filling the minor
            // fields when present.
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
    }

///////////////////////////////////////////////////////////////////////////////
//  Mandatory Method
///////////////////////////////////////////////////////////////////////////////

    /**
     * クラス名称を返します。
     *
     *@return クラス名称
     */
    public String getClassName()
    {
        return "ViewCreatorDbMetaData";
    }


    /**
     * コンストラクタ処理を行います。
     */
    public static Object js_ViewCreatorDbMetaData(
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

        // A missing or non-string argument leaves dbName null, so the constructor reports invalid
        // arguments.
        if( args.length >= 1 )
        {   //    引数は１個
            try
            {
                dbName = (String)args[0];
            }
            catch( ClassCastException cce )
            {
                //    パラメータが不正
            }
        }

        return( new ViewCreatorDbMetaData( dbName ) );
    }


//////////////////////////////////////////////////////////////////////////////////////
//  Method
//////////////////////////////////////////////////////////////////////////////////////

    public void jsFunction_release()
    {
        try
        {
            // Any exception, including one raised when no connection was opened, ends the method
            // quietly.
            dbsc.release();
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

    protected void finalize()
      {
        try
        {
            // Releases the connection only while it is still open, and swallows any exception.
            if( dbsc.isClosed() == false )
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
     * データベースの構造をMeta情報を元に取得します。
     * @return データべースに存在するテーブル名称が空白区切りになった文字列を返します。
     */
    public String jsFunction_getTableInfo()
    {
        StringBuffer buff = new StringBuffer();
        ResultSet rset = null;
        // Stays empty when no table is found, so an empty string means none and null means
        // failure.
        String retString = "";
        int count = 0;
        // Views are listed together with tables.
        String[] tableType = { "TABLE","VIEW"};

        try
        {
            // DatabaseMetaData を取得する
            oDBMeta = dbsc.getMetaData();

            // データベースに接続しているユーザ名を取得する
            String userName = oDBMeta.getUserName();

                    // ユーザ名をスキーマ名に指定してgetTablesを実行する
                    rset = oDBMeta.getTables(null, userName,
                                                "%", tableType);
                    // Column 3 of getTables is TABLE_NAME, and each name is followed by a space:
                    // tables A and B build "A B ", which is trimmed to "A B".
                    while (rset.next()) {
                        buff.append(rset.getString(3) + " ");
                        count++;
                    }
                    rset.close();
                    //取得件数が0件の場合は、ユーザ名を大文字にして再取得を試みる。
                    if (count == 0) {
                            // Runs only when the first lookup found nothing, and repeats it with
                            // the schema upper-cased, for example "app" becoming "APP".
                            rset = oDBMeta.getTables(null, userName.toUpperCase(),
                                                     "%", tableType);
                            // データを取りだす
                    while (rset.next()) {
                        buff.append(rset.getString(3) + " ");
                        count++;
                    }
                    rset.close();
                    }

            // 再度判定
            if (count > 0) {
                // 最後のスペースを削除
                retString = buff.toString().substring(0,buff.length()-1);
            }
        }
        catch(Exception e)
        {
            // The stack trace goes to standard error and the caller gets null.
            e.printStackTrace();
            retString = null;
        }
        return retString;
    }

    /**
     * 指定したテーブルのカラム情報を表します。
     * @param tableName テーブルの名称
     * @return 各列の情報をパイプ「|」で繋いだ応答値
     */
    public String jsFunction_getColumnInfo(String tableName)
    {
        StringBuffer buff = new StringBuffer();
        ResultSetMetaData rsetmeta = null;
        String retString = "";

        try
        {
            // DatabaseMetaData を取得する
            oDBMeta = dbsc.getMetaData();

            // データベースに接続しているユーザ名を取得する
            String userName = oDBMeta.getUserName();

            // Meta情報から該当するテーブル名称を取得する
            String name = findTableName(userName, tableName);
            // When no table matches in either schema, the method returns null before any query
            // runs.
            if (name == null) {
                return null;
            }
            // Wraps the resolved name in the driver's identifier quote and doubles any embedded
            // quote, so the name is used with its exact case: with the quote " and the name
            // My"Tab, the result is "My""Tab".
            String quote = oDBMeta.getIdentifierQuoteString();
            // A blank quote string leaves the name unquoted.
            if (quote != null && quote.trim().length() > 0) {
                name = quote + name.replace(quote, quote + quote) + quote;
            }

            // テーブルの情報を取得
            // Statement を生成する
            Statement stmt = dbsc.createStatement();
            try {
                // The query runs only to obtain ResultSetMetaData; no row is read.
                ResultSet rs = stmt.executeQuery("select * from " + name);
                // 情報の取得
                rsetmeta = rs.getMetaData();
                    // JDBC columns are 1-based, hence i+1. Each column adds "name type precision
                    // scale nullable|", where nullable is 0 for no nulls, 1 for nullable and 2 for
                    // unknown; two columns give, for example, "ID INTEGER 10 0 0|NOTE VARCHAR 20 0
                    // 1" once the last pipe is removed.
                    for (int i=0; i < rsetmeta.getColumnCount(); i++) {
                    buff.append(rsetmeta.getColumnName(i+1) + " ");         // COLUMN NAME
                    buff.append(rsetmeta.getColumnTypeName(i+1) + " ");    // TYPE NAME
                    buff.append(rsetmeta.getPrecision(i+1) + " ");                    // SIZE
                    buff.append(rsetmeta.getScale(i+1) + " ");                    // SCALE
                    buff.append( rsetmeta.isNullable(i+1));                    // NULLABLE
                    buff.append("|");
                }
            } finally {
                // Closing the statement also closes its result set, on an exception too.
                stmt.close();
            }
            // 最後の|を削除
            retString = buff.toString().substring(0,buff.length()-1);
        }
        catch(Exception e)
        {
            // Every failure, including an unresolved connection, gives null.
            retString = null;
        }
        return retString;
    }

    /**
     * Meta情報から指定した名称に該当するテーブル名称を取得します。
     */
    private String findTableName(String userName, String tableName) throws SQLException
    {
        // A null table name matches nothing.
        if (tableName == null) {
            return null;
        }
        String[] tableType = { "TABLE","VIEW"};
        // Searches the user name as given, then upper-cased. When the user name is null, both
        // entries are null, and JDBC then does not narrow the search by schema.
        String[] schemas = { userName, (userName == null) ? null : userName.toUpperCase() };
        String candidate = null;
        for (int s = 0; s < schemas.length; s++) {
            ResultSet rset = oDBMeta.getTables(null, schemas[s], "%", tableType);
            try {
                // An exact match returns at once, even from the second schema. The first
                // case-insensitive match is kept as a fallback and returned only after both
                // schemas are scanned: asking for "orders" when only "ORDERS" exists gives
                // "ORDERS".
                while (rset.next()) {
                    String name = rset.getString(3);
                    if (tableName.equals(name)) {
                        return name;
                    }
                    if (candidate == null && tableName.equalsIgnoreCase(name)) {
                        candidate = name;
                    }
                }
            } finally {
                // The finally block closes the result set on the early return too.
                rset.close();
            }
        }
        return candidate;
    }

    /**
     * 指定したテーブルのプライマリキーの情報を取得します。
     * @param tableName テーブル名
     * @return 各列名を空白で区切った応答値
     */
    public String jsFunction_getPrimaryInfo(String tableName)
    {
        // 引数はテーブル名
        // 返り値としては、項目一覧を空白でつなぐ

        StringBuffer buff = new StringBuffer();
        ResultSet rset = null;
        // Stays empty when the table has no primary key, so an empty string means none and null
        // means failure.
        String retString = "";
        int count = 0;

        try
        {
            // DatabaseMetaData を取得する
            oDBMeta = dbsc.getMetaData();

            // データベースに接続しているユーザ名を取得する
            String userName = oDBMeta.getUserName();

                    // The table name must match exactly here. Column 4 of getPrimaryKeys is
                    // COLUMN_NAME, and the names are joined with spaces in the order the driver
                    // returns them.
                    rset = oDBMeta.getPrimaryKeys(null, userName,
                                                tableName);
                    // 情報の取得
                    while (rset.next()) {
                        // PRIMARY KEY項目を取得する
                        // 項目番号 4 で取り出されるCOLUMN NAMEを取得する
                        buff.append(rset.getString(4) + " ");
                        count++;
                    }
                    rset.close();


                    //取得件数が0件の場合は、ユーザ名とテーブル名を大文字にして再取得を試みる。
                    if (count == 0) {
                                // Only when nothing was found, this lookup upper-cases both the
                                // schema and the table name, for example "orders" becoming
                                // "ORDERS".
                                rset = oDBMeta.getPrimaryKeys(null, userName.toUpperCase(),
                                                                                      tableName.toUpperCase());
                                // 情報の取得
                                while (rset.next()) {
                                    // PRIMARY KEY項目を取得する
                                    // 項目番号 4 で取り出されるCOLUMN NAMEを取得する
                                    buff.append(rset.getString(4) + " ");
                                    count++;
                                }
                                rset.close();
                    }


                // 再度判定
                if (count > 0) {
                    // 最後のスペースを削除
                    retString = buff.toString().substring(0,buff.length()-1);
                }
        }
        catch(Exception e)
        {
            // Any failure, including a null table name in the retry, gives null.
            retString = null;
        }
        return retString;
    }

}

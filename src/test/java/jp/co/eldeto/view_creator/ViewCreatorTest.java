/*
 * Runs each scripted job in Rhino against its own in-memory Derby database and checks the string a
 * script returns. setUp builds the EMP table and EMP_V view with two rows, registers the database
 * as a data source, and defines the three host classes in a new scope. It also defines a names()
 * helper that later tests use to read back committed data. Every test then evaluates script text
 * and compares the result.
 */
package jp.co.eldeto.view_creator;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import jp.co.eldeto.system.javascript.Context;
import jp.co.eldeto.system.javascript.Scriptable;
import jp.co.eldeto.system.javascript.ScriptableObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job as a script runs it: the classes defined in the host's Rhino, on Derby in memory.
 */
public class ViewCreatorTest
{
	/**
	 * Static, so each setUp in the same JVM gets a new name (test1, test2, …). An in-memory Derby
	 * database lasts until the JVM exits, so reusing a name would bring back an earlier test's
	 * rows.
	 */
	private static int count = 0;
	private Context cx;
	private Scriptable scope;
	private String url;

	@Before
	public void setUp() throws Exception
	{
		// A new database for each test, as the data source named by the script variable db.
		String db = "test" + (++count);
		// create=true makes Derby create the database on first connect.
		url = "jdbc:derby:memory:" + db + ";create=true";
		// DbManager reads the URL from db.NAME.url, so this makes the database reachable from
		// scripts under the name held in db.
		System.setProperty( "db." + db + ".url", url );
		Connection conn = DriverManager.getConnection( url );
		Statement stmt = conn.createStatement();
		// The five-character NAME limit is what db2UpdateRowFailureGivesFalseAndError relies on:
		// 'too long' has eight characters, so writing it fails.
		stmt.execute( "CREATE TABLE EMP (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(5))" );
		stmt.execute( "CREATE VIEW EMP_V AS SELECT NAME FROM EMP" );
		stmt.execute( "INSERT INTO EMP VALUES (1, 'Ann'), (2, 'Bob')" );
		conn.close();

		// Binds a Rhino context to the current thread; tearDown's Context.exit must pair with it.
		cx = Context.enter();
		scope = cx.initStandardObjects( null );
		// defineClass makes each class constructible with new inside scripts run in this scope.
		ScriptableObject.defineClass( scope, ViewCreatorDbMetaData.class );
		ScriptableObject.defineClass( scope, ViewCreatorDbCursorHandler.class );
		ScriptableObject.defineClass( scope, ViewCreatorDb2CursorHandler.class );
		// names() lists NAME in ID order with a trailing space after each name, giving "Ann Bob "
		// on fresh data, and releases its handler before returning.
		eval( "var db = '" + db + "';"
			+ "function names() { var h = new ViewCreatorDbCursorHandler(db, 'SELECT NAME FROM EMP ORDER BY ID');"
			+ " var s = ''; while (h.next()) s += h.getString('NAME') + ' '; h.release(); return s; }" );
	}

	@After
	public void tearDown() throws Exception
	{
		Context.exit();
	}

	private String eval( String source ) throws Exception
	{
		// Context.toString turns any script result into its JavaScript string form, so a boolean
		// comes back as "true" or "false".
		return( Context.toString( cx.evaluateString( scope, source, "test", 1, null ) ) );
	}

	/** Open connections to the test's database, each with its transaction, this one included. */
	private int openConnections() throws Exception
	{
		Connection conn = DriverManager.getConnection( url );
		ResultSet rs = conn.createStatement().executeQuery( "SELECT COUNT(*) FROM SYSCS_DIAG.TRANSACTION_TABLE" );
		rs.next();
		int n = rs.getInt( 1 );
		conn.close();
		return( n );
	}

	@Test
	public void getTableInfoListsTablesAndViews() throws Exception
	{
		assertEquals( "EMP EMP_V", eval( "new ViewCreatorDbMetaData(db).getTableInfo()" ) );
	}

	@Test
	public void getColumnInfoFindsTableInOtherCase() throws Exception
	{
		eval( "var m = new ViewCreatorDbMetaData(db);" );
		// A lowercase 'emp' still finds EMP, while an unknown table gives null.
		assertEquals( "ID INTEGER 10 0 0|NAME VARCHAR 5 0 1", eval( "m.getColumnInfo('emp')" ) );
		assertEquals( "true", eval( "m.getColumnInfo('nothing') === null" ) );
	}

	@Test
	public void getPrimaryInfoRetriesUpperCase() throws Exception
	{
		assertEquals( "ID", eval( "new ViewCreatorDbMetaData(db).getPrimaryInfo('emp')" ) );
	}

	@Test
	public void cursorHandlerReadsRows() throws Exception
	{
		assertEquals( "Ann Bob ", eval( "names()" ) );
	}

	@Test
	public void cursorHandlerUpdatesCurrentRow() throws Exception
	{
		assertEquals( "true", eval( "var h = new ViewCreatorDbCursorHandler(db, 'SELECT ID, NAME FROM EMP WHERE ID = 2');"
			+ " h.next(); var ok = h.updateRow('NAME', 'Zed'); h.release(); ok" ) );
		// names() opens a new handler, so "Zed" here shows the update from the released handler
		// was kept.
		assertEquals( "Ann Zed ", eval( "names()" ) );
	}

	@Test
	public void db2CursorHandlerUpdatesWhereCurrentOf() throws Exception
	{
		// The UPDATE has no WHERE clause, yet Bob is unchanged afterwards; only the row the
		// handler is positioned on is changed.
		assertEquals( "Ann true", eval( "var h = new ViewCreatorDb2CursorHandler(db, 'SELECT NAME FROM EMP WHERE ID = 1',"
			+ " 'UPDATE EMP SET NAME = ?'); h.next(); var name = h.getString('NAME');"
			+ " h.setUpdateRowData(1, 'Amy'); var ok = h.updateRow(); h.release(); name + ' ' + ok" ) );
		assertEquals( "Amy Bob ", eval( "names()" ) );
	}

	@Test
	public void db2UpdateRowFailureGivesFalseAndError() throws Exception
	{
		// The failed update gives false and sets error, and names() still reads "Ann Bob ".
		assertEquals( "false true Ann Bob ", eval( "var h = new ViewCreatorDb2CursorHandler(db, 'SELECT NAME FROM EMP WHERE ID = 2',"
			+ " 'UPDATE EMP SET NAME = ?'); h.next(); h.setUpdateRowData(1, 'too long');"
			+ " var r = h.updateRow() + ' ' + h.error + ' '; h.release(); r + names()" ) );
	}

	@Test
	public void tooFewArgumentsAreInvalid() throws Exception
	{
		assertEquals( "true 引数が不正です。", eval( "var m = new ViewCreatorDbMetaData(); m.error + ' ' + m.errorMessage" ) );
		assertEquals( "true 引数が不正です。", eval( "var h = new ViewCreatorDbCursorHandler(db); h.error + ' ' + h.errorMessage" ) );
		assertEquals( "true 引数が不正です。", eval( "var h = new ViewCreatorDb2CursorHandler(db, 'SELECT NAME FROM EMP');"
			+ " h.error + ' ' + h.errorMessage" ) );
	}

	@Test
	public void unknownDataSourceIsNotConnected() throws Exception
	{
		// No db.nosuch.url property exists, so DbManager stays unconnected and each class reports
		// code -1.
		String result = "-1 true 接続が確立されていません。";
		String show = "; x.majorErrorCode + ' ' + x.error + ' ' + x.errorMessage";
		assertEquals( result, eval( "var x = new ViewCreatorDbMetaData('nosuch')" + show ) );
		assertEquals( result, eval( "var x = new ViewCreatorDbCursorHandler('nosuch', 'SELECT NAME FROM EMP')" + show ) );
		assertEquals( result, eval( "var x = new ViewCreatorDb2CursorHandler('nosuch', 'SELECT NAME FROM EMP',"
			+ " 'UPDATE EMP SET NAME = ?')" + show ) );
	}

	@Test
	public void badSqlGivesDatabaseError() throws Exception
	{
		String show = "; x.error + ' ' + x.majorErrorCode + ' ' + x.majorErrorMessage";
		assertEquals( "true 20000 Table/View 'NOPE' does not exist.",
			eval( "var x = new ViewCreatorDbCursorHandler(db, 'SELECT * FROM NOPE')" + show ) );
		assertEquals( "true 20000 Table/View 'NOPE' does not exist.",
			eval( "var x = new ViewCreatorDb2CursorHandler(db, 'SELECT * FROM NOPE', 'UPDATE EMP SET NAME = ?')" + show ) );
		// Here the SELECT is valid and only the UPDATE names a missing table; that still sets
		// error.
		assertEquals( "true", eval( "new ViewCreatorDb2CursorHandler(db, 'SELECT NAME FROM EMP', 'UPDATE NOPE SET NAME = ?').error" ) );
		// Each failed handler has given back its connection.
		assertEquals( 1, openConnections() );
	}

	@Test
	public void openedHandlerShowsNoErrorFromPrototype() throws Exception
	{
		assertEquals( "false 0", eval( "var h = new ViewCreatorDbCursorHandler(db, 'SELECT NAME FROM EMP');"
			+ " h.error + ' ' + h.majorErrorCode" ) );
	}
}

package jp.co.eldeto.foundation.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stands in for the host platform's connection from a data source, over a JDBC connection that
 * works in one transaction.
 */
public class DbsConnection
{
	private final Connection connection;

	DbsConnection( Connection connection )
	{
		this.connection = connection;
	}

	public Statement createStatement() throws SQLException
	{
		return( connection.createStatement() );
	}

	public Statement createStatement( int type, int concurrency ) throws SQLException
	{
		return( connection.createStatement( type, concurrency ) );
	}

	public PreparedStatement prepareStatement( String sql ) throws SQLException
	{
		return( connection.prepareStatement( sql ) );
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return( connection.getMetaData() );
	}

	public boolean isClosed() throws SQLException
	{
		return( connection.isClosed() );
	}

	/**
	 * Commits the transaction and closes the connection.
	 */
	public void release() throws SQLException
	{
		connection.commit();
		connection.close();
	}
}

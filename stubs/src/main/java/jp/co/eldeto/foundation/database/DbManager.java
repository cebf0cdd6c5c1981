package jp.co.eldeto.foundation.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stands in for the host platform's data source manager. The data source NAME is the JDBC URL,
 * user and password in the system properties db.NAME.url, db.NAME.user and db.NAME.password.
 */
public class DbManager
{
	private Connection connection = null;

	/**
	 * Connects to the named data source; an unknown name or a failed connection leaves it
	 * unconnected.
	 */
	public DbManager( String name )
	{
		String url = System.getProperty( "db." + name + ".url" );
		if( url == null )
		{
			return;
		}
		try
		{
			connection = DriverManager.getConnection( url,
				System.getProperty( "db." + name + ".user" ), System.getProperty( "db." + name + ".password" ) );
			// One transaction per handed-out connection, kept by DbsConnection.release(). Derby also
			// needs auto-commit off for positioned updates.
			connection.setAutoCommit( false );
		}
		catch( SQLException sqle )
		{
			connection = null;
		}
	}

	public boolean isConnect()
	{
		return( connection != null );
	}

	public DbsConnection getConnection() throws SQLException
	{
		if( connection == null )
		{
			throw new SQLException( "No connection" );
		}
		return( new DbsConnection( connection ) );
	}
}

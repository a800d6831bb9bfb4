package validator;

import java.sql.Connection;
import java.sql.DriverManager;

import dec.Params;

/**
 * Stand-in for the server host's named database connections: the setting of that name
 * (dec.Params) holds the JDBC URL.
 */
public class DECConnection {

	private static String _eroareConectare;

	public static Connection getConnection(String name) {
		try {
			_eroareConectare = null;
			return DriverManager.getConnection(Params.getProperty(name, null));
		} catch (Throwable ex) {
			_eroareConectare = name + ": " + ex;
			return null;
		}
	}

	public static String getEroareConectare() {
		return _eroareConectare;
	}
}

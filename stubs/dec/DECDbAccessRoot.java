package dec;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the host framework (package dec, which no registry serves): the base of the
 * validator's database access. Keeps the primary connection and turns a loader's result or a
 * failure into an error of the document, which ends its database writing.
 */
public abstract class DECDbAccessRoot {

	protected Connection _connection;
	DECValidatorRoot _validator;

	public String connectDB(Connection connection) {
		_connection = connection;
		return null;
	}

	/**
	 * Out parameter 2 is the loader's code (0 = done), out parameter 1 its message.
	 */
	protected String establishResults(CallableStatement statement, String type) throws SQLException {
		int code = statement.getInt(2);
		return code == 0 ? null : establishResults(statement.getString(1), code, type);
	}

	/**
	 * Reports the error and ends the database writing for the rest of the document.
	 */
	protected String establishResults(String text, int level, String type) {
		_validator._writeDB = false;
		String error = type + ": " + text;
		LogTrace.log(error, level);
		_validator.addError(level, "BD", "", error);
		return error;
	}
}

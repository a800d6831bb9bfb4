package dec;

import java.sql.Connection;

/**
 * Stand-in for the host framework (package dec, which no registry serves): what the host loads.
 * Picks the newest row of the validator's date-version table ("period version implIndex
 * paramsIndex date"), creates ValidatorImpl and ParametersImpl from the package v&lt;implIndex&gt;
 * beside the validator's class, and runs documents for the host.
 */
public class ValidatorRoot {

	private String _name;
	private String _version;
	private int _indexOfPair;
	private DECValidatorRoot _impl;

	protected void initialize(String name, String[] dateVersionTable) {
		for (int i = 0; i < dateVersionTable.length; i++) {
			if (date(dateVersionTable[i]).compareTo(date(dateVersionTable[_indexOfPair])) > 0) {
				_indexOfPair = i;
			}
		}
		String[] row = dateVersionTable[_indexOfPair].trim().split("\\s+");
		_name = name;
		_version = row[1];
		String pkg = getClass().getPackage().getName() + ".v" + row[2];
		try {
			_impl = (DECValidatorRoot) Class.forName(pkg + ".ValidatorImpl").getConstructor().newInstance();
			_impl._params = Class.forName(pkg + ".ParametersImpl").getConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("validatorul " + name + " nu poate fi incarcat", ex);
		}
	}

	private static String date(String row) {
		return row.trim().split("\\s+")[4];
	}

	public String getName() {
		return _name;
	}

	public String getVersion() {
		return _version;
	}

	/**
	 * Runs one document (the parameter xmlFileName of info); extractValuesFlag 1 only extracts the
	 * values of msj; a primary connection puts the validator in server mode. Returns the validator,
	 * whose _errors and _warnings are the document's.
	 */
	public DECValidatorRoot validate(Info info, int extractValuesFlag, Connection connection) {
		info._indexOfPair = _indexOfPair;
		_impl.run(info, extractValuesFlag, connection);
		return _impl;
	}
}

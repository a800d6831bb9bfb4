package dec;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host framework (package dec, which no registry serves): what the host hands the
 * validator for one document (its parameters) and what the validator hands back.
 */
public class Info {

	public long _decId;
	public int _indexOfPair;
	public String _tipPerioada;
	public String _an;
	public String _luna;
	public String _perioada;
	public String _cif;

	private final Map<String, String> _params = new HashMap<>();
	private final Map<String, String> _values = new HashMap<>();

	public String getValueP(String name) {
		return _params.get(name);
	}

	public void setValueP(String name, String value) {
		_params.put(name, value);
	}

	public String getValue(String name) {
		return _values.get(name);
	}

	public void setValue(String name, String value) {
		_values.put(name, value);
	}
}

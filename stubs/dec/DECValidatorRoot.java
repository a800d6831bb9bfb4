package dec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the host framework (package dec, which no registry serves): the base of a
 * validator. Runs one XML document with the JDK's SAX parser, checks each element and the order of
 * the start and end events against the precedence table, hands each tag to validareStartTag /
 * validareEndTag, reads its attributes for the tag classes and keeps the document's errors and
 * warnings.
 */
public abstract class DECValidatorRoot extends DefaultHandler {

	public Info _info;
	public int _extractValuesFlag;
	public boolean _attributeOK;
	public long _integerValue;
	public double _realValue;
	protected boolean _writeDB;
	protected long _option;

	/**
	 * The document's blocking errors and its warnings (atentionari), each "code: text".
	 */
	public final List<String> _errors = new ArrayList<>();
	public final List<String> _warnings = new ArrayList<>();

	Object _params;
	private DECDbAccessRoot _db;
	private boolean _connected;
	private DECTag[] _tags;
	private final Set<Long> _precedence = new HashSet<>();
	private String _namespace;
	private long _previous;
	private String _previousText;
	private String _tagName;
	private Attributes _attributes;
	private List<String> _read;
	private boolean _returnRead;
	private String _deferredMask;
	private List<Object[]> _deferred;
	private String _xmlFile;
	private boolean _keepErrorFile;
	private Locator _locator;

	public abstract void initializareDocument();

	public abstract void finalizareDocument(Info info);

	protected abstract DECDbAccessRoot getDbAccess();

	public abstract int validareStartTag(int tagIndex);

	public abstract int validareEndTag(int tagIndex);

	protected abstract void endDeclaratie(int line);

	private static long event(int id, boolean start) {
		return 2L * id + (start ? 1 : 2);
	}

	public static long start(int id) {
		return event(id, true) << 16;
	}

	public static long startStart(int id, int previous) {
		return event(id, true) << 16 | event(previous, true);
	}

	public static long startEnd(int id, int previous) {
		return event(id, true) << 16 | event(previous, false);
	}

	public static long endStart(int id, int previous) {
		return event(id, false) << 16 | event(previous, true);
	}

	public static long endEnd(int id, int previous) {
		return event(id, false) << 16 | event(previous, false);
	}

	protected void init(DECTag[] tags, long[] precedence, String namespace) {
		_tags = tags;
		_namespace = namespace;
		for (long pair : precedence) {
			_precedence.add(pair);
		}
	}

	/**
	 * Runs the document named by the parameter xmlFileName; a primary connection puts the
	 * validator in server mode.
	 */
	void run(Info info, int extractValuesFlag, Connection connection) {
		_info = info;
		_extractValuesFlag = extractValuesFlag;
		_errors.clear();
		_warnings.clear();
		_deferred = null;
		_previous = 0;
		_previousText = "inceputul documentului";
		_xmlFile = null;
		_keepErrorFile = false;
		if (connection != null && _db == null) {
			_db = getDbAccess();
			_db._validator = this;
			String error = _db.connectDB(connection);
			_connected = error == null;
			if (!_connected) {
				addError(1, "BD", "", error);
			}
		}
		// each document writes again as connectDB left it; a database error ends it for that document
		_writeDB = _connected;
		try {
			initializareDocument();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new File(info.getValueP("xmlFileName")), this);
			endDeclaratie(_locator.getLineNumber());
		} catch (Stop stop) {
			// the structure was broken (already reported) or the values to extract were read
		} catch (SAXParseException ex) {
			addError(1, "XML", "", "linia " + ex.getLineNumber() + ": " + ex.getMessage());
		} catch (Throwable ex) {
			addError(1, "EXC", "", ex.toString());
		}
		flushDeferred("");
		try {
			finalizareDocument(info);
		} catch (Throwable ex) {
			addError(1, "EXC", "", ex.toString());
		}
		if (_xmlFile != null && (_keepErrorFile || !_errors.isEmpty() || !_warnings.isEmpty())) {
			List<String> lines = new ArrayList<>();
			_errors.forEach(error -> lines.add("eroare " + error));
			_warnings.forEach(warning -> lines.add("atentionare " + warning));
			try {
				Files.write(Paths.get(_xmlFile + ".err.txt"), lines);
			} catch (IOException ex) {
				LogTrace.log("fisierul de erori nu a putut fi scris: " + ex, 2);
			}
		}
	}

	private static class Stop extends SAXException {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		_locator = locator;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		_attributes = attributes;
		validareStartTag(step(uri, localName, true));
		if (_extractValuesFlag == 2) {
			throw new Stop();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		validareEndTag(step(uri, localName, false));
	}

	/**
	 * Checks that the element belongs to the declaration and that its event may follow the
	 * previous one; a breach is reported and ends the document.
	 */
	private int step(String uri, String name, boolean start) throws Stop {
		String text = (start ? "inceputul" : "sfarsitul") + " tagului '" + name + "'";
		for (DECTag tag : _tags) {
			if (tag._name.equals(name) && _namespace.equals(uri)) {
				long event = event(tag._id, start);
				if (!_precedence.contains(event << 16 | _previous)) {
					addError(1, "XML", "", "linia " + _locator.getLineNumber() + ": " + text + " nu poate urma dupa " + _previousText);
					throw new Stop();
				}
				_previous = event;
				_previousText = text;
				_tagName = name;
				return tag._id;
			}
		}
		addError(1, "XML", "", "linia " + _locator.getLineNumber() + ": tagul '" + name + "' din spatiul de nume '" + uri + "' nu face parte din declaratie");
		throw new Stop();
	}

	public void initializeAtribList(Object kept) {
		_read = new ArrayList<>();
		_returnRead = kept == null;
	}

	/**
	 * An attribute that no reader asked for is an error. Returns the names read when no list was
	 * handed in, else null.
	 */
	public Object finalizeAttribCheck() {
		for (int i = 0; i < _attributes.getLength(); i++) {
			String name = _attributes.getLocalName(i);
			if (_attributes.getURI(i).isEmpty() && !_read.contains(name)) {
				attributeError(name, _attributes.getValue(i), "nu este permis");
			}
		}
		return _returnRead ? _read : null;
	}

	private void attributeError(String name, String value, String problem) {
		_attributeOK = false;
		addError(1, "ATR", name, "atributul '" + name + "' al tagului '" + _tagName + "'" + (value == null ? "" : " (" + value + ")") + " " + problem);
	}

	/**
	 * required 1: absent is an error; otherwise absent leaves _attributeOK false. maxLen > 0 is a
	 * maximum length; type 1 is an integer, 4 a text.
	 */
	public String nextAttribute(String name, int maxLen, int type, int required) {
		_attributeOK = false;
		_integerValue = 0;
		_realValue = 0;
		_read.add(name);
		String value = _attributes.getValue(name);
		if (value == null) {
			if (required == 1) {
				attributeError(name, null, "lipseste");
			}
		} else if (maxLen > 0 && value.length() > maxLen) {
			attributeError(name, value, "are mai mult de " + maxLen + " caractere");
		} else if (type == 1 && !value.matches("-?\\d{1,18}")) {
			attributeError(name, value, "nu este un numar intreg");
		} else {
			_integerValue = type == 1 ? Long.parseLong(value) : 0;
			_attributeOK = true;
		}
		return value;
	}

	/**
	 * The list holds Longs, compared with an integer attribute, or Strings.
	 */
	public String nextAttributeInList(Object[] list, String name, int maxLen, int type, int required) {
		String value = nextAttribute(name, maxLen, type, required);
		if (_attributeOK && !Arrays.asList(list).contains(type == 1 ? (Object) _integerValue : value)) {
			attributeError(name, value, "nu se afla in lista valorilor permise");
		}
		return value;
	}

	public String nextAttributeInInterval(long min, long max, String name, int maxLen, int type, int required) {
		String value = nextAttribute(name, maxLen, type, required);
		if (_attributeOK && (_integerValue < min || _integerValue > max)) {
			attributeError(name, value, "nu este intre " + min + " si " + max);
		}
		return value;
	}

	/**
	 * A decimal number of at most digits digits, decimals of them after the point, from min to max
	 * (no maximum when null).
	 */
	public String nextAttributeDblPattern(double min, Double max, int digits, int decimals, String name, int required) {
		String value = nextAttribute(name, 0, 4, required);
		if (_attributeOK) {
			int point = value.indexOf('.');
			if (!value.matches("-?\\d+(\\.\\d+)?") || value.replaceAll("[-.]", "").length() > digits
					|| (point >= 0 && value.length() - point - 1 > decimals)) {
				attributeError(name, value, "nu este un numar cu cel mult " + digits + " cifre, din care " + decimals + " zecimale");
			} else {
				_realValue = Double.parseDouble(value);
				if (_realValue < min || (max != null && _realValue > max)) {
					attributeError(name, value, "nu este intre " + min + " si " + (max == null ? "" : max));
				}
			}
		}
		return value;
	}

	public void addError(int type, String code, String attribute, String text) {
		addError(type, code, attribute, text, 1);
	}

	/**
	 * A last argument of 0 records a warning (atentionare) instead of a blocking error.
	 */
	public void addError(int type, String code, String attribute, String text, int blocking) {
		List<String> target = blocking == 0 ? _warnings : _errors;
		String line = code + ": " + text;
		if (_deferred == null) {
			target.add(line);
		} else {
			_deferred.add(new Object[] { target, line });
		}
	}

	public String fillParams(String mask, Object[] params) {
		for (int i = 0; i < params.length; i++) {
			mask = mask.replace("@" + i + "@", String.valueOf(params[i]));
		}
		return mask;
	}

	/**
	 * Holds the errors back until exitDeferredError, which gives each the mask, filled with its
	 * params, as context.
	 */
	public void initDeferredError(String mask) {
		_deferredMask = mask;
		_deferred = new ArrayList<>();
	}

	public void exitDeferredError(Object[] params) {
		flushDeferred(" (" + fillParams(_deferredMask, params) + ")");
	}

	@SuppressWarnings("unchecked")
	private void flushDeferred(String context) {
		if (_deferred != null) {
			List<Object[]> held = _deferred;
			_deferred = null;
			held.forEach(error -> ((List<String>) error[0]).add(error[1] + context));
		}
	}

	public void setXmlFile(String name) {
		_xmlFile = name;
	}

	public void setKeepErrorFile(boolean keep) {
		_keepErrorFile = keep;
	}

	public String adjustString(String s) {
		return s == null ? "" : s;
	}

	public Object getParams() {
		return _params;
	}
}

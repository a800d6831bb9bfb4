/*
 * Registers the declaration name and its version table with ValidatorRoot when constructed, and
 * exposes two shared date formats, one full and one compact, for other code to use.
 */
package pelrorel;

import dec.ValidatorRoot;

import java.text.SimpleDateFormat;

/**
 * informatii despre validator
 * se modifica conform specificatiilor
 */
public class Validator  extends ValidatorRoot {
	
	public final static String DECLARATION_name = Parameters.DECLARATION_name;
	
	/**
	 * Each entry is one space-separated string passed unchanged to initialize.
	 */
	private static String[] _dateVersionTable = { 
			"2018-05 J1.0.0 0 0 2019-01-14",  
	};
	
	public static SimpleDateFormat _dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	public static SimpleDateFormat _dateFormatCompact = new SimpleDateFormat("yyyyMMddHHmmss");
	
	public Validator() {
		initialize(DECLARATION_name, _dateVersionTable);
	}
	
}

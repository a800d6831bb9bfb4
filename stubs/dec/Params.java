package dec;

/**
 * Stand-in for the host framework (package dec, which no registry serves): the host's settings,
 * read from Java system properties (-Dname=value).
 */
public class Params {

	public static String getProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}
}

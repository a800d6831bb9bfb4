package dec;

/**
 * Stand-in for the host framework (package dec, which no registry serves): the host's log, written
 * to standard error.
 */
public class LogTrace {

	public static void log(String text, int level) {
		System.err.println("[" + level + "] " + text);
	}
}

package dec;

/**
 * Stand-in for the host framework (package dec, which no registry serves): shared constants.
 */
public class DECConst {

	public static final Long LONG_0 = 0L;
	public static final Long LONG_3 = 3L;
	public static final Long LONG_10 = 10L;
}

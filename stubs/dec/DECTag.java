package dec;

/**
 * Stand-in for the host framework (package dec, which no registry serves): one element of the
 * declaration. The bounds and the children flag are the host's schema checks; this stand-in only
 * names the element.
 */
public class DECTag {

	final String _name;
	final int _id;

	public DECTag(String name, int id, int minOccurs, int maxOccurs, boolean hasChildren) {
		_name = name;
		_id = id;
	}
}

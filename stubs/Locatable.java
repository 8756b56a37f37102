// Stand-in for the outside simulation library: only the members this program calls.

/**
 * An object that has a location in an Environment.
 */
public interface Locatable {
	Location location();
}

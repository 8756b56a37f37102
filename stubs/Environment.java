// Stand-in for the outside simulation library: only the members this program calls.

/**
 * A lake holding at most one object a location.
 */
public interface Environment {
	/** The number of rows, or -1 when unbounded. */
	int numRows();
	/** The number of columns, or -1 when unbounded. */
	int numCols();
	/** True when loc is inside the environment and holds nothing. */
	boolean isEmpty(Location loc);
	/** Every object, in a fixed order. */
	Locatable[] allObjects();
	/** The object at loc, or null. */
	Locatable objectAt(Location loc);
	/** Adds obj at its location; throws IllegalArgumentException when that is not an empty cell. */
	void add(Locatable obj);
	void remove(Locatable obj);
}

// Stand-in for the outside simulation library: only the members this program calls.

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A lake without edges; objects are listed in the order they were added.
 */
public class UnboundedEnv implements Environment {
	private Map objects = new LinkedHashMap();

	public UnboundedEnv() {}

	public int numRows() {return -1;}

	public int numCols() {return -1;}

	public boolean isEmpty(Location loc) {return objectAt(loc) == null;}

	public Locatable[] allObjects() {
		return (Locatable[])objects.values().toArray(new Locatable[0]);
	}

	public Locatable objectAt(Location loc) {return (Locatable)objects.get(loc);}

	public void add(Locatable obj) {
		if (!isEmpty(obj.location())) throw new IllegalArgumentException(obj.location()+" is taken");
		objects.put(obj.location(), obj);
	}

	public void remove(Locatable obj) {
		// An absent object is ignored here; the library throws.
		if (objectAt(obj.location()) == obj) objects.remove(obj.location());
	}
}

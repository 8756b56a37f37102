// Stand-in for the outside simulation library: only the members this program calls.

import java.util.ArrayList;

/**
 * A grid of rows by cols; objects are listed row by row.
 */
public class BoundedEnv implements Environment {
	private Locatable[][] grid;

	public BoundedEnv(int rows, int cols) {
		grid = new Locatable[rows][cols];
	}

	public int numRows() {return grid.length;}

	public int numCols() {return grid[0].length;}

	private boolean isValid(Location loc) {
		return loc.row() >= 0 && loc.row() < numRows() && loc.col() >= 0 && loc.col() < numCols();
	}

	public boolean isEmpty(Location loc) {
		return isValid(loc) && objectAt(loc) == null;
	}

	public Locatable[] allObjects() {
		ArrayList objects = new ArrayList();
		for (int r=0; r<numRows(); r++)
			for (int c=0; c<numCols(); c++)
				if (grid[r][c] != null) objects.add(grid[r][c]);
		return (Locatable[])objects.toArray(new Locatable[0]);
	}

	public Locatable objectAt(Location loc) {
		return isValid(loc) ? grid[loc.row()][loc.col()] : null;
	}

	public void add(Locatable obj) {
		Location loc = obj.location();
		if (!isEmpty(loc)) throw new IllegalArgumentException(loc+" is outside the grid or taken");
		grid[loc.row()][loc.col()] = obj;
	}

	/**
	 * In this stub, removing an object that is not at its location does nothing; the library's
	 * BoundedEnv throws IllegalArgumentException.
	 */
	public void remove(Locatable obj) {
		Location loc = obj.location();
		if (objectAt(loc) == obj) grid[loc.row()][loc.col()] = null;
	}
}

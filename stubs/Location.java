// Stand-in for the outside simulation library: only the members this program calls.

/**
 * A row and column in an Environment, ordered row by row.
 */
public class Location implements Comparable {
	private final int row, col;

	public Location(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int row() {return row;}

	public int col() {return col;}

	public boolean equals(Object other) {
		return other instanceof Location && ((Location)other).row == row && ((Location)other).col == col;
	}

	public int hashCode() {return row*3737+col;}

	public int compareTo(Object other) {
		Location loc = (Location)other;
		return row != loc.row ? Integer.compare(row, loc.row) : Integer.compare(col, loc.col);
	}

	public String toString() {return "("+row+", "+col+")";}
}

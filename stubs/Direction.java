// Stand-in for the outside simulation library: only the members this program calls.

/**
 * One of the four compass directions, in clockwise order.
 */
public enum Direction {
	NORTH("North"), EAST("East"), SOUTH("South"), WEST("West");

	private final String name;

	Direction(String name) {this.name = name;}

	/** A quarter turn clockwise. */
	public Direction toRight() {return values()[(ordinal()+1)%4];}

	/** A quarter turn anticlockwise. */
	public Direction toLeft() {return values()[(ordinal()+3)%4];}

	public String toString() {return name;}
}

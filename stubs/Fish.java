// Stand-in for the outside simulation library: only the members this program calls.

import java.awt.Color;
import java.util.ArrayList;
import java.util.Random;

/**
 * A fish that puts itself into its Environment and on each act swims to a random empty cell ahead,
 * to its left or to its right, facing the way it moved.
 */
public class Fish implements Locatable {
	private Environment env;
	private Location loc;
	private Direction dir;
	private Color color;

	public Fish(Environment env, Location loc, Direction dir) {
		this.env = env;
		this.loc = loc;
		this.dir = dir;
		Random random = RandNumGenerator.getInstance();
		color = new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256));
		env.add(this);
	}

	public Location location() {return loc;}

	public Direction direction() {return dir;}

	public Color color() {return color;}

	public void changeDirection(Direction newDir) {dir = newDir;}

	public void act() {
		Direction[] ways = {dir, dir.toLeft(), dir.toRight()};
		ArrayList open = new ArrayList();
		for (int i=0; i<ways.length; i++)
			if (env.isEmpty(neighbor(ways[i]))) open.add(ways[i]);
		if (open.isEmpty()) return;
		Direction way = (Direction)open.get(RandNumGenerator.getInstance().nextInt(open.size()));
		String before = toString();
		env.remove(this);
		loc = neighbor(way);
		dir = way;
		env.add(this);
		System.out.println(before+" moves to "+loc);
	}

	private Location neighbor(Direction way) {
		int[] rowStep = {-1, 0, 1, 0}, colStep = {0, 1, 0, -1};
		return new Location(loc.row()+rowStep[way.ordinal()], loc.col()+colStep[way.ordinal()]);
	}

	public String toString() {return getClass().getName()+" "+loc+" "+dir;}
}

import java.awt.Color;

/** A fish whose colour is known, so the tests can tell it in a drawing. */
public class RedFish extends Fish {
	public RedFish(Environment env, Location loc, Direction dir) {
		super(env, loc, dir);
	}

	/**
	 * This colour is fixed, unlike the random one Fish gets, so red() can find the fish in a
	 * drawing.
	 */
	public Color color() {
		return Color.RED;
	}
}

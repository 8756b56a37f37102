// Stand-in for the outside simulation library: only the members this program calls.

import java.util.Random;

/**
 * The one random number generator that the whole simulation shares, so a seed repeats a run.
 */
public class RandNumGenerator {
	private static Random theGenerator;

	public static synchronized Random getInstance() {
		if (theGenerator == null) theGenerator = new Random();
		return theGenerator;
	}
}

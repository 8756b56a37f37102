/**
 * Example: a program that builds its lake in code and steps it itself, shown in a window of its
 * own. The argument is the number of steps (default 10); the program ends when the window is
 * closed.
 */
public class StepInCode {
	public static void main(String[] args) {
		// An argument that is not an integer throws NumberFormatException before any window opens.
		int steps = args.length > 0 ? Integer.parseInt(args[0]) : 10;
		Environment env = new BoundedEnv(8, 8);
		new Fish(env, new Location(2, 2), Direction.EAST);
		new Fish(env, new Location(5, 3), Direction.NORTH);
		new Fish(env, new Location(4, 6), Direction.WEST);
		// The second argument is the pause between steps in milliseconds.
		BoundedEnvDisplay display = new BoundedEnvDisplay(env, 500);
		display.showEnv();
		for (int i=0; i<steps; i++) display.step();
	}
}

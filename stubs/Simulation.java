// Stand-in for the outside simulation library: only the members this program calls.

/**
 * Runs an Environment step by step and refreshes its display after each step.
 */
public class Simulation {
	private Environment env;
	private EnvDisplay display;

	public Simulation(Environment env, EnvDisplay display) {
		this.env = env;
		this.display = display;
	}

	/** Every fish in the environment acts once, then the display is shown. */
	public void step() {
		Locatable[] fishes = env.allObjects();
		for (int i=0; i<fishes.length; i++) ((Fish)fishes[i]).act();
		display.showEnv();
	}
}

// Stand-in for the outside simulation library: only the members this program calls.

/**
 * A display of an Environment that a Simulation refreshes after each step.
 */
public interface EnvDisplay {
	void showEnv();
}

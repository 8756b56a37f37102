import org.eclipse.swt.widgets.Display;

/**
 * Starts the simulation window for the fish class names given as arguments, or for Fish when none
 * are given.
 */
public class MBSGUI {
	public static void main(String[] args) {
		// With no arguments the window offers only plain Fish.
		MBSGUIWindow window = new MBSGUIWindow(args.length > 0 ? args : new String[] {"Fish"});
		window.setBlockOnOpen(true);
		window.open();
		// Reached only after the window closes, because open blocks until then.
		Display.getCurrent().dispose();
	}
}

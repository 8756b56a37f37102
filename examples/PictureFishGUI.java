import org.eclipse.swt.widgets.Display;

/**
 * Example: the simulation window for Fish and a fish class of this program's own, drawn from a
 * picture of a fish facing east (any PNG or GIF) named as the argument.
 */
public class PictureFishGUI {
	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Name a picture of a fish facing east, such as fish.png");
			return;
		}
		// The window offers only these two fish classes; the names given to associate below are
		// among them.
		MBSGUIWindow window = new MBSGUIWindow(new String[] {"Fish", "PictureFish"});
		// PictureFish is drawn from the named file, which is taken as facing east and turned to
		// each fish's direction.
		window.associate("PictureFish", new ImageFishDisplay(args[0], Direction.EAST));
		window.associate("Fish", new DrawnFishDisplay(3, 2));
		window.addBoundedEnvClassNames(new String[] {"BoundedEnv"});
		window.addUnboundedEnvClassNames(new String[] {"UnboundedEnv"});
		window.setBlockOnOpen(true);
		window.open();
		// Runs only after the window closes, because setBlockOnOpen(true) makes open wait until
		// then.
		Display.getCurrent().dispose();
	}
}

/**
 * A fish that swims as any Fish and is drawn from the picture.
 */
class PictureFish extends Fish {
	/**
	 * Adds nothing to Fish. The separate class name is what lets the window give it its own
	 * display.
	 */
	public PictureFish(Environment env, Location loc, Direction dir) {
		super(env, loc, dir);
	}
}

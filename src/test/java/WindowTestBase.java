import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Opens the simulation window as MBSGUI does, without blocking, and drives it the way a person
 * would: menu actions, dialog answers, mouse events, and the Display's event loop.
 */
abstract class WindowTestBase {
	/**
	 * Kept at class load, so closeWindow can undo the console's capture of System.out.
	 */
	static final java.io.PrintStream STDOUT = System.out;
	MBSGUIWindow window;
	Display display;
	private int answering;

	@BeforeEach
	void openWindow() {
		window = new MBSGUIWindow(new String[] {"Fish"});
		// Not blocking, so the test thread keeps control and runs the event loop itself.
		window.setBlockOnOpen(false);
		window.open();
		// Taken after open, which creates the Display on this thread.
		display = Display.getCurrent();
		spin(50);
	}

	@AfterEach
	void closeWindow() {
		// Stops answer timers left from this test at their next run.
		answering++;
		spin(30);
		window.close();
		// Restored before dispatching, so late output goes to the real stdout and not to the
		// closed console.
		System.setOut(STDOUT);
		// As when MBSGUI disposes the Display: updates still queued for the closed window are dropped.
		while (true) {
			try {
				// false means nothing more is queued. Errors from updates to disposed widgets are
				// ignored.
				if (!display.readAndDispatch()) break;
			} catch (SWTException e) {}
		}
	}

	/** Builds an environment as File > Create new Environment... does, and lets the display settle. */
	void createEnv(int rows, int cols) {
		// Zero rows and columns give an unbounded lake, as the tests use it.
		window.createEnv(rows, cols, 0);
		spin(30);
	}

	/** Runs the event loop for the given time. */
	void spin(long millis) {
		long end = System.currentTimeMillis()+millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// Sleeps briefly when idle so the loop does not spin the CPU, and timers still
				// fire.
				try {Thread.sleep(5);} catch (InterruptedException e) {return;}
			}
		}
	}

	/** Runs the event loop until the condition holds, for at most five seconds. */
	boolean spinUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis()+5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) spin(10);
		// Checked once more, so a condition met right at the deadline still counts.
		return condition.getAsBoolean();
	}

	IAction action(String menu, String text) {
		for (IContributionItem item : ((IContributionManager)window.getMenuBarManager().find(menu)).getItems()) {
			// Every item of the menu must be an action item, or the cast throws.
			IAction a = ((ActionContributionItem)item).getAction();
			if (a.getText().equals(text)) return a;
		}
		throw new AssertionError("no action "+text);
	}

	Environment env() {
		if (window.envDisplay instanceof BoundedEnvDisplay) return ((BoundedEnvDisplay)window.envDisplay).env;
		return ((UnboundedEnvDisplay)window.envDisplay).env;
	}

	List<String> fish() {
		List<String> all = new ArrayList<>();
		for (Locatable l : env().allObjects()) all.add(l.toString());
		return all;
	}

	/** The window's status line, as the lake displays are handed it. */
	StatusLineManager statusLine() {
		if (window.envDisplay instanceof BoundedEnvDisplay) return ((BoundedEnvDisplay)window.envDisplay).slm;
		return ((UnboundedEnvDisplay)window.envDisplay).slm;
	}

	String status(String id) {
		return ((StatusLineContributionItem)statusLine().find(id)).getText();
	}

	/** The status line's message. */
	String message() {
		return find((Composite)statusLine().getControl(), CLabel.class).getText();
	}

	StyledText console() {
		return find(window.getShell(), StyledText.class);
	}

	List<String> consoleLines() {
		// Blank lines are not counted.
		List<String> lines = new ArrayList<>(List.of(console().getText().split("\n")));
		lines.removeIf(String::isEmpty);
		return lines;
	}

	static <T> T find(Composite parent, Class<T> type) {
		for (Control c : parent.getChildren()) {
			// Depth first, so the first match in child order wins.
			if (type.isInstance(c)) return type.cast(c);
			if (c instanceof Composite) {
				T found = find((Composite)c, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static Button button(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && ((Button)c).getText().equals(text)) return (Button)c;
			if (c instanceof Composite) {
				Button found = button((Composite)c, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Answers the input dialogs that open next, one answer each: the text for an input field, or the
	 * index to choose in a chooser. OK is pressed where the dialog accepts the answer, else Cancel;
	 * dialogs past the answers are cancelled, until the test or the next answer call. The returned
	 * list tells, dialog by dialog, whether the answer was accepted.
	 */
	List<Boolean> answer(final String... answers) {
		final List<Boolean> accepted = new ArrayList<>();
		// Numbers this call. The timer of an older call stops once a newer call or closeWindow
		// raises the counter.
		final int call = ++answering;
		display.timerExec(20, new Runnable() {
			public void run() {
				if (call != answering) return;
				for (Shell s : display.getShells()) {
					// A JFace dialog's shell holds the dialog as its data, which is how input
					// dialogs are told apart from other shells.
					if (!(s.getData() instanceof InputDialog) || !s.isVisible()) continue;
					if (accepted.size() == answers.length) {
						button(s, "Cancel").notifyListeners(SWT.Selection, new Event());
						continue;
					}
					String a = answers[accepted.size()];
					Combo list = find(s, Combo.class);
					if (list != null) {
						// In a chooser the answer is an index, and select sends no event, so the
						// listener is notified by hand.
						list.select(Integer.parseInt(a));
						list.notifyListeners(SWT.Selection, new Event());
					}
					else find(s, Text.class).setText(a);
					Button ok = button(s, "OK");
					// A disabled OK means the validator rejected the answer, which is recorded as
					// false, and Cancel is pressed.
					accepted.add(ok.isEnabled());
					(ok.isEnabled() ? ok : button(s, "Cancel")).notifyListeners(SWT.Selection, new Event());
				}
				// Polls every 20 ms while this is the latest call, since the dialogs open one
				// after another.
				display.timerExec(20, this);
			}
		});
		return accepted;
	}

	/** Sends a mouse event of the given type to the control and lets the deferred updates run. */
	void mouse(Control c, int type, int x, int y, int button) {
		Event e = new Event();
		e.x = x;
		e.y = y;
		e.button = button;
		c.notifyListeners(type, e);
		spin(30);
	}
}

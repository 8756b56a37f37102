/*
 * Tests the main window through WindowTestBase. answer() scripts the input dialogs, action() runs
 * menu items, files go to a temporary folder, and output is read back from the console StyledText.
 * The tests cover creating environments, input validation, saving and reopening .dat files,
 * fixed-step runs, Play and Stop, seeding, console colouring, Help, Exit and the lists of
 * environment classes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window's menus, files, runs and console. */
class MBSGUIWindowTest extends WindowTestBase {
	@TempDir
	Path dir;

	/**
	 * Returns the path as a string, the form that openFile takes.
	 */
	String write(String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.writeString(file, text);
		return file.toString();
	}

	@Test
	void createNewEnvironmentAsksTypeRowsAndCols() {
		// Chooser index 0 picks the bounded type, then rows 6 and cols 8 are asked for.
		List<Boolean> accepted = answer("0", "6", "8");
		action("File", "Create new Environment...").run();
		assertEquals(List.of(true, true, true), accepted);
		assertEquals(6, env().numRows());
		assertEquals(8, env().numCols());
		// Controls that need an environment are expected to be enabled once one exists.
		assertTrue(window.playButton.isEnabled() && window.zoomInButton.isEnabled());
		assertTrue(action("File", "Save Environment as...").isEnabled());
		assertTrue(action("View", "Go to a Location...").isEnabled());

		// Index 1 gives an unbounded lake, which asks no size, so only one dialog opens.
		accepted = answer("1");
		action("File", "Create new Environment...").run();
		assertEquals(List.of(true), accepted);
		assertTrue(window.envDisplay instanceof UnboundedEnvDisplay);
	}

	List<Boolean> goTo(String... answers) {
		List<Boolean> accepted = answer(answers);
		action("View", "Go to a Location...").run();
		return accepted;
	}

	@Test
	void sizesMustBePositiveIntegersAndLocationsInRange() {
		// A null result means the value is valid; zero, negative, non-numeric and empty input each
		// get a message.
		assertNull(window.inputValidator.isValid("12"));
		for (String bad : new String[] {"0", "-3", "ten", ""})
			assertNotNull(window.inputValidator.isValid(bad), bad);

		createEnv(10, 10);
		// Rows run 0-9, so "10" leaves OK disabled and the dialog is cancelled; no column is then
		// asked.
		assertEquals(List.of(false), goTo("10"));
		assertEquals(List.of(false), goTo("x"));
		assertEquals(List.of(true, true), goTo("9", "0"));

		createEnv(0, 0);
		// An unbounded lake accepts negative rows and moves the view origin there.
		assertEquals(List.of(true, true), goTo("-40", "7"));
		assertEquals(new Location(-40, 7), ((UnboundedEnvDisplay)window.envDisplay).origin);
	}

	@Test
	void savedLakeOpensBackToTheSameFish() throws Exception {
		createEnv(5, 7);
		window.envDisplay.createFish(Fish.class, new Location(1, 2), Direction.NORTH);
		window.envDisplay.createFish(Fish.class, new Location(4, 6), Direction.WEST);
		String file = dir.resolve("bounded.dat").toString();
		window.saveFile(file);
		// Fish are written in allObjects order, which is row by row for BoundedEnv.
		assertEquals(List.of("bounded 5 7", "Fish 1 2 North", "Fish 4 6 West"), Files.readAllLines(Path.of(file)));

		createEnv(0, 0);
		window.openFile(file);
		// Lets the display updates that openFile queued run before the fish are read.
		spin(30);
		assertTrue(window.envDisplay instanceof BoundedEnvDisplay);
		assertEquals(List.of("Fish (1, 2) North", "Fish (4, 6) West"), fish());
	}

	@Test
	void unboundedLakeIsSavedWithoutSize() throws Exception {
		createEnv(0, 0);
		window.envDisplay.createFish(Fish.class, new Location(-3, 12), Direction.SOUTH);
		String file = dir.resolve("unbounded.dat").toString();
		window.saveFile(file);
		// Unbounded has no size on its header, and negative rows are written as they are.
		assertEquals(List.of("unbounded", "Fish -3 12 South"), Files.readAllLines(Path.of(file)));
		createEnv(4, 4);
		window.openFile(file);
		spin(30);
		assertTrue(window.envDisplay instanceof UnboundedEnvDisplay);
		assertEquals(List.of("Fish (-3, 12) South"), fish());
	}

	@Test
	void openFileKeepsWhatItReadBeforeAnError() throws Exception {
		window.openFile(write("odd.dat", "bounded 4 4\nFish 0 0 Up\nFish 0 0 North\nFish 1 1 South\n"
				+"NoSuchFish 2 2 East\nFish 3 3 West\n"));
		// The expected list shows several things. "Up" gives a fish facing East. The second fish
		// at the taken (0, 0) is left out. Reading ends at the unknown class, so (3, 3) is never
		// added.
		assertEquals(List.of("Fish (0, 0) East", "Fish (1, 1) South"), fish());
	}

	@Test
	void fixedNumberOfStepsPlaysThatManyThenStops() {
		createEnv(10, 10);
		window.envDisplay.createFish(Fish.class, new Location(5, 5), Direction.EAST);
		// 100 ms between steps.
		window.delaySelection = 100;
		answer("3");
		action("Run", "Fixed Number of Steps...").run();
		assertEquals("Running", status("Run"));
		assertTrue(spinUntil(() -> status("Run").equals("Stopped")));
		spin(300);
		// A lone fish starting at (5, 5) always has a free cell within three steps, so each step
		// prints exactly one line.
		assertEquals(3, consoleLines().size());
		// The step counter is expected to be counted down to zero.
		assertEquals(0, window.fixedSteps);
	}

	@Test
	void stopEndsAPlay() {
		createEnv(10, 10);
		window.envDisplay.createFish(Fish.class, new Location(5, 5), Direction.EAST);
		window.delaySelection = 100;
		action("Run", "Play").run();
		assertTrue(spinUntil(() -> consoleLines().size() >= 2));
		action("Run", "Stop").run();
		int steps = consoleLines().size();
		spin(300);
		// 300 ms is three delays, so any step still pending after Stop would show up here.
		assertEquals(steps, consoleLines().size());
		assertEquals("Stopped", status("Run"));
		action("Run", "Step").run();
		// Step runs one step at once, without spinning.
		assertEquals(steps+1, consoleLines().size());

		// Play again before the stopped run's pending tick: one step a delay, not two.
		action("Run", "Play").run();
		action("Run", "Stop").run();
		action("Run", "Play").run();
		steps = consoleLines().size();
		spin(1000);
		action("Run", "Stop").run();
		// At 100 ms a step, one second allows about 10; a leftover timer from the stopped run
		// would roughly double that.
		assertTrue(consoleLines().size()-steps <= 10, consoleLines().size()-steps+" steps");
	}

	String runFrom(String seed, String lake) {
		// The seed is set before the lake is opened, because each Fish constructor draws its
		// colour from the generator.
		answer(seed);
		action("Run", "Seed random number generator...").run();
		window.openFile(lake);
		for (int i=0; i<6; i++) window.stepButton.notifyListeners(SWT.Selection, new Event());
		return console().getText();
	}

	@Test
	void sameSeedAndLakeGiveTheSameRun() throws Exception {
		String lake = write("lake.dat", "bounded 6 6\nFish 1 1 East\nFish 2 4 North\nFish 4 2 West\nFish 5 5 South\n");
		String run = runFrom("42", lake);
		// Four fish over six steps give 24 lines, one per move.
		assertEquals(24, run.split("\n").length);
		assertEquals(run, runFrom("42", lake));
		assertNotEquals(run, runFrom("7", lake));
	}

	/** The style ranges that the console's line style listener gives a line, asked as StyledText asks. */
	static StyleRange[] lineStyles(StyledText console, int line) throws Exception {
		// StyledTextEvent is not public in SWT, so it is built by reflection. detail holds the
		// line's offset and text holds the line, as StyledText fills them when it asks for
		// LineGetStyle.
		Class<?> type = Class.forName("org.eclipse.swt.custom.StyledTextEvent");
		Constructor<?> make = type.getDeclaredConstructor(StyledTextContent.class);
		make.setAccessible(true);
		Event e = (Event)make.newInstance(console.getContent());
		e.detail = console.getOffsetAtLine(line);
		e.text = console.getLine(line);
		console.notifyListeners(ST.LineGetStyle, e);
		// The listener answers by setting the event's styles field, which is read back the same
		// way.
		Field styles = type.getDeclaredField("styles");
		styles.setAccessible(true);
		return (StyleRange[])styles.get(e);
	}

	String styled(StyleRange r) {
		// getText's end index is inclusive, hence the -1.
		return console().getText(r.start, r.start+r.length-1);
	}

	@Test
	void consoleShowsSystemOutInColour() throws Exception {
		System.out.println("-- step 2 of Fish");
		System.out.println("Fish (12, 3) North moves to (11, 3)");
		assertEquals(List.of("-- step 2 of Fish", "Fish (12, 3) North moves to (11, 3)"), consoleLines());

		StyleRange[] header = lineStyles(console(), 0);
		assertEquals(1, header.length);
		assertEquals("-- step 2 of Fish", styled(header[0]));
		assertEquals(display.getSystemColor(SWT.COLOR_DARK_GREEN), header[0].foreground);

		StyleRange[] move = lineStyles(console(), 1);
		// The range is expected to cover only "move", not the trailing "s".
		String[] words = {"Fish", "12", "3", "North", "move", "11", "3"};
		int[] colours = {SWT.COLOR_DARK_MAGENTA, SWT.COLOR_BLUE, SWT.COLOR_BLUE, SWT.COLOR_MAGENTA,
				SWT.COLOR_DARK_GRAY, SWT.COLOR_BLUE, SWT.COLOR_BLUE};
		assertEquals(words.length, move.length);
		for (int i=0; i<words.length; i++) {
			assertEquals(words[i], styled(move[i]));
			assertEquals(display.getSystemColor(colours[i]), move[i].foreground, words[i]);
		}
		assertEquals(SWT.BOLD, move[0].fontStyle);
	}

	@Test
	void helpShowsAboutAndTheHelpPage() {
		// The action blocks while the modal About dialog is open, so a timer records its title and
		// closes it; the array lets the lambda store the title.
		String[] about = new String[1];
		display.timerExec(300, () -> {
			for (Shell s : display.getShells()) if (s.getData() instanceof MessageDialog) {
				about[0] = s.getText();
				s.close();
			}
		});
		action("Help", "About...").run();
		assertEquals("About MBSGUI2", about[0]);

		action("Help", "Contents...").run();
		Shell help = null;
		// The help shell is a child of the window's shell, found by its title.
		for (Shell s : window.getShell().getShells()) if (s.getText().equals("MBSGUI2 Help")) help = s;
		Browser browser = find(help, Browser.class);
		// The Browser loads its page asynchronously, so the test spins until the heading appears.
		assertTrue(spinUntil(() -> browser.getText().contains("The .dat file format")));
	}

	@Test
	void exitClosesTheWindow() {
		action("File", "Exit").run();
		// JFace's Window.close drops its shell reference, so getShell gives null.
		assertNull(window.getShell());
	}

	@Test
	void environmentListsKeepOnlyClassesThatLoad() {
		window.addBoundedEnvClassNames(new String[] {"NoSuchEnv", "BoundedEnv"});
		window.addUnboundedEnvClassNames(new String[] {"UnboundedEnv", "NoSuchEnv"});
		// Names whose class cannot be loaded are dropped, and the order of the rest is kept.
		assertArrayEquals(new String[] {"BoundedEnv"}, window.boundedEnvNames);
		assertArrayEquals(new String[] {"UnboundedEnv"}, window.unboundedEnvNames);
		createEnv(3, 3);
		assertEquals(3, env().numRows());
	}
}

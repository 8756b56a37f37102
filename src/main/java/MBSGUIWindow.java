/*
 * Builds and drives the desktop window of a grid simulation of fish. The window loads the fish
 * classes it is given by name, lays out a grid view, control buttons and a styled console, and
 * redirects System.out into that console. Each environment is made by reflection from a chosen
 * class name, handed to a bounded or unbounded display, and stepped by a timer chain on the SWT
 * display thread. Menu actions enable their matching buttons, so everything but File stays
 * disabled until createEnv has run. Plain-text .dat files hold one header line and one line per
 * fish, written and read in the same format.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Spinner;

/**
 * The constructor fills the type, name and display tables and registers the menu bar and status
 * line. The widgets come from createContents, which JFace calls when the window is created, so
 * envDisplay stays null until the first createEnv.
 */
class MBSGUIWindow extends ApplicationWindow {
	/**
	* Default number of rows for the Environment
	*/
	private static final int ENV_ROWS = 10;

	/**
	* Default number of columns for the Environment
	*/
	private static final int ENV_COLS = 10;

	/**
	* Default number of steps for a fixed run. Default is 10.
	*/
	private static final int NUM_STEPS = 10;

	/**
	* Delay between steps, in milliseconds. Default is 500.
	*/
	private static final int DELAY = 500;

	/**
	 * Required size of the lake area.
	 */
	public static final int LAKESIZE = 420;

	/**
	 * The number of rows in the Environment.
	 */
	int rows = ENV_ROWS;

	/**
	 * The number of columns in the Environment.
	 */
	int cols = ENV_COLS;

	/**
	 * The current step in running the Environment.
	 */
	private int currentStep = 1;

	/**
	 * The total number of steps to run fixed.
	 */
	int fixedSteps = 0; // 0 means keep going until stopped
	/**
	 * The default value shown in the "Fixed Number of Steps" dialog, replaced by the last count
	 * the user entered.
	 */
	int numSteps = NUM_STEPS;

	/**
	 * The seed that the RandNumGenerator is set with.
	 */
	long seed = 17;

	/**
	 * The current Environment.
	 */
	private Environment env;

	/**
	 * The buttons.
	 */
	Button playButton, stopButton, stepButton;
	/**
	 * Shows seconds but holds milliseconds, because setValues gives it three decimal digits; its
	 * selection goes straight to timerExec.
	 */
	Spinner delay;
	/**
	 * Selection index i is read as an index into fishTypes, so its items must stay in the same
	 * order as fishNames.
	 */
	private Combo fishList;
	Button zoomInButton, zoomOutButton;

	/**
	 * The delay selection.
	 */
	int delaySelection = DELAY;

	/**
	 * Set when the Environment is running.
	 */
	private boolean running = false;

	/**
	 * The number of runs play() has started; a pending tick of an earlier run ends without stepping.
	 */
	private int runs = 0;

	/**
	 * The area where the Environment is displayed.
	 */
	private Composite lakebox;

	/**
	 * The display for the Environment.
	 */
	GUIEnvDisplay envDisplay;

	/**
	 * The sash between the Environment and the console.
	 */
	Sash sash;

	/**
	 * The console.
	 */
	private StyledText consoletxt;

	/**
	 * The PrintStream for the console.
	 */
	private PrintStream console;

	/**
	 * The different fish types and their names.
	 */
	private java.util.ArrayList fishTypes;
	/**
	 * Only the names whose class loaded, in input order, so index i here matches index i of
	 * fishTypes.
	 */
	private String[] fishNames;

	/**
	 * The names of the Environment types.
	 */
	String[] boundedEnvNames;
	/**
	 * createEnv takes an index into one of these two arrays, not into their combined list.
	 */
	String[] unboundedEnvNames;

	/**
	 * The different display types for the different fish.
	 */
	private Map fishDisplays;

	/**
	 * An input validator used in dialog boxes.
	 */
	org.eclipse.jface.dialogs.IInputValidator inputValidator;

	/**
	 * Where to look for or save the Environment file.
	 */
	String filterInPath, filterOutPath;

	/**
	 * Construct a new GUI window for the given fish class names.
	 */
	public MBSGUIWindow(String[] names) {
		// A null parent makes this a top-level shell.
		super(null);
		fishTypes = new java.util.ArrayList();
		 java.util.ArrayList loadedNames = new  java.util.ArrayList();
		// A name whose class cannot be loaded is reported and skipped, so it gets no type, no
		// combo entry and no default display.
		for (int i=0; i<names.length; i++) {
			try {
				fishTypes.add(Class.forName(names[i]));
				loadedNames.add(names[i]);
			} catch (ClassNotFoundException e) {e.printStackTrace();}
		}
		// The raw ArrayList holds Objects, so each name is cast back to String when the array is
		// copied.
		fishNames = new String[loadedNames.size()];
		for (int i=0; i<loadedNames.size(); i++) fishNames[i] = (String)loadedNames.get(i);

		// Defaults used until addBoundedEnvClassNames or addUnboundedEnvClassNames replaces them.
		boundedEnvNames = new String[] {"BoundedEnv"};
		unboundedEnvNames = new String[] {"UnboundedEnv"};

		// set default FishDisplays
		IFishDisplay defaultFD = new DrawnFishDisplay(5, 4);
		// All loaded fish share one display instance, so a later change to that object shows on
		// every fish type.
		fishDisplays = new HashMap();
		for (int i=0; i<fishNames.length; i++) {
			fishDisplays.put(fishNames[i],defaultFD);
		}
		// "Fish" must always have an entry, because openFile uses it as the fallback display for
		// unknown class names.
		if (!fishDisplays.containsKey("Fish")) fishDisplays.put("Fish", defaultFD);

		// Both calls only register the managers; JFace builds the real menu bar and status line
		// when the shell is created, through createMenuManager and createStatusLineManager.
		addMenuBar();
		addStatusLine();

		inputValidator = new org.eclipse.jface.dialogs.IInputValidator() {
			public String isValid(String text) {
				int ans = 0;
				try {
					ans = Integer.parseInt(text);
				} catch (NumberFormatException e) {}
				// Text that does not parse leaves ans at 0, so "abc", "0" and "-3" are rejected
				// and "12" passes. Callers can therefore call Integer.parseInt on the result
				// without a try. Values beyond int range fail to parse and are rejected too.
				if (ans > 0) return null;
				return "Must be a positive integer!";
			}
		};
	}

	/**
	 * Lakebox is only a gray placeholder of the right size; createEnv swaps it for the display's
	 * own composite. Every control is a direct child of ui, which uses a FormLayout.
	 */
	protected Control createContents(Composite parent) {
		final Composite ui = new Composite(parent, SWT.NONE);
		getShell().setText("Marine Biology Simulation");

		lakebox = new Composite(ui, SWT.NONE);
		lakebox.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));

		playButton = new Button(ui, SWT.NONE);
		playButton.setText("Play");
		playButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {play();}
		});
		stopButton = new Button(ui, SWT.NONE);
		stopButton.setText("Stop");
		stopButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {stop();}
		});
		stepButton = new Button(ui, SWT.NONE);
		stepButton.setText("Step");
		stepButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {envDisplay.step();}
		});
		delay = new Spinner(ui, SWT.NONE);
		// Arguments are selection 500, min 100, max 2000, 3 digits, step 10, page 100, so the
		// range shown is 0.100 to 2.000 seconds.
		delay.setValues(delaySelection, 100, 2000, 3, 10, 100);
		delay.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				delaySelection = delay.getSelection();
			}
		});
		final Label delaytag = new Label(ui, SWT.NONE);
		delaytag.setText("Delay (s):");

		fishList = new Combo(ui, SWT.DROP_DOWN|SWT.READ_ONLY);
		fishList.setItems(fishNames);
		fishList.setToolTipText("Choose the type of Fish to add to the Environment");
		fishList.select(0);
		// With a single fish type there is nothing to choose, so the combo and its label are
		// hidden but still used for getFishSelection.
		if (fishNames.length == 1) fishList.setVisible(false);
		final Label typetag = new Label(ui, SWT.NONE);
		typetag.setText("Type:");
		if (fishNames.length == 1) typetag.setVisible(false);

		zoomInButton = new Button(ui, SWT.NONE);
		zoomInButton.setText("Zoom In");
		zoomInButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {envDisplay.zoomIn();}
		});
		zoomOutButton = new Button(ui, SWT.NONE);
		zoomOutButton.setText("Zoom Out");
		zoomOutButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {envDisplay.zoomOut();}
		});

		sash = new Sash(ui, SWT.HORIZONTAL|SWT.BORDER);
		sash.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				((FormData)sash.getLayoutData()).bottom =
					new FormAttachment(100, event.y-ui.getBounds().height+sash.getSize().y);
				ui.layout();
			}
		});

		consoletxt = new StyledText(ui, SWT.BORDER|SWT.MULTI|SWT.V_SCROLL|SWT.H_SCROLL|SWT.READ_ONLY);
		consoletxt.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		Font fixedwidth = JFaceResources.getTextFont();
		consoletxt.setFont(fixedwidth);
		consoletxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				int lineCount = consoletxt.getLineCount();
				// Keeps the newest output visible by scrolling to the last line after every
				// change.
				consoletxt.setTopIndex(lineCount);
			}
		});
		consoletxt.addLineStyleListener(new LineStyleListener() {
			// Marks every occurrence of word, including inside longer words, by restarting the
			// search one character past each hit.
			private void addStylesFor(String word, LineStyleEvent e, StyleRange style, java.util.ArrayList styles) {
				int index = e.lineText.indexOf(word);
				while (index != -1) {
					styles.add(new StyleRange(e.lineOffset+index, word.length(), style.foreground, style.background, style.fontStyle));
					index = e.lineText.indexOf(word, index+1);
				}
			}
			// Finds each run of digits. Example: "at 12, 3" gives ranges at offsets 3 (length 2)
			// and 7 (length 1), each shifted by lineOffset into document positions.
			private void addStylesForNumbers(LineStyleEvent e, StyleRange style, java.util.ArrayList styles) {
				int start = -1;
				for (int i=0; i<e.lineText.length(); i++) {
					String letter = e.lineText.substring(i, i+1);
					if (Character.isDigit(letter.charAt(0))) {
						if (start < 0) start = i;
					}
					else if (start >= 0) {
						styles.add(new StyleRange(e.lineOffset+start, i-start, style.foreground, style.background, style.fontStyle));
						start = -1;
					}
				}
				// A digit run that reaches the end of the line is not closed inside the loop, so
				// it is added here.
				if (start >= 0)
					styles.add(new StyleRange(e.lineOffset+start, e.lineText.length()-start, style.foreground, style.background, style.fontStyle));
			}
			public void lineGetStyle(LineStyleEvent e) {
				java.util.ArrayList styles = new  java.util.ArrayList();
				// Lines starting with "--" are drawn entirely in dark green with no keyword
				// colors; every other line gets class names, directions, numbers, "breed" and
				// "move" colored.
				if (!e.lineText.startsWith("--")) {
					StyleRange classStyle = new StyleRange(0, 0, Display.getCurrent().getSystemColor(SWT.COLOR_DARK_MAGENTA), null, SWT.BOLD);
					StyleRange dirStyle = new StyleRange(0, 0, Display.getCurrent().getSystemColor(SWT.COLOR_MAGENTA), null);

					addStylesFor("Environment", e, classStyle, styles);
					for (int i=0; i<fishNames.length; i++) addStylesFor(fishNames[i], e, classStyle, styles);

					addStylesFor("East", e, dirStyle, styles);
					addStylesFor("North", e, dirStyle, styles);
					addStylesFor("West", e, dirStyle, styles);
					addStylesFor("South", e, dirStyle, styles);

					addStylesForNumbers(e, new StyleRange(0, 0, Display.getCurrent().getSystemColor(SWT.COLOR_BLUE), null), styles);

					addStylesFor("breed", e, new StyleRange(0, 0, Display.getCurrent().getSystemColor(SWT.COLOR_DARK_CYAN), null, SWT.BOLD), styles);
					addStylesFor("move", e, new StyleRange(0, 0, Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY), null, SWT.BOLD), styles);
				}
				else {
					styles.add(new StyleRange(e.lineOffset, e.lineText.length(), Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN), null));
				}
				// The passes above add ranges keyword by keyword, not in text order, and
				// StyledText needs the ranges sorted by start offset.
				e.styles = (StyleRange []) styles.toArray(new StyleRange[0]);
				java.util.Arrays.sort(e.styles, new  java.util.Comparator() {
					public int compare(Object o1, Object o2) {return ((StyleRange)o1).start-((StyleRange)o2).start;}
				});
			}
		});
		// From here on, anything printed to System.out, including output from the simulation
		// classes, appears in the console widget.
		console = new PrintStream(new TextStream(consoletxt));
		System.setOut(console);

		// These menus are added only now because their actions' setEnabled overrides touch the
		// buttons, and each action is disabled as soon as it is built.
		getMenuBarManager().add(createRunMenu());
		getMenuBarManager().add(createViewMenu());
		getMenuBarManager().add(createHelpMenu());
		getMenuBarManager().update(true);

		ui.setLayout(new FormLayout());

		// Lay out the buttons
		Button[] buttons = new Button[] {playButton, stopButton, stepButton, zoomInButton, zoomOutButton};
		// Every stacked button gets the same size: the largest packed width and height, but at
		// least 40 by 30.
		int wid = 40, hei = 30; // set a minimum button size
		for (int i=0; i<buttons.length; i++) {
			buttons[i].pack();
			wid = Math.max(wid, buttons[i].getSize().x);
			hei = Math.max(hei, buttons[i].getSize().y);
		}
		FormData ld = new FormData(wid, hei);
		ld.top = new FormAttachment(0, 10);
		ld.right = new FormAttachment(100);
		playButton.setLayoutData(ld);

		ld = new FormData(wid, hei);
		ld.top = new FormAttachment(playButton, 10);
		ld.right = new FormAttachment(100);
		stopButton.setLayoutData(ld);

		ld = new FormData(wid, hei);
		ld.top = new FormAttachment(stopButton, 10);
		ld.right = new FormAttachment(100);
		stepButton.setLayoutData(ld);

		// The label and the spinner refer to each other; the label lines up with the spinner's
		// left edge, and the spinner sits below the label, indented 5 from the Step button.
		ld = new FormData();
		delaytag.pack();
		ld.left = new FormAttachment(delay, 0, SWT.LEFT);
		ld.top = new FormAttachment(stepButton, 10);
		delaytag.setLayoutData(ld);
		ld = new FormData();
		ld.left = new FormAttachment(stepButton, 5, SWT.LEFT);
		ld.top = new FormAttachment(delaytag);
		delay.setLayoutData(ld);

		ld = new FormData();
		typetag.pack();
		ld.left = new FormAttachment(fishList, 0, SWT.LEFT);
		ld.top = new FormAttachment(delay, 10);
		typetag.setLayoutData(ld);
		fishList.pack();
		ld = new FormData();
		ld.top = new FormAttachment(typetag);
		ld.right = new FormAttachment(100);
		fishList.setLayoutData(ld);

		ld = new FormData(wid, hei);
		ld.top = new FormAttachment(fishList, 10);
		ld.right = new FormAttachment(100);
		zoomInButton.setLayoutData(ld);

		ld = new FormData(wid, hei);
		ld.top = new FormAttachment(zoomInButton, 10);
		ld.right = new FormAttachment(100);
		zoomOutButton.setLayoutData(ld);

		ld = new FormData();
		ld.left = new FormAttachment(0);
		ld.right = new FormAttachment(100);
		ld.bottom = new FormAttachment(100, -100);
		sash.setLayoutData(ld);

		ld = new FormData();
		ld.left = new FormAttachment(0);
		ld.top = new FormAttachment(sash);
		ld.right = new FormAttachment(100);
		ld.bottom = new FormAttachment(100);
		consoletxt.setLayoutData(ld);

		Rectangle rect = lakebox.computeTrim(0, 0, 0, 0);
		// Subtracting the trim makes the lake's outer size, borders included, LAKESIZE by
		// LAKESIZE.
		ld = new FormData(LAKESIZE-rect.width, LAKESIZE-rect.height);
		ld.left = new FormAttachment(0);
		ld.top = new FormAttachment(0);
		// Leaves room on the right for the wider of the buttons and the fish combo, plus a
		// 10-pixel gap.
		ld.right = new FormAttachment(100, -(Math.max(wid, fishList.getSize().x)+10));
		ld.bottom = new FormAttachment(sash);
		lakebox.setLayoutData(ld);

		ui.pack();
		getShell().pack();
		return ui;
	}

	/**
	 * Stops any run first so no pending tick steps a discarded environment. If the class cannot be
	 * loaded or built, the error is printed and the old environment and display stay in place.
	 */
	final void createEnv(int r, int c, int index) {
		stop();
		rows = r;
		cols = c;
		boolean envIsBounded;
		// Both sizes positive means bounded; 0,0, as used by the menu and openFile, means
		// unbounded.
		if (rows > 0 && cols > 0) {
			try {
				Class[] classes = { Integer.TYPE, Integer.TYPE };
				// The bounded class must have a public (int, int) constructor and the unbounded
				// one a public no-argument constructor, or the reflective lookup throws.
				Class envClass = Class.forName(boundedEnvNames[index]);
				Object[] args = {new Integer(rows), new Integer(cols)};
				envIsBounded = true;
				env = (Environment) envClass.getConstructor(classes).newInstance(args);
			} catch (Exception ex) {ex.printStackTrace(); return;}
		}
		else {
			try {
				Class[] classes = new Class[0];
				Class envClass = Class.forName(unboundedEnvNames[index]);
				Object[] args = new Object[0];
				envIsBounded = false;
				env = (Environment) envClass.getConstructor(classes).newInstance(args);
			} catch (Exception ex) {ex.printStackTrace(); return;}
		}

		// The display is rebuilt only when none exists or its kind no longer matches; otherwise
		// the existing one just gets the new environment, keeping its zoom and position.
		if (envDisplay == null ||
				(envIsBounded && envDisplay instanceof UnboundedEnvDisplay) ||
				(!envIsBounded && envDisplay instanceof BoundedEnvDisplay)) {
			if (envIsBounded) envDisplay = new BoundedEnvDisplay(this,
					((Composite)getContents()), fishDisplays, getStatusLineManager());
			else envDisplay = new UnboundedEnvDisplay(this,
					((Composite)getContents()), fishDisplays, getStatusLineManager());
			// The old composite is disposed and replaced by the display's; it gets the same size
			// and attachments as in createContents, and the widget attached to it must be re-laid
			// out.
			lakebox.dispose();
			lakebox = envDisplay.getContents();

			Button[] buttons = new Button[] {playButton, stopButton, stepButton, zoomInButton, zoomOutButton};
			int wid = 40; // set a minimum button size
			for (int i=0; i<buttons.length; i++) {
				buttons[i].pack();
				wid = Math.max(wid, buttons[i].getSize().x);
			}

			Rectangle rect = lakebox.computeTrim(0, 0, 0, 0);
			FormData ld = new FormData(LAKESIZE-rect.width, LAKESIZE-rect.height);
			ld.left = new FormAttachment(0);
			ld.top = new FormAttachment(0);
			ld.right = new FormAttachment(100, -(Math.max(wid, fishList.getSize().x)+10));
			ld.bottom = new FormAttachment(sash);
			lakebox.setLayoutData(ld);

			((Composite)getContents()).layout();
		}
		// Clears the console so output from the earlier environment is gone.
		consoletxt.setText("");
		envDisplay.setEnv(env);

		IContributionItem[] items;
		items= ((ContributionManager)getMenuBarManager().find("Run")).getItems();
		// Enabling Run and View actions also enables their buttons through the setEnabled
		// overrides; the casts assume every item in these menus is an action item.
		for (int i=0; i<items.length; i++) ((ActionContributionItem)items[i]).getAction().setEnabled(true);
		items= ((ContributionManager)getMenuBarManager().find("View")).getItems();
		for (int i=0; i<items.length; i++) ((ActionContributionItem)items[i]).getAction().setEnabled(true);
		((ActionContributionItem)((ContributionManager)getMenuBarManager().find("File")).find("Save")).getAction().setEnabled(true);
	}

	/**
	 * Returns the class at the combo's index, relying on fishTypes and fishNames staying aligned.
	 */
	public Class getFishSelection() {return (Class)fishTypes.get(fishList.getSelectionIndex());}

	/**
	 * Only File is built here, before any buttons exist; the other menus are added in
	 * createContents.
	 */
	protected MenuManager createMenuManager() {
		MenuManager mm = new MenuManager();
		mm.add(createFileMenu());
		return mm;
	}

	private MenuManager createFileMenu() {
		MenuManager menu = new MenuManager("&File", "File");
		menu.add(new Action("Create new Environment...") {
			public void run() {
				int index = 0;
				// Bounded names come first, so position i maps to bounded i, and position b+j maps
				// to unbounded j, where b is the bounded count.
				String[] envNames = new String[boundedEnvNames.length+unboundedEnvNames.length];
				for (int i=0; i<boundedEnvNames.length; i++) envNames[i] = boundedEnvNames[i];
				for (int i=0; i<unboundedEnvNames.length; i++) envNames[i+boundedEnvNames.length] = unboundedEnvNames[i];
				// With a single environment type in total, no choice dialog is shown and the
				// bounded path at index 0 is used.
				if (envNames.length > 1) {
					// An InputDialog subclass whose text field is hidden and replaced by a
					// read-only combo; getValue returns the chosen name instead of the text.
					InputDialog id = new InputDialog(getShell(), "Create new Environmnent", "Choose the type of Environment to create:", null, null) {
						// This index belongs to the dialog and shadows the local index of run();
						// it is mapped back by name after the dialog closes.
						Combo list; int index;
						protected Control createDialogArea(Composite parent) {
							Composite dialogArea = (Composite)super.createDialogArea(parent);
							getText().setEnabled(false);
							getText().setVisible(false);
							((GridLayout)dialogArea.getLayout()).numColumns = 3;
							list = new Combo(dialogArea, SWT.DROP_DOWN|SWT.READ_ONLY);
							GridData gd = new GridData(GridData.FILL_HORIZONTAL); gd.horizontalSpan = 3;
							list.setLayoutData(gd);
							list.setItems(envNames);
							list.setToolTipText("Choose the type of Environment to create");
							list.select(0);
							list.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent event) {index = list.getSelectionIndex();}
							});
							return dialogArea;
						}
						public String getValue() {return envNames[index];}
						protected void createButtonsForButtonBar(Composite parent) {
							super.createButtonsForButtonBar(parent);
							list.setFocus();
						}
					};
					if (id.open() == Window.CANCEL) return;
					String ans = id.getValue();
					if (ans == null) return;
					// The chosen name is matched back to a position; with duplicate names, the
					// last match wins.
					for (int i=0; i<envNames.length; i++) if (ans.equals(envNames[i])) index = i;
					// Example with one name of each kind: position 1 is not below 1, so
					// createEnv(0, 0, 0) builds the first unbounded class and no sizes are asked
					// for.
					if (index >= boundedEnvNames.length) {createEnv(0, 0, index-boundedEnvNames.length); return;}
				}
				// The defaults show the current size, or 10 when the current environment is
				// unbounded (rows or cols set to 0).
				InputDialog r = new InputDialog(getShell(), "Rows", "How many rows?", ""+(rows == 0 ? ENV_ROWS : rows), inputValidator);
				InputDialog c = new InputDialog(getShell(), "Cols", "How many cols?", ""+(cols == 0 ? ENV_COLS : cols), inputValidator);
				// Cancelling either dialog leaves the environment unchanged; inputValidator
				// ensures the values parse.
				if (r.open() == Window.CANCEL) return;
				int ri = Integer.parseInt(r.getValue());
				if (c.open() == Window.CANCEL) return;
				int ci = Integer.parseInt(c.getValue());
				createEnv(ri, ci, index);
			}
		});
		menu.add(new Action("Open Environment file...") {
			public void run() {
				FileDialog fi = new FileDialog(getShell(), SWT.OPEN);
				fi.setFilterExtensions(new String[] {"*.dat"});
				fi.setFilterNames(new String[] {"Environment data files"});
				fi.setFilterPath(filterInPath);
				String file = fi.open();
				// The folder is remembered even on cancel; openFile ignores the null name that a
				// cancel returns.
				filterInPath = fi.getFilterPath();
				openFile(file);
			}
		});
		Action a = new Action("Save Environment as...") {
			public void run() {
				FileDialog fi = new FileDialog(getShell(), SWT.SAVE);
				fi.setFilterExtensions(new String[] {"*.dat"});
				fi.setFilterNames(new String[] {"Environment data files"});
				fi.setFilterPath(filterOutPath);
				String file = fi.open();
				filterOutPath = fi.getFilterPath();
				saveFile(file);
			}
		};
		// The id lets createEnv find Save and enable it once there is an environment to write.
		a.setId("Save"); a.setEnabled(false); menu.add(a);
		menu.add(new Action("Exit") {
			public void run() {close();}
		});
		return menu;
	}

	private MenuManager createRunMenu() {
		MenuManager menu = new MenuManager("&Run", "Run");
		Action a;
		a = new Action("Play") {
			public void run() {play();}
			// Each Run and View action with a matching button overrides setEnabled, so one call
			// keeps the menu item and the button in the same state.
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				playButton.setEnabled(enabled);
			}
		}; a.setEnabled(false); menu.add(a);
		a = new Action("Stop") {
			public void run() {stop();}
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				stopButton.setEnabled(enabled);
			}
		}; a.setEnabled(false); menu.add(a);
		a = new Action("Step") {
			public void run() {envDisplay.step();}
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				stepButton.setEnabled(enabled);
			}
		}; a.setEnabled(false); menu.add(a);
		a = new Action("Fixed Number of Steps...") {
			public void run() {
				InputDialog r = new InputDialog(getShell(), "Steps", "How many steps?", ""+numSteps, inputValidator);
				if (r.open() == Window.CANCEL) return;
				// If a run is already going, play() does nothing, but the running chain sees the
				// new fixedSteps on its next tick and stops after counting up to it.
				fixedSteps = Integer.parseInt(r.getValue());
				numSteps = fixedSteps;
				play();
			}
		}; a.setEnabled(false); menu.add(a);
		a = new Action("Seed random number generator...") {
			public void run() {
				InputDialog r = new InputDialog(getShell(), "Seed", "What seed value?", ""+seed, inputValidator);
				if (r.open() == Window.CANCEL) return;
				// The validator only accepts positive int values, so the seed is limited to that
				// range even though it is a long.
				seed = Long.parseLong(r.getValue());
				// Reseeds the shared generator that RandNumGenerator.getInstance returns, which
				// makes later runs repeat for the same seed.
				Random generator = RandNumGenerator.getInstance();
				generator.setSeed(seed);
			}
		}; a.setEnabled(false); menu.add(a);
		return menu;
	}

	private MenuManager createViewMenu() {
		MenuManager menu = new MenuManager("&View", "View");
		Action a;
		a = new Action("Zoom In") {
			public void run() {envDisplay.zoomIn();}
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				zoomInButton.setEnabled(enabled);
			}
		}; a.setEnabled(false); menu.add(a);
		a = new Action("Zoom Out") {
			public void run() {envDisplay.zoomOut();}
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				zoomOutButton.setEnabled(enabled);
			}
		}; a.setEnabled(false); menu.add(a);
		a = new Action("Reset Zoom") {
			public void run() {envDisplay.zoomReset();}
		}; a.setEnabled(false); menu.add(a);
		a = new Action("Reset Position") {
			public void run() {envDisplay.resetPosition();}
		}; a.setEnabled(false); menu.add(a);
		// A max of 0 stands for an unbounded environment and accepts any integer. Otherwise a
		// value must be in [0, max), and non-numbers become -1 and are rejected.
		class CoordinateValidator implements IInputValidator {
			int max;
			public CoordinateValidator(int maximum) {max = maximum;}
			public String isValid(String text) {
				int ans = -1;
				try {
					ans = Integer.parseInt(text);
					if (max == 0) return null;
				} catch (NumberFormatException e) {
					if (max == 0) return "Must be an integer!";
				}
				if (ans >= 0 && ans < max) return null;
				return "Must be in range [0, "+max+")!";
			}
		}
		a = new Action("Go to a Location...") {
			public void run() {
				// Rows and cols are 0 for an unbounded environment, so any integer row or column
				// is accepted there; otherwise 0 up to size-1.
				InputDialog r = new InputDialog(getShell(), "Row", "Which row?", "0", new CoordinateValidator(rows));
				InputDialog c = new InputDialog(getShell(), "Col", "Which col?", "0", new CoordinateValidator(cols));
				if (r.open() == Window.CANCEL) return;
				int ri = Integer.parseInt(r.getValue());
				if (c.open() == Window.CANCEL) return;
				int ci = Integer.parseInt(c.getValue());
				Location loc = new Location(ri, ci);
				envDisplay.gotoPosition(loc);
			}
		}; a.setEnabled(false); menu.add(a);
		return menu;
	}

	private MenuManager createHelpMenu() {
		MenuManager menu = new MenuManager("&Help", "Help");
		menu.add(new Action("About...") {
			public void run() {
				MessageDialog.openInformation(getShell(), "About MBSGUI2",
						"Marine Biology Simulation Program\n"+
						"Graphical User Interface 2 (SWT/JFace version)\n\n"+
						"\ufffd2004-5 Alex Sample");
			}
		});
		menu.add(new Action("Contents...") {
			public void run() {
				Window w = new ApplicationWindow(getShell()) {
					protected Control createContents(Composite parent) {
						Browser b = new Browser(parent, SWT.NONE);
						StringBuffer helpText = new StringBuffer();
						try {
							// The help file is read relative to the working directory; lines are
							// joined without newlines, and on failure the browser shows whatever
							// was read.
							BufferedReader in = new BufferedReader(new FileReader("MBSHelp.html"));
							String line = in.readLine();
							while (line != null) {
								helpText.append(line);
								line = in.readLine();
							}
							in.close();
						}
						catch (Exception e) {e.printStackTrace();}
						b.setText(helpText.toString());
						parent.setBounds(0, 0, 650, 500);
						getShell().setText("MBSGUI2 Help");
						return b;
					}
				};
				// A non-blocking window lets the help stay open while the simulation window keeps
				// working.
				w.setBlockOnOpen(false);
				w.open();
			}
		});
		return menu;
	}

	/**
	 * JFace calls this when building the window; play() and stop() find the "Run" item by that id
	 * to show the run state.
	 */
	protected StatusLineManager createStatusLineManager() {
		StatusLineManager slm = new StatusLineManager();
		StatusLineContributionItem slci;
		// The "Fish" item, 32 characters wide, starts empty; the displays receive this manager.
		slci = new StatusLineContributionItem("Fish", 32);
		slm.add(slci);
		slci = new StatusLineContributionItem("Run", 10);
		slci.setText("Stopped");
		slm.add(slci);
		return slm;
	}

	/**
	 * Only one timer chain runs, guarded by running and runs, so Play while running is ignored. Each
	 * tick re-reads delaySelection, so spinner changes apply from the next step. With fixedSteps 3:
	 * tick 1 steps (1<3, now 2), tick 2 steps (2<3, now 3), tick 3 steps and stops, giving exactly
	 * 3 steps.
	 */
	final void play() {
		if (!running) {
			running = true;
			// The new run number makes any tick still queued from an earlier run end without
			// stepping.
			final int thisRun = ++runs;
			((StatusLineContributionItem)getStatusLineManager().find("Run")).setText("Running");
			// The first step comes one delay after Play, not at once.
			Display.getCurrent().timerExec(delaySelection, new Runnable() {
				public void run() {
					// stop() only clears the flag, so a pending tick ends here without stepping, as does
					// one of a stopped run when Play is pressed again before it fires.
					if (!running || thisRun != runs) return;
					envDisplay.step();
					// fixedSteps 0 means continuous running, so the same Runnable is rescheduled
					// until stop() clears running.
					if (fixedSteps == 0) Display.getCurrent().timerExec(delaySelection, this);
					else if (currentStep < fixedSteps) {
						currentStep++;
						Display.getCurrent().timerExec(delaySelection, this);
					}
					else stop();
				}
			});
		}
	}

	final void stop() {
		running = false;
		currentStep = 1;
		// Resetting the counter and fixedSteps makes the next Play continuous unless a fixed count
		// is set again.
		fixedSteps = 0;
		((StatusLineContributionItem)getStatusLineManager().find("Run")).setText("Stopped");
	}

	/**
	 * Expected format: a header "bounded R C" (anything else means unbounded), then lines such as
	 * "Fish 3 4 North". Any exception, including an empty file whose first readLine is null, is
	 * printed and ends the load, leaving the fish built so far.
	 */
	final void openFile(String fileName) {
		if (fileName == null) return;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(fileName));
			String line;
			line = in.readLine();
			String[] args = line.split(" ");
			// The first class in each list is always used, whatever type saved the file.
			if (args[0].equals("bounded")) createEnv(Integer.parseInt(args[1]), Integer.parseInt(args[2]), 0);
			else createEnv(0, 0, 0);

			line = in.readLine();
			while (line != null) {
				args = line.split(" ");
				Class fishType = Class.forName(args[0]);
				// A fish class with no display of its own gets the "Fish" display, which the
				// constructor guarantees exists.
				if (!fishDisplays.containsKey(args[0]))
					fishDisplays.put(args[0], fishDisplays.get("Fish"));
				Location loc = new Location(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
				Direction dir;
				// Any word other than South, West or North, including a misspelling, becomes East.
				if (args[3].equals("South")) dir = Direction.SOUTH;
				else if (args[3].equals("West")) dir = Direction.WEST;
				else if (args[3].equals("North")) dir = Direction.NORTH;
				else dir = Direction.EAST;
				envDisplay.createFish(fishType, loc, dir);
				line = in.readLine();
			}
			// Runs only when every line loaded; a failure skips this call.
			envDisplay.showEnv();
		} catch (Exception e) {e.printStackTrace();}
		finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {e.printStackTrace();}
		}
	}

	/**
	 * Writes the same format openFile reads. If the file cannot be opened, the error is printed
	 * and nothing is written.
	 */
	final void saveFile(String fileName) {
		if (fileName == null) return;
		PrintStream out;
		try {
			out = new PrintStream(new FileOutputStream(fileName));
		} catch (FileNotFoundException e) {e.printStackTrace(); return;}
		// Every object is cast to Fish, since each line needs a direction and a location.
		Locatable[] fishies = env.allObjects();
		String name = env.getClass().getName();
		String dir = "unbounded";
		// The header says bounded only when the environment's class name is in boundedEnvNames;
		// the sizes come from the rows and cols set by createEnv.
		for (int i=0; i<boundedEnvNames.length; i++) {
			if (name.equals(boundedEnvNames[i])) {dir = "bounded "+rows+" "+cols; break;}
		}
		out.println(dir);
		for (int i=0; i<fishies.length; i++) {
			Fish fishy = (Fish)fishies[i];
			if (fishy.direction().equals(Direction.SOUTH)) dir = "South";
			else if (fishy.direction().equals(Direction.WEST)) dir = "West";
			else if (fishy.direction().equals(Direction.NORTH)) dir = "North";
			else dir = "East";
			// Example: a Fish at row 3, column 4 facing north is written as "Fish 3 4 North".
			out.println(fishy.getClass().getName()+
					" "+fishy.location().row()+
					" "+fishy.location().col()+
					" "+dir);
		}
		out.close();
	}

	/**
	 *  Associates the given fish class name with the given
	 *  GUI fish display.
	 */
	public void associate(String fishClass, IFishDisplay display) {
		// A name that cannot be loaded is reported and not added.
		try {Class.forName(fishClass);}
		catch (ClassNotFoundException e) {e.printStackTrace(); return;}
		// If an equal display is already mapped, the new name shares that existing instance
		// instead of the one passed in.
		for (Iterator it=fishDisplays.keySet().iterator(); it.hasNext(); ) {
			Object key = it.next();
			Object value = fishDisplays.get(key);
			if (display.equals(value)) {
				fishDisplays.put(fishClass, value); return;
			}
		}
		// Overwrites any earlier mapping for the same name.
		fishDisplays.put(fishClass, display);
	}

	/**
	 * Replace the list of bounded environments with the
	 * given class names that can be loaded.
	 */
	public void addBoundedEnvClassNames(String[] names) {
		 // Only loadable names are kept, in the given order; the result replaces the old list
		 // instead of adding to it.
		 java.util.ArrayList loadedNames = new  java.util.ArrayList();
		for (int i=0; i<names.length; i++) {
			try {Class.forName(names[i]); loadedNames.add(names[i]);} catch (ClassNotFoundException e) {e.printStackTrace();}
		}
		boundedEnvNames = new String[loadedNames.size()];
		for (int i=0; i<loadedNames.size(); i++) boundedEnvNames[i] = (String)loadedNames.get(i);
	}

	/**
	 * Replace the list of unbounded environments with the
	 * given class names that can be loaded.
	 */
	public void addUnboundedEnvClassNames(String[] names) {
		 // Same filtering as the bounded version; index 0 of the result is the type openFile uses
		 // for unbounded files.
		 java.util.ArrayList loadedNames = new  java.util.ArrayList();
		for (int i=0; i<names.length; i++) {
			try {Class.forName(names[i]); loadedNames.add(names[i]);} catch (ClassNotFoundException e) {e.printStackTrace();}
		}
		unboundedEnvNames = new String[loadedNames.size()];
		for (int i=0; i<loadedNames.size(); i++) unboundedEnvNames[i] = (String)loadedNames.get(i);
	}
}

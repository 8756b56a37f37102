/*
 * Drives the lake canvases with mouse events built by hand and with the View menu, then reads the
 * tooltip, the status line and the environment back. mouseAddsTurnsAndRemoves runs one click
 * sequence, used on both a bounded and an unbounded lake. The zoom tests check how cellsize is
 * fitted, doubled, halved, floored and reset, and how the status message follows scrolling,
 * gotoPosition and Reset Position.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.junit.jupiter.api.Test;

/** The mouse on the lake, and the View menu, on a bounded and an unbounded lake. */
class LakeDisplayTest extends WindowTestBase {
	/** Adds, turns and removes a fish in the cell at (x, y) of the canvas, which shows loc there. */
	void mouseAddsTurnsAndRemoves(Control lake, int x, int y, Location loc) {
		// Built from row() and col() with no space, unlike Location's own "(r, c)" text that shows
		// up in the fish strings.
		String cell = "("+loc.row()+","+loc.col()+") is empty";
		mouse(lake, SWT.MouseMove, x, y, 0);
		assertEquals(cell, lake.getToolTipText());
		assertEquals(cell, status("Fish"));

		// Button 1 on an empty cell is expected to add an east-facing Fish; a second button-1
		// click turns it clockwise to South.
		mouse(lake, SWT.MouseDown, x, y, 1);
		assertEquals("Fish "+loc+" East", lake.getToolTipText());
		assertEquals("Fish "+loc+" East", status("Fish"));
		mouse(lake, SWT.MouseDown, x, y, 1);
		assertEquals("Fish "+loc+" South", env().objectAt(loc).toString());
		// Two button-3 clicks turn it anticlockwise, from South through East to North.
		mouse(lake, SWT.MouseDown, x, y, 3);
		mouse(lake, SWT.MouseDown, x, y, 3);
		assertEquals("Fish "+loc+" North", lake.getToolTipText());
		// Button 2 removes the fish, and the cell reads as empty again.
		mouse(lake, SWT.MouseDown, x, y, 2);
		assertNull(env().objectAt(loc));
		assertEquals(cell, lake.getToolTipText());

		// A click adds a fish, and the double click that follows is expected to leave the lake
		// with no objects.
		mouse(lake, SWT.MouseDown, x, y, 1);
		mouse(lake, SWT.MouseDoubleClick, x, y, 1);
		assertEquals(0, env().allObjects().length);
	}

	@Test
	void mouseOnBoundedLake() {
		createEnv(10, 10);
		BoundedEnvDisplay lake = (BoundedEnvDisplay)window.envDisplay;
		int size = lake.cellsize;
		// x is the middle of column 3 and y is just inside row 2, which gives (2, 3).
		mouseAddsTurnsAndRemoves(lake.lakebox.getContent(), 3*size+size/2, 2*size+1, new Location(2, 3));
	}

	@Test
	void mouseOnUnboundedLake() {
		createEnv(0, 0);
		UnboundedEnvDisplay lake = (UnboundedEnvDisplay)window.envDisplay;
		lake.gotoPosition(new Location(-5, 20));
		// Cells are 16 px from origin (-5, 20): x = 35 gives column 2, so col 22; y = 79 gives row
		// 4, so row -1.
		mouseAddsTurnsAndRemoves(lake.lakeCanvas, 16*2+3, 16*4+15, new Location(-1, 22));
	}

	@Test
	void zoomOnBoundedLake() {
		createEnv(10, 10);
		BoundedEnvDisplay lake = (BoundedEnvDisplay)window.envDisplay;
		int fitted = lake.cellsize;
		// The fitted size is the lakebox's shorter side shared by 10 cells, but never below 16.
		assertEquals(Math.max(16, Math.min(lake.lakebox.getSize().x, lake.lakebox.getSize().y)/10), fitted);
		assertTrue(spinUntil(() -> message().equals("10x10 Env., displaying (0, 0) to (9, 9)")));

		window.zoomInButton.notifyListeners(SWT.Selection, null);
		assertEquals(2*fitted, lake.cellsize);
		// The image is 10 columns at 2*fitted each.
		assertEquals(20*fitted, lake.lake.getBounds().width);
		action("View", "Zoom Out").run();
		assertEquals(fitted, lake.cellsize);
		for (int i=0; i<5; i++) action("View", "Zoom Out").run();
		// Five more halvings stop at a floor of 8 px.
		assertEquals(8, lake.cellsize);
		action("View", "Reset Zoom").run();
		assertEquals(fitted, lake.cellsize);

		action("View", "Zoom In").run();
		action("View", "Zoom In").run();
		lake.gotoPosition(new Location(6, 1));
		assertTrue(spinUntil(() -> message().startsWith("10x10 Env., displaying (6, 1) to (")), message());
		action("View", "Reset Position").run();
		assertTrue(spinUntil(() -> message().startsWith("10x10 Env., displaying (0, 0) to (")), message());
	}

	@Test
	void zoomOnUnboundedLake() {
		createEnv(0, 0);
		UnboundedEnvDisplay lake = (UnboundedEnvDisplay)window.envDisplay;
		Rectangle area = lake.lakeCanvas.getClientArea();
		// At 16 px per cell, a client area of 400x300 gives "(0, 0) to (18, 24)".
		String range = "Displaying (0, 0) to ("+(area.height-1)/16+", "+(area.width-1)/16+")";
		assertTrue(spinUntil(() -> message().equals(range)), message());

		action("View", "Zoom In").run();
		assertEquals(32, lake.cellsize);
		window.zoomOutButton.notifyListeners(SWT.Selection, null);
		window.zoomOutButton.notifyListeners(SWT.Selection, null);
		window.zoomOutButton.notifyListeners(SWT.Selection, null);
		// 32 halves to 16, then 8, and the third Zoom Out stays at the 8 px floor.
		assertEquals(8, lake.cellsize);
		action("View", "Reset Zoom").run();
		assertEquals(16, lake.cellsize);
		// A scroll of one step after the reset moves the view one cell.
		ScrollBar bar = lake.lakeCanvas.getVerticalBar();
		// The selection is moved and an ARROW_DOWN event is sent, as a click on the scroll arrow
		// would do.
		bar.setSelection(bar.getSelection()+1);
		Event down = new Event();
		down.detail = SWT.ARROW_DOWN;
		bar.notifyListeners(SWT.Selection, down);
		assertEquals(new Location(1, 0), lake.origin);

		lake.gotoPosition(new Location(-7, 30));
		assertTrue(spinUntil(() -> message().startsWith("Displaying (-7, 30) to (")), message());
		action("View", "Reset Position").run();
		assertTrue(spinUntil(() -> message().equals(range)), message());
	}
}

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/** A program that builds its lake in code and steps it in a BoundedEnvDisplay window of its own. */
class OwnWindowTest {
	@Test
	void ownWindowShowsEachStep() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The step lines go to System.out here and are captured to be counted.
		System.setOut(new PrintStream(out, true));
		try {
			// A fixed seed makes the colours and moves the same on every run.
			RandNumGenerator.getInstance().setSeed(3);
			Environment env = new BoundedEnv(4, 5);
			// No plain Fish, so cells the fish leave are painted with the display kept for empty cells.
			new RedFish(env, new Location(1, 1), Direction.EAST);
			new RedFish(env, new Location(3, 4), Direction.NORTH);
			BoundedEnvDisplay display = new BoundedEnvDisplay(env, 250);
			display.showEnv();
			for (int i=0; i<3; i++) display.step();
			// Two fish over three steps with one line per move gives six lines.
			assertEquals(6, out.toString().split("\n").length);

			// The widgets belong to the display's own UI thread, so they are read through
			// syncExec.
			Display ui = display.lakebox.getDisplay();
			StringBuilder drawn = new StringBuilder(), held = new StringBuilder();
			long[] zoomMillis = new long[1];
			ui.syncExec(() -> {
				assertTrue(display.lakebox.getShell().isVisible());
				ImageData lake = display.lake.getImageData();
				int size = display.cellsize;
				assertEquals(5*size, lake.width);
				for (int r=0; r<4; r++) for (int c=0; c<5; c++) {
					// The centre of each cell is sampled, and water blue there means empty.
					boolean water = lake.palette.getRGB(lake.getPixel(c*size+size/2, r*size+size/2)).equals(new RGB(0, 0, 255));
					drawn.append(water ? '.' : 'F');
					held.append(env.objectAt(new Location(r, c)) == null ? '.' : 'F');
				}
				// Zooming runs on the UI thread, which must not sleep for the delay.
				long start = System.currentTimeMillis();
				display.zoomIn();
				zoomMillis[0] = System.currentTimeMillis()-start;
				display.lakebox.getShell().close();
			});
			// The drawing must match the environment cell by cell, including the cells the fish
			// have left.
			assertEquals(held.toString(), drawn.toString());
			assertTrue(zoomMillis[0] < 250, zoomMillis[0]+" ms");
		} finally {
			System.setOut(stdout);
		}
	}
}

/*
 * Checks how fish are drawn by reading SWT images back pixel by pixel. DrawnFishDisplay is tested
 * on an empty cell, on an occupied cell, and for equality. ImageFishDisplay is tested by
 * recolouring and turning an 8x8 PNG that picture() writes to a temporary folder. A third test
 * associates a picture display with RedFish and checks it when a .dat file is opened in the window
 * that WindowTestBase sets up. RedFish's fixed red colour lets red() tell fish from water.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How fish are drawn: DrawnFishDisplay, ImageFishDisplay, and a display associated with a fish class. */
class FishDisplayTest extends WindowTestBase {
	/**
	 * The colour every test expects wherever no fish is drawn.
	 */
	static final RGB WATER = new RGB(0, 0, 255);

	/**
	 * JUnit gives each test a fresh folder, so picture and lake files never clash between tests.
	 */
	@TempDir
	Path dir;

	/** An 8x8 picture of a fish facing east: its left half (the tail) opaque grey-blue, its right half transparent. */
	String picture() {
		// A 24-bit direct palette with red, green and blue masks, so getPixel(RGB) packs a colour
		// into one int.
		ImageData data = new ImageData(8, 8, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		// setAlpha needs alphaData already allocated, one byte per pixel: 8*8 = 64.
		data.alphaData = new byte[64];
		for (int y=0; y<8; y++) for (int x=0; x<8; x++) {
			data.setPixel(x, y, data.palette.getPixel(new RGB(90, 140, 200)));
			// Columns 0-3 are opaque and 4-7 transparent, so the tail sits at the west end of an
			// east-facing fish.
			data.setAlpha(x, y, x < 4 ? 255 : 0);
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] {data};
		String file = dir.resolve("fish.png").toString();
		loader.save(file, SWT.IMAGE_PNG);
		return file;
	}

	static RGB pixel(Image image, int x, int y) {
		ImageData data = image.getImageData();
		// The pixel value is mapped through the image's palette, so the result compares with RGB
		// constants whatever depth the image has.
		return data.palette.getRGB(data.getPixel(x, y));
	}

	static boolean red(RGB rgb) {
		// Pure red (255, 0, 0) passes, while WATER and the picture's own (90, 140, 200) both fail,
		// so a pass means the fish colour was applied.
		return rgb.red > 100 && rgb.red > 2*rgb.green && rgb.red > 2*rgb.blue;
	}

	@Test
	void drawnFishOnWaterInItsColour() {
		// With a null fish the test expects all 900 pixels of the 30x30 image to be water.
		Image empty = new DrawnFishDisplay(5, 4).drawFish(null, 30);
		for (int y=0; y<30; y++) for (int x=0; x<30; x++) assertEquals(WATER, pixel(empty, x, y));

		Image fish = new DrawnFishDisplay(5, 4).drawFish(new RedFish(new BoundedEnv(1, 1), new Location(0, 0), Direction.EAST), 30);
		assertTrue(red(pixel(fish, 12, 15)), pixel(fish, 12, 15).toString());
		assertEquals(WATER, pixel(fish, 1, 1));

		// The expected equality does not follow both arguments: (5, 4) equals (0, 3) and (2, 6),
		// but not (4, 4).
		assertEquals(new DrawnFishDisplay(5, 4), new DrawnFishDisplay(0, 3));
		assertEquals(new DrawnFishDisplay(5, 4), new DrawnFishDisplay(2, 6));
		assertNotEquals(new DrawnFishDisplay(5, 4), new DrawnFishDisplay(4, 4));
	}

	@Test
	void pictureIsRecolouredAndTurnedWithTheFish() {
		ImageFishDisplay display = new ImageFishDisplay(picture(), Direction.EAST);
		// Three columns give each fish its own cell, since BoundedEnv.add rejects a taken
		// location.
		Environment env = new BoundedEnv(1, 3);
		Image east = display.drawFish(new RedFish(env, new Location(0, 0), Direction.EAST), 8);
		assertTrue(red(pixel(east, 1, 4)), pixel(east, 1, 4).toString());
		assertEquals(WATER, pixel(east, 6, 4));

		// Facing west mirrors the east image, so the red tail moves from column 1 to column 6.
		Image west = display.drawFish(new RedFish(env, new Location(0, 1), Direction.WEST), 8);
		assertEquals(WATER, pixel(west, 1, 4));
		assertTrue(red(pixel(west, 6, 4)), pixel(west, 6, 4).toString());

		// Facing north turns the tail to the bottom, at row 6.
		Image north = display.drawFish(new RedFish(env, new Location(0, 2), Direction.NORTH), 8);
		assertEquals(WATER, pixel(north, 4, 1));
		assertTrue(red(pixel(north, 4, 6)), pixel(north, 4, 6).toString());
	}

	@Test
	void associatedDisplayDrawsItsFishClass() throws Exception {
		window.associate("RedFish", new ImageFishDisplay(picture(), Direction.EAST));
		Path lake = dir.resolve("lake.dat");
		// A header "bounded rows cols", then one "Class row col Direction" line per fish; the
		// plain Fish keeps its default display.
		Files.writeString(lake, "bounded 2 2\nRedFish 1 1 East\nFish 0 0 East\n");
		window.openFile(lake.toString());
		spin(50);
		BoundedEnvDisplay display = (BoundedEnvDisplay)window.envDisplay;
		int size = display.cellsize;
		// RedFish at (1, 1) spans pixels size to 2*size on both axes, so a quarter across is the
		// tail and three quarters is the transparent half.
		assertTrue(red(pixel(display.lake, size+size/4, size+size/2)));
		assertEquals(WATER, pixel(display.lake, size+3*size/4, size+size/2));
	}
}

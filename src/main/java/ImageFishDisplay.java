import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

/** 
 * Allows external images describing fish to be added to the display.
 * The image is recolored with the fish color and turned or mirrored
 * to match the fish direction.
 */
public class ImageFishDisplay implements IFishDisplay {

	/** The fish picture from a file. */
	private ImageData origData;
	
	/** The Direction of the original picture. */
	private Direction dir;
	
	/** The low color. */
	private static byte LO = 0;
	
	/** The mid color. */
	private static byte MID = 1;
	
	/** The high color. */
	private static byte HI = 2;
	
	/**
	 * Instantiates a new image fish display.
	 * 
	 * @param fileName  the file name
	 * @param fishDir  the fish dir
	 */
	public ImageFishDisplay(String fileName, Direction fishDir) {
		origData = new ImageData(fileName);
		dir = fishDir;
	}

	/* (non-Javadoc)
	 * @see IFishDisplay#drawFish(Fish, int)
	 */
	public Image drawFish(Fish fish, int cellsize) {
		// 'orig' array actually stores if it's lo, mid or hi instead of actual color
		byte[] orig = new byte[] {
				(byte)fish.color().getRed(),
				(byte)fish.color().getGreen(),
				(byte)fish.color().getBlue()
		};
		// Replaces orig in place with LO, MID or HI markers per channel; the returned ratio places
		// the mid channel between lo and hi, e.g. RGB (200,100,0) gives markers HI,MID,LO and
		// ratio 0.5.
		float midratio = markOrigColor(orig);
		
		Display display = Display.getCurrent();
		// 24-bit direct palette with red in the low byte, so getPixel packs red | green<<8 |
		// blue<<16.
		ImageData data = new ImageData(origData.width, origData.height,
				24, new PaletteData(0xFF, 0xFF00, 0xFF0000));
	
		Transform tr = new Transform(display);
		// A fish turned left of the picture's direction is rotated -90 degrees about the origin;
		// the translate by cellsize moves the rotated cell back into view.
		if (fish.direction().equals(dir.toLeft())) {
			tr.translate(0, cellsize);
			tr.rotate(-90);			
		} else if (fish.direction().equals(dir)) {
			// Do nothing, this fish was drawn facing this direction; original
		} else if (fish.direction().equals(dir.toRight())) {
			tr.translate(cellsize, 0);
			tr.rotate(90);
		} else if (fish.direction().equals(Direction.EAST) ||
				fish.direction().equals(Direction.WEST)) {
			// East or west here means the fish faces opposite to the picture along that axis, so a
			// horizontal mirror is used instead of a 180 degree turn.
			tr.translate(cellsize, 0);
			tr.scale(-1, 1);
		} else {
			// north, south
			tr.translate(0, cellsize);
			tr.scale(1, -1);
		}
		
		colorize(origData, data, orig, midratio);
		
		Image image = new Image(display, cellsize, cellsize);
		Image origImage = new Image(display, data);

		GC gc = new GC(image);
			
		Rectangle rect = origImage.getBounds();

		// The transform applies in cell coordinates because drawImage scales the source to
		// cellsize by cellsize.
		gc.setTransform(tr);
		gc.drawImage(origImage, 0, 0, rect.width, rect.height, 
				0, 0, cellsize, cellsize);

		// Transform, GC and the intermediate image hold native resources and must be disposed; the
		// returned image is owned and disposed by the caller.
		tr.dispose();
		gc.dispose();

		origImage.dispose();
		
		return image;
	}

	/**
	 * Marks the original color.  Also marks the ratio for mid color.
	 * 
	 * @param orig the original color RGB array
	 * @return the mid ratio
	 */
	private static float markOrigColor(byte[] orig) {
		// convet to unsigned
		int[] rgb = new int[3];
		for (int i = 0; i < 3; i++) {
			// Java bytes are signed, so channels above 127 come back negative and need 256 added.
			rgb[i] = (orig[i] < 0 ? orig[i] + 256 : orig[i]);
		}
		
		// find high, mid and lo values 
		int lo,mid,hi;
		lo = mid = hi = rgb[0];
		// Single pass ordering of three values; a value equal to hi or lo falls to the last branch
		// and becomes mid.
		for (int k = 1; k < 3; k++) {
			if (rgb[k] > hi) {
				mid = hi;
				hi = rgb[k];
			} else if (rgb[k] < lo) {
				mid = lo;
				lo = rgb[k];
			} else {
				mid = rgb[k];
			}
		}

		// mark the RGB array
		for (int k = 0; k < 3; k++) {
			// Channels tied with hi are marked HI before the lo test, so a gray color marks every
			// channel HI.
			if (rgb[k] == hi) {
				orig[k] = HI;
			} else if (rgb[k] == lo) {
				orig[k] = LO;
			} else {
				orig[k] = MID;
			}
		}

		// calculate the ratio for mid color
		return (float)(mid - lo) / (hi - lo);
	}
	
	/**
	 * Recolors the fish image with the marked color: the hi, mid and lo
	 * channels of each pixel are recomputed from its brightness, and the
	 * result is blended with blue by the pixel's alpha.  Transparent
	 * pixels become blue.
	 * 
	 * @param origData the original fish image
	 * @param data the resultant painted fish image
	 * @param orig the orignal color information
	 * @param midratio the mid ratio
	 */
	private static void colorize(ImageData origData, ImageData data, 
			byte[] orig, float midratio) {	
		int blue = data.palette.getPixel(new RGB(0,0,255));
		for (int y = 0; y < origData.height; y++) {
			for (int x = 0; x < origData.width; x++) {
				int pixel = origData.getPixel(x, y);
				int alpha = origData.getAlpha(x, y);
				
				// Fully transparent pixels, by transparent index or zero alpha, get the water
				// color.
				if (pixel == origData.transparentPixel || alpha == 0) {
					data.setPixel(x, y, blue);
				} else {
					RGB pixelValue = origData.palette.getRGB(pixel);
					
					int[] rgb = new int[] {
							pixelValue.red,
							pixelValue.green,
							pixelValue.blue
					};

					// find hi, mid and lo
					int lo,mid,hi;
					lo = mid = hi = rgb[0];
					for (int k = 1; k < 3; k++) {
						if (rgb[k] > hi) {
							mid = hi;
							hi = rgb[k];
						} else if (rgb[k] < lo) {
							mid = lo;
							lo = rgb[k];
						} else {
							mid = rgb[k];
						}
					}
					
					// scale hi and lo to the average brightness
					float mul = ((hi+mid+lo)/765.0F*255.0F-hi)/hi;
					hi = (int) (hi+mul*hi);
					lo = (int) (lo+mul*lo);
					
					// calculate the white subtraction term
					int sat = 100*(255-lo)/(hi+1);
					float dif = (255-(hi-lo))/255.0F;
					hi = (int) (hi*(1.0F+dif));
					if (hi > 255) {
						hi = 255;
					}
					// The dif term is multiplied by zero, so only sat lowers lo.
					lo = (int) (lo-(sat+0.0F*dif));
					if (lo < 0) {
						lo = 0;
					}
					
					// calculate the mid color ratio
					mid = (int)(midratio*(hi-lo)+lo);	
				
					// apply the new marked color
					for (int k = 0; k < 3; k++) {
						if (orig[k] == HI) {
							rgb[k] = hi;
						} else if (orig[k] == LO) {
							rgb[k] = lo;
						} else {
							rgb[k] = mid;
						}
					}
					double alphaValue = alpha / 255.0;

					// Blends each channel toward the water color (0, 0, 255) by alpha.
					pixel = data.palette.getPixel(new RGB((int) (rgb[0]*alphaValue),
							(int) (rgb[1]*alphaValue), (int) (255*(1-alphaValue) + rgb[2]*alphaValue)));
					data.setPixel(x, y, pixel);
				}
			}
		}
	}
}

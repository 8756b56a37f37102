/*
 * Paints one environment cell as an SWT image. The cell is a blue square, and when a fish is
 * present it also holds a triangular tail and an oval body in the fish's color fading to white,
 * with two black eyes. The shape is laid out facing east, and a Transform rotates it for the other
 * directions. Its proportions scale with the cell size and with the length and width chosen at
 * construction.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

/**
  Draws the images associated with Fish using a GC.

  @see IFishDisplay
*/

public class DrawnFishDisplay implements IFishDisplay
{
  private int fishLength, fishWidth;
  public DrawnFishDisplay(int len, int wid)
  {
    // Out-of-range values are not thrown; the exception is only printed, and the 5 by 4 shape is
    // used instead.
    if(len < 1 || len > 5 || wid < 1 || wid > 5)
    {
      new IllegalArgumentException("Length and width must be in range [1, 5]").printStackTrace();
      fishLength = 5;
      fishWidth = 4;
    }
    else
    {
      fishLength = len;
      fishWidth = wid;
    }
  }
  /**
   * Two displays are equal when they draw the same length and width.
   */
  public boolean equals(Object other)
  {
    if(!(other instanceof DrawnFishDisplay))
    {
      return false;
    }
    DrawnFishDisplay otherDisplay = (DrawnFishDisplay)other;
    if(this.fishLength != otherDisplay.fishLength || this.fishWidth != otherDisplay.fishWidth)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public Image drawFish(Fish fish, int cellsize)
  {
    return drawFish(fish, cellsize, fishLength, fishWidth);
  }

  /**
    @param r The radius of the circle
  */
  public static Rectangle circle(int x, int y, int r)
  {
    // A radius of 1 gives a 3-pixel box rather than 2, so the eye stays visible; a radius of 0
    // gives an empty box.
    return new Rectangle(x-r, y-r, r==1 ? 3 : 2*r, r==1? 3 : 2*r);
  }

  /** @return an Image whose size is the cell of an environment which holds Fish. */
  public static Image drawFish(Fish fish, int cellsize, int fishLength, int fishWidth)
  {
    Display display = Display.getCurrent();
    Image image = new Image(display, cellsize, cellsize);
    GC gc = new GC(image);
    gc.setBackground(display.getSystemColor(SWT.COLOR_BLUE));
    gc.fillRectangle(0, 0, cellsize, cellsize);

    //test for empty cell
    if(fish == null)
    {
      // A null fish yields a plain blue cell, which is how empty locations are painted.
      gc.dispose();
      return image;
    }
    Color color = new Color(display,
      fish.color().getRed(), fish.color().getGreen(), fish.color().getBlue());
    Transform tr = new Transform(display);
    // Each branch translates first so that the rotated drawing still lands inside the image; EAST
    // needs no transform.
    if(fish.direction().equals(Direction.NORTH))
    {
      tr.translate(0, cellsize);
      tr.rotate(-90);
    }
    else if(fish.direction().equals(Direction.WEST))
    {
      tr.translate(cellsize, cellsize);
      tr.rotate(180);
    }
    else if(fish.direction().equals(Direction.SOUTH))
    {
      tr.translate(cellsize, 0);
      tr.rotate(90);
    }
    gc.setTransform(tr);

    //fish dimensions
    //These are values which range from 1 to 5
    //Use them to scale the dimensions of the image

    int len = (5-fishLength)*cellsize;
    // Length and width settings below 5 make len and wid positive, and this shortens and narrows
    // the shapes below; at length 5, len is 0.
    int wid = (5-fishWidth)*cellsize;

    // With cellsize 40, length 5 and width 4, len is 0 and wid is 40. The body oval then sits at
    // (8,8) and is 30 by 24, and the tail runs from (2,10) and (2,30) to (18,20).
    Rectangle rect = new Rectangle(
      (6*cellsize+len)/30,
      (5*cellsize+3*wid)/40,
      (9*cellsize-len)/12,
      (15*cellsize-3*wid)/20);
    Point pt = new Point(
      (cellsize+len)/20,
      (3*cellsize+wid)/16);
    Point pt2 = new Point(
      (pt.x),
      (13*cellsize-wid)/16);
    Point pt3 = new Point(
      (81*cellsize+len)/180,
      cellsize/2);

    //BLACK for outline
    gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
    gc.drawOval(rect.x, rect.y, rect.width, rect.height);
    gc.drawPolygon(new int[]{pt.x, pt.y, pt2.x, pt2.y, pt3.x, pt3.y});

    //fade from Fish color to WHITE (SWT.COLOR_WHITE)
    Pattern gradient = new Pattern(display, pt.x, rect.y + rect.height, rect.x + rect.width, rect.y, color, display.getSystemColor(SWT.COLOR_WHITE));
    gc.setBackgroundPattern(gradient);
    gc.fillPolygon(new int[]{pt.x, pt.y, pt2.x, pt2.y, pt3.x, pt3.y});
    gc.fillOval(rect.x, rect.y, rect.width, rect.height);
    //free some system resources
    color.dispose();
    gradient.dispose();

    //eyes
    gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
    pt = new Point(
      (33*cellsize-len)/48,
      (15*cellsize+wid)/40);
    // The eye radius is cellsize*fishWidth/96, which is 1 for a 40-pixel cell at width 4; at that
    // width, cells under 24 pixels give radius 0.
    Rectangle c = circle(pt.x, pt.y, cellsize*fishWidth/96);
    //left eye
    gc.fillOval(c.x, c.y, c.width, c.height);
    // pt2 and pt3 are reused to keep each eye's corner for the zero-radius case below.
    pt2 = new Point(c.x, c.y);
    pt = new Point(
      (33*cellsize-len)/48,
      (25*cellsize-wid)/40);
    c = circle(pt.x, pt.y, cellsize*fishWidth/96);
    //right eye
    gc.fillOval(c.x, c.y, c.width, c.height);
    pt3 = new Point(c.x, c.y);
    //outline eyes for very small fish
    if(cellsize*fishWidth/96 == 0)
    {
      gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
      gc.drawPoint(pt2.x, pt2.y);
      gc.drawPoint(pt3.x, pt3.y);
    }
    tr.dispose();
    gc.dispose();
    return image;
  }
}

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
  Displays a bounded Environment on a canvas inside a scrollable viewport.
  Only the locations which hold fish are redrawn on each update.

  @see Fish
  @see Environment
  @see Simulation
  */

public class BoundedEnvDisplay implements GUIEnvDisplay
{
  private int rows, cols;
  int cellsize;

  Environment env;
  private Set locs;
  private Simulation sim;
  private int delaySelection;
  private boolean delayed;
  ScrolledComposite lakebox;
  private Canvas lakeCanvas;
  Image lake;
  private MouseListener addFish;
  private MouseMoveListener tooltip;
  private ControlListener resize;
  private String tooltipText;
  private Map fishDisplays;
  StatusLineManager slm;

  /** This is used to block for on Environment creation to be finished (meaning there is an
      Environment assigned to this object) */
  Object lock;

  /**
    @param theEnv the Environment possibly filled with Living fish
    @param delay the length of this objects hold on showEnv()
  */
  public BoundedEnvDisplay(Environment theEnv, int delay)
  {
    // A non-positive delay makes showEnv() return without pausing or collecting the second pass of
    // locations.
    delaySelection = delay;
    delayed = false;
    init();
    lock = new Object();

    //default fish display for all types
    ArrayList fishNames = new ArrayList();
    // Every object in the Environment is cast to Fish here, so any other Locatable throws
    // ClassCastException.
    Locatable[] theFishes = theEnv.allObjects();
    for(int index = 0; index < theFishes.length; index++)
    {
      Fish fishy = (Fish)theFishes[index];
      fishNames.add(fishy.getClass().getName());
    }
    // All fish types found at construction share one display instance, which is also stored under
    // "Fish" for empty cells; types added later have no entry in the map.
    IFishDisplay defaultFD = new DrawnFishDisplay(5, 4);
    fishDisplays = new HashMap();
    for(int i = 0; i < fishNames.size(); i++)
    {
      fishDisplays.put(fishNames.get(i), defaultFD);
    }
    fishDisplays.put("Fish", defaultFD);

    // The window is built and opened on its own thread, which becomes the UI thread, so
    // Display.getCurrent() is non-null only there.
    final Window window = new Window((Shell)null)
    {
      protected Control createContents(Composite parent)
      {
        parent.setLayout(new FillLayout());
        return parent;
      }
    };

    Thread t = new Thread()
    {
      public void run()
      {
        // setEnv() needs lakebox to exist, so createContents() must run before it.
        window.create();
        Shell shell = window.getShell();
        createContents(shell);
        setEnv(theEnv);
        // The shell is sized from the lake image, so setEnv() and its drawEnv() must run first.
        Rectangle rect = lake.getBounds();
        shell.setBounds(shell.computeTrim(rect.x, rect.y, rect.width, rect.height));

        //make sure everything is drawn to fit when the viewport changes
        lakebox.addControlListener(new ControlAdapter()
        {
          public void controlResized(ControlEvent e)
          {
            zoomReset();
          }
        });

        //notify waiting thread that we are ready to receive commands
        synchronized(lock)
        {
          lock.notify();
        }
        // Opening blocks this thread in the event loop until the window closes.
        window.setBlockOnOpen(true);
        window.open();
      }
    };
    t.start();
  }

  /**
    @param parent the window from which to add or remove {@link Fish}
    @param fishDisplays the {@link IFishDisplay} implementors corresponding
    to the types of Fish which will appear in the environment
    @param statusLineManager a managed status line (if any, may be <code>null</code>)
  */
  public BoundedEnvDisplay(MBSGUIWindow parent, Composite ui, Map fishDisplays, StatusLineManager statusLineManager)
  {
    this.fishDisplays = fishDisplays;
    slm = statusLineManager;
    // Fires only for the MBSGUIWindow constructor; the other constructor leaves addFish null and
    // the canvas takes no clicks.
    addFish = new MouseAdapter()
    {
      public void mouseDown(MouseEvent e)
      {
        if(lake == null)
        {
          return;
        }
        int xpos = e.x;
        int ypos = e.y;
        // Pixel to cell: with cellsize 16, a click at x=40, y=70 maps to row 4, column 2.
        int r = ypos / cellsize;
        int c = xpos / cellsize;
        Location loc = new Location(r,c);
        Fish fishy = (Fish)env.objectAt(loc);
        //space is not occupied
        if(fishy == null)
        {
          // Clicking an empty cell creates a fish facing east; createFish() may return null, and
          // the cell then stays empty.
          fishy = createFish(parent.getFishSelection(), loc, Direction.EAST);
        }
        else if(e.button == 1)
        {
          fishy.changeDirection(fishy.direction().toRight());
        }
        else if(e.button == 3)
        {
          fishy.changeDirection(fishy.direction().toLeft());
        }
        else
        {
          env.remove(fishy);
          fishy = null;
        }
        // Repaints the one cell and refreshes the tooltip and status line for what is now there.
        updateLocation(loc);
        updateFishStatus(fishy, loc);
      }
      // A double click also delivers mouseDown first, so the fish may already have turned before
      // it is removed here.
      public void mouseDoubleClick(MouseEvent e)
      {
        if(lake == null)
        {
          return;
        }
        int xpos = e.x;
        int ypos = e.y;
        int r = ypos / cellsize;
        int c = xpos / cellsize;
        Location loc = new Location(r,c);
        Fish fishy = (Fish)env.objectAt(loc);
        if(fishy != null)
        {
          env.remove(fishy);
          fishy = null;
        }
        updateLocation(loc);
        updateFishStatus(fishy, loc);
      }
    };
    init();
    createContents(ui);
  }

  private void init()
  {
    tooltipText = "(0,0) is empty";
    // Every handler returns early while lake is null, because cellsize and env are not set until
    // setEnv().
    tooltip = new MouseMoveListener()
    {
      public void mouseMove(MouseEvent e)
      {
        if(lake == null)
        {
          return;
        }
        int xpos = e.x;
        int ypos = e.y;
        int r = ypos / cellsize;
        int c = xpos / cellsize;
        Location loc = new Location(r,c);
        Fish fishy = (Fish)env.objectAt(loc);
        updateFishStatus(fishy, loc);
        }
    };
  }

  final Composite createContents(Composite parent)
  {
    lakebox = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
    lakebox.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
    //keep the status line in sync with the scroll position
    SelectionListener scroll = new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        updateStatusLine();
      }
    };
    lakebox.getVerticalBar().addSelectionListener(scroll);
    lakebox.getHorizontalBar().addSelectionListener(scroll);

    // NO_BACKGROUND avoids clearing before the paint listener copies from the lake image, which
    // covers every pixel.
    lakeCanvas = new Canvas(lakebox, SWT.NO_BACKGROUND | SWT.NO_FOCUS | SWT.NO_REDRAW_RESIZE | SWT.NO_MERGE_PAINTS);
    lakebox.setContent(lakeCanvas);

    // The canvas always takes mouse-move tooltips, and takes clicks only when addFish was built.
    if(addFish != null)
    {
      lakeCanvas.addMouseListener(addFish);
    }
    lakeCanvas.addMouseMoveListener(tooltip);
    lakeCanvas.addPaintListener(new PaintListener()
    {
      public void paintControl(PaintEvent e)
      {
        if(lake != null)
        {
          // Copies just the damaged rectangle from the off-screen lake image, so partial redraws
          // stay cheap.
          e.gc.drawImage(lake, e.x, e.y, e.width, e.height, e.x, e.y, e.width, e.height);
        }
      }
    });
    return lakebox;
  }

  public Composite getContents()
  {
    return lakebox;
  }

  public void setLayoutData(Object layoutData)
  {
    lakebox.setLayoutData(layoutData);
  }

  public void setEnv(Environment theEnv)
  {
    env = theEnv;
    rows = env.numRows();
    cols = env.numCols();
    final Point size = lakebox.getSize();
    // Fits the larger dimension into the smaller side of the viewport: 400x300 pixels with a 10x20
    // grid gives 300/20 = 15, raised to 16.
    cellsize = Math.min(size.x, size.y) / Math.max(rows, cols);
    if(cellsize < 16)
    {
      cellsize = 16;
    }

    drawEnv();

    // The resize listener is added once, even when setEnv() is called again with a new
    // Environment.
    if(resize == null)
    {
      resize = new ControlAdapter()
      {
        public void controlResized(ControlEvent e)
        {
          updateStatusLine();
        }
      };
      lakebox.addControlListener(resize);
    }

    // locs is a sorted set, so Location must be Comparable and each cell is redrawn once. The
    // simulation thread fills it while the UI thread paints it, so it is a concurrent set.
    locs = new ConcurrentSkipListSet();
    sim = new Simulation(env, this);
  }

  private void drawEnv()
  {
    // Zooming out halves cellsize, so this floor keeps cells at 8 pixels or more and stops them
    // reaching zero.
    if(cellsize < 8) //minimum cell size is 8
    {
      cellsize = 8;
    }
    final int lakewidth = cellsize*cols;
    final int lakeheight = cellsize*rows;
    // The old image holds native resources and is freed before its replacement is made.
    if(lake != null)
    {
      lake.dispose();
    }
    lakeCanvas.setBounds(0, 0, lakewidth, lakeheight);
    Display display = Display.getCurrent();
    lake = new Image(display, lakewidth, lakeheight);
    GC gc = new GC(lake);
    gc.setBackground(display.getSystemColor(SWT.COLOR_BLUE));
    gc.fillRectangle(lake.getBounds());
    //draw location grid lines in BLACK
    gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
    // Grid lines sit on multiples of cellsize; updateLocation() draws cells offset by one pixel so
    // they never cover these lines.
    for(int i = 0; i<lakewidth; i+=cellsize)
    {
      gc.drawLine(i, 0, i, lakeheight-1);
    }
    for(int i = 0; i<lakeheight; i+=cellsize)
    {
      gc.drawLine(0, i, lakewidth-1, i);
    }
    gc.dispose();

    lakeCanvas.redraw();

    updateStatusLine();
    updateFishStatus(null, null);
  }
  public Fish createFish(Class fishType, Location loc, Direction dir)
  {
    Fish fishy;
    //get constructor of appropriate Living class
    Class[] classes = new Class[] {Environment.class,Location.class,Direction.class};
    Object[] args = new Object[] {env, loc, dir};
    try
    {
      // Needs a public constructor taking (Environment, Location, Direction); any failure while
      // building the fish gives null.
      fishy = (Fish)fishType.getConstructor(classes).newInstance(args);
    }
    catch(Exception ex)
    {
      fishy = null;
    }
    return fishy;
  }

  /** Update the status bar according to current scrollbar position and the size of the viewport */
  final void updateStatusLine()
  {
    if(slm == null)
      return;

    //get location of upper left corner
    Point origin = lakebox.getOrigin();
    int xpos = origin.x;
    int ypos = origin.y;
    int r = ypos / cellsize;
    int c = xpos / cellsize;
    Location loc = new Location(r,c);

    //get location of lower right corner
    Rectangle area = lakebox.getClientArea();
    xpos += area.width - 1;
    ypos += area.height - 1;
    // The lower-right cell is clamped to the grid, because the viewport can be larger than the
    // lake.
    r = Math.min(ypos / cellsize, rows-1);
    c = Math.min(xpos / cellsize, cols-1);
    final Location loc2 = new Location(r,c);

    // Deferred with asyncExec so the message is set after the current event finishes.
    Display.getCurrent().asyncExec(new Runnable()
    {
      public void run()
      {
        slm.setMessage(new StringBuffer().append(rows).append("x").append(cols)
        .append(" Env., displaying ").append(loc).append(" to ").append(loc2).toString());
      }
    });
  }

  final void updateFishStatus(Fish fishy, Location loc)
  {
    //get the status of that fish
    final String newtooltipText;
    if(loc == null)
    {
      newtooltipText = "";
    }
    else if(fishy == null)
    {
      newtooltipText = new StringBuffer().append("(")
      .append(loc.row()).append(",").append(loc.col())
      .append(") is empty").toString();
    }
    else
    {
      newtooltipText = fishy.toString();
    }

    //only update the tooltip and status line when the text changes
    if(!tooltipText.equals(newtooltipText))
    {
      tooltipText = newtooltipText;
      //execute from the UI thread
      Display.getCurrent().asyncExec(new Runnable()
      {
        public void run()
        {
          // Reads the field when the runnable runs, so it shows the latest text even if several
          // updates were queued.
          lakeCanvas.setToolTipText(tooltipText);

          if(slm != null)
          {
            //show fish status in the status line if there is one
            ((StatusLineContributionItem)slm.find("Fish")).setText(tooltipText);
          }
        }
      });
    }
  }

  final void updateLocation(Location loc)
  {
    Fish fishy = (Fish)env.objectAt(loc);
    IFishDisplay fd;
    if(fishy == null)
    {
      // Empty cells are painted with the display stored under "Fish", so the map must have that
      // key.
      fd = (IFishDisplay)fishDisplays.get("Fish");
    }
    else
    {
      fd = (IFishDisplay)fishDisplays.get(fishy.getClass().getName());
    }

    // Cell (2,3) with cellsize 16 is drawn at x=49, y=33 as a 15-pixel square inside the grid
    // lines.
    final int xloc = loc.col()*cellsize+1;
    final int yloc = loc.row()*cellsize+1;
    final int size = cellsize-1;
    Image img = fd.drawFish(fishy, size);
    GC gc = new GC(lake);
    gc.drawImage(img, xloc, yloc);
    gc.dispose();
    img.dispose();
    lakeCanvas.redraw(xloc, yloc, size, size, false);
  }
  private void updateContents(Collection locs)
  {
    Iterator it = locs.iterator();
    while(it.hasNext())
    {
      updateLocation((Location)it.next());
    }
  }

  /**
   * On a thread other than the UI thread, waits until setEnv() has run; a wait interrupted early
   * carries on while env is still null.
   */
  public void showEnv()
  {
    if(env == null)
    {
      //wait for an Environment to be created
      synchronized(lock)
      {
        try
        {
          // Checked again under the lock, as the UI thread may have set env and notified already.
          if(env == null) lock.wait();
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }
    //add everything on the first pass
    Locatable[] theFishes = env.allObjects();
    for(int index = 0; index < theFishes.length; index++)
    {
      Fish fishy = (Fish)theFishes[index];
      locs.add(fishy.location());
    }
    // Paints the locations collected here and in step(), so cells a fish has just left are also
    // repainted; the set is taken now, as step() and the second pass replace locs.
    final Collection shown = locs;
    Display.getDefault().asyncExec(new Runnable()
    {
      public void run()
      {
        //redraw only those locations which have Fish
        updateContents(shown);
        updateFishStatus(null, null);
      }
    });
    // On the UI thread (zoom, resize) the pause is skipped, so its event loop never sleeps.
    if(delaySelection > 0 && Display.getCurrent() == null)
    {
      // A nested call made while a delayed one is sleeping returns without sleeping or collecting
      // again.
      if(delayed)
      {
        return;
      }
      else
      {
        delayed = true;
      }
      try
      {
        Thread.sleep(delaySelection);
      }
      catch(InterruptedException e)
      {
        e.printStackTrace();
      }
      // Records where fish are after the delay so the next paint also clears those cells.
      locs = new ConcurrentSkipListSet();
      //add everything on the second pass
      theFishes = env.allObjects();
      for(int index = 0; index < theFishes.length; index++)
      {
        Fish fishy = (Fish)theFishes[index];
        locs.add(fishy.location());
      }
      delayed = false;
    }
  }
  public void step()
  {
    // Records locations before the step, so cells vacated by moving fish get repainted afterwards.
    locs = new ConcurrentSkipListSet();
    //add everything on the first pass
    Locatable[] theFishes = env.allObjects();
    for(int index = 0; index < theFishes.length; index++)
    {
      Fish fishy = (Fish)theFishes[index];
      locs.add(fishy.location());
    }
    sim.step();
  }
  public void zoomIn()
  {
    cellsize *= 2;
    drawEnv();
    showEnv();
  }
  public void zoomOut()
  {
    // Integer halving; drawEnv() raises any result below 8 back to 8.
    cellsize /= 2;
    drawEnv();
    showEnv();
  }
  /** Restore original zoom level to fit the current bounding box */
  public void zoomReset()
  {
    Point size = lakebox.getSize();
    // The same fit rule as setEnv(); it must match that rule, or a reset would not restore the
    // first zoom level.
    int originalCellsize = Math.min(size.x, size.y) / Math.max(rows, cols);
    if(originalCellsize < 16)
    {
      originalCellsize = 16;
    }

    //change only if the size will change
    if(cellsize != originalCellsize)
    {
      cellsize = originalCellsize;
      drawEnv();
      showEnv();

      //scroll back to the upper-left corner
      lakebox.getVerticalBar().setSelection(0);
      lakebox.getHorizontalBar().setSelection(0);
    }
  }
  public void resetPosition()
  {
    lakebox.setOrigin(0, 0);
    updateStatusLine();
  }
  public void gotoPosition(Location loc)
  {
    // Scrolls so the given cell sits at the top-left of the viewport, within the scroll limits.
    lakebox.setOrigin(loc.col()*cellsize, loc.row()*cellsize);
    updateStatusLine();
  }
}

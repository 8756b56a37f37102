import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Shows an unbounded environment on a scrolling canvas; origin is the location at the top left and
 * cellsize the pixel width of one cell.
 */
public class UnboundedEnvDisplay implements GUIEnvDisplay {

	
	/** World, Screen mapping */
	int cellsize;
	Location origin;
	/** Environment object reference */
	Environment env;
	private Simulation sim;
	
	Canvas lakeCanvas;
	private MouseListener addFish;
	private MouseMoveListener tooltip;
	private PaintListener paint;
	private ControlListener resize;
	private SelectionListener scroll;
	/** The bar selections the scroll listener last saw; each scroll moves by the difference. */
	private int lastX, lastY;
	
	/** Fish displays by fish class name */
	private Map fishDisplays;
	
	StatusLineManager slm;
	
	public UnboundedEnvDisplay(final MBSGUIWindow parent, Composite ui, 
			Map fishDisplays, StatusLineManager statusLineManager) {
		this.fishDisplays = fishDisplays;
		slm = statusLineManager;
		
		addFish = new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				int xpos = e.x;
				int ypos = e.y;
				
				//Determine which fish was clicked on
				int r = (ypos / cellsize) + origin.row();
				int c = (xpos / cellsize) + origin.col();
				
				
				// Create new fish and update environment
				Location loc = new Location(r,c);
				Fish fishy = (Fish)env.objectAt(loc);
				// A failed construction returns null, so an empty cell may stay empty and be drawn
				// as lake.
				if (fishy == null) {
					// empty cell; new fish faces east
					fishy = createFish(parent.getFishSelection(), loc, Direction.EAST);
				} else if (e.button == 1) {
					// left click
					fishy.changeDirection(fishy.direction().toRight());
				} else if (e.button == 3) {
					// right click
					fishy.changeDirection(fishy.direction().toLeft());
				} else {
					// middle mouse button or any other; delete fish
					env.remove(fishy);
					fishy = null;
				}
				
				// Draw fish
				drawFish(fishy, loc, origin, lakeCanvas);
				updateFishStatus(fishy, loc);
			}
			public void mouseDoubleClick(MouseEvent e) {
				int xpos = e.x;
				int ypos = e.y;
				
				//Determine which fish was clicked on
				int r = (ypos / cellsize) + origin.row();
				int c = (xpos / cellsize) + origin.col();
				
				
				// Remove the fish from the environment
				Location loc = new Location(r,c);
				Fish fishy = (Fish)env.objectAt(loc);
				if (fishy != null) {
					// delete the fish
					env.remove(fishy);
					fishy = null;
				}
				
				// Draw empty Lake
				drawFish(fishy, loc, origin, lakeCanvas);
				updateFishStatus(fishy, loc);
			}
		};

		// Must be non-null before updateFishStatus compares against it.
		tooltipText = "(0,0) is empty";
		tooltip = new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				int xpos = e.x;
				int ypos = e.y;
				
				//Determine which fish is being moused over
				int r = (ypos / cellsize) + origin.row();
				int c = (xpos / cellsize) + origin.col();
				
				Location loc = new Location(r,c);
				Fish fishy = (Fish)env.objectAt(loc);
				updateFishStatus(fishy, loc);
			}
		};
		
		createContents(ui);
	}
	
	/** UI management */
	
	private Composite createContents(Composite parent) {
		lakeCanvas = new Canvas(parent, SWT.NO_BACKGROUND | SWT.NO_FOCUS | SWT.NO_REDRAW_RESIZE
				| SWT.NO_MERGE_PAINTS | SWT.V_SCROLL | SWT.H_SCROLL);
		lakeCanvas.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
		
		lakeCanvas.addMouseListener(addFish);
		
		lakeCanvas.addMouseMoveListener(tooltip);
		
		return lakeCanvas;
	}
	
	public Composite getContents() {
		return lakeCanvas;
	}
	
	public void setLayoutData(Object layoutData) {
		lakeCanvas.setLayoutData(layoutData);
	}
	
	/** Set the environment to display and reset the view. */
	public void setEnv(Environment theEnv) {
		this.env = theEnv;
		cellsize = 16;
		origin = new Location(0, 0);
		drawEnv();
		
		
		if (paint == null) {
			paint = new PaintListener() {
				public void paintControl(PaintEvent e) {					
					
					// Cell at the top left of the damaged area; the offscreen image starts at this
					// cell boundary.
					Location locA = new Location(
							(e.y / cellsize)+origin.row(),
							(e.x / cellsize)+origin.col());

					
					int drawwidth = e.x + e.width;
					int drawheight = e.y + e.height;
					//Determine the last cell in the painted area
					int r = ((drawheight) / cellsize) + origin.row();
					int c = ((drawwidth) / cellsize) + origin.col();

					Image img = new Image(Display.getCurrent(),
							(c - locA.col() + 1) * cellsize,
						    (r - locA.row() + 1) * cellsize);

					GC gc = new GC(img);

					Rectangle rect = img.getBounds();
					
					// fill cell
					gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
					gc.fillRectangle(rect);

					// draw sides
					gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
					for (int i = 0; i < rect.width; i += cellsize) {
						gc.drawLine(i, 0, i, rect.height - 1);
					}
					for (int i = 0; i < rect.height; i += cellsize) {
						gc.drawLine(0, i, rect.width - 1, i);
					}
					gc.dispose();

					Set locs = new HashSet();
					for (int i = e.y / cellsize + origin.row(); i <= r ; i++) {
							for (int j = e.x / cellsize + origin.col();
								j <= c; j++ ) {
							Location loc = new Location(i, j);
							locs.add(loc);
						}
					}
					
					Map fishies = new HashMap();
					Locatable[] theFishes = env.allObjects();
					for (int index = 0; index < theFishes.length; index++) {
						Fish fishy = (Fish)theFishes[index];
						Location loc = fishy.location();
						// Only fish inside the repainted cells are drawn; all objects are assumed
						// to be Fish.
						if (locs.contains(loc)) {
							fishies.put(fishy, loc);
						}
					}
										
					for(Iterator it = fishies.keySet().iterator();
					it.hasNext(); ) {
						Fish fishy = (Fish)it.next();
						drawFish(fishy, (Location)fishies.
								get(fishy), locA, img);
					}
					
					// The image is placed at the cell-aligned pixel position of locA so grid lines
					// match.
					e.gc.drawImage(img, 0, 0, rect.width, rect.height, 
							e.x / cellsize * cellsize, 
							e.y / cellsize * cellsize, 
							rect.width, rect.height);

					//Clean up
					img.dispose();
				}
			};	
			
			lakeCanvas.addPaintListener(paint);
		}
		
		if (resize == null) {
			
			resize = new ControlAdapter() {
				public void controlResized(ControlEvent e) {
					updateStatusLine();
				}
			};
			
			lakeCanvas.addControlListener(resize);
		}
		
		// setEnv may run again, so the old scroll listener is detached before a new one is added.
		if (scroll != null) {
			ScrollBar sb = lakeCanvas.getVerticalBar();
			sb.removeSelectionListener(scroll);
			sb = lakeCanvas.getHorizontalBar();
			sb.removeSelectionListener(scroll);
		}
		// Starts at 100 to match the initial bar selection set below, so the first move gives
		// the right delta.
		lastX = 100;
		lastY = 100;
		scroll = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ScrollBar sb = (ScrollBar)e.widget;
				int pos = sb.getSelection();

				// recenter the bar when it hits an end, so scrolling is unbounded
				if ((sb.getSelection() == sb.getMinimum() ||
						sb.getSelection() == 
							sb.getMaximum() - sb.getThumb())
						&& e.detail == SWT.NONE
				) {
					sb.setSelection(sb.getMaximum() / 2);
				}
				if ((sb.getStyle() & SWT.H_SCROLL) != 0) {
					gotoPosition(new Location(
							origin.row(),
							origin.col() - lastX + pos));
					// Reads the selection after any recentering so the next delta is measured from
					// the new position.
					lastX = sb.getSelection();
				} else {
					gotoPosition(new Location(
							origin.row() - lastY + pos,
							origin.col()));
					lastY = sb.getSelection();
			}
			}
		};
		
		ScrollBar sb = lakeCanvas.getVerticalBar();
		sb.addSelectionListener(scroll);
		// Gives 200 positions of travel with the thumb starting in the middle at 100.
		sb.setMaximum(200 + sb.getThumb());
		sb.setSelection(100);
		sb = lakeCanvas.getHorizontalBar();
		sb.addSelectionListener(scroll);
		sb.setMaximum(200 + sb.getThumb());
		sb.setSelection(100);

		sim = new Simulation(env,this);
	}
		
	
	/** Keep cellsize at least 8 and redraw the lake. */
	private void drawEnv() {
		 // Zooming out halves the cellsize, so this keeps it from going below 8 pixels and never
		 // reaching 0 in the divisions.
		 if (cellsize < 8) {
			 cellsize = 8;
		 }
		lakeCanvas.redraw();
		updateStatusLine();
		updateFishStatus(null, null);
	}
	
	/** 
	 * Generate a new Fish as a result of koan/MBS interaction 
	 * Only actual Fish classes will show up on lake
	 * @param fishType Class of Fish 
	 * @param loc Location of new fish
	 * @param dir Direction of new fish
	 * @return If successful, new intialized Fish instance, otherwise null
	 */
	public Fish createFish(Class fishType, Location loc, Direction dir) {
		Class[] classes = new Class[] {
				Environment.class,
				Location.class,
				Direction.class
		};
		Object[] args = new Object[] {env, loc, dir};		
		Fish fishy;
		
		try {
			// The fish class needs a public (Environment, Location, Direction) constructor; any
			// reflective failure yields null.
			fishy = (Fish)fishType.getConstructor(classes).newInstance(args);
		} catch (Exception ex) {
			fishy = null;
		} 
		
		return fishy;
	}
	
	/** Show the displayed range of locations in the status line */
	final void updateStatusLine() {
		if (slm == null) {
			return;
		}
		Rectangle area = lakeCanvas.getClientArea();
		int xpos = area.width-1;
		int ypos = area.height-1;
		int r = (ypos / cellsize) + origin.row();
		int c = (xpos / cellsize) + origin.col();
		final Location loc2 = new Location(r, c);
		
		// do this asynchronously
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				slm.setMessage(new StringBuffer("Displaying ").append(origin).append(" to ").
						append(loc2).toString());
			}
		});
	}
	
	/** Update the mouse over, may be null */
	private String tooltipText;
	final void updateFishStatus(Fish fishy, Location loc) {
		String newtooltipText;
		if (loc == null) {
			newtooltipText = "";
		} else if (fishy == null){
			newtooltipText = new StringBuffer(
					"(").append(loc.row()).append(",").
					append(loc.col()).append(") is empty").toString();
		} else {
			newtooltipText = fishy.toString();
		}
		
		// Skips UI updates when the text is unchanged, which mouse moves inside one cell produce
		// often.
		if (!tooltipText.equals(newtooltipText)) {
			tooltipText = newtooltipText;
			Display.getCurrent().asyncExec(new Runnable() {
				public void run() {
					// Reads the field when run, so a later update may already have replaced the
					// text.
					lakeCanvas.setToolTipText(tooltipText);
					if (slm != null) {
						((StatusLineContributionItem)slm.find("Fish")).setText(
							tooltipText);
					}
				}
			});
		}
	}

	/**
	* Draw based on class of given Fish 
	* Per-instance attributes drawn automatically
	* @param fishy New fish to draw, may be null
	* @param loc Location of fish in world
	* @param origin Location drawn at the top left of the pad
	* @param pad Drawable to draw on
	*/
	final void drawFish(Fish fishy, Location loc, final Location origin, final Drawable pad) {
		final IFishDisplay fd;
		if (fishy == null) {
			// A null fish uses the display registered under "Fish", which must handle a null fish.
			fd = (IFishDisplay)fishDisplays.get("Fish");
		} else {
			fd = (IFishDisplay)fishDisplays.get(fishy.getClass().getName());
		}
		// The +1 and the size one less than cellsize leave the grid line at each cell's top and
		// left edge.
		int xloc = (loc.col() - origin.col())*cellsize+1;
		int yloc = (loc.row() - origin.row())*cellsize+1;
		int size = cellsize - 1;
		Image img = fd.drawFish(fishy, size);

		GC gc = new GC(pad);
		gc.drawImage(img, xloc, yloc);
		gc.dispose();
		img.dispose();
	}
	
	/* public methods */
	
	/** Force draw the environment. */
	public void showEnv() {
		lakeCanvas.redraw();
		updateFishStatus(null, null);
	}
	
	/** Simulation step. */
	public void step() {
		sim.step();
	}
	
	/** Zoom into the Lake (increase cellsize by factor of 2) */
	public void zoomIn() {
		cellsize *= 2;
		drawEnv();
	}

	/** Zoom out of the Lake (decrease cellsize by factor of 2) */
	public void zoomOut() {
		cellsize /= 2;
		drawEnv();
	}
	
	/** Zoom to originalcellsize. */
	public void zoomReset() {
		int originalCellsize = 16;
		if (cellsize != originalCellsize) {
			cellsize = originalCellsize;
			drawEnv();
			// Bars are set to 0 here, and the scroll listener's last positions with them, so the
			// next scroll moves by its own step.
			lakeCanvas.getVerticalBar().setSelection(0);
			lakeCanvas.getHorizontalBar().setSelection(0);
			lastX = 0;
			lastY = 0;
		}
	}

	/** Scroll to (0,0) of env. */
	public void resetPosition() {
		gotoPosition(new Location(0, 0));
	}
	
	/** Update the cell that should be seen at the top left of the screen. */
	public void gotoPosition(Location loc) {
		Point size = lakeCanvas.getSize();
		Location oldOrigin = origin;
		origin = loc;
		// Shifts the existing pixels by the origin change in cells and lets the paint listener
		// fill exposed areas.
		lakeCanvas.scroll((oldOrigin.col() - loc.col()) * cellsize, 
				(oldOrigin.row() - loc.row()) * cellsize, 0, 
				0, size.x, size.y, false);
		updateStatusLine();
	}
}

import org.eclipse.swt.widgets.Composite;

/**
  A graphical display of an Environment which can be stepped, zoomed and scrolled.

  @see Environment
  @see Simulation
  */

public interface GUIEnvDisplay extends EnvDisplay
{
  void setEnv(Environment theEnv);
  void setLayoutData(Object layoutData);
  Composite getContents();
  /**
   * Builds a fish of the given class in this display's Environment and returns it, or null if that
   * fails.
   */
  Fish createFish(Class fishType, Location loc, Direction dir);
  void step();

  //UI interface
  void zoomIn();
  void zoomOut();
  void zoomReset();
  /** place the upper-left corner inside the bounding box */
  void resetPosition();
  /** move the specified location inside the bounding box */
  void gotoPosition(Location loc);
}

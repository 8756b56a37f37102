import org.eclipse.swt.graphics.Image;

/**
  Specifies an object which returns a graphic which represents a Fish
  */

public interface IFishDisplay
{
  public Image drawFish(Fish fish, int cellsize);
}

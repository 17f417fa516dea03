import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation bank: a strip of frames decoded from one data entry (PNG bytes).
 *
 * Layout: the frames are square cells side by side in one row, each as wide as the strip is
 * high, so a 256x32 strip holds 8 frames of 32x32. A strip narrower than two cells is one frame
 * of the whole image.
 *
 * The battle code moves a bolt along a path by this bank's progress: extent is the whole path in
 * 1/128 steps (128) and origin() the part still ahead of the current frame, so
 * (extent - origin()) / 128 runs from 0 at the first frame to 1 at the last.
 */
public final class ImageBank
{
  public int frame;
  public int extent = 128;
  private Image strip;
  private int cell;
  private int count;

  public ImageBank(byte[] data, int id, GameScreen game)
  {
    strip = Image.createImage(data, 0, data.length);
    int height = strip.getHeight();
    count = height > 0 ? strip.getWidth() / height : 0;
    if (count < 1)
      count = 1;
    cell = strip.getWidth() / count;
  }

  /** Steps to the next frame; after the last one it is back at frame 0 and returns true. */
  public boolean nextFrame()
  {
    if (++frame < count)
      return false;
    frame = 0;
    return true;
  }

  public int frameCount()
  {
    return count;
  }

  public int origin()
  {
    return count > 1 ? extent - extent * frame / (count - 1) : 0;
  }

  /**
   * Draws the current frame. mirror flips it left to right; standing puts its bottom centre on
   * (x, y) (a figure's foot point), otherwise its centre.
   */
  public void draw(Graphics g, int x, int y, boolean mirror, boolean standing)
  {
    draw(g, x, y, mirror, standing, 0);
  }

  /** As above, with a Sprite transform (2 = TRANS_MIRROR, used for the enemies' bolts). */
  public void draw(Graphics g, int x, int y, boolean mirror, boolean standing, int transform)
  {
    if (mirror)
      transform ^= 2;
    g.drawRegion(strip, frame * cell, 0, cell, strip.getHeight(), transform, x, y,
        standing ? Graphics.BOTTOM | Graphics.HCENTER : Graphics.VCENTER | Graphics.HCENTER);
  }
}

import javax.microedition.lcdui.Graphics;

/**
 * An animation bank: a strip of frames decoded from one data entry.
 */
public final class ImageBank
{
  public int frame;
  public int extent;

  public ImageBank(byte[] data, int id, GameScreen game) {}
  public boolean nextFrame() { return true; }
  public int frameCount() { return 1; }
  public int origin() { return 0; }
  public void draw(Graphics g, int x, int y, boolean mirrorX, boolean mirrorY) {}
  public void draw(Graphics g, int x, int y, boolean mirrorX, boolean mirrorY, int anchor) {}
}

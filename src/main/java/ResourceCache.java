import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A resource pack: entries named by a one-letter prefix and an id.
 */
public final class ResourceCache
{
  public Image image;
  private char prefix;

  public ResourceCache(char prefix, int count, int keep)
  {
    this.prefix = prefix;
  }

  public DataInputStream nextStream() { return null; }
  public void finish() {}
  public Image getImage(int id) { return image; }
  public Image get(int id) { return getImage(id); }
  public int width(int id) { return 0; }
  public int height(int id) { return 0; }
  public byte[] getData(int id) { return null; }
  public DataInputStream open(int id) { return null; }
  public void close() {}
  public void clear() {}
}

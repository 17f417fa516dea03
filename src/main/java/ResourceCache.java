import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource pack: entries named by a one-letter prefix and an id, read from the classpath as
 * "/prefix/id". The loader pack 'r' hands out its entries as streams in order (nextStream); image
 * packs decode PNG entries on demand and hold at most keep of them (the least recently used one is
 * dropped first; keep 0, the data packs, holds up to 8); data packs give an entry's raw bytes
 * (getData) or a stream over it (open, close). A missing entry throws, naming its path.
 */
public final class ResourceCache
{
  public Image image;
  private char prefix;
  private int nextEntry;
  private DataInputStream stream;
  private int[] heldIds;
  private Image[] held;
  private int[] lastUse;
  private int heldCount;
  private int useClock;

  public ResourceCache(char prefix, int count, int keep)
  {
    this.prefix = prefix;
    int size = keep > 0 ? keep : 8;
    heldIds = new int[size];
    held = new Image[size];
    lastUse = new int[size];
  }

  private String path(int id)
  {
    return new StringBuffer().append('/').append(prefix).append('/').append(id).toString();
  }

  private InputStream entry(int id)
  {
    InputStream in = getClass().getResourceAsStream(path(id));
    if (in == null)
      throw new IllegalArgumentException("missing resource ".concat(path(id)));
    return in;
  }

  /** The loader's next stream: entry 0 first, then 1, 2, ... The one handed out before is closed. */
  public DataInputStream nextStream()
  {
    close();
    return open(nextEntry++);
  }

  /** Closes the stream last handed out; called after the loader's last stream and on every pack. */
  public void finish()
  {
    close();
  }

  public Image getImage(int id)
  {
    image = fetch(id);
    return image;
  }

  public Image get(int id)
  {
    return getImage(id);
  }

  public int width(int id)
  {
    return fetch(id).getWidth();
  }

  public int height(int id)
  {
    return fetch(id).getHeight();
  }

  private Image fetch(int id)
  {
    int oldest = 0;
    for (int i = 0; i < heldCount; i++)
    {
      if (heldIds[i] == id)
      {
        lastUse[i] = ++useClock;
        return held[i];
      }
      if (lastUse[i] < lastUse[oldest])
        oldest = i;
    }
    Image decoded;
    try
    {
      decoded = Image.createImage(entry(id));
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("bad image ".concat(path(id)));
    }
    int slot = heldCount < held.length ? heldCount++ : oldest;
    heldIds[slot] = id;
    held[slot] = decoded;
    lastUse[slot] = ++useClock;
    return decoded;
  }

  public byte[] getData(int id)
  {
    InputStream in = entry(id);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    try
    {
      for (int n; (n = in.read(buffer)) > 0;)
        out.write(buffer, 0, n);
      in.close();
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("unreadable ".concat(path(id)));
    }
    return out.toByteArray();
  }

  public DataInputStream open(int id)
  {
    stream = new DataInputStream(entry(id));
    return stream;
  }

  public void close()
  {
    if (stream == null)
      return;
    try
    {
      stream.close();
    }
    catch (IOException ignored)
    {
    }
    stream = null;
  }

  /** Drops every decoded image. */
  public void clear()
  {
    for (int i = 0; i < heldCount; i++)
      held[i] = null;
    heldCount = 0;
    image = null;
  }
}

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A table of strings read from one stream: a short count, then each string as modified UTF-8.
 */
public final class TextTable
{
  public int count;
  private String[] lines;

  public TextTable(DataInputStream stream) throws IOException
  {
    count = stream.readShort();
    lines = new String[count];
    for (int i = 0; i < count; i++)
      lines[i] = stream.readUTF();
  }

  public String get(int index)
  {
    return lines[index];
  }

  public static byte[] wrap(String text, int width, int charsPerLine)
  {
    return new byte[] { 0 };
  }
}

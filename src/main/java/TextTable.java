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

  /**
   * Splits text into lines as GameScreen.drawText draws them with Device.font: [0] is the line
   * count, [1..] the characters on each line. The colour markers 'A'..'D' are not drawn, so they
   * take no width, but they count as characters of the line they stand in. A line takes characters
   * while they fit in width pixels (at least one). charsPerLine is the callers' estimate of what
   * fits (202 / CHAR_WIDTH - 1 for messages, 7 for dialogue); the lines are measured instead, so
   * it does not change the result.
   */
  public static byte[] wrap(String text, int width, int charsPerLine)
  {
    int length = text.length();
    byte[] lines = new byte[length + 1];
    int count = 0;
    for (int start = 0; start < length;)
    {
      int end = start;
      int used = 0;
      while (end < length && end - start < 127)
      {
        char ch = text.charAt(end);
        int w = ch >= 'A' && ch <= 'D' ? 0 : Device.font.charWidth(ch);
        if (end > start && used + w > width)
          break;
        used += w;
        end++;
      }
      lines[++count] = (byte) (end - start);
      start = end;
    }
    lines[0] = (byte) count;
    byte[] result = new byte[count + 1];
    System.arraycopy(lines, 0, result, 0, count + 1);
    return result;
  }
}

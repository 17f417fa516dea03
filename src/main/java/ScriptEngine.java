import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The main-menu pages: while active it paints the whole frame. Stream 0: short page count, then
 * per page a short number, a short line count and the lines. The page shown is the one numbered
 * entry + EventState.index; left/right page, back returns to the main menu.
 */
public final class ScriptEngine
{
  public static int active;
  public int entry;
  GameApp app;
  private short[] numbers;
  private String[][] pages;

  public ScriptEngine(GameApp app)
  {
    this.app = app;
  }

  public void load(ResourceCache loader) throws IOException
  {
    DataInputStream stream = loader.nextStream();
    numbers = new short[stream.readShort()];
    pages = new String[numbers.length][];
    for (int i = 0; i < numbers.length; i++)
    {
      numbers[i] = stream.readShort();
      pages[i] = new String[stream.readShort()];
      for (int j = 0; j < pages[i].length; j++)
        pages[i][j] = stream.readUTF();
    }
  }

  public static void start(int code) { active = code; }

  private int find(int number)
  {
    for (int i = 0; i < numbers.length; i++)
      if (numbers[i] == number)
        return i;
    return -1;
  }

  public void paint(Graphics g)
  {
    switch (Device.key)
    {
      case -7:
        start(0);
        return;
      case -3:
      case 52:
        if (find(entry + EventState.index - 1) >= 0)
          EventState.index--;
        break;
      case -4:
      case 54:
        if (find(entry + EventState.index + 1) >= 0)
          EventState.index++;
        break;
    }
    Device.fillScreen(1053232);
    g.setColor(16777215);
    int page = find(entry + EventState.index);
    if (page >= 0)
      for (int line = 0; line < pages[page].length; line++)
        g.drawString(pages[page][line], 120, 20 + line * 20, 17);
    GameApp.drawRightLabel("返回", 16517658);
  }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: frame loop, keys, screen helpers, sound and the persistent store.
 */
public final class Device extends Canvas
{
  public static Font font = Font.getDefaultFont();
  public static Graphics screen;
  public static int key = 268435455;
  public static int heldKey = 268435455;
  public static int volume;

  protected void paint(Graphics g) {}

  public static void init() {}
  public static void openSettings() {}
  public static void endGame() {}
  public static void playSound(Sound sound) {}
  public static void changeSound(Sound sound) {}
  public static void stopSound() {}
  public static void fillScreen(int color) {}
  public static int next(int index, int count, boolean wrap) { return index; }
  public static int previous(int index, int count, boolean wrap) { return index; }
  public static int random(int lo, int hi) { return lo; }
  public static int loadInt(int key, int index) { return 0; }
  public static void saveInt(int value, int key, int index) {}
  public static void saveByte(byte value, int key) {}
  public static void saveCounters() {}
  public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h) {}
  public static void drawArrow(Image img, int x, int y, int a) {}
  public static void drawArrowFrame(Image img, int x, int y, int a, int b) {}
  public static void drawMirrored(Image img, int x, int y, int anchor) {}
  public static void drawAt(Image img, int x, int y, int t) {}
}

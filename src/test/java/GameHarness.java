import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Starts the game's MIDlet in MicroEmulator with no display (the program's own start), lets its
 * frame loop load the game, then stops the loop and steps frames one at a time so that tests see
 * exactly what each key does. Each test class runs in a JVM of its own.
 */
final class GameHarness
{
  static Device device;
  static GameApp app;
  private static Graphics graphics;

  /** Starts the MIDlet and waits until loading has reached the sound prompt (mode 7). */
  static void start() throws Exception
  {
    System.setProperty("java.awt.headless", "true");
    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
        "org/microemu/device/large/device.xml", "GameMIDlet" });
    long end = System.currentTimeMillis() + 30000;
    while (device == null && System.currentTimeMillis() < end)
    {
      Thread.sleep(20);
      if (MIDletBridge.getCurrentMIDlet() != null)
        device = (Device) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }
    while (mode() != 7 && System.currentTimeMillis() < end)
      Thread.sleep(20);
    device.running = false;
    Thread.sleep(200);
    app = device.app;
    graphics = Image.createImage(240, 320).getGraphics();
    if (mode() != 7)
      throw new IllegalStateException("loading did not reach the sound prompt, mode " + mode());
  }

  /**
   * From the sound prompt (sound on) through the title and main-menu entry 1 (new game), then OK
   * until the intro and the start script have left the leader walking on map 0.
   */
  static GameScreen newGame()
  {
    press(-6);
    step(40);
    press(-5);
    step(2);
    press(-5);
    step(2);
    GameScreen game = screen();
    for (int i = 0; i < 2000 && (game.state != 0 || game.script.running || WorldMap.currentMap != 1); i++)
      press(-5);
    if (game.state != 0 || WorldMap.currentMap != 1)
      throw new IllegalStateException("new game did not reach walking on map 0, state " + game.state);
    return game;
  }

  /**
   * Draws nothing; keeps the text a frame draws, the colour of each character drawn alone, and the
   * corner of each outlined rectangle as "x,y ".
   */
  static final class Frame extends Graphics
  {
    final StringBuffer text = new StringBuffer();
    final StringBuffer rects = new StringBuffer();
    final int[] colours = new int[4000];
    int colour;
    public void drawString(String s, int x, int y, int a) { text.append(s).append('\n'); }
    public void drawSubstring(String s, int o, int n, int x, int y, int a) { text.append(s.substring(o, o + n)).append('\n'); }
    public void drawChar(char c, int x, int y, int a) { colours[text.length()] = colour; text.append(c); }
    public void setColor(int c) { colour = c; }
    public void setColor(int r, int g, int b) {}
    public void drawImage(Image i, int x, int y, int a) {}
    public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {}
    public void fillRect(int x, int y, int w, int h) {}
    public void drawRect(int x, int y, int w, int h) { rects.append(x).append(',').append(y).append(' '); }
    public void drawLine(int x, int y, int x2, int y2) {}
    public void fillArc(int x, int y, int w, int h, int s, int a) {}
    public void drawArc(int x, int y, int w, int h, int s, int a) {}
    public void fillTriangle(int a, int b, int c, int d, int e, int f) {}
    public void setClip(int x, int y, int w, int h) {}
    public void clipRect(int x, int y, int w, int h) {}
  }

  /** Paints one frame into a Frame and returns it. */
  static Frame frame()
  {
    Frame frame = new Frame();
    device.paint(frame);
    return frame;
  }

  /** Paints n frames. */
  static void step(int n)
  {
    for (int i = 0; i < n; i++)
      device.paint(graphics);
  }

  /** Holds a direction for n frames, then one frame with no key (events fire then). */
  static void hold(int key, int frames)
  {
    device.keyPressed(key);
    step(frames);
    device.keyReleased(key);
    step(1);
  }

  /** Waits three frames (the input guards of a new state), then presses and releases a key. */
  static void press(int key)
  {
    step(3);
    device.keyPressed(key);
    step(1);
    device.keyReleased(key);
  }

  /** Presses the keys in turn. */
  static void keys(int[] keys)
  {
    for (int i = 0; i < keys.length; i++)
      press(keys[i]);
  }

  static int mode()
  {
    return ((Integer) get(GameApp.class, null, "mode")).intValue();
  }

  static GameScreen screen()
  {
    return (GameScreen) get(GameApp.class, app, "screen");
  }

  /** The value of a field, private ones included (target null for a static field). */
  static Object get(Class type, Object target, String name)
  {
    try
    {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(name, e);
    }
  }

  static void set(Class type, Object target, String name, Object value)
  {
    try
    {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(target, value);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(name, e);
    }
  }
}

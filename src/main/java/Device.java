import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and its frame loop. It also holds the key state, the Graphics of the
 * frame being painted, the screen helpers, the sound calls and the persistent store that saves
 * and the feature counters share.
 */
public final class Device extends Canvas implements Runnable
{
  /** No key: the value the files test for. */
  static final int NO_KEY = 268435455;
  /** Milliseconds per frame. */
  private static final int FRAME_TIME = 60;
  /**
   * Bytes of the store. A key decodes as byte offset key >> 4 and element size key & 15, and the
   * regions of all keys pack back to back into these bytes.
   */
  private static final int STORE_SIZE = 11420;

  public static Font font = Font.getDefaultFont();
  public static Graphics screen;
  public static int key = NO_KEY;
  public static int heldKey = NO_KEY;
  public static int volume;

  private static int pendingKey = NO_KEY;
  private static byte[] store;
  private static Player player;
  private static final java.util.Random RANDOM = new java.util.Random();

  GameApp app;
  boolean running;

  Device()
  {
    setFullScreenMode(true);
    app = new GameApp(this);
    GameApp.setNextMode(9);
  }

  /** Starts the frame loop. */
  void start()
  {
    running = true;
    new Thread(this).start();
  }

  public void run()
  {
    while (running)
    {
      long begin = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      long rest = FRAME_TIME - (System.currentTimeMillis() - begin);
      try
      {
        Thread.sleep(rest > 0 ? rest : 1);
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }

  /** One frame: the key pressed since the last frame, the queued mode change, then the game. */
  protected void paint(Graphics g)
  {
    key = pendingKey;
    pendingKey = NO_KEY;
    app.applyModeChange();
    screen = g;
    if (!app.shop.paint(g))
      app.paint(g);
  }

  protected void keyPressed(int code)
  {
    pendingKey = code;
    heldKey = code;
  }

  protected void keyReleased(int code)
  {
    if (heldKey == code)
      heldKey = NO_KEY;
  }

  protected void hideNotify()
  {
    GameApp.setNextMode(6);
  }

  public static void init()
  {
    loadStore();
  }

  /** Entering the in-game volume screen silences the music, as the volume mode does. */
  public static void openSettings()
  {
    stopSound();
  }

  /** The story has ended: its music stops. */
  public static void endGame()
  {
    stopSound();
  }

  /** Plays a sound once, in place of the one playing. */
  public static void playSound(Sound sound)
  {
    play(sound, 1);
  }

  /** Changes the music: the sound plays on in a loop. */
  public static void changeSound(Sound sound)
  {
    play(sound, -1);
  }

  private static void play(Sound sound, int loops)
  {
    stopSound();
    if (sound == null || volume <= 0)
      return;
    try
    {
      InputStream in = Device.class.getResourceAsStream("/sound/".concat(String.valueOf(sound.id)).concat(".wav"));
      player = Manager.createPlayer(in, "audio/x-wav");
      player.realize();
      player.setLoopCount(loops);
      VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
      if (control != null)
        control.setLevel(volume);
      player.start();
    }
    catch (Exception e)
    {
      // A phone without sound plays on in silence.
      player = null;
    }
  }

  public static void stopSound()
  {
    if (player == null)
      return;
    try
    {
      player.close();
    }
    catch (Exception e)
    {
    }
    player = null;
  }

  public static void fillScreen(int color)
  {
    screen.setColor(color);
    screen.fillRect(0, 0, 240, 320);
  }

  /** The index after `index` among `count`; at the end it wraps to 0 or stays. */
  public static int next(int index, int count, boolean wrap)
  {
    if (index + 1 < count)
      return index + 1;
    return wrap ? 0 : index;
  }

  /** The index before `index` among `count`; at 0 it wraps to the last or stays. */
  public static int previous(int index, int count, boolean wrap)
  {
    if (index > 0)
      return index - 1;
    return wrap && count > 0 ? count - 1 : index;
  }

  /** A random number from lo to hi, both included. */
  public static int random(int lo, int hi)
  {
    return lo + (RANDOM.nextInt() >>> 1) % (hi - lo + 1);
  }

  public static int loadInt(int key, int index)
  {
    loadStore();
    int size = key & 15;
    int at = (key >> 4) + index * size;
    int value = store[at];
    for (int i = 1; i < size; i++)
      value = (value << 8) | (store[at + i] & 255);
    return value;
  }

  public static void saveInt(int value, int key, int index)
  {
    loadStore();
    int size = key & 15;
    int at = (key >> 4) + index * size;
    for (int i = size - 1; i >= 0; i--)
    {
      store[at + i] = (byte) value;
      value >>= 8;
    }
  }

  public static void saveByte(byte value, int key)
  {
    saveInt(value, key, 0);
  }

  /** Writes the store to the phone's record store. */
  public static void saveCounters()
  {
    loadStore();
    try
    {
      RecordStore records = RecordStore.openRecordStore("game", true);
      if (records.getNumRecords() == 0)
        records.addRecord(store, 0, store.length);
      else
        records.setRecord(1, store, 0, store.length);
      records.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  private static void loadStore()
  {
    if (store != null)
      return;
    store = new byte[STORE_SIZE];
    try
    {
      RecordStore records = RecordStore.openRecordStore("game", true);
      if (records.getNumRecords() > 0)
      {
        byte[] saved = records.getRecord(1);
        System.arraycopy(saved, 0, store, 0, Math.min(saved.length, STORE_SIZE));
      }
      records.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /** Draws the w×h region of img at (srcX, srcY) with its top-left corner at (x, y). */
  public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h)
  {
    screen.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, 20);
  }

  /** Draws img flipped top to bottom at (x, y) with the given anchor. */
  public static void drawArrow(Image img, int x, int y, int anchor)
  {
    screen.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
  }

  /** Draws img turned by a Sprite transform at (x, y) with the given anchor. */
  public static void drawArrowFrame(Image img, int x, int y, int anchor, int transform)
  {
    screen.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }

  /** Draws img mirrored left to right at (x, y) with the given anchor. */
  public static void drawMirrored(Image img, int x, int y, int anchor)
  {
    screen.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
  }

  /** Draws img turned by a Sprite transform with its top-left corner at (x, y). */
  public static void drawAt(Image img, int x, int y, int transform)
  {
    screen.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 20);
  }
}

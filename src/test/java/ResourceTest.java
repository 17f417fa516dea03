/*
 * Installs a headless emulator device once, then checks three resource pieces against that
 * device's fonts and images: TextTable.wrap's line split, ResourceCache's limit on held images,
 * and ImageBank's frame cycle. The wrap check measures each returned line again with the same
 * width rule drawText uses and requires the lines to be nonempty, to fit, to be greedy and to add
 * up to the whole text. The @BeforeClass setup must run first, since every test measures fonts or
 * loads images through the device it sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Text wrapping against GameScreen.drawText's rules, the image cache's keep limit and the
 * animation bank's frame cycle, on the device's fonts and images (no MIDlet needed).
 */
public class ResourceTest
{
  @BeforeClass
  public static void device() throws Exception
  {
    // Headless mode lets the J2SE (AWT-based) font and display classes run with no screen
    // attached.
    System.setProperty("java.awt.headless", "true");
    final FontManager fonts = new J2SEFontManager();
    final InputMethod input = new J2SEInputMethod();
    // The display is held in a one-element array because it needs the context to be built, while
    // the anonymous context must still return it afterwards.
    final DeviceDisplay[] display = new DeviceDisplay[1];
    EmulatorContext context = new EmulatorContext()
    {
      public DisplayComponent getDisplayComponent() { return null; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return display[0]; }
      public FontManager getDeviceFontManager() { return fonts; }
      public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
      public boolean platformRequest(String url) { return false; }
    };
    display[0] = new J2SEDeviceDisplay(context);
    // The device is built from the large device description on the classpath, with J2SEDevice as
    // its implementation class.
    DeviceImpl device = DeviceImpl.create(context, ResourceTest.class.getClassLoader(),
        "org/microemu/device/large/device.xml", J2SEDevice.class);
    DeviceFactory.setDevice(device);
  }

  /** Drawn width of text[from, from+count) as drawText draws it: markers A..D take no width. */
  private static int drawnWidth(String text, int from, int count)
  {
    // Characters 'A' through 'D' are skipped as zero-width markers, so literal capitals A to D in
    // ordinary text are also counted as zero width here.
    int width = 0;
    for (int i = from; i < from + count; i++)
    {
      char ch = text.charAt(i);
      if (ch < 'A' || ch > 'D')
        width += Device.font.charWidth(ch);
    }
    return width;
  }

  @Test
  public void wrapFillsLinesToTheWidthAndCountsMarkers()
  {
    String text = "\u5f20\u4e09\uff1aA\u6c5f\u6e56A\u8def\u8fdc\uff0c\u4f60\u6211\u4e00\u540c\u4e0a\u8def\u5427\uff0c"
        + "B\u4e94\u5341\u4e24\u94f6\u5b50B\u4e5f\u591f\u7528\u4e86\u3002abc 123";
    // Each row is {width in pixels, value passed as wrap's third argument}; the middle row uses
    // CHARS_PER_LINE.
    int[][] calls = { { 220, 7 }, { 202, GameScreen.CHARS_PER_LINE }, { 60, 1 } };
    for (int c = 0; c < calls.length; c++)
    {
      int width = calls[c][0];
      // Read as lines[0] = number of lines and lines[1..] = the character count of each line.
      byte[] lines = TextTable.wrap(text, width, calls[c][1]);
      int start = 0;
      for (int line = 1; line <= lines[0]; line++)
      {
        int count = lines[line];
        assertTrue(count > 0);
        assertTrue(drawnWidth(text, start, count) <= width);
        start += count;
        // greedy: the next drawn character would not have fitted
        if (start < text.length())
          assertTrue(drawnWidth(text, start - count, count + 1) > width);
      }
      assertEquals(text.length(), start);
    }
    // A 60-pixel width must produce more lines than a 220-pixel width, and empty text produces
    // zero lines.
    assertTrue(TextTable.wrap(text, 60, 1)[0] > TextTable.wrap(text, 220, 7)[0]);
    assertEquals(0, TextTable.wrap("", 220, 7)[0]);
  }

  @Test
  public void cacheHoldsAtMostKeepImages()
  {
    ResourceCache cache = new ResourceCache('p', 120, 2);
    cache.finish();
    Image first = cache.getImage(3);
    // getImage also leaves the returned image in the cache's image field.
    assertSame(first, cache.image);
    assertEquals(240, cache.width(3));
    assertEquals(320, cache.height(3));
    // Trace with a keep of 2: the cache holds {3, 83}. Fetching 3 makes 83 the least recent, so
    // loading 106 evicts 83. A later get(83) therefore returns a new Image object.
    Image second = cache.get(83);
    assertSame(first, cache.getImage(3)); // still held, and now the most recent
    cache.getImage(106);                  // drops 83, the least recently used
    assertSame(first, cache.getImage(3));
    assertNotSame(second, cache.get(83));
    cache.clear();
    assertNotSame(first, cache.getImage(3));
  }

  @Test
  public void bankCyclesItsFramesAndProgress()
  {
    ResourceCache pack = new ResourceCache('s', 0, 0);
    ImageBank bank = new ImageBank(pack.getData(45), 45, null);
    assertEquals(8, bank.frameCount());
    // Progress starts at zero (extent equals origin). Each of the next seven nextFrame calls
    // returns false, and after them progress reaches 128. The eighth call returns true and wraps
    // the frame back to 0.
    assertEquals(0, bank.extent - bank.origin());
    for (int i = 1; i < 8; i++)
      assertTrue(!bank.nextFrame());
    assertEquals(bank.extent, 128);
    assertEquals(128, bank.extent - bank.origin());
    assertTrue(bank.nextFrame());
    assertEquals(0, bank.frame);
    assertEquals(1, new ImageBank(pack.getData(60), 60, null).frameCount());
    Image sprite = pack.get(60);
    assertEquals(48, sprite.getWidth());
  }
}

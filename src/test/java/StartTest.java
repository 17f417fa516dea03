import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The program's start: loading, sound prompt, title, main menu and its modes, pause, store. */
public class StartTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    GameHarness.start();
  }

  @Test
  public void startLeadsFromTheSoundPromptThroughTheTitleToEveryMenuMode()
  {
    GameHarness.press(-6);
    assertEquals(80, Device.volume);
    GameHarness.step(1);
    assertEquals(0, GameHarness.mode());
    // The title takes no key before its animation has run 30 frames.
    GameHarness.press(-5);
    assertEquals(0, GameHarness.mode());
    GameHarness.step(30);
    GameHarness.press(-5);
    GameHarness.step(1);
    assertEquals(2, GameHarness.mode());

    // Entry 1 (new game) is selected first; down reaches volume (2), then help (3).
    GameHarness.press(-2);
    GameHarness.press(-5);
    GameHarness.step(1);
    assertEquals(8, GameHarness.mode());
    GameHarness.press(-3);
    assertEquals(64, Device.volume);
    GameHarness.press(-5);
    GameHarness.step(1);
    assertEquals(2, GameHarness.mode());

    GameHarness.press(-2);
    GameHarness.press(-2);
    GameHarness.press(-5);
    GameHarness.step(1);
    assertEquals(4, GameHarness.mode());
    GameHarness.press(-4);
    assertEquals(1, ((Integer) GameHarness.get(GameApp.class, GameHarness.app, "scrollPos")).intValue());
    GameHarness.press(-4);
    assertEquals("paging stops at the last page", 1,
        ((Integer) GameHarness.get(GameApp.class, GameHarness.app, "scrollPos")).intValue());
    GameHarness.press(-3);
    assertEquals(0, ((Integer) GameHarness.get(GameApp.class, GameHarness.app, "scrollPos")).intValue());
    GameHarness.press(-7);
    GameHarness.step(1);
    assertEquals(2, GameHarness.mode());

    // The menu comes back on entry 1; up reaches entry 0, the load menu (22).
    GameHarness.press(-1);
    GameHarness.press(-5);
    GameHarness.step(1);
    assertEquals(22, GameHarness.mode());
  }

  @Test
  public void hidingTheCanvasPausesAndSelectResumes()
  {
    int before = GameHarness.mode();
    GameHarness.device.hideNotify();
    GameHarness.step(1);
    assertEquals(6, GameHarness.mode());
    GameHarness.press(-5);
    GameHarness.step(1);
    assertEquals(before, GameHarness.mode());
  }

  @Test
  public void storeKeepsValuesAcrossAReopenNegativeOnesIncluded()
  {
    Device.saveInt(-1, 2114, 5);
    Device.saveInt(123456, 180644, 0);
    Device.saveInt(-1, 241, 2);
    Device.saveCounters();
    GameHarness.set(Device.class, null, "store", null);
    assertEquals(-1, Device.loadInt(2114, 5));
    assertEquals(123456, Device.loadInt(180644, 0));
    assertEquals(-1, Device.loadInt(241, 2));
    assertTrue("neighbours untouched", Device.loadInt(2114, 4) == 0 && Device.loadInt(2114, 6) == 0);
  }
}

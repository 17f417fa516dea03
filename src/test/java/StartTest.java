/*
 * Drives the real app through GameHarness by pressing key codes, stepping frames and reading
 * GameHarness.mode() to see which screen is active. All tests share the one app started in
 * @BeforeClass, so each test continues from the mode and settings the earlier ones left. The menu
 * test walks a fixed key sequence whose order matters: sound prompt, title, then the volume, help
 * and load entries. The remaining tests check the loaded tables, the pause on hideNotify, and the
 * record store surviving a reopen.
 */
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
    // Answering the sound prompt sets the volume to 80.
    GameHarness.press(-6);
    assertEquals(80, Device.volume);
    // A mode change is checked only after a step, since it shows up on the next frame.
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
    // One press lowers the volume by 16, from 80 to 64.
    GameHarness.press(-3);
    assertEquals(64, Device.volume);
    GameHarness.press(-5);
    GameHarness.step(1);
    assertEquals(2, GameHarness.mode());

    // The menu reopens on entry 1, so two downs reach help (mode 4).
    GameHarness.press(-2);
    GameHarness.press(-2);
    GameHarness.press(-5);
    GameHarness.step(1);
    assertEquals(4, GameHarness.mode());
    // Help paging: right moves scrollPos from 0 to 1 and stops there, so there are two pages. Left
    // goes back to 0.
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

  /** Loading fills every table with at least the entries the screens read. */
  @Test
  public void loadedTablesCoverEveryIndexTheScreensRead()
  {
    GameScreen screen = GameHarness.screen();
    BattleScreen battle = screen.battle;
    // itemCount is private and is read through reflection.
    int items = ((Integer) GameHarness.get(BattleScreen.class, battle, "itemCount")).intValue();
    assertTrue(items >= 2 && battle.itemNames.count >= items);
    assertTrue(battle.potionCount >= 5 && battle.consumableNames.count >= battle.potionCount);
    assertTrue(screen.skillNames.count >= 6 && screen.skillPowerRate.length >= 6);
    assertTrue(screen.effectNames.count >= Unit.skillTarget.length);
    assertTrue(screen.unitNames.count >= 8 && Unit.baseLevel.length >= 8 && Unit.typeMask.length >= 8);
    assertTrue(screen.enemyNames.count >= Unit.baseLevel.length);
    assertTrue(battle.questCount > 0 && screen.questNames.count >= battle.questCount
        && screen.questInfos.count >= battle.questCount && battle.questStates[0] == 3);
    assertTrue(screen.introTexts.count >= 5 && screen.titleTexts.count >= 1);
    assertTrue(GameHarness.app.infoTable.count >= 36);
    assertTrue(screen.dialogueText.count >= ((Integer) GameHarness.get(GameScreen.class, screen, "lineCount")).intValue());
    assertTrue(screen.speakerNames.count >= ((Integer) GameHarness.get(GameScreen.class, screen, "speakerCount")).intValue());
    assertTrue(battle.eventFlags.length > 0 && WorldMap.mapItems != null && WorldMap.outdoor.length >= 8);
    assertEquals(19, screen.frames.length);
    // Every sprite id from 0 to 119 and every icon id from 4 to 13 must load.
    for (int id = 0; id < 120; id++)
      assertTrue(GameHarness.app.sprites.getImage(id) != null);
    for (int id = 4; id < 14; id++)
      assertTrue(GameHarness.app.icons.getImage(id) != null);
    assertTrue(GameHarness.app.sprites.getImage(106).getHeight() >= 90);
    assertTrue(GameHarness.app.sprites.getImage(83).getWidth() >= 78);
  }

  @Test
  public void hidingTheCanvasPausesAndSelectResumes()
  {
    int before = GameHarness.mode();
    // Whatever mode was active, hiding the canvas switches to pause (mode 6), and OK returns to
    // that same mode.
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
    // Argument order is (value, record, slot), as the matching loadInt(record, slot) calls show.
    Device.saveInt(-1, 2114, 5);
    Device.saveInt(123456, 180644, 0);
    Device.saveInt(-1, 241, 2);
    Device.saveCounters();
    // Clearing the private store field makes the following loads happen after a reopen.
    GameHarness.set(Device.class, null, "store", null);
    assertEquals(-1, Device.loadInt(2114, 5));
    assertEquals(123456, Device.loadInt(180644, 0));
    assertEquals(-1, Device.loadInt(241, 2));
    // The -1 written to slot 5 must leave slots 4 and 6 at zero.
    assertTrue("neighbours untouched", Device.loadInt(2114, 4) == 0 && Device.loadInt(2114, 6) == 0);
  }
}

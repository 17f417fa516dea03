import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The purchase pages: with the billing stand-in unpaid every page reached from the game fails and
 * takes the decline path; set to paid here (and only here), each page's feature is applied and
 * counted.
 */
public class PurchaseTest
{
  static GameApp app;
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception
  {
    GameHarness.start();
    app = GameHarness.app;
    screen = GameHarness.screen();
    GameHarness.press(-6); // sound prompt
  }

  @After
  public void unpaid()
  {
    Billing.paid = false;
  }

  /** A fresh game, walking on the given map. */
  static void walk(int map)
  {
    GameHarness.set(PurchasePage.class, app.shop, "page", new Integer(0));
    GameApp.setNextMode(16);
    screen.resetGame();
    screen.battle.silver = 10;
    screen.loadMap(map, 5, 5);
    screen.setState(0);
    GameHarness.step(3);
  }

  static int page()
  {
    return ((Integer) GameHarness.get(PurchasePage.class, app.shop, "page")).intValue();
  }

  /** OK on the open page with the stand-in unpaid: a notice, then the decline path. */
  static void fail(int page)
  {
    assertEquals(page, page());
    int declines = Device.loadInt(180708, 0);
    int bought = Device.loadInt(180644, 0);
    int owned = Device.loadInt(180772, page);
    GameHarness.press(-5);
    assertEquals("the failure notice is shown", page, page());
    assertEquals(declines, Device.loadInt(180708, 0));
    GameHarness.press(-5);
    assertEquals(declines + 1, Device.loadInt(180708, 0));
    assertEquals(bought, Device.loadInt(180644, 0));
    assertEquals(owned, Device.loadInt(180772, page));
  }

  /** Paid menu option `option` (Left soft key on the map, state 23). */
  static void menu(int option)
  {
    walk(0);
    GameHarness.press(-6);
    assertEquals(23, screen.state);
    for (int i = 0; i < option; i++)
      GameHarness.press(-2);
    GameHarness.press(-5);
  }

  static void loseBattle() throws Exception
  {
    walk(0);
    screen.battle.enterBattle(8, 1, 8, 0, 0);
    screen.battle.loseAllowed = false;
    Method finish = BattleScreen.class.getDeclaredMethod("finishBattle", new Class[] { boolean.class });
    finish.setAccessible(true);
    finish.invoke(screen.battle, new Object[] { Boolean.FALSE });
    assertEquals(8, page());
  }

  @Test
  public void paidMenuUnpaid()
  {
    // Option 0 with too little silver: dialog 17, then dialog 14, whose any key opens page 3.
    menu(0);
    assertEquals(37, screen.state);
    GameHarness.press(-5);
    GameHarness.press(-5);
    fail(3);
    assertEquals(0, screen.state);

    menu(1);
    fail(3);
    assertEquals(0, screen.state);

    menu(2);
    fail(4);
    assertEquals(23, screen.state);

    menu(3);
    fail(5);
    assertEquals(23, screen.state);

    menu(4);
    fail(6);
    assertEquals(23, screen.state);

    walk(0);
    screen.units[0].level = 15;
    GameHarness.press(-6);
    for (int i = 0; i < 4; i++)
      GameHarness.press(-2);
    GameHarness.press(-5);
    fail(7);
  }

  @Test
  public void backDeclines()
  {
    menu(2);
    assertEquals(4, page());
    int declines = Device.loadInt(180708, 0);
    GameHarness.press(-7);
    assertEquals(0, page());
    assertEquals(declines + 1, Device.loadInt(180708, 0));
    assertEquals(23, screen.state);
  }

  /** Holds a direction key for `tiles` tiles (4 px a frame); an exit stepped on fires and ends. */
  static void go(int key, int tiles)
  {
    GameHarness.step(3);
    GameHarness.hold(key, tiles * 4);
    GameHarness.step(1);
    for (int i = 0; i < 300 && (screen.state != 0 || screen.script.running); i++)
      GameHarness.step(1);
  }

  static void at(int map, int tileX, int tileY)
  {
    assertEquals(map, WorldMap.currentMap);
    assertEquals(tileX << 4, screen.units[0].getX());
    assertEquals(tileY << 4, screen.units[0].getY());
  }

  @Test
  public void drivingKeyUnpaid()
  {
    // Key 9 asks for the purchase on an outdoor map other than 4 and 7: the meadow (map 1),
    // through the field's east exit (28,10), from the field door's arrival (7,3).
    walk(0);
    screen.script.jump(8);
    go(-4, 0); // no steps: waits for the door's transition to end
    at(4, 7, 3);
    go(-4, 21);
    go(-2, 7);
    at(2, 3, 10);
    GameHarness.press(57);
    fail(5);
    assertEquals(0, screen.state);
    assertTrue(!screen.driving);
    // Its west exit (1,10) leads back to the field beside the east exit.
    go(-3, 2);
    at(4, 26, 10);
  }

  @Test
  public void levelCapUnpaid()
  {
    walk(0);
    screen.battle.clearLogs();
    screen.battle.levelCapped = 1;
    screen.setState(34);
    GameHarness.step(10);
    fail(7);
    // levelCapped is reset only by the next won battle; cleared here for the later tests.
    screen.battle.levelCapped = 0;
  }

  @Test
  public void lostBattleUnpaid() throws Exception
  {
    loseBattle();
    fail(8);
    assertEquals(20, screen.state);
    GameHarness.press(-7);
    GameHarness.step(1);
    assertEquals(2, GameHarness.mode());
  }

  /** OK on `page` with the stand-in paid: both counters count. */
  static void buy(int page)
  {
    app.shop.open(page, false, false);
    int bought = Device.loadInt(180644, 0);
    int owned = Device.loadInt(180772, page);
    GameHarness.press(-5);
    assertEquals(0, page());
    assertEquals(bought + 1, Device.loadInt(180644, 0));
    assertEquals(owned + 1, Device.loadInt(180772, page));
  }

  @Test
  public void paidPagesApply() throws Exception
  {
    Billing.paid = true;
    walk(0);
    int silver = screen.battle.silver;
    buy(3);
    assertEquals(silver + 3000, screen.battle.silver);

    walk(0);
    buy(4);
    assertTrue(Device.loadInt(180772, 4) > 0);
    walk(0);
    buy(5);
    assertTrue(Device.loadInt(180772, 5) > 0);

    walk(0);
    int level = screen.units[0].level;
    buy(6);
    assertEquals(level + 1, screen.units[0].level);

    walk(0);
    buy(7);
    assertTrue(Device.loadInt(180772, 7) > 0);

    loseBattle();
    int potions = screen.battle.potions[screen.battle.potions.length - 1];
    int bought = Device.loadInt(180644, 0);
    int owned = Device.loadInt(180772, 8);
    GameHarness.press(-5);
    assertEquals(0, page());
    assertEquals(bought + 1, Device.loadInt(180644, 0));
    assertEquals(owned + 1, Device.loadInt(180772, 8));
    assertEquals(potions + 3, screen.battle.potions[screen.battle.potions.length - 1]);
    assertEquals(1, screen.battle.enemyHp[0]);
  }
}

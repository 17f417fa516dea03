/*
 * Drives one shared game through the harness on its real maps and checks tile positions, game
 * state, the camera and stats derived from equipment. start() builds the game once for all tests,
 * so state carries from one test to the next; some tests put back what they change. The helpers
 * place the leader by tile, at 16 pixels per tile, and press a key until the game is walking
 * again: state 0 with no script running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walking on the real maps: walls, figures, events, the camera, driving; unit stats with equipment. */
public class WorldMapTest
{
  /**
   * Set only in start(), so the leader's position, map and flags carry over between tests.
   */
  static GameScreen game;

  /** New game up to walking on map 0 (the start entry ends with the leader at tile 7,10). */
  @BeforeClass
  public static void start() throws Exception
  {
    GameHarness.start();
    game = GameHarness.newGame();
    assertEquals(1, WorldMap.currentMap);
  }

  static Unit leader()
  {
    return game.units[game.leader];
  }

  static void place(int tileX, int tileY)
  {
    // Shifting left by 4 multiplies by 16, so tile 3 becomes pixel 48.
    leader().setX(tileX << 4);
    leader().setY(tileY << 4);
  }

  static void walkAgain()
  {
    // At most 60 presses, stopping once state is 0 and no script runs; the assert catches a
    // dialogue that never ends.
    for (int i = 0; i < 60 && (game.state != 0 || game.script.running); i++)
      GameHarness.press(-5);
    assertEquals(0, game.state);
  }

  @Test
  public void wallsAndFiguresStopTheLeaderAndWalkingIntoAPersonFiresItsEntry()
  {
    game.loadMap(0, 1, 1);
    place(1, 1);
    GameHarness.hold(-1, 4);
    GameHarness.hold(-3, 4);
    assertEquals(16, leader().getX());
    assertEquals(16, leader().getY());
    GameHarness.hold(-4, 2);
    assertEquals(24, leader().getX());

    // The talker (event 0, entry 1, figure 24) stands on tile 3,4.
    place(3, 6);
    GameHarness.hold(-1, 8);
    // The leader stops on tile 5, next to the talker on tile 4, and the entry has started while
    // variable 99 is still 0.
    assertEquals(5 << 4, leader().getY());
    assertEquals(0, game.script.variables[99]);
    assertTrue(game.state != 0);
    walkAgain();

    // Switched off, the event neither shows its figure, blocks nor fires.
    game.battle.eventFlags[0] = 0;
    // One step lets the figure's active flag follow the switched-off event.
    GameHarness.step(1);
    assertFalse(game.units[24].active);
    GameHarness.hold(-1, 4);
    // With the event off, the leader walks onto the talker's tile 4.
    assertEquals(4 << 4, leader().getY());
    assertEquals(0, game.state);
    // Restores the flag for later tests on the same game.
    game.battle.eventFlags[0] = 1;
  }

  @Test
  public void theExitLeadsToTheFieldWhereTheCameraStopsAtTheEdgesAndDrivingIsFree()
  {
    game.loadMap(0, 7, 16);
    place(7, 16);
    GameHarness.hold(-2, 8);
    walkAgain();
    assertEquals(4, WorldMap.currentMap);
    assertEquals(7 << 4, leader().getX());
    assertEquals(3 << 4, leader().getY());

    place(28, 28);
    GameHarness.step(120);
    // With the leader at 28,28 the camera rests at tile 15,10 with no offset.
    assertEquals(15, WorldMap.tileX);
    assertEquals(10, WorldMap.tileY);
    assertEquals(0, WorldMap.offsetX);
    assertEquals(1, game.map.scrollRight(4));
    assertEquals(0, game.map.scrollLeft(4));
    assertEquals(14, WorldMap.tileX);
    assertEquals(-12, WorldMap.offsetX);
    GameHarness.hold(-4, 2);
    assertEquals(28 << 4, leader().getX());

    GameHarness.press(57);
    assertTrue(game.driving);
    GameHarness.hold(-3, 1);
    // One held frame while driving moves 8 pixels, from 448 to 440.
    assertEquals((28 << 4) - 8, leader().getX());
    GameHarness.press(57);
    assertFalse(game.driving);
  }

  @Test
  public void statsCountEquipmentAsTheItemDetailShowsIt()
  {
    Unit hero = game.units[0];
    int item = hero.equipItem[0];
    int base = BattleScreen.baseAtk[item];
    // Example: base 5, plus 1, quality 2 and item level 3 give 5+1+4+3 = 13; a base of 0 or less
    // adds only the base.
    int bonus = base > 0 ? base + hero.equipPlus[0] + (hero.equipQuality[0] << 1) + BattleScreen.itemLevel[item] : base;
    assertEquals(Unit.attackOf(0, hero.level) + bonus, hero.getAttack());
    hero.equipQuality[0] += 2;
    // Two more quality adds 2 << 1 = 4, but only for a positive base.
    assertEquals(Unit.attackOf(0, hero.level) + bonus + (base > 0 ? 4 : 0), hero.getAttack());
    hero.equipQuality[0] -= 2;

    int level = hero.level;
    // HP of 1 shows that levelUp refills HP to the new maximum.
    hero.hp = 1;
    hero.levelUp();
    assertEquals(level + 1, hero.level);
    assertEquals(Unit.maxHpOf(0, level + 1), hero.maxHp);
    assertEquals(hero.maxHp, hero.hp);
  }
}

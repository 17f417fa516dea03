import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new player's journey from the MIDlet start: every job is reached by walking with the arrow
 * keys into the events of the shipped maps and answering their screens with keys. The tests run
 * in name order and each goes on from where the previous one stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JourneyTest
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7;
  static GameScreen game;
  static BattleScreen battle;

  /** Sound prompt, title, main menu "new game": the intro runs into the start entry. */
  @BeforeClass
  public static void start() throws Exception
  {
    GameHarness.start();
    // The chapter title, transition, scripted walk and scene on the way are StoryTest's.
    game = GameHarness.newGame();
    battle = game.battle;
    walking();
    at(7, 10);
  }

  static Unit leader()
  {
    return game.units[game.leader];
  }

  static void at(int tileX, int tileY)
  {
    assertEquals("x", tileX << 4, leader().getX());
    assertEquals("y", tileY << 4, leader().getY());
  }

  /** Holds a direction key for `tiles` tiles (4 px a frame), then lets go for a frame. */
  static void walk(int key, int tiles)
  {
    GameHarness.hold(key, tiles * 4);
  }

  /** Walks into a figure (or onto a trigger tile) `tiles` away; its event fires on the next free frame. */
  static void bump(int key, int tiles)
  {
    walk(key, tiles + 1);
    GameHarness.step(1);
    assertTrue("the event fired", game.state != 0 || game.script.running);
  }

  static void confirmWhile(int state)
  {
    for (int i = 0; i < 30 && game.state == state; i++)
      GameHarness.press(OK);
    assertTrue("left state " + state, game.state != state);
  }

  static void stepWhile(int state)
  {
    for (int i = 0; i < 300 && game.state == state; i++)
      GameHarness.step(1);
    assertTrue("left state " + state, game.state != state);
  }

  static void walking()
  {
    assertEquals(0, game.state);
    assertFalse(game.script.running);
  }

  static int field(Object target, String name)
  {
    return ((Number) GameHarness.get(target.getClass(), target, name)).intValue();
  }

  static void shopOpens(int type)
  {
    assertEquals(16, game.state);
    assertEquals(type, game.shopType);
    assertTrue(battle.listItems.length() > 0);
    GameHarness.press(BACK);
    walking();
  }

  @Test
  public void a_walkingMapZeroReachesEachEventByKeys()
  {
    // The talker (3,4): a scene whose speaker has a portrait, then a message.
    walk(LEFT, 4);
    at(3, 10);
    bump(UP, 5);
    at(3, 5);
    assertEquals(1, game.state);
    byte[] speakers = (byte[]) GameHarness.get(GameScreen.class, game, "speakerUnits");
    assertTrue("portrait", Unit.portraitIds[speakers[field(game, "speaker")]] > 0);
    confirmWhile(1);
    assertEquals(2, game.state);
    confirmWhile(2);
    walking();

    // The chest (2,2): equipment item 2 and consumable 4, then the chest is gone.
    walk(LEFT, 1);
    bump(UP, 2);
    assertEquals(30, game.state);
    int potions = battle.potions[4];
    confirmWhile(30);
    assertEquals(2, battle.entryAt(battle.inventory.length() / 4 - 1, 0));
    confirmWhile(30);
    walking();
    assertEquals(potions + 1, battle.potions[4]);
    assertEquals(0, battle.eventFlags[2]);
    walk(UP, 1);
    at(2, 2);
    assertFalse(game.units[26].active);

    // The locked chest (12,2): too little silver turns dialog 15 into 14, which offers page 3.
    walk(DOWN, 1);
    walk(RIGHT, 10);
    at(12, 3);
    bump(UP, 0);
    assertEquals(37, game.state);
    assertEquals(15, game.dialogType);
    GameHarness.press(OK);
    assertEquals(14, game.dialogType);
    GameHarness.press(OK);
    assertEquals(3, field(GameHarness.app.shop, "page"));
    GameHarness.press(BACK);
    walking();
    // A player who has saved up 3000 silver (set here; earning it by fights is too long a walk).
    battle.silver = 3005;
    bump(UP, 0);
    assertEquals(15, game.dialogType);
    GameHarness.press(OK);
    assertEquals(5, battle.silver);
    assertEquals(2, game.state);
    confirmWhile(2);
    walking();

    // The scholar (11,4): yes, then the third answer plays its own scene (ans3, 10).
    walk(DOWN, 2);
    walk(LEFT, 1);
    bump(UP, 0);
    assertEquals(27, game.state);
    GameHarness.press(OK);
    assertEquals(29, game.state);
    GameHarness.keys(new int[] { DOWN, DOWN, OK });
    assertEquals(1, game.state);
    assertEquals(10, field(game, "currentScene"));
    confirmWhile(1);
    walking();

    // The three shopkeepers open their lists: selling (10,7), consumables (7,7), equipment (4,7).
    walk(LEFT, 1);
    bump(DOWN, 1);
    shopOpens(2);
    walk(LEFT, 3);
    bump(DOWN, 0);
    shopOpens(1);
    walk(LEFT, 3);
    bump(DOWN, 0);
    shopOpens(0);
    at(4, 6);

    // Xiaoqing (3,12) joins.
    walk(LEFT, 1);
    bump(DOWN, 5);
    confirmWhile(1);
    walking();
    assertEquals(1, battle.party[1]);

    // The elder (11,12) gives quests 0-2.
    walk(RIGHT, 8);
    assertFalse(game.units[32].active);
    bump(DOWN, 0);
    confirmWhile(1);
    walking();
    for (int quest = 0; quest < 3; quest++)
      assertEquals(1, battle.questStates[quest]);

    // The door (7,18) leads to the field, map 3.
    walk(LEFT, 4);
    walk(DOWN, 7);
    stepWhile(6);
    walking();
    assertEquals(4, WorldMap.currentMap);
    at(7, 3);
  }

  /** Left edge and top of the view in pixels. */
  static int viewLeft()
  {
    return WorldMap.tileX * 16 - WorldMap.offsetX;
  }

  static int viewTop()
  {
    return WorldMap.tileY * 16 - WorldMap.offsetY;
  }

  /** Confirms (attack on the first enemy, reward pages) until the battle screen closes. */
  static void fight()
  {
    for (int i = 0; i < 3000 && game.state == 3; i++)
      GameHarness.press(OK);
    assertTrue("the battle ended", game.state != 3);
  }

  @Test
  public void b_walkingTheFieldWeatherBattlesQuestsAndBack()
  {
    // Trees (8..9, 8..9) stop the leader; the camera follows down and stays in the map.
    walk(DOWN, 5);
    walk(RIGHT, 3);
    at(7, 8);
    assertEquals(0, viewLeft());

    // The stone (5,10): the sky brings rain, a wait, then the overview, and back to walking.
    walk(DOWN, 2);
    bump(LEFT, 1);
    confirmWhile(1);
    assertEquals(29, game.state);
    GameHarness.press(OK);
    assertEquals(2, battle.weather);
    assertEquals(20, field(battle, "particleCount"));
    assertEquals(5, game.state);
    stepWhile(5);
    assertEquals(19, game.state);
    GameHarness.press(OK);
    walking();

    // "Leave", "load" with save slot 1 still empty: the no-save line (scene 28), then walking on.
    bump(LEFT, 0);
    confirmWhile(1);
    GameHarness.keys(new int[] { DOWN, DOWN, OK, DOWN, OK });
    assertEquals(1, game.state);
    assertEquals(28, field(game, "currentScene"));
    confirmWhile(1);
    walking();
    at(6, 10);

    // Down the column to the wolf row: the view scrolls with the leader.
    walk(DOWN, 10);
    at(6, 20);
    assertTrue(viewTop() > 0);
    int screenY = leader().getY() - viewTop();
    assertTrue("" + screenY, screenY >= 136 && screenY <= 184);

    // Touching the map enemy (10,20) opens a battle with kind 8 from Unit's tables.
    bump(RIGHT, 3);
    assertEquals(3, game.state);
    assertEquals(8, ((byte[]) GameHarness.get(BattleScreen.class, battle, "enemyIds"))[0]);
    assertEquals(Unit.maxHpOf(8, Unit.baseLevel[8] + 1), battle.enemyHp[0]);
    assertEquals(0, battle.mapEnemy);
    fight();
    assertEquals(34, game.state);
    stepWhile(34);
    walking();
    assertEquals(0, battle.eventFlags[12]);
    assertFalse(game.units[24].active);
    // Quest 1 (defeat kind 8) and quest 0 (item 12, the quest drop of kind 8) are done.
    assertEquals(2, battle.questStates[1]);
    assertEquals(2, battle.questStates[0]);

    // The guard (25,25): talking is quest 2's goal.
    walk(DOWN, 5);
    at(9, 25);
    bump(RIGHT, 15);
    at(24, 25);
    assertEquals(240, viewLeft());
    assertEquals(160, viewTop());
    confirmWhile(1);
    assertEquals(34, game.state);
    stepWhile(34);
    walking();
    assertEquals(2, battle.questStates[2]);

    // The chief (15,24): a battle that may be lost. Worn-out heroes (hp 1, as after many fights:
    // set here) lose it, and the script goes on with no purchase page.
    walk(LEFT, 9);
    game.units[0].hp = 1;
    game.units[1].hp = 1;
    bump(UP, 0);
    confirmWhile(1);
    assertEquals(3, game.state);
    assertTrue(battle.loseAllowed);
    fight();
    assertEquals(0, field(GameHarness.app.shop, "page"));
    assertEquals(0, battle.allies[0]);
    assertEquals(1, game.state);
    confirmWhile(1);
    assertEquals(27, game.state);
    GameHarness.press(BACK);
    confirmWhile(1);
    walking();
    assertEquals(0, battle.eventFlags[14]);
    // A knocked-out leader walks again after the battle.
    walk(DOWN, 1);
    at(15, 26);

    // Back up the path to the door (7,1): map 0 at (7,16).
    walk(LEFT, 8);
    walk(UP, 25);
    stepWhile(6);
    walking();
    assertEquals(1, WorldMap.currentMap);
    at(7, 16);

    // The elder rewards the three quests: item 11, combat skill 2, inner art 1.
    walk(UP, 3);
    walk(RIGHT, 4);
    bump(UP, 0);
    assertEquals(30, game.state);
    confirmWhile(30);
    assertEquals(11, battle.entryAt(battle.inventory.length() / 4 - 1, 0));
    confirmWhile(2);
    confirmWhile(2);
    confirmWhile(1);
    walking();
    for (int quest = 0; quest < 3; quest++)
      assertEquals(4, battle.questStates[quest]);
    boolean skill = false;
    for (int i = 0; i < 30; i++)
      skill |= game.units[0].skills[i] == 2;
    assertTrue(skill);
    assertEquals(1, game.units[0].skillLearned[1]);
    assertEquals(1, game.units[1].skillLearned[1]);
  }

  /** From map 0 at tile (x, y): over to column 7, through the door, down the path to the stone. */
  static void toStoneAndLeave(int x, int y, int answer)
  {
    walk(x > 7 ? LEFT : RIGHT, Math.abs(x - 7));
    walk(DOWN, 18 - y);
    stepWhile(6);
    walk(DOWN, 7);
    bump(LEFT, 1);
    confirmWhile(1);
    GameHarness.keys(new int[] { DOWN, DOWN, OK });
    assertEquals(29, game.state);
    for (int i = 0; i < answer; i++)
      GameHarness.press(DOWN);
    GameHarness.press(OK);
  }

  static void newGameWalks()
  {
    for (int i = 0; i < 100 && (game.state != 0 || game.script.running); i++)
      GameHarness.press(OK);
    walking();
    assertEquals(1, WorldMap.currentMap);
    at(7, 10);
  }

  @Test
  public void c_savingLoadingScreensGameOverAndTheEnd()
  {
    // Saving at once is a paid feature; the game's own dialog 17 sells it for 3000 silver
    // (silver set here as a player who saved it up).
    battle.silver = 3100;
    GameHarness.press(-6);
    assertEquals(23, game.state);
    GameHarness.press(OK);
    assertEquals(17, game.dialogType);
    GameHarness.press(OK);
    confirmWhile(2);
    walking();
    GameHarness.keys(new int[] { -6, OK });
    assertEquals(18, game.state);
    GameHarness.press(OK);
    confirmWhile(2);
    assertEquals(18, game.state);
    GameHarness.keys(new int[] { BACK, BACK, BACK });
    walking();
    assertEquals(1, Device.loadInt(1, 0));
    int silver = battle.silver;

    // "Start anew" (state 25) starts a new game without the intro.
    toStoneAndLeave(11, 13, 0);
    assertEquals(25, game.state);
    newGameWalks();
    assertEquals(0, battle.party[1]);
    assertEquals(3, battle.questStates[0]);
    assertEquals(1, battle.eventFlags[9]);

    // "Load" (state 26) loads save slot 0: back on map 0 where it was saved.
    toStoneAndLeave(7, 10, 1);
    assertEquals(26, game.state);
    stepWhile(26);
    GameHarness.step(1);
    walking();
    assertEquals(16, GameHarness.mode());
    assertEquals(1, WorldMap.currentMap);
    at(11, 13);
    assertEquals(silver, battle.silver);
    assertEquals(1, battle.party[1]);
    assertEquals(4, battle.questStates[2]);
    // Loading again in the same run works too.
    battle.silver = 0;
    toStoneAndLeave(11, 13, 1);
    stepWhile(26);
    GameHarness.step(1);
    walking();
    assertEquals(silver, battle.silver);

    // "Give up": game over (20), then back to the main menu.
    toStoneAndLeave(11, 13, 2);
    assertEquals(20, game.state);
    GameHarness.press(BACK);
    GameHarness.step(1);
    assertEquals(2, GameHarness.mode());

    // A new game from the menu, down the field to the chief (15,24); after his battle, retiring
    // shows the end (22), and back goes to the title.
    GameHarness.press(OK);
    GameHarness.step(2);
    newGameWalks();
    walk(DOWN, 8);
    stepWhile(6);
    walk(DOWN, 20);
    walk(RIGHT, 8);
    at(15, 23);
    bump(DOWN, 0);
    confirmWhile(1);
    fight();
    stepWhile(34);
    confirmWhile(1);
    assertEquals(27, game.state);
    GameHarness.press(OK);
    assertEquals(22, game.state);
    GameHarness.press(BACK);
    GameHarness.step(1);
    assertEquals(0, GameHarness.mode());
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The event script (Navigator) on the real story content, and the main-menu pages. */
public class StoryTest
{
  static GameScreen game;

  /**
   * Sound prompt, title, main menu, new game: after the intro the start entry shows the chapter
   * title, loads map 0, walks the leader two tiles down in letterbox, talks, and ends walking.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    GameHarness.start();
    GameHarness.press(-6);
    GameHarness.step(40);
    GameHarness.press(-5); // title
    GameHarness.step(2);
    GameHarness.press(-5); // main menu entry 1: new game
    GameHarness.step(2);
    game = GameHarness.screen();
    stepWhile(17); // intro
    assertEquals(31, game.state);
    stepWhile(31);
    assertEquals(6, game.state);
    assertEquals(1, WorldMap.currentMap);
    stepWhile(6);
    assertEquals(7, game.state);
    stepWhile(7);
    assertEquals(10 << 4, game.units[0].getY());
    assertEquals(1, game.state);
    confirmWhile(1);
    stepWhile(6);
    assertEquals(0, game.state);
    assertFalse(game.script.running);
  }

  /** Presses OK until the state is no longer `state` (dialogue pages, messages, rewards). */
  static void confirmWhile(int state)
  {
    for (int i = 0; i < 30 && game.state == state; i++)
      GameHarness.press(-5);
    assertTrue("left state " + state, game.state != state);
  }

  static int scene()
  {
    return ((Integer) GameHarness.get(GameScreen.class, game, "currentScene")).intValue();
  }

  /** Runs the steps of a screen that ends by itself (title, transition, move, wait). */
  static void stepWhile(int state)
  {
    for (int i = 0; i < 200 && game.state == state; i++)
      GameHarness.step(1);
    assertTrue("left state " + state, game.state != state);
  }

  @Test
  public void menuPagesSixAndTwoSixtyTwoShowAndBackReturns()
  {
    // The main menu's entries 4 and 5 (not reached in this JVM's flow) set entry and start.
    GameApp app = GameHarness.app;
    EventState.index = 0;
    app.engine.entry = 262;
    ScriptEngine.start(17413);
    GameHarness.step(2);
    assertEquals(17413, ScriptEngine.active);
    GameHarness.press(-4); // no page 263: the index stays
    assertEquals(0, EventState.index);
    GameHarness.press(-7);
    assertEquals(0, ScriptEngine.active);
  }

  @Test
  public void yesNoCancelEndsTheEntryAndChoiceBranchesOnBasePlusIndex()
  {
    walking();
    // "no": the entry ends, GameScreen plays the cancel scene, then walking.
    game.script.jump(2);
    assertEquals(27, game.state);
    GameHarness.press(-7);
    assertEquals(1, game.state);
    assertFalse(game.script.running);
    confirmWhile(1);
    assertEquals(0, game.state);
    // "yes", then the second of three: entry 17 + 1 plays its scene.
    game.script.jump(2);
    GameHarness.press(-5);
    assertEquals(29, game.state);
    GameHarness.press(-2);
    GameHarness.press(-5);
    assertEquals(1, game.state);
    int second = scene();
    confirmWhile(1);
    assertEquals(0, game.state);
    game.script.jump(2);
    GameHarness.press(-5);
    GameHarness.press(-5);
    assertEquals(second - 1, scene());
    confirmWhile(1);
    // Back in the choice ends the entry.
    game.script.jump(2);
    GameHarness.press(-5);
    GameHarness.press(-7);
    assertEquals(0, game.state);
    assertFalse(game.script.running);
  }

  @Test
  public void keyOneOnTheMapPlaysTheHintSceneAndResumeWithNoScriptWalks()
  {
    walking();
    int hints = ((Integer) GameHarness.get(GameScreen.class, game, "sceneOffset")).intValue();
    GameHarness.press(49);
    assertEquals(1, game.state);
    assertEquals(hints + game.script.variables[0], scene());
    confirmWhile(1);
    assertEquals(0, game.state);
  }

  @Test
  public void questGiverGivesThreeQuestsThenRewardsOnlyCompletedOnes()
  {
    walking();
    BattleScreen battle = game.battle;
    game.script.jump(9);
    confirmWhile(1);
    assertEquals(0, game.state);
    assertEquals(1, battle.questStates[0]);
    assertEquals(1, battle.questStates[2]);
    assertEquals(1, game.script.variables[0]);
    // Talking to the quest NPC completes quest 2 (results screen, then walking).
    game.script.jump(16);
    confirmWhile(1);
    assertEquals(34, game.state);
    stepWhile(34);
    assertEquals(2, battle.questStates[2]);
    // Only quest 2 is rewarded (inner art message), then "how is it going".
    game.script.jump(9);
    assertEquals(2, game.state);
    assertEquals(4, battle.questStates[2]);
    confirmWhile(2);
    assertEquals(1, game.state);
    confirmWhile(1);
    assertEquals(0, game.state);
    assertEquals(1, battle.questStates[0]);
    // A silver reward (quest 0) and an exp reward (quest 1) are paid as their messages say.
    battle.rewardTypes[0] = 0;
    battle.rewardValues[0] = 50;
    battle.rewardTypes[1] = 2;
    battle.rewardValues[1] = 7;
    battle.questStates[0] = 2;
    battle.questStates[1] = 2;
    int silver = battle.silver;
    int exp = game.units[0].exp;
    game.script.jump(9);
    for (int i = 0; i < 60 && game.state != 0; i++)
      GameHarness.press(-5);
    assertEquals(silver + 50, battle.silver);
    assertEquals(exp + 7, game.units[0].exp);
  }

  @Test
  public void branchesOnVariablesSwitchTheLeaderOnlyAfterTheMemberJoined()
  {
    walking();
    game.script.jump(21); // alone
    assertEquals(1, game.state);
    confirmWhile(1);
    assertEquals(0, game.leader);
    game.script.variables[99] = 9;
    game.script.jump(10);
    confirmWhile(1);
    assertEquals(1, game.battle.party[1]);
    assertEquals(0, game.battle.eventFlags[9]);
    game.script.jump(21);
    assertEquals(1, game.leader);
    assertEquals(0, game.state);
    game.script.jump(21);
    assertEquals(0, game.leader);
  }

  @Test
  public void scriptedBattleMayBeLostAndTheEntryGoesOn() throws Exception
  {
    walking();
    BattleScreen battle = game.battle;
    game.script.variables[99] = 14;
    game.script.jump(14);
    confirmWhile(1);
    assertEquals(3, game.state);
    assertTrue(battle.loseAllowed);
    assertEquals(-1, battle.mapEnemy);
    assertEquals(11, battle.allies[0]);
    Method finish = BattleScreen.class.getDeclaredMethod("finishBattle", new Class[] { boolean.class });
    finish.setAccessible(true);
    finish.invoke(battle, new Object[] { Boolean.FALSE });
    assertEquals(0, battle.allies[0]);
    assertEquals(1, game.state);
    confirmWhile(1);
    assertEquals(0, battle.eventFlags[14]);
    assertEquals(27, game.state); // retire? "no" plays the cancel scene and ends the entry
    GameHarness.press(-7);
    confirmWhile(1);
    assertEquals(0, game.state);
    assertFalse(game.script.running);
  }

  @Test
  public void theTalkersHighlightedWordIsDrawnInItsColourAndTheTextAfterItInWhite()
  {
    walking();
    game.script.jump(1); // the talker's line "村外有A野兽A出没，小心。": 'A' marks the word
    assertEquals(1, game.state);
    GameHarness.step(30); // typed out
    GameHarness.Frame screen = GameHarness.frame();
    confirmWhile(1);
    confirmWhile(2); // the message about key 1
    walking();
    int word = screen.text.toString().indexOf("村外有野兽出没");
    assertTrue(screen.text.toString(), word >= 0);
    assertEquals(16777215, screen.colours[word + 2]);
    assertEquals(16711680, screen.colours[word + 3]);
    assertEquals(16711680, screen.colours[word + 4]);
    for (int i = word + 5; i < word + 11; i++)
      assertEquals("after the word", 16777215, screen.colours[i]);
  }

  static void walking()
  {
    assertEquals(0, game.state);
    assertFalse(game.script.running);
  }
}

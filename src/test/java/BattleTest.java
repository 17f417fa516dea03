import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles (BattleScreen) as the game runs them: a new game, member 1 joined by the script, then
 * battles started by the script's battle command, which calls BattleScreen.enterBattle (Navigator
 * command 15). The tests paint every battle mode (10, 4, 0, 1, 2, 3, 6, 7, 8, 11, 12, 13, 16 and
 * the message overlay); a throw in drawBattle fails them. The paid test buys a lasting feature, so
 * the tests run in name order and it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
  static GameScreen game;
  static BattleScreen battle;
  static Unit hero;
  static Unit second;

  @BeforeClass
  public static void start() throws Exception
  {
    GameHarness.start();
    game = GameHarness.newGame();
    battle = game.battle;
    hero = game.units[0];
    second = game.units[1];
    game.script.variables[99] = 9;
    game.script.jump(10); // member 1 joins
    confirm();
    assertEquals(1, battle.team[1]);
  }

  /** Each battle starts from the map with the party rested (full HP and MP, standing). */
  @Before
  public void rested()
  {
    if (game.state != 0) // after a failed test
    {
      GameHarness.set(PurchasePage.class, GameHarness.app.shop, "page", Integer.valueOf(0));
      game.setState(0);
    }
    for (int i = 0; i < 2; i++)
    {
      game.units[i].hp = game.units[i].maxHp;
      game.units[i].mp = game.units[i].maxMp;
      game.units[i].setAction((byte) 0);
    }
  }

  static void confirm()
  {
    for (int i = 0; i < 60 && game.state != 0 && game.state != 3 && game.state != 34; i++)
      GameHarness.press(-5);
  }

  static int mode()
  {
    return value("mode");
  }

  static int value(String field)
  {
    return ((Integer) GameHarness.get(BattleScreen.class, battle, field)).intValue();
  }

  static int page()
  {
    return ((Integer) GameHarness.get(PurchasePage.class, GameHarness.app.shop, "page")).intValue();
  }

  static int enemyLevel(int slot)
  {
    return ((byte[]) GameHarness.get(BattleScreen.class, battle, "enemyLevels"))[slot];
  }

  /** Starts the battle the script's command starts, then steps through the opening wipe. */
  static void enter(int main, int count, int minor, int minorCount, int bonus)
  {
    battle.enterBattle(main, count, minor, minorCount, bonus);
    assertEquals(3, game.state);
    assertEquals(10, mode());
    GameHarness.step(12);
  }

  static void leave(int mode)
  {
    for (int i = 0; i < 300 && mode() == mode; i++)
      GameHarness.step(1);
    assertTrue("left mode " + mode, mode() != mode);
  }

  /** Fights with plain attacks (OK in modes 4, 0 and 1) until the reward pages or the battle's end. */
  static void fight()
  {
    for (int i = 0; i < 3000 && game.state == 3 && page() == 0 && mode() != 8; i++)
    {
      int mode = mode();
      if (mode == 4 || mode == 0 || mode == 1)
        GameHarness.press(-5);
      else
        GameHarness.step(1);
    }
  }

  /** True when hp fell by the damage d or by a critical 2d. */
  static boolean hit(int before, int after, int damage)
  {
    return Math.max(0, before - damage) == after || Math.max(0, before - 2 * damage) == after;
  }

  static int healed(int before, int heal, int max)
  {
    return Math.min(max, before + heal);
  }

  @Test
  public void aWipeLeadsToTheMenuAttacksHurtByTheRulesAndEnemiesHitBack()
  {
    battle.enterBattle(8, 1, -1, 0, 0); // the battle of map enemy A's entry 12
    GameHarness.step(11);
    assertEquals("the wipe runs 12 ticks", 10, mode());
    GameHarness.step(1);
    assertEquals(4, mode());
    assertEquals(0, value("activeMember"));
    GameHarness.press(-2); // two are ready: the arrows move to the other member
    assertEquals(1, value("activeMember"));
    GameHarness.press(-1);
    assertEquals(0, value("activeMember"));
    GameHarness.press(-5);
    assertEquals(0, mode());
    int[] keys = { -3, -2, -4, -1 };
    for (int i = 0; i < 4; i++)
    {
      GameHarness.press(keys[i]);
      assertEquals(new int[] { 1, 2, 3, 0 }[i], value("menuIndex"));
      assertEquals(0, mode());
    }
    GameHarness.press(-7);
    assertEquals(4, mode());
    GameHarness.press(-5);
    GameHarness.press(-5);
    assertEquals(1, mode());
    GameHarness.press(-7);
    assertEquals(0, mode());

    int hp = battle.enemyHp[0];
    GameHarness.press(-5);
    GameHarness.press(-5);
    assertEquals(2, mode());
    assertEquals("the hero runs to the target", 1, hero.action);
    leave(2);
    int damage = Math.max(1, hero.getAttack() - Unit.defenseOf(8, enemyLevel(0)));
    assertTrue(hit(hp, battle.enemyHp[0], damage));
    assertEquals(0, hero.action);

    // Member 1 alone is ready: straight to its command menu.
    assertEquals(0, mode());
    assertEquals(1, value("activeMember"));
    hp = battle.enemyHp[0];
    GameHarness.press(-5);
    GameHarness.press(-5);
    leave(2);
    assertTrue(hit(hp, battle.enemyHp[0], Math.max(1, second.getAttack() - Unit.defenseOf(8, enemyLevel(0)))));

    assertEquals(3, mode());
    int[] before = { battle.teamHp[0], battle.teamHp[1] };
    leave(3);
    int target = battle.teamHp[0] < before[0] ? 0 : 1;
    assertTrue("one hero is hit", hit(before[target], battle.teamHp[target],
        Math.max(1, Unit.attackOf(8, enemyLevel(0)) - game.units[target].getDefense())));
    assertEquals(before[1 - target], battle.teamHp[1 - target]);
    fight();
    finish();
  }

  /** Presses OK through the reward pages of a won battle and the screens after it. */
  static void finish()
  {
    for (int i = 0; i < 20 && mode() == 8 && game.state == 3; i++)
      GameHarness.press(-5);
    for (int i = 0; i < 200 && game.state == 34; i++)
      GameHarness.step(1);
    confirm();
    assertEquals(0, game.state);
  }

  @Test
  public void bSkillsCostHalfTheirCostInMpHurtOneOrAllAndHealOneOrAll()
  {
    battle.enterBattle(8, 1, 9, 2, 0); // the battle of map enemy B's entry 13
    GameHarness.step(12);
    GameHarness.press(-5);
    GameHarness.press(-3);
    GameHarness.press(-5);
    assertEquals(7, mode());
    assertEquals(1, hero.skills[0]); // damage one
    assertTrue("described as single damage", GameHarness.get(BattleScreen.class, battle, "message").toString().startsWith("\u5355\u4f53\u4f24\u5bb3"));
    int[] hp = (int[]) battle.enemyHp.clone();
    GameHarness.press(-5);
    assertEquals(1, mode());
    int target = value("targetEnemy");
    GameHarness.press(-5);
    assertEquals(6, mode());
    assertEquals(hero.maxMp - Unit.skillCost[1] / 2, battle.teamMp[0]);
    leave(6);
    int damage = hero.getAttack() * Unit.attackRatio[1] / 10 + hero.getConstitution() * Unit.defenseRatio[1] / 10;
    assertTrue(hit(hp[target], battle.enemyHp[target], damage));

    // Member 1: damage all.
    assertEquals(0, mode());
    hp = (int[]) battle.enemyHp.clone();
    GameHarness.press(-3);
    GameHarness.press(-5);
    assertEquals(2, second.skills[0]);
    GameHarness.press(-5);
    assertTrue((Boolean) GameHarness.get(BattleScreen.class, battle, "targetAll"));
    GameHarness.press(-5);
    assertEquals(second.maxMp - Unit.skillCost[2] / 2, battle.teamMp[1]);
    leave(6);
    damage = second.getAttack() * Unit.attackRatio[2] / 10 + second.getConstitution() * Unit.defenseRatio[2] / 10;
    for (int i = 0; i < 3; i++)
      assertTrue("enemy " + i, hit(hp[i], battle.enemyHp[i], damage));
    leave(3);

    // Hero 0 heals itself, member 1 heals all.
    int[] mp = { battle.teamMp[0], battle.teamMp[1] };
    int[] before = { battle.teamHp[0], battle.teamHp[1] };
    GameHarness.press(-5);
    GameHarness.press(-3);
    GameHarness.press(-5);
    GameHarness.press(-2);
    assertEquals(3, hero.skills[1]);
    GameHarness.press(-5);
    assertEquals(4, mode());
    GameHarness.press(-5);
    assertEquals(16, mode());
    int heal = hero.getAttack() + Unit.skillCost[3] + hero.getConstitution();
    assertTrue(battle.teamHp[0] == healed(before[0], heal, hero.maxHp) || battle.teamHp[0] == healed(before[0], 2 * heal, hero.maxHp));
    assertEquals(mp[0] - Unit.skillCost[3] / 2, battle.teamMp[0]);
    leave(16);
    assertEquals(0, mode());
    assertEquals(1, value("activeMember"));
    before = new int[] { battle.teamHp[0], battle.teamHp[1] };
    GameHarness.press(-3);
    GameHarness.press(-5);
    GameHarness.press(-2);
    GameHarness.press(-5);
    assertEquals(4, mode());
    GameHarness.press(-5);
    heal = second.getAttack() + Unit.skillCost[4] + second.getConstitution();
    for (int i = 0; i < 2; i++)
    {
      int max = game.units[i].maxHp;
      assertTrue("member " + i, battle.teamHp[i] == healed(before[i], heal, max) || battle.teamHp[i] == healed(before[i], 2 * heal, max));
    }
    assertEquals(mp[1] - Unit.skillCost[4] / 2, battle.teamMp[1]);
    leave(16);
    assertEquals(3, mode());
    // Hero 0 heals member 1: the cursor moved to member 1, and the heal is still hero 0's.
    leave(3);
    battle.teamHp[1] = 1;
    GameHarness.keys(new int[] { -5, -3, -5, -2, -5, -2, -5 });
    assertEquals(16, mode());
    heal = hero.getAttack() + Unit.skillCost[3] + hero.getConstitution();
    assertTrue(battle.teamHp[1] == healed(1, heal, second.maxHp) || battle.teamHp[1] == healed(1, 2 * heal, second.maxHp));
    leave(16);
    // Ended quickly: the enemies worn down.
    for (int i = 0; i < 3; i++)
      battle.enemyHp[i] = 1;
    fight();
    finish();
  }

  @Test
  public void cPotionsHealOneOrAllAndPotionsCanBeBoughtInBattle()
  {
    // Hurt in earlier fights.
    hero.hp = 10;
    second.hp = 10;
    int[] count = { battle.potions[0], battle.potions[2] };
    assertTrue(count[0] > 0 && count[1] > 0);
    enter(8, 1, -1, 0, 0);
    GameHarness.press(-5);
    GameHarness.press(-2);
    GameHarness.press(-5);
    assertEquals(11, mode());
    GameHarness.press(-5); // consumable 0: one member
    assertEquals(4, mode());
    assertFalse((Boolean) GameHarness.get(BattleScreen.class, battle, "targetAll"));
    GameHarness.press(-5);
    assertEquals(12, mode());
    assertEquals(healed(10, potionHp(0), hero.maxHp), battle.teamHp[0]);
    assertEquals(10, battle.teamHp[1]);
    assertEquals(count[0] - 1, battle.potions[0]);
    leave(12);

    command();
    GameHarness.press(-2);
    GameHarness.press(-5);
    while (battle.listItems.charAt(battle.potionCursor) != 2)
      GameHarness.press(-2);
    GameHarness.press(-5); // consumable 2: everyone
    assertTrue((Boolean) GameHarness.get(BattleScreen.class, battle, "targetAll"));
    int hp = battle.teamHp[0];
    GameHarness.press(-5);
    assertEquals(healed(hp, potionHp(2), hero.maxHp), battle.teamHp[0]);
    assertEquals(healed(10, potionHp(2), second.maxHp), battle.teamHp[1]);
    assertEquals(count[1] - 1, battle.potions[2]);
    leave(12);

    // Silver a player has earned: enough for one, then too little.
    int price = GameScreen.consumablePrice(4);
    battle.silver = price;
    int bought = battle.potions[4];
    command();
    GameHarness.press(-4);
    GameHarness.press(-5);
    assertEquals(13, mode());
    GameHarness.press(-5);
    assertEquals(bought + 1, battle.potions[4]);
    assertEquals(0, battle.silver);
    assertTrue(battle.showingDialog);
    for (int i = 0; i < 60 && battle.showingDialog; i++)
      GameHarness.press(-5);
    GameHarness.press(-5);
    assertEquals(bought + 1, battle.potions[4]);
    assertEquals(0, battle.silver);
    for (int i = 0; i < 60 && battle.showingDialog; i++)
      GameHarness.press(-5);
    GameHarness.press(-7);
    assertEquals(0, mode());
    fight();
    finish();
  }

  /** On to the command menu of whoever acts next. */
  static void command()
  {
    if (mode() == 4)
      GameHarness.press(-5);
    assertEquals(0, mode());
  }

  static int potionHp(int id)
  {
    return ((short[]) GameHarness.get(BattleScreen.class, null, "potionHp"))[id];
  }

  /** OK on each reward page after showing it for a while: true when it stayed put. */
  static boolean waits()
  {
    int page = value("rewardPage");
    GameHarness.step(10);
    boolean stayed = value("rewardPage") == page;
    GameHarness.press(-5);
    return stayed;
  }

  @Test
  public void dVictoryGivesExpSilverAndDropsOnPagesThatWaitForAKey()
  {
    enter(8, 1, -1, 0, 0); // the battle of map enemy A's entry 12
    // The potion drop is a 50% roll: the battle is started again until it drops consumable 0.
    for (int i = 0; i < 40 && value("dropPotion") != 0; i++)
      enter(8, 1, -1, 0, 0);
    assertEquals(0, value("dropPotion"));
    int item = value("dropItem");
    assertTrue("a level-3 enemy drops an item of level 0", item > 0);
    int potions = battle.potions[0];
    int silver = battle.silver;
    int entries = battle.inventory.length();
    int[] exp = { hero.exp, second.exp };
    fight();
    assertEquals(8, mode());
    int[] share = (int[]) GameHarness.get(BattleScreen.class, battle, "teamExp");
    assertEquals(Unit.expOf(8, enemyLevel(0)) / 2, share[0]);
    assertEquals(exp[0] + share[0], hero.exp);
    assertEquals(exp[1] + share[1], second.exp);
    assertEquals(silver + Unit.silverOf(8, enemyLevel(0)), battle.silver);
    assertEquals(entries + 4, battle.inventory.length());
    assertEquals(item, battle.entryAt(entries / 4, 0));
    assertEquals(potions + 1, battle.potions[0]);
    // Pages: two heroes, silver, item, potion.
    for (int i = 0; i < 5; i++)
      assertTrue("page " + i + " waits", waits());
    assertEquals(0, game.state);

    // A level bonus of 19 (the command's bonus operand) leaves no item of the enemy's level to
    // drop. The enemy is worn down to 1 HP: fighting a level-22 enemy down is impractical here.
    rested();
    enter(8, 1, -1, 0, 19);
    assertEquals(-1, value("dropItem"));
    battle.enemyHp[0] = 1;
    int level = hero.level;
    fight();
    assertEquals(8, mode());
    assertTrue("a level up", hero.level > level);
    assertTrue("hero 0's page waits", waits());
    assertTrue("hero 1's page waits", waits());
    assertEquals(2, value("rewardPage"));
    assertTrue("the silver page waits", waits());
    finish();
  }

  @Test
  public void eALeaderKnockedOutInAWonBattleEarnsNothingAndWalksAfterIt()
  {
    // The scripted battle (entry 14): the boss hits everyone, and the leader comes to it worn down
    // to 1 HP, so the first blow knocks it out. Then the boss is worn down to 1 HP so that the
    // others win (JourneyTest takes the lost battle).
    hero.hp = 1;
    int exp = hero.exp;
    game.script.variables[99] = 14;
    game.script.jump(14);
    confirm();
    assertEquals(3, game.state);
    for (int i = 0; i < 300 && battle.teamHp[0] > 0; i++)
      if (mode() == 4 || mode() == 0 || mode() == 1)
        GameHarness.press(-5);
      else
        GameHarness.step(1);
    assertEquals(3, hero.action);
    battle.enemyHp[0] = 1;
    fight();
    assertEquals(8, mode());
    assertEquals(exp, hero.exp);
    for (int i = 0; i < 60 && game.state != 27; i++)
      GameHarness.press(-5);
    assertEquals(27, game.state); // retire? no
    GameHarness.press(-7);
    confirm();
    assertEquals(0, game.state);
    assertEquals(1, hero.hp);
    int y = hero.getY();
    GameHarness.device.keyPressed(-1);
    GameHarness.step(4);
    GameHarness.device.keyReleased(-1);
    GameHarness.step(1);
    assertTrue("the leader walks", hero.getY() < y);
  }

  @Test
  public void fLevelFifteenIsTheCapWhichOpensItsPurchasePage()
  {
    // A hero at level 15 one point short of the next level (many fights).
    hero.level = 15;
    hero.exp = 15 * 24 + 4;
    enter(8, 1, -1, 0, 0);
    fight();
    assertEquals(8, mode());
    assertEquals(15, hero.level);
    assertEquals(0, hero.exp);
    for (int i = 0; i < 20 && page() == 0; i++)
      GameHarness.press(-5);
    assertEquals(7, page());
    GameHarness.press(-7); // declined (PurchaseTest covers the page itself)
    assertEquals(0, page());
    assertEquals(0, game.state);
    assertEquals(15, hero.level);
  }

  @Test
  public void gSpritesAreDrawnTopToBottom()
  {
    // Entry 13's battle with both members: enemies at y 187, 157, 217, heroes at 187, 157. Sorted
    // by drawBattle, the hero at 187 comes after the enemy at 217 and is drawn
    // over it when it runs to enemy 0.
    enter(8, 1, 9, 2, 0);
    StringBuffer order = (StringBuffer) GameHarness.get(BattleScreen.class, battle, "drawOrder");
    assertEquals(15, order.length());
    for (int i = 1; i < 5; i++)
      assertTrue("y " + (int) order.charAt(i * 3 - 1) + " before y " + (int) order.charAt(i * 3 + 2),
          order.charAt(i * 3 - 1) <= order.charAt(i * 3 + 2));
    fight();
    finish();

    // An enemy of kind 0 is drawn with its health bar, at (45, 187) less (20, 30).
    rested();
    enter(0, 1, -1, 0, 0);
    assertTrue(GameHarness.frame().rects.toString().indexOf("25,157 ") >= 0);
    battle.enemyHp[0] = 1;
    fight();
    finish();
  }

  @Test
  public void zPaidFeatureFourDoublesExpQuadruplesSilverAndBetterDrops()
  {
    // Bought through the paid menu (option 2 opens page 4) with the billing stand-in paid.
    GameHarness.press(-6);
    GameHarness.press(-2);
    GameHarness.press(-2);
    GameHarness.press(-5);
    assertEquals(4, page());
    Billing.paid = true;
    try
    {
      GameHarness.press(-5);
    }
    finally
    {
      Billing.paid = false;
    }
    assertEquals(0, page());
    int better = 0;
    for (int i = 0; i < 200; i++)
    {
      battle.enterBattle(8, 1, -1, 0, 0);
      if (value("dropQuality") > 0)
        better++;
    }
    int level = enemyLevel(0);
    assertEquals(4 * Unit.silverOf(8, level), value("rewardSilver"));
    assertEquals(2 * Unit.expOf(8, level) / 2, ((int[]) GameHarness.get(BattleScreen.class, battle, "teamExp"))[0]);
    // A quality above 0 needs a roll below 100 of 0..1000: about 10% unpaid, 40% paid.
    assertTrue("better drops " + better + " of 200", better > 40);
  }
}

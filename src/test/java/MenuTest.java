import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus of one game walked through in order: shops, equipment, inventory, crafting, quests,
 * inner arts, the system menu, saving and loading (the last from a fresh start of the program).
 * Screens are checked by the text their frames draw.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
  /** The text drawn by the next frame. */
  static String shown()
  {
    return GameHarness.frame().text.toString();
  }

  static void shows(String text)
  {
    String frame = shown();
    assertTrue("shows " + text + " in:\n" + frame, frame.indexOf(text) >= 0);
  }

  static GameScreen game()
  {
    return GameHarness.screen();
  }

  static BattleScreen battle()
  {
    return game().battle;
  }

  static void press(int... keys)
  {
    GameHarness.keys(keys);
  }

  /** Presses OK until the state is no longer `state` (dialogue pages, messages). */
  static void confirmWhile(int state)
  {
    for (int i = 0; i < 30 && game().state == state; i++)
      press(-5);
    assertTrue("left state " + state, game().state != state);
  }

  /** The in-game menu (right soft key on the map) and its entry `entry` (states 9..14). */
  static void menu(int entry)
  {
    assertEquals(0, game().state);
    press(-7);
    assertEquals(8, game().state);
    for (int i = 0; i < entry; i++)
      press(-4);
    press(-5);
    assertEquals(9 + entry, game().state);
  }

  static void walking()
  {
    for (int i = 0; i < 8 && game().state != 0; i++)
      press(-7);
    assertEquals(0, game().state);
    assertFalse(game().script.running);
  }

  @BeforeClass
  public static void start() throws Exception
  {
    GameHarness.start();
    GameHarness.newGame();
    assertEquals(7 << 4, game().units[0].getX());
    assertEquals(10 << 4, game().units[0].getY());
  }

  /** A bought item is listed in the inventory and the equipment list. */
  @Test
  public void a1EquipmentShopSellsItemsTheInventoryAndEquipmentListShow()
  {
    // Silver for four items: earning it in battles is not this area's path.
    battle().silver = 1000;
    GameHarness.hold(-1, 8);
    GameHarness.hold(-3, 12);
    GameHarness.hold(-1, 4); // into the equipment seller (event 4, entry 5) on tile 4,7
    assertEquals(16, game().state);
    assertEquals(0, game().shopType);
    // Items 1..10 at quality shopLevel 1 and plus 5: the second is the sabre (id 2), 182 silver.
    press(-2);
    shows("价格:182");
    press(-5);
    assertEquals(37, game().state);
    shows("确定购买么？");
    press(-5);
    assertEquals(1000 - 182, battle().silver);
    confirmWhile(2);
    assertEquals(16, game().state);
    int[] rows = { 5, 9, 6 }; // cloth (6), jade (10), headband (7)
    int silver = battle().silver;
    for (int r = 0; r < rows.length; r++)
    {
      for (int i = 0; i < rows[r]; i++)
        press(-2);
      int item = battle().listItems.charAt(rows[r]);
      press(-5, -5);
      silver -= GameScreen.itemPrice(item, 5, 1);
      assertEquals(silver, battle().silver);
      confirmWhile(2);
    }
    assertEquals("2 6 10 7", entries());
    press(-7);
    assertEquals(0, game().state);

    menu(1);
    press(-4);
    String tab = shown();
    assertTrue(tab, tab.indexOf("+5 钢刀") >= 0 && tab.indexOf("+5 布衣") >= 0 && tab.indexOf("+5 头巾") >= 0);
    press(-7, -5); // the menu comes back on entry 0
    assertEquals(9, game().state);
    press(-5);
    assertEquals(35, game().state);
    tab = shown();
    assertTrue(tab, tab.indexOf("+5 钢刀") >= 0 && tab.indexOf("布衣") < 0);
    press(-7, -2, -5); // slot 1 (kind 5) lists the cloth only
    tab = shown();
    assertTrue(tab, tab.indexOf("+5 布衣") >= 0 && tab.indexOf("钢刀") < 0);
    walking();
  }

  /** The inventory's equipment entries as item ids. */
  static String entries()
  {
    StringBuffer ids = new StringBuffer();
    for (int i = 0; i < battle().inventory.length() / 4; i++)
      ids.append(i > 0 ? " " : "").append(battle().entryAt(i, 0));
    return ids.toString();
  }

  /** The inventory's entries: id, kind, plus, quality each. */
  static String inventory()
  {
    StringBuffer all = new StringBuffer();
    for (int i = 0; i < battle().inventory.length(); i++)
      all.append((int) battle().inventory.charAt(i)).append(i % 4 == 3 ? "; " : " ");
    return all.toString();
  }

  static void showsStats(Unit unit)
  {
    String frame = shown();
    assertTrue(frame, frame.indexOf("攻击：" + unit.getAttack()) >= 0 && frame.indexOf("防御：" + unit.getDefense()) >= 0
        && frame.indexOf("根骨：" + unit.getConstitution()) >= 0 && frame.indexOf("爆击：" + unit.getCritical()) >= 0);
  }

  /** Equipping swaps the item with the inventory, and the shown stats change. */
  @Test
  public void a2EquippingSwapsWithTheInventoryAndTheShownStatsChange()
  {
    Unit hero = game().units[0];
    int attack = hero.getAttack(), defense = hero.getDefense(), root = hero.getConstitution(), crit = hero.getCritical();
    menu(0);
    showsStats(hero);
    shows("+1 铁剑");
    // Slot 0: the sabre (attack 7 + plus 5 + 2 * quality 1, no crit) replaces the sword (6 + 1, crit 1).
    press(-5, -5);
    assertEquals(9, game().state);
    assertEquals(2, hero.equipItem[0]);
    assertEquals(5, hero.equipPlus[0]);
    assertEquals(1, hero.equipQuality[0]);
    assertEquals("6 10 7 1", entries());
    assertEquals(1, battle().entryAt(3, 2)); // the sword keeps its plus 1
    assertEquals(attack + 7, hero.getAttack());
    assertEquals(crit - 1, hero.getCritical());
    showsStats(hero);
    shows("+5 钢刀");
    // Slot 1 (empty): the cloth, defence 5 + 5 + 2.
    press(-2, -5, -5);
    assertEquals(defense + 12, hero.getDefense());
    // Slot 5: the jade, root 2 + 5 + 2 and crit 2 + quality 1.
    press(-1, -5, -5);
    assertEquals(0, game().selectedSlot); // the screen comes back on slot 0
    assertEquals(10, hero.equipItem[5]);
    assertEquals(root + 9, hero.getConstitution());
    assertEquals(crit - 1 + 3, hero.getCritical());
    showsStats(hero);
    assertEquals("7 1", entries());
    walking();
  }

  @Test
  public void a3InventoryTabsListConsumablesEquipmentAndQuestItems()
  {
    menu(1);
    String frame = shown();
    assertTrue(frame, frame.indexOf("小还丹2") >= 0 && frame.indexOf("金创药2") >= 0);
    press(-3); // no wrap to the last tab
    shows("小还丹2");
    press(-4);
    frame = shown();
    assertTrue(frame, frame.indexOf("+5 头巾") >= 0 && frame.indexOf("+1 铁剑") >= 0);
    press(-4);
    shows("无此类物品");
    press(-4);
    shows("无此类物品");
    press(-7);
    assertEquals(8, game().state);
    walking();
  }

  @Test
  public void a4CraftingRaisesQualityForSilverAndOffersThePurchasePageWhenShort()
  {
    // Silver is set: earning it in battles is not this area's path.
    battle().silver = 100;
    menu(4);
    // The list holds the headband (7) and the sword (1); the sword costs itemPrice(1, 1, 0) / 2.
    press(-2);
    int cost = GameScreen.itemPrice(1, 1, 0) / 2;
    press(-5);
    assertEquals(37, game().state);
    shows("需要" + cost + "两银子");
    press(-5);
    assertEquals(1, battle().entryAt(1, 3));
    assertEquals(100 - cost, battle().silver);
    confirmWhile(2); // "crafted", then back to the list
    assertEquals(13, game().state);
    battle().silver = 5;
    press(-2, -5);
    assertEquals(37, game().state);
    assertEquals(16, game().dialogType);
    shows("需" + GameScreen.itemPrice(1, 1, 1) / 2 + "两银子");
    press(-5); // any key: the 3000-silver purchase page, declined here
    assertEquals(3, ((Integer) GameHarness.get(PurchasePage.class, GameHarness.app.shop, "page")).intValue());
    press(-7);
    assertEquals(0, game().state);
    assertEquals(1, battle().entryAt(1, 3));
    assertEquals(5, battle().silver);
  }

  @Test
  public void a5ConsumablesShopSellsUntilTheSilverRunsShort()
  {
    // Silver for one big pill (value 10: 50 silver) and not a second.
    battle().silver = 60;
    GameHarness.hold(-4, 12);
    GameHarness.hold(-1, 4); // into the consumables seller (event 5, entry 6) on tile 7,7
    assertEquals(16, game().state);
    assertEquals(1, game().shopType);
    shows("大还丹0");
    shows("价格50");
    press(-5);
    assertEquals(10, game().dialogType);
    press(-5);
    assertEquals(1, battle().potions[4]);
    assertEquals(10, battle().silver);
    confirmWhile(2);
    assertEquals(16, game().state);
    press(-5, -5);
    assertEquals(16, game().dialogType);
    shows("您的钱不够");
    assertEquals(1, battle().potions[4]);
    assertEquals(10, battle().silver);
    press(-5, -7); // the purchase page, declined: walking
    assertEquals(0, game().state);
  }

  @Test
  public void a6SellingPaysAQuarterOfThePriceAndRemovesTheItem()
  {
    GameHarness.hold(-4, 12);
    GameHarness.hold(-1, 4); // into the buyer (event 6, entry 7) on tile 10,7
    assertEquals(16, game().state);
    assertEquals(2, game().shopType);
    int price = GameScreen.itemPrice(7, 5, 1) / 4;
    shows("价格" + price);
    press(-5);
    assertEquals(9, game().dialogType);
    int silver = battle().silver;
    press(-5);
    assertEquals(silver + price, battle().silver);
    assertEquals("1", entries());
    confirmWhile(2);
    assertEquals(16, game().state);
    shows("+1 铁剑");
    press(-7);
    assertEquals(0, game().state);
  }

  @Test
  public void a7QuestLogListsGivenQuestsAndShowsTheirDetail()
  {
    press(51);
    assertEquals(12, game().state);
    shows("暂无任务");
    press(-7);
    assertEquals(0, game().state);
    GameHarness.hold(-4, 4);
    GameHarness.hold(-2, 16); // into the quest giver (event 8, entry 9) on tile 11,12
    confirmWhile(1);
    assertEquals(0, game().state);

    menu(3);
    String frame = shown();
    assertTrue(frame, frame.indexOf("寻找信物") >= 0 && frame.indexOf("击败山贼") >= 0 && frame.indexOf("拜访守卫") >= 0);
    press(-2, -5);
    assertEquals(33, game().state);
    frame = shown();
    assertTrue(frame, frame.indexOf("击败山贼") >= 0 && frame.indexOf("村外山贼伤人") >= 0
        && frame.indexOf("击败" + game().enemyNames.get(8) + "X1组") >= 0);
    press(-7);
    assertEquals(12, game().state);
    press(-7);
    assertEquals(8, game().state); // opened from the menu, back goes to the menu
    walking();
  }

  @Test
  public void a8InnerArtsShowSixSlotsAndOnlyALearnedArtBecomesCurrent()
  {
    Unit hero = game().units[0];
    press(55);
    assertEquals(11, game().state);
    shows("无");
    press(-7);
    assertEquals(0, game().state);
    // Quest 2 rewards art 1: its talk goal is the guard's scene on the field (entry 16, not walked
    // to here), then the giver rewards it (entry 9 again).
    game().script.jump(16);
    confirmWhile(1);
    for (int i = 0; i < 100 && game().state == 34; i++)
      GameHarness.step(1);
    GameHarness.hold(-1, 2);
    GameHarness.hold(-2, 4); // the giver again
    assertEquals(2, game().state);
    confirmWhile(2);
    confirmWhile(1);
    assertEquals(1, hero.skillLearned[1]);
    assertEquals(1, hero.currentArt);
    // A second learned art, written as applyReward type 6 writes it (the story teaches only art 1).
    hero.skillLearned[4] = 1;

    press(55);
    press(-1); // six slots: up from the first is the last
    shows("无");
    press(-1);
    shows("刚柔诀");
    press(-5);
    assertEquals(4, hero.currentArt);
    press(-2, -2, -5); // slot 0: not learned, nothing changes
    assertEquals(4, hero.currentArt);
    press(-7);
    assertEquals(0, game().state);
  }

  /** The screens draw the names the loader put in their tables. */
  @Test
  public void a9EquipmentAndArtsScreensDrawTheNamesOfTheirTables()
  {
    assertEquals("少侠", game().unitNames.get(0));
    assertEquals("小青", game().unitNames.get(1));
    assertEquals("横扫诀", game().skillNames.get(1));
    assertEquals("横扫千军", game().effectNames.get(2));
    assertEquals("钢刀", battle().itemNames.get(2));
    GameHarness.hold(-3, 32);
    GameHarness.hold(-2, 4); // into member 1 (event 9, entry 10) on tile 3,12: she joins
    confirmWhile(1);
    assertEquals(1, battle().party[1]);
    menu(0);
    String frame = shown();
    assertTrue(frame, frame.indexOf("少侠") >= 0 && frame.indexOf("+5 钢刀") >= 0 && frame.indexOf("+5 玉佩") >= 0);
    press(-4); // the next joined member, with her own stats
    Unit second = game().units[1];
    frame = shown();
    assertTrue(frame, frame.indexOf("小青") >= 0 && frame.indexOf("少侠") < 0 && frame.indexOf("攻击：" + second.getAttack()) >= 0);
    walking();
    press(55, -2); // art 1: its name, its effect (combat skill 2) and power rate 2 * (0 + 10)
    frame = shown();
    assertTrue(frame, frame.indexOf("少侠") >= 0 && frame.indexOf("横扫诀") >= 0 && frame.indexOf("横扫千军") >= 0
        && frame.indexOf("威力增20%") >= 0);
    walking();
  }

  /** The system menu's options are infoTable 7..9, volume is GameApp's. */
  @Test
  public void b1SystemMenuShowsTheInfoTableAndItsVolumeAndRestEntries()
  {
    menu(5);
    String frame = shown();
    for (int i = 7; i <= 9; i++)
      assertTrue(frame, frame.indexOf(GameHarness.app.infoTable.get(i)) >= 0);
    assertTrue(frame, frame.indexOf("保存游戏") >= 0 && frame.indexOf("音量设置") >= 0 && frame.indexOf("返回主菜单") >= 0);
    int volume = Device.volume;
    press(-2, -5);
    assertEquals(36, game().state);
    shows("确定");
    press(-3);
    assertEquals(volume - 16, Device.volume);
    press(-4, -4);
    assertEquals(80, Device.volume);
    press(-5);
    assertEquals(14, game().state);
    press(-2, -2, -5); // rest: back keeps the game
    assertEquals(12, game().dialogType);
    shows("想休息一下么？");
    press(-7);
    assertEquals(14, game().state);
    walking();
  }

  /** Without the instant-save feature (180772[2]) the menus offer dialog 17, which buys it. */
  @Test
  public void b2SavingIsBoughtWithThreeThousandSilverThenSavesAndOverwrites()
  {
    assertEquals(0, Device.loadInt(180772, 2));
    menu(5);
    press(-5);
    assertEquals(37, game().state);
    assertEquals(17, game().dialogType);
    shows("是否花3000两");
    press(-7);
    assertEquals(0, game().state);
    assertEquals(0, Device.loadInt(180772, 2));
    // Silver for the dialog's price: earning it in battles is not this area's path.
    battle().silver = 3100;
    menu(5);
    press(-5, -5);
    assertEquals(100, battle().silver);
    assertEquals(1, Device.loadInt(180772, 2));
    confirmWhile(2);
    assertEquals(0, game().state);

    menu(5);
    press(-5);
    assertEquals(18, game().state);
    assertEquals(0, Device.loadInt(1, 0));
    press(-5);
    assertEquals(1, Device.loadInt(1, 0));
    assertEquals(100, Device.loadInt(52, 0));
    confirmWhile(2);
    assertEquals(18, game().state);
    battle().silver = 90; // spent, as in a shop
    press(-5); // a used slot asks first (dialog 13)
    assertEquals(13, game().dialogType);
    shows("要覆盖记录么？");
    press(-7);
    assertEquals(18, game().state);
    assertEquals(100, Device.loadInt(52, 0));
    press(-5, -5);
    assertEquals(90, Device.loadInt(52, 0));
    confirmWhile(2);
    assertEquals(18, game().state);
    press(-7);
    assertEquals(14, game().state);
    walking();
  }

  static void save(int slot)
  {
    menu(5);
    press(-5);
    assertEquals(18, game().state);
    for (int i = 0; i < slot; i++)
      press(-2);
    press(-5);
    if (game().state == 37)
      press(-5);
    confirmWhile(2);
    walking();
  }

  /** Rest (dialog 12) to the main menu, then its load menu (mode 22) and slot `slot`. */
  static void restAndLoad(int slot)
  {
    menu(5);
    press(-2, -2, -5, -5);
    GameHarness.step(1);
    assertEquals(2, GameHarness.mode());
    load(slot);
  }

  static void load(int slot)
  {
    press(-1, -5); // main menu entry 0
    GameHarness.step(1);
    assertEquals(22, GameHarness.mode());
    for (int i = 0; i < slot; i++)
      press(-2);
    press(-5);
    GameHarness.step(1);
    assertEquals(16, GameHarness.mode());
    assertEquals(0, game().state);
  }

  /** Save and load keep the data; loading twice does not double the inventory. */
  @Test
  public void b3SilverSpentInAShopIsSavedAndRestoredAndLoadingTwiceKeepsTheInventory()
  {
    battle().silver = 200; // set, as in a1
    int pills = battle().potions[4];
    game().script.jump(6); // the consumables seller's entry
    press(-5, -5);
    confirmWhile(2);
    press(-7);
    assertEquals(150, battle().silver);
    String inventory = inventory();
    save(1);
    assertEquals(150, Device.loadInt(52, 1));
    game().script.jump(6);
    press(-5, -5);
    confirmWhile(2);
    press(-7);
    assertEquals(100, battle().silver);
    assertEquals(pills + 2, battle().potions[4]);

    restAndLoad(1);
    assertEquals(150, battle().silver);
    assertEquals(pills + 1, battle().potions[4]);
    assertEquals(inventory, inventory());
    restAndLoad(1);
    assertEquals(inventory, inventory());
  }

  /** Everything a save holds, unit by unit. */
  static String state()
  {
    GameScreen game = game();
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < 38; i++)
    {
      Unit u = game.units[i];
      s.append(i).append(": ").append(u.getX()).append(',').append(u.getY()).append(' ').append(u.active);
      if (i < 8)
        s.append(" lv").append(u.level).append(" hp").append(u.hp).append('/').append(u.maxHp).append(" mp").append(u.mp)
            .append('/').append(u.maxMp).append(" atk").append(u.getAttack()).append(" def").append(u.getDefense())
            .append(" root").append(u.getConstitution()).append(" crit").append(u.getCritical())
            .append(" eq").append(java.util.Arrays.toString(u.equipItem)).append(java.util.Arrays.toString(u.equipKind))
            .append(java.util.Arrays.toString(u.equipPlus)).append(java.util.Arrays.toString(u.equipQuality))
            .append(" arts").append(java.util.Arrays.toString(u.skillLearned)).append(java.util.Arrays.toString(u.artLevels))
            .append(u.currentArt)
            .append(" skills").append(u.skillCount).append(" look").append(u.portrait);
      s.append('\n');
    }
    BattleScreen b = game.battle;
    return s.append("leader ").append(game.leader).append(" map ").append(WorldMap.currentMap).append(" silver ").append(b.silver)
        .append(" potions ").append(java.util.Arrays.toString(b.potions)).append(" party ").append(java.util.Arrays.toString(b.party))
        .append(" items ").append(inventory()).append(" quests ").append(java.util.Arrays.toString(b.questStates))
        .append(" events ").append(java.util.Arrays.toString(b.eventFlags))
        .append(" variables ").append(java.util.Arrays.toString(game.script.variables)).toString();
  }

  /** A fresh start of the program loads a save from the main menu. */
  @Test
  public void b4AFreshStartLoadsASaveFromTheMainMenuWithEveryUnitAsSaved()
  {
    // Walk a few steps so the save is not the start position.
    GameHarness.hold(-3, 8);
    game().units[1].hp = 1; // member 1 hurt, as after a battle
    String saved = state();
    save(2);

    // The program starts again on the record store (as a new run of the phone).
    GameHarness.set(Device.class, null, "store", null);
    GameHarness.device = new Device();
    GameHarness.app = GameHarness.device.app;
    for (int i = 0; i < 20 && GameHarness.mode() != 7; i++)
      GameHarness.step(1);
    press(-6);
    GameHarness.step(40);
    press(-5);
    GameHarness.step(1);
    assertEquals(2, GameHarness.mode());
    assertNull(game().units);
    load(2);
    assertEquals(saved, state());
  }

  /** A press while a message is typing shows the whole message; the next press closes it. */
  @Test
  public void b5APressWhileAMessageTypesShowsAllOfIt()
  {
    game().script.jump(1); // the talker's entry: a dialogue, then a message
    confirmWhile(1);
    assertEquals(2, game().state);
    press(-5);
    shows("在地图上按1键可听提示。");
    assertEquals(2, game().state);
    press(-5);
    assertEquals(0, game().state);
  }
}

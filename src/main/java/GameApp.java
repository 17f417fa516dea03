/*
 * Runs a mode-driven front end: paint is called each frame and branches on the static mode, and a
 * mode requested through nextMode takes effect only when applyModeChange runs, which saves the old
 * mode in prevMode and resets the tick counters. Mode 9 loads data over several frames by calling
 * loadResources and then loadImages; that order is required because loadImages uses the screen
 * that loadResources creates. After loading, mode 7 asks about sound, mode 0 plays the title
 * animation, and mode 2 is a menu that leads to the game screen, volume, save slots, text pages or
 * a script. applyCheat and applyMenuOption increment stored counters and then change game state.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameApp
{
  /**
   * Current mode that paint branches on; it is -1 until the first applyModeChange.
   */
  private static int mode;
  /**
   * Pending mode, or -1 when none is pending. paint branches and setNextMode write it, and
   * applyModeChange consumes it.
   */
  private static int nextMode = -1;
  /**
   * Mode that was active before the last switch; modes 4, 6 and 8 use it to go back.
   */
  private static int prevMode = -1;
  /**
   * Counts paint calls within a mode and is reset on each switch. It drives the blinking prompt
   * and the menu slide-in.
   */
  private static int animTick;
  /**
   * Frame counter for the title animation; the menu branch pins it at 240.
   */
  static int modeTicks;
  /**
   * Main menu entry, kept in 0..5 by the wrapping Device.next and Device.previous calls.
   */
  private int selected;
  private GameScreen screen;
  private int spriteCount;
  private TextTable textList;
  public TextTable infoTable;
  /**
   * Page shown in mode 4, from 0 to pageCount - 1; it does not wrap.
   */
  private int scrollPos;
  /**
   * Number of 16-line pages needed for textList, rounded up in loadResources.
   */
  private int pageCount;
  private int textLength;
  /**
   * Pixel width of one CJK character in the device font, measured once when the class loads.
   */
  private static int charWidth = Device.font.stringWidth("菜");
  /**
   * Six characters plus one more plus 36 px. For example, a charWidth of 12 gives 72 + 12 + 36 =
   * 120.
   */
  private static int menuWidth = charWidth * 6 + charWidth + 26 + 10;
  /**
   * Progress of the staged load in mode 9, from 0 to 3; it also sets the width of the progress
   * bar.
   */
  private int loadStep = 0;
  static Sound confirmSound;
  static Sound battleMusic;
  private static Sound gameOverMusic;
  static Sound victorySound;
  static Sound mapMusic;
  public ResourceCache sprites;
  public ResourceCache icons;
  public ScriptEngine engine;
  public PurchasePage shop;

  public GameApp(Device device)
  {
    String[] gameNames = { "韦小宝笑传", "戏说天龙", "爆笑斗地主", "疯狂连连看", "蜀山奇侠传" };
    String[] descriptions = {
        "\u514d\u8d39(\u4e0d\u542b\u901a\u4fe1\u8d39)|\u4e0b\u8f7d\u201c\u6211\u662f\u97e6\u5c0f\u5b9d\u201d|\u6b66\u4fa0\u7231\u60c5RPG\u7684|\u4ee3\u8868\u5de8\u4f5c\uff01|\u5728\u641e\u7b11\u4e2d\u5b8c\u7f8e\u6f14\u7ece|\u7ecf\u5178\u6545\u4e8b\uff01",
        "\u514d\u8d39(\u4e0d\u542b\u901a\u4fe1\u8d39)|\u4e0b\u8f7d\u6b66\u4fa0\u5de8\u4f5c|\u300a\u620f\u8bf4\u5929\u9f99\u300b|\u4ee5\u5168\u65b0\u7684\u6a21\u5f0f|\u9707\u64bc\u4e0a\u5e02\uff01|\u50b2\u7136\u643a\u624b\u5929\u4e0b\u4e8b\uff0c|\u4e0e\u6211\u4e49\u6c14\u8d70\u6c5f\u6e56\uff01",
        "\u514d\u8d39(\u4e0d\u542b\u901a\u4fe1\u8d39)\u4e0b\u8f7d|\u201c\u7206\u7b11\u6597\u5730\u4e3b\u201d,|\u4ee5\u641e\u7b11\u4e3a\u6e38\u620f\u5b97\u65e8,|\u6076\u641e\u7684\u8868\u60c5,\u8bd9\u8c10\u7684\u5bf9\u767d|\u8ba9\u60a8\u611f\u53d7\u6597\u5730\u4e3b\u5e26\u6765|\u7684\u65e0\u7a77\u4e50\u8da3\uff01",
        "\u514d\u8d39(\u4e0d\u542b\u901a\u4fe1\u8d39)\u4e0b\u8f7d|\u201c\u75af\u72c2\u8fde\u8fde\u770b\u201d,\u5168\u65b0|\u7684\u6e38\u620f\u6a21\u5f0f\u3001\u65b0\u9896\u7684|\u6e38\u620f\u5143\u7d20\uff0c\u66f4\u52a0\u5165\u7eda\u4e3d|\u7684\u6e38\u620f\u7279\u6548\uff0c\u7ed9\u4f602009\u5e74|\u6700\u65b0\u9c9c\u7684\u6e38\u620f\u4eab\u53d7\uff01",
        "\u514d\u8d39(\u4e0d\u542b\u901a\u4fe1\u8d39)|\u4e0b\u8f7d\u201c\u8700\u5c71\u5947\u4fa0\u4f20\u201d|\u7e41\u590d\u7684\u6b66\u529f\u79d8\u7c4d|\u5f00\u653e\u5f0f\u7684\u4efb\u52a1\u7ebf\u7d22|\u6784\u9020\u6210\u4e86\u4e00\u4e2a|\u5145\u6ee1\u8270\u9669\u548c\u795e\u79d8\u7684|\u53e4\u5178\u6b66\u4fa0\u4e16\u754c\uff01" };
    String[] downloadUrls = {
        "http://csg6.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2008111300003&chargeMethod=S&feeType=F&brand=Nokia&series=N73&typeId=39",
        "http://csg6.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2009012100001&chargeMethod=S&feeType=F&brand=Nokia&series=N73&typeId=39",
        "http://csg6.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2008061200002&chargeMethod=S&feeType=F&brand=Nokia&series=N73&typeId=39",
        "http://csg6.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2009040800002&chargeMethod=S&feeType=F&brand=Nokia&series=N73&typeId=39",
        "http://csg6.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=MA2009010800002&chargeMethod=S&feeType=F&brand=Nokia&series=N73&typeId=39" };

    // Resets the shared static mode, so paint draws nothing until a mode change is applied.
    mode = -1;
    shop = new PurchasePage(this);
  }

  /**
   * Parses every data table from the 'r' cache in a fixed order. Each nextStream call takes the
   * following stream, so moving or removing a line hands the wrong stream to every parser after
   * it. The engine and screen must exist before the tables are attached to them.
   */
  public final void loadResources()
    throws IOException
  {
    new Validator().check("85 004 59428786 3");
    Device.init();
    engine = new ScriptEngine(this);
    screen = new GameScreen(this);
    ResourceCache loader = new ResourceCache('r', 0, 0);
    engine.load(loader);
    // script and battle are created before the tables below, because those tables are stored in
    // their fields.
    screen.script = new Navigator(screen);
    screen.battle = new BattleScreen(screen);
    screen.battle.itemNames = new TextTable(loader.nextStream());
    screen.battle.loadItems(loader.nextStream());
    screen.battle.consumableNames = new TextTable(loader.nextStream());
    screen.skillNames = new TextTable(loader.nextStream());
    screen.readSkills(loader.nextStream());
    screen.enemyNames = new TextTable(loader.nextStream());
    Unit.readData(loader.nextStream());
    screen.unitNames = new TextTable(loader.nextStream());
    screen.effectNames = new TextTable(loader.nextStream());
    Unit.readExtraData(loader.nextStream());
    screen.battle.loadEvents(loader.nextStream());
    BattleScreen battle = screen.battle;
    DataInputStream dis = loader.nextStream();
    // An exception while reading quest data is swallowed, so loading goes on with the next stream
    // and the later tables are still read.
    try
    {
      // Each slot stores four objectives, so the per-objective arrays hold questCount << 2 entries.
      // For example, questCount 10 gives 40 entries, and objective j of slot i sits at index 4*i +
      // j.
      battle.questCount = dis.readShort();

      // resize arrays to 4 * questCount
      battle.goalTypes = new byte[battle.questCount << 2];
      battle.goalTargets = new short[battle.questCount << 2];
      battle.goalAmounts = new byte[battle.questCount << 2];
      battle.goalProgress = new byte[battle.questCount << 2];
      battle.goalStates = new byte[battle.questCount << 2];
      battle.questStates = new int[battle.questCount];
      battle.rewardTypes = new byte[battle.questCount];
      battle.rewardValues = new short[battle.questCount];

      // read arrays: 4 entries per quest
      for (int i = 0; i < battle.questCount; i++)
      {
        for (int j = 0; j < 4; j++)
        {
          // Per quest the stream holds four goals of (byte, short, byte) and then a reward of
          // (byte, short). That is 4 × 4 + 3 = 19 bytes per quest after the leading count short.
          battle.goalTypes[(i << 2) + j] = dis.readByte();
          battle.goalTargets[(i << 2) + j] = dis.readShort();
          battle.goalAmounts[(i << 2) + j] = dis.readByte();
          // Progress always starts at zero; it is not stored in the data stream.
          battle.goalProgress[(i << 2) + j] = 0;
        }

        battle.rewardTypes[i] = dis.readByte();
        battle.rewardValues[i] = dis.readShort();
      }

      battle.resetSlots();
    }
    catch (Exception ignored)
    {
    }
    screen.questNames = new TextTable(loader.nextStream());
    screen.questInfos = new TextTable(loader.nextStream());
    WorldMap.readMapData(loader.nextStream());
    WorldMap.readMapInfo(loader.nextStream());
    screen.script.load(loader.nextStream());
    screen.dialogueText = new TextTable(loader.nextStream());
    screen.speakerNames = new TextTable(loader.nextStream());
    screen.readScenes(loader.nextStream());
    textList = new TextTable(loader.nextStream());
    textLength = textList.count;
    // Rounds up. For example, 37 lines gives 37 / 16 = 2, the remainder 5 adds a page, and the
    // result is 3 pages.
    pageCount = (textList.count / 16);
    if (textLength % 16 != 0)
      pageCount += 1;
    infoTable = new TextTable(loader.nextStream());
    screen.introTexts = new TextTable(loader.nextStream());
    screen.titleTexts = new TextTable(loader.nextStream());

    // Called after the last stream is taken. The sprite and icon caches that follow are each
    // finished right after they are built.
    loader.finish();
    sprites = new ResourceCache('p', 120, 16);
    sprites.finish();
    icons = new ResourceCache('h', 14, 2);
    icons.finish();
    // The screen shares the same sprites cache that the title and menu draw from.
    screen.images = sprites;
  }

  /**
   * Creates the sound objects and the image caches that the game screen and world map use. It
   * depends on the screen that loadResources created, so it must run after loadResources.
   */
  public final void loadImages()
    throws IOException
  {
    confirmSound = new Sound(0);
    battleMusic = new Sound(2);
    gameOverMusic = new Sound(3);
    victorySound = new Sound(4);
    mapMusic = new Sound(7);
    WorldMap.images = new ResourceCache('m', 56, 56);
    WorldMap.images.finish();
    screen.effectImages = new ResourceCache('b', 344, 344);
    screen.effectImages.finish();
    screen.mapData = new ResourceCache('d', 0, 0);
    screen.mapData.finish();
    screen.extraImages = new ResourceCache('u', 95, 95);
    screen.extraImages.finish();
    screen.sprites = new ResourceCache('s', 0, 0);
    spriteCount = 19;
    screen.frames = new ImageBank[spriteCount];
    // Builds 19 ImageBanks from sprite data entries 45 to 63; frame i takes entry i + 45. They
    // must be built before the cache is finished.
    for (int i = 0; i < spriteCount; i++)
    {
      screen.frames[i] = new ImageBank(screen.sprites.getData(i + 45), i + 45, screen);
    }
    screen.sprites.finish();
  }

  // switches to the requested mode, if any, and runs its entry actions
  public final void applyModeChange() {
    if (nextMode < 0)
      return;
    // prevMode is saved before mode is overwritten, so "back" keys return to the screen that
    // requested the change.
    prevMode = mode;
    mode = nextMode;
    nextMode = -1;
    // Zeroing the counters restarts the title animation and the menu slide-in each time those
    // modes are entered.
    animTick = 0;
    modeTicks = 0;
    switch (mode)
    {
      case 2:
        selected = 1;
        break;
      case 16:
        Device.playSound(confirmSound); break;
      case 8:
        Device.stopSound(); break;
      case 0:
        Device.playSound(confirmSound); break;
      case 4:
        scrollPos = 0; break;
      case 22:
        screen.cursor = 0; break;
      case 3:
    }
  }

  /**
   * Draws the text four times, shifted one pixel left, right, up and down, in the outline colour,
   * then once unshifted in the main colour. Drawing the main colour last keeps it on top.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
    g.setColor(outlineColor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.drawString(text, x, y - 1, anchor);

    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Lets other classes request a mode; it does not take effect until the next applyModeChange.
   */
  public static void setNextMode(int newMode)
  {
    nextMode = newMode;
  }

  /**
   * Draws a soft-key label anchored TOP|LEFT (20) at (19, 301). A colour of -1 switches to
   * outlined text in fixed colours, and the colour argument is then not used for the text.
   */
  public static void drawLeftLabel(String text, int color)
  {
    Device.screen.setColor(color);
    if (color == -1)
    {
      drawOutlinedText(Device.screen, text, 19, 301, 16776192, 9062144, 20);
      return;
    }

    Device.screen.drawString(text, 19, 301, 20);
  }

  /**
   * Right-hand counterpart of drawLeftLabel, anchored TOP|RIGHT (24) so the text ends at x 221.
   */
  public static void drawRightLabel(String text, int color)
  {
    Device.screen.setColor(color);
    if (color == -1)
    {
      drawOutlinedText(Device.screen, text, 221, 301, 15725910, 16087709, 24);
      return;
    }

    Device.screen.drawString(text, 221, 301, 24);
  }

  public final void paint(Graphics graphics)
  {
    // While the script engine reports active, it paints the whole frame and no mode runs.
    if (ScriptEngine.active > 0)
    {
      engine.paint(graphics);
      return;
    }

    switch (mode)
    {
      case 0:
        // title screen: pieces slide in frame by frame
        if ((Device.key != Device.NO_KEY) && (mode != 2) && (modeTicks >= 30))
          nextMode = 2;
        // t is the count before the increment, so the first frame has t = 0 and only the black
        // fill is drawn.
        int t = ++modeTicks - 1;
        if (t < 0)
          break;
        Device.fillScreen(0);

        // Each stage lasts two frames. Pieces enter from off-screen and then settle: image 10
        // moves from x -79 to 0, image 11 from 153 to 83, image 4 from -117 to 0, and image 5 from
        // 152 to 68.
        if ((t >= 1) && (t <= 2))
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
        if ((t >= 3) && (t <= 4))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(10), -79, 95, 20);
        }
        if ((t >= 5) && (t <= 6))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
        }
        if ((t >= 7) && (t <= 8))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 153, 84, 20);
        }
        if ((t >= 9) && (t <= 10))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 153, 84, 20);
        }
        if ((t >= 11) && (t <= 12))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 83, 84, 20);
        }
        if ((t >= 13) && (t <= 14))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 83, 84, 20);
          graphics.drawImage(sprites.getImage(4), -117, 219, 20);
        }
        if ((t >= 15) && (t <= 16))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 83, 84, 20);
          graphics.drawImage(sprites.getImage(4), 0, 219, 20);
        }
        if ((t >= 17) && (t <= 18))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 83, 84, 20);
          graphics.drawImage(sprites.getImage(4), 0, 219, 20);
          graphics.drawImage(sprites.getImage(5), 152, 282, 20);
        }
        if ((t >= 19) && (t <= 20))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 83, 84, 20);
          graphics.drawImage(sprites.getImage(4), 0, 219, 20);
          graphics.drawImage(sprites.getImage(5), 68, 282, 20);
        }
        // From t 21 the piece at y 29 steps through images 6, 7, 8, 9 and 12, then stays on image
        // 13 from t 31.
        if ((t >= 21) && (t <= 22))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(6), 0, 29, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 83, 84, 20);
          graphics.drawImage(sprites.getImage(4), 0, 219, 20);
          graphics.drawImage(sprites.getImage(5), 68, 282, 20);
        }
        if ((t >= 23) && (t <= 24))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(7), 0, 29, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 83, 84, 20);
          graphics.drawImage(sprites.getImage(4), 0, 219, 20);
          graphics.drawImage(sprites.getImage(5), 68, 282, 20);
        }
        if ((t >= 25) && (t <= 26))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(8), 0, 29, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 83, 84, 20);
          graphics.drawImage(sprites.getImage(4), 0, 219, 20);
          graphics.drawImage(sprites.getImage(5), 68, 282, 20);
        }
        if ((t >= 27) && (t <= 28))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(9), 0, 29, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 83, 84, 20);
          graphics.drawImage(sprites.getImage(4), 0, 219, 20);
          graphics.drawImage(sprites.getImage(5), 68, 282, 20);
        }
        if ((t >= 29) && (t <= 30))
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(12), 0, 29, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 83, 84, 20);
          graphics.drawImage(sprites.getImage(4), 0, 219, 20);
          graphics.drawImage(sprites.getImage(5), 68, 282, 20);
        }
        if (t >= 31)
        {
          graphics.drawImage(sprites.getImage(3), 0, 0, 20);
          graphics.drawImage(sprites.getImage(13), 0, 29, 20);
          graphics.drawImage(sprites.getImage(10), 0, 95, 20);
          graphics.drawImage(sprites.getImage(11), 83, 84, 20);
          graphics.drawImage(sprites.getImage(4), 0, 219, 20);
          graphics.drawImage(sprites.getImage(5), 68, 282, 20);
        }
        // blinking "press any key" prompt
        if ((mode != 2) && ((animTick & 0x7) < 4) && (modeTicks >= 30))
          drawOutlinedText(graphics, "按任意键开始", 120, 284, 16777215, 0, 17);
        animTick += 1;
        return;
      case 1:
      case 3:
      case 5:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      default:
        return;
      case 2:
        modeTicks = 240;

        graphics.drawImage(icons.getImage(4), 120, 0, 17);
        animTick++;
        int command = -1;
        // The three confirm codes take the current entry as a command. The other two pairs step
        // the selection forward or back, wrapping over six entries.
        switch (Device.key)
        {
          case -6:
          case -5:
          case 53:
            command = selected;
            break;
          case -2:
          case 56:
            selected = Device.next(selected, 6, true);
            break;
          case -1:
          case 50:
            selected = Device.previous(selected, 6, true);
            break;
        }
        // Commands 0 to 3 only set nextMode here, then reach the default branch of the next
        // switch, so the menu is still drawn this frame. Commands 4 and 5 start a script and
        // return without drawing.
        switch (command)
        {
          case 1:
            nextMode = 16;
            screen.setState(17);
            break;
          case 2:
            nextMode = 8; break;
          case 0:
            nextMode = 22; break;
          case 3:
            nextMode = 4; break;
          case 5:
            EventState.index = 0;
            engine.entry = 262;
            ScriptEngine.start(17413);
            return;
        }
        switch (command)
        {
          case 4:
            EventState.index = 0;
            engine.entry = 6;
            ScriptEngine.start(17413);
            return;
          case 6:
            return;
          default:
            // main menu: previous, current and next entry
            int rowEntry = 0;
            int m1;
            // Java's remainder keeps the sign, so selected 0 gives -1, which is corrected to 5.
            if ((m1 = (selected - 1) % 6) < 0)
              m1 += 6;
            int m0 = selected % 6;
            int p1 = (selected + 1) % 6;
            // Row spacing grows by 3 px per frame and reaches 28 once animTick is 8. For example,
            // frame 4 gives 12.
            int cellH = animTick < 8 ? 3 * animTick : 28;
            for (int row = 0; row < 3; row++)
            {
              // Rows spread out from y 244: with spacing 28 they sit at 216, 244 and 272, each
              // drawn centred 14 px lower.
              int y = 244 + (-1 + row) * cellH;
              rowEntry = 0;
              switch (row)
              {
                case 0:
                  rowEntry = m1;
                  break;
                case 1:
                  rowEntry = m0;
                  break;
                case 2:
                  rowEntry = p1;
                  break;
              }
              // The selected entry uses images 75 + entry and its neighbours use 68 + entry.
              if (row == 1)
                graphics.drawImage(sprites.getImage(75 + rowEntry), 120, y + 14, 3);
              else
                graphics.drawImage(sprites.getImage(68 + rowEntry), 120, y + 14, 3);
            }
            return;
        }
      case 4:
        // Code -7 goes back to the previous mode. The page keys do not wrap, so scrollPos stays
        // within 0..pageCount - 1.
        switch (Device.key)
        {
          case -7:
            nextMode = prevMode; break;
          case -4:
          case 54:
            scrollPos = Device.next(scrollPos, pageCount, false);
            break;
          case -3:
          case 52:
            scrollPos = Device.previous(scrollPos, pageCount, false);
        }
        screen.drawBox(graphics, 0, 0, 240, 320);
        graphics.setColor(16777215);
        // Left and right arrows appear only when there is a page on that side.
        if (scrollPos > 0) {
          graphics.drawLine(6, 160, 6, 154);
          graphics.drawLine(5, 160, 2, 157);
          graphics.drawLine(2, 157, 5, 154);
        }
        if (scrollPos < pageCount - 1) {
          graphics.drawLine(233, 160, 233, 154);
          graphics.drawLine(234, 160, 237, 157);
          graphics.drawLine(237, 157, 234, 154);
        }
        int lineY = 7;
        int line = scrollPos << 4;
        for (int row = 0; row < 16; row++)
          if (line < textLength)
          {
            graphics.drawString(textList.get(line), 10, lineY, 20);
            line++;
            lineY += 18;
          }

        // The page label is 1-based, for example "- 1/3 -".
        graphics.drawString("- ".concat(String.valueOf(1 + scrollPos)).concat("/").concat(String.valueOf(pageCount)).concat(" -"), 120, 302, 17);

        drawRightLabel("返回", 16517658);
        break;
      case 6:
        // Code -7 goes to the menu, and the confirm codes go back to the mode that was paused.
        switch (Device.key)
        {
          case -7:
            nextMode = 2; break;
          case -6:
          case -5:
          case 53:
            nextMode = prevMode;
        }
        graphics.setColor(14932401);
        graphics.fillRect(0, 142, 240, 20);
        graphics.fillRect(0, 299, 240, 20);
        graphics.setColor(-1);
        graphics.drawString("暂        停", 120, 143, 17);
        drawLeftLabel("继续", 16517658);
        drawRightLabel("退出", 16517658);
        break;
      case 7:
        Device.fillScreen(1053232);
        // Code -7 sets volume 0 and confirm sets 80. Both go on to the title.
        switch (Device.key)
        {
          case -7:
            Device.volume = 0;
            nextMode = 0; break;
          case -6:
          case -5:
          case 53:
            Device.volume = 80;
            nextMode = 0;
        }
        screen.battle.drawPanel(graphics, 0, 142, 240, 38, false);
        graphics.setColor(16777215);
        graphics.drawString("要打开音效吗?", 120, 152, 17);
        drawOutlinedText(graphics, "打开", 2, 317, 16170857, 9062144, 36);
        drawOutlinedText(graphics, "关闭", 237, 317, 16170857, 9062144, 40);
        break;
      case 8:
        drawVolumeMenu(graphics);
        return;
      case 9:
        // loads resources in steps so the progress bar can be drawn
        Device.fillScreen(1053232);
        graphics.setColor(65280);
        graphics.drawString("载入中......", 120, 244, 17);
        // One step runs per paint so the progress bar is redrawn between steps. The streams are
        // read by loadResources, in the loader's stream sequence.
        try {
          // If a load step throws, loadStep is not advanced, so the same step runs again on the
          // next paint.
          switch (loadStep) {
            case 0:
              loadStep += 1; break;
            case 1:
              loadResources();
              loadStep += 1;
              break;
            case 2:
              loadImages();
              loadStep += 1;
              break;
            case 3:
              // Step 3 requests mode 7 on each paint until applyModeChange switches to it.
              nextMode = 7;
              break;
          }
        } catch (Exception ignored) {
        }
        graphics.setColor(-1);
        graphics.fillRect(75, 279, 92, 9);
        graphics.setColor(1053232);
        // The bar is 90 px at loadStep 3. For example, loadStep 2 fills 90*2/3 = 60 px.
        graphics.fillRect(76, 280, 90 * loadStep / 3, 7);
        break;
      case 16:
        // The game screen advances its state before painting each frame.
        screen.onTick();
        screen.paint(graphics);
        return;
      case 22:
        // Draws the save slots and advances the screen's frame counter for their animation.
        screen.paintSaveSlots(graphics, false);
        screen.frame += 1;
        return;
    }
  }

  /**
   * Shared by mode 8 and the game screen. When called outside mode 8, confirm sends the screen to
   * state 14 instead of changing mode.
   */
  public final void drawVolumeMenu(Graphics graphics)
  {
    if (mode == 8)
      Device.fillScreen(1053232);
    screen.battle.drawPanel(graphics, 0, 124, 240, 71, false);
    // Volume moves in steps of 16 from 0 to 80, which gives 6 levels. The strip row is 15 ×
    // (volume / 16): for example, volume 48 draws the 15 px row at y 45.
    Device.drawRegion(sprites.getImage(106), 105, 144, 0, 15 * (Device.volume / 16), 29, 15);
    graphics.drawImage(sprites.getImage(102), 97, 150, 24);
    graphics.drawImage(sprites.getImage(103), 142, 150, 20);
    drawOutlinedText(graphics, "确定", 2, 317, 16170857, 9062144, 36);
    switch (Device.key)
    {
      case -6:
      case -5:
      case 53:
        if (mode == 8)
          nextMode = prevMode;
        else
          screen.setState(14);
        Device.playSound(confirmSound);
        break;
      case -4:
      case 54:
        // Values past the ends are clamped to 80 or 0.
        Device.volume += 16;
        if (Device.volume > 80)
        {
          Device.volume = 80;
          return;
        }
        break;
      case -3:
      case 52:
        Device.volume -= 16;
        if (Device.volume < 0)
        {
          Device.volume = 0;
          return;
        }
        break;
    }
  }

  public final void applyCheat(int cheat)
  {
    // Increments the counter stored at key 180644 index 0 and the per-cheat counter at key 180772
    // index cheat. saveCounters at the end persists them.
    Device.saveInt(Device.loadInt(180644, 0) + 1, 180644, 0);
    Device.saveInt(Device.loadInt(180772, cheat) + 1, 180772, cheat);
    switch (cheat)
    {
      case 1:
        screen.script.activate();
        break;
      case 3:
        screen.showMessage("得到三千两白银", 1);
        screen.battle.silver += 3000;
        break;
      case 5:
        screen.showMessage("现在按9能驾车了!", 2);
        break;
      case 6:
        // Levels up each of the eight units whose party flag is 1.
        for (int member = 0; member < 8; member++)
        {
          if (screen.battle.party[member] != 1)
            continue;
          screen.units[member].levelUp();
        }
        screen.showMessage("全员升一级!", 2);
        break;
      case 8:
        BattleScreen battle = screen.battle;
        // Adds 3 to the last potion entry only while that entry is below 99.
        if (battle.potions[battle.potions.length - 1] < 99)
          battle.potions[battle.potions.length - 1] += 3;
        battle.inBattle = false;
        battle.setupTeam();
        // Copies current HP and MP into the team slots flagged as heroes with a valid id.
        for (int slot = 0; slot < 5; slot++)
        {
          int hero = battle.teamIds[slot];
          if ((battle.teamIsHero[slot] != 1) || (hero < 0))
            continue;
          battle.teamHp[slot] = battle.game.units[hero].hp;
          battle.teamMp[slot] = battle.game.units[hero].mp;
        }
        // Drops each living enemy to 1 HP, then switches the battle to mode 4.
        for (int slot = 0; slot < 5; slot++)
        {
          if (battle.enemyHp[slot] > 0)
            battle.enemyHp[slot] = 1;
        }
        battle.setMode(4);
        break;
      case 4:
        screen.showMessage("经验加倍,金钱加四倍，掉宝几率四倍!", 2);
        break;
      case 7:
        screen.script.activate();
    }
    Device.saveCounters();
  }

  public final void applyMenuOption(int option) {
    // Increments the counter at key 180708 index 0 and calls ScriptEngine.start(0) before applying
    // the option. The counter is persisted by saveCounters at the end.
    Device.saveInt(Device.loadInt(180708, 0) + 1, 180708, 0);
    ScriptEngine.start(0);
    switch (option)
    {
      case 8:
        // Option 8 sets screen state 20 and switches to the game-over music.
        screen.setState(20);
        Device.changeSound(gameOverMusic);
        break;
      case 3:
        screen.setState(0);
        break;
      case 7:
        screen.script.activate();
        break;
      case 1:
        screen.script.deactivate();
        break;
    }
    Device.saveCounters();
  }
}

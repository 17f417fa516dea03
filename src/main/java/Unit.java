import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One character: a party member (units 0 to 7) or a figure standing on the map (24 to 37). The
 * static tables hold the per-kind data read by readData and the combat-skill data read by
 * readExtraData.
 */
public final class Unit
{
  public static byte[] baseLevel;
  public static byte[] portraitIds;
  public static byte[] spriteSize;
  public static byte[] magicKind;
  public static byte[] attackEffect;
  public static byte[] attackArea;
  public static byte[] critRates;
  public static byte[] dropGroup;
  public static byte[] potionDrop;
  public static int[] typeMask;
  public static byte[] skillTarget;
  public static byte[] skillCost;
  public static byte[] skillAction;
  public static byte[] effectSlot;
  public static byte[] effectKind;
  public static byte[] attackRatio;
  public static byte[] defenseRatio;

  // Per kind: value at level L is base + growth * L (hp, mp, attack, defense, root), expBase + 3 * L
  // and silverBase + L.
  private static byte[] hpBase, hpGrowth, mpBase, mpGrowth, atkBase, atkGrowth, defBase, defGrowth;
  private static byte[] rootBase, rootGrowth, expBase, silverBase;
  // Starting combat skills per kind.
  private static byte[][] startSkills;

  // 'm' image of appearance a is 16 + a; the vehicle is 54. ImageBank game.frames[5] is the vehicle.
  static final int SPRITE_BASE = 16;
  static final int VEHICLE = 54;

  GameScreen game;
  public int index;
  public boolean active;
  public int[] path = new int[30];
  public int pathLength;
  public int level;
  public int hp;
  public int mp;
  public int maxHp;
  public int maxMp;
  public int exp;
  public int status;
  public byte[] skills = new byte[30];
  public int skillCount;
  public byte[] skillLearned = new byte[6];
  public short[] artLevels = new short[6];
  public short currentArt = -1;
  public short[] equipItem = new short[6];
  public short[] equipKind = new short[6];
  public short[] equipPlus = new short[6];
  public short[] equipQuality = new short[6];
  public int portrait = -1;
  public int facing;
  public byte action;
  public ImageBank anim;

  private int kind;
  private int x;
  private int y;
  private int frame;
  private int steps;

  public Unit(GameScreen game)
  {
    this.game = game;
  }

  /**
   * Stream 7: byte kind count K; then K bytes each of baseLevel, spriteSize, magicKind,
   * attackEffect, attackArea, critRates, dropGroup, potionDrop, hpBase, hpGrowth, mpBase, mpGrowth,
   * atkBase, atkGrowth, defBase, defGrowth, rootBase, rootGrowth, expBase, silverBase; K shorts
   * typeMask; per kind a byte count and that many starting skill ids; byte appearance count A and A
   * bytes portraitIds.
   */
  public static void readData(DataInputStream stream) throws IOException
  {
    int count = stream.readByte();
    baseLevel = table(stream, count);
    spriteSize = table(stream, count);
    magicKind = table(stream, count);
    attackEffect = table(stream, count);
    attackArea = table(stream, count);
    critRates = table(stream, count);
    dropGroup = table(stream, count);
    potionDrop = table(stream, count);
    hpBase = table(stream, count);
    hpGrowth = table(stream, count);
    mpBase = table(stream, count);
    mpGrowth = table(stream, count);
    atkBase = table(stream, count);
    atkGrowth = table(stream, count);
    defBase = table(stream, count);
    defGrowth = table(stream, count);
    rootBase = table(stream, count);
    rootGrowth = table(stream, count);
    expBase = table(stream, count);
    silverBase = table(stream, count);
    typeMask = new int[count];
    for (int i = 0; i < count; i++)
      typeMask[i] = stream.readShort();
    startSkills = new byte[count][];
    for (int i = 0; i < count; i++)
      startSkills[i] = table(stream, stream.readByte());
    portraitIds = table(stream, stream.readByte());
  }

  /**
   * Stream 10: byte skill count S; then S bytes each of skillTarget, skillCost, skillAction,
   * effectSlot, effectKind, attackRatio, defenseRatio.
   */
  public static void readExtraData(DataInputStream stream) throws IOException
  {
    int count = stream.readByte();
    skillTarget = table(stream, count);
    skillCost = table(stream, count);
    skillAction = table(stream, count);
    effectSlot = table(stream, count);
    effectKind = table(stream, count);
    attackRatio = table(stream, count);
    defenseRatio = table(stream, count);
  }

  private static byte[] table(DataInputStream stream, int count) throws IOException
  {
    byte[] values = new byte[count];
    stream.readFully(values);
    return values;
  }

  public static int maxHpOf(int kind, int level) { return hpBase[kind] + hpGrowth[kind] * level; }
  public static int maxMpOf(int kind, int level) { return mpBase[kind] + mpGrowth[kind] * level; }
  public static int attackOf(int kind, int level) { return atkBase[kind] + atkGrowth[kind] * level; }
  public static int defenseOf(int kind, int level) { return defBase[kind] + defGrowth[kind] * level; }
  public static int rootOf(int kind, int level) { return rootBase[kind] + rootGrowth[kind] * level; }
  public static int expOf(int kind, int level) { return expBase[kind] + 3 * level; }
  public static int silverOf(int kind, int level) { return silverBase[kind] + level; }

  /**
   * Sets up party member `member`: its kind, appearance, level, starting combat skills (empty slots
   * -1) and full HP and MP.
   */
  public void load(int member, boolean hero)
  {
    kind = member;
    level = baseLevel[member];
    for (int i = 0; i < skills.length; i++)
      skills[i] = -1;
    byte[] known = startSkills[member];
    for (skillCount = 0; skillCount < known.length; skillCount++)
      skills[skillCount] = known[skillCount];
    setAppearance(member, true);
    maxHp = hp = computeMaxHp();
    maxMp = mp = computeMaxMp();
  }

  // Equipment adds nothing to HP and MP: the item HP/MP tables are private to BattleScreen.
  public int computeMaxHp() { return maxHpOf(kind, level); }
  public int computeMaxMp() { return maxMpOf(kind, level); }

  /** Equipment bonuses follow BattleScreen.drawItemDetail: a stat > 0 gains plus + 2 * quality + itemLevel. */
  private int bonus(short[] base, byte[] smallBase)
  {
    int sum = 0;
    for (int slot = 0; slot < 6; slot++)
    {
      int item = equipItem[slot];
      if (item < 0)
        continue;
      int value = base != null ? base[item] : smallBase[item];
      if (value > 0)
        value += equipPlus[slot] + (equipQuality[slot] << 1) + BattleScreen.itemLevel[item];
      sum += value;
    }
    return sum;
  }

  public int getAttack() { return attackOf(kind, level) + bonus(BattleScreen.baseAtk, null); }
  public int getDefense() { return defenseOf(kind, level) + bonus(BattleScreen.baseDef, null); }
  public int getConstitution() { return rootOf(kind, level) + bonus(null, BattleScreen.baseRoot); }

  public int getCritical()
  {
    int crit = critRates[kind];
    for (int slot = 0; slot < 6; slot++)
    {
      int item = equipItem[slot];
      int value;
      if (item >= 0 && (value = BattleScreen.baseCrit[item]) > 0)
        crit += Math.min(80, value + equipQuality[slot] + BattleScreen.itemLevel[item] / 2);
    }
    return crit;
  }

  public void levelUp()
  {
    level++;
    maxHp = hp = computeMaxHp();
    maxMp = mp = computeMaxMp();
  }

  /** Appearance `id`; heroes (units 0..7) take their party animation, figures none. */
  public void setAppearance(int id, boolean hero)
  {
    portrait = id;
    if (hero)
    {
      kind = index;
      if (game != null && game.frames != null)
        anim = game.frames[19 - spriteSize[kind]];
    }
  }

  /** After a save is loaded: party maximums from the loaded levels, the leader on foot and active. */
  public void refresh()
  {
    for (int i = 0; i < 8; i++)
    {
      Unit member = game.units[i];
      member.maxHp = member.computeMaxHp();
      member.maxMp = member.computeMaxMp();
    }
    if (game.driving)
      dismount();
    active = true;
    setAction((byte) 0);
  }

  public int getX() { return x; }
  public int getY() { return y; }
  public void setX(int x) { this.x = x; }
  public void setY(int y) { this.y = y; }
  public int getFrame() { return frame; }
  public void setFrame(int frame) { this.frame = frame; }
  public int getSteps() { return steps; }
  public void setSteps(int steps) { this.steps = steps; }

  /**
   * Moves up to speed px in direction 0 up, 1 right, 2 down, 3 left, stopping at walls and
   * figures. The walking leader in state 0 reports a figure it walks into, or a trigger tile it
   * steps onto, to the map, which fires it in update.
   */
  public void move(int direction, int speed)
  {
    facing = direction;
    action = 1;
    WorldMap map = game.map;
    boolean walker = index == game.leader && game.state == 0;
    int dx = direction == 1 ? 1 : direction == 3 ? -1 : 0;
    int dy = direction == 2 ? 1 : direction == 0 ? -1 : 0;
    int tile = map.tileAt(x, y);
    for (int i = 0; i < speed; i++)
    {
      int hit = map.hit(x + dx, y + dy, this);
      if (hit != -1)
      {
        if (hit >= 0 && walker)
          map.pending = hit;
        break;
      }
      x += dx;
      y += dy;
    }
    steps = (steps + 1) % 100;
    frame = steps >> 1 & 3;
    if (walker && map.tileAt(x, y) != tile)
      map.stepOn(x, y);
  }

  public void setAction(byte action)
  {
    this.action = action;
    if (anim != null)
      anim.frame = 0;
  }

  public void mount()
  {
    game.driving = true;
    if (game.frames != null)
      anim = game.frames[5];
  }

  public void dismount()
  {
    game.driving = false;
    setAppearance(portrait, true);
  }

  /** In battle: the animation with its bottom centre at (x, y). */
  public void draw(Graphics g, int x, int y)
  {
    if (anim != null)
      anim.draw(g, x, y, false, true);
  }

  /** On the map at screen position (x, y) of its 16×16 footprint. */
  void drawOnMap(Graphics g, int x, int y)
  {
    int id = index < 8 && game.driving ? VEHICLE : SPRITE_BASE + portrait;
    Image image = WorldMap.images == null || portrait < 0 ? null : WorldMap.images.getImage(id);
    if (image != null)
      g.drawImage(image, x + 8, y + 16, 33);
    else
    {
      g.setColor(0xc04040);
      g.fillRect(x, y - 8, 16, 24);
    }
  }
}

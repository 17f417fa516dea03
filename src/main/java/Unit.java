import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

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

  public Unit(GameScreen game)
  {
    this.game = game;
  }

  public static void readData(DataInputStream stream) throws IOException {}
  public static void readExtraData(DataInputStream stream) throws IOException {}
  public static int maxHpOf(int kind, int level) { return 1; }
  public static int maxMpOf(int kind, int level) { return 0; }
  public static int attackOf(int kind, int level) { return 0; }
  public static int defenseOf(int kind, int level) { return 0; }
  public static int rootOf(int kind, int level) { return 0; }
  public static int expOf(int kind, int level) { return 0; }
  public static int silverOf(int kind, int level) { return 0; }

  public void load(int member, boolean hero) {}
  public int computeMaxHp() { return 1; }
  public int computeMaxMp() { return 0; }
  public int getAttack() { return 0; }
  public int getDefense() { return 0; }
  public int getConstitution() { return 0; }
  public int getCritical() { return 0; }
  public void levelUp() {}
  public void equip(int id, boolean hero) {}
  public void refresh() {}
  public int getX() { return 0; }
  public int getY() { return 0; }
  public void setX(int x) {}
  public void setY(int y) {}
  public int getFrame() { return 0; }
  public void setFrame(int frame) {}
  public int getSteps() { return 0; }
  public void setSteps(int steps) {}
  public void move(int direction, int speed) {}
  public void setAction(byte action) { this.action = action; }
  public void mount() {}
  public void dismount() {}
  public void draw(Graphics g, int x, int y) {}
}

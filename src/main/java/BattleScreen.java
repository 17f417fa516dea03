import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen
{
    GameScreen game;
    private int mapCount;
    public byte[] mapEventCounts;
    public short[] mapEventStart;
    public byte[] eventData;
    public byte[] eventFlags;
    public int silver;
    private short eventCount = 0;
    public int questCount;
    public byte[] goalTypes;
    public short[] goalTargets;
    public byte[] goalAmounts;
    public byte[] goalProgress;
    public byte[] goalStates;
    public int[] questStates;
    public byte[] rewardTypes;
    public short[] rewardValues;
    public StringBuffer[] questMessages;
    public StringBuffer questList;
    public int questListTop;
    public int questListSize;
    public int questListMode;
    public int questPages;
    public int questCursor = 0;
    String caption;
    public TextTable itemNames;
    public TextTable consumableNames;
    private int itemCount;
    public int potionCount;
    public static short[] baseAtk;
    public static short[] baseDef;
    private static short[] baseHp;
    private static short[] baseMp;
    private static short[] baseSpeed;
    public static byte[] baseCrit;
    public static byte[] baseRoot;
    public static byte[] itemRank;
    public static byte[] itemLevel;
    private static byte[] itemType;
    private static short[] potionHp;
    private static short[] potionMp;
    public static short[] potionValue;
    private static byte[] potionArea;
    public static byte[] potionFlags;
    private static byte[] potionType;
    private int questItemStart = -1;
    private boolean heroTurn;
    private byte[] enemyIds;
    public int[] enemyHp;
    private byte[] enemyLevels;
    private byte[] enemyStates;
    private boolean[] enemyActed;
    public byte[] party;
    public byte[] team;
    public byte[] allies;
    public byte[] teamIds;
    public int[] teamHp;
    public int[] teamMp;
    private byte[] teamStates;
    public byte[] teamIsHero;
    private boolean[] teamActed;
    public int mapEnemy = -1;
    private int[] teamExp;
    private byte[] oldLevels;
    private byte[] newLevels;
    private int rewardSilver;
    private int dropItem;
    private int dropLevel;
    private int dropQuality;
    private int dropPotion;
    private int questDrop;
    private int mainEnemy = 0;
    int levelCapped = 0;
    public boolean loseAllowed = false;
    public boolean inBattle;
    private StringBuffer dropCandidates = new StringBuffer();
    private StringBuffer battleLog = new StringBuffer();
    // Triples of (kind, slot, y) sorted by y so that lower sprites are drawn last
    private StringBuffer drawOrder;
    boolean showingDialog = false;
    private int activeMember = 0;
    private int casterMember = 0;
    private int enemyTarget = 0;
    private int cursorMember = 0;
    private byte[] memberSelected;
    private int menuIndex = 0;
    private int mode = 0;
    public int tick = 0;
    private int animStep = 0;
    private int hpAnim = 0;
    private int mpAnim = 0;
    private int[] enemyDamage;
    private int[] teamDamage;
    private int[] hpGainPrev;
    private int[] hpGain;
    private int[] mpGainPrev;
    private int[] mpGain;
    private int targetEnemy = 0;
    private int actingEnemy = 0;
    private boolean targetAll = false;
    private int previousMode;
    private short[] enemyX = {45, 63, 63, 27, 27};
    private short[] enemyY = {187, 157, 217, 157, 217};
    private short[] teamX = {180, 198, 198, 162, 162};
    private short[] teamY = {187, 157, 217, 157, 217};
    private StringBuffer message;
    private int rewardPage;
    private boolean rewardDone;
    public boolean effectPlaying = false;
    private int skillId = -1;
    private int effectIndex = 0;
    public int skillCursor = 0;
    public StringBuffer listItems = new StringBuffer();
    public int[] itemMasks = {31, 32, 64, 128, 256, 512};
    public int markedIndex;
    public int selectedSlot;
    public int selectedItem;
    // Four chars per entry: item id, item type, level, quality
    public StringBuffer inventory;
    public int upgradeCost = 0;
    int upgradeItem = 0;
    public int potionCursor = 0;
    public byte[] potions;
    private int potionId = 0;
    private int shopCursor;
    private String qualityNames = "\u666e\u901a\u4f18\u79c0\u7cbe\u826f\u5353\u8d8a\u5929\u5668";
    int weather = 0;
    int particleCount;
    int[] particleX;
    int[] particleY;
    int[] particleKind;

    public BattleScreen(GameScreen game)
    {
        this.game = game;
        this.drawOrder = new StringBuffer();
        this.enemyIds = new byte[5];
        this.enemyHp = new int[5];
        this.enemyLevels = new byte[5];
        this.enemyStates = new byte[5];
        this.enemyDamage = new int[5];
        this.hpGainPrev = new int[5];
        this.mpGainPrev = new int[5];
        this.enemyActed = new boolean[5];
        this.teamIds = new byte[5];
        this.teamHp = new int[5];
        this.teamMp = new int[5];
        this.teamStates = new byte[5];
        this.teamIsHero = new byte[5];
        this.teamDamage = new int[5];
        this.hpGain = new int[5];
        this.mpGain = new int[5];
        this.teamActed = new boolean[5];
        this.memberSelected = new byte[5];
        this.party = new byte[8];
        this.team = new byte[8];
        this.allies = new byte[4];
        this.message = new StringBuffer();
        this.listItems = new StringBuffer();
        this.questList = new StringBuffer();
        this.questMessages = new StringBuffer[4];

        for (int i = 0; i < 4; i++)
        {
            this.questMessages[i] = new StringBuffer();
        }
    }

    public final void loadEvents(DataInputStream stream)
    {
        try
        {
            this.mapCount = stream.readByte();
            this.mapEventCounts = new byte[this.mapCount];
            this.mapEventStart = new short[this.mapCount];

            for (int i = 0; i < this.mapCount; i++)
            {
                this.mapEventCounts[i] = stream.readByte();
                this.mapEventStart[i] = this.eventCount;
                this.eventCount += this.mapEventCounts[i];
            }

            this.resetEventFlags();
            this.eventData = new byte[this.eventCount << 1];
            stream.read(this.eventData);
        }
        catch (Exception e)
        {
        }
    }

    public final void resetEventFlags()
    {
        this.eventFlags = null;
        this.eventFlags = new byte[this.eventCount];

        for (int i = 0; i < this.eventCount; i++)
        {
            this.eventFlags[i] = 1;
        }
    }

    public final void applyReward(int quest)
    {
        short value = this.rewardValues[quest];

        switch (this.rewardTypes[quest])
        {
            case 0:
                this.silver += value;
                this.game.showMessage(new StringBuffer().append("\u5956\u52b1\u94f6\u5b50").append(value).append("\u4e24").toString(), 1);
                break;

            case 1:
                this.game.showReward(0, value, 5, 1);
                break;

            case 2:
                this.game.units[0].exp += value;
                this.game.showMessage(new StringBuffer().append("\u5956\u52b1\u7ecf\u9a8c").append(value).toString(), 1);
                break;

            case 3:
                for (int i = 0; i < 30; i++)
                {
                    if (this.game.units[0].skills[i] < 0)
                    {
                        this.game.units[0].skills[i] = (byte) value;
                        this.game.units[0].skillCount++;
                        break;
                    }
                }

                this.game.showMessage(new StringBuffer().append("\u5b66\u4f1a").append(this.game.effectNames.get(value)).toString(), 1);
                break;

            case 4:
                this.game.script.resume();
                break;

            case 6:
                if (value < 6)
                {
                    for (int i = 0; i < 8; i++)
                    {
                        if (this.party[i] > 0)
                        {
                            this.game.units[i].skillLearned[value] = 1;
                            this.game.units[i].artLevels[value] = 0;

                            if (this.game.units[i].currentArt < 0)
                            {
                                this.game.units[i].currentArt = value;
                            }
                        }
                    }
                }

                this.game.showMessage(new StringBuffer().append("\u5b66\u4f1a\u5185\u529f:").append(this.game.skillNames.get(value)).toString(), 1);
                break;

            default:
                break;
        }

        this.questStates[quest] = 4;
    }

    public final void clearLogs()
    {
        for (int i = 0; i < 4; i++)
        {
            this.questMessages[i].delete(0, this.questMessages[i].length());
        }
    }

    public final void checkQuestProgress(int goalType, int target)
    {
        int line = 0;

        for (int i = 0; i < 4; i++)
        {
            if (this.questMessages[i].length() > 0)
            {
                line++;
            }
        }

        for (int quest = 0; quest < this.questCount; quest++)
        {
            if (this.questStates[quest] == 1)
            {
                for (int goal = 0; goal < 4; goal++)
                {
                    int slot = (quest << 2) + goal;

                    if (this.goalTypes[slot] == goalType && this.goalTargets[slot] == target)
                    {
                        byte oldState = this.goalStates[slot];

                        if (goalType != 1 && goalType != 0)
                        {
                            if (goalType == 2)
                            {
                                this.goalProgress[slot]++;

                                if (this.goalProgress[slot] >= this.goalAmounts[slot])
                                {
                                    this.goalStates[slot] = 2;
                                }
                            }
                        }
                        else
                        {
                            this.goalProgress[slot]++;

                            if (this.goalProgress[slot] >= this.goalAmounts[slot])
                            {
                                this.goalStates[slot] = 2;
                            }
                        }

                        if (oldState == 0)
                        {
                            switch (this.goalTypes[slot])
                            {
                                case 0:
                                    this.questMessages[line].append(new StringBuffer().append("\u6536\u96c6").append(this.itemNames.get(this.goalTargets[slot]))
                                            .append("X").append(this.goalAmounts[slot]).append(" ").append(this.goalProgress[slot]).append("/")
                                            .append(this.goalAmounts[slot]).toString());
                                    break;

                                case 1:
                                    this.questMessages[line].append(new StringBuffer().append("\u51fb\u8d25").append(this.game.enemyNames.get(this.goalTargets[slot]))
                                            .append("X").append(this.goalAmounts[slot]).append("\u7ec4 ").append(this.goalProgress[slot]).append("/")
                                            .append(this.goalAmounts[slot]).toString());
                                    break;

                                case 2:
                                {
                                    byte npc = this.game.lineSpeakers[this.game.sceneStart[this.goalTargets[slot]]];

                                    this.questMessages[line].append(new StringBuffer().append("\u548c").append(this.game.speakerNames.get(npc))
                                            .append("\u5bf9\u8bdd").append(" ").append(this.goalProgress[slot]).append("/")
                                            .append(this.goalAmounts[slot]).toString());
                                    break;
                                }

                                default:
                                    break;
                            }

                            line++;
                        }
                    }
                }
            }
        }

        for (int quest = 0; quest < this.questCount; quest++)
        {
            if (this.questStates[quest] == 1)
            {
                boolean complete = true;

                for (int goal = 0; goal < 4; goal++)
                {
                    int slot = goal + (quest << 2);

                    if (this.goalStates[slot] != 2 && this.goalTypes[slot] != 3)
                    {
                        complete = false;
                    }
                }

                if (complete)
                {
                    this.questStates[quest] = 2;
                    this.questMessages[line].append(new StringBuffer().append(this.game.questNames.get(quest)).append("\u5b8c\u6210").toString());
                    line++;
                }
            }
        }
    }

    public final void resetSlots()
    {
        for (int i = 0; i < this.questStates.length; i++)
        {
            this.questStates[i] = 3;
        }

        for (int i = 0; i < this.goalStates.length; i++)
        {
            this.goalStates[i] = 0;
            this.goalProgress[i] = 0;
        }
    }

    public final void drawQuestDetail(Graphics g)
    {
        switch (Device.key)
        {
            case -7:
                this.game.setState(12);
                break;

            default:
                break;
        }

        g.drawImage(this.game.app.icons.get(5), 0, 0, 20);
        g.setColor(1053232);

        this.game.drawPanel(g, 0, 0, 240, 36);
        this.game.drawPanel(g, 0, 36, 240, 72);
        this.game.drawPanel(g, 0, 108, 240, 90);
        this.game.drawPanel(g, 0, 198, 240, 122);

        int y = 9;
        char quest = this.questList.charAt(this.questCursor);

        g.drawString(this.game.questNames.get(quest), 120, 9, 17);

        y += 36;

        this.game.drawText(g, this.game.questInfos.get(quest), 27, 45, 1053232, false, 5);

        y += 72;

        int base = quest << 2;

        g.drawString("\u4efb\u52a1\u76ee\u6807", 27, 117, 20);

        y += 18;

        for (int i = 0; i < 4; i++)
        {
            g.setColor(16517658);

            String text = "";

            switch (this.goalTypes[base + i])
            {
                case 0:
                    text = new StringBuffer().append("\u6536\u96c6").append(this.itemNames.get(this.goalTargets[base + i])).append("X")
                            .append(this.goalAmounts[base + i]).toString();
                    y += 18;
                    break;

                case 1:
                    text = new StringBuffer().append("\u51fb\u8d25").append(this.game.enemyNames.get(this.goalTargets[base + i])).append("X")
                            .append(this.goalAmounts[base + i]).append("\u7ec4 ").toString();
                    y += 18;
                    break;

                case 2:
                {
                    byte npc = this.game.lineSpeakers[this.game.sceneStart[this.goalTargets[base + i]]];

                    text = new StringBuffer().append("\u548c").append(this.game.speakerNames.get(npc)).append("\u5bf9\u8bdd").append("X")
                            .append(this.goalAmounts[base + i]).toString();
                    y += 18;
                    break;
                }

                case 3:
                    continue;

                default:
                    break;
            }

            if (this.goalTypes[base + i] != 3)
            {
                if (this.goalStates[base + i] == 2)
                {
                    text = new StringBuffer().append(text).append("(\u5b8c\u6210)").toString();
                }

                g.drawString(text, 27, y, 20);
            }
        }

        y += 72;

        g.drawString("\u4efb\u52a1\u5956\u52b1", 27, y, 20);

        y += 22;

        short value = this.rewardValues[quest];

        switch (this.rewardTypes[quest])
        {
            case 0:
                g.drawString(new StringBuffer().append("\u5956\u52b1\u94f6\u5b50").append(value).append("\u4e24").toString(), 27, y, 20);
                break;

            case 1:
                g.drawString("\u5956\u52b1", 27, y, 20);
                this.game.drawItemName(value, 5, 1, 27 + GameScreen.CHAR_WIDTH * 3, y, 20);
                break;

            case 2:
                g.drawString(new StringBuffer().append("\u5956\u52b1\u7ecf\u9a8c").append(value).toString(), 27, y, 20);
                break;

            case 3:
                g.drawString(new StringBuffer().append("\u6280\u80fd:").append(this.game.effectNames.get(value)).toString(), 27, y, 20);
                break;

            case 4:
                g.drawString("\u672a\u77e5\u5956\u52b1", 27, y, 20);
                break;

            case 6:
                g.drawString(new StringBuffer().append("\u5185\u529f:").append(this.game.skillNames.get(value)).toString(), 27, y, 20);
                break;

            default:
                break;
        }

        GameApp.drawRightLabel("\u8fd4\u56de", -1);
    }

    public final void loadItems(DataInputStream stream)
    {
        try
        {
            this.itemCount = stream.readByte();
            baseAtk = new short[this.itemCount];
            baseDef = new short[this.itemCount];
            baseHp = new short[this.itemCount];
            baseMp = new short[this.itemCount];
            baseSpeed = new short[this.itemCount];
            baseCrit = new byte[this.itemCount];
            baseRoot = new byte[this.itemCount];
            itemType = new byte[this.itemCount];
            itemRank = new byte[this.itemCount];
            itemLevel = new byte[this.itemCount];
            this.inventory = new StringBuffer();

            for (int i = 0; i < this.itemCount; i++)
            {
                itemType[i] = stream.readByte();

                if (itemType[i] == 10 && this.questItemStart < 0)
                {
                    this.questItemStart = i;
                }

                baseAtk[i] = stream.readShort();
                baseDef[i] = stream.readShort();
                baseCrit[i] = stream.readByte();
                baseRoot[i] = stream.readByte();
                baseHp[i] = stream.readShort();
                baseMp[i] = stream.readShort();
                itemRank[i] = stream.readByte();
                itemLevel[i] = stream.readByte();
                baseSpeed[i] = stream.readShort();
            }

            this.potionCount = stream.readByte();
            potionHp = new short[this.potionCount];
            potionMp = new short[this.potionCount];
            potionValue = new short[this.potionCount];
            potionType = new byte[this.potionCount];
            potionFlags = new byte[this.potionCount];
            potionArea = new byte[this.potionCount];
            this.potions = new byte[this.potionCount];

            for (int i = 0; i < this.potionCount; i++)
            {
                potionType[i] = stream.readByte();
                potionHp[i] = stream.readShort();
                potionMp[i] = stream.readShort();
                potionArea[i] = stream.readByte();
                potionFlags[i] = stream.readByte();
                potionValue[i] = stream.readShort();
                this.potions[i] = -1;
            }
        }
        catch (Exception e)
        {
        }
    }

    final String nameOf(int id)
    {
        if (id < 0)
        {
            return "\u65e0";
        }

        return this.itemNames.get(id);
    }

    public final void recordEntry(int item, int level, int quality)
    {
        this.inventory.append((char) item);
        this.inventory.append((char) itemType[item]);
        this.inventory.append((char) level);
        this.inventory.append((char) quality);
    }

    public final void removeEntry(int index)
    {
        this.inventory.delete(index << 2, (index << 2) + 4);
    }

    public final int entryAt(int index, int offset)
    {
        return this.inventory.charAt((index << 2) + offset);
    }

    public final void enterBattle(int mainEnemy, int mainCount, int minorEnemy, int minorCount, int levelBonus)
    {
        this.game.clearFlags();

        if (levelBonus == 0)
        {
            levelBonus = 1;
        }

        this.mainEnemy = mainEnemy;

        for (int i = 0; i < 5; i++)
        {
            this.enemyIds[i] = -1;
            this.enemyStates[i] = 0;
        }

        for (int i = 0; i < mainCount; i++)
        {
            this.enemyIds[i] = (byte) mainEnemy;
            this.enemyLevels[i] = (byte) (Unit.baseLevel[mainEnemy] + (byte) levelBonus);
            this.enemyHp[i] = Unit.maxHpOf(mainEnemy, this.enemyLevels[i]);
        }

        if (minorCount > 0)
        {
            for (int i = 0; i < minorCount; i++)
            {
                if (i + mainCount < 5)
                {
                    this.enemyIds[i + mainCount] = (byte) minorEnemy;
                    this.enemyLevels[i + mainCount] = (byte) (Unit.baseLevel[minorEnemy] + (byte) levelBonus);
                    this.enemyHp[i + mainCount] = Unit.maxHpOf(minorEnemy, this.enemyLevels[i + mainCount]);
                }
            }
        }

        this.setupTeam();

        this.teamExp = null;
        this.teamExp = new int[5];
        this.rewardSilver = 0;
        this.dropItem = -1;
        this.dropPotion = -1;

        int alive = 0;

        for (int i = 0; i < 5; i++)
        {
            if (this.teamIsHero[i] == 1 && this.teamIds[i] >= 0 && this.teamHp[i] > 0)
            {
                alive++;
            }
        }

        byte maxLevel = 0;
        int exp = 0;

        this.questDrop = -1;

        for (int quest = 0; quest < this.questCount; quest++)
        {
            if (this.questStates[quest] == 1)
            {
                for (int goal = 0; goal < 4; goal++)
                {
                    int slot = (quest << 2) + goal;

                    if (this.goalStates[slot] == 0 && this.goalTypes[slot] == 0)
                    {
                        short target = this.goalTargets[slot];

                        if (Unit.dropGroup[this.mainEnemy] + this.questItemStart == target)
                        {
                            this.questDrop = target;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 5; i++)
        {
            byte kind;

            if ((kind = this.enemyIds[i]) >= 0)
            {
                exp += Unit.expOf(kind, this.enemyLevels[i]);
                this.rewardSilver += Unit.silverOf(kind, this.enemyLevels[i]);

                if (maxLevel < this.enemyLevels[i])
                {
                    maxLevel = this.enemyLevels[i];
                }

                if (this.dropPotion < 0 && Device.random(0, 99) < 50)
                {
                    this.dropPotion = Unit.potionDrop[kind];
                }
            }
        }

        if (Device.loadInt(180772, 4) > 0)
        {
            exp <<= 1;
        }

        int share = exp / alive;

        for (int i = 0; i < 5; i++)
        {
            if (this.teamIsHero[i] == 1 && this.teamIds[i] >= 0 && this.teamHp[i] > 0)
            {
                this.teamExp[i] = share;
            }
        }

        if (Device.loadInt(180772, 4) > 0)
        {
            this.rewardSilver <<= 2;
        }

        this.collectDrops(maxLevel - maxLevel % 10, true, 0, 9);

        int count;

        if ((count = this.dropCandidates.length()) > 0)
        {
            this.dropItem = this.dropCandidates.charAt(Device.random(0, count - 1));
            this.dropLevel = maxLevel % 10 / 2;

            int roll = Device.random(0, 1000);

            if (Device.loadInt(180772, 4) > 0)
            {
                roll >>= 2;
            }

            this.dropQuality = 0;

            if (roll < 5)
            {
                this.dropQuality = 4;
            }
            else if (roll < 20)
            {
                this.dropQuality = 3;
            }
            else if (roll < 50)
            {
                this.dropQuality = 2;
            }
            else if (roll < 100)
            {
                this.dropQuality = 1;
            }
        }
        else
        {
            this.dropItem = -1;
        }

        this.effectPlaying = false;
        this.targetAll = false;
        this.game.setState(3);
        this.setMode(10);
        Device.changeSound(GameApp.battleMusic);
    }

    public final void setupTeam()
    {
        int slot = 0;

        for (int i = 0; i < 5; i++)
        {
            this.teamIds[i] = -1;
            this.memberSelected[i] = 0;
            this.teamIsHero[i] = 0;
        }

        for (int i = 0; i < 8; i++)
        {
            if (this.team[i] > 0 && slot < 5)
            {
                this.teamIds[slot] = (byte) i;
                this.teamStates[slot] = 0;
                this.game.units[this.teamIds[slot]].setAction((byte) 0);
                this.teamIsHero[slot] = 1;
                this.teamActed[slot] = false;
                this.teamHp[slot] = this.game.units[i].hp;
                this.teamMp[slot] = this.game.units[i].mp;
                slot++;
            }
        }

        for (int i = 0; i < 4; i++)
        {
            if (this.allies[i] > 0 && slot < 5)
            {
                this.teamIds[slot] = this.allies[i];
                this.teamStates[slot] = 0;
                this.teamIsHero[slot] = 0;
                this.teamActed[slot] = false;
                this.teamHp[slot] = Unit.maxHpOf(this.allies[i], 1);
                this.teamMp[slot] = -1;
                slot++;
            }
        }

        this.heroTurn = true;
    }

    private boolean nextTurn()
    {
        this.effectPlaying = false;

        if (this.heroTurn)
        {
            for (int i = 0; i < this.teamActed.length; i++)
            {
                if (this.isActive(i) && !this.teamActed[i])
                {
                    this.activeMember = i;
                    this.cursorMember = i;
                    return true;
                }
            }

            this.heroTurn = false;

            for (int i = 0; i < this.enemyActed.length; i++)
            {
                if (this.enemyIds[i] >= 0)
                {
                    this.enemyActed[i] = false;
                }
            }

            for (int i = 0; i < this.enemyActed.length; i++)
            {
                if (this.enemyIds[i] >= 0)
                {
                    this.actingEnemy = i;
                }
            }

            return false;
        }

        for (int i = 0; i < this.enemyActed.length; i++)
        {
            if (this.enemyIds[i] >= 0 && !this.enemyActed[i])
            {
                this.actingEnemy = i;
                this.enemyStates[i] = 2;
                this.tick = 0;
                this.enemyActed[i] = true;
                return true;
            }
        }

        this.heroTurn = true;

        for (int i = 0; i < this.teamActed.length; i++)
        {
            if (this.isActive(i))
            {
                this.teamActed[i] = false;
            }
        }

        return false;
    }

    private boolean checkBattleEnd()
    {
        if (this.heroTurn)
        {
            for (int i = 0; i < 5; i++)
            {
                if (this.enemyIds[i] >= 0 && this.enemyHp[i] > 0)
                {
                    return false;
                }
            }

            this.finishBattle(true);
            return true;
        }

        for (int i = 0; i < 5; i++)
        {
            if (this.isActive(i))
            {
                return false;
            }
        }

        this.finishBattle(false);
        return true;
    }

    private void finishBattle(boolean won)
    {
        if (won)
        {
            this.oldLevels = new byte[5];
            this.newLevels = new byte[5];
            this.battleLog.delete(0, this.battleLog.length());
            this.levelCapped = 0;

            this.applyExperience(won);

            if (this.dropItem > 0)
            {
                this.recordEntry(this.dropItem, this.dropLevel, this.dropQuality);
            }

            if (this.rewardSilver > 0)
            {
                this.silver += this.rewardSilver;
            }

            if (this.dropPotion >= 0)
            {
                this.potions[this.dropPotion]++;

                if (this.potions[this.dropPotion] > 99)
                {
                    this.potions[this.dropPotion] = 99;
                }
            }

            if (this.mapEnemy >= 0)
            {
                this.game.units[24 + this.mapEnemy].active = false;
            }

            this.setMode(8);
            Device.playSound(GameApp.victorySound);
        }
        else if (this.loseAllowed)
        {
            this.applyExperience(won);
            this.game.clearFlags();
            this.game.script.resume();
        }
        else
        {
            this.game.app.shop.open(8, false, false);
        }

        this.loseAllowed = false;
    }

    private void applyExperience(boolean won)
    {
        for (int i = 0; i < 5; i++)
        {
            if (this.teamIds[i] >= 0 && this.teamIsHero[i] > 0)
            {
                byte id = this.teamIds[i];

                this.game.units[id].hp = this.teamHp[i];
                this.game.units[id].mp = this.teamMp[i];

                if (this.game.units[id].hp == 0)
                {
                    this.game.units[this.teamIds[i]].hp = 1;
                    this.game.units[id].setAction((byte) 0);
                }

                this.game.units[id].mp += this.game.units[id].maxMp / 5;

                if (this.game.units[id].mp >= this.game.units[id].maxMp)
                {
                    this.game.units[id].mp = this.game.units[id].maxMp;
                }

                if (won && this.teamStates[i] != 3)
                {
                    this.oldLevels[i] = (byte) this.game.units[id].level;

                    Unit hero = this.game.units[id];

                    hero.exp += this.teamExp[i];

                    int level = hero.level;

                    while (true)
                    {
                        int needed = level * 24 + 5;

                        if (hero.exp < needed)
                        {
                            break;
                        }

                        level++;
                        hero.exp -= needed;
                        hero.levelUp();
                    }

                    this.newLevels[i] = (byte) this.game.units[id].level;

                    if (Device.loadInt(180772, 7) == 0 && Device.loadInt(180772, 1) == 0 && this.newLevels[i] > 15)
                    {
                        this.game.units[id].level = 15;
                        this.newLevels[i] = 15;
                        this.game.units[id].exp = 0;
                        this.levelCapped = 1;
                    }
                }
            }
        }
    }

    private void collectDrops(int level, boolean checkParty, int minType, int maxType)
    {
        this.dropCandidates.delete(0, this.dropCandidates.length());

        for (int i = 1; i < this.itemCount; i++)
        {
            if ((!checkParty || this.party[1] != 0 || itemType[i] != 2) && itemType[i] >= minType && itemType[i] <= maxType
                    && itemLevel[i] == level)
            {
                this.dropCandidates.append((char) i);
            }
        }
    }

    private boolean isActive(int member)
    {
        if (member >= 0 && member < 5)
        {
            if (this.teamIds[member] < 0)
            {
                return false;
            }

            if (this.teamHp[member] <= 0)
            {
                return false;
            }

            return true;
        }

        return false;
    }

    public final void drawBattle(Graphics g)
    {
        if (this.showingDialog)
        {
            this.game.paintMessage(g);

            if (this.game.shownChars > this.game.messageLength)
            {
                this.showingDialog = false;
                GameScreen.refreshKeys();
            }

            return;
        }

        this.tick++;
        Device.fillScreen(1053232);

        g.drawImage(this.game.app.icons.get(6 + WorldMap.mapBg[WorldMap.currentMap]), 0, 29, 20);
        g.drawImage(this.game.images.get(115), 0, 320, 36);

        this.drawOrder.delete(0, this.drawOrder.length());

        for (int i = 0; i < 5; i++)
        {
            if (this.enemyIds[i] >= 0)
            {
                this.drawOrder.append('\0');
                this.drawOrder.append((char) i);
                this.drawOrder.append((char) this.enemyY[i]);
            }
        }

        for (int i = 0; i < 5; i++)
        {
            if (this.teamIds[i] >= 0)
            {
                if (this.teamIsHero[i] == 0)
                {
                    this.drawOrder.append('\u0002');
                    this.drawOrder.append((char) i);
                    this.drawOrder.append((char) (this.teamY[i] + 4));
                }
                else
                {
                    this.drawOrder.append('\u0001');
                    this.drawOrder.append((char) i);
                    this.drawOrder.append((char) this.teamY[i]);
                }
            }
        }

        int count;

        if ((count = this.drawOrder.length() / 3) >= 2)
        {
            for (int i = count - 1; i >= 1; i--)
            {
                for (int j = count - 2; j >= count - 1 - i; j--)
                {
                    if (this.drawOrder.charAt(j * 3 + 2) > this.drawOrder.charAt((j + 1) * 3 + 2))
                    {
                        char kind = this.drawOrder.charAt(j * 3);
                        char slot = this.drawOrder.charAt(j * 3 + 1);
                        char y = this.drawOrder.charAt(j * 3 + 2);
                        this.drawOrder.delete(j * 3, j * 3 + 3);
                        this.drawOrder.insert(j * 3 + 3, kind);
                        this.drawOrder.insert(j * 3 + 4, slot);
                        this.drawOrder.insert(j * 3 + 5, y);
                    }
                }
            }
        }

        count = this.drawOrder.length() / 3;

        for (int i = 0; i < count; i++)
        {
            char kind = this.drawOrder.charAt(i * 3);
            char index = this.drawOrder.charAt(i * 3 + 1);

            switch (kind)
            {
                case '\0':
                {
                    byte id;

                    if (index >= '\0' && index < '\u0005' && (id = this.enemyIds[index]) >= 0)
                    {
                        this.game.sprites.get(64 - Unit.spriteSize[id]);

                        if (id >= 0)
                        {
                            switch (this.enemyStates[index])
                            {
                                case 0:
                                    g.drawImage(this.game.sprites.image, this.enemyX[index], this.enemyY[index], 33);
                                    break;

                                case 1:
                                {
                                    int shake = 0;

                                    if (this.enemyDamage[index] > 0)
                                    {
                                        shake = (this.tick & 1) * 3;
                                    }

                                    g.drawImage(this.game.sprites.image, this.enemyX[index] - shake, this.enemyY[index], 33);
                                    break;
                                }

                                case 2:
                                {
                                    int step = 0;

                                    if (this.tick < 4 && this.actingEnemy == index)
                                    {
                                        step = 4;
                                    }

                                    g.drawImage(this.game.sprites.image, this.enemyX[index] + step, this.enemyY[index], 33);
                                    break;
                                }

                                case 3:
                                {
                                    // Defeated enemy splits into two halves drifting apart
                                    int width = this.game.sprites.width(64 - Unit.spriteSize[id]);
                                    int height = this.game.sprites.height(64 - Unit.spriteSize[id]);

                                    Device.drawRegion(this.game.sprites.image, this.enemyX[index] - (this.animStep << 1) - (width >> 1),
                                            this.enemyY[index] - height, 0, 0, width, height >> 1);
                                    Device.drawRegion(this.game.sprites.image, this.enemyX[index] + (this.animStep << 2) - (width >> 1),
                                            this.enemyY[index] + (height >> 1) - height, 0, height >> 1, width, height >> 1);
                                    break;
                                }

                                default:
                                    break;
                            }
                        }

                        this.drawDamageBar(g, this.enemyX[index] - 20, this.enemyY[index], 4, 30, Unit.maxHpOf(id, this.enemyLevels[index]),
                                this.enemyHp[index], 15649843, 15619396);
                    }

                    break;
                }

                case '\u0001':
                {
                    byte id;

                    if ((id = this.teamIds[index]) >= 0)
                    {
                        switch (this.teamStates[index])
                        {
                            case 0:
                                if (index == this.activeMember && this.tick % 3 == 0)
                                {
                                    this.game.units[id].anim.nextFrame();
                                }

                                this.game.units[id].draw(Device.screen, this.teamX[index] - 6, this.teamY[index]);
                                break;

                            case 1:
                            {
                                byte target = this.enemyIds[this.targetEnemy];
                                int width = this.game.sprites.width(64 - Unit.spriteSize[target]);

                                this.game.units[id].draw(Device.screen, this.enemyX[this.targetEnemy] + (width >> 1), this.enemyY[this.targetEnemy]);

                                if (this.animStep == 0 && this.game.units[id].anim.nextFrame())
                                {
                                    this.animStep = 1;
                                    this.attackEnemy(this.activeMember);
                                    this.teamStates[index] = 0;
                                    this.game.units[id].setAction((byte) 0);
                                }

                                break;
                            }

                            case 2:
                                this.game.units[id].draw(Device.screen, this.teamX[index] - 6, this.teamY[index]);

                                if (this.animStep == 0)
                                {
                                    if (!this.effectPlaying)
                                    {
                                        if (this.game.units[id].anim.nextFrame())
                                        {
                                            this.startEffect(true);
                                        }

                                        break;
                                    }

                                    if (this.game.frames[this.effectIndex].nextFrame())
                                    {
                                        this.animStep = 1;

                                        int caster = this.activeMember;
                                        int skill = this.skillId;

                                        if (Unit.skillTarget[skill] == 0)
                                        {
                                            this.enemyDamage[this.targetEnemy] = this.skillDamage(caster, skill, this.targetEnemy);
                                        }
                                        else
                                        {
                                            for (int j = 0; j < this.enemyDamage.length; j++)
                                            {
                                                if (this.enemyIds[j] >= 0)
                                                {
                                                    this.enemyDamage[j] = this.skillDamage(caster, skill, j);
                                                }
                                            }
                                        }

                                        this.teamActed[caster] = true;
                                        this.teamStates[index] = 0;
                                        this.game.units[id].setAction((byte) 0);
                                    }
                                }

                                break;

                            case 3:
                                this.game.units[id].draw(Device.screen, this.teamX[index] - 6, this.teamY[index]);
                                break;

                            case 5:
                                if (this.teamDamage[index] > 0)
                                {
                                    this.game.units[id].draw(Device.screen, this.teamX[index] - 6 + 4, this.teamY[index]);
                                }

                                break;

                            default:
                                break;
                        }

                        this.drawDamageBar(Device.screen, this.teamX[index] + 15 + 4, this.enemyY[index], 4, 30, this.game.units[id].maxHp,
                                this.teamHp[index], 15649843, 15619396);
                        this.drawDamageBar(Device.screen, this.teamX[index] + 15 + 8 + 2, this.enemyY[index], 4, 30, this.game.units[id].maxMp,
                                this.teamMp[index], 15649843, 2458358);
                    }

                    break;
                }

                case '\u0002':
                {
                    byte id = this.teamIds[index];

                    if (this.isActive(index))
                    {
                        this.game.sprites.get(64 - Unit.spriteSize[id]);

                        switch (this.teamStates[index])
                        {
                            case 0:
                                Device.drawMirrored(this.game.sprites.image, this.teamX[index], this.teamY[index] + 4, 33);
                                break;

                            case 1:
                            {
                                int step = 0;

                                if (this.tick < 4 && this.activeMember == index)
                                {
                                    step = 4;
                                }

                                Device.drawMirrored(this.game.sprites.image, this.teamX[index] - step, this.teamY[index] + 4, 33);
                                break;
                            }

                            case 5:
                                Device.drawMirrored(this.game.sprites.image, this.teamX[index] + 4, this.teamY[index] + 4, 33);
                                break;

                            default:
                                break;
                        }

                        this.drawDamageBar(Device.screen, this.teamX[index] + 19, this.enemyY[index], 4, 30, Unit.maxHpOf(id, 0), this.teamHp[index],
                                15649843, 15619396);
                    }

                    break;
                }

                default:
                    break;
            }
        }

        if (this.message.length() != 0)
        {
            this.drawPanel(g, 0, 0, 240, 28, false);
            g.setColor(15903956);
            g.drawString(this.message.toString(), 120, 5, 17);
        }

        int member;

        if ((member = this.activeMember) >= 0 && member < this.teamIds.length && this.teamIsHero[member] == 1)
        {
            byte id = this.teamIds[member];
            int icon = -1;

            if (this.game.units[id].portrait >= 0)
            {
                icon = Unit.portraitIds[this.game.units[id].portrait] - 1;
            }

            if (icon >= 0)
            {
                g.drawImage(this.game.images.get(icon + 26), 64, 280, 6);
            }

            g.drawImage(this.game.images.get(30), 143, 251, 20);
            this.drawText(new StringBuffer().append(this.teamHp[member]).append("/").append(this.game.units[id].maxHp).toString(), 143, 270);

            int hpWidth;

            if ((hpWidth = ratio(this.game.units[id].maxHp, this.teamHp[member], 58)) < 58 && hpWidth >= 0)
            {
                g.setColor(1053232);
                g.fillRect(hpWidth + 145, 258, 58 - hpWidth, 3);
            }

            g.drawImage(this.game.images.get(41), 143, 283, 20);
            this.drawText(new StringBuffer().append(this.teamMp[member]).append("/").append(this.game.units[id].maxMp).toString(), 143, 302);

            int mpWidth;

            if ((mpWidth = ratio(this.game.units[id].maxMp, this.teamMp[member], 58)) < 58 && mpWidth >= 0)
            {
                g.setColor(1053232);
                g.fillRect(mpWidth + 145, 290, 58 - mpWidth, 3);
            }
        }

        for (int i = 0; i < 4; i++)
        {
            int x = 41;
            int y = 280;

            switch (i)
            {
                case 0:
                    y -= 22;
                    break;

                case 1:
                    x -= 22;
                    break;

                case 2:
                    y += 22;
                    break;

                default:
                    x += 22;
                    break;
            }

            g.drawImage(this.game.images.get(18), x, y, 3);
            g.drawImage(this.game.images.get(18), x, y, 3);
        }

        this.drawMode(g);
    }

    public final void setMode(int newMode)
    {
        this.previousMode = this.mode;
        this.mode = newMode;
        this.tick = 0;

        switch (this.mode)
        {
            case 0:
                this.menuIndex = 0;
                this.setMessage(this.game.app.infoTable.get(18));
                return;

            case 1:
                this.setMessage(this.game.app.infoTable.get(23));

                for (int i = 0; i < this.enemyIds.length; i++)
                {
                    if (this.enemyIds[i] >= 0)
                    {
                        this.targetEnemy = i;
                    }
                }

                return;

            case 2:
            case 6:
                this.animStep = 0;

                for (int i = 0; i < 5; i++)
                {
                    this.enemyDamage[i] = -1;
                }

                return;

            case 3:
                this.animStep = 0;

                for (int i = 0; i < 5; i++)
                {
                    this.teamDamage[i] = -1;
                }

                return;

            case 4:
            {
                this.setMessage(this.game.app.infoTable.get(24));

                int ready = this.countReadyMembers();

                for (int i = 0; i < this.teamActed.length; i++)
                {
                    if (this.isActive(i) && !this.teamActed[i])
                    {
                        this.activeMember = i;
                        this.cursorMember = i;

                        if (ready == 1 && this.previousMode != 11 && this.previousMode != 7)
                        {
                            this.setMode(0);
                        }

                        return;
                    }
                }

                return;
            }

            case 7:
            {
                this.skillCursor = 0;

                byte id = this.teamIds[this.activeMember];

                if (this.game.units[id].skillCount > 0)
                {
                    this.describeSkill();
                    return;
                }

                this.setMessage(this.game.app.infoTable.get(28));
                return;
            }

            case 8:
                this.setMessage(this.game.app.infoTable.get(27));
                this.rewardPage = 0;
                this.rewardDone = false;
                return;

            case 11:
                this.setMessage(this.game.app.infoTable.get(26));
                this.hpAnim = 0;
                this.mpAnim = 0;

                for (int i = 0; i < 5; i++)
                {
                    this.hpGainPrev[i] = -1;
                    this.mpGainPrev[i] = -1;
                }

                for (int i = 0; i < 5; i++)
                {
                    this.hpGain[i] = -1;
                    this.mpGain[i] = -1;
                }

                this.potionCursor = 0;
                this.listOwned(this.potions);
                return;

            case 12:
            case 16:
                this.startRecoveryAnim();
                break;

            case 13:
                this.setMessage(this.game.app.infoTable.get(25));
                this.listItems.delete(0, this.listItems.length());

                for (int i = 4; i < this.potions.length; i++)
                {
                    this.listItems.append((char) i);
                }

                this.shopCursor = 0;
                return;

            case 15:
                this.setMessage(this.game.app.infoTable.get(24));
                this.countReadyMembers();
                return;

            default:
                break;
        }
    }

    private void describeSkill()
    {
        byte id = this.teamIds[this.activeMember];

        this.message.delete(0, this.message.length());

        byte skill = this.game.units[id].skills[this.skillCursor];
        byte attackRatio = Unit.attackRatio[skill];
        byte rootRatio = Unit.defenseRatio[skill];

        switch (Unit.skillTarget[skill])
        {
            case 0:
                this.message.append("\u5355\u4f53\u4f24\u5bb3");
                break;

            case 1:
                this.message.append("\u7fa4\u4f53\u4f24\u5bb3");
                break;

            case 2:
                this.message.append("\u5355\u4f53\u6cbb\u7597");
                break;

            case 3:
                this.message.append("\u7fa4\u4f53\u6cbb\u7597");
                break;

            default:
                break;
        }

        int bonus;

        if ((bonus = this.artBonus(this.activeMember, skill)) > 0)
        {
            this.message.append(new StringBuffer().append(attackRatio / 10).append(".").append(attackRatio % 10).append("\u653b+")
                    .append(rootRatio / 10).append(".").append(rootRatio % 10).append("\u6839\u9aa8").append("+").append(bonus).append("%")
                    .toString());
            return;
        }

        this.message.append(new StringBuffer().append(attackRatio / 10).append(".").append(attackRatio % 10).append("\u653b+")
                .append(rootRatio / 10).append(".").append(rootRatio % 10).append("\u6839\u9aa8").toString());
    }

    private int countReadyMembers()
    {
        int count = 0;

        for (int i = 0; i < this.teamActed.length; i++)
        {
            if (this.isActive(i) && !this.teamActed[i])
            {
                count++;
            }
        }

        for (int i = 0; i < this.teamActed.length; i++)
        {
            this.memberSelected[i] = 0;

            if (this.isActive(i) && this.targetAll)
            {
                this.memberSelected[i] = 1;
            }
        }

        return count;
    }

    private void startRecoveryAnim()
    {
        if (this.mode == 12)
        {
            for (int i = 0; i < 5; i++)
            {
                if (potionHp[this.potionId] > 0 && this.hpGain[i] >= 0)
                {
                    this.hpAnim = 8;
                }

                if (potionMp[this.potionId] > 0 && this.mpGain[i] >= 0)
                {
                    this.mpAnim = 8;
                }
            }

            return;
        }

        for (int i = 0; i < 5; i++)
        {
            if (this.hpGain[i] >= 0)
            {
                this.hpAnim = 8;
            }

            if (this.mpGain[i] >= 0)
            {
                this.mpAnim = 8;
            }
        }
    }

    private void drawMode(Graphics g)
    {
        switch (this.mode)
        {
            case 0:
            {
                for (int i = 0; i < 4; i++)
                {
                    // The skill button only exists for heroes
                    if (this.teamIsHero[this.activeMember] != 0 || i != 1)
                    {
                        int x = 41;
                        int y = 280;

                        switch (i)
                        {
                            case 0:
                                y -= 22;
                                break;

                            case 1:
                                x -= 22;
                                break;

                            case 2:
                                y += 22;
                                break;

                            case 3:
                                x += 22;
                                break;

                            default:
                                break;
                        }

                        if (this.menuIndex == i)
                        {
                            g.drawImage(this.game.images.get(19), x, y, 3);
                        }
                        else
                        {
                            g.drawImage(this.game.images.get(18), x, y, 3);
                        }

                        g.drawImage(this.game.images.get(i + 14), x, y, 3);
                    }
                }

                if (this.tick > 2)
                {
                    switch (Device.key)
                    {
                        case -7:
                            this.setMode(4);
                            return;

                        case -6:
                        case -5:
                        case 53:
                            switch (this.menuIndex)
                            {
                                case 0:
                                    this.setMode(1);
                                    break;

                                case 1:
                                    this.setMode(7);
                                    break;

                                case 2:
                                    this.setMode(11);
                                    break;

                                case 3:
                                    this.setMode(13);
                                    break;

                                default:
                                    break;
                            }

                            return;

                        case -4:
                        case 54:
                            this.menuIndex = 3;
                            this.setMessage(this.game.app.infoTable.get(22));
                            return;

                        case -3:
                        case 52:
                            if (this.teamIsHero[this.activeMember] != 0)
                            {
                                this.menuIndex = 1;
                                this.setMessage(this.game.app.infoTable.get(20));
                            }

                            return;

                        case -2:
                        case 56:
                            this.menuIndex = 2;
                            this.setMessage(this.game.app.infoTable.get(21));
                            return;

                        case -1:
                        case 50:
                            this.menuIndex = 0;
                            this.setMessage(this.game.app.infoTable.get(19));
                            return;

                        default:
                            break;
                    }
                }

                return;
            }

            case 1:
                this.drawTargetSelect(g);
                return;

            case 2:
            case 6:
            {
                if (this.teamIsHero[this.activeMember] == 0)
                {
                    if (this.tick >= 4 && this.animStep == 0)
                    {
                        this.skillId = Unit.attackEffect[this.teamIds[this.activeMember]];
                        this.startEffect(false);
                        this.animStep = 1;
                        this.attackEnemy(this.activeMember);
                        this.teamStates[this.activeMember] = 0;
                    }
                }
                else if (this.mode == 6 && this.teamStates[this.activeMember] == 2 && this.animStep == 0 && this.effectPlaying)
                {
                    this.drawSkillEffect(Device.screen, this.teamX[this.activeMember], this.teamY[this.activeMember], this.enemyX[this.targetEnemy],
                            this.enemyY[this.targetEnemy]);
                }

                boolean stepped = false;
                boolean effectAdvanced = false;

                for (int i = 0; i < 5; i++)
                {
                    byte id;

                    if ((id = this.enemyIds[i]) >= 0 && this.enemyDamage[i] >= 0)
                    {
                        int height = this.game.sprites.height(64 - Unit.spriteSize[id]);

                        drawOutlinedNumber(g, this.enemyDamage[i], this.animStep, this.enemyX[i], this.enemyY[i] - height, 16711680, 16777215);

                        if (!stepped)
                        {
                            this.animStep++;
                            stepped = true;
                        }

                        if (this.teamIsHero[this.activeMember] == 0 && this.animStep < this.game.frames[this.effectIndex].frameCount() + 2)
                        {
                            this.drawSkillEffect(Device.screen, this.teamX[this.activeMember], this.teamY[this.activeMember], this.enemyX[i],
                                    this.enemyY[i]);

                            if (!effectAdvanced)
                            {
                                this.game.frames[this.effectIndex].nextFrame();
                                effectAdvanced = true;
                            }
                        }
                    }
                }

                int frames;

                if ((frames = this.game.frames[this.effectIndex].frameCount()) < 8)
                {
                    frames = 8;
                }

                if (this.animStep == frames)
                {
                    for (int i = 0; i < 5; i++)
                    {
                        if (this.enemyStates[i] == 1)
                        {
                            this.enemyStates[i] = 0;
                        }

                        if (this.enemyStates[i] == 3)
                        {
                            this.enemyIds[i] = -1;
                        }

                        this.enemyDamage[i] = -1;
                    }

                    if (this.checkBattleEnd())
                    {
                        return;
                    }

                    if (this.nextTurn())
                    {
                        this.setMode(4);
                        return;
                    }

                    this.setMode(3);
                    return;
                }

                break;
            }

            case 3:
                this.updateEnemyTurn();
                break;

            case 4:
                this.drawMemberSelect(g);
                return;

            case 7:
                this.drawSkillMenu(g);
                return;

            case 8:
                this.drawRewards(g);
                return;

            case 10:
                g.setColor(1053232);

                for (int i = 0; i < 3; i++)
                {
                    g.fillArc(-60, -80, 360, 480, 90 + i * 120 + this.tick * 20, (12 - this.tick) * 10);
                }

                if (this.tick > 11)
                {
                    this.setMessage(this.game.app.infoTable.get(17));
                    this.setMode(4);
                    return;
                }

                break;

            case 11:
                this.drawPotionMenu(g);
                return;

            case 12:
                this.drawRecovery(g);
                return;

            case 13:
            {
                int length = this.listItems.length();

                if (this.tick > 2)
                {
                    switch (Device.key)
                    {
                        case -7:
                            this.setMode(0);
                            return;

                        case -6:
                        case -5:
                        case 53:
                        {
                            char potion = this.listItems.charAt(this.shopCursor);
                            int price = GameScreen.consumablePrice(potion);

                            if (this.silver >= price)
                            {
                                this.potions[potion]++;

                                if (this.potions[potion] > 99)
                                {
                                    this.potions[potion] = 99;
                                }

                                this.silver -= price;
                                this.game.showMessage("\u8d2d\u4e70\u6210\u529f", 3);
                                return;
                            }

                            this.game.showMessage("\u4f60\u7684\u94f6\u5b50\u4e0d\u591f", 3);
                            return;
                        }

                        case -2:
                        case 56:
                            if (length > 0)
                            {
                                this.shopCursor = Device.next(this.shopCursor, length, true);
                            }

                            break;

                        case -1:
                        case 50:
                            if (length > 0)
                            {
                                this.shopCursor = Device.previous(this.shopCursor, length, true);
                            }

                            break;

                        default:
                            break;
                    }
                }

                int height = 92;

                if (length == 0)
                {
                    height = 38;
                }

                int top = 320 - height >> 1;

                this.game.drawBox(g, 0, top, 240, height);
                this.game.drawBox(g, 120, top, 120, height);

                int first = 0;

                if (this.shopCursor >= 4)
                {
                    first = this.shopCursor - 4 + 1;
                }

                int visible = length - first > 4 ? 4 : length - first;

                for (int i = 0; i < visible; i++)
                {
                    char potion = this.listItems.charAt(i + first);

                    g.setColor(16777215);

                    if (i + first == this.shopCursor)
                    {
                        g.setColor(16392709);
                    }

                    g.drawString(this.consumableNames.get(potion), 5, top + 10 + i * 18, 20);
                }

                if (this.shopCursor > 0)
                {
                    Device.drawArrow(this.game.images.get(0), 110, top + 4, 24);
                }

                if (this.shopCursor < length - 1)
                {
                    Device.screen.drawImage(this.game.images.get(0), 110, top + height - 4, 40);
                }

                char potion = this.listItems.charAt(this.shopCursor);

                g.drawImage(this.game.images.get(82), 230, top + 18, 10);
                GameApp.drawOutlinedText(g, new StringBuffer().append("\u4ef7\u683c").append(GameScreen.consumablePrice(potion)).toString(), 130, top + 9 - 3,
                        16777215, 1053232, 20);
                this.drawItemStatLines(g, top + 18, this.listItems.charAt(this.shopCursor));
                return;
            }

            case 16:
                this.drawHealEffect(g);
                return;

            default:
                break;
        }
    }

    public final void drawPanel(Graphics g, int x, int y, int width, int height, boolean hollow)
    {
        if (!hollow)
        {
            g.setColor(919867);
            g.fillRect(x, y, width, height);
        }

        g.setColor(13737779);
        g.drawRect(x, y, width, height);

        g.setColor(919867);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);

        g.setColor(13737779);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);

        this.game.images.get(20);

        int cornerWidth = this.game.images.image.getWidth();
        int cornerHeight = this.game.images.image.getHeight();

        g.drawImage(this.game.images.image, x, y, 20);
        Device.drawMirrored(this.game.images.image, x + width - cornerWidth, y, 20);
        Device.drawArrow(this.game.images.image, x, y + height - cornerHeight, 20);
        Device.drawAt(this.game.images.image, x + width - cornerWidth, y + height - cornerHeight, 3);
    }

    private void setMessage(String text)
    {
        if (this.message.length() > 0)
        {
            this.message.delete(0, this.message.length());
        }

        this.message.append(text);
    }

    public static int ratio(int total, int current, int maxValue)
    {
        if (total == 0)
        {
            return 0;
        }

        return current * maxValue / total;
    }

    public final void drawText(String text, int x, int y)
    {
        int length = text.length();
        int cursorX = x;

        for (int i = 0; i < length; i++)
        {
            char ch;

            switch (ch = text.charAt(i))
            {
                case '+':
                    Device.drawRegion(this.game.images.get(83), cursorX, y, 66, 0, 6, 10);
                    cursorX += 5;
                    break;

                case '-':
                    Device.drawRegion(this.game.images.get(83), cursorX, y, 72, 0, 6, 10);
                    cursorX += 5;
                    break;

                case '/':
                    Device.drawRegion(this.game.images.get(83), cursorX, y, 60, 0, 6, 10);
                    cursorX += 5;
                    break;

                default:
                    Device.drawRegion(this.game.images.get(83), cursorX, y, (ch - 48) * 6, 0, 6, 10);
                    cursorX += 5;
                    break;
            }
        }
    }

    private void drawRewards(Graphics g)
    {
        switch (Device.key)
        {
            case -7:
            case -6:
            case -5:
            case 53:
                if (this.rewardDone)
                {
                    this.clearLogs();

                    for (int i = 0; i < 5; i++)
                    {
                        if (this.teamIsHero[i] == 1 && this.teamIds[i] >= 0 && this.teamHp[i] > 0)
                        {
                            byte id = this.teamIds[i];
                            short art = this.game.units[id].currentArt;

                            if (art >= 0 && this.game.units[id].artLevels[art] < 99)
                            {
                                this.game.units[id].artLevels[art]++;
                            }
                        }
                    }

                    this.checkQuestProgress(1, this.mainEnemy);

                    if (this.questDrop >= 0)
                    {
                        this.checkQuestProgress(0, this.questDrop);
                    }

                    if (this.questMessages[0].length() != 0)
                    {
                        this.game.setState(34);
                        return;
                    }

                    if (this.levelCapped == 1)
                    {
                        this.game.app.shop.open(7, false, false);
                        return;
                    }

                    this.game.script.resume();
                    return;
                }

                this.rewardPage++;

                if (this.rewardPage > 12)
                {
                    this.rewardDone = true;
                }

                return;

            default:
            {
                this.game.drawBox(g, 0, 137, 240, 46);

                int page = 0;

                g.setColor(16777215);

                boolean shown = false;

                for (int i = 0; i < 5; i++)
                {
                    if (this.teamIsHero[i] == 1 && this.teamIds[i] >= 0 && this.teamHp[i] > 0)
                    {
                        byte id = this.teamIds[i];

                        if (page == this.rewardPage)
                        {
                            short art = this.game.units[id].currentArt;

                            short artLevel = 0;

                            if (art >= 0 && (artLevel = this.game.units[id].artLevels[art]) < 99)
                            {
                                this.game.drawBox(g, 0, 137, 240, 64);
                            }

                            g.setColor(16777215);
                            g.drawString(new StringBuffer().append(this.game.unitNames.get(id)).append("\u83b7\u5f97").append(this.teamExp[i])
                                    .append("\u7ecf\u9a8c").toString(), 120, 142, 17);

                            if (this.newLevels[i] > this.oldLevels[i])
                            {
                                g.drawString(new StringBuffer().append(this.oldLevels[i]).append("\u7ea7-->").append(this.newLevels[i])
                                        .append("\u7ea7").toString(), 120, 160, 17);
                            }

                            if (art >= 0 && artLevel < 99)
                            {
                                g.drawString(new StringBuffer().append(this.game.skillNames.get(art)).append("\u4fee\u70bc\u5ea6+1").toString(),
                                        120, 178, 17);
                            }

                            return;
                        }

                        page++;
                    }
                }

                if (page == this.rewardPage)
                {
                    g.setColor(16777215);
                    g.drawString(new StringBuffer().append("\u83b7\u5f97\u94f6\u4e24:").append(this.rewardSilver).toString(), 120, 146, 17);

                    if (this.dropItem < 0 && this.dropPotion < 0)
                    {
                        this.rewardDone = true;
                    }

                    shown = true;
                }

                page++;

                if (this.dropItem >= 0)
                {
                    if (page == this.rewardPage)
                    {
                        g.setColor(16777215);
                        g.drawString("\u83b7\u5f97:", 12, 146, 20);
                        this.game.drawItemName(this.dropItem, this.dropLevel, this.dropQuality, 228, 146, 24);

                        if (this.dropPotion < 0)
                        {
                            this.rewardDone = true;
                        }

                        shown = true;
                    }
                }
                else if (page == this.rewardPage)
                {
                    this.rewardPage++;
                }

                page++;

                if (this.dropPotion >= 0 && page == this.rewardPage)
                {
                    g.drawString(new StringBuffer().append("\u83b7\u5f97:").append(this.consumableNames.get(this.dropPotion)).toString(), 120, 146, 17);

                    if (this.questDrop < 0)
                    {
                        this.rewardDone = true;
                    }

                    shown = true;
                }

                page++;

                if (this.questDrop >= 0 && page == this.rewardPage)
                {
                    g.drawString(new StringBuffer().append("\u83b7\u5f97:").append(this.itemNames.get(this.questDrop)).toString(), 120, 146, 17);
                    this.rewardDone = true;
                    shown = true;
                }

                if (this.rewardPage > page)
                {
                    this.rewardDone = true;
                }

                if (!shown)
                {
                    this.rewardDone = true;
                }

                return;
            }
        }
    }

    private void drawTargetSelect(Graphics g)
    {
        byte target = this.enemyIds[this.targetEnemy];
        int height = 30;

        if (target >= 0)
        {
            height = this.game.sprites.height(64 - Unit.spriteSize[target]);
        }

        int bob = 0;

        if (this.tick % 4 < 2)
        {
            bob = 2;
        }

        if (this.targetAll)
        {
            for (int i = 0; i < this.enemyDamage.length; i++)
            {
                byte id;

                if ((id = this.enemyIds[i]) >= 0)
                {
                    int enemyHeight = this.game.sprites.height(64 - Unit.spriteSize[id]);
                    g.drawImage(this.game.images.get(101), this.enemyX[i], this.enemyY[i] - enemyHeight - 4 + bob, 33);
                }
            }

            g.drawImage(this.game.images.get(101), this.enemyX[this.targetEnemy], this.enemyY[this.targetEnemy] - height - 4 + bob, 33);
        }
        else
        {
            g.drawImage(this.game.images.get(101), this.enemyX[this.targetEnemy], this.enemyY[this.targetEnemy] - height - 4 + bob, 33);
        }

        switch (Device.key)
        {
            case -7:
                this.setMode(this.previousMode);
                break;

            case -6:
            case -5:
            case 53:
                if (this.menuIndex == 0)
                {
                    this.setMode(2);

                    if (this.teamIsHero[this.activeMember] == 1)
                    {
                        this.game.units[this.teamIds[this.activeMember]].setAction((byte) 1);
                    }

                    this.teamStates[this.activeMember] = 1;
                }

                if (this.menuIndex == 1)
                {
                    this.setMode(6);
                    this.game.units[this.teamIds[this.activeMember]].setAction(Unit.skillAction[this.skillId]);
                    this.teamStates[this.activeMember] = 2;
                    this.teamMp[this.activeMember] -= Unit.skillCost[this.skillId] / 2;

                    if (this.teamMp[this.activeMember] <= 0)
                    {
                        this.teamMp[this.activeMember] = 0;
                    }
                }

                break;

            case -4:
            case -2:
            case 54:
            case 56:
            {
                int count = 0;

                for (int i = 0; i < this.enemyIds.length; i++)
                {
                    if (this.enemyIds[i] >= 0)
                    {
                        count++;
                    }
                }

                if (count > 1)
                {
                    this.targetEnemy = nextValid(this.targetEnemy, this.enemyIds, 0, 127);
                }

                return;
            }

            case -3:
            case -1:
            case 50:
            case 52:
            {
                int count = 0;

                for (int i = 0; i < this.enemyIds.length; i++)
                {
                    if (this.enemyIds[i] >= 0)
                    {
                        count++;
                    }
                }

                if (count > 1)
                {
                    this.targetEnemy = prevValid(this.targetEnemy, this.enemyIds, 0, 127);
                }

                return;
            }

            default:
                return;
        }

        this.targetAll = false;
    }

    private void startEffect(boolean fromSkill)
    {
        this.effectPlaying = true;

        if (this.skillId < 0)
        {
            return;
        }

        if (fromSkill)
        {
            this.effectIndex = Unit.effectSlot[this.skillId];
        }
        else
        {
            this.effectIndex = this.skillId;
        }

        this.game.frames[this.effectIndex].frame = 0;
    }

    private void drawEnemyEffect(Graphics g, int fromX, int fromY, int toX, int toY)
    {
        if (!this.effectPlaying)
        {
            return;
        }

        byte enemy;

        if ((enemy = this.enemyIds[this.actingEnemy]) < 0)
        {
            return;
        }

        switch (Unit.magicKind[enemy])
        {
            case 0:
            case 3:
                this.game.frames[this.effectIndex].draw(g, toX, toY, false, true, 2);
                return;

            case 1:
            {
                int y = (toY - fromY) * (this.game.frames[this.effectIndex].extent - this.game.frames[this.effectIndex].origin()) / 128 + fromY;

                this.game.frames[this.effectIndex].draw(g, fromX, y, false, true, 2);
                return;
            }

            case 2:
            {
                int frame = this.game.frames[this.effectIndex].frame;

                for (int i = 0; i < 12; i++)
                {
                    int x = i / 4 * 80 + frame * 240 / 8;
                    int y = i % 4 * 53 + 53;
                    this.game.frames[this.effectIndex].draw(g, x, y, false, false, 2);
                }

                break;
            }

            default:
                break;
        }
    }

    private void drawSkillEffect(Graphics g, int fromX, int fromY, int toX, int toY)
    {
        if (!this.effectPlaying)
        {
            return;
        }

        byte kind;

        if (this.skillId < Unit.effectKind.length)
        {
            kind = Unit.effectKind[this.skillId];
        }
        else
        {
            kind = 0;
        }

        switch (kind)
        {
            case 0:
                this.game.frames[this.effectIndex].draw(g, toX, toY, false, true);
                return;

            case 1:
            {
                int y = (toY - fromY) * (this.game.frames[this.effectIndex].extent - this.game.frames[this.effectIndex].origin()) / 128 + fromY;

                this.game.frames[this.effectIndex].draw(g, fromX, y, false, true);
                return;
            }

            case 2:
            {
                int frame = this.game.frames[this.effectIndex].frame;

                for (int i = 0; i < 12; i++)
                {
                    int x = 240 - i / 4 * 80 - frame * 240 / 8;
                    int y = i % 4 * 53 + 53;
                    this.game.frames[this.effectIndex].draw(g, x, y, false, false);
                }

                break;
            }

            case 3:
                for (int i = 0; i < 5; i++)
                {
                    if (this.enemyIds[i] >= 0)
                    {
                        this.game.frames[this.effectIndex].draw(g, this.enemyX[i], this.enemyY[i], false, true);
                    }
                }

                return;

            default:
                break;
        }
    }

    private void drawMemberSelect(Graphics g)
    {
        int bob = 0;

        if (this.tick % 4 < 2)
        {
            bob = 2;
        }

        if (this.targetAll)
        {
            for (int i = 0; i < 5; i++)
            {
                if (this.memberSelected[i] > 0)
                {
                    g.drawImage(this.game.images.get(101), this.teamX[i] - 7, this.teamY[i] - 22 - 14 + bob, 33);
                }
            }
        }
        else
        {
            g.drawImage(this.game.images.get(101), this.teamX[this.cursorMember] - 7, this.teamY[this.cursorMember] - 22 - 14 + bob, 33);
        }

        switch (Device.key)
        {
            case -7:
                if (this.previousMode == 11)
                {
                    this.setMode(11);
                }
                else if (this.previousMode == 7)
                {
                    this.setMode(7);
                }

                this.clearSelection();
                return;

            case -6:
            case -5:
            case 53:
                if (this.previousMode == 11)
                {
                    if (!this.targetAll)
                    {
                        this.memberSelected[this.cursorMember] = 1;
                    }

                    for (int i = 0; i < this.memberSelected.length; i++)
                    {
                        byte id = this.teamIds[i];

                        if (this.memberSelected[i] > 0 && this.isActive(i))
                        {
                            int oldHp = this.teamHp[i];
                            int oldMp = this.teamMp[i];
                            int maxHp;
                            int maxMp;

                            if (this.teamIsHero[i] == 1)
                            {
                                maxHp = this.game.units[id].maxHp;
                                maxMp = this.game.units[id].maxMp;
                            }
                            else
                            {
                                maxHp = Unit.maxHpOf(id, 1);
                                maxMp = Unit.maxMpOf(id, 1);
                            }

                            this.teamHp[i] += potionHp[this.potionId];
                            this.teamMp[i] += potionMp[this.potionId];

                            if (potionHp[this.potionId] > 0 && potionMp[this.potionId] > 0)
                            {
                                this.setMessage(new StringBuffer().append(this.game.app.infoTable.get(33)).append(potionHp[this.potionId])
                                        .append(this.game.app.infoTable.get(34)).append(potionMp[this.potionId]).append(this.game.app.infoTable.get(35))
                                        .toString());
                            }
                            else
                            {
                                if (potionHp[this.potionId] > 0)
                                {
                                    this.setMessage(new StringBuffer().append(this.game.app.infoTable.get(33)).append(potionHp[this.potionId])
                                            .append(this.game.app.infoTable.get(34)).toString());
                                }

                                if (potionMp[this.potionId] > 0)
                                {
                                    this.setMessage(new StringBuffer().append(this.game.app.infoTable.get(33)).append(potionMp[this.potionId])
                                            .append(this.game.app.infoTable.get(35)).toString());
                                }
                            }

                            if (this.teamHp[i] >= maxHp)
                            {
                                this.teamHp[i] = maxHp;
                            }

                            if (this.teamMp[i] >= maxMp)
                            {
                                this.teamMp[i] = maxMp;
                            }

                            this.hpGain[i] = this.teamHp[i] - oldHp;
                            this.mpGain[i] = this.teamMp[i] - oldMp;
                        }
                    }

                    this.potions[this.potionId]--;
                    this.clearSelection();
                    this.setMode(12);
                    return;
                }

                if (this.previousMode == 7)
                {
                    this.castHeal();
                    return;
                }

                this.setMode(0);
                break;

            case -4:
            case -2:
            case 54:
            case 56:
                if (this.previousMode != 11 && this.previousMode != 7)
                {
                    if (!this.targetAll)
                    {
                        int next = nextValid(this.activeMember, this.teamIds, 0, 127);

                        while (next != this.activeMember)
                        {
                            if (this.isActive(next) && !this.teamActed[next])
                            {
                                this.activeMember = next;
                            }
                            else
                            {
                                next = nextValid(next, this.teamIds, 0, 127);
                            }

                            this.cursorMember = this.activeMember;
                        }
                    }

                    break;
                }

                if (!this.targetAll)
                {
                    int next = nextValid(this.activeMember, this.teamIds, 0, 127);

                    while (next != this.activeMember)
                    {
                        if (this.isActive(next))
                        {
                            this.activeMember = next;
                        }
                        else
                        {
                            next = nextValid(next, this.teamIds, 0, 127);
                        }

                        this.cursorMember = this.activeMember;
                    }
                }

                break;

            case -3:
            case -1:
            case 50:
            case 52:
                if (this.previousMode != 11 && this.previousMode != 7)
                {
                    if (!this.targetAll)
                    {
                        int previous = prevValid(this.activeMember, this.teamIds, 0, 127);

                        while (previous != this.activeMember)
                        {
                            if (this.isActive(previous) && !this.teamActed[previous])
                            {
                                this.activeMember = previous;
                            }
                            else
                            {
                                previous = prevValid(previous, this.teamIds, 0, 127);
                            }

                            this.cursorMember = this.activeMember;
                        }
                    }

                    break;
                }

                if (!this.targetAll)
                {
                    int previous = prevValid(this.activeMember, this.teamIds, 0, 127);

                    while (previous != this.activeMember)
                    {
                        if (this.isActive(previous))
                        {
                            this.activeMember = previous;
                        }
                        else
                        {
                            previous = prevValid(previous, this.teamIds, 0, 127);
                        }

                        this.cursorMember = this.activeMember;
                    }
                }

                break;

            default:
                break;
        }
    }

    private void clearSelection()
    {
        this.targetAll = false;

        for (int i = 0; i < 5; i++)
        {
            this.memberSelected[i] = 0;
        }
    }

    private void castHeal()
    {
        for (int i = 0; i < 5; i++)
        {
            this.hpGain[i] = -1;
            this.mpGain[i] = -1;
        }

        if (!this.targetAll)
        {
            this.memberSelected[this.cursorMember] = 1;
        }

        for (int i = 0; i < this.memberSelected.length; i++)
        {
            byte id = this.teamIds[i];

            if (this.memberSelected[i] > 0 && this.isActive(i))
            {
                int oldHp = this.teamHp[i];
                int maxHp;

                if (this.teamIsHero[i] == 1)
                {
                    maxHp = this.game.units[id].maxHp;
                }
                else
                {
                    maxHp = Unit.maxHpOf(id, 1);
                }

                int root = this.rootOf(this.casterMember);
                int heal = this.attackOf(this.casterMember) + Unit.skillCost[this.skillId] + root;
                int crit = this.critOf(this.casterMember);

                if (Device.random(0, 99) < crit)
                {
                    heal <<= 1;
                }

                this.teamHp[i] += heal;

                if (this.teamHp[i] >= maxHp)
                {
                    this.teamHp[i] = maxHp;
                }

                this.hpGain[i] = this.teamHp[i] - oldHp;
            }
        }

        this.teamMp[this.casterMember] -= Unit.skillCost[this.skillId] / 2;
        this.clearSelection();
        this.setMode(16);
        this.startEffect(true);
    }

    private void drawRecovery(Graphics g)
    {
        if (this.hpAnim > 0)
        {
            for (int i = 0; i < 5; i++)
            {
                if (this.hpGain[i] >= 0)
                {
                    drawOutlinedNumber(g, this.hpGain[i], 8 - this.hpAnim, this.teamX[i], this.teamY[i] - 31, 65280, 16777215);
                }
            }

            this.hpAnim--;
            return;
        }

        if (this.mpAnim > 0)
        {
            for (int i = 0; i < 5; i++)
            {
                if (this.mpGain[i] >= 0)
                {
                    drawOutlinedNumber(g, this.mpGain[i], 8 - this.mpAnim, this.teamX[i], this.teamY[i] - 31, 255, 16777215);
                }
            }

            this.mpAnim--;
            return;
        }

        if (this.mode == 16)
        {
            this.teamActed[this.casterMember] = true;
        }

        if (this.nextTurn())
        {
            this.setMode(4);
            return;
        }

        this.setMode(3);
    }

    private void drawHealEffect(Graphics g)
    {
        if (this.hpAnim > 0)
        {
            if (this.effectPlaying)
            {
                for (int i = 0; i < 5; i++)
                {
                    if (this.hpGain[i] >= 0)
                    {
                        this.drawEnemyEffect(Device.screen, this.enemyX[this.actingEnemy], this.enemyY[this.actingEnemy], this.teamX[i], this.teamY[i]);
                    }
                }

                if (this.hpAnim % 2 == 0 && this.game.frames[this.effectIndex].nextFrame())
                {
                    this.effectPlaying = false;
                }
            }

            this.hpAnim--;
        }

        this.drawRecovery(g);
    }

    private void attackEnemy(int member)
    {
        byte id = this.teamIds[member];

        if (Unit.attackArea[id] == 0)
        {
            this.enemyDamage[this.targetEnemy] = this.physicalDamage(member, this.targetEnemy);
        }
        else
        {
            for (int i = 0; i < this.enemyDamage.length; i++)
            {
                if (this.enemyIds[i] >= 0)
                {
                    this.enemyDamage[i] = this.physicalDamage(member, i);
                }
            }
        }

        this.teamActed[member] = true;
    }

    private void updateEnemyTurn()
    {
        byte enemy = this.enemyIds[this.actingEnemy];
        byte area = 0;

        if (enemy >= 0)
        {
            area = Unit.attackArea[enemy];
        }

        if (this.tick >= 4 && this.animStep == 0)
        {
            if (!this.effectPlaying)
            {
                this.skillId = Unit.attackEffect[enemy];
                this.startEffect(false);

                // Default to the last living member, then pick randomly among the living
                int target = 0;

                for (int i = 0; i < this.teamIds.length; i++)
                {
                    if (this.isActive(i))
                    {
                        target = i;
                    }
                }

                for (int i = 0; i < this.teamIds.length; i++)
                {
                    if (this.isActive(i) && Device.random(0, 3) < 2)
                    {
                        target = i;
                    }
                }

                this.enemyTarget = target;
            }
            else
            {
                int height = this.game.sprites.height(64 - Unit.spriteSize[this.enemyIds[this.actingEnemy]]);

                if (area == 0)
                {
                    this.drawEnemyEffect(Device.screen, this.enemyX[this.actingEnemy], this.enemyY[this.actingEnemy] - height / 2,
                            this.teamX[this.enemyTarget], this.teamY[this.enemyTarget]);
                }
                else
                {
                    for (int i = 0; i < 5; i++)
                    {
                        if (this.isActive(i))
                        {
                            this.drawEnemyEffect(Device.screen, this.enemyX[this.actingEnemy], this.enemyY[this.actingEnemy] - height / 2,
                                    this.teamX[i], this.teamY[i]);
                        }
                    }
                }

                if (this.animStep % 2 == 0 && this.game.frames[this.effectIndex].nextFrame())
                {
                    this.animStep = 1;

                    int attacker = this.actingEnemy;
                    byte kind = this.enemyIds[attacker];

                    if (Unit.attackArea[kind] == 0)
                    {
                        this.teamDamage[this.enemyTarget] = this.enemyAttack(this.actingEnemy, this.enemyTarget);
                    }
                    else
                    {
                        for (int i = 0; i < this.teamDamage.length; i++)
                        {
                            if (this.isActive(i))
                            {
                                this.teamDamage[i] = this.enemyAttack(this.actingEnemy, i);
                            }
                        }
                    }

                    this.enemyActed[attacker] = true;
                    this.enemyStates[this.actingEnemy] = 0;
                }
            }
        }

        if (this.animStep > 0)
        {
            for (int i = 0; i < 5; i++)
            {
                if (this.isActive(i) && this.teamDamage[i] >= 0)
                {
                    drawOutlinedNumber(Device.screen, this.teamDamage[i], this.animStep, this.teamX[i], this.teamY[i] - 22 - (this.animStep << 1),
                            16711680, 16777215);
                }
            }

            this.animStep++;

            if (this.animStep == 8)
            {
                for (int i = 0; i < 5; i++)
                {
                    if (this.teamIds[i] >= 0)
                    {
                        if (this.teamStates[i] == 5)
                        {
                            this.teamStates[i] = 0;
                        }

                        if (this.teamStates[i] == 3 && this.teamIsHero[i] == 1)
                        {
                            this.game.units[this.teamIds[i]].setAction((byte) 3);
                        }

                        this.teamDamage[i] = -1;
                    }
                }

                if (this.checkBattleEnd())
                {
                    return;
                }

                if (this.nextTurn())
                {
                    this.setMode(3);
                    return;
                }

                this.setMode(4);
            }
        }
    }

    private int physicalDamage(int member, int enemy)
    {
        int attack = this.attackOf(member);
        int defense = Unit.defenseOf(this.enemyIds[enemy], this.enemyLevels[enemy]);
        int damage = attack > defense ? attack - defense : 1;
        int crit = this.critOf(member);

        if (Device.random(0, 99) < crit)
        {
            damage <<= 1;
            this.setMessage(new StringBuffer().append(this.game.app.infoTable.get(30)).append(damage).toString());
        }
        else
        {
            this.setMessage(new StringBuffer().append(this.game.app.infoTable.get(29)).append(damage).toString());
        }

        this.enemyHp[enemy] -= damage;

        if (this.enemyHp[enemy] <= 0)
        {
            this.enemyHp[enemy] = 0;
            this.enemyStates[enemy] = 3;
        }
        else
        {
            this.enemyStates[enemy] = 1;
        }

        return damage;
    }

    private int skillDamage(int member, int skill, int enemy)
    {
        int root = this.rootOf(member);
        int base = this.attackOf(member) * Unit.attackRatio[skill] / 10 + root * Unit.defenseRatio[skill] / 10;
        int damage = base + base * this.artBonus(member, skill) / 100;
        int crit = this.critOf(member);

        if (Device.random(0, 99) < crit)
        {
            damage <<= 1;
            this.setMessage(new StringBuffer().append(this.game.app.infoTable.get(32)).append(damage).toString());
        }
        else
        {
            this.setMessage(new StringBuffer().append(this.game.app.infoTable.get(31)).append(damage).toString());
        }

        this.enemyHp[enemy] -= damage;

        if (this.enemyHp[enemy] <= 0)
        {
            this.enemyHp[enemy] = 0;
            this.enemyStates[enemy] = 3;
        }
        else
        {
            this.enemyStates[enemy] = 1;
        }

        return damage;
    }

    private int attackOf(int member)
    {
        byte id = this.teamIds[member];
        int attack;

        if (this.teamIsHero[member] == 1)
        {
            attack = this.game.units[id].getAttack();
        }
        else
        {
            attack = Unit.attackOf(id, 1);
        }

        return attack;
    }

    private int critOf(int member)
    {
        byte id = this.teamIds[member];
        int crit;

        if (this.teamIsHero[member] == 1)
        {
            crit = this.game.units[id].getCritical();
        }
        else
        {
            crit = Unit.critRates[id];
        }

        return crit;
    }

    private int rootOf(int member)
    {
        byte id = this.teamIds[member];
        int root;

        if (this.teamIsHero[member] == 1)
        {
            root = this.game.units[id].getConstitution();
        }
        else
        {
            root = Unit.rootOf(id, 1);
        }

        return root;
    }

    private int artBonus(int member, int skill)
    {
        int bonus = 0;
        byte id = this.teamIds[member];

        if (this.teamIsHero[member] == 1)
        {
            for (int i = 0; i < 6; i++)
            {
                if (this.game.units[id].skillLearned[i] > 0)
                {
                    short level = this.game.units[id].artLevels[i];

                    if (this.game.skillFirstEffect[i] == skill)
                    {
                        bonus += this.game.skillPowerRate[i] * (level + 10);
                    }

                    if (this.game.skillSecondEffect[i] == skill)
                    {
                        bonus += this.game.skillPowerRate[i] * (level + 10);
                    }

                    if (this.game.skillThirdEffect[i] == skill)
                    {
                        bonus += this.game.skillPowerRate[i] * (level + 10);
                    }
                }
            }
        }
        else
        {
            bonus = 0;
        }

        return bonus;
    }

    private int enemyAttack(int enemy, int member)
    {
        int attack = Unit.attackOf(this.enemyIds[enemy], this.enemyLevels[enemy]);

        byte id = this.teamIds[member];

        int defense;

        if (this.teamIsHero[member] == 1)
        {
            defense = this.game.units[id].getDefense();
        }
        else
        {
            defense = Unit.defenseOf(id, 1);
        }

        int damage = attack > defense ? attack - defense : 1;

        if (Device.random(0, 99) < 5)
        {
            damage <<= 1;
            this.setMessage(new StringBuffer().append(this.game.app.infoTable.get(30)).append(damage).toString());
        }
        else
        {
            this.setMessage(new StringBuffer().append(this.game.app.infoTable.get(29)).append(damage).toString());
        }

        this.teamHp[member] -= damage;

        if (this.teamHp[member] <= 0)
        {
            this.teamHp[member] = 0;
            this.teamStates[member] = 3;

            if (this.teamIsHero[member] == 1)
            {
                this.game.units[this.teamIds[member]].setAction((byte) 3);
            }
        }
        else
        {
            this.teamStates[member] = 5;
        }

        return damage;
    }

    private static void drawOutlinedNumber(Graphics g, int value, int step, int x, int y, int color, int outlineColor)
    {
        g.setColor(outlineColor);
        g.drawString(new StringBuffer().append(value).append("").toString(), x - 1, y - (step << 2), 17);
        g.drawString(new StringBuffer().append(value).append("").toString(), x + 1, y - (step << 2), 17);
        g.drawString(new StringBuffer().append(value).append("").toString(), x, y - 1 - (step << 2), 17);
        g.drawString(new StringBuffer().append(value).append("").toString(), x, y + 1 - (step << 2), 17);
        g.setColor(color);
        g.drawString(new StringBuffer().append(value).append("").toString(), x, y - (step << 2), 17);
    }

    private void drawDamageBar(Graphics g, int x, int y, int width, int height, int max, int current, int frameColor, int fillColor)
    {
        if (max <= 0)
        {
            return;
        }

        if (current < 0)
        {
            return;
        }

        int filled = ratio(max, current, 30);

        g.setColor(1053232);
        g.fillRect(x, y - 30, 4, 30);
        g.setColor(fillColor);
        g.fillRect(x, y - filled, 4, filled);
        g.setColor(frameColor);
        g.drawRect(x, y - 30, 4, 30);
    }

    public static int nextValid(int current, byte[] values, int min, int max)
    {
        if (values.length == 0)
        {
            return 0;
        }

        int start = current;

        for (int i = (current + 1) % values.length; i != start; i = (i + 1) % values.length)
        {
            if (values[i] >= min && values[i] <= 127)
            {
                return i;
            }
        }

        return 0;
    }

    public static int prevValid(int current, byte[] values, int min, int max)
    {
        if (values.length == 0)
        {
            return 0;
        }

        int start = current;

        if (--current < 0)
        {
            current += values.length;
        }

        while (current != start)
        {
            if (values[current] >= min && values[current] <= 127)
            {
                return current;
            }

            if (--current < 0)
            {
                current += values.length;
            }
        }

        return 0;
    }

    private void drawSkillMenu(Graphics g)
    {
        byte id = this.teamIds[this.activeMember];
        int count = this.game.units[id].skillCount;

        if (this.tick > 2)
        {
            switch (Device.key)
            {
                case -7:
                    this.setMode(0);
                    break;

                case -6:
                case -5:
                case 53:
                    if (count > 0)
                    {
                        this.skillId = this.game.units[id].skills[this.skillCursor];

                        if (this.teamMp[this.activeMember] >= Unit.skillCost[this.skillId] / 2)
                        {
                            byte target;

                            if ((target = Unit.skillTarget[this.skillId]) >= 2)
                            {
                                if (target == 3)
                                {
                                    this.targetAll = true;
                                }
                                else if (target == 2)
                                {
                                    this.targetAll = false;
                                }

                                this.casterMember = this.activeMember;
                                this.setMode(4);
                                return;
                            }

                            if (target == 0)
                            {
                                this.targetAll = false;
                            }
                            else
                            {
                                this.targetAll = true;
                            }

                            this.setMode(1);
                        }
                        else
                        {
                            this.game.showMessage("\u6cd5\u529b\u4e0d\u8db3", 3);
                        }
                    }

                    return;

                case -2:
                case 56:
                    this.skillCursor = Device.next(this.skillCursor, count, true);

                    if (count > 0)
                    {
                        this.describeSkill();
                    }

                    break;

                case -1:
                case 50:
                    this.skillCursor = Device.previous(this.skillCursor, count, true);

                    if (count > 0)
                    {
                        this.describeSkill();
                    }

                    break;

                default:
                    break;
            }
        }

        int height = count < 3 ? 20 + count * 18 : 92;

        if (count == 0)
        {
            height = 38;
        }

        int top = 320 - height >> 1;

        this.game.drawBox(g, 0, top, 240, height);

        if (count == 0)
        {
            g.setColor(16777215);
            g.drawString("\u4e0d\u4f1a\u4efb\u4f55\u62db\u6570", 120, top + 10, 17);
            return;
        }

        int first = 0;

        if (this.skillCursor >= 4)
        {
            first = this.skillCursor - 4 + 1;
        }

        int visible = count - first > 4 ? 4 : count - first;

        for (int i = 0; i < visible; i++)
        {
            byte skill = this.game.units[id].skills[i + first];

            g.setColor(16777215);

            if (this.teamMp[this.activeMember] < Unit.skillCost[skill] / 2)
            {
                g.setColor(8947848);
            }

            if (i + first == this.skillCursor)
            {
                g.setColor(16392709);
            }

            g.drawString(this.game.effectNames.get(skill), 5, top + 10 + i * 18, 20);
            g.drawString(new StringBuffer().append("\u6d88\u8017").append(Unit.skillCost[skill] / 2).toString(), 220, top + 10 + i * 18, 24);
        }

        if (this.skillCursor > 0)
        {
            Device.drawArrow(this.game.images.get(0), 120, top, 33);
        }

        if (this.skillCursor < count - 1)
        {
            Device.screen.drawImage(this.game.images.get(0), 120, top + height, 17);
        }
    }

    public final void fillList(int kind, int level)
    {
        this.listItems.delete(0, this.listItems.length());

        switch (kind)
        {
            case 0:
                this.collectDrops(level, false, 0, 9);

                for (int i = 0; i < this.dropCandidates.length(); i++)
                {
                    this.listItems.append(this.dropCandidates.charAt(i));
                }

                return;

            case 1:
                for (int i = 4; i < this.potions.length; i++)
                {
                    this.listItems.append((char) i);
                }

                return;

            case 2:
                this.listEquipment(-1, 1023);
                return;

            case 3:
                this.collectDrops(level, false, 0, 4);

                for (int i = 0; i < this.dropCandidates.length(); i++)
                {
                    this.listItems.append(this.dropCandidates.charAt(i));
                }

                return;

            case 4:
                this.collectDrops(level, false, 5, 9);

                for (int i = 0; i < this.dropCandidates.length(); i++)
                {
                    this.listItems.append(this.dropCandidates.charAt(i));
                }

                break;

            default:
                break;
        }
    }

    public final void listOwned(byte[] counts)
    {
        this.listItems.delete(0, this.listItems.length());

        for (int i = 0; i < counts.length; i++)
        {
            if (counts[i] > 0)
            {
                this.listItems.append((char) i);
            }
        }
    }

    public final void listEquipment(int unit, int mask)
    {
        this.listItems.delete(0, this.listItems.length());

        int allowed;

        if (unit >= 0)
        {
            allowed = Unit.typeMask[unit];
        }
        else
        {
            allowed = 65535;
        }

        if (mask >= 0)
        {
            allowed &= mask;
        }

        for (int i = 0; i < this.inventory.length() / 4; i++)
        {
            char item = this.inventory.charAt(i << 2);
            char itemKind = this.inventory.charAt((i << 2) + 1);

            if (item > '\0' && (allowed & 1 << itemKind) > 0)
            {
                this.listItems.append((char) i);
            }
        }
    }

    public final void drawItemSlot(int top, Graphics g, int cursor)
    {
        switch (Device.key)
        {
            case -6:
            case -5:
            case 53:
                if (this.game.state == 13)
                {
                    this.upgradeItem = this.listItems.charAt(cursor);

                    short item = (short) this.entryAt(this.upgradeItem, 0);
                    short level = (short) this.entryAt(this.upgradeItem, 2);
                    short quality = (short) this.entryAt(this.upgradeItem, 3);

                    this.upgradeCost = GameScreen.itemPrice(item, level, quality) / 2;

                    if (quality >= 4)
                    {
                        this.game.showMessage("\u5df2\u7ecf\u662f\u6700\u597d\u54c1\u8d28", 2);
                        break;
                    }

                    if (this.silver >= this.upgradeCost)
                    {
                        this.game.dialogType = 8;
                        this.game.setState(37);
                        break;
                    }

                    this.game.dialogType = 16;
                    this.game.setState(37);
                }

                break;

            default:
                break;
        }

        top += 18;

        int length;

        if ((length = this.listItems.length()) == 0)
        {
            g.setColor(16777164);
            g.drawString("\u65e0\u6b64\u7c7b\u7269\u54c1", 10, 142, 20);
        }
        else
        {
            int first = 0;

            if (cursor >= 8)
            {
                first = cursor - 8 + 1;
            }

            int visible = length - first > 8 ? 8 : length - first;

            g.setColor(4617458);
            g.fillRect(4, top + (cursor - first) * 18, 112, 18);
            g.setColor(11793088);
            g.drawRect(4, top + (cursor - first) * 18, 112, 18);

            for (int i = 0; i < visible; i++)
            {
                char entry = this.listItems.charAt(i + first);

                g.setColor(1053232);

                if (i + first == this.markedIndex)
                {
                    g.setColor(255);
                }

                short item = (short) this.entryAt(entry, 0);
                short level = (short) this.entryAt(entry, 2);
                short quality = (short) this.entryAt(entry, 3);

                this.game.drawItemName(item, level, quality, 5, top + i * 18, 20);
            }

            if (cursor > 0)
            {
                Device.drawArrow(this.game.images.get(0), 110, top, 40);
            }

            if (cursor < length - 1)
            {
                Device.screen.drawImage(this.game.images.get(0), 110, top + 18 * visible, 24);
            }

            char entry = this.listItems.charAt(cursor);
            short item = (short) this.entryAt(entry, 0);
            short level = (short) this.entryAt(entry, 2);
            short quality = (short) this.entryAt(entry, 3);

            if (this.game.state == 16)
            {
                g.drawImage(this.game.images.get(82), 230, top + 9, 10);
                GameApp.drawOutlinedText(g, new StringBuffer().append("\u4ef7\u683c").append(GameScreen.itemPrice(item, level, quality) / 4).toString(), 130, top,
                        16777215, 1053232, 20);
            }

            this.drawItemDetail(g, 120, top, item, level, quality);
        }

        if (length != 0 && this.game.state == 13)
        {
            GameApp.drawLeftLabel("\u6253\u9020", 1053232);
        }
    }

    public final void drawPotionSlot(Graphics g, int cursor)
    {
        this.tick++;

        int length = this.listItems.length();

        if (this.tick > 2)
        {
            switch (Device.key)
            {
                case -6:
                case -5:
                case 53:
                    if (length > 0)
                    {
                        this.potionId = this.listItems.charAt(this.potionCursor);

                        if (potionArea[this.potionId] == 1)
                        {
                            this.targetAll = true;
                            break;
                        }

                        this.targetAll = false;
                    }

                    break;

                default:
                    break;
            }
        }

        if (length == 0)
        {
            g.setColor(16777164);
            g.drawString("\u65e0\u836f\u54c1", 19, 160, 20);
            return;
        }

        int first = 0;

        if (cursor >= 8)
        {
            first = cursor - 8 + 1;
        }

        int visible = length - first > 8 ? 8 : length - first;

        g.setColor(4617458);
        g.fillRect(4, 117 + (cursor - first) * 18, 112, 18);
        g.setColor(11793088);
        g.drawRect(4, 117 + (cursor - first) * 18, 112, 18);

        for (int i = 0; i < visible; i++)
        {
            char potion = this.listItems.charAt(i + first);

            g.setColor(16777164);
            g.drawString(new StringBuffer().append(this.consumableNames.get(potion)).append(this.potions[potion]).toString(), 5, 117 + i * 18, 20);
        }

        if (cursor > 0)
        {
            Device.drawArrow(this.game.images.get(0), 110, 117, 40);
        }

        if (cursor < length - 1)
        {
            Device.screen.drawImage(this.game.images.get(0), 110, 117 + visible * 18, 24);
        }

        char potion = this.listItems.charAt(cursor);

        if (this.game.state == 16 || this.game.state == 37)
        {
            GameApp.drawOutlinedText(g, new StringBuffer().append("\u4ef7\u683c").append(GameScreen.consumablePrice(potion)).toString(), 130, 117, 16777215,
                    1053232, 20);
        }

        this.drawItemStatLines(g, 135, this.listItems.charAt(cursor));
    }

    private void drawPotionMenu(Graphics g)
    {
        int length = this.listItems.length();

        if (this.tick > 2)
        {
            switch (Device.key)
            {
                case -7:
                    this.setMode(0);
                    return;

                case -6:
                case -5:
                case 53:
                    if (length > 0)
                    {
                        this.potionId = this.listItems.charAt(this.potionCursor);

                        if (potionArea[this.potionId] == 1)
                        {
                            this.targetAll = true;
                        }
                        else
                        {
                            this.targetAll = false;
                        }

                        this.setMode(4);
                    }

                    return;

                case -2:
                case 56:
                    if (length > 0)
                    {
                        this.potionCursor = Device.next(this.potionCursor, length, true);
                    }

                    break;

                case -1:
                case 50:
                    if (length > 0)
                    {
                        this.potionCursor = Device.previous(this.potionCursor, length, true);
                    }

                    break;

                default:
                    break;
            }
        }

        int height = 92;

        if (length == 0)
        {
            height = 38;
        }

        int top = 320 - height >> 1;

        this.game.drawBox(g, 0, top, 120, height);
        this.game.drawBox(g, 120, top, 120, height);

        if (length == 0)
        {
            g.setColor(16777215);
            g.drawString("\u65e0\u836f\u54c1", 19, top + 10, 20);
            return;
        }

        int first = 0;

        if (this.potionCursor >= 4)
        {
            first = this.potionCursor - 4 + 1;
        }

        int visible = length - first > 4 ? 4 : length - first;

        for (int i = 0; i < visible; i++)
        {
            char potion = this.listItems.charAt(i + first);

            g.setColor(16777215);

            if (i + first == this.potionCursor)
            {
                g.setColor(16392709);
            }

            g.drawString(new StringBuffer().append(this.consumableNames.get(potion)).append(this.potions[potion]).toString(), 5, top + 10 + i * 18,
                    20);
        }

        if (this.potionCursor > 0)
        {
            Device.drawArrow(this.game.images.get(0), 120, top, 33);
        }

        if (this.potionCursor < length - 1)
        {
            Device.screen.drawImage(this.game.images.get(0), 120, top + height, 17);
        }

        this.drawItemStatLines(g, top, this.listItems.charAt(this.potionCursor));
    }

    private static int statBonusAttack(int item, int level, int quality)
    {
        if (item < 0)
        {
            return 0;
        }

        int value;

        if ((value = baseAtk[item]) > 0)
        {
            value += level + (quality << 1) + itemLevel[item];
        }

        return value;
    }

    private static int statBonusDefense(int item, int level, int quality)
    {
        if (item < 0)
        {
            return 0;
        }

        int value;

        if ((value = baseDef[item]) > 0)
        {
            value += level + (quality << 1) + itemLevel[item];
        }

        return value;
    }

    private static int critRate(int item, int quality)
    {
        if (item < 0)
        {
            return 0;
        }

        int value;

        if ((value = baseCrit[item]) > 0 && (value += quality + itemLevel[item] / 2) > 80)
        {
            value = 80;
        }

        return value;
    }

    private static int statBonusRoot(int item, int level, int quality)
    {
        if (item < 0)
        {
            return 0;
        }

        int value;

        if ((value = baseRoot[item]) > 0)
        {
            value += level + (quality << 1) + itemLevel[item];
        }

        return value;
    }

    private void drawCompare(Graphics g, int diff, boolean worse, int x, int y, int anchor)
    {
        if (this.game.state != 35)
        {
            return;
        }

        if (diff == 0)
        {
            GameApp.drawOutlinedText(g, new StringBuffer().append("-").append(diff).toString(), 237, y, 16776960, 5113350, 24);
            return;
        }

        if (worse)
        {
            GameApp.drawOutlinedText(g, new StringBuffer().append("-").append(diff).toString(), 237, y, 16711680, 5113350, 24);
            return;
        }

        GameApp.drawOutlinedText(g, new StringBuffer().append("+").append(diff).toString(), 237, y, 65280, 5113350, 24);
    }

    public final void drawItemDetail(Graphics g, int x, int y, int item, int level, int quality)
    {
        if (item < 0)
        {
            return;
        }

        if (itemType[item] == 10)
        {
            return;
        }

        g.setColor(1053232);

        int line = y + 18 + 25;

        GameApp.drawOutlinedText(g, new StringBuffer().append("\u54c1\u8d28:").append(this.qualityNames.substring(quality << 1, (quality << 1) + 2)).toString(),
                128, line, 16777215, 1053232, 20);

        line += 18;

        short equipped = this.game.units[this.game.selectedUnit].equipItem[this.game.selectedSlot];
        short equippedLevel = this.game.units[this.game.selectedUnit].equipPlus[this.game.selectedSlot];
        short equippedQuality = this.game.units[this.game.selectedUnit].equipQuality[this.game.selectedSlot];

        int attack;

        if ((attack = statBonusAttack(item, level, quality)) > 0)
        {
            GameApp.drawOutlinedText(g, new StringBuffer().append("\u653b\u51fb+").append(attack).toString(), 128, line, 16777215, 1053232, 20);

            int current = statBonusAttack(equipped, equippedLevel, equippedQuality);

            this.drawCompare(g, Math.abs(attack - current), current >= attack, 237, line, 24);
        }

        line += 18;

        int defense;

        if ((defense = statBonusDefense(item, level, quality)) > 0)
        {
            GameApp.drawOutlinedText(g, new StringBuffer().append("\u9632\u5fa1+").append(defense).toString(), 128, line, 16777215, 1053232, 20);

            int current = statBonusDefense(equipped, equippedLevel, equippedQuality);

            this.drawCompare(g, Math.abs(defense - current), current >= defense, 237, line, 24);
        }

        line += 18;

        int root;

        if ((root = statBonusRoot(item, level, quality)) > 0)
        {
            GameApp.drawOutlinedText(g, new StringBuffer().append("\u6839\u9aa8+").append(root).toString(), 128, line, 16777215, 1053232, 20);

            int current = statBonusRoot(equipped, equippedLevel, equippedQuality);

            this.drawCompare(g, Math.abs(root - current), current >= root, 237, line, 24);
        }

        line += 18;

        int crit;

        if ((crit = critRate(item, quality)) > 0)
        {
            GameApp.drawOutlinedText(g, new StringBuffer().append("\u66b4\u51fb+").append(crit).append("%").toString(), 128, line, 16777215, 1053232, 20);

            int current = critRate(equipped, equippedQuality);

            this.drawCompare(g, Math.abs(crit - current), current >= crit, 237, line, 24);
        }
    }

    private void drawItemStatLines(Graphics g, int y, int potion)
    {
        g.setColor(1053232);

        short hp = potionHp[potion];
        short mp = potionMp[potion];
        byte area = potionArea[potion];
        String prefix = "";
        String text;

        if (area == 0)
        {
            text = new StringBuffer().append(prefix).append("\u5355\u4f53+").toString();
        }
        else
        {
            text = new StringBuffer().append(prefix).append("\u5168\u4f53+").toString();
        }

        GameApp.drawOutlinedText(g, text, 130, y + 5, 16777215, 1053232, 20);

        y += 18;

        if (hp > 0)
        {
            GameApp.drawOutlinedText(g, new StringBuffer().append(hp).append("\u751f\u547d").toString(), 130, y + 5, 16777215, 1053232, 20);
            y += 18;
        }

        if (mp > 0)
        {
            GameApp.drawOutlinedText(g, new StringBuffer().append(mp).append("\u6cd5\u529b").toString(), 130, y + 5, 16777215, 1053232, 20);
        }
    }

    public final void setWeather(int weather)
    {
        this.weather = weather;

        switch (this.weather)
        {
            case 1:
                this.particleCount = 1;
                this.particleX = new int[this.particleCount];
                this.particleY = new int[this.particleCount];
                this.particleKind = new int[this.particleCount];

                for (int i = 0; i < this.particleCount; i++)
                {
                    this.particleX[i] = 240;
                    this.particleY[i] = Device.random(106, 213);
                    this.particleKind[i] = Device.random(0, 1);
                }

                return;

            case 2:
            case 3:
                this.particleCount = 20;
                this.particleX = new int[this.particleCount];
                this.particleY = new int[this.particleCount];
                this.particleKind = new int[this.particleCount];

                for (int i = 0; i < this.particleCount; i++)
                {
                    this.particleX[i] = Device.random(0, 160);
                    this.particleY[i] = Device.random(0, 213);
                    this.particleKind[i] = Device.random(0, 1);
                }

                break;

            default:
                break;
        }
    }

    public final void saveState(int slot)
    {
        Device.saveInt(1, 1, slot);
        Device.saveInt(this.silver, 52, slot);
        Device.saveInt(WorldMap.currentMap, 241, slot);
        Device.saveInt(this.game.leader, 124721, slot);

        for (int i = 0; i < 8; i++)
        {
            Device.saveInt(this.game.units[i].hp, 2114, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++)
        {
            Device.saveInt(this.party[i], 28321, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++)
        {
            Device.saveInt(this.team[i], 28705, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++)
        {
            Device.saveInt(this.game.units[i].skillCount, 38689, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++)
        {
            Device.saveInt(this.game.units[i].mp, 2882, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++)
        {
            Device.saveInt(this.game.units[i].level, 3649, i + (slot << 3));
        }

        for (int i = 0; i < 38; i++)
        {
            Device.saveInt(this.game.units[i].status, 4033, i + slot * 38);
        }

        for (int i = 0; i < 38; i++)
        {
            if (this.game.units[i].active)
            {
                Device.saveInt(1, 289, i + slot * 38);
            }
            else
            {
                Device.saveInt(0, 289, i + slot * 38);
            }
        }

        for (int i = 0; i < 38; i++)
        {
            Device.saveInt(this.game.units[i].portrait, 5857, i + slot * 38);
        }

        for (int i = 0; i < 38; i++)
        {
            Device.saveInt(this.game.units[i].getX(), 7682, i + slot * 38);
        }

        for (int i = 0; i < 38; i++)
        {
            Device.saveInt(this.game.units[i].getY(), 11330, i + slot * 38);
        }

        for (int i = 0; i < 38; i++)
        {
            Device.saveInt(this.game.units[i].getSteps(), 14977, i + slot * 38);
        }

        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 30; j++)
            {
                Device.saveInt(this.game.units[i].skills[j], 16801, i * 30 + j + slot * 240);
            }
        }

        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 6; j++)
            {
                Device.saveInt(this.game.units[i].equipItem[j], 29089, (i * 6 << 2) + (j << 2) + slot * 192);
                Device.saveInt(this.game.units[i].equipKind[j], 29089, (i * 6 << 2) + (j << 2) + 1 + slot * 192);
                Device.saveInt(this.game.units[i].equipPlus[j], 29089, (i * 6 << 2) + (j << 2) + 2 + slot * 192);
                Device.saveInt(this.game.units[i].equipQuality[j], 29089, (i * 6 << 2) + (j << 2) + 3 + slot * 192);
            }
        }

        for (int i = 0; i < 4; i++)
        {
            Device.saveInt(this.allies[i], 38305, i + (slot << 3));
        }

        for (int i = 0; i < this.potions.length; i++)
        {
            Device.saveInt(this.potions[i], 39073, i + slot * 30);
        }

        Device.saveInt(this.inventory.length() / 4, 40514, slot);

        for (int i = 0; i < this.inventory.length(); i++)
        {
            if (i < 1200)
            {
                Device.saveInt((byte) this.inventory.charAt(i), 40609, i + slot * 1200);
            }
        }

        for (int i = 0; i < this.game.script.variables.length; i++)
        {
            Device.saveInt(this.game.script.variables[i], 98209, i + slot * 100);
        }

        for (int i = 0; i < this.eventFlags.length; i++)
        {
            Device.saveInt(this.eventFlags[i], 103009, i + (slot << 8));
        }

        for (int i = 0; i < WorldMap.mapItems.length; i++)
        {
            Device.saveInt(WorldMap.mapItems[i], 115298, i + slot * 65);
        }

        for (int i = 0; i < WorldMap.mapFlags.length; i++)
        {
            Device.saveInt(WorldMap.mapFlags[i], 174498, i + (slot << 6));
        }

        for (int i = 0; i < WorldMap.mapData.length; i++)
        {
            Device.saveInt(WorldMap.mapData[i], 121537, i + slot * 65);
        }

        Device.saveInt(this.weather, 124657, slot);

        for (int i = 0; i < this.questStates.length; i++)
        {
            Device.saveInt(this.questStates[i], 124769, i + slot * 100);
        }

        for (int i = 0; i < this.goalStates.length; i++)
        {
            Device.saveInt(this.goalStates[i], 129569, i + slot * 400);
        }

        for (int i = 0; i < this.goalProgress.length; i++)
        {
            Device.saveInt(this.goalProgress[i], 148769, i + slot * 400);
        }

        for (int i = 0; i < 8; i++)
        {
            Device.saveInt(this.game.units[i].currentArt, 167969, i + (slot << 3));

            for (int j = 0; j < 6; j++)
            {
                Device.saveInt(this.game.units[i].skillLearned[j], 168353, i * 6 + j + (slot << 6));
                Device.saveInt(this.game.units[i].artLevels[j], 171425, i * 6 + j + (slot << 6));
            }
        }

        int totalLevel;

        if ((totalLevel = this.game.units[0].level + this.game.units[1].level + this.game.units[2].level) > 300)
        {
            totalLevel = 300;
        }

        if (Device.loadInt(182660, 0) < totalLevel)
        {
            Device.saveInt(totalLevel, 182660, 0);

            int percent;

            if ((percent = totalLevel * 100 / 300) > 100)
            {
                percent = 100;
            }

            Device.saveByte((byte) percent, 182641);
        }

        Device.saveCounters();
    }

    public final void loadState(int slot)
    {
        if (Device.loadInt(1, slot) == 0)
        {
            return;
        }

        this.game.resetGame();
        this.game.clearCaches();

        this.silver = Device.loadInt(52, slot);
        this.weather = Device.loadInt(124657, slot);
        WorldMap.currentMap = Device.loadInt(241, slot);
        this.game.leader = Device.loadInt(124721, slot);

        for (int i = 0; i < 8; i++)
        {
            this.game.units[i].hp = Device.loadInt(2114, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++)
        {
            this.game.units[i].mp = Device.loadInt(2882, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++)
        {
            this.game.units[i].level = Device.loadInt(3649, i + (slot << 3));
        }

        for (int i = 0; i < 38; i++)
        {
            this.game.units[i].status = Device.loadInt(4033, i + slot * 38);
        }

        for (int i = 0; i < 8; i++)
        {
            this.party[i] = (byte) Device.loadInt(28321, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++)
        {
            this.team[i] = (byte) Device.loadInt(28705, i + (slot << 3));
        }

        for (int i = 0; i < 8; i++)
        {
            this.game.units[i].skillCount = Device.loadInt(38689, i + (slot << 3));
        }

        for (int i = 0; i < 38; i++)
        {
            if (Device.loadInt(289, i + slot * 38) == 1)
            {
                this.game.units[i].active = true;
            }
            else
            {
                this.game.units[i].active = false;
            }
        }

        for (int i = 0; i < 38; i++)
        {
            this.game.units[i].portrait = Device.loadInt(5857, i + slot * 38);
        }

        try
        {
            for (int i = 0; i < 38; i++)
            {
                if (i < 8)
                {
                    this.game.units[i].setAppearance(this.game.units[i].portrait, true);
                }
                else
                {
                    this.game.units[i].setAppearance(this.game.units[i].portrait, false);
                }
            }
        }
        catch (Exception e)
        {
        }

        for (int i = 0; i < 38; i++)
        {
            this.game.units[i].setX(Device.loadInt(7682, i + slot * 38));
        }

        for (int i = 0; i < 38; i++)
        {
            this.game.units[i].setY(Device.loadInt(11330, i + slot * 38));
        }

        for (int i = 0; i < 38; i++)
        {
            this.game.units[i].setSteps(Device.loadInt(14977, i + slot * 38));
        }

        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 30; j++)
            {
                this.game.units[i].skills[j] = (byte) Device.loadInt(16801, i * 30 + j + slot * 240);
                Device.saveInt(this.game.units[i].skills[j], 16801, i * 30 + j + slot * 240);
            }
        }

        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 6; j++)
            {
                this.game.units[i].equipItem[j] = (byte) Device.loadInt(29089, (i * 6 << 2) + (j << 2) + slot * 192);
                this.game.units[i].equipKind[j] = (byte) Device.loadInt(29089, (i * 6 << 2) + (j << 2) + 1 + slot * 192);
                this.game.units[i].equipPlus[j] = (byte) Device.loadInt(29089, (i * 6 << 2) + (j << 2) + 2 + slot * 192);
                this.game.units[i].equipQuality[j] = (byte) Device.loadInt(29089, (i * 6 << 2) + (j << 2) + 3 + slot * 192);
            }
        }

        for (int i = 0; i < 4; i++)
        {
            this.allies[i] = (byte) Device.loadInt(38305, i + (slot << 3));
        }

        for (int i = 0; i < this.potions.length; i++)
        {
            this.potions[i] = (byte) Device.loadInt(39073, i + slot * 30);
        }

        int entries = Device.loadInt(40514, slot);

        for (int i = 0; i < entries << 2; i++)
        {
            this.inventory.append((char) Device.loadInt(40609, i + slot * 1200));
        }

        for (int i = 0; i < this.game.script.variables.length; i++)
        {
            this.game.script.variables[i] = (byte) Device.loadInt(98209, i + slot * 100);
        }

        for (int i = 0; i < this.eventFlags.length; i++)
        {
            this.eventFlags[i] = (byte) Device.loadInt(103009, i + (slot << 8));
        }

        for (int i = 0; i < WorldMap.mapItems.length; i++)
        {
            WorldMap.mapItems[i] = (short) Device.loadInt(115298, i + slot * 65);
        }

        for (int i = 0; i < WorldMap.mapFlags.length; i++)
        {
            WorldMap.mapFlags[i] = (short) Device.loadInt(174498, i + (slot << 6));
        }

        for (int i = 0; i < WorldMap.mapData.length; i++)
        {
            WorldMap.mapData[i] = (byte) Device.loadInt(121537, i + slot * 65);
        }

        for (int i = 0; i < this.questStates.length; i++)
        {
            this.questStates[i] = (byte) Device.loadInt(124769, i + slot * 100);
        }

        for (int i = 0; i < this.goalStates.length; i++)
        {
            this.goalStates[i] = (byte) Device.loadInt(129569, i + slot * 400);
        }

        for (int i = 0; i < this.goalProgress.length; i++)
        {
            this.goalProgress[i] = (byte) Device.loadInt(148769, i + slot * 400);
        }

        for (int i = 0; i < 8; i++)
        {
            this.game.units[i].currentArt = (byte) Device.loadInt(167969, i + (slot << 3));

            for (int j = 0; j < 6; j++)
            {
                this.game.units[i].skillLearned[j] = (byte) Device.loadInt(168353, i * 6 + j + (slot << 6));
                this.game.units[i].artLevels[j] = (byte) Device.loadInt(171425, i * 6 + j + (slot << 6));
            }
        }

        this.game.clearFlags();
        GameApp.setNextMode(16);

        this.game.loadMap(WorldMap.currentMap - 1, this.game.units[this.game.leader].getX() >> 4,
                this.game.units[this.game.leader].getY() >> 4);
        this.game.setState(0);
        this.game.locked = false;
        this.game.units[this.game.leader].refresh();
        this.setWeather(this.weather);
        this.game.script.reload();
        Device.changeSound(GameApp.mapMusic);
    }
}

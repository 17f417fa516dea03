/*
 * Runs the game's single screen as a state machine keyed by the int `state`. setState switches
 * state: it records the previous state, zeroes `frame`, clears the key fields and prepares the
 * data that state needs. paint is called once per frame; it advances the current state from
 * Device.key and draws it. The states cover map walking, dialogue, message boxes, scripted moves,
 * menus, shops, the intro pictures, save slots, confirmation dialogs and screen transitions.
 * Several states hand control back to the Navigator `script` by calling resume when they end. The
 * dialogue and message states share the page fields (message, lineLengths, firstLine, shownChars,
 * pageDone) and read them through drawText.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Many states draw with Graphics anchor constants: 20 is TOP|LEFT, 17 is TOP|HCENTER, 36 is
 * BOTTOM|LEFT, 40 is BOTTOM|RIGHT, 24 is TOP|RIGHT and 3 is VCENTER|HCENTER.
 */
public final class GameScreen {
    /**
     * Image cache for most of the screen's art, fetched by number through getImage: arrows (0),
     * portraits (26 plus a portrait id), menu icons, weather particles and intro pictures.
     */
    ResourceCache images;
    /**
     * Current screen state, read by paint's switch on every frame; change it only through setState
     * so that frame, the key fields and the per-state data are reset together.
     */
    public int state;
    GameApp app;
    public ResourceCache sprites;
    public StringBuffer textBuffer;
    /**
     * Screen positions of the six main-menu icons, one per cursor index 0 to 5. paintMainMenu
     * indexes both arrays for every item, so each must keep exactly six entries.
     */
    private static int[] menuIconX = { 18, 48, 72, 84, 19, 44 };
    private static int[] menuIconY = { 235, 247, 272, 302, 274, 301 };
    /**
     * State that was active before the last setState. A mode-2 message returns here when closed.
     * Because showMessage itself calls setState(2), this holds the state that opened the message.
     */
    private int previousState = 0;
    private int spareValue = 0;
    /**
     * Guard for state 26: it is set once battle.loadState(0) has been started, so later frames of
     * the loading screen do not start it again. setState(26) clears it.
     */
    private boolean mapLoadStarted = false;
    /**
     * Guard for state 25 with the same role: startNewGame runs once per entry to the state.
     */
    private boolean newGameStarted = false;
    /**
     * Selects both the key handling and the text of the confirmation box in state 37. The values
     * used are 8 to 17; any other value draws only the empty box.
     */
    public int dialogType = 0;
    /**
     * While true, map walking and camera scrolling use speed 8 instead of 4, and an idle leader's
     * animation advances on every third tick.
     */
    public boolean driving = false;
    /**
     * Set when the quest or skill screen is opened straight from the map (keys 51 and 55). Key -7
     * on those screens then returns to the map and clears the flag, instead of going back to the
     * main menu (state 8).
     */
    public boolean fromMap = false;
    /**
     * Counts onTick calls. It drives map animation (every second tick), driving animation (every
     * third tick) and the blinking on the skill screen.
     */
    public int tickCount;
    /**
     * Zero until the first onTick, which stores the current time here once.
     */
    private long startTime;
    public ResourceCache mapData;
    public ResourceCache effectImages;
    public ResourceCache extraImages;
    public ResourceCache spareImages;
    WorldMap map;
    /**
     * Thirty-eight unit objects created by resetGame. Indexes 0 to 7 are the party members loaded
     * from data; the rest are map figures.
     */
    Unit[] units;
    /**
     * One flag per unit, all set to false by clearFlags.
     */
    boolean[] unitFlags;
    byte[] unitValues;
    /**
     * Index of the unit steered on the map. When it is 0, the equipment and skill screens let the
     * player cycle through party members; otherwise they stay on this unit.
     */
    public int leader = 0;
    public boolean locked = false;
    /**
     * Scripted movement run by state 7. Each frame moves the chosen units one step in
     * moveDirection until moveSteps reaches 0. moveUnitA and moveUnitB name single units and
     * moveRangeStart..moveRangeEnd an inclusive range; a negative value turns that part off. If
     * moveGroup is false, only moveUnitA moves and it must be a valid index.
     */
    public int moveDirection;
    public int moveSteps;
    public int moveUnitA;
    public int moveUnitB;
    public int moveRangeStart;
    public int moveRangeEnd;
    public boolean moveGroup = false;
    /**
     * Scene tables filled by readScenes. sceneStart[s] is the index of scene s's first line in
     * lineSpeakers, lineExtras and dialogueText, and sceneLines[s] is how many lines the scene
     * has.
     */
    private int sceneCount;
    /**
     * Added to script.variables[0] when key 49 on the map opens a scene.
     */
    private int sceneOffset;
    private int speakerCount;
    /**
     * Maps a speaker number to a unit index. Indexes of 8 and above are used directly as portrait
     * ids, and negative ones get no portrait.
     */
    private byte[] speakerUnits;
    private int lineCount;
    byte[] lineSpeakers;
    private byte[] lineExtras;
    short[] sceneStart;
    private byte[] sceneLines;
    /**
     * Position of the current line inside currentScene, counted from sceneStart[currentScene].
     */
    private int lineIndex;
    private int currentScene;
    public TextTable speakerNames;
    public TextTable dialogueText;
    public TextTable titleTexts;
    public TextTable introTexts;
    public TextTable extraTexts;
    public TextTable unitNames;
    public TextTable effectNames;
    public TextTable questInfos;
    public TextTable questNames;
    public TextTable enemyNames;
    public ImageBank[] frames;
    /**
     * Index of the first wrapped line on the page being shown. The dialogue moves it on by 3 for
     * each page.
     */
    public int firstLine;
    private int speaker;
    /**
     * Output of TextTable.wrap as drawText reads it: element 0 is the number of wrapped lines, and
     * element i+1 is the character count of line i.
     */
    public byte[] lineLengths;
    private String message;
    /**
     * Number of characters revealed so far. drawText adds one on each call, so the typewriter
     * shows one more character per frame.
     */
    int shownChars = 0;
    /**
     * When false, drawText shows the whole page at once. A confirm key sets it false on an
     * unfinished dialogue page, and moving to the next page sets it true again.
     */
    private boolean typewriter = true;
    /**
     * True once the current page has been drawn completely; until then a confirm key only finishes
     * the reveal.
     */
    private boolean pageDone = false;
    /**
     * Highlight state while drawing. colorMode 1 means a mark is open and textColor holds its
     * colour. The saved copies carry an open mark over to the next page, because drawText starts
     * each call from the saved values.
     */
    private int textColor;
    private int colorMode = 0;
    private int savedColorMode = 0;
    private int savedColor = 0;
    /**
     * Highlight colours chosen by the characters 'A' to 'D' in dialogue text: character code minus
     * 65 gives index 0 to 3. These characters toggle the colour and are never drawn.
     */
    private int[] markColors = { 16711680, 43520, 255, 5592405 };
    private int messageMode = 0;
    public int messageLength = 0;
    /**
     * Width of one wide glyph in Device.font. Wrapping, message boxes and title columns treat
     * every character as having this width.
     */
    public static final int CHAR_WIDTH = Device.font.stringWidth("\u83dc");
    /**
     * Characters that fit in one line of a 202-pixel box, minus one. With a glyph width of 12: 202
     * / 12 = 16, so the value is 15.
     */
    public static final int CHARS_PER_LINE = 202 / CHAR_WIDTH - 1;
    /**
     * Scene started when the player answers a yes/no box with key -7.
     */
    private int cancelScene;
    private StringBuffer firstChoice;
    private StringBuffer secondChoice;
    private StringBuffer thirdChoice;
    /**
     * Number of options shown by paintChoice, 2 or 3, set by askChoice.
     */
    private int choiceCount = 0;
    Navigator script;
    BattleScreen battle;
    /**
     * Party member and equipment slot (0 to 5) edited on the equipment screen (state 9) and in the
     * equipment list (state 35).
     */
    int selectedUnit;
    int selectedSlot;
    /**
     * Inventory tab: 0 lists potions, 1 lists equipment with mask 1023, 2 with mask 1024.
     */
    private int inventoryTab;
    public TextTable skillNames;
    /**
     * Party member and skill slot (0 to 5) shown on the skill screen.
     */
    private int skillUnit;
    private int skillCursor;
    private int skillCount;
    /**
     * Skill table filled by readSkills, one entry per skill in each array. paintSkills indexes it
     * with the slot cursor, so slot i shows skill i.
     */
    private byte[] skillTypes;
    private byte[] skillCosts;
    public byte[] skillFirstEffect;
    public byte[] skillSecondEffect;
    public byte[] skillThirdEffect;
    public byte[] skillPowerRate;
    private byte[] skillExtras;
    /**
     * Shop shown in state 16. shopType picks the list and the purchase dialog, shopLevel is the
     * quality given to equipment bought there, and shopId is passed to battle.fillList.
     */
    public int shopType;
    public int shopLevel;
    public int shopId;
    /**
     * When 1, state 31 mirrors every title character about the screen width (x becomes 240 - x).
     */
    private int titleMirrored = 0;
    private StringBuffer title;
    /**
     * Set once the title has been fully revealed, so later frames draw all characters without
     * waiting for `frame`.
     */
    private boolean titleDone = false;
    /**
     * Arguments of the pending reward, kept for paintReward in state 30. Kind 0 is equipment; any
     * other kind is a consumable.
     */
    private int rewardKind;
    private int rewardItem;
    private int rewardPlus;
    private int rewardQuality;
    /**
     * When true, key -7 on the save screen returns to the map instead of the system menu, and
     * clears the flag.
     */
    boolean saveFromMap = false;
    /**
     * Paint calls since the last setState. paint increments it before drawing, so the first frame
     * of a state sees 1. Most menus ignore keys until it exceeds 2.
     */
    int frame;
    /**
     * List cursor shared by many states. setState resets it for states 8, 10, 13, 14, 16, 18, 23
     * and 29.
     */
    int cursor;
    /**
     * Transition in progress: transitionType picks the effect and transitionStep counts down to
     * its end. letterbox keeps black bars above and below the map.
     */
    private int transitionType = 0;
    private int transitionStep = 0;
    private boolean letterbox = false;

    /**
     * Only the string buffers are created here. units, battle, script, map and the tables must all
     * be set before paint or setState use them.
     */
    public GameScreen(GameApp app) {
        this.app = app;
        textBuffer = new StringBuffer();
        firstChoice = new StringBuffer();
        secondChoice = new StringBuffer();
        thirdChoice = new StringBuffer();
        title = new StringBuffer();
    }

    /**
     * Every state change goes through here, so `frame` restarts and the key fields are cleared.
     * The switch then prepares only what that state reads. States without a case keep their
     * previous per-state data.
     */
    public final void setState(int state) {
        previousState = this.state;
        this.state = state;
        frame = 0;
        // Both key fields are set to Device.NO_KEY, the value for no key. The
        // press that caused the switch is therefore not seen again by the new state.
        Device.key = Device.NO_KEY;
        Device.heldKey = Device.NO_KEY;
        switch (state) {
            case 0:
                return;
            // Dialogue (1) and message (2) start with no characters revealed and no open highlight
            // carried over.
            case 1:
            case 2:
                lineIndex = 0;
                shownChars = 0;
                pageDone = false;
                colorMode = 0;
                savedColorMode = 0;
                return;
            // The inventory opens on the potion tab. It loads the potion list, then falls through
            // into the cursor reset shared with states 8 and 14.
            case 10:
                inventoryTab = 0;
                battle.listOwned(battle.potions);
                battle.potionCursor = 0;
            case 8:
            case 14:
                cursor = 0;
                break;
            // With leader 0, the equipment screen starts on the first member whose party entry is
            // positive. If none is positive, selectedUnit keeps its old value.
            case 9:
                if (leader == 0) {
                    for (int member = 0; member < 8; member++) {
                        if (battle.party[member] > 0) {
                            selectedUnit = member;
                            break;
                        }
                    }
                } else {
                    selectedUnit = leader;
                }
                selectedSlot = 0;
                return;
            // When leader is 0, selectedUnit is left as it was and only the skill cursor is reset.
            case 11:
                skillUnit = 0;
                skillCursor = 0;
                if (leader != 0) {
                    selectedUnit = leader;
                    return;
                }
                break;
            case 12: {
                // Rebuilds questList as chars holding quest indexes. questPages rounds up: 7
                // quests give 7 / 5 = 1 page plus 1 for the remainder 2, so 2 pages.
                battle.questCursor = 0;
                int[] states = battle.questStates;
                if (battle.questList.length() != 0) {
                    battle.questList.delete(0, battle.questList.length());
                }
                // quests in state 1 or 2 are listed
                for (int quest = 0; quest < states.length; quest++) {
                    if (states[quest] >= 1 && states[quest] <= 2) {
                        battle.questList.append((char) quest);
                    }
                }
                battle.questListSize = battle.questList.length();
                battle.questPages = battle.questListSize / 5;
                if (battle.questListSize % 5 != 0) {
                    battle.questPages++;
                }
                battle.questListTop = 0;
                return;
            }
            // Opens on the equipment list of tab 1 (mask 1023) with the cursor at the top.
            case 13:
                cursor = 0;
                fillInventoryTab(1);
                return;
            case 16:
                cursor = 0;
                // The shop list is rebuilt from shopType and shopId on each entry, so stock
                // changes show the next time the shop opens.
                battle.fillList(shopType, shopId);
                return;
            case 17:
                title.delete(0, title.length());
                title.append(titleTexts.get(0));
                return;
            case 18:
            case 23:
                cursor = 0;
                return;
            case 29:
                cursor = 0;
                return;
            case 35:
                battle.selectedSlot = 0;
                return;
            case 36:
                Device.openSettings();
                return;
            // Clearing the guard lets the new-game or map-loading work run again each time these
            // states are entered.
            case 25:
                newGameStarted = false;
                return;
            case 26:
                mapLoadStarted = false;
                return;
            default:
                break;
        }
    }

    /**
     * Draws and advances one frame of the current state. The labelled switch lets nested key
     * switches end the whole frame with `break dispatch`. Input and drawing happen in the same
     * call, so a key that changes state often leaves this frame's drawing to the new state's next
     * frame.
     */
    public final void paint(Graphics graphics) {
        frame++;
        dispatch: switch (state) {
            case 0: {
                if (driving) {
                    // The camera is moved toward the leader before the map is drawn, at the same
                    // speed as walking, so the view keeps pace with the leader.
                    scrollToward(units[leader].getX(), units[leader].getY(), 8);
                } else {
                    scrollToward(units[leader].getX(), units[leader].getY(), 4);
                }
                paintMap(graphics);
                int pressed = Device.key;
                // held direction keys take priority over the pressed key
                switch (Device.heldKey) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        pressed = Device.heldKey;
                        break;
                    default:
                        break;
                }
                // Driving doubles the step length from 4 to 8 pixels per frame.
                int speed = driving ? 8 : 4;
                switch (pressed) {
                    // Key -7 opens the main menu (state 8) and -6 opens the option list of state
                    // 23.
                    case -7:
                        setState(8);
                        break dispatch;
                    case -6:
                        setState(23);
                        break dispatch;
                    // Each direction has two key codes: a negative code and a MIDP number key (50,
                    // 52, 54, 56 are keys 2, 4, 6, 8). The pairs map to directions 1 (-4/54), 3
                    // (-3/52), 2 (-2/56) and 0 (-1/50). The leader moves only while its action is
                    // 0 or 1.
                    case -4:
                    case 54:
                        switch (units[leader].action) {
                            case 0:
                            case 1:
                                moveUnit(leader, 1, speed);
                                break;
                            default:
                                break;
                        }
                        break dispatch;
                    case -3:
                    case 52:
                        switch (units[leader].action) {
                            case 0:
                            case 1:
                                moveUnit(leader, 3, speed);
                                break;
                            default:
                                break;
                        }
                        break dispatch;
                    case -2:
                    case 56:
                        switch (units[leader].action) {
                            case 0:
                            case 1:
                                moveUnit(leader, 2, speed);
                                break;
                            default:
                                break;
                        }
                        break dispatch;
                    case -1:
                    case 50:
                        switch (units[leader].action) {
                            case 0:
                            case 1:
                                moveUnit(leader, 0, speed);
                                break;
                            default:
                                break;
                        }
                        break dispatch;
                    // Key 49 replays scene script.variables[0] + sceneOffset as a dialogue.
                    case 49:
                        startScene(script.variables[0] + sceneOffset, 0);
                        break dispatch;
                    case 51:
                        fromMap = true;
                        setState(12);
                        break dispatch;
                    case 55:
                        fromMap = true;
                        setState(11);
                        break dispatch;
                    // Since && binds tighter than ||, this refuses when the leader is on foot on a
                    // map whose outdoor entry is 0, or when map.canDrive rejects the leader's
                    // animation, whether driving or not.
                    case 57:
                        if (!driving && WorldMap.outdoor[WorldMap.currentMap] == 0 || !map.canDrive(units[leader].anim)) {
                            showMessage("\u8fd9\u4e0d\u80fd\u9a7e\u8f66", 1);
                            break dispatch;
                        }
                        // Only leader 0 can toggle driving. If stored value 5 is not positive and
                        // the map is neither 4 nor 7, shop page 5 opens instead. Otherwise the key
                        // alternates between dismount and mount.
                        if (leader == 0) {
                            if (Device.loadInt(180772, 5) <= 0 && WorldMap.currentMap != 4 && WorldMap.currentMap != 7) {
                                app.shop.open(5, false, false);
                                break dispatch;
                            }
                            if (driving) {
                                units[leader].dismount();
                                break dispatch;
                            }
                            units[leader].mount();
                            break dispatch;
                        }
                        break;
                    // No movement key: a walking leader (action 1) is set back to 0. While
                    // driving, the animation still steps every third tick. The map is then updated
                    // against the leader's animation.
                    default: {
                        switch (units[leader].action) {
                            case 1:
                                units[leader].setAction((byte) 0);
                                break;
                            default:
                                break;
                        }
                        if (driving && tickCount % 3 == 0) {
                            units[leader].anim.nextFrame();
                        }
                        map.update(units[leader].anim);
                        break;
                    }
                }
                return;
            }
            case 1:
                paintMap(graphics);
                paintDialogue(graphics);
                return;
            case 2:
                // Message backdrop by messageMode: 1 is the map, 2 the menu background image, 0 a
                // plain fill. Mode 3 never reaches this state.
                if (messageMode == 1) {
                    paintMap(graphics);
                } else if (messageMode == 2) {
                    graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
                } else if (messageMode == 0) {
                    Device.fillScreen(1053232);
                }
                paintMessage(graphics);
                return;
            case 3:
                battle.drawBattle(graphics);
                return;
            case 4:
                paintMap(graphics);
                return;
            case 5:
                // Waits while script.delay counts down through zero. A delay of 2 draws the map
                // for 3 frames (2, 1, 0) and resumes the script on the fourth.
                if (script.delay >= 0) {
                    paintMap(graphics);
                    script.delay--;
                    return;
                }
                script.resume();
                return;
            case 6:
                paintMap(graphics);
                paintTransition(graphics);
                return;
            case 7:
                if (moveSteps > 0) {
                    // The camera follows moveUnitA if it is valid, otherwise the first unit of the
                    // range. With neither, focus stays -1 and the camera does not move.
                    int focus = -1;
                    if (moveGroup) {
                        if (moveUnitA >= 0) {
                            focus = moveUnitA;
                            moveUnit(moveUnitA, moveDirection, 4);
                        }
                        if (moveUnitB >= 0) {
                            moveUnit(moveUnitB, moveDirection, 4);
                        }
                        if (moveRangeStart >= 0) {
                            for (int unit = moveRangeStart; unit <= moveRangeEnd; unit++) {
                                if (focus < 0) {
                                    focus = moveRangeStart;
                                }
                                moveUnit(unit, moveDirection, 4);
                            }
                        }
                    } else {
                        moveUnit(moveUnitA, moveDirection, 4);
                        focus = moveUnitA;
                    }
                    if (focus >= 0) {
                        scrollToward(units[focus].getX(), units[focus].getY(), 4);
                    }
                    moveSteps--;
                } else {
                    // When the steps run out, every unit that moved gets action 0 before the
                    // script resumes, so none keeps its walking action.
                    if (moveGroup) {
                        if (moveUnitA >= 0) {
                            units[moveUnitA].setAction((byte) 0);
                        }
                        if (moveUnitB >= 0) {
                            units[moveUnitB].setAction((byte) 0);
                        }
                        if (moveRangeStart >= 0) {
                            for (int unit = moveRangeStart; unit <= moveRangeEnd; unit++) {
                                units[unit].setAction((byte) 0);
                            }
                        }
                    } else {
                        units[moveUnitA].setAction((byte) 0);
                    }
                    script.resume();
                }
                paintMap(graphics);
                return;
            case 8:
                paintMap(graphics);
                paintMainMenu(graphics);
                return;
            case 9:
                paintEquipment(graphics);
                return;
            case 10:
                paintInventory(graphics);
                return;
            case 11:
                paintSkills(graphics);
                return;
            case 12: {
                // Quest list keys: -7 goes back to the map or main menu, confirm opens the detail
                // screen (state 33) for the quest under the cursor, and up/down move without
                // wrapping.
                switch (Device.key) {
                    case -7:
                        if (fromMap) {
                            setState(0);
                            fromMap = false;
                            break dispatch;
                        }
                        setState(8);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (battle.questListSize > 0) {
                            // The quest's info text becomes battle.caption, wrapped into
                            // lineLengths for the detail screen starting at its first line.
                            char selected = battle.questList.charAt(battle.questCursor);
                            battle.caption = questInfos.get(selected);
                            firstLine = 0;
                            lineLengths = TextTable.wrap(battle.caption, 202, CHARS_PER_LINE);
                            setState(33);
                        }
                        break;
                    case -2:
                    case 56:
                        if (battle.questListSize != 0) {
                            // The page follows the cursor. With questListTop 0, moving from 4 to 5
                            // gives 5 >= (0 + 1) * 5, so the top page becomes 1. Going up from 5
                            // to 4 gives 4 < 1 * 5, so it returns to 0.
                            battle.questCursor = Device.next(battle.questCursor, battle.questListSize, false);
                            if (battle.questCursor >= (battle.questListTop + 1) * 5) {
                                battle.questListTop = Device.next(battle.questListTop, battle.questPages, false);
                            }
                            break;
                        }
                        return;
                    case -1:
                    case 50:
                        if (battle.questListSize != 0) {
                            battle.questCursor = Device.previous(battle.questCursor, battle.questListSize, false);
                            if (battle.questCursor < battle.questListTop * 5) {
                                battle.questListTop = Device.previous(battle.questListTop, battle.questPages, false);
                            }
                            break;
                        }
                        return;
                    default:
                        break;
                }
                graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
                if (battle.questListSize == 0) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u6682\u65e0\u4efb\u52a1", 120, 140, 17);
                    GameApp.drawRightLabel("\u8fd4\u56de", -1);
                    break;
                }
                // Up to five quests are shown, 48 pixels apart, starting at questListTop * 5. The
                // row matching questCursor gets the highlight colour.
                int lineY = 54;
                int first = battle.questListTop * 5;
                for (int row = 0; row < 5 && row + first < battle.questListSize; row++) {
                    char quest = battle.questList.charAt(row + first);
                    if (battle.questCursor == row + first) {
                        graphics.setColor(15739193);
                    } else {
                        graphics.setColor(16777215);
                    }
                    graphics.drawString(questNames.get(quest), 120,
                            lineY + 2, 17);
                    lineY += 48;
                }
                // The arrows depend on the cursor, not the page: up shows unless the first quest
                // is selected, down unless the last one is.
                if (battle.questCursor > 0) {
                    Device.drawArrow(images.getImage(0), 113, 10, 3);
                }
                if (battle.questCursor < battle.questListSize - 1) {
                    Device.drawArrow(images.getImage(0), 113, 292, 0);
                }
                GameApp.drawLeftLabel("\u786e\u5b9a", -1);
                GameApp.drawRightLabel("\u8fd4\u56de", -1);
                return;
            }
            case 13: {
                // The list length is read before the keys, and up/down are skipped on an empty
                // list so next/previous never wrap over zero items.
                int length = battle.listItems.length();
                switch (Device.key) {
                    case -7:
                        setState(8);
                        break dispatch;
                    case -2:
                    case 56:
                        if (length > 0) {
                            cursor = Device.next(cursor, length, true);
                        }
                        break;
                    case -1:
                    case 50:
                        if (length > 0) {
                            cursor = Device.previous(cursor, length, true);
                        }
                        break;
                    default:
                        break;
                }
                graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
                drawPanel(graphics, 0, 0, 240, 90);
                drawPanel(graphics, 0, 284, 240, 36);
                drawPanel(graphics, 0, 90, 120, 194);
                drawPanel(graphics, 120, 90, 120, 194);
                graphics.setColor(16384523);
                graphics.drawString("\u9009\u62e9", 120, 20, 17);
                graphics.drawImage(images.getImage(82), 230, 20, 24);
                // battle.silver is drawn right-aligned (anchor 40) beside image 82.
                graphics.drawString(String.valueOf(battle.silver), 212, 28, 40);
                battle.drawItemSlot(90, graphics, cursor);
                GameApp.drawLeftLabel("\u6253\u9020", 16517658);
                GameApp.drawRightLabel("\u8fd4\u56de", 16517658);
                return;
            }
            case 14:
                paintSystemMenu(graphics);
                return;
            case 16: {
                int length = battle.listItems.length();
                // Shop keys are ignored for the first two frames so the key that opened the shop
                // cannot buy at once.
                if (frame > 2) {
                    switch (Device.key) {
                        case -7:
                            setState(0);
                            break dispatch;
                        case -6:
                        case -5:
                        case 53:
                            // Confirm opens state 37 with the dialog for this shop: 11 buys
                            // equipment (types 0, 3, 4), 10 buys a consumable (type 1), and 9
                            // sells (type 2, only when there is something to sell).
                            switch (shopType) {
                                case 0:
                                case 3:
                                case 4:
                                    dialogType = 11;
                                    setState(37);
                                    break;
                                case 1:
                                    dialogType = 10;
                                    setState(37);
                                    break;
                                case 2:
                                    if (length > 0) {
                                        dialogType = 9;
                                        setState(37);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            if (length > 0) {
                                cursor = Device.next(cursor, length, true);
                            }
                            break;
                        case -1:
                        case 50:
                            if (length > 0) {
                                cursor = Device.previous(cursor, length, true);
                            }
                            break;
                        default:
                            break;
                    }
                }
                graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
                drawPanel(graphics, 0, 0, 240, 38);
                drawPanel(graphics, 0, 284, 240, 36);
                drawPanel(graphics, 0, 38, 120, 246);
                drawPanel(graphics, 120, 38, 120, 246);
                graphics.drawString("\u9009\u62e9\u7269\u54c1", 120, 9, 17);
                switch (shopType) {
                    case 0:
                    case 3:
                    case 4:
                        drawShopList(graphics, cursor, 56);
                        GameApp.drawLeftLabel("\u8d2d\u4e70", 0);
                        break;
                    case 1:
                        battle.drawPotionSlot(graphics, cursor);
                        GameApp.drawLeftLabel("\u8d2d\u4e70", 0);
                        break;
                    case 2:
                        battle.drawItemSlot(90, graphics, cursor);
                        GameApp.drawLeftLabel("\u5356\u51fa", 0);
                        break;
                    default:
                        break;
                }
                GameApp.drawRightLabel("\u9000\u51fa", 0);
                return;
            }
            case 17: {
                // intro sequence, one picture every few frames
                int step;
                // Each step lasts two frames, and each block draws the picture and caption for a
                // range of steps. The ranges 18-21 and 21-24 share step 21 (also 24 and 35), so on
                // those steps two blocks draw and the later one ends on top. Steps 0 (frames 1 and
                // 1 of the state) draw nothing.
                if ((step = frame / 2) >= 1 && step <= 3) {
                    graphics.drawImage(images.getImage(84), 0, 0, 20);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(0), 120, 291, 17);
                }
                if (step >= 4 && step <= 6) {
                    graphics.drawImage(images.getImage(84), 0, 0, 20);
                    graphics.drawImage(images.getImage(85), 125, 245, 20);
                    graphics.drawImage(images.getImage(85), 9, 217, 20);
                    graphics.drawImage(images.getImage(86), 49, 265, 20);
                    graphics.drawImage(images.getImage(87), 96, 208, 20);
                    graphics.drawImage(images.getImage(85), 165, 282, 20);
                    graphics.drawImage(images.getImage(88), 208, 202, 20);
                    graphics.drawImage(images.getImage(89), 222, 253, 20);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(0), 120, 291, 17);
                }
                if (step >= 7 && step <= 10) {
                    graphics.drawImage(images.getImage(84), 0, 0, 20);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(1), 120, 291, 17);
                }
                if (step >= 11 && step <= 13) {
                    graphics.drawImage(images.getImage(84), 0, 0, 20);
                    graphics.drawImage(images.getImage(85), 125, 245, 20);
                    graphics.drawImage(images.getImage(85), 9, 217, 20);
                    graphics.drawImage(images.getImage(86), 49, 265, 20);
                    graphics.drawImage(images.getImage(87), 96, 208, 20);
                    graphics.drawImage(images.getImage(85), 165, 282, 20);
                    graphics.drawImage(images.getImage(88), 208, 202, 20);
                    graphics.drawImage(images.getImage(89), 222, 253, 20);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(1), 120, 291, 17);
                }
                if (step >= 14 && step <= 17) {
                    graphics.drawImage(images.getImage(84), 0, 0, 20);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(1), 120, 291, 17);
                }
                if (step >= 18 && step <= 21) {
                    graphics.drawImage(images.getImage(84), 0, 0, 20);
                    graphics.drawImage(images.getImage(85), 9, 217, 20);
                    graphics.drawImage(images.getImage(85), 125, 245, 20);
                    graphics.drawImage(images.getImage(86), 49, 265, 20);
                    graphics.drawImage(images.getImage(87), 96, 208, 20);
                    graphics.drawImage(images.getImage(85), 165, 282, 20);
                    graphics.drawImage(images.getImage(88), 208, 202, 20);
                    graphics.drawImage(images.getImage(89), 222, 253, 20);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(2), 120, 291, 17);
                }
                if (step >= 21 && step <= 24) {
                    graphics.drawImage(images.getImage(90), 0, 0, 20);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(2), 120, 291, 17);
                }
                if (step >= 24 && step <= 27) {
                    graphics.drawImage(images.getImage(91), 0, 0, 20);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(3), 120, 291, 17);
                }
                if (step >= 28 && step <= 31) {
                    graphics.drawImage(images.getImage(93), 0, 0, 20);
                    graphics.drawImage(images.getImage(92), 95, 261, 40);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(3), 120, 291, 17);
                }
                if (step >= 32 && step <= 35) {
                    graphics.drawImage(images.getImage(92), 95, 261, 40);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(3), 120, 291, 17);
                }
                if (step >= 35 && step <= 37) {
                    graphics.drawImage(images.getImage(93), 0, 0, 20);
                    graphics.drawImage(images.getImage(94), 158, 267, 40);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(3), 120, 291, 17);
                }
                if (step >= 38 && step <= 40) {
                    graphics.drawImage(images.getImage(93), 0, 0, 20);
                    graphics.drawImage(images.getImage(95), 210, 271, 40);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(4), 120, 291, 17);
                }
                if (step >= 41 && step <= 43) {
                    graphics.drawImage(images.getImage(93), 0, 0, 20);
                    graphics.drawImage(images.getImage(96), 241, 274, 40);
                    graphics.setColor(7764077);
                    graphics.fillRect(0, 280, 240, 40);
                    graphics.setColor(0);
                    graphics.fillRect(2, 282, 236, 36);
                    graphics.setColor(16777215);
                    graphics.drawString(introTexts.get(4), 120, 291, 17);
                }
                // Once step passes 43 (frame 88 onward), the new game starts.
                if (step > 43) {
                    startNewGame();
                }
                return;
            }
            case 18:
                paintSaveSlots(graphics, true);
                return;
            case 19:
                map.paintOverview(graphics);
                return;
            case 20: {
                // Only key -7 does anything here: it asks GameApp for mode 2. Image 24 is shown
                // centred with a right label.
                switch (Device.key) {
                    case -7:
                        GameApp.setNextMode(2);
                        break;
                    default:
                        break;
                }
                Device.fillScreen(1053232);
                graphics.drawImage(images.getImage(24), 120, 140, 17);
                GameApp.drawRightLabel("\u91cd\u65b0\u6765\u8fc7", 16746496);
                return;
            }
            case 22:
                // No frame guard: key -7 ends the game and switches GameApp to mode 0 on the first
                // frame it is seen.
                switch (Device.key) {
                    case -7:
                        Device.endGame();
                        GameApp.setNextMode(0);
                        return;
                    default:
                        Device.fillScreen(1053232);
                        graphics.setColor(16746496);
                        graphics.drawString("\u5168\u5267\u7ec8", 120, 140, 17);
                        GameApp.drawRightLabel("\u7ed3\u675f", 16746496);
                        return;
                }
            case 23: {
                if (frame > 2) {
                    switch (Device.key) {
                        case -7:
                            setState(0);
                            break;
                        case -6:
                        case -5:
                        case 53: {
                            // Finds the highest and lowest level among members whose party entry
                            // is nonzero. lowest starts from member 0's level, which resetGame
                            // always places in the party.
                            int highest = 0;
                            int lowest = units[0].level;
                            for (int member = 0; member < 8; member++) {
                                if (battle.party[member] != 0) {
                                    if (units[member].level > highest) {
                                        highest = units[member].level;
                                    }
                                    if (lowest > units[member].level) {
                                        lowest = units[member].level;
                                    }
                                }
                            }
                            // Option 4: below level 99, shop page 7 opens if the highest member is
                            // level 15 or more and stored values 7 and 1 are both 0; otherwise
                            // page 6 opens. When every member is at 99, a message is shown
                            // instead.
                            if (cursor == 4) {
                                if (lowest < 99) {
                                    if (highest >= 15 && Device.loadInt(180772, 7) == 0
                                            && Device.loadInt(180772, 1) == 0) {
                                        app.shop.open(7, false, false);
                                        break dispatch;
                                    }
                                    app.shop.open(6, false, false);
                                    return;
                                }
                                showMessage("\u7b49\u7ea7\u5df2\u6ee1", 2);
                                return;
                            }
                            // Option 0 shows the save slots when stored value 2 is positive, and
                            // otherwise offers it through dialog 17 for 3000 silver.
                            if (cursor == 0) {
                                if (Device.loadInt(180772, 2) > 0) {
                                    setState(18);
                                    return;
                                }
                                dialogType = 17;
                                setState(37);
                                return;
                            }
                            // For options 2 and 3, a nonzero stored value at 2 + cursor ends the
                            // frame without opening anything. Option 1, and options 2 and 3 when
                            // their value is 0, open shop page 2 + cursor.
                            if (Device.loadInt(180772, 2 + cursor) != 0 && cursor != 1) {
                                if (cursor == 0) {
                                    app.shop.open(2 + cursor, false, false);
                                }
                                break dispatch;
                            }
                            app.shop.open(2 + cursor, false, false);
                            return;
                        }
                        case -2:
                        case 56:
                            cursor = Device.next(cursor, 5, true);
                            break;
                        case -1:
                        case 50:
                            cursor = Device.previous(cursor, 5, true);
                            break;
                        default:
                            break;
                    }
                }
                graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
                // Five options from infoTable entries 10 to 14, 26 pixels apart from y 85, with
                // the cursor row in the highlight colour.
                for (int option = 0; option < 5; option++) {
                    int optionY = 85 + option * 26;
                    if (option == cursor) {
                        graphics.setColor(16190508);
                    } else {
                        graphics.setColor(16447480);
                    }
                    graphics.drawString(app.infoTable.get(option + 10), 120, optionY, 17);
                }
                GameApp.drawLeftLabel("\u786e\u5b9a", -1);
                GameApp.drawRightLabel("\u8fd4\u56de", -1);
                return;
            }
            case 24:
                return;
            case 25: {
                // Draws a loading bar, waits two frames so it appears on screen, then starts the
                // new game once.
                graphics.setColor(16777215);
                graphics.fillRect(75, 279, 92, 9);
                graphics.setColor(1053232);
                graphics.fillRect(76, 280, 12, 7);
                if (!newGameStarted) {
                    if (frame > 2) {
                        startNewGame();
                        newGameStarted = true;
                    }
                }
                break;
            }
            case 26: {
                Device.fillScreen(1053232);
                graphics.setColor(16777215);
                graphics.drawString("\u8f7d\u5165\u5730\u56fe\u4e2d..", 120, 244, 17);
                graphics.fillRect(75, 279, 92, 9);
                graphics.setColor(1053232);
                graphics.fillRect(76, 280, 12, 7);
                // The loading screen is drawn for two frames before loadState(0) starts, and
                // mapLoadStarted keeps it from being called again on later frames.
                if (frame > 2 && !mapLoadStarted) {
                    mapLoadStarted = true;
                    battle.loadState(0);
                }
                return;
            }
            case 27:
                paintMap(graphics);
                paintYesNo(graphics);
                return;
            case 29:
                paintMap(graphics);
                paintChoice(graphics);
                return;
            case 30:
                paintMap(graphics);
                paintReward(graphics, rewardKind, rewardItem, rewardPlus, rewardQuality);
                return;
            case 31: {
                // vertical title text, written column by column
                graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
                graphics.setColor(1053232);
                // Each character appears two frames after the previous one. Columns hold 8
                // characters and run right to left, so columns = ceil(length / 8): 10 characters
                // give 2 columns.
                int length = title.length();
                int shown;
                if ((shown = frame / 2) > length) {
                    shown = length;
                }
                if (titleDone) {
                    shown = length;
                }
                int rest = length % 8;
                int columns = (length - rest) / 8;
                if (rest != 0) {
                    columns++;
                }
                int columnWidth = CHAR_WIDTH + 4;
                String text = title.toString();
                // Shift binds looser than minus, so this is 240 - ((240 - W) >> 1), where W is the
                // block width. With a glyph width of 12 and 2 columns (columnWidth 16), W = 28 and
                // the first column sits at x 134, the second at 118.
                int firstColumnX = 240 - (240 - (columnWidth * (columns - 1) + CHAR_WIDTH) >> 1);
                for (int index = 0; index < shown; index++) {
                    char ch = text.charAt(index);
                    // Character i goes to row i % 8, 22 pixels apart from y 72, and to column i /
                    // 8 counted leftward from the first column.
                    int row = index % 8;
                    int charY = 72 + row * 22;
                    int charX = firstColumnX - (index - row) / 8 * columnWidth;
                    // Four black copies offset by one pixel, then a white copy on top, give each
                    // character an outline. Every x is mirrored when titleMirrored is 1.
                    graphics.setColor(0);
                    if (titleMirrored == 1) {
                        graphics.drawChar(ch, 240 - charX + 1, charY, 20);
                    } else {
                        graphics.drawChar(ch, charX + 1, charY, 20);
                    }
                    if (titleMirrored == 1) {
                        graphics.drawChar(ch, 240 - charX - 1, charY, 20);
                    } else {
                        graphics.drawChar(ch, charX - 1, charY, 20);
                    }
                    if (titleMirrored == 1) {
                        graphics.drawChar(ch, 240 - charX, charY + 1, 20);
                    } else {
                        graphics.drawChar(ch, charX, charY + 1, 20);
                    }
                    if (titleMirrored == 1) {
                        graphics.drawChar(ch, 240 - charX, charY - 1, 20);
                    } else {
                        graphics.drawChar(ch, charX, charY - 1, 20);
                    }
                    graphics.setColor(16777215);
                    if (titleMirrored == 1) {
                        graphics.drawChar(ch, 240 - charX, charY, 20);
                    } else {
                        graphics.drawChar(ch, charX, charY, 20);
                    }
                }
                // Once every character has had its two frames, the script is resumed and titleDone
                // keeps the whole title visible.
                if (frame > length * 2) {
                    script.resume();
                    titleDone = true;
                }
                return;
            }
            case 33:
                battle.drawQuestDetail(graphics);
                return;
            case 34:
                paintResults(graphics);
                return;
            case 35: {
                int length = battle.listItems.length();
                // battle.tick takes the place of frame as the input guard here, counting up
                // to 3 before keys are read.
                if (battle.tick > 2) {
                    switch (Device.key) {
                        case -7: {
                            // setState(9) picks a fresh selectedUnit, so the member being edited
                            // is saved and put back to return to the same member.
                            int unit = selectedUnit;
                            setState(9);
                            selectedUnit = unit;
                            break dispatch;
                        }
                        case -6:
                        case -5:
                        case 53:
                            if (length > 0) {
                                // battle.selectedSlot is the cursor in this list, while
                                // this.selectedSlot is the equipment slot being filled. The item
                                // already worn there (item >= 0) goes back into the inventory
                                // before the four fields of the chosen entry are copied and the
                                // entry is removed.
                                battle.selectedItem = battle.listItems.charAt(battle.selectedSlot);
                                if (units[selectedUnit].equipItem[selectedSlot] >= 0) {
                                    battle.recordEntry(units[selectedUnit].equipItem[selectedSlot],
                                            units[selectedUnit].equipPlus[selectedSlot],
                                            units[selectedUnit].equipQuality[selectedSlot]);
                                }
                                units[selectedUnit].equipItem[selectedSlot] = (short) battle.entryAt(battle.selectedItem, 0);
                                units[selectedUnit].equipKind[selectedSlot] = (short) battle.entryAt(battle.selectedItem, 1);
                                units[selectedUnit].equipPlus[selectedSlot] = (short) battle.entryAt(battle.selectedItem, 2);
                                units[selectedUnit].equipQuality[selectedSlot] = (short) battle.entryAt(battle.selectedItem, 3);
                                battle.removeEntry(battle.selectedItem);
                                int unit = selectedUnit;
                                setState(9);
                                selectedUnit = unit;
                                break dispatch;
                            }
                            break;
                        case -2:
                        case 56:
                            if (length > 0) {
                                battle.selectedSlot = Device.next(battle.selectedSlot, length, true);
                            }
                            break;
                        case -1:
                        case 50:
                            if (length > 0) {
                                battle.selectedSlot = Device.previous(battle.selectedSlot, length, true);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    battle.tick++;
                }
                graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
                graphics.setColor(16384523);
                graphics.drawString("\u9009\u62e9\u88c5\u5907", 120, 20, 17);
                drawPanel(graphics, 0, 0, 240, 56);
                drawPanel(graphics, 0, 284, 240, 36);
                drawPanel(graphics, 0, 56, 120, 228);
                drawPanel(graphics, 120, 56, 120, 228);
                battle.drawItemSlot(56, graphics, battle.selectedSlot);
                GameApp.drawLeftLabel("\u88c5\u5907", 1053232);
                GameApp.drawRightLabel("\u8fd4\u56de", 1053232);
                return;
            }
            case 36:
                graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
                app.drawVolumeMenu(graphics);
                return;
            case 37: {
                // Confirm means -6, 53 or -5. Most dialogs go back with -7. There is no frame
                // guard, but setState cleared Device.key, so the key that opened the dialog does
                // not count.
                int pressed = Device.key;
                switch (dialogType) {
                    case 8:
                        if (pressed == -6 || pressed == 53 || pressed == -5) {
                            // Raises the stored quality of battle.upgradeItem by one and takes
                            // upgradeCost silver. Silver is not checked at this point.
                            int quality = battle.entryAt(battle.upgradeItem, 3) + 1;
                            // Craft records take four chars each in inventory, and char 3 is the
                            // quality: for upgradeItem 2 the quality is at index 11.
                            battle.inventory.setCharAt((battle.upgradeItem << 2) + 3, (char) quality);
                            battle.silver -= battle.upgradeCost;
                            setState(13);
                            showMessage("\u6253\u9020\u6210\u529f\uff01", 2);
                        }
                        if (pressed == -7) {
                            setState(13);
                        }
                        break;
                    case 9:
                        if (pressed == -6 || pressed == 53 || pressed == -5) {
                            // Selling pays a quarter of itemPrice for the entry's item, plus and
                            // quality. Rank 10, plus 2, quality 1 cost 50 + 20 + 100 = 170, so 42
                            // silver. The list is rebuilt after the entry is removed.
                            char item = battle.listItems.charAt(cursor);
                            int value = itemPrice(battle.entryAt(item, 0), battle.entryAt(item, 2),
                                    battle.entryAt(item, 3)) / 4;
                            battle.removeEntry(item);
                            battle.fillList(shopType, shopId);
                            battle.silver += value;
                            setState(16);
                            showMessage("\u5356\u51fa\u4e86\u88c5\u5907", 2);
                        }
                        if (pressed == -7) {
                            setState(16);
                        }
                        break;
                    case 10:
                        if (pressed == -6 || pressed == 53 || pressed == -5) {
                            char item;
                            int cost = consumablePrice(item = battle.listItems.charAt(cursor));
                            if (battle.silver >= cost) {
                                // A bought consumable adds one, capped at 99. Without enough
                                // silver, state 16 is entered first so that previousState is the
                                // shop, then dialog 16 shows the missing cost.
                                battle.potions[item]++;
                                if (battle.potions[item] > 99) {
                                    battle.potions[item] = 99;
                                }
                                battle.silver -= cost;
                                setState(16);
                                showMessage("\u8d2d\u4e70\u6210\u529f", 2);
                            } else {
                                setState(16);
                                battle.upgradeCost = cost;
                                dialogType = 16;
                                setState(37);
                            }
                        }
                        if (pressed == -7) {
                            setState(16);
                        }
                        break;
                    case 11:
                        if (pressed == -6 || pressed == 53 || pressed == -5) {
                            char item = battle.listItems.charAt(cursor);
                            // Equipment bought in a shop always has plus 5 and the shop's level as
                            // quality, and the same arguments set its price.
                            int level = shopLevel;
                            int cost = itemPrice(item, 5, level);
                            if (battle.silver >= cost) {
                                battle.recordEntry(item, 5, level);
                                battle.silver -= cost;
                                setState(16);
                                showMessage("\u8d2d\u4e70\u6210\u529f", 2);
                            } else {
                                setState(16);
                                battle.upgradeCost = cost;
                                dialogType = 16;
                                setState(37);
                            }
                        }
                        if (pressed == -7) {
                            setState(16);
                        }
                        break;
                    case 12:
                        if (pressed == -6 || pressed == 53 || pressed == -5) {
                            GameApp.setNextMode(2);
                        }
                        if (pressed == -7) {
                            setState(14);
                        }
                        break;
                    case 13:
                        if (pressed == -6 || pressed == 53 || pressed == -5) {
                            // Confirming the overwrite saves to the slot under the save screen's
                            // cursor, since cursor is not reset when this dialog opens.
                            battle.saveState(cursor);
                            setState(18);
                            showMessage("\u5b58\u50a8\u5b8c\u6210\uff01", 2);
                        }
                        if (pressed == -7) {
                            setState(18);
                        }
                        break;
                    case 14:
                    case 16:
                        // Dialogs 14 and 16 only inform: any key, including -7, opens shop page 3.
                        if (pressed != Device.NO_KEY) {
                            app.shop.open(3, false, false);
                        }
                        break;
                    case 15:
                        if (pressed == -6 || pressed == 53 || pressed == -5) {
                            // Each of these two purchases costs 3000 silver and stores 1 under its
                            // own value (9 or 2). Without enough silver the dialog switches to 14
                            // in place, without setState, so frame is not reset.
                            if (battle.silver >= 3000) {
                                battle.silver -= 3000;
                                Device.saveInt(1, 180772, 9);
                                setState(0);
                                showMessage("\u5b66\u4f1a\u4e86\u5f00\u9501\u672f\uff01", 1);
                            } else {
                                dialogType = 14;
                            }
                        }
                        if (pressed == -7) {
                            setState(0);
                        }
                        break;
                    case 17:
                        if (pressed == -6 || pressed == 53 || pressed == -5) {
                            if (battle.silver >= 3000) {
                                battle.silver -= 3000;
                                Device.saveInt(1, 180772, 2);
                                setState(0);
                                showMessage("\u5f00\u542f\u4e86\u5373\u65f6\u5b58\u6863\uff01", 1);
                            } else {
                                dialogType = 14;
                            }
                        }
                        if (pressed == -7) {
                            setState(0);
                        }
                        break;
                    default:
                        break;
                }
                // The box and text are drawn after the keys, so a dialog changed above shows its
                // new text on this same frame.
                drawBox(graphics, 0, 202, 240, 118);
                graphics.setColor(16777215);
                switch (dialogType) {
                    case 8:
                        graphics.drawString("\u6253\u9020\u88c5\u5907", 120, 225, 17);
                        graphics.drawString(new StringBuffer().append("\u9700\u8981").append(battle.upgradeCost)
                                .append("\u4e24\u94f6\u5b50").toString(), 120, 243, 17);
                        GameApp.drawLeftLabel("\u786e\u5b9a", 16777215);
                        GameApp.drawRightLabel("\u53d6\u6d88", 16777215);
                        break dispatch;
                    case 9:
                        graphics.drawString("\u786e\u5b9a\u5356\u51fa\u4e48\uff1f", 120, 225, 17);
                        GameApp.drawLeftLabel("\u5356\u51fa", 16777215);
                        GameApp.drawRightLabel("\u53d6\u6d88", 16777215);
                        break dispatch;
                    case 10:
                        graphics.drawString("\u786e\u5b9a\u8d2d\u4e70\u4e48\uff1f", 120, 225, 17);
                        GameApp.drawLeftLabel("\u8d2d\u4e70", 16777215);
                        GameApp.drawRightLabel("\u53d6\u6d88", 16777215);
                        break dispatch;
                    case 11:
                        graphics.drawString("\u786e\u5b9a\u8d2d\u4e70\u4e48\uff1f", 120, 225, 17);
                        GameApp.drawLeftLabel("\u8d2d\u4e70", 16777215);
                        GameApp.drawRightLabel("\u53d6\u6d88", 16777215);
                        break dispatch;
                    case 12:
                        graphics.drawString("\u60f3\u4f11\u606f\u4e00\u4e0b\u4e48\uff1f", 120, 225, 17);
                        GameApp.drawLeftLabel("\u4f11\u606f", 16777215);
                        GameApp.drawRightLabel("\u8fd4\u56de", 16777215);
                        break dispatch;
                    case 13:
                        graphics.drawString("\u8981\u8986\u76d6\u8bb0\u5f55\u4e48\uff1f", 120, 225, 17);
                        GameApp.drawLeftLabel("\u786e\u5b9a", 16777215);
                        GameApp.drawRightLabel("\u53d6\u6d88", 16777215);
                        break;
                    case 14:
                        graphics.drawString("\u60a8\u7684\u94b1\u4e0d\u591f", 120, 225, 17);
                        GameApp.drawLeftLabel("\u786e\u5b9a", 16777215);
                        break dispatch;
                    case 15:
                        graphics.drawString("\u5b9d\u7bb1\u88ab\u9501\u4f4f\uff0c\u662f\u5426", 120, 225, 17);
                        graphics.drawString("\u82b13000\u4e24\u94f6\u5b50\uff0c", 120, 243, 17);
                        graphics.drawString("\u5b66\u4e60\u5f00\u9501\u672f", 120, 261, 17);
                        GameApp.drawLeftLabel("\u786e\u5b9a", 16777215);
                        GameApp.drawRightLabel("\u8fd4\u56de", 16777215);
                        break dispatch;
                    case 16:
                        graphics.drawString(new StringBuffer().append("\u9700").append(battle.upgradeCost)
                                .append("\u4e24\u94f6\u5b50").toString(), 120, 225, 17);
                        graphics.drawString("\u60a8\u7684\u94b1\u4e0d\u591f", 120, 243, 17);
                        GameApp.drawLeftLabel("\u786e\u5b9a", 16777215);
                        break dispatch;
                    case 17:
                        graphics.drawString("\u662f\u5426\u82b13000\u4e24", 120, 225, 17);
                        graphics.drawString("\u8d2d\u4e70\u65e0\u9650\u6253\u5b57\u673a\uff0c", 120, 243, 17);
                        graphics.drawString("\u8d2d\u4e70\u540e\u53ef\u5373\u65f6\u5b58\u6863", 120, 261, 17);
                        GameApp.drawLeftLabel("\u786e\u5b9a", 16777215);
                        GameApp.drawRightLabel("\u8fd4\u56de", 16777215);
                        break dispatch;
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Called once per tick. startTime uses 0 to mean "not yet set", so it keeps the time of the
     * first tick.
     */
    public final void onTick() {
        tickCount++;
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Order matters: resetGame sets every equipment slot to -1 and every potion count to 0, and
     * only afterwards does member 0 get its starting item, two each of potions 0 and 2, and 10
     * silver. The script then jumps to its start point.
     */
    private void startNewGame() {
        clearCaches();
        resetGame();
        units[0].equipItem[0] = 1;
        units[0].equipKind[0] = 0;
        units[0].equipPlus[0] = 1;
        units[0].equipQuality[0] = 0;
        battle.potions[0] = 2;
        battle.potions[2] = 2;
        battle.silver = 10;
        battle.weather = 0;
        script.jump(script.startPoint);
    }

    public final void resetGame() {
        // The old units are replaced with 38 fresh ones, each inactive, with all 30 path entries
        // set to -1 and an empty path.
        units = new Unit[38];
        unitFlags = new boolean[38];
        unitValues = new byte[38];
        for (int index = 0; index < 38; index++) {
            units[index] = new Unit(this);
            units[index].index = index;
            units[index].active = false;
            for (int step = 0; step < 30; step++) {
                units[index].path[step] = -1;
            }
            units[index].pathLength = 0;
        }
        // Loads members 0 to 7 and resets their levels, equipment, skills and party entries. An
        // exception stops the loop and is swallowed, so the members after the failing one keep the
        // defaults of a new Unit.
        try {
            for (int member = 0; member < 8; member++) {
                units[member].load(member, false);
                units[member].maxHp = units[member].computeMaxHp();
                units[member].maxMp = units[member].computeMaxMp();
                units[member].level = Unit.baseLevel[member];
                battle.party[member] = 0;
                battle.team[member] = 0;
                for (int slot = 0; slot < 6; slot++) {
                    units[member].equipItem[slot] = -1;
                    units[member].equipKind[slot] = -1;
                    units[member].equipPlus[slot] = -1;
                    units[member].equipQuality[slot] = -1;
                }
                for (int slot = 0; slot < 6; slot++) {
                    units[member].skillLearned[slot] = 0;
                    units[member].artLevels[slot] = 0;
                }
                units[member].currentArt = -1;
            }
        } catch (Exception e) {
        }
        // The map's saved events and states start over with 64 empty entries each.
        WorldMap.savedEvents = new short[64];
        WorldMap.savedStates = new short[64];
        for (int slot = 0; slot < 4; slot++) {
            battle.allies[slot] = 0;
        }
        for (int item = 0; item < battle.potionCount; item++) {
            battle.potions[item] = 0;
        }
        battle.inventory.delete(0, battle.inventory.length());
        // Clears script variables 0 to 99; the variables array must have at least 100 entries.
        for (int variable = 0; variable < 100; variable++) {
            script.variables[variable] = 0;
        }
        // Units were just recreated, so the position, facing and frame passed to member 0 come
        // from a fresh unit at the old leader index.
        switchLeader(0);
        script.suspended = false;
        script.hidden = false;
        script.counter = 0;
        script.step = 0;
        script.finished = false;
        script.position = 0;
        // The loop above cleared battle.party for everyone, so member 0 is re-joined here, after
        // it.
        battle.party[0] = 1;
        battle.team[0] = 1;
        battle.resetEventFlags();
        battle.resetSlots();
    }

    /**
     * Clears the per-unit flags of the map figures.
     */
    public final void clearFlags() {
        for (int index = 0; index < unitFlags.length; index++) {
            unitFlags[index] = false;
        }
    }

    public final void clearCaches() {
        // Empties the sprite, icon, tile, effect and extra image caches. Both loadMap and
        // startNewGame call this before anything new is loaded.
        app.sprites.clear();
        app.icons.clear();
        WorldMap.tiles.clear();
        effectImages.clear();
        extraImages.clear();
    }

    /**
     * Clears the caches, releases the previous map and builds a WorldMap from stream id, centred
     * on (x - 7, y - 10). Any exception is swallowed; mapData.close is then not reached and map
     * may still refer to the released map.
     */
    final void loadMap(int id, int x, int y) {
        clearCaches();
        if (map != null) {
            map.release();
        }
        try {
            DataInputStream stream = mapData.open(id);
            map = new WorldMap(this, stream, id);
            map.centerOn(x - 7, y - 10);
            mapData.close();
        } catch (Exception e) {
        }
    }

    /**
     * Hands control to another unit at the same place. Position, facing and frame are read from
     * the old leader before the index changes, then written to the new one. Passing the current
     * leader deactivates and reactivates the same unit.
     */
    public final void switchLeader(int leader) {
        int x = units[this.leader].getX();
        int y = units[this.leader].getY();
        int facing = units[this.leader].facing;
        int frameIndex = units[this.leader].getFrame();
        units[this.leader].active = false;
        this.leader = leader;
        units[this.leader].active = true;
        units[this.leader].setX(x);
        units[this.leader].setY(y);
        units[this.leader].setFrame(frameIndex);
        units[this.leader].facing = facing;
    }

    private void moveUnit(int unit, int direction, int speed) {
        units[unit].move(direction, speed);
    }

    /**
     * Keeps the target inside a box on screen (x 104 to 135, y 136 to 183), scrolling at most
     * `speed` pixels per axis per call. At screenX 90 with speed 4, the gap is 14, so
     * scrollLeft(4). Returns 1 when the offsets did not change and 0 otherwise. Maps 2 and 3 never
     * scroll and return 0.
     */
    private int scrollToward(int x, int y, int speed) {
        if (WorldMap.currentMap != 3 && WorldMap.currentMap != 2) {
            int oldX = WorldMap.offsetX;
            int oldY = WorldMap.offsetY;
            // Screen position is the world position plus the scroll offset minus the first visible
            // tile times the tile size.
            int screenX = x + WorldMap.offsetX - WorldMap.tileX * TileSize.width;
            int screenY = y + WorldMap.offsetY - WorldMap.tileY * TileSize.height;
            if (screenX < 104) {
                map.scrollLeft(Math.min(104 - screenX, speed));
            }
            if (screenX >= 136) {
                map.scrollRight(Math.min(screenX - 136, speed));
            }
            if (screenY < 136) {
                map.scrollUp(Math.min(136 - screenY, speed));
            }
            if (screenY >= 184) {
                map.scrollDown(Math.min(screenY - 184, speed));
            }
            if (oldX == WorldMap.offsetX && oldY == WorldMap.offsetY) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Reads in this order: a byte speaker count and that many speaker bytes, then shorts for scene
     * count, scene offset and line count. Next come a short start index per scene, a byte line
     * count per scene, and a (speaker, extra) byte pair per line. The counts are signed, so a byte
     * count above 127 reads as negative and the array allocation fails.
     */
    public final void readScenes(DataInputStream stream) throws IOException {
        speakerCount = stream.readByte();
        speakerUnits = new byte[speakerCount];
        stream.read(speakerUnits);
        sceneCount = stream.readShort();
        sceneOffset = stream.readShort();
        lineCount = stream.readShort();
        lineSpeakers = new byte[lineCount];
        lineExtras = new byte[lineCount];
        sceneStart = new short[sceneCount];
        sceneLines = new byte[sceneCount];
        for (int scene = 0; scene < sceneCount; scene++) {
            sceneStart[scene] = stream.readShort();
        }
        stream.read(sceneLines);
        for (int line = 0; line < lineCount; line++) {
            lineSpeakers[line] = stream.readByte();
            lineExtras[line] = stream.readByte();
        }
    }

    private void paintDialogue(Graphics graphics) {
        switch (Device.key) {
            case -7:
            case -6:
            case -5:
            case 53:
                // A key on a finished page goes on to the next three lines. An open highlight is
                // saved so it continues on the new page.
                if (pageDone) {
                    typewriter = true;
                    if (colorMode == 1) {
                        savedColorMode = 1;
                        savedColor = textColor;
                    } else {
                        savedColorMode = 0;
                    }
                    firstLine += 3;
                    shownChars = 0;
                    // Past the last wrapped line, the next line of the scene is loaded as speaker
                    // name, separator and text, then wrapped to 220 pixels.
                    if (firstLine >= lineLengths[0]) {
                        lineIndex++;
                        pageDone = false;
                        if (lineIndex < sceneLines[currentScene]) {
                            speaker = lineSpeakers[sceneStart[currentScene] + lineIndex];
                            message = new StringBuffer().append(speakerNames.get(speaker)).append("\uff1a")
                                    .append(dialogueText.get(sceneStart[currentScene] + lineIndex)).toString();
                            lineLengths = TextTable.wrap(message, 220, 7);
                            firstLine = 0;
                            pageDone = false;
                            break;
                        }
                        // After the scene's last line, quest progress is checked for this scene.
                        // Any resulting messages are shown in state 34; otherwise the script
                        // resumes directly.
                        battle.clearLogs();
                        battle.checkQuestProgress(2, currentScene);
                        if (battle.questMessages[0].length() != 0) {
                            setState(34);
                        } else {
                            script.resume();
                        }
                        pageDone = false;
                        return;
                    }
                    break;
                }
                // A key on an unfinished page reveals the whole page at once.
                typewriter = false;
                break;
            default:
                break;
        }
        // Portrait choice: speaker units 8 and above are portrait ids themselves, 0 to 7 use the
        // member's current portrait, and negative units or members without a portrait (below 0)
        // get none. Unit 0 is drawn at the bottom left, everyone else at the bottom right.
        byte speakerUnit = speakerUnits[speaker];
        drawBox(graphics, 0, 246, 240, 74);
        drawText(graphics, message, 10, 256, 16777215, typewriter, 3);
        int portrait = -1;
        if (speakerUnit >= 8) {
            portrait = Unit.portraitIds[speakerUnit] - 1;
        } else if (speakerUnit >= 0 && units[speakerUnit].portrait >= 0) {
            portrait = Unit.portraitIds[units[speakerUnit].portrait] - 1;
        }
        if (portrait >= 0) {
            if (speakerUnit == 0) {
                graphics.drawImage(images.getImage(portrait + 26), 0, 246, 36);
                return;
            }
            graphics.drawImage(images.getImage(portrait + 26), 240, 246, 40);
        }
    }

    /**
     * Draws up to maxLines wrapped lines starting at firstLine, 18 pixels apart. With `animated`,
     * only the first shownChars characters of the page appear. pageDone becomes true when row 2 or
     * the text's last line is fully drawn, whatever maxLines is.
     */
    public final void drawText(Graphics graphics, String text, int x, int y, int color, boolean animated, int maxLines) {
        shownChars++;
        // pageDone is cleared here and set again only once the page is fully shown.
        pageDone = false;
        int start = 0;
        graphics.setColor(color);
        int consumed = 0;
        // Each call starts from the saved highlight state, so marks opened on earlier pages keep
        // their colour while marks on this page are replayed from its start every frame.
        if (savedColorMode != 1) {
            colorMode = 0;
            textColor = 16777215;
        } else {
            colorMode = 1;
            textColor = savedColor;
        }
        int line = 0;
        int row = 0;
        while (row < maxLines && line < lineLengths[0]) {
            if (line >= firstLine) {
                int count;
                if (animated) {
                    if (shownChars - consumed < lineLengths[line + 1]) {
                        count = shownChars - consumed;
                    } else {
                        count = lineLengths[line + 1];
                        if (row == 2 || line == lineLengths[0] - 1) {
                            pageDone = true;
                        }
                    }
                } else {
                    count = lineLengths[line + 1];
                    if (row == 2 || line == lineLengths[0] - 1) {
                        pageDone = true;
                    }
                }
                if (count < 0) {
                    count = 0;
                }
                String part;
                // Offsets past the end of the text draw nothing instead of throwing.
                if (start <= text.length() && start + count <= text.length()) {
                    part = text.substring(start, start + count);
                } else {
                    part = "";
                }
                int lineY = y + row * 18;
                if (part.length() != 0) {
                    int charX = x;
                    for (int index = 0; index < part.length(); index++) {
                        char ch;
                        int colorIndex;
                        // letters from 'A' on switch the highlight colour on and off instead of being drawn
                        if ((colorIndex = (ch = part.charAt(index)) - 65) >= 0 && colorIndex < markColors.length) {
                            colorMode = colorMode == 0 ? 1 : 0;
                            if (colorMode != 0) {
                                textColor = markColors[colorIndex];
                            } else {
                                textColor = 16777215;
                            }
                        } else {
                            // Only drawn characters move x on; the marks take a character of the
                            // line's count but no width.
                            graphics.setColor(textColor);
                            graphics.drawChar(ch, charX, lineY, 20);
                            charX += Device.font.charWidth(ch);
                        }
                    }
                }
                consumed += lineLengths[line + 1];
                row++;
            }
            line++;
            start += lineLengths[line];
        }
    }

    private void paintResults(Graphics graphics) {
        // Each non-empty quest message adds 18 pixels of height and 8 frames of waiting. Two
        // messages give height 92, top (320 - 92) >> 1 = 114 and a delay of 16 frames.
        int height = 56;
        int delay = 0;
        for (int line = 0; line < 4; line++) {
            if (battle.questMessages[line].length() != 0) {
                height += 18;
                delay += 8;
            }
        }
        int top = 320 - height >> 1;
        graphics.setColor(16777215);
        for (int line = 0; line < 4; line++) {
            if (battle.questMessages[line].length() != 0) {
                // Rows are placed by message index, not by count, so an empty message leaves a gap
                // where its row would be.
                GameApp.drawOutlinedText(graphics, battle.questMessages[line].toString(), 120, top + 18 * line, 16170857,
                        9062144, 17);
            }
        }
        // After the wait, levelCapped 1 opens shop page 7 instead of resuming the script.
        if (frame > delay) {
            if (battle.levelCapped == 1) {
                app.shop.open(7, false, false);
                return;
            }
            script.resume();
        }
    }

    /**
     * drawPanel and drawBox draw the same frame through battle.drawPanel, differing only in its
     * last flag (true and false).
     */
    public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        battle.drawPanel(graphics, x, y, width, height, true);
    }

    public final void drawBox(Graphics graphics, int x, int y, int width, int height) {
        battle.drawPanel(graphics, x, y, width, height, false);
    }

    /**
     * Opens scene `scene` at its first line: the speaker and text come from sceneStart[scene].
     * lineIndex is 0 here, so the OR leaves the start index unchanged. setState(1) then resets the
     * reveal.
     */
    public final void startScene(int scene, int mode) {
        this.currentScene = scene;
        lineIndex = 0;
        speaker = lineSpeakers[sceneStart[scene]];
        message = new StringBuffer().append(speakerNames.get(speaker)).append("\uff1a")
                .append(dialogueText.get(sceneStart[this.currentScene] | lineIndex)).toString();
        lineLengths = TextTable.wrap(message, 220, 7);
        firstLine = 0;
        pageDone = false;
        setState(1);
    }

    /**
     * Shows the first line of a scene as a plain message, without the speaker name.
     */
    public final void showSceneMessage(int scene, int mode) {
        showMessage(dialogueText.get(sceneStart[scene]), mode);
    }

    /**
     * Modes: 0 draws a plain dark screen, 1 the map, and 2 the menu background and returns to the
     * previous state when closed. Mode 3 only raises battle.showingDialog and leaves the state
     * unchanged.
     */
    public final void showMessage(String message, int messageMode) {
        this.message = message;
        shownChars = 0;
        this.messageMode = messageMode;
        // messageLength is six more than the character count.
        messageLength = this.message.length() + 6;
        firstLine = 0;
        // Messages wrap to 202 pixels and CHARS_PER_LINE characters. Mode 3 also overwrites
        // lineLengths and firstLine, even though the state does not change.
        lineLengths = TextTable.wrap(this.message, 202, CHARS_PER_LINE);
        if (messageMode == 3) {
            battle.showingDialog = true;
            return;
        }
        setState(2);
    }

    public final void paintMessage(Graphics graphics) {
        int width;
        int height;
        int textX;
        int textY;
        // A single line gets a box just wide enough: 6 characters of width 12 make 72 + 42 = 114
        // pixels, at x 63, with text at x 82. Longer text uses the full width with one 18-pixel
        // row per line plus one. Three lines make a 72-pixel box at y 124 with text starting at y
        // 133.
        if (lineLengths[0] == 1) {
            width = CHAR_WIDTH * lineLengths[1] + 38 + 4;
            height = 36;
            textX = (240 - width >> 1) + 19;
            textY = 151;
        } else {
            width = 240;
            height = (lineLengths[0] + 1) * 18;
            textX = 19;
            textY = 320 - height + 18 >> 1;
        }
        drawBox(graphics, 240 - width >> 1, 320 - height >> 1, width, height);
        graphics.setColor(1053232);
        // All lines are passed as maxLines, so the whole message is one page. drawText runs before
        // the keys, so pageDone reflects what was drawn this frame.
        drawText(graphics, message, textX, textY, 1053232, true, lineLengths[0]);
        switch (Device.key) {
            case -7:
            case -6:
            case -5:
            case 53:
                // Closing a finished message: mode 3 only clears battle.showingDialog. A running
                // script is resumed. Otherwise mode 2 returns to the state that opened it and the
                // other modes return to the map.
                if (pageDone) {
                    if (messageMode == 3) {
                        battle.showingDialog = false;
                        return;
                    }
                    if (script.running) {
                        script.resume();
                        return;
                    }
                    if (messageMode == 2) {
                        setState(previousState);
                    } else {
                        setState(0);
                    }
                    message = null;
                    return;
                }
                // A key during the reveal shows the rest of the message at once.
                shownChars = message.length();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the first line of `scene` as a question. Key -7 plays cancelScene and a confirm key
     * resumes the script.
     */
    public final void askYesNo(int scene, int cancelScene) {
        setState(27);
        message = dialogueText.get(sceneStart[scene]);
        this.cancelScene = cancelScene;
    }

    public final void askChoice(int first, int second, int third) {
        // The state passes through 27 before 29, so previousState ends as 27. setState(29) also
        // resets cursor to the first option.
        setState(27);
        firstChoice.delete(0, firstChoice.length());
        secondChoice.delete(0, secondChoice.length());
        thirdChoice.delete(0, thirdChoice.length());
        firstChoice.append(dialogueText.get(sceneStart[first]));
        secondChoice.append(dialogueText.get(sceneStart[second]));
        // A negative third scene leaves two options. The third buffer is still cleared, so no old
        // text remains.
        if (third >= 0) {
            thirdChoice.append(dialogueText.get(sceneStart[third]));
            choiceCount = 3;
        } else {
            choiceCount = 2;
        }
        setState(29);
    }

    private void paintYesNo(Graphics graphics) {
        if (frame > 2) {
            switch (Device.key) {
                case -7:
                    script.cancel();
                    startScene(cancelScene, 0);
                    return;
                case -6:
                case -5:
                case 53:
                    script.resume();
                    return;
                default:
                    break;
            }
        }
        int length;
        // Splits the question by character count. With CHARS_PER_LINE 15 and 20 characters, rest
        // is 5 and fullLines 1, giving height 3 * 18 + 18 = 72. Text of exactly one line is
        // treated as a single partial line with height 54.
        int rest = (length = message.length()) % CHARS_PER_LINE;
        int fullLines = (length - rest) / CHARS_PER_LINE;
        if (length == CHARS_PER_LINE) {
            rest = length;
            fullLines = 0;
        }
        int height;
        if (fullLines == 0) {
            height = 54;
        } else {
            height = (fullLines + 2) * 18;
            if (rest != 0) {
                height += 18;
            }
        }
        // The box sits at the bottom of the screen and the text starts 9 pixels below its top.
        int top = 320 - height;
        drawBox(graphics, 0, top, 240, height);
        graphics.setColor(1053232);
        top += 9;
        for (int line = 0; line < fullLines; line++) {
            graphics.drawSubstring(message, line * CHARS_PER_LINE, CHARS_PER_LINE, 19, top + line * 18, 20);
        }
        if (rest > 0) {
            graphics.drawSubstring(message, fullLines * CHARS_PER_LINE, rest, 19, top + fullLines * 18, 20);
        }
        GameApp.drawLeftLabel("\u662f", 16777215);
        GameApp.drawRightLabel("\u5426", 16777215);
    }

    private void paintChoice(Graphics graphics) {
        if (frame > 2) {
            switch (Device.key) {
                case -7:
                    script.cancel();
                    return;
                case -6:
                case -5:
                case 53:
                    // The chosen option's index is added to script.choice before the script
                    // resumes.
                    script.choice = script.choice + cursor;
                    script.resume();
                    return;
                case -2:
                case 56:
                    cursor = Device.next(cursor, choiceCount, true);
                    break;
                case -1:
                case 50:
                    cursor = Device.previous(cursor, choiceCount, true);
                    break;
                // These three key codes end the frame before anything is drawn.
                case 33792:
                case 33793:
                case 33794:
                    return;
                default:
                    break;
            }
        }
        // Height gives room for the options plus one extra row; option rows are 18 pixels apart
        // from 9 pixels below the top.
        int height = (choiceCount + 2) * 18;
        int top = 320 - height;
        drawBox(graphics, 0, top, 240, height);
        graphics.setColor(1053232);
        top += 9;
        for (int option = 0; option < choiceCount; option++) {
            int optionY = top + option * 18;
            if (option == cursor) {
                graphics.setColor(16711705);
            } else {
                graphics.setColor(16777215);
            }
            switch (option) {
                case 0:
                    graphics.drawString(firstChoice.toString(), 120, optionY, 17);
                    break;
                case 1:
                    graphics.drawString(secondChoice.toString(), 120, optionY, 17);
                    break;
                case 2:
                    graphics.drawString(thirdChoice.toString(), 120, optionY, 17);
                    break;
                default:
                    break;
            }
        }
        GameApp.drawLeftLabel("\u786e\u5b9a", 16777215);
        GameApp.drawRightLabel("\u8fd4\u56de", 16777215);
    }

    public final void drawTiledBackground(Graphics graphics) {
        // Covers the 240 x 320 screen with 40-pixel tiles: 6 columns by 8 rows, so 48 draws.
        for (int y = 0; y < 320; y += 40) {
            for (int x = 0; x < 240; x += 40) {
                graphics.drawImage(images.getImage(42), x, y, 20);
            }
        }
    }

    public static void refreshKeys() {
        int held = Device.heldKey;
        int pressed = Device.key;
        Device.heldKey = held;
        Device.key = pressed;
    }

    private void paintMap(Graphics graphics) {
        if (map == null) {
            return;
        }
        map.paint(graphics);
        // The letterbox leaves only the band from y 80 to 240 showing the map.
        if (letterbox) {
            graphics.setColor(1053232);
            graphics.fillRect(0, 0, 240, 80);
            graphics.fillRect(0, 240, 240, 80);
        }
        // Map animation advances on even ticks only, at half the tick rate.
        if (tickCount % 2 == 0) {
            map.animate();
        }
        // weather particles on outdoor maps
        if (WorldMap.outdoor[WorldMap.currentMap] != 0) {
            // Weather draws only on maps whose outdoor entry is nonzero. Particle positions live
            // in battle and move on every frame, so they persist between paints.
            switch (battle.weather) {
                case 1:
                    for (int particle = 0; particle < battle.particleCount; particle++) {
                        battle.particleY[particle]++;
                        // Minus binds tighter than shift, so each particle moves left by (5 + kind
                        // * 4) >> 1: kind 1 moves 4 pixels. After crossing the left edge it
                        // re-enters at the right, and its y is folded into 0 to 105.
                        battle.particleX[particle] -= 5 + (battle.particleKind[particle] << 2) >> 1;
                        if (battle.particleX[particle] < 0) {
                            battle.particleX[particle] += 240;
                            battle.particleY[particle] %= 106;
                        }
                        graphics.drawImage(images.getImage(1 + battle.particleKind[particle]), battle.particleX[particle],
                                battle.particleY[particle], 3);
                    }
                    break;
                case 2:
                    drawTiledBackground(graphics);
                    for (int particle = 0; particle < battle.particleCount; particle++) {
                        // Weather 2 moves each particle down and right by 5 + kind * 4, wrapping x
                        // past 240 and y at 320.
                        battle.particleY[particle] += 5 + (battle.particleKind[particle] << 2);
                        battle.particleX[particle] += 5 + (battle.particleKind[particle] << 2);
                        if (battle.particleX[particle] > 240) {
                            battle.particleX[particle] -= 240;
                        }
                        battle.particleY[particle] %= 320;
                        graphics.drawImage(images.getImage(99 + battle.particleKind[particle]), battle.particleX[particle],
                                battle.particleY[particle], 3);
                    }
                    break;
                case 3:
                    for (int particle = 0; particle < battle.particleCount; particle++) {
                        battle.particleY[particle] += 5 + (battle.particleKind[particle] << 2);
                        // Weather 3 moves left by (5 + kind * 4) << 1, twice the downward step:
                        // kind 0 moves 10 left and 5 down.
                        battle.particleX[particle] -= 5 + (battle.particleKind[particle] << 2) << 1;
                        if (battle.particleX[particle] < 0) {
                            battle.particleX[particle] += 240;
                        }
                        battle.particleY[particle] %= 320;
                        graphics.drawImage(images.getImage(37 + battle.particleKind[particle]), battle.particleX[particle],
                                battle.particleY[particle], 3);
                    }
                    break;
                case 4:
                    drawTiledBackground(graphics);
                    break;
                default:
                    break;
            }
        }
        // The three bottom images are drawn only while walking on the map, not under dialogues or
        // menus.
        if (state == 0) {
            graphics.drawImage(images.getImage(114), 2, 317, 36);
            graphics.drawImage(images.getImage(113), 237, 317, 40);
            graphics.drawImage(images.getImage(25), 120, 318, 33);
        }
    }

    private void paintEquipment(Graphics graphics) {
        if (frame > 2) {
            switch (Device.key) {
                case -7:
                    setState(8);
                    return;
                case -6:
                case -5:
                case 53:
                    // Confirm lists the equipment that fits the slot's mask (battle.itemMasks) and
                    // opens the selection list, state 35.
                    battle.listEquipment(selectedUnit, battle.itemMasks[selectedSlot]);
                    setState(35);
                    return;
                case -4:
                case 54:
                    // Left and right change the member only when leader is 0, moving to the next
                    // or previous member valid in battle.party.
                    if (leader == 0) {
                        selectedUnit = BattleScreen.nextValid(selectedUnit, battle.party, 1, 127);
                    }
                    break;
                case -3:
                case 52:
                    if (leader == 0) {
                        selectedUnit = BattleScreen.prevValid(selectedUnit, battle.party, 1, 127);
                    }
                    break;
                case -2:
                case 56:
                    selectedSlot = Device.next(selectedSlot, 6, true);
                    break;
                case -1:
                case 50:
                    selectedSlot = Device.previous(selectedSlot, 6, true);
                    break;
                default:
                    break;
            }
        }
        graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
        drawPanel(graphics, 0, 0, 116, 296);
        drawPanel(graphics, 0, 296, 240, 24);
        drawPanel(graphics, 117, 0, 123, 161);
        drawPanel(graphics, 117, 161, 123, 135);
        int portrait = -1;
        if (units[selectedUnit].portrait >= 0) {
            portrait = Unit.portraitIds[units[selectedUnit].portrait] - 1;
        }
        // The portrait is clipped to a 65 x 70 window, then the clip goes back to the full screen
        // so later drawing is not cut off.
        graphics.setClip(21, 60, 65, 70);
        graphics.drawImage(images.getImage(portrait + 26), 52, 60, 17);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawRect(20, 60, 65, 70);
        // Name and stats are each drawn five times: four copies offset by one pixel in one colour,
        // then the centred copy in another, which gives an outline.
        graphics.setColor(16711731);
        graphics.drawString(unitNames.get(selectedUnit), 53, 26, 17);
        graphics.drawString(unitNames.get(selectedUnit), 51, 26, 17);
        graphics.drawString(unitNames.get(selectedUnit), 52, 27, 17);
        graphics.drawString(unitNames.get(selectedUnit), 52, 25, 17);
        graphics.setColor(15857475);
        graphics.drawString(unitNames.get(selectedUnit), 52, 26, 17);
        // The two arrows beside the name move 4 pixels in and out, changing every 4 frames.
        int shift = frame % 8 < 4 ? 4 : 0;
        Device.drawArrowFrame(images.getImage(0), 28 - shift, 25, 24, 5);
        Device.drawArrowFrame(images.getImage(0), shift + 75, 25, 20, 6);
        graphics.setColor(16118515);
        graphics.drawString(new StringBuffer().append("\u7b49\u7ea7\uff1a").append(units[selectedUnit].level).toString(), 11, 141, 20);
        graphics.drawString(new StringBuffer().append("\u7b49\u7ea7\uff1a").append(units[selectedUnit].level).toString(), 9, 141, 20);
        graphics.drawString(new StringBuffer().append("\u7b49\u7ea7\uff1a").append(units[selectedUnit].level).toString(), 10, 142, 20);
        graphics.drawString(new StringBuffer().append("\u7b49\u7ea7\uff1a").append(units[selectedUnit].level).toString(), 10, 140, 20);
        graphics.setColor(16394819);
        graphics.drawString(new StringBuffer().append("\u7b49\u7ea7\uff1a").append(units[selectedUnit].level).toString(), 10, 141, 20);
        graphics.setColor(16118515);
        graphics.drawString(new StringBuffer().append("\u653b\u51fb\uff1a").append(units[selectedUnit].getAttack()).toString(), 11, 159, 20);
        graphics.drawString(new StringBuffer().append("\u653b\u51fb\uff1a").append(units[selectedUnit].getAttack()).toString(), 9, 159, 20);
        graphics.drawString(new StringBuffer().append("\u653b\u51fb\uff1a").append(units[selectedUnit].getAttack()).toString(), 10, 160, 20);
        graphics.drawString(new StringBuffer().append("\u653b\u51fb\uff1a").append(units[selectedUnit].getAttack()).toString(), 10, 158, 20);
        graphics.setColor(16394819);
        graphics.drawString(new StringBuffer().append("\u653b\u51fb\uff1a").append(units[selectedUnit].getAttack()).toString(), 10, 159, 20);
        graphics.setColor(16118515);
        graphics.drawString(new StringBuffer().append("\u9632\u5fa1\uff1a").append(units[selectedUnit].getDefense()).toString(), 11, 177, 20);
        graphics.drawString(new StringBuffer().append("\u9632\u5fa1\uff1a").append(units[selectedUnit].getDefense()).toString(), 9, 177, 20);
        graphics.drawString(new StringBuffer().append("\u9632\u5fa1\uff1a").append(units[selectedUnit].getDefense()).toString(), 10, 178, 20);
        graphics.drawString(new StringBuffer().append("\u9632\u5fa1\uff1a").append(units[selectedUnit].getDefense()).toString(), 10, 176, 20);
        graphics.setColor(16394819);
        graphics.drawString(new StringBuffer().append("\u9632\u5fa1\uff1a").append(units[selectedUnit].getDefense()).toString(), 10, 177, 20);
        graphics.setColor(16118515);
        graphics.drawString(new StringBuffer().append("\u6839\u9aa8\uff1a").append(units[selectedUnit].getConstitution()).toString(), 11, 195, 20);
        graphics.drawString(new StringBuffer().append("\u6839\u9aa8\uff1a").append(units[selectedUnit].getConstitution()).toString(), 9, 195, 20);
        graphics.drawString(new StringBuffer().append("\u6839\u9aa8\uff1a").append(units[selectedUnit].getConstitution()).toString(), 10, 196, 20);
        graphics.drawString(new StringBuffer().append("\u6839\u9aa8\uff1a").append(units[selectedUnit].getConstitution()).toString(), 10, 194, 20);
        graphics.setColor(16394819);
        graphics.drawString(new StringBuffer().append("\u6839\u9aa8\uff1a").append(units[selectedUnit].getConstitution()).toString(), 10, 195, 20);
        graphics.setColor(16118515);
        graphics.drawString(new StringBuffer().append("\u7206\u51fb\uff1a").append(units[selectedUnit].getCritical()).toString(), 11, 213, 20);
        graphics.drawString(new StringBuffer().append("\u7206\u51fb\uff1a").append(units[selectedUnit].getCritical()).toString(), 9, 213, 20);
        graphics.drawString(new StringBuffer().append("\u7206\u51fb\uff1a").append(units[selectedUnit].getCritical()).toString(), 10, 214, 20);
        graphics.drawString(new StringBuffer().append("\u7206\u51fb\uff1a").append(units[selectedUnit].getCritical()).toString(), 10, 212, 20);
        graphics.setColor(16394819);
        graphics.drawString(new StringBuffer().append("\u7206\u51fb\uff1a").append(units[selectedUnit].getCritical()).toString(), 10, 213, 20);
        graphics.setColor(4617458);
        // The highlight bar lies on the selected slot's row; slot rows are 22 pixels apart from y
        // 15.
        graphics.fillRect(118, 15 + selectedSlot * 22, 116, 18);
        graphics.setColor(11793088);
        graphics.drawRect(118, 15 + selectedSlot * 22, 116, 18);
        graphics.setColor(16777215);
        drawEquipSlot(selectedUnit, 0, 135, 15, 20);
        graphics.setColor(16777215);
        drawEquipSlot(selectedUnit, 1, 135, 37, 20);
        graphics.setColor(16777215);
        drawEquipSlot(selectedUnit, 2, 135, 59, 20);
        graphics.setColor(16777215);
        drawEquipSlot(selectedUnit, 3, 135, 81, 20);
        graphics.setColor(16777215);
        drawEquipSlot(selectedUnit, 4, 135, 103, 20);
        graphics.setColor(16777215);
        drawEquipSlot(selectedUnit, 5, 135, 125, 20);
        short plus = units[selectedUnit].equipPlus[selectedSlot];
        short quality = units[selectedUnit].equipQuality[selectedSlot];
        short item = units[selectedUnit].equipItem[selectedSlot];
        // Details of the selected slot's item, using its plus and quality.
        battle.drawItemDetail(graphics, 120, 126, item, plus, quality);
        GameApp.drawLeftLabel("\u66f4\u6362\u88c5\u5907", 16517658);
        GameApp.drawRightLabel("\u8fd4\u56de", 16517658);
    }

    private void paintSkills(Graphics graphics) {
        // Unlike most menus, the skill screen has no frame guard and reads keys from its first
        // frame.
        switch (Device.key) {
            case -7:
                if (fromMap) {
                    setState(0);
                    fromMap = false;
                    return;
                }
                setState(8);
                break;
            case -6:
            case -5:
            case 53:
                // Confirm makes the skill under the cursor the member's current art, but only if
                // it has been learned.
                if (units[skillUnit].skillLearned[skillCursor] > 0) {
                    units[skillUnit].currentArt = (short) skillCursor;
                }
                break;
            case -4:
            case 54:
                // Left/right move skillUnit through the valid party members. selectedUnit becomes
                // the leader when leader is nonzero.
                skillUnit = BattleScreen.nextValid(skillUnit, battle.party, 1, 127);
                if (leader == 0) {
                    selectedUnit = BattleScreen.nextValid(skillUnit, battle.party, 1, 127);
                    break;
                }
                selectedUnit = leader;
                break;
            case -3:
            case 52:
                skillUnit = BattleScreen.prevValid(skillUnit, battle.party, 1, 127);
                if (leader == 0) {
                    selectedUnit = BattleScreen.prevValid(skillUnit, battle.party, 1, 127);
                    break;
                }
                selectedUnit = leader;
                break;
            case -2:
            case 56:
                skillCursor = Device.next(skillCursor, 6, true);
                break;
            case -1:
            case 50:
                skillCursor = Device.previous(skillCursor, 6, true);
                break;
            default:
                break;
        }
        graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
        int portrait = -1;
        if (units[skillUnit].portrait >= 0) {
            portrait = Unit.portraitIds[units[skillUnit].portrait] - 1;
        }
        graphics.drawImage(images.getImage(portrait + 26), 32, 70, 17);
        graphics.drawImage(images.getImage(portrait + 26), 32, 70, 17);
        drawPanel(graphics, 0, 0, 80, 270);
        drawPanel(graphics, 80, 0, 160, 45);
        drawPanel(graphics, 80, 45, 160, 225);
        drawPanel(graphics, 0, 270, 240, 50);
        drawPanel(graphics, 80, 45, 50, 225);
        graphics.setColor(16777215);
        graphics.drawString(unitNames.get(skillUnit), 20, 16, 20);
        int nameWidth = unitNames.get(skillUnit).length() * CHAR_WIDTH;
        int shift = tickCount % 8 < 4 ? 2 : 0;
        Device.drawArrowFrame(images.getImage(0), 20 - shift, 25, 10, 5);
        Device.drawArrowFrame(images.getImage(0), nameWidth + 20 + shift, 25, 6, 6);
        int blink = tickCount % 7 < 3 ? 0 : 1;
        graphics.drawImage(images.getImage(blink + 104), 105, 76 + 32 * skillCursor, 3);
        if (units[skillUnit].skillLearned[skillCursor] > 0) {
            int skill = skillCursor;
            short exp = units[skillUnit].artLevels[skillCursor];
            graphics.drawString(skillNames.get(skillCursor), 90, 0, 20);
            graphics.drawImage(images.getImage(30), 135, 10, 20);
            // Experience is shown out of 99. ratio(99, exp, 58) gives the filled part of a
            // 58-pixel bar, and the rest from x 137 + fill is painted over.
            battle.drawText(new StringBuffer().append(exp).append("/99").toString(), 145, 29);
            int barFill;
            if ((barFill = BattleScreen.ratio(99, exp, 58)) < 58 && barFill >= 0) {
                graphics.setColor(1053232);
                graphics.fillRect(barFill + 137, 17, 58 - barFill, 3);
            }
            int lineY = 100;
            graphics.setColor(15923714);
            lineY += 18;
            // The percentage shown under each effect is powerRate * (exp + 10). Rate 3 with
            // experience 20 gives 90. All three effects show this same value.
            int power = skillPowerRate[skill] * (exp + 10);
            graphics.drawString("\u6280\u80fd\u589e", 134, 118, 20);
            lineY += 36;
            if (skillFirstEffect[skill] > 0) {
                graphics.drawString(effectNames.get(skillFirstEffect[skill]), 134, 154, 20);
                lineY += 18;
                graphics.drawString(new StringBuffer().append("\u5a01\u529b\u589e").append(power).append("%").toString(),
                        134, 172, 20);
                lineY += 18;
            }
            if (skillSecondEffect[skill] > 0) {
                graphics.drawString(effectNames.get(skillSecondEffect[skill]), 134, lineY, 20);
                lineY += 18;
                graphics.drawString(new StringBuffer().append("\u5a01\u529b\u589e").append(power).append("%").toString(),
                        134, lineY, 20);
                lineY += 18;
            }
            if (skillThirdEffect[skill] > 0) {
                graphics.drawString(effectNames.get(skillThirdEffect[skill]), 134, lineY, 20);
                lineY += 18;
                graphics.drawString(new StringBuffer().append("\u5a01\u529b\u589e").append(power).append("%").toString(),
                        134, lineY, 20);
            }
        } else {
            graphics.drawString("\u65e0", 160, 63, 17);
        }
        // Icons for learned skills are drawn in 32-pixel rows from y 76, on the same rows as the
        // cursor. The current art gets an extra marker if it is learned.
        for (int slot = 0; slot < 6; slot++) {
            if (units[skillUnit].skillLearned[slot] > 0) {
                graphics.drawImage(images.getImage(slot + 107), 105, 76 + slot * 32, 3);
            }
        }
        short active;
        if ((active = units[skillUnit].currentArt) >= 0 && units[skillUnit].skillLearned[active] > 0) {
            graphics.drawImage(images.getImage(119), 109, 76 + active * 32 + 4, 3);
        }
        GameApp.drawOutlinedText(graphics, "\u8fd4\u56de", 230, 310, 13885933, 0, 40);
    }

    /**
     * Reads a signed byte count, then seven bytes per skill in the order type, cost, three
     * effects, power rate, extra. An exception is swallowed, leaving the arrays partly filled.
     */
    public final void readSkills(DataInputStream stream) {
        try {
            skillCount = stream.readByte();
            skillTypes = new byte[skillCount];
            skillCosts = new byte[skillCount];
            skillFirstEffect = new byte[skillCount];
            skillSecondEffect = new byte[skillCount];
            skillThirdEffect = new byte[skillCount];
            skillPowerRate = new byte[skillCount];
            skillExtras = new byte[skillCount];
            for (int skill = 0; skill < skillCount; skill++) {
                skillTypes[skill] = stream.readByte();
                skillCosts[skill] = stream.readByte();
                skillFirstEffect[skill] = stream.readByte();
                skillSecondEffect[skill] = stream.readByte();
                skillThirdEffect[skill] = stream.readByte();
                skillPowerRate[skill] = stream.readByte();
                skillExtras[skill] = stream.readByte();
            }
        } catch (Exception e) {
        }
    }

    private void drawShopList(Graphics graphics, int selected, int top) {
        int length = battle.listItems.length();
        // Eight rows are visible. At selection 8 or beyond, the list scrolls so the selection
        // stays on the last row: selection 10 gives scroll 3, rows 3 to 10, and the highlight at y
        // 56 + 7 * 18 = 182.
        int scroll = 0;
        if (selected >= 8) {
            scroll = selected - 8 + 1;
        }
        int visible = length - scroll > 8 ? 8 : length - scroll;
        graphics.setColor(2589426);
        graphics.fillRect(0, 56 + (selected - scroll) * 18, 110, 18);
        graphics.setColor(2772087);
        graphics.drawRect(0, 56 + (selected - scroll) * 18, 110, 18);
        for (int row = 0; row < visible; row++) {
            char item = battle.listItems.charAt(row + scroll);
            graphics.setColor(1053232);
            drawItemName(item, 5, this.shopLevel, 5, 56 + row * 18, 20);
        }
        // The up arrow shows unless the first item is selected, and the down arrow sits under the
        // last visible row unless the last item is selected.
        if (selected > 0) {
            Device.drawArrowFrame(images.getImage(0), 110, 56, 40, 3);
        }
        if (selected < length - 1) {
            Device.screen.drawImage(images.getImage(0), 110, 56 + visible * 18, 24);
        }
        char item = battle.listItems.charAt(selected);
        int level = this.shopLevel;
        graphics.setColor(0);
        // The price and details use the same plus 5 and shop level that a purchase in dialog 11
        // gives.
        GameApp.drawOutlinedText(graphics, new StringBuffer().append("\u4ef7\u683c:").append(itemPrice(item, 5, level)).toString(), 130, 56, 16777215,
                1053232, 20);
        graphics.drawImage(images.getImage(82), 230, 65, 10);
        battle.drawItemDetail(graphics, 120, 74, item, 5, level);
    }

    /**
     * Price is rank squared over 2 (integer division) plus 10 per plus and 100 per quality, never
     * below 8. Rank 3 with plus 0 and quality 0 gives 4, raised to 8.
     */
    public static int itemPrice(int item, int plus, int quality) {
        int price;
        if ((price = BattleScreen.itemRank[item] * BattleScreen.itemRank[item] / 2 + plus * 10 + quality * 100) < 8) {
            price = 8;
        }
        return price;
    }

    /**
     * Price is value squared over 2, never below 8: value 3 gives 4, raised to 8, and value 10
     * gives 50.
     */
    public static int consumablePrice(int item) {
        int price;
        if ((price = BattleScreen.potionValue[item] * BattleScreen.potionValue[item] / 2) < 8) {
            price = 8;
        }
        return price;
    }

    private void paintInventory(Graphics graphics) {
        int length = battle.listItems.length();
        if (frame > 2) {
            switch (Device.key) {
                case -7:
                    setState(8);
                    break;
                case -4:
                case 54:
                    // Changing tab rebuilds listItems and returns the cursor to the top, because
                    // the old cursor may lie past the new list's end.
                    inventoryTab = Device.next(inventoryTab, 3, false);
                    cursor = 0;
                    fillInventoryTab(inventoryTab);
                    break;
                case -3:
                case 52:
                    inventoryTab = Device.previous(inventoryTab, 3, false);
                    cursor = 0;
                    fillInventoryTab(inventoryTab);
                    break;
                case -2:
                case 56:
                    if (length > 0) {
                        cursor = Device.next(cursor, length, true);
                    }
                    break;
                case -1:
                case 50:
                    if (length > 0) {
                        cursor = Device.previous(cursor, length, true);
                    }
                    break;
                default:
                    break;
            }
        }
        graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
        drawPanel(graphics, 0, 0, 240, 90);
        drawPanel(graphics, 0, 284, 240, 36);
        drawPanel(graphics, 0, 90, 120, 194);
        drawPanel(graphics, 120, 90, 120, 194);
        graphics.drawImage(images.getImage(40), 31, 49, 20);
        for (int tab = 0; tab < 3; tab++) {
            // The selected tab blinks: its highlighted image (31 + tab) shows on 3 of every 7
            // frames, and the plain image (34 + tab) the rest of the time.
            if (inventoryTab == tab && frame % 7 < 3) {
                graphics.drawImage(images.getImage(tab + 31), 48 + tab * 60, 47, 33);
            } else {
                graphics.drawImage(images.getImage(tab + 34), 48 + tab * 60, 47, 33);
            }
        }
        switch (inventoryTab) {
            case 0:
                battle.drawPotionSlot(graphics, cursor);
                break;
            case 1:
                battle.drawItemSlot(90, graphics, cursor);
                break;
            case 2:
                battle.drawItemSlot(90, graphics, cursor);
                break;
            default:
                break;
        }
        GameApp.drawRightLabel("\u8fd4\u56de", 15423319);
    }

    /**
     * Loads title text `text` into the buffer and starts the column reveal of state 31 from the
     * first character.
     */
    public final void showTitle(int text, int titleMirrored) {
        title.delete(0, title.length());
        title.append(titleTexts.get(text));
        titleDone = false;
        this.titleMirrored = titleMirrored;
        setState(31);
    }

    public final void showReward(int rewardKind, int rewardItem, int rewardPlus, int rewardQuality) {
        this.rewardKind = rewardKind;
        this.rewardItem = rewardItem;
        this.rewardPlus = rewardPlus;
        this.rewardQuality = rewardQuality;
        setState(30);
    }

    public final void paintReward(Graphics graphics, int kind, int item, int plus, int quality) {
        // The reward is granted only when the box is dismissed with any key after the first two
        // frames. Equipment goes into the inventory and a consumable adds one, capped at 99. The
        // script then resumes.
        if (frame > 2 && Device.key != Device.NO_KEY) {
            if (kind == 0) {
                battle.recordEntry(item, plus, quality);
            } else {
                battle.potions[item]++;
                if (battle.potions[item] > 99) {
                    battle.potions[item] = 99;
                }
            }
            script.resume();
            return;
        }
        drawBox(graphics, 0, 137, 240, 46);
        graphics.setColor(16777215);
        graphics.drawString("\u5f97\u5230", 120, 142, 17);
        if (kind == 0) {
            drawItemName(item, plus, quality, 120, 160, 17);
            return;
        }
        // Consumable rewards are always shown as a quantity of one.
        Device.screen.drawString(new StringBuffer().append(battle.consumableNames.get(item)).append("X").append(1).toString(), 120, 160, 17);
    }

    /**
     * Rebuilds battle.listItems for a tab: potions owned for 0, equipment with mask 1023 or 1024
     * for tabs 1 and 2.
     */
    private void fillInventoryTab(int tab) {
        switch (tab) {
            case 0:
                battle.listOwned(battle.potions);
                return;
            case 1:
                battle.listEquipment(-1, 1023);
                return;
            case 2:
                battle.listEquipment(-1, 1024);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the name of the item in one slot of a unit, using that slot's plus and quality.
     */
    private void drawEquipSlot(int unit, int slot, int x, int y, int anchor) {
        short plus = units[unit].equipPlus[slot];
        short quality = units[unit].equipQuality[slot];
        drawItemName(units[unit].equipItem[slot], plus, quality, 135, y, 20);
    }

    /**
     * A negative item is an empty slot and draws a placeholder. Otherwise quality 0 to 4 picks the
     * outline colour (other values keep the current colour), the name is drawn outlined in that
     * colour, and the centre copy uses one fixed colour. A positive plus is put before the name as
     * "+plus ".
     */
    public final void drawItemName(int item, int plus, int quality, int x, int y, int anchor) {
        if (item >= 0) {
            switch (quality) {
                case 0:
                    Device.screen.setColor(1053232);
                    break;
                case 1:
                    Device.screen.setColor(4426009);
                    break;
                case 2:
                    Device.screen.setColor(1580214);
                    break;
                case 3:
                    Device.screen.setColor(16711935);
                    break;
                case 4:
                    Device.screen.setColor(16407309);
                    break;
                default:
                    break;
            }
            if (plus > 0) {
                Device.screen.drawString(new StringBuffer().append("+").append(plus).append(" ").append(battle.nameOf(item)).toString(), x + 1,
                        y, anchor);
                Device.screen.drawString(new StringBuffer().append("+").append(plus).append(" ").append(battle.nameOf(item)).toString(), x - 1,
                        y, anchor);
                Device.screen.drawString(new StringBuffer().append("+").append(plus).append(" ").append(battle.nameOf(item)).toString(), x,
                        y + 1, anchor);
                Device.screen.drawString(new StringBuffer().append("+").append(plus).append(" ").append(battle.nameOf(item)).toString(), x,
                        y - 1, anchor);
                Device.screen.setColor(14540253);
                Device.screen.drawString(new StringBuffer().append("+").append(plus).append(" ").append(battle.nameOf(item)).toString(), x, y,
                        anchor);
                return;
            }
            Device.screen.drawString(battle.nameOf(item), x + 1, y, anchor);
            Device.screen.drawString(battle.nameOf(item), x - 1, y, anchor);
            Device.screen.drawString(battle.nameOf(item), x, y + 1, anchor);
            Device.screen.drawString(battle.nameOf(item), x, y - 1, anchor);
            Device.screen.setColor(14540253);
            Device.screen.drawString(battle.nameOf(item), x, y, anchor);
            return;
        }
        Device.screen.setColor(16777215);
        Device.screen.drawString("\u65e0", x, y, anchor);
    }

    private void paintSystemMenu(Graphics graphics) {
        if (frame > 2) {
            switch (Device.key) {
                case -7:
                    setState(8);
                    break;
                case -6:
                case -5:
                case 53:
                    switch (cursor) {
                        case 0:
                            // Option 0 works like option 0 of state 23: the save slots when stored
                            // value 2 is positive, otherwise the 3000-silver dialog 17. Option 1
                            // opens settings (state 36) and option 2 dialog 12.
                            if (Device.loadInt(180772, 2) > 0) {
                                setState(18);
                                break;
                            }
                            dialogType = 17;
                            setState(37);
                            break;
                        case 1:
                            setState(36);
                            break;
                        case 2:
                            dialogType = 12;
                            setState(37);
                            break;
                        default:
                            break;
                    }
                    break;
                case -2:
                case 56:
                    cursor = Device.next(cursor, 3, true);
                    break;
                case -1:
                case 50:
                    cursor = Device.previous(cursor, 3, true);
                    break;
                default:
                    break;
            }
        }
        graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
        drawPanel(graphics, 0, 0, 240, 52);
        drawPanel(graphics, 0, 50, 240, 268);
        drawPanel(graphics, 0, 267, 240, 52);
        graphics.setColor(16777215);
        graphics.drawString("\u7cfb\u7edf", 120, 20, 17);
        for (int option = 0; option < 3; option++) {
            // Three option boxes 70 pixels apart from y 67, labelled with infoTable entries 7 to
            // 9.
            int top = 67 + option * 70;
            if (option == cursor) {
                graphics.setColor(678975);
                graphics.fillRect(40, top, 160, 50);
                graphics.setColor(0);
                graphics.drawRect(40, top, 160, 50);
            } else {
                graphics.setColor(2589426);
                graphics.fillRect(40, top, 160, 50);
                graphics.drawRect(40, top, 160, 50);
            }
            graphics.setColor(15596032);
            graphics.drawString(app.infoTable.get(option + 7), 120, top + 20, 17);
        }
        GameApp.drawLeftLabel("\u786e\u5b9a", 16777215);
        GameApp.drawRightLabel("\u8fd4\u56de", 16777215);
    }

    /**
     * Save and load share this screen. `saving` decides whether -7 goes back in the game (map or
     * system menu) or asks GameApp for mode 2, and whether confirm writes or reads the slot.
     */
    public final void paintSaveSlots(Graphics graphics, boolean saving) {
        if (frame > 2) {
            switch (Device.key) {
                case -7:
                    if (saving) {
                        if (saveFromMap) {
                            setState(0);
                            saveFromMap = false;
                            break;
                        }
                        setState(14);
                        break;
                    }
                    GameApp.setNextMode(2);
                    break;
                case -6:
                case -5:
                case 53:
                    if (saving) {
                        // A slot whose stored value is 1 asks for an overwrite (dialog 13).
                        // Otherwise the game is saved straight away and a mode-2 message shows; it
                        // returns to this screen because previousState is 18 at that point.
                        if (Device.loadInt(1, cursor) == 1) {
                            dialogType = 13;
                            setState(37);
                            break;
                        }
                        if (cursor == 0) {
                            battle.saveState(cursor);
                            showMessage("\u5b58\u50a8\u5b8c\u6210\uff01", 2);
                            break;
                        }
                        battle.saveState(cursor);
                        showMessage("\u5b58\u50a8\u5b8c\u6210\uff01", 2);
                        break;
                    }
                    battle.loadState(cursor);
                    break;
                case -2:
                case 56:
                    cursor = Device.next(cursor, 3, true);
                    break;
                case -1:
                case 50:
                    cursor = Device.previous(cursor, 3, true);
                    break;
                default:
                    break;
            }
        }
        graphics.drawImage(app.icons.getImage(5), 0, 0, 20);
        drawPanel(graphics, 0, 0, 240, 52);
        drawPanel(graphics, 0, 50, 240, 268);
        drawPanel(graphics, 0, 267, 240, 52);
        graphics.setColor(16777215);
        graphics.drawString("\u9009\u62e9\u5b58\u6863", 120, 20, 17);
        for (int slot = 0; slot < 3; slot++) {
            int top = 67 + slot * 70;
            if (slot == cursor) {
                graphics.setColor(678975);
                graphics.fillRect(30, top, 180, 50);
                graphics.setColor(0);
                graphics.drawRect(30, top, 180, 50);
                graphics.setColor(255);
            } else {
                graphics.setColor(2589426);
                graphics.fillRect(30, top, 180, 50);
                graphics.setColor(3625589);
                graphics.drawRect(30, top, 180, 50);
                graphics.setColor(255);
            }
            // An empty slot shows its number. A used slot shows an icon for each member stored
            // there, with that member's level. Per-slot values sit at member + slot * 8, so slot
            // 2, member 3 uses index 19.
            if (Device.loadInt(1, slot) == 0) {
                graphics.drawString(new StringBuffer().append("\u5b58\u6863 ").append(slot + 1).toString(), 120,
                        top + 25 - 9, 17);
            } else {
                // party members stored in this slot, each with its level
                int x = 40;
                for (int member = 0; member < 8; member++) {
                    if (Device.loadInt(28705, member + (slot << 3)) > 0) {
                        graphics.drawImage(images.getImage(member + 21), x - 2, top + 50, 36);
                        int textX = x + images.image.getWidth();
                        int level = Device.loadInt(3649, member + (slot << 3));
                        graphics.setColor(16777215);
                        graphics.drawString(String.valueOf(level), textX - 2,
                                top + 50 - 18 - 2, 20);
                        x = textX + (2 * CHAR_WIDTH - 12);
                    }
                }
            }
        }
        GameApp.drawLeftLabel("\u786e\u5b9a", 16777215);
        GameApp.drawRightLabel("\u8fd4\u56de", 16777215);
    }

    private void paintMainMenu(Graphics graphics) {
        int chosen = -1;
        // The icons are drawn before the keys are read, so a cursor move appears on the next
        // frame.
        graphics.drawImage(images.getImage(43), 0, 320, 36);
        for (int item = 0; item < 6; item++) {
            graphics.drawImage(images.getImage(44), menuIconX[item], menuIconY[item], 3);
            if (item == cursor) {
                graphics.drawImage(images.getImage(45), menuIconX[item], menuIconY[item], 3);
                graphics.drawImage(images.getImage(item + 52), menuIconX[item], menuIconY[item], 3);
            } else {
                graphics.drawImage(images.getImage(item + 46), menuIconX[item], menuIconY[item], 3);
            }
        }
        if (frame > 2) {
            switch (Device.key) {
                case -7:
                    setState(0);
                    break;
                case -6:
                case -5:
                case 53:
                    chosen = cursor;
                    break;
                // Left/right and up/down both step through the same six options, wrapping around.
                case -4:
                case 54:
                    cursor = Device.next(cursor, 6, true);
                    break;
                case -3:
                case 52:
                    cursor = Device.previous(cursor, 6, true);
                    break;
                case -2:
                case 56:
                    cursor = Device.next(cursor, 6, true);
                    break;
                case -1:
                case 50:
                    cursor = Device.previous(cursor, 6, true);
                    break;
                default:
                    break;
            }
            switch (chosen) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Option n opens state n + 9: equipment, inventory, skills, quest list, the
                    // item list of state 13, and the system menu.
                    setState(chosen + 9);
                    break;
                default:
                    break;
            }
        }
        GameApp.drawOutlinedText(graphics, "\u8fd4\u56de", 230, 320, 15988224, 0, 40);
    }

    private void paintTransition(Graphics graphics) {
        paintMap(graphics);
        // Each effect shrinks by one step per frame. When the count is used up, the state returns
        // to the map and the script resumes.
        switch (transitionType) {
            case 0: {
                graphics.setColor(1053232);
                // Type 0 starts at step 16 with two 160-pixel bars that cover the screen,
                // shrinking 10 pixels per frame. Step -1 is reached after 17 frames. Type 1
                // shrinks 5 pixels per frame and type 2 uses 7-pixel side bars.
                int size = 10 * transitionStep;
                graphics.fillRect(0, 0, 240, size);
                graphics.fillRect(0, 320 - size, 240, size);
                transitionStep--;
                if (transitionStep < 0) {
                    setState(0);
                    script.resume();
                    return;
                }
                break;
            }
            case 1: {
                graphics.setColor(1053232);
                int size = 5 * transitionStep;
                graphics.fillRect(0, 0, 240, size);
                graphics.fillRect(0, 320 - size, 240, size);
                transitionStep--;
                if (transitionStep < 0) {
                    setState(0);
                    script.resume();
                    return;
                }
                break;
            }
            case 2: {
                graphics.setColor(1053232);
                int size = 7 * transitionStep;
                graphics.fillRect(0, 0, size, 320);
                graphics.fillRect(240 - size, 0, size, 320);
                transitionStep--;
                if (transitionStep < 0) {
                    setState(0);
                    script.resume();
                    return;
                }
                break;
            }
            case 3:
                graphics.setColor(1053232);
                // Type 3 fills the whole screen, switching between two colours on every step.
                if (transitionStep % 2 == 0) {
                    Device.fillScreen(1053232);
                } else {
                    Device.fillScreen(16777215);
                }
                transitionStep--;
                if (transitionStep < 0) {
                    setState(0);
                    script.resume();
                    return;
                }
                break;
            case 4:
                graphics.setColor(1053232);
                for (int arc = 0; arc < 3; arc++) {
                    // Type 4 draws three sectors on an oval larger than the screen. At step 12
                    // each spans 120 degrees, covering the full circle. Each frame the sectors
                    // rotate 20 degrees and lose 10, and the effect ends when the step reaches 0.
                    graphics.fillArc(-60, -80, 360, 480, 90 + arc * 120 + (12 - transitionStep) * 20, transitionStep * 10);
                }
                transitionStep--;
                if (transitionStep == 0) {
                    setState(0);
                    script.resume();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the effect and its starting step: 16 for types 0 to 2, 5 for type 3, 12 for type 4.
     * Type 0 turns the letterbox on and type 1 turns it off; other types leave it as it was.
     */
    public final void startTransition(int transitionType) {
        this.transitionType = transitionType;
        GameApp.modeTicks = 0;
        switch (transitionType) {
            case 0:
                transitionStep = 16;
                letterbox = true;
                return;
            case 1:
                transitionStep = 16;
                letterbox = false;
                return;
            case 2:
                transitionStep = 16;
                return;
            case 3:
                transitionStep = 5;
                return;
            case 4:
                transitionStep = 12;
                break;
            default:
                break;
        }
    }
}

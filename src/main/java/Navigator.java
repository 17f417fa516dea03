import java.io.DataInputStream;
import java.io.IOException;

/**
 * The event script. Stream 17: short startPoint, short entry count, a short code index per entry,
 * short code length, then the code as shorts: an opcode followed by its operands (see run).
 * jump(entry) runs commands from the entry until one opens a screen; that screen calls resume()
 * when it ends. The entry ends in walking state 0.
 */
public final class Navigator
{
  GameScreen game;
  public int[] variables = new int[100];
  public int choice;
  public int delay;
  public boolean running;
  public int startPoint;
  public boolean suspended;
  public boolean hidden;
  public int counter;
  public int step;
  public boolean finished;
  public int position;
  private short[] entries;
  private short[] code;

  public Navigator(GameScreen game)
  {
    this.game = game;
  }

  public void load(DataInputStream stream) throws IOException
  {
    startPoint = stream.readShort();
    entries = new short[stream.readShort()];
    for (int i = 0; i < entries.length; i++)
      entries[i] = stream.readShort();
    code = new short[stream.readShort()];
    for (int i = 0; i < code.length; i++)
      code[i] = stream.readShort();
  }

  public void jump(int point)
  {
    position = entries[point];
    running = true;
    finished = false;
    suspended = false;
    run();
  }

  /** The blocking screen has ended: go on with the next command, or walk if no script runs. */
  public void resume()
  {
    if (!running)
    {
      game.setState(0);
      return;
    }
    suspended = false;
    run();
  }

  /** "No" of yes/no (GameScreen then plays the cancel scene) and back of a choice: the entry ends. */
  public void cancel()
  {
    end(0);
  }

  /** The purchase page that held the script (level cap) has closed: go on. */
  public void activate()
  {
    resume();
  }

  public void deactivate()
  {
    end(0);
  }

  /** A saved game was loaded (the game is walking in state 0): no script runs. */
  public void reload()
  {
    running = false;
    suspended = false;
    finished = true;
  }

  private void end(int state)
  {
    running = false;
    suspended = false;
    finished = true;
    game.setState(state);
  }

  private int next()
  {
    return code[position++];
  }

  private void run()
  {
    BattleScreen battle = game.battle;
    while (running)
    {
      int op = next();
      switch (op)
      {
        case 0: // end
          end(0);
          return;
        case 1: // dialogue scene
          suspended = true;
          game.startScene(next(), 0);
          return;
        case 2: // message: first line of scene, message mode
          suspended = true;
          game.showSceneMessage(next(), next());
          return;
        case 3: // yes/no: scene, scene played on "no"
          suspended = true;
          game.askYesNo(next(), next());
          return;
        case 4: // choice of scenes a, b, c (c < 0: two); the answer goes on at entry base + index
        {
          int a = next();
          int b = next();
          int c = next();
          choice = next();
          suspended = true;
          game.askChoice(a, b, c);
          return;
        }
        case 5: // go on at entry `choice`
          position = entries[choice];
          break;
        case 6: // chapter title: text, mirrored
          suspended = true;
          game.showTitle(next(), next());
          return;
        case 7: // reward: kind (0 equipment, else consumable), item, plus, quality
        {
          int kind = next();
          int item = next();
          int plus = next();
          int quality = next();
          suspended = true;
          game.showReward(kind, item, plus, quality);
          return;
        }
        case 8: // transition type
          suspended = true;
          game.startTransition(next());
          game.setState(6);
          return;
        case 9: // wait frames
          delay = next();
          suspended = true;
          game.setState(5);
          return;
        case 10: // move: direction, steps, unit A, unit B, range start, range end, group
          game.moveDirection = next();
          game.moveSteps = next();
          game.moveUnitA = next();
          game.moveUnitB = next();
          game.moveRangeStart = next();
          game.moveRangeEnd = next();
          game.moveGroup = next() != 0;
          suspended = true;
          game.setState(7);
          return;
        case 11: // map id, leader tile x, y
        {
          int id = next();
          int x = next();
          int y = next();
          game.units[game.leader].setX(x << 4);
          game.units[game.leader].setY(y << 4);
          game.loadMap(id, x, y);
          break;
        }
        case 12: // switch leader
          game.switchLeader(next());
          break;
        case 13: // party member joins
        {
          int member = next();
          battle.party[member] = 1;
          battle.team[member] = 1;
          break;
        }
        case 14: // ally slot, unit kind (0 = none)
        {
          int slot = next();
          battle.allies[slot] = (byte) next();
          break;
        }
        case 15: // battle: main kind, count, minor kind, count, level bonus, lose allowed, figure
        {
          int main = next();
          int mainCount = next();
          int minor = next();
          int minorCount = next();
          int bonus = next();
          battle.loseAllowed = next() != 0;
          battle.mapEnemy = next();
          suspended = true;
          battle.enterBattle(main, mainCount, minor, minorCount, bonus);
          return;
        }
        case 16: // give quest
          battle.questStates[next()] = 1;
          break;
        case 17: // reward quest (its screen resumes; reward type 4 resumes at once)
          suspended = true;
          battle.applyReward(next());
          return;
        case 18: // event flag off (-1: the event that started the script, variables[99])
        {
          int event = next();
          battle.eventFlags[event < 0 ? variables[99] : event] = 0;
          break;
        }
        case 19: // weather
          battle.setWeather(next());
          break;
        case 20: // shop type, level, id: the entry ends in the shop
        {
          int type = next();
          game.shopLevel = next();
          game.shopId = next();
          game.shopType = type;
          end(16);
          return;
        }
        case 21: // dialog type: the entry ends in the dialog
          game.dialogType = next();
          end(37);
          return;
        case 22: // the entry ends in state s (overview, game over, the end, loading screens)
          end(next());
          return;
        case 23: // set variable
        {
          int v = next();
          variables[v] = next();
          break;
        }
        case 24: // add to variable
        {
          int v = next();
          variables[v] += next();
          break;
        }
        case 25: // variable v equals value, else go to code index
        {
          int v = next();
          int value = next();
          int target = next();
          if (variables[v] != value)
            position = target;
          break;
        }
        case 26: // quest q is in state s, else go to code index
        {
          int q = next();
          int state = next();
          int target = next();
          if (battle.questStates[q] != state)
            position = target;
          break;
        }
        case 27: // go to code index
          position = code[position];
          break;
        case 28: // save slot s holds a game, else go to code index
        {
          int slot = next();
          int target = next();
          if (Device.loadInt(1, slot) == 0)
            position = target;
          break;
        }
        default:
          end(0);
          return;
      }
    }
  }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas and the game, and hands the phone's pause and exit to them.
 */
public final class GameMIDlet extends MIDlet
{
  protected void startApp() {}
  protected void pauseApp() {}
  protected void destroyApp(boolean unconditional) {}
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas, which creates the game, and hands the phone's pause and exit
 * to them.
 */
public final class GameMIDlet extends MIDlet
{
  private Device device;

  protected void startApp()
  {
    if (device == null)
    {
      device = new Device();
      Display.getDisplay(this).setCurrent(device);
      device.start();
    }
  }

  protected void pauseApp()
  {
    GameApp.setNextMode(6);
    Device.saveCounters();
  }

  protected void destroyApp(boolean unconditional)
  {
    device.running = false;
    Device.saveCounters();
  }
}

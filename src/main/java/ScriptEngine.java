import javax.microedition.lcdui.Graphics;

/**
 * The main-menu pages: while active it paints the whole frame.
 */
public final class ScriptEngine
{
  public static int active;
  public int entry;
  GameApp app;

  public ScriptEngine(GameApp app)
  {
    this.app = app;
  }

  public void load(ResourceCache loader) {}
  public static void start(int code) { active = code; }
  public void paint(Graphics g) {}
}

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The event script.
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

  public Navigator(GameScreen game)
  {
    this.game = game;
  }

  public void load(DataInputStream stream) throws IOException {}
  public void jump(int point) {}
  public void resume() {}
  public void cancel() {}
  public void activate() {}
  public void deactivate() {}
  public void reload() {}
}

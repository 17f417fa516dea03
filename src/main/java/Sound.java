/**
 * A sound resource, played through Device.
 */
public final class Sound
{
  int id;

  public Sound(int id)
  {
    this.id = id;
  }
}

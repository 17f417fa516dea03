/**
 * A sound of the game, the WAV resource sound/<id>.wav, played through Device at Device.volume.
 */
public final class Sound
{
  final int id;

  public Sound(int id)
  {
    this.id = id;
  }
}

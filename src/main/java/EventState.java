/**
 * The position in the page set that ScriptEngine shows.
 */
public final class EventState
{
  public static int index;
}

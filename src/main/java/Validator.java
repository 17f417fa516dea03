/**
 * Checks the form of the fixed code that loading starts with: four groups of 2, 3, 8 and 1
 * digits, separated by single spaces.
 */
public final class Validator
{
  private static final int[] GROUPS = { 2, 3, 8, 1 };

  public void check(String code)
  {
    int at = 0;
    for (int group = 0; group < GROUPS.length; group++)
    {
      if (group > 0 && (at >= code.length() || code.charAt(at++) != ' '))
        throw new IllegalArgumentException(code);
      for (int i = 0; i < GROUPS[group]; i++, at++)
        if (at >= code.length() || code.charAt(at) < '0' || code.charAt(at) > '9')
          throw new IllegalArgumentException(code);
    }
    if (at != code.length())
      throw new IllegalArgumentException(code);
  }
}

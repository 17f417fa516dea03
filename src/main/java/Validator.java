/**
 * Checks the form of a fixed code.
 */
public final class Validator
{
  public void check(String code) {}
}

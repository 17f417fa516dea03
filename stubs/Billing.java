/**
 * A plain stand-in for the carrier's billing service, which this build does not include. It is
 * not that service and charges nothing: every purchase asked of it answers unpaid, so the game
 * takes its decline path. Only test code sets {@link #paid}; the game never does.
 */
final class Billing
{
  /** Set to true by tests alone, to make purchases answer paid. */
  static boolean paid;

  /** Asks to buy the feature of a purchase page; true when it was paid for. */
  static boolean buy(int page)
  {
    return paid;
  }
}

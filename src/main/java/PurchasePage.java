/**
 * The paid-feature pages.
 */
public final class PurchasePage
{
  GameApp app;

  public PurchasePage(GameApp app)
  {
    this.app = app;
  }

  public void open(int page, boolean a, boolean b) {}
}

import javax.microedition.lcdui.Graphics;

/**
 * The paid-feature pages. open(page) shows the page's offer over the whole frame: OK buys it
 * through Billing, back declines it. A bought page ends in GameApp.applyCheat(page); a declined
 * or failed one in GameApp.applyMenuOption(page), a failure first saying so on screen. While a
 * page is open, paint draws the frame and reads the keys in place of the game.
 */
public final class PurchasePage
{
  GameApp app;
  /** The open page, 0 when none is open. */
  private int page;
  /** Frames the "purchase failed" notice has been shown, -1 while the offer is shown. */
  private int notice = -1;
  /** The offer lines of each page, by page number. */
  private static final String[][] OFFERS = { null, null, null,
      { "获得三千两白银" },
      { "经验加倍", "金钱加四倍", "掉宝几率四倍" },
      { "按9键即可驾车" },
      { "全员升一级" },
      { "解除15级的等级上限" },
      { "原地复活,继续战斗" } };

  public PurchasePage(GameApp app)
  {
    this.app = app;
  }

  public void open(int page, boolean a, boolean b)
  {
    this.page = page;
    notice = -1;
  }

  /**
   * Draws the open page and handles its keys; false when no page is open (or the page has just
   * closed), and the game paints the frame instead.
   */
  boolean paint(Graphics g)
  {
    if (page == 0)
      return false;
    int key = Device.key;
    if (notice >= 0)
    {
      // The notice stays about 1.5 s, or until a key.
      if (++notice > 25 || key != 268435455)
      {
        close(false);
        return false;
      }
    }
    else if (key == -6 || key == -5 || key == 53)
    {
      if (Billing.buy(page))
      {
        close(true);
        return false;
      }
      notice = 0;
    }
    else if (key == -7)
    {
      close(false);
      return false;
    }
    Device.fillScreen(1053232);
    g.setColor(16777215);
    g.drawRect(10, 100, 219, 100);
    if (notice >= 0)
    {
      g.drawString("购买失败", 120, 142, 17);
      return true;
    }
    String[] lines = page < OFFERS.length ? OFFERS[page] : null;
    for (int i = 0; lines != null && i < lines.length; i++)
      g.drawString(lines[i], 120, 150 - 10 * lines.length + 20 * i, 17);
    GameApp.drawLeftLabel("购买", -1);
    GameApp.drawRightLabel("返回", -1);
    return true;
  }

  /** Closes the page, clears the key that closed it, and applies the result. */
  private void close(boolean bought)
  {
    int closed = page;
    page = 0;
    Device.key = 268435455;
    Device.heldKey = 268435455;
    if (bought)
      app.applyCheat(closed);
    else
      app.applyMenuOption(closed);
  }
}

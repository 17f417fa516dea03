import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The walkable map: tiles, the units on it and its events.
 *
 * Map file ('d' pack entry = map id): byte width, byte height (tiles), width*height bytes of tile
 * ids ('m' images, row by row), width*height bytes of walls (non-zero blocks), byte event count,
 * then per event in the event table's order: byte tile x, byte tile y, byte figure slot (-1 none,
 * else unit 24 + slot), byte figure appearance.
 */
public final class WorldMap
{
  public static int currentMap;
  public static byte[] outdoor;
  public static byte[] mapBg;
  public static int offsetX;
  public static int offsetY;
  public static int tileX;
  public static int tileY;
  public static short[] mapItems;
  public static short[] mapFlags;
  public static byte[] mapData;
  public static short[] savedEvents;
  public static short[] savedStates;
  public static ResourceCache images;
  public static ResourceCache tiles;

  GameScreen game;
  private int width;
  private int height;
  private byte[] tileIds;
  private byte[] walls;
  private byte[] eventX;
  private byte[] eventY;
  private byte[] eventSlot;
  private int firstEvent;
  private int ticks;
  // Event index k waiting to fire, -1 none.
  int pending = -1;

  public WorldMap(GameScreen game, DataInputStream stream, int id) throws IOException
  {
    this.game = game;
    tiles = images;
    currentMap = id + 1;
    width = stream.readByte();
    height = stream.readByte();
    tileIds = new byte[width * height];
    stream.readFully(tileIds);
    walls = new byte[width * height];
    stream.readFully(walls);
    int count = stream.readByte();
    eventX = new byte[count];
    eventY = new byte[count];
    eventSlot = new byte[count];
    firstEvent = game.battle.mapEventStart[currentMap];
    for (int j = 24; j < 38; j++)
      game.units[j].active = false;
    for (int i = 0; i < count; i++)
    {
      eventX[i] = stream.readByte();
      eventY[i] = stream.readByte();
      eventSlot[i] = stream.readByte();
      int appearance = stream.readByte();
      if (eventSlot[i] >= 0 && game.battle.eventFlags[firstEvent + i] != 0)
      {
        Unit figure = game.units[24 + eventSlot[i]];
        figure.active = true;
        figure.setX(eventX[i] << 4);
        figure.setY(eventY[i] << 4);
        figure.setAppearance(appearance, false);
        figure.setAction((byte) 0);
      }
    }
    if (game.driving && outdoor[currentMap] == 0)
      game.units[0].dismount();
  }

  /** Stream 15: byte map count (indexed by currentMap), then that many outdoor flags and battle backdrops. */
  public static void readMapData(DataInputStream stream) throws IOException
  {
    int count = stream.readByte();
    outdoor = new byte[count];
    stream.readFully(outdoor);
    mapBg = new byte[count];
    stream.readFully(mapBg);
    // Stands in for the 'm' cache until the first map makes tiles the same object as images.
    tiles = new ResourceCache('m', 0, 0);
  }

  /** Stream 16: short lengths of the saved map arrays mapItems, mapFlags and mapData. */
  public static void readMapInfo(DataInputStream stream) throws IOException
  {
    mapItems = new short[stream.readShort()];
    mapFlags = new short[stream.readShort()];
    mapData = new byte[stream.readShort()];
  }

  /** Puts tile (x, y) at the top left of the view, kept inside the map. */
  public void centerOn(int x, int y)
  {
    tileX = Math.max(0, Math.min(x, width - 15));
    tileY = Math.max(0, Math.min(y, height - 20));
    offsetX = 0;
    offsetY = 0;
  }

  private static int left() { return tileX * TileSize.width - offsetX; }
  private static int top() { return tileY * TileSize.height - offsetY; }

  private static void place(int left, int top)
  {
    tileX = left / TileSize.width;
    offsetX = -(left % TileSize.width);
    tileY = top / TileSize.height;
    offsetY = -(top % TileSize.height);
  }

  // Each returns 1 when the view did not move because it already reached the map's edge, else 0.
  public int scrollLeft(int px) { return scrollTo(left() - px, top()); }
  public int scrollRight(int px) { return scrollTo(left() + px, top()); }
  public int scrollUp(int px) { return scrollTo(left(), top() - px); }
  public int scrollDown(int px) { return scrollTo(left(), top() + px); }

  private int scrollTo(int left, int top)
  {
    int oldLeft = left();
    int oldTop = top();
    place(Math.max(0, Math.min(left, width * 16 - 240)), Math.max(0, Math.min(top, height * 16 - 320)));
    return oldLeft == left() && oldTop == top() ? 1 : 0;
  }

  public void paint(Graphics g)
  {
    int left = left();
    int top = top();
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    for (int row = tileY; row < height && row <= tileY + 20; row++)
    {
      for (int col = tileX; col < width && col <= tileX + 15; col++)
      {
        Image image = images == null ? null : images.getImage(tileIds[row * width + col]);
        if (image != null)
          g.drawImage(image, (col << 4) - left, (row << 4) - top, 20);
      }
    }
    Unit[] units = game.units;
    // A figure whose event was switched off disappears.
    for (int i = 0; i < eventX.length; i++)
      if (eventSlot[i] >= 0 && game.battle.eventFlags[firstEvent + i] == 0)
        units[24 + eventSlot[i]].active = false;
    // Active units drawn from the top row down so lower ones overlap.
    boolean[] drawn = new boolean[units.length];
    for (int n = 0; n < units.length; n++)
    {
      int next = -1;
      for (int i = 0; i < units.length; i++)
        if (units[i].active && !drawn[i] && (next < 0 || units[i].getY() < units[next].getY()))
          next = i;
      if (next < 0)
        break;
      drawn[next] = true;
      int bob = next >= 24 && (ticks & 2) != 0 ? 1 : 0;
      units[next].drawOnMap(g, units[next].getX() - left, units[next].getY() - top - bob);
    }
  }

  public void animate()
  {
    ticks++;
  }

  /** Fires the event the leader walked into or stepped onto, only while walking freely. */
  public void update(ImageBank body)
  {
    if (pending < 0 || game.state != 0 || game.script.running)
      return;
    int k = pending;
    pending = -1;
    if (game.battle.eventFlags[k] == 0)
      return;
    game.script.variables[99] = k;
    game.script.jump(game.battle.eventData[(k << 1) + 1]);
  }

  /** Driving is possible on outdoor maps. */
  public boolean canDrive(ImageBank body)
  {
    return outdoor[currentMap] != 0;
  }

  /** Tile index under the centre of a 16×16 footprint at (x, y). */
  int tileAt(int x, int y)
  {
    return ((y + 8) >> 4) * width + ((x + 8) >> 4);
  }

  /**
   * What stops a 16×16 footprint at (x, y): -2 a wall or the map edge, k a blocking event (person,
   * chest or map enemy whose flag is on and whose figure is shown), -1 nothing.
   */
  int hit(int x, int y, Unit mover)
  {
    if (x < 0 || y < 0 || x + 16 > width << 4 || y + 16 > height << 4
        || walls[(y >> 4) * width + (x >> 4)] != 0 || walls[(y >> 4) * width + ((x + 15) >> 4)] != 0
        || walls[((y + 15) >> 4) * width + (x >> 4)] != 0 || walls[((y + 15) >> 4) * width + ((x + 15) >> 4)] != 0)
      return -2;
    for (int i = 0; i < eventX.length; i++)
    {
      int k = firstEvent + i;
      if (game.battle.eventData[k << 1] == 2 || game.battle.eventFlags[k] == 0)
        continue;
      int ex = eventX[i] << 4;
      int ey = eventY[i] << 4;
      if (eventSlot[i] >= 0)
      {
        Unit figure = game.units[24 + eventSlot[i]];
        if (!figure.active || figure == mover)
          continue;
        ex = figure.getX();
        ey = figure.getY();
      }
      if (Math.abs(ex - x) < 16 && Math.abs(ey - y) < 16)
        return k;
    }
    return -1;
  }

  /** The leader entered the tile under (x, y): a trigger tile there waits to fire. */
  void stepOn(int x, int y)
  {
    int tile = tileAt(x, y);
    for (int i = 0; i < eventX.length; i++)
    {
      int k = firstEvent + i;
      if (game.battle.eventData[k << 1] == 2 && game.battle.eventFlags[k] != 0 && eventY[i] * width + eventX[i] == tile)
        pending = k;
    }
  }

  /** State 19: the whole map in small cells (walls dark, events yellow, the leader red); OK, Back or 5 goes back to walking. */
  public void paintOverview(Graphics g)
  {
    if (game.frame > 2 && (Device.key == -5 || Device.key == -7 || Device.key == 53))
    {
      game.script.resume();
      return;
    }
    int cell = Math.min(240 / width, 320 / height);
    int x0 = (240 - cell * width) >> 1;
    int y0 = (320 - cell * height) >> 1;
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    for (int i = 0; i < walls.length; i++)
    {
      g.setColor(walls[i] != 0 ? 0x404040 : outdoor[currentMap] != 0 ? 0x60a040 : 0xb08050);
      g.fillRect(x0 + i % width * cell, y0 + i / width * cell, cell, cell);
    }
    g.setColor(0xffff00);
    for (int i = 0; i < eventX.length; i++)
      if (game.battle.eventFlags[firstEvent + i] != 0)
        g.fillRect(x0 + eventX[i] * cell, y0 + eventY[i] * cell, cell, cell);
    Unit leader = game.units[game.leader];
    g.setColor(0xff0000);
    g.fillRect(x0 + ((leader.getX() + 8) >> 4) * cell, y0 + ((leader.getY() + 8) >> 4) * cell, cell, cell);
  }

  public void release()
  {
    pending = -1;
  }
}

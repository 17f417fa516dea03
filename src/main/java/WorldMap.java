import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The walkable map: tiles, the units on it and its events.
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

  public WorldMap(GameScreen game, DataInputStream stream, int id) throws IOException
  {
    this.game = game;
    currentMap = id;
  }

  public static void readMapData(DataInputStream stream) throws IOException {}
  public static void readMapInfo(DataInputStream stream) throws IOException {}
  public void centerOn(int x, int y) {}
  public void paint(Graphics g) {}
  public void animate() {}
  public void update(ImageBank body) {}
  public boolean canDrive(ImageBank body) { return false; }
  public int scrollLeft(int px) { return 1; }
  public int scrollRight(int px) { return 1; }
  public int scrollUp(int px) { return 1; }
  public int scrollDown(int px) { return 1; }
  public void paintOverview(Graphics g) {}
  public void release() {}
}

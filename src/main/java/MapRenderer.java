/*
 * Pre-renders a tile map into four off-screen quadrant images and then blits them at a scroll
 * offset. The constructor creates the images and calls setMap, which clears them to white and
 * draws every cell. drawTile repaints one cell in place. paint draws the four images shifted by
 * the offset stored through setOffset.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {

    public Tile[] tiles;
    public int[] cells;
    public GameMap map;
    // The map is pre-rendered into four quadrant images of 16x16 tiles
    public Image[] quadrantImages = new Image[4];
    /**
     * Pixel drawers bound to quadrantGraphics, so both write into the same quadrant image.
     */
    public DirectGraphics[] quadrantDirect = new DirectGraphics[4];
    public Graphics[] quadrantGraphics = new Graphics[4];
    public int width, height;
    public int cellIndex;
    public int offsetX, offsetY;

    public MapRenderer(Tile[] tiles, GameMap map, int width, int height) {
        this.tiles = tiles;
        this.width = width;
        this.height = height;

        for (int q = 0; q < 4; q++) {
            // Each quadrant is one tile larger than half the map in each direction: with width 20
            // that is (10+1)<<4 = 176 pixels.
            quadrantImages[q] = Image.createImage((width / 2 + 1) << 4, (height / 2 + 1) << 4);
            quadrantGraphics[q] = quadrantImages[q].getGraphics();
            quadrantDirect[q] = DirectUtils.getDirectGraphics(quadrantGraphics[q]);
        }

        setMap(map);
    }

    public void setMap(GameMap map) {
        offsetX = 0;
        offsetY = 0;
        cells = map.tiles;
        this.map = map;
        // This local shadows the field and walks cells row by row, so cells needs at least
        // width*height entries.
        int cellIndex = 0;
        for (int q = 0; q < 4; q++) {
            quadrantGraphics[q].setColor(0xFFFFFF);
            quadrantGraphics[q].fillRect(0, 0, (width / 2 + 1) << 4, (height / 2 + 1) << 4);
        }
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                // Quadrant 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right, split at
                // width/2 and height/2.
                int q = x < width / 2 ? (y < height / 2 ? 0 : 2) : (y < height / 2 ? 1 : 3);
                int tileType = cells[cellIndex];

                // Values 0 and 1 index tiles directly, and larger values go through map.actorType;
                // a negative result leaves the white fill.
                if (tileType > 1) {
                     tileType = map.actorType[tileType];
                }

                if (tileType >= 0) {
                    // The position wraps by half the map: with width 20, x=13 lands in quadrant 1
                    // at column 3, pixel 48. Scanlength 16 reads one 16-pixel tile row per line,
                    // with no mask.
                    quadrantDirect[q].drawPixels(tiles[tileType].frames[0], null, 0, 16, (x % (width / 2)) << 4, (y % (height / 2)) << 4, 16, 16, 0, 1);
                }
                cellIndex++;
            }
        }
    }

    /**
     * Draws over the existing image without clearing. Values of 1 or less use tile 1 or tile 0, so
     * negatives draw tile 0 here.
     */
    public void drawTile(int x, int y, int type) {
        int q = x < width / 2 ? (y < height / 2 ? 0 : 2) : (y < height / 2 ? 1 : 3);
        int tileType = type;
        if (tileType > 1) {
             tileType = map.actorType[tileType];
             // A negative type is skipped, as in setMap.
             if (tileType >= 0) {
                 quadrantDirect[q].drawPixels(tiles[tileType].frames[0], null, 0, 16, (x % (width / 2)) << 4, (y % (height / 2)) << 4, 16, 16, 0, 1);
             }
        } else {
            if (tileType == 1) {
                quadrantDirect[q].drawPixels(tiles[1].frames[0], null, 0, 16, (x % (width / 2)) << 4, (y % (height / 2)) << 4, 16, 16, 0, 1);
            } else {
                quadrantDirect[q].drawPixels(tiles[0].frames[0], null, 0, 16, (x % (width / 2)) << 4, (y % (height / 2)) << 4, 16, 16, 0, 1);
            }
        }
    }

    /**
     * Quadrants 1 and 3 start at half the map width in pixels: with width 20 and offsetX 30, that
     * is x=130.
     */
    public void paint(Graphics g) {
         g.drawImage(quadrantImages[0], -offsetX, -offsetY, 0);
         g.drawImage(quadrantImages[1], -offsetX + (width / 2) * 16, -offsetY, 0);
         g.drawImage(quadrantImages[2], -offsetX, -offsetY + (height / 2) * 16, 0);
         g.drawImage(quadrantImages[3], -offsetX + (width / 2) * 16, -offsetY + (height / 2) * 16, 0);
    }

    /**
     * Only stores the values, which take effect at the next paint.
     */
    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}

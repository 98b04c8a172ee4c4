import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapLayer {

	int mapWidth;
	int mapHeight;
	// Camera offsets: 0 or negative, copied from the hero's offsetX / offsetY.
	int scrollX;
	int scrollY;
	// [row][col]: 0 draws nothing, n draws the 16 px tile n - 1 of the image.
	byte tiles[][];
	Image image;

	MapLayer(byte tiles[][], Image image) {
		this.tiles = tiles;
		this.image = image;
		this.mapWidth = tiles[0].length * 16;
		this.mapHeight = tiles.length * 16;
	}

	void paint(Graphics g) {
		for (int row = 0; row < tiles.length; row++) {
			for (int col = 0; col < tiles[row].length; col++) {
				if (tiles[row][col] > 0) {
					GameScreen.drawImageClipped(g, image, col * 16 + scrollX, row * 16 + scrollY, (tiles[row][col] - 1) * 16, 0, 16, 16);
				}
			}
		}
	}
}

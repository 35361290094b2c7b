/*
 * Builds a grid of sprite tiles from a binary layout resource that cuts regions from one source
 * image, then anchors each tile in the map. The layout holds column and row counts, the map width
 * and height, and then for each cell a source x and y as shorts, a width and height, and two
 * placement bytes.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends Widget {

	public Sprite[] tiles;
	public int[][] cellData;
	public int columns;
	public int rows;


	public TileMap(String name, String layoutFile, String imageFile) {
		Sprite source = null;
		try {
			source = new Sprite(imageFile);
		}
		catch (Exception e) {
		}
		load(name, layoutFile, source);
	}


	private void load(String name, String layoutFile, Sprite source) {
		try {
			DataInputStream stream = new DataInputStream(GfxUtil.openResource(layoutFile));
			columns = stream.read();
			rows = stream.read();

			int count = columns * rows;
			tiles = new Sprite[count];
			cellData = new int[count][2];

			width = stream.read();
			height = stream.read();

			for (int index = 0, row = 0; row < rows; row++) {
				for (int col = 0; col < columns; col++, index++) {
					short tx = stream.readShort();
					short ty = stream.readShort();
					int tw = stream.read();
					int th = stream.read();
					cellData[index][0] = stream.read();
					cellData[index][1] = stream.read();

					// a negative x refers back to an earlier tile
					if (tx < 0) {
						// A negative x copies an earlier tile; for example, -1 refers to tile 0
						// and -3 to tile 2, and y is passed to the copy.
						int ref = -(tx + 1);
						tiles[index] = new Sprite(tiles[ref], 0, 0, tiles[ref].width, tiles[ref].height, ty);
					}
					else if (tw != 0) {
						tiles[index] = new Sprite(source, tx, ty, tw, th);
					}
				}
			}

			stream.close();
		}
		catch (Throwable t) {
			// A missing or short layout leaves no usable map, so the failure is passed on.
			throw new RuntimeException(layoutFile + ": " + t);
		}

		draw(Graphics.LEFT, Graphics.TOP);
	}


	public final void draw(int anchorX, int anchorY) {
		// Each tile is aligned within the map's width and height using its two placement bytes.
		for (int i = tiles.length; --i >= 0; ) {
			if (tiles[i] != null) {
				tiles[i].alignTo(anchorX, anchorY, width, height, cellData[i][0], cellData[i][1]);
			}
		}
	}
}

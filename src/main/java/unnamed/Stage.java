package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a scene's blocks inside a 3-pixel border of the view area; immediate items are baked into
 * the buffer.
 */
public final class Stage implements Renderable {

	/**
	 * Initializers read the StoryCanvas view fields, so those must be set before the first Stage.
	 */
	public int offsetX = StoryCanvas.viewX + 3;
	public int offsetY = StoryCanvas.viewY + 3;
	public int width = StoryCanvas.viewWidth - 6;
	public int height = StoryCanvas.viewHeight - 6;

	public Block[] blocks;
	public int blockIndex;
	public int chunkIndex;
	public int itemIndex;
	public boolean playing;
	public int elapsed;
	public Hotspot currentItem;
	public boolean dirty;
	public Image buffer;
	public Graphics bufferGraphics;


	public Stage() {
		buffer = Image.createImage(width, height);
	}


	public final void start(Block[] blocks) {
		clearBuffer();
		this.blocks = blocks;
		elapsed = 0;
		itemIndex = 0;
		blockIndex = 0;
		chunkIndex = 0;
		playing = true;
		currentItem = blocks[blockIndex].items[itemIndex];
		if (currentItem.immediate) {
			drawItem(currentItem);
		}
		dirty = true;
	}


	public final void advance(int delta) {
		if (!playing) return;

		elapsed += delta;

		// Steps over every item whose time has run out, zero or negative durations included, in the
		// same call.
		while (elapsed >= currentItem.duration) {
			elapsed -= currentItem.duration;

			itemIndex++;
			if (itemIndex >= blocks[blockIndex].items.length) {
				itemIndex = 0;
				chunkIndex++;
				// Each block plays repeat times before the next; a repeat of 0 or 1 plays it once.
				if (chunkIndex >= blocks[blockIndex].repeat) {
					chunkIndex = 0;
					blockIndex++;
					if (blockIndex >= blocks.length) {
						playing = false;
						break;
					}
				}
			}

			currentItem = blocks[blockIndex].items[itemIndex];
			if (currentItem.immediate) {
				drawItem(currentItem);
			}
			dirty = true;
		}
	}


	public final void drawStage(Graphics g) {
		if (!dirty) return;

		g.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

		if (!currentItem.immediate) {
			g.setClip(offsetX, offsetY, width, height);
			currentItem.sprite.draw(g, offsetX + currentItem.x, offsetY + currentItem.y);
		}

		dirty = false;

		// A zero-duration item is shown for one frame and then stepped past; the step marks the
		// stage dirty again, so the next item is drawn on the next frame.
		if (currentItem.duration == 0) {
			advance(1);
		}
	}


	private void drawItem(Hotspot item) {
		item.sprite.draw(bufferGraphics, item.x, item.y);
	}


	private void clearBuffer() {
		if (bufferGraphics == null) {
			bufferGraphics = buffer.getGraphics();
		}
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, width, height);
	}

}

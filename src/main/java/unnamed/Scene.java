/*
 * Holds one parsed scene's animation blocks, wrapped text and onward targets; its static helpers
 * draw and advance the shared stage and text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Scene implements Renderable {

	public Block[] blocks;
	public String[] textLines;
	public String name;
	public boolean terminal;
	public String target;
	public String[] optionTargets;


	public static void draw(Graphics g) {
		StoryCanvas.stage.drawStage(g);
		g.setClip(0, 0, 176, 220);
		StoryCanvas.navigator.paint(g);
	}


	public static void advance(int delta) {
		StoryCanvas.stage.advance(delta);
	}
}

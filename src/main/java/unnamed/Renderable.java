package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The Renderable interface includes the default styles
 *
 */
public interface Renderable {

	/**
	 * Default font.
	 */
	public static final Font font = initFont();

	static Font initFont() {
    
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
	}

	public static final int emptyGrid[][] = {};
static boolean initReady() {
	
	int[][] grid = {};
	return true;
}

static final boolean ready = initReady();
}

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

	/**
	 * Menu groups: entry 0 is the title's label, the others are the ids of the entries.
	 */
	public static final int CHOICES[][] = {
		{0, 2, 9, 3, 7, 5},
		{1, 4, 9, 3, 6, 5}
	};

	public static final int emptyGrid[][] = {};
static boolean initReady() {
	
	int[][] grid = {};
	return true;
}

static final boolean ready = initReady();
}

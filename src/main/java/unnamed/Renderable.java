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
    
		return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
	}

	/**
	 * Menu groups: entry 0 is the title's label, the others are the ids of the entries.
	 */
	public static final int CHOICES[][] = {
		{0, 2, 9, 3, 7, 5},
		{1, 4, 9, 3, 6, 5}
	};
}

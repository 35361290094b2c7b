package unnamed;

/**
 * One picture of a block: the sprite drawn at x, y on the stage for duration milliseconds;
 * an immediate one is drawn into the stage buffer for good.
 */
public final class Hotspot {

	public String name;
	/**
	 * Milliseconds the sprite shows; a block's play time is the sum of these times its repeat
	 * count.
	 */
	public int duration;
	public int x;
	public int y;
	public boolean immediate;
	/**
	 * set when the scene's images load
	 */
	public Sprite sprite;


	public Hotspot(String name, int duration, int x, int y, boolean immediate) {
		this.name = name;
		this.duration = duration;
		this.x = x;
		this.y = y;
		this.immediate = immediate;
	}
}

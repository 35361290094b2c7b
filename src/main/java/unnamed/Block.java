package unnamed;

/**
 * 
 * The <code>Block</code> class holds a group of hotspot frames.
 *
 */
public final class Block {

	/**
	 * block frames
	 */
	public Hotspot items[];
	/**
	 * how many times the block plays
	 */
	public int repeat;

}

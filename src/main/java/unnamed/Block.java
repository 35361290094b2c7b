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
	public Hotspot frames[];
	/**
	 * number of frames
	 */
	public int count;

}

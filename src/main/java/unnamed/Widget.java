package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for screen elements with a location and a size.
 * 
 */
public class Widget implements EventListener {
	
	/**
	 * The view that draws the items and carries their events.
	 */
	public static GameView view;
	
	/**
	 * Item location
	 */
	public int x, y;
	
	/**
	 * Size item.
	 */
	public int width, height;
    
    /**
     * Set by invalidate; once it reads false again the item has been drawn.
     */
    public boolean dirty;
    
    /**
     * Constructor.
     * 
     * @param x coordinate 
     * @param y
     * @param width width 
     * @param height height
     */
    public Widget(int x, int y, int width, int height) {

		// Goes through setLocation, which is final, so subclasses cannot change how x and y are
		// stored.
		setLocation(x, y);
        this.width = width;
		this.height = height;
    }

    /**
     * Leaves location and size at zero for the subclass to set.
     */
    public Widget() {
    }

    /**
     * Changes the location of the form on the screen.
     * 
     * @param x coordinate 
     * @param y
     */
	public final void setLocation(int x, int y) {
		
		this.x = x;
		this.y = y;
    }

	/**
	 * Forces the screen to be redrawn.
	 */
	public void invalidate() {
        
		this.dirty = true;
    }
    
    /**
     * Assigns the default view.
     * 
     * @param view
     */
    public static final void attach(GameView view) {

		// Static, so every widget shares the one view passed last.
		Widget.view = view;
	}
    
	/**  
	 * Some events or data from commands.
	 * 
	 * @param event Event type
	 * @param param Parameter
	 * @param source Sender
	 */
    public void onEvent(int event, int param, Object source) { }

	/**
	 * Handle the return of a keyboard event.
	 * 
	 * @param code the key code
	 */
    public void onKeyRelease(int code) { }
    
	/**
	 * Handle a keyboard event.
	 * 
	 * @param code the key code
	 */
    public void onKey(int code) { }
    
	/**
	 * Update status.
	 * 
	 * @param yield time slice in milliseconds
	 */
	public void update(int yield) { }

	/**
	 * Called when the view is shown again; redraws the item.
	 */
	public void resume() {
		// Only marks the item dirty; nothing is painted here.
		invalidate();
	}
    
	/**
	 * Redraws the item.
	 * 
	 * @param g The graphics context for drawing
	 */
    public void paint(Graphics g) { }
    
}

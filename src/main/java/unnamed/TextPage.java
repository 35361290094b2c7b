/*
 * Shows a list of text lines inside a widget area, either scrolling continuously upward (mode 1)
 * or page by page (mode 2), where a non-zero scrollDelay types each page out one character at a
 * time. setOptions must run before setContent, since setContent reads mode to lay out the lines
 * and then opens page 0 through showPage. update advances the scroll or typing from elapsed time,
 * onKey and advance move between pages, and paint draws from the shared state. dirty2 asks paint
 * for a full redraw of background, lines and title, while dirty alone only refreshes the line
 * being typed. Leaving the pages at either end, or a finishing key in mode 1, clears the view's
 * labels and sends event -1 to listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Text screen. The screen class will display one or more pages of text,
 * which can scroll down or appear character by character.
 * 
 */
public final class TextPage extends Widget {
    
    /**
     * In mode 1 the content is padded with linesPerPage empty entries in front and one empty entry
     * at the end.
     */
    public String[] lines;
    public String title;
    public int fontIndex;
    public int lineHeight;
    public int linesPerPage;
    /**
     * Horizontal anchor for lines, align times width over 2: the left edge, centre or right edge
     * for align 0, 1 and 2.
     */
    public int lineCenterX;
    public int lineAlign;
    /**
     * 0 ignores every key; in mode 1 any other value lets the keys finish the screen, in mode 2
     * positive values enable paging, and 2 also allows going back a page.
     */
    public int actionType;
    
    public int titleOffset;
    public int titleFontIndex;
    public int titleCenterX;
    public int titleAlign;
    
    /**
     * In mode 1 scrollDelay is the time per 2-pixel step and repeatCount the number of loops, 0
     * meaning endless; in mode 2 scrollDelay is the time per character and repeatCount the faster
     * delay while a key is held, or 0 to show the page at once.
     */
    public int scrollDelay;
    public int repeatCount;

    public int page;
    public int pageCount;
    /**
     * Pixels the text has moved up within the top line, kept between 0 and lineHeight - 1.
     */
    public int scrollOffset;
    
    // State for scroll mode
    public int firstLine;
    public int endLine;
    public boolean scrolling;
    public int loopCount;
    
    // State for teletype mode
    public int highlightLine;
    public int charIndex;
    public int highlightTime;
    /**
     * Characters advanced since the last update; paint redraws the typed line only when it is
     * positive.
     */
    public int pauseCount;
    
    // State common for both modes
    public int tick;
    public int mode;
    
    // Icon fill data
    public Sprite background;
    /**
     * Holds {x, y, w, h, color} relative to the widget; color -1 means no box is filled.
     */
    public int[] bounds;
    
    public boolean dirty2;
    
	public EventListener listener;

	/**
	 * Customize this screen to the desired parameters.
	 */
    public final void setOptions(int mode, int scrollDelay, int repeatCount, int actionType) {
        this.mode = mode;
        this.scrollDelay = scrollDelay;
        this.repeatCount = repeatCount;
        this.actionType = actionType;
        // Typing starts at the normal speed.
        highlightTime = scrollDelay;
    }

	/**
	 * Customize this screen to the desired parameters.
	 */
    public final void setContent(String title, int titleFontIndex, int titleAlign, 
			String[] content, int lineAlign, int fontIndex, int lineHeightOffset) {
		
		int titleHeightWithSpace = 0;
        
		if (title != null) {
			
            this.title = title;
            this.titleFontIndex = titleFontIndex;
            this.titleAlign     = titleAlign;
            this.titleCenterX   = (titleAlign * width) / 2;
            
            // The title's height plus 5 pixels of spacing pushes the lines down.
            titleHeightWithSpace =
				5 + FontUtil.getFontHeight(this.titleFontIndex);
			
        }
		else {
            
			this.title = null;
        
		}
        
		this.titleOffset  = titleHeightWithSpace;
        this.fontIndex    = fontIndex;
		this.lineAlign    = lineAlign;
        this.lineCenterX  = (lineAlign * width) / 2;
        this.lineHeight   = FontUtil.getFontHeight(fontIndex) + lineHeightOffset;
		
        // Height 100, title font 10 (offset 15) and lineHeight 12 give (100 - 15) / 12 = 7 lines;
        // this must be at least 1 or the pageCount division below throws.
        linesPerPage = (height - titleOffset) / lineHeight;

        if (mode == 2) {
			
            this.lines = content;
        
		} else {
            // scrolling mode
            this.lines = new String[content.length + linesPerPage + 1];
            // 10 lines at 7 per page give an array of 18 with the content at indices 7 to 16, so
            // the text starts below the visible area and scrolls in.
            System.arraycopy(content, 0, this.lines, linesPerPage, content.length);
        
		}

        // Ceiling division: 18 entries at 7 per page give 3 pages.
        pageCount = (lines.length / linesPerPage) + ((lines.length % linesPerPage) == 0 ? 0 : 1);
        showPage(0);
    }

    public final void setIcon(Sprite image, int x, int y, int w, int h, int color) {
        
		bounds = new int[] {
						x,
						y,
						w,
						h,
						color 
						};
        
		// The image is tiled as the background
        background = image;
    }

    /**
	 * Draw the text form.
     * 
	 * @param g The graphics context for drawing
     */
    public final void paint(Graphics g) {
        
		// Full redraw: background, the visible lines, then the title on top.
		if (this.dirty2) {
                
			if (background != null) {

				GfxUtil.tileImage(g, background, x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
			}
			else if (bounds != null && bounds[4] != -1) {

				GfxUtil.drawBox(g, bounds[4], x + bounds[0], y + bounds[1], bounds[2], bounds[3], true);
			}
			
			int endLine = this.endLine;
			
			// While typing, only lines before highlightLine are drawn here; the partial line is
			// drawn further down.
			if (mode == 2 && scrollDelay != 0) {
				
				endLine = highlightLine;
			}

			// Draw the reading material
			for (int i = firstLine; i < endLine; i += 1) {

				String line = lines[i];
                
				if (line == null) continue;
                
				// Lines shift up by scrollOffset; a line starting at or below the widget's bottom
				// edge is skipped.
				int y = this.y + titleOffset - scrollOffset + (i - firstLine) * lineHeight;
				
				// Don't draw beyond the boundaries of clipping
				if (y >= this.y + height) continue; 

				// In mode 1 the top line is cut from row scrollOffset down and the last line keeps
				// only its top scrollOffset rows, so scrolled text stays inside the area.
				FontUtil.drawString(g, line, fontIndex,
					x + lineCenterX, y, lineAlign,
					mode == 1
					? (
						(i == firstLine) ? scrollOffset :
						(i == endLine - 1) ? -scrollOffset : 0
					) : 0
				);

			}

            if (title != null) {
            
				FontUtil.drawStringPlain(g, title, titleFontIndex,
					x + titleCenterX, y, titleAlign);
            }
        }

        if (mode == 2 && scrollDelay != 0) {
            // Line currently being typed out
            if (highlightLine < endLine && (pauseCount > 0 || dirty2)) {
                if (lines[highlightLine].length() > 0) {
                    // The x offset uses the full line's length, so with centred or right alignment
                    // the partial text already sits where the finished line will be.
                    FontUtil.drawStringPlain(g,
                            lines[highlightLine].substring(0, charIndex + 1), 
                            fontIndex, x + lineCenterX - lines[highlightLine].length() 
                            * FontUtil.getFontAdvance(fontIndex) * lineAlign / 2,
                            y + titleOffset + lineHeight * (highlightLine - firstLine),
                            0);
                }
                pauseCount = 0;
            }
        }
        
        dirty2 = false;
        dirty = false;
		
    }

	/**
	 * Handle a keyboard event.
	 * 
	 * @param code the key code
	 * 
	 * @see Widget#onKey(int)
	 */
    public final void onKey(int code) {
        
		if (actionType == 0) return;

        if (mode == 1) {
            // Scroll mode finish
            if (code == -6 || code == -7
						|| code == -5 || code == Canvas.KEY_NUM5) {

				finish(-1);
            }
        } 
		else if (actionType > 0) {
            // Teletype mode
            if (code == -7 || code == -5 || code == Canvas.KEY_NUM5) {
                advance();
            }
            else if (code == -6 && actionType == 2) {
            
				showPage(page - 1);
            }
        }
    }

	/**
	 * Handle the return of a keyboard event.
	 * 
	 * @param keyCode the key code
	 * 
	 * @see Widget#onKeyRelease(int)
	 */
    public final void onKeyRelease(int keyCode) {
        
		// Releasing the key restores the normal typing delay after advance sped it up.
		if (mode == 2 && scrollDelay != 0 && repeatCount != 0
					&& (keyCode == -7 || keyCode == -5)) {
            
			highlightTime = scrollDelay;
            dirty = true;
        }
    
	}

    private void advance() {
        // While a page is still typing, the key either completes it at once (repeatCount 0, so
        // paint shows every line up to endLine) or switches to the faster delay; otherwise it
        // turns the page.
        if (scrollDelay != 0 && scrolling) {
            dirty = true;
            if (repeatCount == 0) {
                scrolling = false;
                highlightLine = endLine;
                dirty2 = true;
            } else {
                // Speed up presentation
                highlightTime = repeatCount;
            }
        } else {
            // Done with the page, next one
            showPage(page + 1);
        }        
    }

    private void showPage(int page) {
        invalidate();
        this.page = page;
        firstLine = this.page * linesPerPage;
        // One more line is included while a line is partly scrolled, clamped to the array length.
        endLine = firstLine + linesPerPage + (scrollOffset != 0 ? 1 : 0);
        endLine = endLine < lines.length ? endLine : lines.length;
        
        // Going below page 0 or past the last page ends the screen; firstLine and endLine have
        // already been set by then.
        if (this.page < 0 || this.page >= pageCount) {
            // Scrolling finished (or before the beginning)
            finish(-1);
            return;
        }
        
        if (scrollDelay != 0) { // text mode teletype
            scrolling     = true;
            charIndex     = 0;
            tick          = 0;
            highlightLine = firstLine;
        }
        
        // Navigator buttons
        if (actionType > 0) {
            String rMenu = GfxUtil.okLabel;
            String lMenu = actionType == 2 ? GfxUtil.backLabel : null;
            // Labels go to the shared view set through Widget.attach, which must have run before
            // this.
            view.setText(lMenu, rMenu);
        }
    }

	/**
	 * Update the state of animations.
     * 
	 * @param yield time slice in milliseconds
     * 
     * @see Widget#update(int)
	 */
    public final void update(int yield) {
        if (mode == 1 && scrolling) {
            tick += yield;
            // At most one 2-pixel step per call and tick keeps the remainder: scrollDelay 50 with
            // yield 70 steps once and leaves 20.
            if (tick >= scrollDelay) {
                invalidate();
                scrollOffset += 2;
                // After a full line, the offset wraps and the next line becomes the top; past the
                // last entry it loops back to 0 and counts one loop.
                if (scrollOffset >= lineHeight) {
                    scrollOffset %= lineHeight;
                    firstLine++;
                    if (firstLine >= lines.length) {
                        loopCount++;
                        if (repeatCount != 0 && loopCount == repeatCount) {
                            scrolling = false;
                        }
                        firstLine = 0;
                    }
                    
                }
                endLine = firstLine + linesPerPage + (scrollOffset != 0 ? 1 : 0);
                endLine = endLine < lines.length ? endLine : lines.length;
                tick -= scrollDelay;
            }
        }

        if (mode == 2 && scrolling) {
            tick += yield;
            // Reset on each update so paint sees only the character advanced by this call.
            pauseCount = 0;
            if (tick >= highlightTime) {
                advanceChar();
                tick -= highlightTime;
            }
        }
    }   
    
    private void finish(int event) {
        view.setText(null, null);
        // The event goes out with parameter 0 and this screen as the source.
        listener.onEvent(event, 0, this);
        invalidate();
    }

    private void advanceChar() {
        dirty = true;
        charIndex++;
        pauseCount++;
        // At a line's end typing moves to the next line, so an empty line is passed at once; on
        // the page's last line charIndex steps back to the last character and typing stops.
        if (charIndex >= lines[highlightLine].length()) {
            tick = 0;
            if (pauseCount > 1) {
                charIndex--;    
            } 
            else if (highlightLine + 1 >= endLine) {
                // End of text
                charIndex--;
                scrolling = false;
            } 
            else {
                charIndex = 0;
                highlightLine++;
            }
        }
    }
    
    /**
     * Forces the screen to be redrawn.
     * 
     * @see Widget#invalidate()
     */
    public final void invalidate() {
        dirty = true;
        dirty2 = true;
    }

    /**
	 * @param path
	 * @param width
	 * @param fontIndex
	 * 
	 * @return the row array
     */
    public static String[] wrapText(String path, int width, int fontIndex) {
        return GfxUtil.wrapToWidth(GfxUtil.loadLines(path), 
                width, fontIndex);
    }

    /**
	 * Constructor.
     * 
     * @param x, y, width, height
	 * @param canvasListener
     */
    public TextPage(int x, int y, int width, int height, EventListener canvasListener) {
        super(x, y, width, height);
        
		this.listener = canvasListener;
    }

}

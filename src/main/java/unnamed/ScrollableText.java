package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ----------------- ScrollableText -----------------//
//  Framed text box that word-wraps its text and     //
//  scrolls it vertically, with a scrollbar thumb.   //
//                                                //
public final class ScrollableText
        implements Renderable
{
   // coordinates are top-left!
   public int            x, y;
   public int            width, height;
   public StoryCanvas    screen;

   // ----------------------------------- //
   // our innards
   public static final Font  showFont   = Renderable.font;
   public int                lineHeight = showFont.getHeight();
   // NOTE: totalHeight gets one extra line so the last line
   // can be scrolled fully into view

   // static so we can reset when making a new show
   public static int         totalHeight;
   public static int         maxScroll;
   
   public static int         scrollOffset;
   public boolean            atEnd;
   public boolean            dirty; // time-saver
   
   public static String[]    lines;


   //  ----------------------------------- //
   //  --  constructor & initialization  -- //
   //  ----------------------------------- //
   /**
    * constructor requires a parent; its frame sprite
    * gives our size and position
    */
   public ScrollableText(StoryCanvas s) {
      screen = s;
      width = screen.textAreaSprite.width;
      height = screen.textAreaSprite.height;
      
      // center it
      x = (176 - width) / 2;
      // Vertically centres the box in the space below the view area, between the top pad and the
      // bottom margin, on a 220-pixel-high screen; x centres it on a 176-pixel-wide screen.
      y = screen.pad + StoryCanvas.viewHeight +
         (220 - screen.pad - screen.bottomMargin - StoryCanvas.viewHeight - height) / 2;
   }


   /*
    * sets new lines and scrolls back to the top
    */
   public final void setLines(String[] newLines) {
      lines = newLines;

      scrollOffset = 0;
      // ad-hoc: we need one extra line at the end
      totalHeight = (lines.length) * (lineHeight) + lineHeight + 7;
      
      // Negative when everything fits; paint then skips the thumb and scroll returns early.
      maxScroll = totalHeight - height;
      // When the text already fits there is nothing to scroll, so the box counts as read at once.
      atEnd = (totalHeight <= height);

      sbX = x + width - 7;

      // everything fits: reset the selection right away
      if(atEnd) screen.resetSelection();

      dirty = true;
   }

   // scrollbar thumb position
   public int sbX, thumbY;
   
   public final void paint(Graphics g) {
      // Redraws only after setLines or scroll marked the box dirty; paint clears the flag at the
      // end.
      if(!dirty)return;
      
      g.setColor(0);
      screen.textAreaSprite.draw(g, x, y);

      if(maxScroll > 0) {
         // The thumb moves over the inner height less the 7-pixel top and bottom insets; at
         // scrollOffset 0 it sits at y + 7 and at maxScroll it sits at y + height - 7.
         thumbY = y + 7 + ((scrollOffset * (height - 14)) / maxScroll );
         screen.thumbSprite.draw(g, sbX, thumbY);
      }

      // clip to the inside of the frame
      g.setClip(x+7, y+7, width, height - 14);
   

      g.setFont(showFont);
      // only the visible lines are drawn
      int startLine = scrollOffset / lineHeight;
      // One line more than fits is drawn so that a partly scrolled line at the bottom still shows;
      // the count is capped at lines.length.
      int endLine = ((startLine + (height / lineHeight) + 1) < lines.length)
            ? (startLine + (height / lineHeight) + 1)
            : lines.length;
      
      for (int i = startLine; i < endLine; i++) {
         g.
             drawString(
                      lines[i],
                      x + 7,
                      y + 7 - scrollOffset + i * lineHeight,
                      Graphics.TOP|Graphics.LEFT);
      }

      dirty = false;
   }
   
   
   // direction 2 scrolls forward, anything else back
   public final void scroll(int direction) {
      boolean wasEnd = atEnd;
      if (totalHeight <= height) return;
      // Each step moves 10 pixels; the offset is then clamped to the range 0..maxScroll.
      scrollOffset += (direction == 2) ? 10 : -10;
      if (scrollOffset < 0) {
         scrollOffset = 0;
      } else if (scrollOffset >= maxScroll) {
         scrollOffset = maxScroll;
         atEnd = true;
         // reached the end
         screen.resetSelection();
      } else {
         atEnd = false;
      }

      // end state changed: ask for a full redraw
      if(wasEnd != atEnd) StoryCanvas.redraw = true;
      dirty = true;
   }
   
   
   // ----------------------------------- //
   // breaks text into lines that fit the box;
   // a "#" token forces a line break
   // ----------------------------------- //
   public final String[] wrapText(String text) {
      // we fit words on each line.
      String[] words = tokenize(text);
      StringBuffer currentLine = new StringBuffer();
      Vector brokenLines = new Vector();

      for (int i = 0; i < words.length; i++) {
         String word = words[i];
         // A "#" token closes the current line without adding text, so consecutive "#" tokens give
         // empty lines.
         boolean hasReturn = word.equals("#");

         if (!hasReturn) {
            currentLine.append(word);
         }
         
         // add to buffer until overflow
         int stringWidth = showFont.stringWidth(currentLine.toString());
         // 21 pixels are kept free for the frame insets and the scrollbar.
         if (stringWidth > (width - 21) || hasReturn) {
            
            // take the overflowing word back off
            if(!hasReturn) {
               // Removes only the word just appended; the trailing space from the previous word
               // stays on the line that is kept.
               currentLine.delete(currentLine.length() - word.length(), currentLine.length());
            }
            // A single word wider than the box still comes through: an empty line is emitted and
            // the word carries on alone on the next line.
            brokenLines.addElement(currentLine.toString());
            // blank
            currentLine.setLength(0);
            // the word starts the next line
            if(!hasReturn)
               currentLine.append(word);
         }
         if(!hasReturn)
            currentLine.append(" ");
      }

      // add remaining slop...
      if (currentLine.length() > 0) {
         brokenLines.addElement(currentLine.toString());
      }

      String[] newLines = new String[brokenLines.size()];
      for (int i = 0; i < brokenLines.size(); i++) {
         newLines[i] = (String) brokenLines.elementAt(i);
      }
      return newLines;
   }


   // splits on spaces; every newline becomes a "#" token,
   // carriage returns are dropped
   private static String[] tokenize(String str) {
      StringBuffer line = new StringBuffer();
      Vector v = new Vector();
      int b;
      try {
         // read a string; scene text is ISO8859_1, one byte a character
         InputStream in = new ByteArrayInputStream(str.getBytes("ISO8859_1"));
         while ((b = in.read()) != -1) {
            if (b == 13) { // return
               continue;
            } else if (b == 10) { // newline
               if (line.length() > 0) {
                  v.addElement(line.toString());
                  line.setLength(0);
               }
               
               v.addElement("#");
            } else if (b == ' ') {
               // spaces are added back in the layout,
               // here they just end the word
               if (line.length() > 0) {
                  v.addElement(line.toString());
                  line.setLength(0);
               }
            } else {
               line.append((char) b);
            }
         }

         // don't forget the last one
         if (line.length() > 0) {
            v.addElement(line.toString());
         }
         in.close();
      } catch (Exception ignored) {
         ;
      }

      String[] all = new String[v.size()];
      for (int i = 0; i < v.size(); i++) {
         all[i] = (String) v
             .elementAt(i);
      }
      return all;
   }

}

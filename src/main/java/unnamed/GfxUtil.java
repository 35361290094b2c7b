/*
 * Static helpers for text resources, drawing, record storage and line wrapping. loadLines opens a
 * resource with openResource, decodes it in readLines with swapNibbles and packs the lines with
 * toArray. wrapToWidth cuts each line in splitLine, also collecting through toArray. saveRecord
 * and loadRecord share one record store, keyed by dbName plus a fixed suffix, and always use its
 * first record. okLabel and backLabel are mutable statics that setButtonLabels overwrites
 * together.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GfxUtil
{
   // ------------------------------------------------ //
   //  loads a text resource as an array of lines
   public static final String[] loadLines(String path) {
      // A missing resource gives a null stream; readLines then fails on its first read, catches
      // the error and returns an empty array.
      return readLines(openResource(path));
   }


   static {
      new Random();
   }
   
   public static String okLabel = "OK";
   public static String backLabel = "BACK";
   
   public static final void setButtonLabels(String ok, String back) {
      okLabel = ok;
      backLabel = back;
   }

   public static final InputStream openResource(String file) {
      // The stream comes from Class.getResourceAsStream, which yields null when nothing is found
      // at the path.
      return Runtime.getRuntime().getClass().getResourceAsStream(file);
   }


   // bytes are nibble-swapped; CRs are dropped.
   //* we silently ignore lines beginning with #.
   private static final String[] readLines(InputStream in) {
      byte[] buf = new byte[256];
      Vector v = new Vector();
      byte b;
      int l;
      boolean commented = false;

      StringBuffer sb = new StringBuffer();
      try {
         while ((l = in.read(buf)) != -1) {
            for (int i = 0; i < l; i++) {
               // The comparison uses the byte after swapping, so the file must store 0xD0 for a
               // carriage return and 0xA0 for a newline.
               if ((b = swapNibbles(buf[i])) == 13) {
                  // basically we always ignore this
               } else if (b == 10) { // newline
                  // A line that began with # ends here without adding anything, not even a blank
                  // entry.
                  if (commented) {
                     commented = false;
                  } else {
                     if (sb.length() > 0) {
                        // only add if it doesn't start with #.
                        if (sb.charAt(0) != '#') {
                           v.addElement(sb.toString());
                        }
                        // Clearing the buffer only after a kept line means a stored line never
                        // carries text from the one before.
                        sb.setLength(0);
                     } else {
                        // it's blank
                        v.addElement("");
                     }
                  }
               } else if (!commented) {
                  // A # only starts a comment at the very start of a line; later in a line it is
                  // kept as text.
                  if (b == '#' && sb.length() == 0) {
                     commented = true;
                  }
                  else { // normal operation. append.
                        sb.append(((char) b));
                  }
               }
            }
         } // end reading file.
         in.close();
      } catch (Throwable t) {
         ;
      }
      // a last line with no trailing newline
      if (sb.length() > 0) v.addElement(sb.toString());
      return toArray(v);
   }
   // helper for above
   private static final byte swapNibbles(byte b) {
      // The mask keeps the high nibble positive before the shift, so there is no sign spill; for
      // example, 0x3A becomes 0xA3.
      b = (byte) (((b & 0x0F) << 4) | ((b & 0xF0) >> 4));
      return b;
   }

   // ----------------------------------
   //
   // STATIC PAINTING
   //
   /**
    * draws a filled or outlined rectangle in the given colour.
    */
   public static final void drawBox(
                                    Graphics g, 
                                    int col, 
                                    int x, 
                                    int y, 
                                    int w, 
                                    int h, 
                                    boolean fill)
   {
      g.setColor(col);
      if (fill) {
         g.fillRect(x, y, w, h);
      } else {
         g.drawRect(x, y, w, h);
      }
   }

   public static final void tileImage(Graphics g, Sprite o, int x, int y, int w, int h) {
      int iw = o.width;
      int ih = o.height;
      // The last row and column of tiles are cropped with Math.min; for example, w = 50 with iw =
      // 20 draws widths 20, 20 and 10.
      for (int i = 0; i < h; i += ih) {
         int tileH = Math.min(ih, h - i);
         for (int j = 0; j < w; j += iw) {
            int tileW = Math.min(iw, w - j);
            o.drawRegion(g, x + j, y + i, 0, 0, tileW, tileH);
         }
      }
   }
   // ----------------------------------
   //
   // SMALL VECTOR UTIL
   //

   private static final String[] toArray(Vector v) {
      String[] arr = new String[v.size()];
      v.copyInto(arr);
      return arr;
   }

   
   /**
    * stores the data as record 1 of the named record store.
    */
   public static final boolean saveRecord(byte[] data, String dbName)
   {
      RecordStore db = null;
      try
      {
         // In a new store the first added record gets id 1, which is why the non-empty case
         // overwrites record 1.
         db = RecordStore.openRecordStore(dbName+"SXFiles4", true);
         if (db.getNumRecords() != 0)
         {
            db.setRecord(1, data, 0, data.length);
         }
         else
         {
            db.addRecord(data, 0, data.length);
         }
         db.closeRecordStore();
         return true;
      }
      catch (Throwable e)
      {
         if (db != null)
         {
            try
            {
               db.closeRecordStore();
            }
            catch (Throwable e2)
            {
            ;
            }
         }
      }
      // Reached only after an exception; an error alert on GameView.midlet's display replaces the
      // current screen before false is returned.
      Display.getDisplay(GameView.midlet).
         setCurrent(new Alert("SAVE ERROR", 
                  "Dati non salvati! Liberare spazio in memoria.", 
                  null, 
                  AlertType.ERROR));
      return false;
   }
   
   public static final byte[] loadRecord(String dbName)
   {
      byte[] buf = null;
      RecordStore db = null;
      try
      {
         // Here the store is not created, so a missing store throws, is caught, and the method
         // returns null.
         db = RecordStore.openRecordStore(dbName+"SXFiles4", false);
         if (db.getNumRecords() != 0)
         {
            buf = db.getRecord(1);
         }
         db.closeRecordStore();
      }
      catch (Throwable e)
      {
         if (db != null)
         {
            try
            {
               db.closeRecordStore();
            }
            catch (Throwable e2)
            {
            ;
            }
         }
      }
      // The result is null when the store is missing, empty or fails to read.
      return buf;
   }

   /**
    * reads a whole resource into a byte array; null if it is missing.
    */
   public static final byte[] readResource(String name) throws IOException
   {
      InputStream in = openResource(name);
      if (in == null) return null;

      // The resource is copied in 128-byte chunks into a growing buffer, so its total length need
      // not be known beforehand.
      byte[] b = new byte[128], bigB;
      int len;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      while ((len = in.read(b)) != -1) {
         stream.write(b, 0, len);
      }
      in.close();

      bigB = stream.toByteArray();
      stream.close();
      return bigB;
   }
   
   /**
    * wraps lines to a pixel width, using a fixed character width for the font.
    */
   public static final String[] wrapToWidth(String[] lines, int width, int fontConst)
   {
      // result...
      Vector v = new Vector();
      
      // The font is treated as fixed width: a width of 160 with an advance of 8 allows 20
      // characters per line.
      int charW = width / FontUtil.getFontAdvance(fontConst);
      
      for(int i = 0; i < lines.length; i++) {
         String line = lines[i];
         splitLine(v, line, charW);
      }
      
      return toArray(v);
   }
   
   private static final void splitLine(Vector v, String l, int lineLen)
   {
      while (l.length() > lineLen)
      {
         // break at the last space that fits, else hard-break
         int idx = l.lastIndexOf(' ', lineLen - 1);
         // Without a space in range, the line is cut at exactly lineLen characters.
         if (idx == -1) idx = lineLen;
         else idx++;
            
         v.addElement(l.substring(0, idx).trim());
         l = l.substring(idx);
      }
      
      if (l.length() <= lineLen) v.addElement(l.trim());
   }
}

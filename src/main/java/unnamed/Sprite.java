package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with its size and a drawing offset set by its anchor.
 */
public final class Sprite
{
   public int width, height;
   // drawing offset set by setAnchor
   public int offsetX, offsetY;

   public Image image;

   // placeholder for failed loads and empty regions
   public static Image emptyImage = Image.createImage(1, 1);

   //----------------------------------------------------------
   //
   // Sprite constructor
   //
   public Sprite(String path) {
         image = loadImage(path);
         width = image.getWidth();
         height = image.getHeight();
   }
   
   // falls back to emptyImage when loading fails
   private static Image loadImage(String path)
   {
      Image newImage = emptyImage;
      try {
         // Always true, since newImage was just set to emptyImage, so createImage is always tried.
         if (newImage == null || newImage == emptyImage) {
            newImage = Image.createImage(path);
         }
      } catch (Throwable t) {
         ;
      }
      return newImage;
   }
   
   public Sprite(Sprite o, int x, int y, int c, int c2)
   {
      this(o.image, x, y, c, c2, 0); // no trans
   }
   public Sprite(Image o, int x, int y, int c, int c2)
   {
      this(o, x, y, c, c2, 0); // no trans
   }
   private Sprite(Image o, int x, int y, int c, int c2, int transform) {
      int oW, oH;
      // clip the region to the source image
      if (c + x > (oW = o.getWidth())) c = oW - x;
      if (c2 + y > (oH = o.getHeight())) c2 = oH - y;
      // An empty region keeps the 1x1 placeholder image but reports the clipped size, which can be
      // 0 or negative.
      if (c == 0 || c2 == 0) {
         image = emptyImage;
         width = c;
         height = c2;
         return;
      }
      // to image and to width/height
      image = Image.createImage(o, x, y, c, c2, transform);
      width = image.getWidth();
      height = image.getHeight();
   }
   
   public Sprite(Sprite o, int x, int y, int c, int c2, int d)
   {
      this(o.image, x, y, c, c2, d);
   }
   

   //------------------------------------------------------
   //
   // anchoring
   //
   public final void setAnchor(int hAnchor, int vAnchor)
   {
      alignTo(hAnchor, vAnchor, width, height, 0, 0);
   }
   
   /**
    * sets the drawing offset so that the given anchor of a
    * w x h box lands on (originX, originY)
    */
   public final void alignTo(
                       int hAnchor, 
                       int vAnchor, 
                       int w, 
                       int h, 
                       int originX, 
                       int originY)
   {
      // Anchors other than these leave the old offset unchanged.
      switch (hAnchor) {
         case Graphics.HCENTER:
            offsetX = originX - (w >> 1);
            break;
         case Graphics.LEFT:
            offsetX = originX;
            break;
         case Graphics.RIGHT:
            offsetX = originX - w;
            break;
      }
      
      switch (vAnchor) {
         case Graphics.VCENTER:
            offsetY = originY - (h >> 1);
            break;
         case Graphics.TOP:
            offsetY = originY;
            break;
         case Graphics.BOTTOM:
            offsetY = originY - h;
            break;
      }
   }

   public final void draw(Graphics g, int x, int y) {
         g.drawImage(image, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * draws a region of the image at its place relative to (x, y)
    */
   public final void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
      if(srcX == 0 && srcY == 0 && w == width && h == height) {
         draw(g, x, y);
      } else {
         // Regions are placed at their own offset inside the sprite, so a part-tile lines up with
         // the full image.
         g.drawRegion(image, srcX, srcY, w, h, 0, x + offsetX + srcX, y + offsetY + srcY, Graphics.TOP|Graphics.LEFT);
      }
   }

   private int[] readPixels(int x, int y, int w, int h)
   {
      int[] ret = new int[w * h];
      // Uses the full width as scanlength, so reading a region narrower than the image would write
      // past each row; pixels() reads the whole image, where the two match.
      image.getRGB(ret, 0, width, x, y, w, h);
      return ret;
   }

   public final int[] pixels() {
      return readPixels(0, 0, width, height);
   }
}

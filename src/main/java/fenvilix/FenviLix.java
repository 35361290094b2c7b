/*
 * A MIDlet whose constructor builds the whole UI for a 176x220 screen before anything is shown. It
 * creates the GameView with a 150 ms frame cap and loads the font, emblem and text-area sprites.
 * It lays out the StoryCanvas and sizes and centres a menu whose two icons are cut from one image.
 * It hands the menu and splash to the GameView and makes the StoryCanvas its active scene.
 * startApp shows that view, and destroyApp stores the current scene's name under the "SAVED"
 * record.
 */
package fenvilix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FontUtil;
import unnamed.GameView;
import unnamed.GfxUtil;
import unnamed.MenuList;
import unnamed.Renderable;
import unnamed.Sprite;
import unnamed.StoryCanvas;
import unnamed.TileMap;

public class FenviLix extends MIDlet implements Renderable {

    public static GameView gameView;
    public static Sprite[] menuIcons;
    public static Sprite emblem;

    public FenviLix() {
        // Created first because the later GameView calls (init, setIcon, setBackdrop) and the
        // activeScene assignment all go through this static field.
        gameView = new GameView(this, 150);

        TileMap fontRef[] = new TileMap[1];
        fontRef[0] = new TileMap("font", "/font_", "/font.png");
        // Fonts must be registered here, before any getFontHeight or getFontAdvance call below.
        FontUtil.initFonts(fontRef);

        emblem = new Sprite("/0.png");

        StoryCanvas gameCanvas = new StoryCanvas();

        gameCanvas.textAreaSprite = new Sprite("/textarea.png");
        gameCanvas.bottomMargin = FontUtil.getFontHeight(0) +2;
        // pad splits the height left after the emblem, bottom margin and text area into three
        // equal gaps; e.g. emblem 100, margin 10, text area 50 gives (220-100-10-50)/3 = 20.
        gameCanvas.pad = (220 -emblem.height -gameCanvas.bottomMargin -gameCanvas.textAreaSprite.height) / 3;
        gameCanvas.viewY = gameCanvas.pad;
        gameCanvas.viewX = 176 >> 1;
        // Centres the emblem horizontally on the 176-pixel width; e.g. an 80-pixel-wide emblem
        // gives 88 - 40 = 48.
        gameCanvas.viewX = (gameCanvas.viewX - (emblem.width >> 1));

        StoryCanvas.viewWidth =emblem.width;
        StoryCanvas.viewHeight =emblem.height;

        //-- Menu Icons Setup

        Sprite menuIconRef = new Sprite("/mi.png");

        menuIcons =new Sprite[2];
        // mi.png holds two icons side by side, so each one takes half its width and the full
        // height.
        menuIcons[0] = new Sprite(menuIconRef, 0, 0, menuIconRef.width>>1, menuIconRef.height);
        menuIcons[1] = new Sprite(menuIconRef, menuIconRef.width>>1, 0, menuIconRef.width>>1, menuIconRef.height);

        String[] menuLabels = GfxUtil.loadLines("/menu.txt");
        //-- Find the length of the longest item in the menu
        int menuPixelWidth = 0;
        for(int i=0; i<menuLabels.length; i++){
            String item = menuLabels[i];
            // Width is estimated as character count times font 0's advance, so it treats every
            // character as equally wide.
            int theLen = item.length() * FontUtil.getFontAdvance(0);

            if(theLen > menuPixelWidth){
                menuPixelWidth = theLen;
            }
        }

        // Leaves room for an icon beside the widest label.
        menuPixelWidth += menuIcons[0].width;

        // Reserves five rows of font 0 plus 5 pixels.
        int menuPixelHeight = 5 + (FontUtil.getFontHeight(0)*5);

        // centre the menu horizontally and in the space below the emblem
        MenuList controlGroup = new MenuList((176  - menuPixelWidth) / 2, gameCanvas.pad+StoryCanvas.viewHeight + ((220 - gameCanvas.pad - StoryCanvas.viewHeight -gameCanvas.bottomMargin - menuPixelHeight) / 2), menuPixelWidth, menuPixelHeight);

        controlGroup.labels = menuLabels;

        controlGroup.setChoices(Renderable.CHOICES);

        final byte[][] options = {{9, 10}};
        controlGroup.setValues(options);

        controlGroup.setImages(menuIcons);

        controlGroup.setLayout(0, 0, 0, 0xEE00000);

        // full-screen background fill
        controlGroup.setIcon(0, null, -controlGroup.x, -controlGroup.y, 176,220, 0x880000);

        // emblem at the story canvas's view position
        controlGroup.setIcon(1, emblem, -controlGroup.x +gameCanvas.viewX, -controlGroup.y+gameCanvas.viewY, StoryCanvas.viewWidth, StoryCanvas.viewHeight, 0xffffffff);

        Sprite loadingSprite = new Sprite("/splash.png");

        gameView.init(controlGroup, loadingSprite);
        gameView.setIcon(new Sprite("/arrow.png"), 0);
        gameView.setBackdrop(null, 0x880000);

        gameCanvas.initialize();

        gameView.activeScene = gameCanvas;

        // Frees the temporary loading objects, such as menuIconRef, before the display is shown.
        System.gc();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameView);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) { // save the current scene when quitting
        try {
            if(StoryCanvas.currentScene != null){
                // Only the scene name is saved, as the platform's default-encoded bytes; nothing
                // is written when no scene is current.
                GfxUtil.saveRecord(StoryCanvas.currentScene.name.getBytes(), "SAVED");
            }

            this.notifyDestroyed();
        } catch (Throwable ex) { }
    }
}

/*
 * A full-screen GameCanvas that runs the game's frame loop and moves between three states: SPLASH
 * while the first load runs, PAUSE while menus or the backdrop show, and DRAWING while the active
 * scene plays. On first show it starts a loader thread that asks the active scene to load, and
 * setProgress reports that load. At 100% it ends the splash and starts the frame loop, which calls
 * update then render about every 20 ms with capped elapsed time. Key input goes first to any
 * overlay (a menu group or a text page), then to the menu in PAUSE, then to the scene. onEvent
 * dispatches both scene requests and menu choices. init and setIcon must run before the first
 * frame, because render, setText and onEvent read their fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameView extends GameCanvas implements Runnable, EventListener, CommandListener {

    /**
     * Holds DRAWING, PAUSE or SPLASH; render, update and key handling branch on it.
     */
    public int state;
    /**
     * -2 means no load has started yet, which is how showNotify spots the first showing. It holds
     * SPLASH while the first load runs and PAUSE after it.
     */
    public int loadTarget;

    public int maxFrameMs;
    /**
     * The loop in run continues only while this is non-null, so setting it to null stops the loop
     * after its current frame.
     */
    public Thread loopThread;
    public Thread loaderThread;
    public Widget overlay;
    public Widget activeScene;

    private static final int DRAWING = 1;
    private static final int PAUSE = 0;
    private static final int SPLASH = -1;

    public static MIDlet midlet;

    public MenuList menuSet;
    public long lastTime;

    public Sprite backdrop;
    public Sprite splash;
    public Sprite pageBackdrop;
    public int pageBackdropIndex;
    public int progress;
    public boolean drawingProgress;
    public Graphics screenGraphics;
    public int[] splashTiming = {2500, -1, 88, 110}; // minimum splash duration,
    // background colour (-1 for none),
    // and x, y
    public int textFontId;
    public String topText;
    public String bottomText;
    /**
     * Used only as a lock in setText, so both text fields and textX are set together.
     */
    public final byte[] textLock = {};
    public int[] textX;
    public int barTop;
    public Sprite icon;
    public int[] barRect;
    public int[] barColors;
    /**
     * Row 0 is the outer rectangle, row 1 is inset by one pixel on each side, and row 2 is the
     * fill, whose width offset drawProgress rewrites each time it draws.
     */
    public int[][] barOffsets = { {0, 0, 0, 0}, {1, 1, -2, -2}, {1, 1, -2, -2}}
    ;

    public Player player;
    public int volume ;

    static {
        new Alert("", "", null, AlertType.ERROR);
    }

    public GameView(MIDlet bootstrap, int maxFrameDuration) {
        super(false);
        state = SPLASH;
        overlay = null;
        loadTarget = -2;
        pageBackdropIndex = -1;
        textX = new int[2];
        topText = null;
        bottomText = null;
        new Command(" ", Command.OK, 1);
        volume = 50;
        setFullScreenMode(true);
        this.midlet = bootstrap;
        this.maxFrameMs = maxFrameDuration;
        Widget.attach(this);
        // Cached once and used for all drawing in the loop and in setProgress.
        screenGraphics = getGraphics();
    }

    public final void init(MenuList menuList, Sprite title) {
        splash = title;
        splash.setAnchor(Graphics.HCENTER, Graphics.VCENTER);
        menuSet = menuList;
        final String vendor = midlet.getAppProperty("MIDlet-Vendor");
        // the loading bar and splash layout only apply to the matching vendor
        final String[] sd = GfxUtil.loadLines("/sd");
        if (vendor.equals(sd[0])) {
            barRect = new int[] {Integer.parseInt(sd[1]),
                    Integer.parseInt(sd[2]), Integer.parseInt(sd[3]),
                    Integer.parseInt(sd[4]) };
            barColors = new int[] {Integer.parseInt(sd[5], 16),
                    Integer.parseInt(sd[6], 16), Integer.parseInt(sd[7], 16)
            };
            if (sd.length > 8)
                splashTiming[0] = Integer.parseInt(sd[8]);
            if (sd.length > 9)
                splashTiming[1] = Integer.parseInt(sd[9], 16);
            if (sd.length > 10)
                splashTiming[2] = Integer.parseInt(sd[10]);
            if (sd.length > 11)
                splashTiming[3] = Integer.parseInt(sd[11]);
        } // else leave at default
    }

    public final void setBackdrop(Sprite backdrop, int backdropColor) {
        pageBackdrop = backdrop;
        // These are not used for the view's own drawing; they are passed as the backdrop of the
        // help and credits pages.
        pageBackdropIndex = backdropColor;
    }

    public final void hideNotify() {
        loopThread = null;
        // Music keeps playing in the background only in DRAWING; in SPLASH or PAUSE it is paused.
        if (state != DRAWING)
            pauseMusic();
    }

    public final void showNotify() {
        if (loopThread == null) {
            // On first showing this thread is created but not started; setProgress starts it once
            // the splash load reaches 100%.
            loopThread = new Thread(this);
            // Also marks the start of the splash, which setProgress uses for the minimum-duration
            // check.
            lastTime = System.currentTimeMillis();
            if (state == SPLASH && loadTarget == -2)
                onEvent( -4, SPLASH, this);
            else {
                if (overlay != null)
                    overlay.resume();
                if (state == DRAWING)
                    activeScene.resume();
                loopThread.start();
            }
        }

    }

    public final void run() {
        // Both threads run this same Runnable, so the thread's identity decides which job to do.
        if (Thread.currentThread() == loaderThread) {
            try {
                // Asks the active scene to load loadTarget; the scene is expected to report back
                // through setProgress.
                activeScene.onEvent( -1, loadTarget, this);
            } catch (Throwable ex) {
            }
        } else { // main thread
            while (loopThread != null) {
                try {
                    final long t = System.currentTimeMillis();
                    long dt = t - lastTime;
                    lastTime = t;
                    // Caps the step after a stall; e.g. a 400 ms gap becomes 150 with the 150
                    // passed in by FenviLix.
                    if (dt > maxFrameMs)
                        dt = maxFrameMs;
                    update((int) dt);
                    render(screenGraphics);
                    flushGraphics();
                    // The fixed 20 ms sleep adds to the frame's work time, so frames are not on an
                    // exact schedule.
                    Thread.sleep(20);
                } catch (Throwable ex) {
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            if (overlay != null)
                overlay.onKey(keyCode);
            else if (state == PAUSE)
                onEvent( -3, 0, this);
            else if (state == DRAWING)
                activeScene.onKey(keyCode);
        } catch (Throwable ex) {
        }
    }

    public final void keyReleased(int keyCode) {
        try {
            if (overlay != null)
                overlay.onKeyRelease(keyCode);
            else if (state == DRAWING)
                activeScene.onKeyRelease(keyCode);
        } catch (Throwable ex) {
        }

    }

    public final void setProgress(int percentile) {
        drawingProgress = true;
        progress = percentile;
        if (progress >= 100) {
            progress = 100;
            // Only the first load, started from showNotify, ends the splash; other loads just hide
            // the bar.
            if (loadTarget == SPLASH) {
                // keep the splash up for its minimum duration
                final int waitTime = splashTiming[0] -
                        (int) (System.currentTimeMillis() - lastTime);
                if (waitTime > 0) {
                    try {
                        render(screenGraphics);
                        flushGraphics();
                        Thread.sleep(waitTime);
                    } catch (Throwable ex) {
                    }
                }
                state = PAUSE;
                loadTarget = PAUSE;
                splash = null;
                // Restarts timing so the first loop frame does not see the whole load as elapsed
                // time.
                lastTime = System.currentTimeMillis();
                // If the view was hidden during the load, loopThread is null and the next
                // showNotify starts a fresh loop instead.
                if (loopThread != null)
                    loopThread.start();
            }
            drawingProgress = false;
        } else if (state == SPLASH) { // the loop is not running yet, so draw directly
            render(screenGraphics);
            flushGraphics();
        }
    }

    public final void setBarLayout(int x, int y, int w, int h,
            int col1, int col2, int col3) {
        barRect = new int[] {x, y, w, h};
        barColors = new int[] {col1, col2, col3};
    }

    private void drawProgress(Graphics g) {
        // extra is the unfilled width; e.g. width 100 at 40% gives 60, and the fill offset becomes
        // -60 - 2, so the fill is 38 pixels wide inside the 1-pixel inset.
        final int extra = barRect[2] - barRect[2] * progress / 100;
        barOffsets[2][2] = -extra - barOffsets[2][0] * 2;
        for (int i = 0; i < 3; i++) {
            g.setColor(barColors[i]);
            g.fillRect(barRect[0] + barOffsets[i][0],
                    barRect[1] + barOffsets[i][1],
                    barRect[2] + barOffsets[i][2],
                    barRect[3] + barOffsets[i][3]);
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    private void render(Graphics g) {
        // The overlay is redrawn when it is dirty, or when a dirty scene is about to paint over
        // it.
        boolean drawOverlay = overlay != null &&
                (overlay.dirty || state == DRAWING && activeScene.dirty);
        switch (state) {
            case SPLASH:
                if (splashTiming[1] != -1) {
                    g.setColor(splashTiming[1]);
                    g.fillRect(0, 0, 176, 220);
                }
                splash.draw(g, splashTiming[2],
                        splashTiming[3]);
                break;
            case PAUSE:
                if (overlay == null && backdrop != null)
                    backdrop.draw(g, 0, 0);
                break;
            case DRAWING:
                try {
                    // The scene is repainted whenever the overlay will draw, so the overlay always
                    // lands on a freshly painted scene.
                    if (activeScene.dirty || drawOverlay) {
                        activeScene.paint(g);
                        activeScene.dirty = false;
                    }
                } catch (Throwable ex) {
                }
                break;
        }
        if (drawOverlay)
            overlay.paint(g);
        if (drawingProgress)
            drawProgress(g);
        // The text bar is drawn last so it sits above the scene and overlay; the splash screen has
        // none.
        if (state != SPLASH) {
            if (topText != null)
                drawText(g, topText, textX[0]);
            if (bottomText != null)
                drawText(g, bottomText, textX[1]);
        }
    }

    private void update(int dt) {
        // While an overlay is open the scene gets no updates, which freezes it.
        if (overlay != null)
            overlay.update(dt);
        else if (state == DRAWING)
            activeScene.update(dt);
    }

    public final void setText(String topText, String bottomText) {
        synchronized (textLock) {
            this.topText = topText;
            this.bottomText = bottomText;
            textX[0] = 2;
            if (bottomText != null)
                textX[1] = 174 - icon.width -
                        FontUtil.getFontAdvance(textFontId) * bottomText.length();
        }
    }

    public final void setIcon(Sprite image, int fontId) {
        icon = image;
        textFontId = fontId;
        // Places the text bar at the bottom with a 2-pixel margin; e.g. font height 12 and icon
        // height 14 give 218 - 14 = 204.
        barTop = 218 - Math.max(FontUtil.getFontHeight(textFontId), icon.height);
    }

    private void drawText(Graphics g, String text, int x) {
        final int h = icon.height;
        final int w = icon.width;
        // Each text is drawn with the icon at x and the string starting right after it.
        icon.drawRegion(g, x, barTop, 0, 0, w, h);
        FontUtil.drawStringPlain(g, text, textFontId, x + w, barTop,
                0);
    }

    public final void commandAction(Command c, Displayable d) {
    }

    public final void onEvent(int source, int param, Object sender) {
        // Events from anywhere but the menu use negative codes: -5 forwards to the scene, -4
        // starts a load, -3 opens a menu group, -2 pauses and can open a group, and -1 closes the
        // overlay.
        if (sender != menuSet) {
            switch (source) {
                case -5:
                    activeScene.onEvent(source, param, this);
                    return;
                case -4:
                    loadTarget = param;
                    loaderThread = new Thread(this);
                    loaderThread.start();
                    return;
                case -3:
                    overlay = menuSet.open(param, this);
                    return;
                case -2:
                    state = PAUSE;
                    if (param != -1)
                        overlay = menuSet.open(param, this);
                    return;
                case -1:
                    // When the overlay itself asks to close, the menu group it came from is
                    // reopened; the scene is then told with code -2.
                    overlay = sender == overlay ? menuSet.open(menuSet.groupIndex, this) : null;
                    activeScene.onEvent( -2, param, this);
                    return;
                default:
                    // other events from other sources are ignored
                    return;
            }
        }
        // Any menu choice closes the current overlay; every choice is still forwarded to the scene
        // below.
        overlay = null;
        switch (source) {
            case 6:
                state = PAUSE;
                break;
            case 5:
                midlet.notifyDestroyed();
                break;
            case 8:
                break;
            // Bounded above the text bar, with the menu label at index 3 as its title.
            case 3: { // help text
                final TextPage page = new TextPage(2, 2, 172, barTop - 2, this);
                page.setOptions(2, 0, 0, 2);
                page.setContent(menuSet.labels[3], 0, 1, TextPage.wrapText("/help.txt", 172, 0), 0, 0, 0);
                // The -2 offsets cancel the page's 2,2 origin, so the backdrop covers the whole
                // screen.
                page.setIcon(pageBackdrop, -2, -2, 176, 220, pageBackdropIndex);
                overlay = page;
            }
            break;
            case 7: { // credits text
                final TextPage st = new TextPage(2, 2, 172, barTop - 2, this);
                st.setOptions(1, 50, 0, 1);
                st.setContent(menuSet.labels[7], 0, 1, TextPage.wrapText("/credits.txt", 172, 0), 1, 0, 0);
                st.setIcon(pageBackdrop, -2, -2, 176, 220, pageBackdropIndex);
                overlay = st;
            }
            break;
            default:
                state = DRAWING;
                break;
        }
        activeScene.onEvent(source, param, this);
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void loadMusic(byte[] data, String mimeType) {
        // Any existing player is closed before a new one is made; null data only stops the music.
        if (player != null)
            stopMusic();
        if (data != null) {
            final ByteArrayInputStream bin = new ByteArrayInputStream(data);
            try {
                player = Manager.createPlayer(bin, mimeType);
                player.prefetch();
                final VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null)
                    vc.setLevel(volume);
            } catch (Throwable ex) {
                try {
                    bin.close();
                } catch (IOException e) {
                }
                return;
            }
            try {
                bin.close();
            } catch (IOException e) {
            }
        } else
            stopMusic();
    }

    public final void playMusic(int loopCount) {
        if (player != null) {
            try {
                // Passed straight to the MMAPI Player, where -1 means loop indefinitely.
                player.setLoopCount(loopCount);
                player.start();
            } catch (Throwable ex) {
            }
        }
    }

    public final void pauseMusic() {
        if (player != null) {
            try {
                // stop keeps the player and its position, so playMusic can continue it later.
                player.stop();
            } catch (Throwable ex) {
            }
        }
    }

    public final void stopMusic() {
        if (player != null) {
            // Closing releases the player, and nulling it makes the other music methods do nothing
            // until loadMusic runs again.
            player.close();
            player = null;
        }
    }

    public final void setMusicVolume(int level) {
        if (player != null) {
            try {
                final VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null)
                    vc.setLevel(level);
            } catch (Throwable ex) {
            }
        }
        // Stored even when no player exists, for the next loadMusic.
        volume = level;
    }

}

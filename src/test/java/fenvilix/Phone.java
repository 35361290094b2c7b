package fenvilix;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator without a display, presses its keys and reads its
 * fields through the MIDlet's own class loader.
 */
final class Phone {

    /**
     * Key codes for the arrows, fire and soft keys; digit keys are sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts FenviLix with its records in memory and waits until its main menu is drawn. */
    static void start() {
        start(null);
    }

    /**
     * Starts FenviLix and waits until its main menu is drawn. With a folder, its records are kept in
     * files there, where a new launch finds them.
     */
    static void start(Path records) {
        // The old MIDlet stays current until the new one starts, so the wait cannot read the
        // previous launch.
        Object before = MIDletBridge.getCurrentMIDlet();
        launch(records);
        // A cleared dirty flag means the menu has been drawn at least once.
        await("the main menu", () -> MIDletBridge.getCurrentMIDlet() != before && menu() == overlay()
                && !(Boolean) get(menu(), "dirty"));
    }

    /** Chooses exit in the open menu and waits until the MIDlet has ended. */
    static void exit() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Entry 5 is exit in both the main menu and the story menu.
        choose(5);
        await("the MIDlet to end", () -> (Boolean) get(midlet, "destroyed"));
    }

    /** Starts FenviLix and returns at once. */
    static void launch(Path records) {
        // Points user.home at the folder so that file records land there and a later launch finds
        // them.
        if (records != null) System.setProperty("user.home", records.toString());
        Headless.main(new String[] {"--rms", records == null ? "memory" : "file",
                "--appclasspath", System.getProperty("midlet.jar"),
                "--propertiesjad", System.getProperty("midlet.jad"), "fenvilix.FenviLix"});
    }

    /**
     * Press and release at once; a story that acts only while a key is down needs hold.
     */
    static void press(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
    }

    /** Holds the key down until the condition holds; a story acts on a key only while it is down. */
    static void hold(int code, String what, BooleanSupplier condition) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        try {
            await(what, condition);
        } finally {
            // Released even when the wait times out, so the key is not left down for the next
            // step.
            display.keyReleased(code);
        }
    }

    /** Starts the story from the main menu and returns the name of its first scene. */
    static String play() {
        // Compared by identity, since resuming can open a scene with the same name as before.
        Object before = currentScene();
        choose(2);
        // scene() stays null until the new scene has loaded and is not paused.
        await("a scene", () -> currentScene() != before && scene() != null);
        return scene();
    }

    /** Opens the menu of a running story with the right soft key. */
    static void openStoryMenu() {
        press(RIGHT_SOFT);
        await("the story menu", () -> overlay() == menu() && get(menu(), "groupIndex").equals(1)
                && !(Boolean) get(menu(), "dirty"));
    }

    /** Scrolls the scene's text to its end, where the option bar shows. */
    static void readToEnd() {
        // selectedIndex becomes non-negative once the option bar shows.
        hold(DOWN, "the option bar", () -> (Integer) get(story(), "selectedIndex") >= 0);
    }

    /** Moves the option bar to this option and takes it; returns the scene it leads to. */
    static String pick(int option) {
        // Each held arrow moves the bar one step, so this repeats until it reaches the option.
        while ((Integer) get(story(), "selectedIndex") != option) {
            int from = (Integer) get(story(), "selectedIndex");
            hold(from < option ? RIGHT : LEFT, "the choice to move",
                    () -> (Integer) get(story(), "selectedIndex") != from);
        }
        Object from = currentScene();
        // Waits for a new scene object, so a target with the same name still counts.
        hold(FIRE, "the next scene", () -> currentScene() != from);
        await("the next scene to load", () -> scene() != null);
        return scene();
    }

    static Object currentScene() {
        return get(type("unnamed.StoryCanvas"), "currentScene");
    }

    static String[] options() {
        return (String[]) get(story(), "options");
    }

    /** Moves the open menu's cursor to the entry with this id and chooses it. */
    static void choose(int id) {
        // At most eight DOWN presses, each waiting for the cursor to move so that no press is
        // lost.
        for (int i = 0; i < 8 && selectedId() != id; i++) {
            Object before = get(menu(), "selected");
            press(DOWN);
            await("the cursor to move", () -> !before.equals(get(menu(), "selected")));
        }
        if (selectedId() != id) fail("no entry " + id + " in the open menu");
        press(FIRE);
    }

    /** Chooses the menu entry with this id and returns the text page it opens. */
    static Object openPage(int id) {
        choose(id);
        await("the text page", () -> overlay().getClass().getName().equals("unnamed.TextPage"));
        return overlay();
    }

    static int selectedId() {
        int[][] ids = (int[][]) get(menu(), "choiceIds");
        // choiceIds has one row of ids per menu group, indexed by the cursor position.
        return ids[(Integer) get(menu(), "groupIndex")][(Integer) get(menu(), "selected")];
    }

    static Object view() {
        return get(type("fenvilix.FenviLix"), "gameView");
    }

    static Object menu() {
        return get(view(), "menuSet");
    }

    static Object overlay() {
        return get(view(), "overlay");
    }

    static Object story() {
        return get(view(), "activeScene");
    }

    /** The name of the open scene once it is loaded and playing, else null. */
    static String scene() {
        Object scene = currentScene();
        // A paused story counts as not yet playing.
        return scene == null || (Boolean) get(story(), "paused") ? null : (String) get(scene, "name");
    }

    static boolean musicPlaying() {
        Player player = (Player) get(view(), "player");
        // Only STARTED counts; a player in any other state is silent.
        return player != null && player.getState() == Player.STARTED;
    }

    /** The record the MIDlet keeps under this name. */
    static byte[] record(String name) {
        try {
            // Uses the MIDlet's own GfxUtil, so it reads the same record store as the running
            // launch.
            Method m = type("unnamed.GfxUtil").getMethod("loadRecord", String.class);
            return (byte[]) m.invoke(null, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The colour of a screen pixel. */
    static int pixel(int x, int y) {
        // Reads the view's offscreen buffer rather than the emulated display.
        return pixel(get(view(), "offscreenBuffer"), x, y);
    }

    /** The colour of a pixel of an lcdui Image. */
    static int pixel(Object image, int x, int y) {
        int[] rgb = new int[1];
        try {
            // A 1x1 region with scanlength 1 puts the single pixel at x, y into rgb[0].
            image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class,
                    int.class, int.class).invoke(image, rgb, 0, 1, x, y, 1, 1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Alpha is dropped so that callers compare plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    static Class<?> type(String name) {
        try {
            // Loaded through the running MIDlet's loader, so static fields are that launch's own.
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of an object, or a static field when the owner is a class. */
    static Object get(Object owner, String name) {
        // Walks up the superclasses so that inherited fields such as Widget's dirty are found.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // A static field is read with a null owner.
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void await(String what, BooleanSupplier condition) {
        // Each wait gives up after 15 seconds and polls every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                // An exception while objects are not there yet counts as not ready.
                if (condition.getAsBoolean()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Phone() {
    }
}

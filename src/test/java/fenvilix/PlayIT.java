package fenvilix;

import static fenvilix.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class PlayIT {

    @Test
    void playRunsTheFirstScenesBlocksAndScrollsItsText() {
        start();
        Object table = get(story(), "sceneTable");
        // The scene table maps the key "first" to the name of the scene that play opens.
        assertEquals(((Hashtable<?, ?>) table).get("first"), play());
        // Timed from the load, so the elapsed time bounds how long the blocks played.
        long loaded = System.currentTimeMillis();
        Object stage = get(type("unnamed.StoryCanvas"), "stage");
        Object text = get(type("unnamed.StoryCanvas"), "navigator");
        assertArrayEquals((Object[]) get(currentScene(), "textLines"), (Object[]) get(text, "lines"));

        // the blocks take at least the sum of their items' times, each block times its repeat count
        Object[] blocks = (Object[]) get(currentScene(), "blocks");
        int total = playTime(blocks);
        Object kept = null;
        for (Object block : blocks) {
            for (Object item : (Object[]) get(block, "items")) {
                // The first item drawn for good that has a positive time is checked once play
                // ends.
                if (kept == null && (Boolean) get(item, "immediate") && (Integer) get(item, "duration") > 0) {
                    kept = item;
                }
            }
        }
        assertTrue((Integer) get(blocks[1], "repeat") > 1, "the second block repeats");
        await("the blocks to end", () -> !(Boolean) get(stage, "playing"));
        // 200 ms slack allows for timer grain and the 20 ms polling.
        assertTrue(System.currentTimeMillis() - loaded >= total - 200, "each block plays its repeat count");

        // an item drawn for good stays on the stage after the others
        Object sprite = get(kept, "sprite");
        int w = (Integer) get(sprite, "width"), h = (Integer) get(sprite, "height");
        // Samples the sprite's centre, shifted by the stage origin.
        int x = (Integer) get(stage, "offsetX") + (Integer) get(kept, "x") + w / 2;
        int y = (Integer) get(stage, "offsetY") + (Integer) get(kept, "y") + h / 2;
        assertEquals(pixel(get(sprite, "image"), w / 2, h / 2), pixel(x, y));

        await("the scrollbar thumb", () -> (Integer) get(text, "thumbY") > 0);
        int top = (Integer) get(text, "thumbY");
        hold(DOWN, "the text to scroll", () -> (Integer) get(text, "scrollOffset") > 0);
        await("the thumb to move down", () -> (Integer) get(text, "thumbY") > top);
        hold(UP, "the text back at its top", () -> get(text, "scrollOffset").equals(0));
        await("the thumb back at the top", () -> get(text, "thumbY").equals(top));

        // many short items play in their own time, not a frame each, and an item not drawn for good
        // leaves the stage when its time ends
        readToEnd();
        pick(1);
        long started = System.currentTimeMillis();
        Object[] hill = (Object[]) get(currentScene(), "blocks");
        Object first = ((Object[]) get(hill[0], "items"))[0];
        assertFalse((Boolean) get(first, "immediate"));
        await("the blocks to end", () -> !(Boolean) get(stage, "playing"));
        // 600 ms slack; spending a frame on every item would run well past the summed times.
        assertTrue(System.currentTimeMillis() - started < playTime(hill) + 600, "no frame for each item");
        Object image = get(get(first, "sprite"), "image");
        int fx = (Integer) get(stage, "offsetX") + (Integer) get(first, "x") + 2;
        int fy = (Integer) get(stage, "offsetY") + (Integer) get(first, "y") + 2;
        // Two pixels in from its corner, an item not drawn for good must stop matching once its
        // time ends.
        await("the first item gone", () -> pixel(fx, fy) != pixel(image, 2, 2));
    }

    /** The sum of the blocks' item times, each block times its repeat count. */
    private static int playTime(Object[] blocks) {
        int total = 0;
        for (Object block : blocks) {
            int time = 0;
            for (Object item : (Object[]) get(block, "items")) {
                time += (Integer) get(item, "duration");
            }
            // A repeat below 1 still plays once: items of 100 and 150 ms give 750 with repeat 3,
            // and 250 with repeat 0.
            total += time * Math.max(1, (Integer) get(block, "repeat"));
        }
        return total;
    }
}

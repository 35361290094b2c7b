package fenvilix;

import static fenvilix.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChooseIT {

    private static String[] targets() {
        return (String[]) get(currentScene(), "optionTargets");
    }

    @Test
    void optionBarShowsOnceTheTextIsReadAndLeadsToTheChosenScene() {
        start();
        play();
        Object scene = currentScene();
        long pressed = System.currentTimeMillis();
        // FIRE is held past 300 ms so the story gets frames to act on it while the text is unread.
        hold(FIRE, "a few frames", () -> System.currentTimeMillis() - pressed > 300);
        assertSame(scene, currentScene(), "FIRE before the text is read");
        // -1 means the option bar is not shown yet.
        assertEquals(-1, get(story(), "selectedIndex"));

        readToEnd();
        assertArrayEquals(new String[] {"A", "B"}, options());
        String[] two = targets();
        // Starts on B, so picking A moves the bar left.
        hold(RIGHT, "B", () -> get(story(), "selectedIndex").equals(1));
        assertEquals(two[0], pick(0));

        readToEnd();
        assertArrayEquals(new String[] {"A", "B", "C"}, options());
        String[] three = targets();
        assertEquals(three[2], pick(2));

        String target = (String) get(currentScene(), "target");
        assertNotNull(target);
        // A scene with a single target has no optionTargets.
        assertNull(targets());
        // The bar still shows, with one option carrying the story's label 0.
        await("the option bar", () -> get(story(), "selectedIndex").equals(0));
        assertArrayEquals(new String[] {((String[]) get(story(), "labels"))[0]}, options());
        assertEquals(target, pick(0));

        // a scene with four options or with one offers a letter for each
        pick(0);
        readToEnd();
        assertEquals(targets()[1], pick(1));
        readToEnd();
        assertArrayEquals(new String[] {"A", "B", "C", "D"}, options());
        String[] four = targets();
        assertEquals(four[3], pick(3));
        readToEnd();
        assertArrayEquals(new String[] {"A"}, options());
        assertEquals(targets()[0], pick(0));
    }
}

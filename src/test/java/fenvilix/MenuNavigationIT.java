package fenvilix;

import static fenvilix.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MenuNavigationIT {

    private static void key(int code, int selected, int scrollStart) {
        press(code);
        await("entry " + selected, () -> get(menu(), "selected").equals(selected));
        assertEquals(scrollStart, get(menu(), "scrollStart"));
    }

    @Test
    void upAndDownMoveWrapAndScrollTheHighlight() {
        start();
        int last = ((int[][]) get(menu(), "choiceIds"))[0].length - 1;
        int rows = (Integer) get(menu(), "visibleCount");
        assertTrue(rows < last, "group 0 has more entries than rows");
        // Entry 0 is the title, so the cursor starts on entry 1.
        assertEquals(1, get(menu(), "selected"));
        press(LEFT); // ignored
        key(DOWN, 2, 1);
        // The digit keys '8' and '2' act as down and up.
        key('8', 3, 1);
        key('2', 2, 1);
        key(UP, 1, 1);
        // UP from entry 1 wraps to the last entry and scrolls it into the bottom row.
        key(UP, last, last - rows + 1);
        key(DOWN, 1, 1);
    }
}

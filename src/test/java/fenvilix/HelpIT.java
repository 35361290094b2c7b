package fenvilix;

import static fenvilix.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HelpIT {

    /**
     * Presses the key, then waits until the open help page shows this page number.
     */
    private static void turn(int code, int page) {
        press(code);
        await("page " + page, () -> get(overlay(), "page").equals(page));
    }

    @Test
    void helpPagesOnAndBackThenReturnsToTheMenu() {
        start();
        Object page = openPage(3);
        assertEquals(((String[]) get(menu(), "labels"))[3], get(page, "title"));
        int pages = (Integer) get(page, "pageCount");
        assertTrue(pages > 2);

        turn(FIRE, 1);
        turn(RIGHT_SOFT, 2);
        turn(LEFT_SOFT, 1);
        // FIRE on the last page returns to the menu.
        for (int i = 1; i < pages; i++) {
            press(FIRE);
        }
        await("the menu", () -> overlay() == menu());

        openPage(3);
        // Left soft on the first page leaves help instead of paging back.
        press(LEFT_SOFT); // back on the first page
        await("the menu", () -> overlay() == menu());
    }
}

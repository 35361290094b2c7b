package fenvilix;

import static fenvilix.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class InStoryMenuIT {

    @Test
    void storyMenuReturnsToTheRedrawnStoryOrLeavesIt() {
        start();
        play();
        Object text = get(type("unnamed.StoryCanvas"), "navigator");
        int x = (Integer) get(text, "x") + 1, y = (Integer) get(text, "y") + 1;
        // 0x880000 is the menu's red; the story's text box must be drawn over it first.
        await("the text box", () -> pixel(x, y) != 0x880000);
        int frame = pixel(x, y);

        openStoryMenu();
        assertEquals(1, ((int[][]) get(menu(), "choiceIds"))[1][0], "titled with label 1");
        assertEquals(0x880000, pixel(x, y), "the menu covers the story");
        choose(4);
        // Entry 4 returns to the story, which must repaint the same pixel as before.
        await("the story redrawn", () -> overlay() == null && pixel(x, y) == frame);

        openStoryMenu();
        choose(6);
        // Entry 6 leaves the story; view state 0 waits for a key.
        await("the story left", () -> overlay() == null && get(view(), "state").equals(0));
        press(DOWN);
        await("the main menu", () -> overlay() == menu() && get(menu(), "groupIndex").equals(0));
    }
}

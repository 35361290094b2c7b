package fenvilix;

import static fenvilix.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LaunchIT {

    @Test
    void splashWithLoadingBarThenMainMenuOverRedBackgroundWithEmblem() {
        launch(null);
        await("the splash's loading bar", () -> {
            int[] bar = (int[]) get(view(), "barRect");
            int[] colors = (int[]) get(view(), "barColors");
            // State -1 is the splash; the bar's corner pixel has the first bar colour, with alpha
            // masked off.
            return (Integer) get(view(), "state") == -1 && pixel(bar[0], bar[1]) == (colors[0] & 0xFFFFFF);
        });
        start();
        assertEquals(0, get(menu(), "groupIndex"));
        assertEquals(0, ((int[][]) get(menu(), "choiceIds"))[0][0], "titled with label 0");
        assertEquals(0x880000, pixel(1, 1));
        int viewX = (Integer) get(type("unnamed.StoryCanvas"), "viewX");
        int viewY = (Integer) get(type("unnamed.StoryCanvas"), "viewY");
        // The emblem's frame starts at the story view's origin.
        assertEquals(0xC8A040, pixel(viewX + 1, viewY + 1), "the emblem's frame");
    }
}

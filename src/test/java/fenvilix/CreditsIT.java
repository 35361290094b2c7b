package fenvilix;

import static fenvilix.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CreditsIT {

    @Test
    void creditsScrollUntilFireReturnsToTheMenu() {
        start();
        Object page = openPage(7);
        assertEquals(((String[]) get(menu(), "labels"))[7], get(page, "title"));
        // firstLine above 1 shows that the credits scroll without a key.
        await("the credits to scroll", () -> (Integer) get(page, "firstLine") > 1);
        press(FIRE);
        await("the menu", () -> overlay() == menu());
    }
}

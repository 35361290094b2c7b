package fenvilix;

import static fenvilix.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveResumeIT {

    private static void saved(String scene) {
        await(scene + " saved", () -> scene.equals(new String(record("SAVED"))));
    }

    @Test
    void eachSceneIsSavedAndPlayResumesThere(@TempDir Path records) {
        start(records);
        // Each scene's name is written to record SAVED once the scene is reached.
        saved(play());
        readToEnd();
        String next = pick(0);
        saved(next);

        openStoryMenu();
        choose(6);
        await("the story left", () -> overlay() == null && get(view(), "state").equals(0));
        // After the story is left, a key brings back the main menu.
        press(FIRE);
        await("the main menu", () -> overlay() == menu());
        assertEquals(next, play());

        openStoryMenu();
        // Exit from the story menu ends the MIDlet; a new launch on the same folder resumes at the
        // saved scene.
        exit();
        start(records);
        assertEquals(next, play());
    }
}

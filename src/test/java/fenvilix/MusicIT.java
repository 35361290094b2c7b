package fenvilix;

import static fenvilix.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MusicIT {

    private static int musicEntry() {
        return ((int[][]) get(menu(), "choiceIds"))[0][2];
    }

    @Test
    void fireFlipsMusicSavesItAndANewLaunchAppliesIt(@TempDir Path records) {
        start(records);
        // Id 9 means music on and 10 off; it is the third entry of group 0.
        assertEquals(9, musicEntry());
        await("the music", Phone::musicPlaying);

        choose(9);
        await("music off", () -> musicEntry() == 10);
        // Byte 0 of record opt is 1 for off, 0 for on.
        await("the setting saved", () -> record("opt")[0] == 1);
        await("the music to stop", () -> !musicPlaying());

        choose(10);
        await("music on", () -> musicEntry() == 9);
        await("the setting saved", () -> record("opt")[0] == 0);
        await("the music", Phone::musicPlaying);

        choose(9);
        await("music off", () -> musicEntry() == 10);
        exit();
        start(records);
        assertEquals(10, musicEntry(), "the saved setting");
        // With music saved as off, a new launch creates no player.
        assertNull(get(view(), "player"));
    }
}

package fenvilix;

import static fenvilix.Phone.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EndingIT {

    @Test
    void endingPlaysMusicAndFireStartsAgainFromFirst() {
        start();
        String first = play();
        assertFalse(musicPlaying(), "the story stops the menu's music");
        readToEnd();
        pick(0);
        readToEnd();
        String end = pick(1);
        // The end scene is terminal, and its only option carries label 1.
        assertTrue((Boolean) get(currentScene(), "terminal"));
        assertArrayEquals(new String[] {((String[]) get(story(), "labels"))[1]}, options());
        await("the music", Phone::musicPlaying);
        // The end scene is saved under SAVED before FIRE.
        assertEquals(end, new String(record("SAVED")));

        // FIRE on the end leads back to the first scene, which is then saved again.
        assertEquals(first, pick(0));
        await("the first scene saved", () -> first.equals(new String(record("SAVED"))));
    }
}

package fenvilix;

import static fenvilix.Phone.*;

import org.junit.jupiter.api.Test;

class ExitIT {

    @Test
    void exitFromTheMainMenuEndsTheMidlet() {
        start();
        // Entry 5 is exit; the call waits until the MIDlet is destroyed.
        exit();
    }
}

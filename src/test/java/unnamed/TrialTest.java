/*
 * Checks the run limit in the "I_volt_demo_" store. Each of the first three FIRE presses starts
 * play, raising record 1 by one, and the test leaves through the pause menu to the main menu. The
 * fourth and fifth presses lead elsewhere instead of play, while runCount and the stored count
 * both stay at 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrialTest {

    @Test
    public void fromTheFourthRunPlayShowsTheDemoScreenAndTheCountStaysAtFour() throws Exception {
        GameScreen screen = Emulator.toMenu();
        RecordStorage store = new RecordStorage("I_volt_demo_");
        for (int run = 1; run <= 3; run++) {
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(6);
            assertEquals(run, store.readInt(1));
            Emulator.press(Emulator.BACK);
            Emulator.waitFor(62);
            // pauseIndex can carry over from the last pause, so DOWN is pressed only when it is 0,
            // to reach the main menu entry at 1.
            if (screen.pauseIndex == 0) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(51);
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(5);
        }
        for (int run = 4; run <= 5; run++) {
            // From here FIRE waits on a value other than play's 6, and the count must not pass 4.
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(51);
            assertEquals(4, screen.runCount);
            assertEquals(4, store.readInt(1));
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(5);
        }
    }
}

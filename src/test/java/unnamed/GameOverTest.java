/*
 * Ends a run through hits and through key 1, then checks that FIRE on a score below every high
 * score starts a new run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void theFourthHitOrKeyOneEndsTheRunAndFireWithoutARecordStartsANewOne() throws Exception {
        GameScreen screen = Emulator.toPlay();
        Emulator.clearTrack();
        // The first three hits leave play in state 6.
        for (int hits = 1; hits <= 3; hits++) {
            Emulator.hit();
            Emulator.await(() -> screen.gameState == 0);
            assertEquals(6, screen.screenState);
        }
        // The fourth hit leads to the game over screen, state 63.
        Emulator.hit();
        Emulator.waitFor(63);
        for (int row = 0; row < 5; row++) {
            // Filling every high-score row with 1000000 keeps this run from being a record.
            screen.highScores[row] = 1000000;
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(6);
        assertEquals(0, screen.hitCount);
        assertEquals(2, screen.runCount);

        // Key 1 also ends the run without any hit.
        Emulator.press(Emulator.HELP);
        Emulator.waitFor(63);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(6);
        assertEquals(3, screen.runCount);
        assertEquals(1000000, screen.highScores[4]);
    }
}

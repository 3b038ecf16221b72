/*
 * Plays one game through Emulator and checks loading, lane patterns, movement, jumps, shots, crows
 * and the speed rule. All tests share the static GameScreen that play() starts once before any
 * test, so each one begins from whatever state the one before left. Tests that need a free track
 * call Emulator.clearTrack first. They wait on screen.gameState so that reads happen when the game
 * is settled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    private static GameScreen screen;

    @BeforeClass
    public static void play() throws Exception {
        screen = Emulator.toPlay();
    }

    @Test
    public void everyImageLoadsAndPlayDraws() throws Exception {
        // Expects exactly 83 images loaded, and no null slot in pillarImages or sprites.
        assertEquals(83, screen.loadedCount);
        for (Image image : screen.pillarImages) {
            assertNotNull(image);
        }
        for (Image image : screen.sprites) {
            assertNotNull(image);
        }
        Thread.sleep(300);
        // Drawing errors are printed with the prefix "Paint:", so a few frames after loading the
        // captured output must hold none.
        assertFalse(Emulator.output(), Emulator.output().contains("Paint:"));
    }

    @Test
    public void singleLaneRowsCanTakeEveryLane() {
        for (int lane = 0; lane < 4; lane++) {
            boolean set = false;
            // Every mask in patterns[1] is OR-ed lane by lane, so each of the four lanes must be
            // set by at least one mask.
            for (boolean[] mask : screen.patterns[1]) {
                set |= mask[lane];
            }
            assertTrue("lane " + lane, set);
        }
    }

    @Test
    public void lanesChangeOnlyWhereALaneIsAndUpJumps() throws Exception {
        Emulator.clearTrack();
        int distance = screen.scrollDistance;
        int[] moves = {Emulator.LEFT, Emulator.LEFT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT};
        // Expected lanes show clamping at both ends: the second LEFT stays on 0 and the last RIGHT
        // stays on 3.
        int[] lanes = {0, 0, 1, 2, 3, 3};
        for (int move = 0; move < moves.length; move++) {
            Emulator.step(moves[move]);
            Emulator.await(() -> screen.gameState == 0);
            assertEquals(lanes[move], screen.laneIndex);
        }
        // UP is held until gameState turns 1 so the jump is seen to start, and the scroll must
        // have moved on meanwhile.
        Emulator.keys().keyPressed(Emulator.UP);
        Emulator.await(() -> screen.gameState == 1);
        Emulator.keys().keyReleased(Emulator.UP);
        assertEquals(1, screen.gameState);
        assertTrue(screen.scrollDistance > distance);
    }

    @Test
    public void shotsHitOnlyWhenIdleAndCrowsTakeHitsBack() throws Exception {
        Emulator.clearTrack();
        Emulator.keys().keyPressed(Emulator.UP);
        Emulator.await(() -> screen.gameState == 1);
        Emulator.keys().keyReleased(Emulator.UP);
        // Slot 79 gets a shot 40 ahead in the player's lane while gameState is 1, so it passes
        // during the jump and hitCount must stay 0.
        screen.shots[79] = new Shot(screen, screen.laneIndex, screen.scrollDistance + 40);
        Emulator.await(() -> screen.gameState == 0);
        Thread.sleep(200);
        assertEquals(0, screen.hitCount);

        // After Emulator.hit the game is expected in state 4 until it returns to 0.
        Emulator.hit();
        assertEquals(4, screen.gameState);
        for (int hits = 0; hits >= 0; hits--) {
            Emulator.await(() -> screen.gameState == 0);
            // A crow 30 ahead in the player's lane must change crowState once reached, and
            // hitCount must then equal the loop's value.
            Crow crow = new Crow(screen, screen.scrollDistance + 30, screen.laneIndex);
            screen.crows[49] = crow;
            Emulator.await(() -> crow.crowState != 0);
            assertNotEquals(0, crow.crowState);
            assertEquals(hits, screen.hitCount);
        }
    }

    @Test
    public void speedRisesWithRowsAndPassedBushesMoveAhead() throws Exception {
        // Pausing freezes the counters so that speed and bush order can be compared.
        Emulator.press(Emulator.BACK);
        Emulator.waitFor(62);
        assertTrue(screen.shotSpawnCount >= 5);
        // Speed is 20 plus one per five spawns; for example 12 spawns give 20 + 2 = 22.
        assertEquals(20 + screen.shotSpawnCount / 5, GameScreen.scrollSpeed);
        // Bushes must all be at or beyond scrollDistance and sorted by falling distance, so those
        // already passed have been moved ahead.
        for (int index = 0; index < screen.bushes.length; index++) {
            assertTrue(screen.bushes[index].distance >= screen.scrollDistance);
            if (index > 0) {
                assertTrue(screen.bushes[index].distance <= screen.bushes[index - 1].distance);
            }
        }
        // FIRE resumes play for whichever test comes next.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(6);
    }
}

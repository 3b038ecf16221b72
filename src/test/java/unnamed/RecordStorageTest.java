/*
 * Checks the "I_volt_demo_" record store first when empty and then after a run that ends in a high
 * score. The store holds record 1 as the run count and, for each of five rows, a name at 2 + 2 ×
 * row and a score at 3 + 2 × row. The second test seeds the table, loses all lives and types a
 * name. A fresh GameScreen must then read the new row back in place.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The empty store is read before the run writes to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordStorageTest {

    private static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.toMenu();
    }

    /**
     * Runs first because NAME_ASCENDING sorts "emptyStore…" ahead of "recordGoes…".
     */
    @Test
    public void emptyStoreGetsTheRunCountAndFiveEmptyRows() {
        RecordStorage store = new RecordStorage("I_volt_demo_");
        // One count record plus 5 rows of two records gives 11; the last score, for row 4, is
        // record 3 + 8 = 11.
        assertEquals(11, store.getRecordCount());
        assertEquals(0, store.readInt(1));
        for (int row = 0; row < 5; row++) {
            assertEquals("---", store.readString(2 + 2 * row));
            assertEquals(0, store.readInt(3 + 2 * row));
        }
    }

    @Test
    public void recordGoesThroughNameEntryIntoItsRowAndIsReadAgain() throws Exception {
        Emulator.choose(0);
        Emulator.waitFor(6);
        assertEquals(1, new RecordStorage("I_volt_demo_").readInt(1));
        // Seeded scores put the new score third, as the test expects it between 3 and 900000,
        // pushing C and D down and dropping E.
        screen.highScoreNames = new String[] {"A", "B", "C", "D", "E"};
        screen.highScores = new int[] {1000000, 900000, 3, 2, 1};
        Emulator.clearTrack();
        for (int hits = 0; hits < 4; hits++) {
            Emulator.hit();
        }
        Emulator.waitFor(63);
        // The score is computed before FIRE moves on from the end of the run, as 50 ×
        // scrollDistance / trackLength.
        int score = 50 * screen.scrollDistance / screen.trackLength;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(64);
        // UP, RIGHT and DOWN set the name letters, and FIRE stores the row.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(6);

        // A new GameScreen reads the table back from the store, so the arrays come from storage
        // and not from the seeded fields.
        GameScreen again = new GameScreen(Emulator.midlet);
        assertArrayEquals(new String[] {"A", "B", "\u0411\u042f\u0410\u0410\u0410", "C", "D"}, again.highScoreNames);
        assertArrayEquals(new int[] {1000000, 900000, score, 3, 2}, again.highScores);
        assertEquals(2, again.runCount);
    }
}

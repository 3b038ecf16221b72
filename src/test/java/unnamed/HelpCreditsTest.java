/*
 * Opens help as item 4 in state 9 and credits as item 2 in state 7 from the main menu. FIRE
 * returns to the menu in state 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpCreditsTest {

    private static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.toMenu();
    }

    @Test
    public void helpShowsAndFireReturns() throws Exception {
        Emulator.choose(4);
        Emulator.waitFor(9);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(5);
    }

    @Test
    public void creditsScrollBetweenTheTopAndFiveLinesShortOfTheEnd() throws Exception {
        Emulator.choose(2);
        Emulator.waitFor(7);
        // UP at the top leaves the credits scroll at 0, and each DOWN moves it one line.
        Emulator.press(Emulator.UP);
        assertEquals(0, screen.creditScroll);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, screen.creditScroll);
        // These presses go one past the limit, so the scroll must stop at five lines short of the
        // end.
        for (int line = 1; line <= GameScreen.creditLines.length - 5; line++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(GameScreen.creditLines.length - 5, screen.creditScroll);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(5);
    }
}

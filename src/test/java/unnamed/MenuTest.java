/*
 * Checks the main menu index: UP from item 0 wraps to 5 and DOWN back to 0. Items 1 to 4 open
 * states 51, 7, 8 and 9, and item 0 starts play in state 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void upAndDownWrapAndFireOpensEachItem() throws Exception {
        GameScreen screen = Emulator.toMenu();
        Emulator.press(Emulator.UP);
        assertEquals(5, screen.menuIndex);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, screen.menuIndex);
        int[] screens = {51, 7, 8, 9};
        for (int item = 1; item <= 4; item++) {
            Emulator.choose(item);
            Emulator.waitFor(screens[item - 1]);
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(5);
        }
        Emulator.choose(0);
        Emulator.waitFor(6);
    }
}

/*
 * Drives a running game through the pause menu with key presses and checks where each choice
 * leads. BACK, '#' and key code -4 all open the pause menu here, and FIRE on a choice acts on
 * screen.pauseIndex. The steps run in order on one GameScreen: resume, then main menu and back
 * into play, then exit. The last step ends with MicroEmulator's Launcher as the current MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class PauseTest {

    @Test
    public void backPausesAndThePauseMenuResumesReturnsToTheMenuOrExits() throws Exception {
        GameScreen screen = Emulator.toPlay();
        Emulator.press(Emulator.BACK);
        Emulator.waitFor(62);
        // FIRE with the menu fresh resumes, shown by waiting for the same value Emulator.toPlay
        // reaches.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(6);

        Emulator.press('#');
        Emulator.waitFor(62);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, screen.pauseIndex);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(51);
        // Reaching the main menu leaves the static menuBackground loaded.
        assertNotNull(GameScreen.menuBackground);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(6);

        Emulator.press(-4);
        Emulator.waitFor(62);
        // The index is read back after two UP presses, and the exit entry must sit at 2.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(2, screen.pauseIndex);
        Emulator.press(Emulator.FIRE);
        // Emulator.await polls rather than waiting for a value, since leaving the game hands
        // control back to the launcher MIDlet.
        Emulator.await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}

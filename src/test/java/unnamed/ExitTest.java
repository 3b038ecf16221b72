/*
 * Presses UP in the main menu, which wraps to the last item, and takes it: the MIDlet ends and the
 * emulator's launcher becomes current.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {

    @Test
    public void exitInTheMainMenuEndsTheMidlet() throws Exception {
        GameScreen screen = Emulator.toMenu();
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertTrue(screen.finished);
    }
}

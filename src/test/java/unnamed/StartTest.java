/*
 * Walks from start to the main menu and fails if any known error prefix was printed on the way.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoTitleAndDemoScreenLeadToTheMainMenu() throws Exception {
        Emulator.toMenu();
        String output = Emulator.output();
        for (String error : new String[] {"Paint:", "Load logo:", "Load menu:", "Open text:", "Load font:", "Run:"}) {
            assertFalse(output, output.contains(error));
        }
    }
}

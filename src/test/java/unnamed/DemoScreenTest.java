/*
 * Starts from the main menu and opens item 1, the demo screen in state 51. There it checks the
 * scroll limits of the demo text, then buying through a text message. State 53 is the sent screen
 * and 54 the failed one. Connection.SENT collects what the emulator sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/** The send that succeeds comes first, so exactly one message is sent. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoScreenTest {

    private static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.toMenu();
    }

    @Test
    public void buySendsTheCodeToTheNumberAndTheTextScrolls() throws Exception {
        Emulator.choose(1);
        Emulator.waitFor(51);
        Emulator.press(Emulator.UP);
        // UP at the top cannot scroll above 0.
        assertEquals(0, screen.demoScroll);
        Emulator.press(Emulator.DOWN);
        assertTrue(screen.demoScroll < 0);
        // Holding DOWN for 1.5 s must reach the lower limit and stop there.
        Emulator.keys().keyPressed(Emulator.DOWN);
        Thread.sleep(1500);
        Emulator.keys().keyReleased(Emulator.DOWN);
        int lineHeight = screen.textRenderer.getLineHeight();
        // The limit is the height of the message lines plus 3 more, less 140; the scroll may stop
        // past it by less than a quarter line.
        int bottom = -(3 + screen.textRenderer.countLines(GameScreen.demoMessage)) * lineHeight + 140;
        assertTrue(screen.demoScroll + " at " + bottom, (screen.demoScroll <= bottom) && (screen.demoScroll > bottom - lineHeight / 4));
        Emulator.keys().keyPressed(Emulator.UP);
        Thread.sleep(1500);
        Emulator.keys().keyReleased(Emulator.UP);
        assertEquals(0, screen.demoScroll);

        Emulator.press(Emulator.LEFT);
        // LEFT selects buy before FIRE sends.
        assertTrue(screen.buyChosen);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(53);
        List<TextMessage> sent = Connection.SENT;
        assertEquals(1, sent.size());
        assertEquals("sms://1234", sent.get(0).getAddress());
        // Goes to number 1234 with the payload GAME.
        assertEquals("GAME", sent.get(0).getPayloadText());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(5);
    }

    @Test
    public void failedSendShowsTheFailure() throws Exception {
        int sent = Connection.SENT.size();
        String number = GameScreen.shortNumber;
        // A null number makes the send fail; the finally puts the number back for any later test.
        GameScreen.shortNumber = null;
        try {
            Emulator.choose(1);
            Emulator.waitFor(51);
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(54);
            // A failed send adds nothing to the sent list.
            assertEquals(sent, Connection.SENT.size());
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(5);
        } finally {
            GameScreen.shortNumber = number;
        }
    }
}

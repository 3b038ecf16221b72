package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Container.GameMidlet;

/**
 * Starts the MIDlet in MicroEmulator, headless and in this JVM (one emulator per JVM), and
 * drives it with keys as a player does. What the game prints is kept for the tests to read.
 */
public final class Emulator {

    public static final int UP = Canvas.KEY_NUM2;
    public static final int LEFT = Canvas.KEY_NUM4;
    public static final int FIRE = Canvas.KEY_NUM5;
    public static final int RIGHT = Canvas.KEY_NUM6;
    public static final int DOWN = Canvas.KEY_NUM8;
    public static final int BACK = Canvas.KEY_STAR;
    public static final int HELP = Canvas.KEY_NUM1;

    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    public static GameMidlet midlet;
    public static GameScreen screen;

    private Emulator() {
    }

    public static GameScreen start() throws Exception {
        final PrintStream console = System.out;
        // Everything printed goes to the real console and to OUTPUT. The lock covers the game
        // thread writing while a test reads.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) throws IOException {
                console.write(b);
                synchronized (OUTPUT) {
                    OUTPUT.write(b);
                }
            }
        }, true, "UTF-8"));
        // The system class loader makes the MIDlet's classes the ones the tests load, so the casts
        // below and direct field access work.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "132", "176",
                "--propertiesjad", "src/main/jad/game.jad", "Container.GameMidlet"});
        // This waits up to 200 × 25 ms = 5 s. If the screen never shows, screen ends up null or
        // the cast throws.
        for (int tries = 0; (tries < 200) && !(current() instanceof GameScreen); tries++) {
            Thread.sleep(25);
        }
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        screen = (GameScreen) current();
        return screen;
    }

    private static Object current() {
        return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    public static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Holds a key long enough for a frame to see it. */
    public static void press(int key) throws InterruptedException {
        DisplayAccess keys = keys();
        keys.keyPressed(key);
        // 150 ms spans at least one frame, so the frame sees the key down.
        Thread.sleep(150);
        keys.keyReleased(key);
    }

    /** Presses the key and waits for the frames of its move to pass. */
    public static void step(int key) throws InterruptedException {
        press(key);
        Thread.sleep(150);
    }

    /** Waits up to 10 s for the condition; the caller checks what it needs. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // This waits up to 1000 × 10 ms = 10 s and returns quietly on timeout.
        for (int tries = 0; (tries < 1000) && !condition.getAsBoolean(); tries++) {
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the screen state, then for the frame that set it to end: a frame sets the state
     * before it clears the keys, so a key pressed in between would be lost.
     */
    public static void waitFor(int state) throws InterruptedException {
        await(() -> screen.screenState == state);
        assertEquals(state, screen.screenState);
        Thread.sleep(screen.frameDelay);
    }

    /** Skips the logo and title and takes Menu on the demo screen: the main menu shows. */
    public static GameScreen toMenu() throws Exception {
        start();
        waitFor(2);
        press(FIRE);
        waitFor(3);
        press(FIRE);
        waitFor(51);
        press(FIRE);
        waitFor(5);
        return screen;
    }

    /** Starts the MIDlet and takes Play in the main menu: the first run is on. */
    public static GameScreen toPlay() throws Exception {
        toMenu();
        press(FIRE);
        waitFor(6);
        return screen;
    }

    /** Moves the menu selection down to the item and takes it. */
    public static void choose(int item) throws InterruptedException {
        // item must be a menu index that DOWN reaches, or this never ends.
        while (screen.menuIndex != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Pauses play, takes every shot and crow off the track and resumes: new rows spawn at least
     * 1.5 sections ahead, so nothing reaches the player for about two seconds.
     */
    public static void clearTrack() throws InterruptedException {
        press(BACK);
        waitFor(62);
        // The lists are cleared while paused, so no frame is moving them at the same time.
        Arrays.fill(screen.shots, null);
        Arrays.fill(screen.crows, null);
        while (screen.pauseIndex != 0) {
            press(UP);
        }
        press(FIRE);
        waitFor(6);
    }

    /** Sends a shot down the player's lane once the player is idle; it hits within two frames. */
    public static void hit() throws InterruptedException {
        await(() -> screen.gameState == 0);
        int hits = screen.hitCount;
        // The shot starts 40 ahead of the player in the player's lane.
        screen.shots[79] = new Shot(screen, screen.laneIndex, screen.scrollDistance + 40);
        await(() -> screen.hitCount != hits);
        assertEquals(hits + 1, screen.hitCount);
    }

    public static String output() throws Exception {
        synchronized (OUTPUT) {
            return OUTPUT.toString("UTF-8");
        }
    }
}

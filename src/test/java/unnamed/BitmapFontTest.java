/*
 * Checks BitmapFont against the game's own resources. The emulator is started once for the class,
 * so Image and Graphics work and GameScreen has loaded its texts. The drawing checks paint into a
 * 100 by 100 mutable image and then read back single pixels by row times 100 plus column.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {

    /**
     * The glyph colour of the small yellow font; WHITE is the fill of a newly created mutable
     * image, so it marks pixels that no glyph touched.
     */
    private static final int YELLOW = 0xFFFFE600;
    private static final int WHITE = 0xFFFFFFFF;

    private static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.start();
    }

    @Test
    public void decodeReadsWindows1251() throws Exception {
        for (int b = 0; b < 256; b++) {
            // Compares each of the 256 bytes with the JVM's own windows-1251 charset, which covers
            // the ASCII range, the table for 0x80 to 0xBF and the arithmetic for 0xC0 to 0xFF.
            assertEquals(new String(new byte[] {(byte) b}, "windows-1251").charAt(0), BitmapFont.decode((byte) b));
        }
    }

    @Test
    public void loadTextsFillsEachSectionWithItsOwnLines() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = GameScreen.class.getResourceAsStream("/Res/Siemens_132x176/resours_Siemens_132x176.txt")) {
            for (int b = in.read(); b >= 0; b = in.read()) {
                bytes.write(b);
            }
        }
        // Leaves the first byte out and splits on CR LF; the lines are then taken in order: 6 menu
        // items, 3 pause items, 10 help lines, 20 credit lines and 5 single texts.
        String[] lines = new String(bytes.toByteArray(), 1, bytes.size() - 1, "windows-1251").split("\r\n");
        assertArrayEquals(Arrays.copyOfRange(lines, 0, 6), GameScreen.menuItems);
        assertArrayEquals(Arrays.copyOfRange(lines, 6, 9), screen.pauseMenuItems);
        assertArrayEquals(Arrays.copyOfRange(lines, 9, 19), GameScreen.helpLines);
        assertArrayEquals(Arrays.copyOfRange(lines, 19, 39), GameScreen.creditLines);
        assertArrayEquals(Arrays.copyOfRange(lines, 39, 44), new String[] {screen.gameOverText, screen.highScoreText,
                screen.scoreText, screen.recordText, screen.nameAlphabet});
        // U+0410 comes from byte 0xC0, so the alphabet went through the Cyrillic branch of decode.
        assertEquals('\u0410', screen.nameAlphabet.charAt(0));
    }

    @Test
    public void drawTextWrapsAtWordsBreaksAtNewlinesAndKeepsToTheBounds() throws Exception {
        BitmapFont font = font();
        String text = "aaa bbb ccc\nd";
        // The newline ends "aaa bbb ccc", and the 40-pixel bounds then split it after "aaa bbb",
        // giving three lines.
        assertEquals(3, font.countLines(text));
        int[] pixels = draw(font, text, 0);
        // Lines of 12 pixels: "aaa bbb", "ccc" and "d", the last cut at the bottom of the bounds.
        assertEquals(YELLOW, pixels[10 * 100 + 10]);
        assertEquals(YELLOW, pixels[10 * 100 + 43]);
        assertEquals(WHITE, pixels[10 * 100 + 45]);
        assertEquals(YELLOW, pixels[22 * 100 + 20]);
        assertEquals(WHITE, pixels[22 * 100 + 30]);
        // The third line starts at y 10 + 2 * 12 = 34 and would end at 46, but the bounds end at
        // 10 + 30 = 40: row 39 is drawn and row 40 is not.
        assertEquals(YELLOW, pixels[39 * 100 + 10]);
        assertEquals(WHITE, pixels[40 * 100 + 10]);
        // Row 9 lies just above the bounds top.
        assertEquals(WHITE, pixels[9 * 100 + 10]);
        // Scrolled up by a line, "ccc" takes the top row and "aaa bbb" is clipped away.
        pixels = draw(font, text, -12);
        // With scrollY -12, "ccc" lands at 10 - 12 + 12 = 10, while "aaa bbb" falls at -2 to 9,
        // above the bounds.
        assertEquals(YELLOW, pixels[10 * 100 + 20]);
        assertEquals(WHITE, pixels[10 * 100 + 30]);
        assertEquals(WHITE, pixels[5 * 100 + 10]);
    }

    @Test
    public void drawStringPlacesTheTextByItsAnchorInItsColour() throws Exception {
        BitmapFont font = font();
        Image image = Image.createImage(100, 100);
        font.setGraphics(image.getGraphics());
        // RIGHT shifts x left by the full string width, so the glyphs end at column 50.
        font.drawString("ab", 50, 50, Graphics.TOP | Graphics.RIGHT);
        // Colour 0 multiplies every channel by zero and keeps alpha, so glyph pixels turn opaque
        // black, as the check at row 76 expects.
        font.setColor(0);
        // HCENTER shifts x left by half the width and VCENTER shifts y up by half the cell height.
        font.drawString("ab", 50, 80, Graphics.VCENTER | Graphics.HCENTER);
        int[] pixels = new int[100 * 100];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 100);
        assertEquals(YELLOW, pixels[50 * 100 + 48]);
        assertEquals(WHITE, pixels[50 * 100 + 49]);
        assertEquals(WHITE, pixels[50 * 100 + 39]);
        assertEquals(0xFF000000, pixels[76 * 100 + 45]);
        assertEquals(WHITE, pixels[75 * 100 + 45]);
        assertEquals(WHITE, pixels[76 * 100 + 44]);
    }

    private static BitmapFont font() throws Exception {
        BitmapFont font = new BitmapFont();
        font.load("/Res/fonts/font_small_yellow.ini", Image.createImage("/Res/fonts/font_small_yellow.png"), 0, GameScreen.class);
        font.selectFont(0);
        // The bounds span x 10 to 50 and y 10 to 40, and the pixel checks above depend on them.
        font.setTextBounds(10, 10, 40, 30);
        return font;
    }

    private static int[] draw(BitmapFont font, String text, int scrollY) {
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        font.setGraphics(g);
        font.drawText(text, scrollY, Graphics.TOP | Graphics.LEFT, true);
        // drawText must put back the full-image clip it found before clipping to the bounds.
        assertEquals(100, g.getClipWidth());
        int[] pixels = new int[100 * 100];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 100);
        return pixels;
    }
}

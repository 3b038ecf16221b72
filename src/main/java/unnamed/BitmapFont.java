package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with glyphs cut from a font image. The image holds fixed-size glyph cells, left to
 * right and then top to bottom, in the order of the chars line of the font's .ini file, which is in
 * Windows-1251 like the text resource: width and height give the cell, advance the step from one
 * character to the next and line the line height. A character the font lacks takes no glyph but
 * still advances. The colour multiplies the glyph pixels, so white draws them as they are.
 */
public final class BitmapFont {

    /**
     * The Windows-1251 characters of the bytes 0x80 to 0xBF; 0xC0 to 0xFF are U+0410 to U+044F.
     */
    private static final String CP1251_HIGH = "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
            + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\uFFFD\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
            + "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
            + "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

    private static final String[] METRIC_KEYS = {"width", "height", "advance", "line"};

    private Image[] fontImages = new Image[1];
    private String[] fontChars = new String[1];
    /**
     * Per slot: cell width, cell height, advance and line height, as METRIC_KEYS names them.
     */
    private int[][] fontMetrics = new int[1][];

    private int font = 0;
    private int color = 0xFFFFFF;
    /**
     * The current font's image in the current colour, made again after either changes.
     */
    private Image glyphs = null;
    private Graphics graphics = null;
    private int boundsX;
    private int boundsY;
    private int boundsWidth;
    private int boundsHeight;

    /**
     * Replaces one slot, growing the slot arrays when needed. The width and advance must be
     * present and non-zero, because drawLine divides by the width and layout divides by the
     * advance.
     */
    public final void load(String iniPath, Image image, int slot, Class c) throws IOException {
        InputStream in = c.getResourceAsStream(iniPath);
        if (in == null) {
            throw new IOException(new StringBuffer().append("No resource ").append(iniPath).toString());
        }
        StringBuffer text = new StringBuffer();
        // One byte makes one char, so the .ini must be single-byte Windows-1251. A '\r' from CRLF
        // line ends stays in the text until trim removes it below.
        for (int b = in.read(); b >= 0; b = in.read()) {
            text.append(decode((byte) b));
        }
        in.close();
        // All three arrays grow together so they keep one length, and earlier slots are kept.
        // Loading slot 2 into arrays of length 1 gives length 3 and leaves slot 1 null.
        if (slot >= fontImages.length) {
            Image[] images = new Image[slot + 1];
            String[] chars = new String[slot + 1];
            int[][] metrics = new int[slot + 1][];
            System.arraycopy(fontImages, 0, images, 0, fontImages.length);
            System.arraycopy(fontChars, 0, chars, 0, fontChars.length);
            System.arraycopy(fontMetrics, 0, metrics, 0, fontMetrics.length);
            fontImages = images;
            fontChars = chars;
            fontMetrics = metrics;
        }
        int[] metrics = new int[METRIC_KEYS.length];
        String chars = "";
        Vector lines = split(text.toString(), '\n');
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            String line = ((String) lines.elementAt(lineIndex)).trim();
            int equals = line.indexOf('=');
            // This skips lines with no '=' and lines that start with it. For a repeated key, the
            // last line wins.
            if (equals > 0) {
                String key = line.substring(0, equals);
                if (key.equals("chars")) {
                    // The value is not trimmed, so a space right after '=' becomes a character of
                    // the font.
                    chars = line.substring(equals + 1);
                }
                for (int index = 0; index < METRIC_KEYS.length; index++) {
                    if (key.equals(METRIC_KEYS[index])) {
                        // A value that is not a number throws NumberFormatException, which is not
                        // an IOException.
                        metrics[index] = Integer.parseInt(line.substring(equals + 1).trim());
                    }
                }
            }
        }
        fontImages[slot] = image;
        fontChars[slot] = chars;
        fontMetrics[slot] = metrics;
        // Dropping the tinted image makes a reload of the current slot get tinted again from the
        // new image.
        glyphs = null;
    }

    public final void selectFont(int slot) {
        font = slot;
        // The cached tint belongs to the previous font.
        glyphs = null;
    }

    /**
     * Takes 0xRRGGBB; an alpha byte is ignored.
     */
    public final void setColor(int value) {
        // The comparison runs after the mask, so a change in alpha alone never rebuilds the tinted
        // image.
        value &= 0xFFFFFF;
        if (value != color) {
            color = value;
            glyphs = null;
        }
    }

    public final void setGraphics(Graphics g) {
        graphics = g;
    }

    public final int getLineHeight() {
        return fontMetrics[font][3];
    }

    public final void setTextBounds(int x, int y, int width, int height) {
        boundsX = x;
        boundsY = y;
        boundsWidth = width;
        boundsHeight = height;
    }

    /**
     * Draws one line at x, y placed by the Graphics anchor: LEFT, HCENTER or RIGHT, and TOP,
     * VCENTER, BOTTOM or BASELINE (taken as BOTTOM); no vertical flag means TOP.
     */
    public final void drawString(String s, int x, int y, int anchor) {
        // Every character counts, missing glyphs included, since they still advance. Two
        // characters at advance 6 are 12 wide.
        int width = s.length() * fontMetrics[font][2];
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        // The text moves up by the cell height, not the line height.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= fontMetrics[font][1];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontMetrics[font][1] / 2;
        }
        drawLine(s, x, y);
    }

    /**
     * Draws text in the bounds set by setTextBounds, moved up by -scrollY and clipped to them. It
     * breaks at '\n' and, with wrap, between words that would pass the right edge. The anchor's
     * HCENTER or RIGHT places each line inside the bounds.
     */
    public final void drawText(String text, int scrollY, int anchor, boolean wrap) {
        // The caller's clip is saved and put back at the end. clipRect only narrows it, so drawing
        // stays inside both.
        Vector lines = layout(text, wrap);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(boundsX, boundsY, boundsWidth, boundsHeight);
        for (int index = 0; index < lines.size(); index++) {
            String line = (String) lines.elementAt(index);
            int x = boundsX;
            if ((anchor & Graphics.RIGHT) != 0) {
                // A line wider than the bounds starts left of boundsX and is clipped.
                x += boundsWidth - line.length() * fontMetrics[font][2];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x += (boundsWidth - line.length() * fontMetrics[font][2]) / 2;
            }
            // A negative scrollY moves the text up. Lines are a line height apart, not a cell
            // height.
            drawLine(line, x, boundsY + scrollY + index * getLineHeight());
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The number of lines drawText makes of text with wrap in the current bounds.
     */
    public final int countLines(String text) {
        // This always wraps, whatever wrap drawText was given.
        return layout(text, true).size();
    }

    /**
     * The character of one byte of Windows-1251 text.
     */
    public static char decode(byte b) {
        // The mask turns the signed byte into 0 to 255 before the range checks.
        int code = b & 0xFF;
        if (code < 0x80) {
            return (char) code;
        }
        if (code >= 0xC0) {
            return (char) (0x0410 + code - 0xC0);
        }
        return CP1251_HIGH.charAt(code - 0x80);
    }

    private Vector layout(String text, boolean wrap) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        // Bounds 40 wide at advance 5 give 8 characters a line.
        int maxChars = boundsWidth / fontMetrics[font][2];
        Vector paragraphs = split(text, '\n');
        for (int paragraph = 0; paragraph < paragraphs.size(); paragraph++) {
            // Without wrap, lines break only at '\n' and can run past the right edge, where they
            // are clipped.
            if (!wrap) {
                lines.addElement(paragraphs.elementAt(paragraph));
            } else {
                Vector words = split((String) paragraphs.elementAt(paragraph), ' ');
                StringBuffer line = new StringBuffer();
                for (int index = 0; index < words.size(); index++) {
                    String word = (String) words.elementAt(index);
                    // Empty pieces from repeated spaces are dropped, so a run of spaces becomes
                    // one.
                    if (word.length() > 0) {
                        // A word longer than maxChars is never split. It takes a line of its own
                        // and is clipped.
                        if ((line.length() > 0) && (line.length() + 1 + word.length() > maxChars)) {
                            lines.addElement(line.toString());
                            line.setLength(0);
                        }
                        if (line.length() > 0) {
                            line.append(' ');
                        }
                        line.append(word);
                    }
                }
                // Every paragraph adds a line, even an empty one, so blank lines keep their
                // height.
                lines.addElement(line.toString());
            }
        }
        return lines;
    }

    /**
     * The pieces of text between separators, empty ones included.
     */
    private static Vector split(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        // A trailing separator yields a trailing empty piece: "a\n" gives "a" and "".
        for (int end = text.indexOf(separator); end >= 0; end = text.indexOf(separator, start)) {
            pieces.addElement(text.substring(start, end));
            start = end + 1;
        }
        pieces.addElement(text.substring(start));
        return pieces;
    }

    /**
     * Draws each glyph through a clip the size of its cell, inside the clip already set, then puts
     * that clip back.
     */
    private void drawLine(String s, int x, int y) {
        int[] metrics = fontMetrics[font];
        if (glyphs == null) {
            glyphs = tint(fontImages[font]);
        }
        // Glyph i sits in column i % columns and row i / columns. With 16 columns, glyph 20 is
        // column 4, row 1.
        int columns = glyphs.getWidth() / metrics[0];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int index = 0; index < s.length(); index++) {
            // When a character appears twice in chars, the first cell is used.
            int glyph = fontChars[font].indexOf(s.charAt(index));
            if (glyph >= 0) {
                // The outer clip is reset before each cell, because clipRect only narrows the clip
                // left by the previous glyph.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(x, y, metrics[0], metrics[1]);
                // The whole image is offset so that the wanted cell lands on x, y.
                graphics.drawImage(glyphs, x - glyph % columns * metrics[0], y - glyph / columns * metrics[1], Graphics.TOP | Graphics.LEFT);
            }
            x += metrics[2];
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private Image tint(Image image) {
        // White returns the loaded image itself, with no copy.
        if (color == 0xFFFFFF) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int index = 0; index < pixels.length; index++) {
            int pixel = pixels[index];
            // Each colour channel scales by the tint channel over 255, and alpha is kept. A
            // channel of 200 tinted by 128 gives 200 * 128 / 255 = 100.
            pixels[index] = (pixel & 0xFF000000)
                    | ((pixel >> 16 & 0xFF) * (color >> 16 & 0xFF) / 255 << 16)
                    | ((pixel >> 8 & 0xFF) * (color >> 8 & 0xFF) / 255 << 8)
                    | ((pixel & 0xFF) * (color & 0xFF) / 255);
        }
        // Processing alpha keeps the transparent pixels around the glyphs.
        return Image.createRGBImage(pixels, width, height, true);
    }
}

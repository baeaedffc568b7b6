/*
 * Loads a packed resource of per-language string tables and font sprite sheets, then measures,
 * wraps and draws text held as byte glyph codes rather than Java strings. The constructor reads
 * the language codes and reorders the languages to follow the "Default-Languages" application
 * property. It then reads strings indexed by language and row, and finally each sprite sheet with
 * its metrics and glyph offset table. loadFont separately fills a table of 99 labels from a
 * resource named by one language character. The field current picks the sheet used by every width,
 * height and drawing call, and splitLines overwrites it, so callers set it before drawing; the
 * field row picks which horizontal band of that sheet drawString copies glyphs from.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    private byte langCount;
    private byte rowCount;
    /**
     * Indexed [language][row] after remapping, so the first index follows the configured language
     * order, not the file order.
     */
    public byte[][][] strings;
    StringBuffer charBuffer = new StringBuffer();
    String langChars = "";
    /**
     * The 99 labels read by loadFont; null until it runs, which getLabel checks.
     */
    private byte[][] labels = null;
    public Image[] fontImages;
    private byte[] rowsPerImage;
    private byte[] lineHeights;
    private byte[] spacings;
    private byte[] padding;
    private byte[] gaps;
    /**
     * Per sheet, the x boundaries of the glyphs: glyph k spans from entry k to entry k + 1.
     */
    private short[][] glyphOffsets;
    /**
     * Index of the sheet used by measuring and drawing; shared by all callers and changed by
     * splitLines.
     */
    public int current;
    public int row;

    BitmapFont(String path)
    {
        // Any read or image decoding failure ends loading quietly in the empty catch, leaving the
        // later arrays null.
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            this.langCount = dis.readByte();
            // The property may be absent, which is handled below by falling back to the file
            // order.
            langChars = GameApp.app.getAppProperty("Default-Languages");
            for (int i = 0; i < langCount; i++) {
                charBuffer.append((char)(dis.readByte()));
            }
            if (langChars == null || langChars.equals("")) {
                langChars = charBuffer.toString();
            }
            // Languages missing from the configured order are placed at the end
            int[] langOrder = new int[charBuffer.length()];
            // Counts down from the language count so unlisted languages take the highest slots;
            // e.g. file codes "ABC" with property "CA" give A = 1, B = 2 and C = 0.
            int offset = charBuffer.length();
            for (int i = 0; i < langOrder.length; i++) {
                int idx = langChars.indexOf(charBuffer.charAt(i));
                if (idx < 0) {
                    idx = --offset;
                }
                langOrder[i] = idx;
            }
            rowCount = dis.readByte();
            strings = new byte[langCount][rowCount][];
            short[][] lengths = new short[langCount][rowCount];
            for (int i = 0; i < lengths.length; i++) {
                for (int j = 0; j < lengths[i].length; j++) {
                    // Lengths are read in file order and stored under the remapped language index,
                    // which the next loop uses to size and read each string.
                    lengths[langOrder[i]][j] = dis.readShort();
                }
            }
            for (int i = 0; i < lengths.length; i++) {
                for (int j = 0; j < lengths[i].length; j++) {
                    strings[langOrder[i]][j] = new byte[lengths[langOrder[i]][j]];
                    dis.read(strings[langOrder[i]][j]);
                }
            }
            byte imageCount = dis.readByte();
            byte glyphCount = dis.readByte();
            fontImages = new Image[imageCount];
            rowsPerImage = new byte[imageCount];
            spacings = new byte[imageCount];
            lineHeights = new byte[imageCount];
            padding = new byte[imageCount];
            gaps = new byte[imageCount];
            glyphOffsets = new short[imageCount][];
            for (int i = 0; i < imageCount; i++) {
                // Each sheet is stored as a short length and the encoded image bytes, then its row
                // count, spacing, padding and gap bytes and its offset table, in that order.
                byte[] imgData = new byte[dis.readShort()];
                dis.read(imgData);
                fontImages[i] = Image.createImage(imgData, 0, imgData.length);
                rowsPerImage[i] = dis.readByte();
                // Line height is the image height split evenly over its rows; e.g. a 90-pixel
                // sheet with 3 rows gives 30.
                lineHeights[i] = (byte)(fontImages[i].getHeight() / rowsPerImage[i]);
                spacings[i] = dis.readByte();
                padding[i] = dis.readByte();
                gaps[i] = dis.readByte();
                // Holds glyphCount + 2 shorts so charWidth can read the entry after each glyph's
                // start.
                glyphOffsets[i] = new short[glyphCount + 2];
                for (int j = 0; j < glyphOffsets[i].length; j++) {
                    glyphOffsets[i][j] = dis.readShort();
                }
            }
            dis.close();
            // Drawing starts with sheet 0 and its top band.
            current = 0;
            row = 0;
        } catch (Exception e) {}
    }

    public final void loadFont(int idx)
    {
        try {
            // The label file is named by the character at idx of langChars, so idx follows the
            // configured language order.
            DataInputStream dis = new DataInputStream(GameApp.app.getClass().getResourceAsStream("/" + langChars.charAt(idx)));
            // The stored total includes the 198-byte position table, which the last label's end
            // subtracts below.
            int totalSize = dis.readShort();
            labels = new byte[99][];
            int[] positions = new int[99];
            for (int i = 0; i < 99; i++) {
                // Positions are little-endian, low byte first, so bytes 0x10 then 0x01 give
                // 0x0110, which is 272.
                int lo = dis.read();
                int hi = dis.read();
                positions[i] = (hi << 8) | lo;
            }
            for (int i = 0; i < 99; i++) {
                int start = positions[i];
                int end;
                // Each label ends where the next begins, and labels are read back to back, so they
                // must be stored contiguously and in order.
                if (i < 98) {
                    end = positions[i + 1];
                } else {
                    // The last label ends at the total size less the 99 two-byte positions, since
                    // positions count from the end of that table.
                    end = totalSize - (2 * 99);
                }
                labels[i] = new byte[end - start];
                dis.read(labels[i]);
            }
            dis.close();
            for (int i = 0; i < 99; i++) {
                if (labels[i] == null) {
                    throw new Exception("exp " + i);
                }
            }
        } catch (Exception e) {
            // Errors are only printed, and labels may be left partly filled.
            System.out.println("EXP LOAD " + e);
        }
    }

    public final byte[] getEntry(int langId, int entryId)
    {
        return strings[langId][entryId];
    }

    public final int measureWidth(byte[] encodedText)
    {
        // Adds each glyph width plus the sheet's gap, then drops the trailing gap; e.g. widths 4
        // and 5 with gap 1 give 10, and an empty array gives minus the gap.
        int totalWidth = 0;
        for (int i = 0; i < encodedText.length; i++) {
            int charW = charWidth(encodedText[i]);
            totalWidth += charW + gaps[current];
        }
        return totalWidth - gaps[current];
    }

    private int charWidth(int charCode)
    {
        // Codes below 5 have no glyph and zero width; code k maps to glyph k - 5, whose width is
        // the difference of neighbouring offsets, so offsets 0, 6, 11 give code 6 a width of 5.
        if (charCode >= 5) {
            int start = glyphOffsets[current][charCode - 5 + 1];
            int end = glyphOffsets[current][charCode - 5];
            return start - end;
        }
        return 0;
    }

    public final int getLineHeight()
    {
        return lineHeights[current];
    }

    /**
     * Reads a sheet's line height by index without changing current.
     */
    public final int getHeightOf(int fontIdx)
    {
        return lineHeights[fontIdx];
    }

    public final int getAdvance(int fontIdx)
    {
        return spacings[fontIdx];
    }

    /**
     * Requires loadFont to have run; the label is wrapped with fontIdx, which also becomes
     * current.
     */
    public final byte[][] getWrappedLines(int labelIdx, int maxWidth, int fontIdx)
    {
        return splitLines(labels[labelIdx], maxWidth, fontIdx);
    }

    public final byte[][] splitLines(byte[] encodedText, int maxWidth, int fontIdx)
    {
        // Setting current here persists after the call, so later drawing uses this sheet.
        current = fontIdx;
        Vector lines = new Vector();
        int lineStart = 0;
        int pos = 0;
        while (pos < encodedText.length) {
            int lastBreak = -1;
            int currentWidth = 0;
            // Accumulates width until it reaches maxWidth, the text ends or a line break code
            // appears; the test comes before adding, so the last glyph taken can push the width
            // past maxWidth.
            while (currentWidth < maxWidth && pos < encodedText.length && encodedText[pos] != 70) { // 70 = line break
                currentWidth += charWidth(encodedText[pos]) + gaps[current];
                if (encodedText[pos] == 5) { lastBreak = pos; // 5 = space
                }
                pos++;
            }
            // A line break at the start of a line yields an empty line, and the break itself is
            // skipped.
            if (lineStart == pos) {
                lines.addElement(new byte[0]);
                pos++;
            } else {
                // When the line overflowed, or filled exactly in mid-word, the cut moves back to
                // the last space seen; with no space the overlong line is kept whole. Example: "AB
                // CD" with all widths 4, gap 1 and maxWidth 12: A, B and the space reach 15, pos
                // backs up to the space, "AB" becomes a line and the space is skipped, leaving
                // "CD" for the next.
                if ((currentWidth > maxWidth || (currentWidth == maxWidth && pos <= encodedText.length - 1 && encodedText[pos] != 5 && encodedText[pos - 1] != 5)) && lastBreak >= 0) {
                    pos = lastBreak;
                }
                byte[] line = new byte[pos - lineStart];
                System.arraycopy(encodedText, lineStart, line, 0, pos - lineStart);
                lines.addElement(line);
                // A space or break ending the line is consumed so the next line does not start
                // with it.
                if (pos < encodedText.length && (encodedText[pos] == 70 || encodedText[pos] == 5)) {
                    pos++;
                } else if (pos < encodedText.length - 1 && (encodedText[pos + 1] == 70 || encodedText[pos + 1] == 5)) {
                    pos += 2;
                }
            }
            lineStart = pos;
        }
        byte[][] result = new byte[lines.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte[])lines.elementAt(i);
        }
        return result;
    }

    public static byte[] joinWithSeparator(byte[] first, byte[] second, byte separator)
    {
        // Builds first, one separator byte, then second; e.g. lengths 2 and 3 give 6 bytes.
        byte[] result = new byte[first.length + second.length + 1];
        int i;
        for (i = 0; i < first.length; i++) {
            result[i] = first[i];
        }
        result[i++] = separator;
        for (int j = 0; j < second.length; j++) {
            result[i++] = second[j];
        }
        return result;
    }

    public final int drawLines(Graphics g, byte[][] lines, int x, int y, int anchor, int extraSpacing)
    {
        // For Graphics.VCENTER, y moves up by half the block: whole steps for half the lines plus
        // a half step when the count is odd, so 3 lines of step 10 move it up 15.
        if ((anchor & 2) == 2) {
            anchor &= ~2;
            y -= (lineHeights[current] + extraSpacing) * (lines.length >> 1);
            if (lines.length % 2 != 0) {
                y -= (lineHeights[current] + extraSpacing) >> 1;
            }
        }
        // For Graphics.BOTTOM, y moves up by the full block height; both bits are cleared so each
        // line is then placed from its top.
        if ((anchor & 32) == 32) {
            anchor &= ~32;
            y -= (lineHeights[current] + extraSpacing) * lines.length;
        }
        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], x, y, anchor);
            y += lineHeights[current] + extraSpacing;
        }
        // y ends one step below the last line drawn, so callers can stack more text beneath it.
        return y;
    }

    public final void drawEntry(Graphics g, int labelIdx, int x, int y, int anchor)
    {
        drawString(g, labels[labelIdx], x, y, anchor);
    }

    public final void drawString(Graphics g, byte[] encodedText, int x, int y, int anchor)
    {
        // The clip is saved because each glyph replaces it with its own cell, and it is restored
        // at the end.
        int h = g.getClipHeight();
        int w = g.getClipWidth();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int penX = x;
        
        // Graphics.RIGHT shifts the pen left by the whole measured width and HCENTER by half of
        // it.
        if ((anchor & 8) == 8) {
            penX -= measureWidth(encodedText);
        } else if ((anchor & 1) == 1) {
            penX -= measureWidth(encodedText) >> 1;
        }
        
        if ((anchor & 2) == 2) {
            y -= getLineHeight() >> 1;
        } else if ((anchor & 32) == 32) {
            y -= getLineHeight();
        }
        
        int charW = 0;
        for (int i = 0; i < encodedText.length; i++) {
            charW = charWidth(encodedText[i]);
            if (encodedText[i] >= 5) {
                // Only glyphs at least partly inside x 0 to 176 are drawn; the pen still advances
                // for skipped glyphs and for codes below 5.
                if (penX > -charW && penX < 176) {
                    g.setClip(penX, y, charW, lineHeights[current]);
                    // The whole sheet is drawn shifted so the glyph's left offset lands at penX
                    // and the band chosen by row lands at y, with the clip showing only that
                    // glyph.
                    g.drawImage(fontImages[current], penX - glyphOffsets[current][encodedText[i] - 5],
                               y - row * lineHeights[current], 4|16);
                }
            }
            penX += charW + gaps[current];
        }
        g.setClip(cx, cy, w, h);
    }

    // Maps characters to font codes: space -> 5, '|' or newline -> 70 (line break)
    public static byte[] encodeText(String input)
    {
        // Uppercases first and uses the platform default encoding, so letters reach the byte < 97
        // branch; e.g. 'A' (65) becomes 38 and '0' (48) becomes 21.
        byte[] result = input.toUpperCase().getBytes();
        for (int i = 0; i < result.length; i++) {
            if (result[i] == 32) {
                result[i] = 5;
            } else if (result[i] == 124 || result[i] == 10) {
                result[i] = 70;
            } else if (result[i] == 10 && i + 1 < result.length && result[i + 1] == 13) {
                result[i] = 5;
                result[i + 1] = 70;
            } else if (result[i] < 97) {
                result[i] -= 27;
            } else {
                result[i] -= 54;
            }
        }
        return result;
    }

    public final byte[][] getAllLabels()
    {
        // One name per language, taken from row 4 of each language's strings; callers also use the
        // array length as the language count.
        byte[][] names = new byte[langChars.length()][];
        for (int i = 0; i < langChars.length(); i++) {
            names[i] = getEntry(i, 4);
        }
        return names;
    }

    public final byte[] getLabel(int labelIdx)
    {
        // With index -1, or before loadFont, an empty code array is returned so callers draw
        // nothing.
        if (labelIdx != -1 && labels != null) {
            return labels[labelIdx];
        }
        return encodeText("");
    }
}

/*
 * Draws a ring of 28 cells placed on 56 fixed positions, each cell a frame cut from a vertical
 * sprite strip, and keeps the ring's rotation in offset. Rotation changes only where each cell
 * lands: cell k sits at (2k + offset) % 56, while its frame row stays rowSteps[k]. save writes a
 * single int, and load must read exactly one int to stay in step with it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SpinWheel
{
    /**
     * Frame row for each of the 28 cells, indexed by slot >> 1. Row r is shown by drawing the
     * strip r frame heights above the cell under a one-frame clip.
     */
    public static final byte[] rowSteps = { 7, 1, 5, 0, 14, 3, 6, 8, 13, 1, 11, 2, 12, 0, 7, 2, 10, 3, 1, 6, 0, 4, 13, 2, 11, 1, 10, 3 };
    public static final byte[] segmentY = { 20, 26, 32, 38, 44, 50, 56, 62, 68, 72 };
    public static final short[] delays  = { 225, 200, 160, 140, 120, 100, 80, 60, 50, 30 };
    /**
     * The 56 ring positions, with x in row 0 and y in row 1. paint reaches only the even positions
     * or only the odd ones, depending on offset's parity.
     */
    private static final short[][] wheelCoords = { { 82, 90, 97, 104, 112, 118, 124, 130, 135, 140, 143, 146, 148, 150, 150, 150, 148, 146, 143, 140, 135, 130, 124, 118, 112, 104, 97, 90, 82, 74, 67, 60, 52, 46, 40, 34, 29, 24, 21, 18, 16, 14, 14, 14, 16, 18, 21, 24, 29, 34, 40, 46, 52, 60, 67, 74 }, { 15, 15, 17, 19, 22, 25, 30, 35, 41, 47, 53, 61, 68, 75, 83, 91, 98, 105, 113, 119, 125, 131, 136, 141, 144, 147, 149, 151, 151, 151, 149, 147, 144, 141, 136, 131, 125, 119, 113, 105, 98, 91, 83, 75, 68, 61, 53, 47, 41, 35, 30, 25, 22, 19, 17, 15 } };
    /**
     * Five spots for the larger 19-pixel sprite, used by ring positions 54, 55, 0, 1 and 2 in that
     * order.
     */
    private static final byte[][] fixedCoords = { { 67, 68, 79, 89, 100 }, { 12, 10, 9, 10, 12 } };
    public int offset;
    public int savedOffset;
    public int stepSize;

    public SpinWheel()
    {
        this.reset();
    }

    public final void reset()
    {
        this.offset = 0;
        this.savedOffset = 0;
        this.stepSize = 1;
    }

    public final void save(DataOutputStream out) throws Exception
    {
        // Writes savedOffset rather than offset, so this method stores the last loaded or reset
        // value.
        out.writeInt(this.savedOffset);
    }

    public final void load(DataInputStream in, boolean restore) throws Exception
    {
        // With restore false the int is still read and dropped, so later fields in the stream stay
        // aligned. With restore true, both offset and savedOffset take it.
        if (restore)
        {
            this.offset = in.readInt();
            this.savedOffset = this.offset;
        }
        else
        {
            in.readInt();
        }
    }

    public final void paint(Graphics g)
    {
        for (int slot = 0; slot < 56; slot += 2)
        {
            // Example: offset 3 puts slot 0 at position 3 and slot 54 at 57 % 56 = 1. Position
            // stays in 0..55 only while offset is non-negative.
            int position = (slot + this.offset) % 56;
            // Positions 54, 55, 0, 1 and 2 use the large sprite at fixed spots, the rest the small ring sprite
            switch (position)
            {
            case 0:
                g.setClip(fixedCoords[0][2], fixedCoords[1][2], 19, 19);
                GameApp.app.menu.drawImage(g, (byte) 12, fixedCoords[0][2], fixedCoords[1][2] - 19 * rowSteps[slot >> 1], 20);
                break;
            case 1:
                g.setClip(fixedCoords[0][3], fixedCoords[1][3], 19, 19);
                GameApp.app.menu.drawImage(g, (byte) 12, fixedCoords[0][3], fixedCoords[1][3] - 19 * rowSteps[slot >> 1], 20);
                break;
            case 2:
                g.setClip(fixedCoords[0][4], fixedCoords[1][4], 9, 19);
                GameApp.app.menu.drawImage(g, (byte) 12, fixedCoords[0][4], fixedCoords[1][4] - 19 * rowSteps[slot >> 1], 20);
                break;
            case 3:
                // Positions 3 and 53 use narrowed clips, x + 5 with width 8 and width 6, while
                // other small cells get a full 13x13 clip.
                g.setClip(wheelCoords[0][position] + 5, wheelCoords[1][position], 8, 13);
                GameApp.app.menu.drawImage(g, (byte) 11, wheelCoords[0][position], wheelCoords[1][position] - 13 * rowSteps[slot >> 1], 20);
                break;
            case 53:
                g.setClip(wheelCoords[0][position], wheelCoords[1][position], 6, 13);
                GameApp.app.menu.drawImage(g, (byte) 11, wheelCoords[0][position], wheelCoords[1][position] - 13 * rowSteps[slot >> 1], 20);
                break;
            case 54:
                g.setClip(fixedCoords[0][0], fixedCoords[1][0], 10, 19);
                // Position 54 alone uses anchor 17, centring the sprite on its x, with a
                // 10-pixel-wide clip.
                GameApp.app.menu.drawImage(g, (byte) 12, fixedCoords[0][0], fixedCoords[1][0] - 19 * rowSteps[slot >> 1], 17);
                break;
            case 55:
                g.setClip(fixedCoords[0][1], fixedCoords[1][1], 19, 19);
                GameApp.app.menu.drawImage(g, (byte) 12, fixedCoords[0][1], fixedCoords[1][1] - 19 * rowSteps[slot >> 1], 20);
                break;
            default:
                g.setClip(wheelCoords[0][position], wheelCoords[1][position], 13, 13);
                GameApp.app.menu.drawImage(g, (byte) 11, wheelCoords[0][position], wheelCoords[1][position] - 13 * rowSteps[slot >> 1], 20);
                break;
            }
        }
        // The clip is restored to the full screen before image 13 is drawn over the ring at 63,
        // -3.
        g.setClip(0, 0, 176, 204);
        GameApp.app.menu.drawImage(g, (byte) 13, 63, -3, 20);
    }
}

import javax.microedition.lcdui.Graphics;

// Text entry field. Supports both multi-tap mode
// (3-4 letters per key) and direct-digit mode (one digit per key).
public final class MultiTapInput {
    /**
     * Text is never trimmed to maxLength; only pressKey enforces that limit.
     */
    private StringBuffer text;          // Accumulated input string
    private int cursorColor;            // Cursor blink color
    private int tapTimer = 0;       // Milliseconds since the last tap
    private boolean keyActive = false;  // Is a key mid-tap-cycle?
    private int mode;                   // 0 = raw digits, otherwise multi-tap letters
    private int tapCount = 0;           // How many taps on current key
    private int maxLength;              // Maximum input length
    private int lastKey;                // Last pressed key digit

    // Multi-tap letter map: each string is the sequence of characters
    // produced by successive presses of the corresponding digit key
    private final String[] keyLetters = {
        " 0", "1", "ABC2", "DEF3", "GHI4",
        "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };

    public MultiTapInput(String s, int mode, byte maxLen) {
        this.text = new StringBuffer(s);
        this.mode = mode;
        this.maxLength = maxLen;
    }

    public final void clear() {
        this.text = new StringBuffer("");
    }

    /**
     * Key codes 48..57 are the characters '0'..'9', -8 deletes the last character, and any other
     * code is ignored. In letter mode a repeat tap on the same key inside the tap window replaces
     * the last character instead of adding one. That is why a full buffer still accepts such a tap.
     */
    public final void pressKey(int key) {
        if (key == -8) {
            // Backspace: delete last character
            if (this.text.length() > 0) {
                this.text.deleteCharAt(this.text.length() - 1);
            }
        } else {
            if (key < 48 || key > 57) return;
            // Accept the key if the buffer has room, or if the
            // buffer is at capacity and this is a repeated
            // multi-tap on the same key.
            if (this.text.length() >= maxLength &&
                (this.text.length() != maxLength ||
                 !this.keyActive || key != this.lastKey)) return;

            // tapCount is 0 here after a timeout, so a fresh key starts at 1. A different key
            // during the window resets it to 1 below.
            tapCount++;
            if (!this.keyActive) {
                // Digit mode has no tap cycle, so each key adds its digit.
                this.keyActive = this.mode != 0;
                this.text.append(letterFor(key));
                this.lastKey = key;
            } else if (key != this.lastKey) {
                tapCount = 1;
                this.text.append(letterFor(key));
                this.lastKey = key;
            } else {
                this.text.setCharAt(this.text.length() - 1,
                                    letterFor(key));
            }
            // Restarts the 250 ms window that tick() uses to end the current tap cycle.
            this.tapTimer = 0;
        }
    }

    /**
     * Call once per frame. At the default 30 ms frame delay a tap cycle ends after 9 ticks (270
     * ms), and the idle cursor toggles every 8 frames, about 240 ms.
     */
    public final void tick() {
        if (keyActive) {
            // White cursor while mid tap-cycle
            this.cursorColor = 0xFFFFFF;
            this.tapTimer += GameApp.app.canvas.frameDelay;
            // 250ms timeout → advance to next character
            if (this.tapTimer > 250) {
                keyActive = false;
                this.tapTimer = 0;
                tapCount = 0;
            }
        } else if (GameApp.app.canvas.frameCount % 8 == 0) {
            // Slow blink: toggle every 8 frames
            this.cursorColor = (this.cursorColor == 0) ? 0xFFFFFF : 0;
        }
    }

    public final String getText() {
        return this.text.toString();
    }

    public final void draw(Graphics g) {
        g.setColor(0xD89848);
        g.fillRect(14, 36, 146, 125);
        g.setColor(0);
        g.fillRect(14 + 2, 36 + 2, 146 - 4, 125 - 4);
        g.setColor(0xAD3036);
        g.fillRect(14 + 4, 36 + 4, 146 - 8, 125 - 8);
        GameApp.app.font.current = 1;
        // Text above the field
        byte[][] lines = GameApp.app.font.splitLines(
            GameApp.app.font.getLabel(75), 146 - 20, 1);
        GameApp.app.font.drawLines(g, lines, 88, 36 + 10, 17, 0);
        int inputTop = 36 + 10 + lines.length *
                       GameApp.app.font.getLineHeight() + 1;
        // Input-field chrome: bevel ring → dark fill → inner stroke
        g.setColor(0x60A050);
        g.fillRect(29, inputTop, 146 - 30, 28);
        g.setColor(0x80C070);
        g.fillRect(30, inputTop + 1, 146 - 32, 26);
        g.setColor(0x377727);
        g.fillRect(34, inputTop + 4, 146 - 40, 20);
        g.setColor(0);
        g.fillRect(35, inputTop + 5, 146 - 42, 18);
        // Text + blinking cursor
        GameApp.app.font.current = 1;
        // y = inputTop + 14 is the middle of the 18-pixel black fill, which runs from inputTop + 5
        // to inputTop + 23. The cursor below is centred on the same line.
        GameApp.app.font.drawString(g,
            BitmapFont.encodeText(this.text.toString()), 36, inputTop + 14, 6);
        int cursorX = 36 +
            GameApp.app.font.measureWidth(
                BitmapFont.encodeText(this.text.toString()));
        g.setColor(this.cursorColor);
        g.fillRect(cursorX, inputTop + 14 -
                   (GameApp.app.font.getAdvance(1) >> 1), 1,
                   GameApp.app.font.getAdvance(1) + 1);
        // Label below the field
        inputTop += 30;
        GameApp.app.font.current = 0;
        GameApp.app.font.drawEntry(g, 77, 88, inputTop, 17);
        inputTop += GameApp.app.font.getLineHeight();
        // Footer text
        byte[][] lines2 = GameApp.app.font.getWrappedLines(78, 146 - 10, 0);
        GameApp.app.font.drawLines(g, lines2, 88, inputTop, 17, 0);
        GameApp.app.menu.drawLabel(g, 85, 0, 204, 36);
    }

    // Returns the character produced by the Kth tap of key N
    private char letterFor(int key) {
        // Mode 0 returns the key code itself, which is the digit character.
        if (this.mode == 0) {
            return (char) key;
        } else {
            // Only keys 48..57 index this table, which pressKey guarantees. Key 55 gives "PQRS7":
            // taps 1..5 give P, Q, R, S, 7, and a sixth wraps to P because (6 - 1) % 5 = 0.
            String letters = this.keyLetters[key - 48];
            int len = letters.length();
            return letters.charAt((tapCount - 1) % len);
        }
    }
}

/*
 * Shows the trophy room as a four-column, six-row grid of 24 slots, kept in the game's parallel
 * trophyKinds and trophyScores arrays, where a negative kind marks an empty slot. In state 40 a
 * newly won trophy, given to the constructor, is previewed and then placed or discarded. In state
 * 41 the directional game actions move a cursor between occupied slots, '*' removes the selected
 * trophy, and loadHint rebuilds helpLines for the new selection. State 34 shows a menu box whose
 * keys lead to CodeScreen. paint relies on renderer and messageLines, which enterState sets.
 */
import javax.microedition.lcdui.Graphics;

public final class TrophyRoomScreen
extends Screen {
    private BitmapFont renderer;
    /**
     * Mode of the screen, only 34, 40 or 41 are handled; onKey, update and paint all switch on it,
     * and onKey moves it from 40 to 41 and from 41 to 34.
     */
    private byte state;
    private byte newKind;
    /**
     * Slot index 0..23 of the selected trophy; row is cursor / 4 and column is cursor % 4.
     */
    private byte cursor;
    private int newScore;
    /**
     * Wrapped text for the selected slot, or null when that slot is empty; paint skips it when
     * null.
     */
    byte[][] helpLines;
    /**
     * Wrapped once in enterState; paint in state 41 places a second text block just below it,
     * using its line count.
     */
    byte[][] messageLines;

    public TrophyRoomScreen(byte s) {
        this.state = s;
        this.cursor = 0;
    }

    /**
     * Used when a trophy has been won. newKind picks the sheet cell and newScore is stored beside
     * it when the trophy is placed.
     */
    public TrophyRoomScreen(byte s, byte newKind, int newScore) {
        this(s);
        this.newKind = newKind;
        this.newScore = newScore;
    }

    protected final void enterState() {
        this.cursor = 0;
        this.renderer = GameApp.app.font;
        this.loadHint(GameApp.app.game.trophyKinds[this.cursor], this.cursor);
        this.messageLines = this.renderer.getWrappedLines(15, 68, 0);
    }

    protected final void onVisibilityChanged(boolean visible) {
    }

    public final void update() {
        // The menu is set again on every update for as long as the screen stays in state 34.
        if (this.state == 34) {
            GameApp.app.menu.setMenu(1, 8, 156);
        }
    }

    protected final void onKey(int keyCode) {
        int key = 0;
        switch (this.state) {
            case 34: 
                if (keyCode == -6) {
                    GameApp.app.menu.releasePlayer();
                    GameSaver.initialized = false;
                    GameApp.app.screen = new CodeScreen((byte)1);
                    return;
                }
                // Any other key in state 34 is ignored.
                if (keyCode != -7) break;
                GameSaver.initialized = false;
                GameApp.app.screen = new CodeScreen((byte)0);
                return;
            case 40: {
                if (keyCode == -6) {
                    // -6 places the offered trophy and -7 discards it. Both go on to state 41.
                    this.placeNewTrophy();
                    this.state = 41;
                    return;
                }
                if (keyCode != -7) break;
                this.state = 41;
                return;
            }
            case 41: {
                if (keyCode == -6) {
                    if (GameSaver.initialized) {
                        this.state = 34;
                        return;
                    }
                    GameApp.app.screen = new CodeScreen((byte)0);
                } else if (keyCode == -7) {
                    GameApp.app.screen = new MainMenuScreen();
                    GameApp.app.menu.playMusic((byte)0, true);
                } else if (keyCode == 42) {
                    // '*' removes the selected trophy and shifts the rest down
                    for (int i = this.cursor; i < 23; ++i) {
                        GameApp.app.game.trophyKinds[i] = GameApp.app.game.trophyKinds[i + 1];
                        GameApp.app.game.trophyScores[i] = GameApp.app.game.trophyScores[i + 1];
                    }
                    GameApp.app.game.trophyKinds[23] = -1;
                    GameApp.app.game.trophyScores[23] = 0;
                    this.cursor = 0;
                    this.loadHint(GameApp.app.game.trophyKinds[this.cursor], this.cursor);
                }
                // For -6 and -7 key stays 0, so the movement switch below does nothing for them.
                if (keyCode != -6 && keyCode != -7) {
                    try {
                        // getGameAction throws for a key code the device does not map; the
                        // fallback 0 matches no movement case.
                        key = GameApp.app.canvas.getGameAction(keyCode);
                    }
                    catch (Exception ignore) {
                        key = 0;
                    }
                }
                switch (key) {
                    // Game action UP moves one row up. For example, cursor 5 becomes 1, but only
                    // if slot 1 holds a trophy; otherwise the cursor stays and the hint is
                    // reloaded unchanged.
                    case 1: {
                        if (this.cursor >= 4 && GameApp.app.game.trophyKinds[this.cursor - 4] >= 0) {
                            this.cursor = (byte)(this.cursor - 4);
                        }
                        this.loadHint(GameApp.app.game.trophyKinds[this.cursor], this.cursor);
                        return;
                    }
                    case 2: {
                        // LEFT steps back one slot in reading order, so from the first column it
                        // wraps to the end of the previous row.
                        if (this.cursor > 0 && GameApp.app.game.trophyKinds[this.cursor - 1] >= 0) {
                            this.cursor = (byte)(this.cursor - 1);
                        }
                        this.loadHint(GameApp.app.game.trophyKinds[this.cursor], this.cursor);
                        return;
                    }
                    case 5: {
                        // RIGHT moves forward one slot. The bound 23 keeps cursor + 1 inside the
                        // 24-slot arrays.
                        if (this.cursor < 23 && GameApp.app.game.trophyKinds[this.cursor + 1] >= 0) {
                            this.cursor = (byte)(this.cursor + 1);
                        }
                        this.loadHint(GameApp.app.game.trophyKinds[this.cursor], this.cursor);
                        return;
                    }
                    case 6: {
                        // DOWN moves one row down. cursor < 20 keeps cursor + 4 at most 23.
                        if (this.cursor < 20 && GameApp.app.game.trophyKinds[this.cursor + 4] >= 0) {
                            this.cursor = (byte)(this.cursor + 4);
                        }
                        this.loadHint(GameApp.app.game.trophyKinds[this.cursor], this.cursor);
                    }
                }
            }
        }
    }

    private void loadHint(int kind, int index) {
        BitmapFont f = GameApp.app.font;
        // Label index chosen by fall-through. Kind 0 runs both decrements and uses label 19, kind
        // 1 uses 20, kind 2 uses 21, and any other kind uses label 18 with no score.
        int s = 21;
        // The emptiness test reads the slot by index; every caller passes that same slot's kind as
        // kind.
        if (GameApp.app.game.trophyKinds[index] < 0) {
            this.helpLines = null;
            return;
        }
        byte[] b = null;
        switch (kind) {
            case 0: {
                --s;
            }
            case 1: {
                --s;
            }
            case 2: {
                // Builds label s, the score as decimal text and label 22, joined with separator
                // byte 5. For example, kind 1 with score 120 gives label 20, "120", label 22.
                b = BitmapFont.joinWithSeparator(BitmapFont.joinWithSeparator(f.getLabel(s), BitmapFont.encodeText(new StringBuffer().append("").append(GameApp.app.game.trophyScores[index]).toString()), (byte)5), f.getLabel(22), (byte)5);
                break;
            }
            default: {
                b = f.getLabel(18);
            }
        }
        // The joined bytes are split into lines no wider than 55.
        this.helpLines = f.splitLines(b, 55, 0);
    }

    private void placeNewTrophy() {
        // The new trophy goes into the first empty slot, and the room is saved straight away.
        for (int i = 0; i < 24; ++i) {
            if (GameApp.app.game.trophyKinds[i] >= 0) continue;
            GameApp.app.game.trophyKinds[i] = this.newKind;
            GameApp.app.game.trophyScores[i] = this.newScore;
            GameApp.app.saver.save();
            this.cursor = 0;
            this.loadHint(GameApp.app.game.trophyKinds[this.cursor], this.cursor);
            return;
        }
        // room is full: drop the trophy with the highest kind
        int maxIndex = 0;
        for (int i = 1; i < 24; ++i) {
            // Only a strictly higher kind replaces the current maximum, so among equal highest
            // kinds the lowest index is dropped.
            if (GameApp.app.game.trophyKinds[i] <= GameApp.app.game.trophyKinds[maxIndex]) continue;
            maxIndex = i;
        }
        // Removing maxIndex shifts the later slots down, which frees slot 23 for the new trophy.
        for (int i = maxIndex; i < 23; ++i) {
            GameApp.app.game.trophyKinds[i] = GameApp.app.game.trophyKinds[i + 1];
            GameApp.app.game.trophyScores[i] = GameApp.app.game.trophyScores[i + 1];
        }
        GameApp.app.game.trophyKinds[23] = this.newKind;
        GameApp.app.game.trophyScores[23] = this.newScore;
        this.cursor = 0;
        this.loadHint(GameApp.app.game.trophyKinds[this.cursor], this.cursor);
        GameApp.app.saver.save();
    }

    protected final void paint(Graphics g) {
        try {
            GameApp.app.menu.drawImage(g, (byte)7, 0, 0, 20);
            this.renderer.current = 0;
            this.renderer.drawEntry(g, 17, 128, 8, 3);
            switch (this.state) {
                // State 34 returns early, so the trophies are not drawn under the menu box.
                case 34: {
                    GameApp.app.menu.drawImage(g, (byte)6, 0, 0, 20);
                    GameApp.app.menu.drawMenuBox(g, 84, 83);
                    return;
                }
                case 40: {
                    int oX = 0;
                    int oY = 0;
                    g.setClip(22, 24, 26, 20);
                    // The sprite sheet has three 26x20 cells per row, and kind selects cell (kind
                    // % 3, kind / 3). For example, kind 4 shifts the sheet by 26 left and 20 up so
                    // that cell lands in the clip at (22, 24).
                    oX = 22 - 26 * (this.newKind % 3);
                    oY = 24 - 20 * (this.newKind / 3);
                    GameApp.app.menu.drawImage(g, (byte)8, oX, oY, 20);
                    // The full clip is restored, or later text and labels would be cut to the
                    // preview cell.
                    g.setClip(0, 0, 176, 204);
                    this.renderer.current = 0;
                    this.renderer.drawLines(g, this.renderer.getWrappedLines(23, 68, 0), 34, 73, 17, -1);
                    g.setClip(0, 0, 176, 204);
                    GameApp.app.menu.drawLabel(g, 91, 0, 204, 36);
                    GameApp.app.menu.drawLabel(g, 92, 114, 204, 36);
                    break;
                }
                case 41: {
                    g.setClip(0, 0, 176, 204);
                    GameApp.app.menu.drawLabel(g, 88, 0, 204, 36);
                    GameApp.app.menu.drawLabel(g, 90, 114, 204, 36);
                    this.renderer.current = 0;
                    this.renderer.drawLines(g, this.messageLines, 34, 73, 17, -1);
                    // Second block starts after messageLines. For example, 3 lines with a line
                    // height of 10 start it at 73 + 3 * 9 = 100.
                    this.renderer.drawLines(g, this.renderer.getWrappedLines(16, 68, 0), 34, 73 + this.messageLines.length * (this.renderer.getLineHeight() - 1), 17, -1);
                    this.renderer.current = 0;
                    // A null hint leaves the switch, but the trophy grid below is still drawn.
                    if (this.helpLines == null) break;
                    this.renderer.drawLines(g, this.helpLines, 34, 35, 3, 0);
                }
            }
            int i = 0;
            while (i < 24) {
                if (GameApp.app.game.trophyKinds[i] >= 0) {
                    // Grid cells are 26 wide and 25 apart vertically, starting at (73, 21), so
                    // slot 5 is drawn at (99, 46).
                    int x = 73 + 26 * (i % 4);
                    int y = 21 + 25 * (i / 4);
                    int idx = GameApp.app.game.trophyKinds[i];
                    g.setClip(x, y, 26, 20);
                    // Same sheet offset as the new-trophy preview. The clip set just above shows
                    // only this one cell.
                    int oX = x - 26 * (idx % 3);
                    int oY = y - 20 * (idx / 3);
                    GameApp.app.menu.drawImage(g, (byte)8, oX, oY, 20);
                    g.setClip(0, 0, 176, 204);
                    // No cursor box is drawn while a new trophy is being offered.
                    if (i == this.cursor && this.state != 40) {
                        // Undoing the sheet offset gives back the cell's x and y; the yellow box
                        // is drawn around that cell.
                        x = oX + 26 * (idx % 3);
                        y = oY + 20 * (idx / 3);
                        g.setColor(0xFFFF00);
                        g.drawRect(x + 1, y - 1, 23, 21);
                    }
                }
                ++i;
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }
}

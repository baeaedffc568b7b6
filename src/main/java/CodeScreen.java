import javax.microedition.lcdui.Graphics;

// Screen that forwards input, updates and painting to the game.
// It also keeps a 7-char buffer of the last keys pressed and watches
// for a hidden key sequence that enables key shortcuts.
public final class CodeScreen extends Screen {
    /**
     * Starts as seven spaces so the seven-character comparison works from the first key.
     */
    private String digits = "       ";   // Sliding 7-char buffer

    public CodeScreen(byte mode) {
        GameApp.app.game.start(20, mode);
    }

    // Reset the global frame counter and release the player.
    protected final void enterState() {
        // Restarts frameCount so frame-based timing begins at zero on this screen.
        GameApp.app.canvas.frameCount = 0;
        GameApp.app.menu.releasePlayer();
    }

    protected final void drawOverlay(Graphics g) {
        if (GameScreen.paused) return;
        GameApp.app.font.current = 1;
        // Vertically centered dialog, three lines high
        int top = 204 - GameApp.app.font.getHeightOf(1) * 3 >> 1;
        int boxWidth;
        // Width follows label 81 but is capped at 172, leaving at least 2 pixels on each side of
        // the 176-pixel width.
        if ((boxWidth = GameApp.app.font.measureWidth(
                GameApp.app.font.getLabel(81))) >= 172)
            boxWidth = 172;
        // Filled rounded background + outline
        g.setColor(0xA83430);
        g.fillRoundRect(176 - boxWidth >> 1, top, boxWidth,
                        GameApp.app.font.getHeightOf(1) * 3, 7, 7);
        g.setColor(0);
        g.drawRoundRect(176 - boxWidth >> 1, top, boxWidth,
                        GameApp.app.font.getHeightOf(1) * 3, 7, 7);
        // Title + body text
        GameApp.app.font.drawEntry(g, 80, 88, top +
                                   (GameApp.app.font.getHeightOf(1) >> 1), 17);
        GameApp.app.font.current = 0;
        // Body wraps 6 pixels narrower than the box and starts one line below the title.
        byte[][] lines = GameApp.app.font.getWrappedLines(81, boxWidth - 6, 0);
        GameApp.app.font.drawLines(g, lines, 88, top +
                                   (GameApp.app.font.getHeightOf(1) >> 1) +
                                   GameApp.app.font.getHeightOf(1), 17, 0);
    }

    // Called with true when the canvas is hidden and with false when
    // the player resumes from the pause overlay.
    protected final void visibilityChanged(boolean hidden) {
        // Every branch below returns after acting, so only the first matching state has any
        // effect.
        if (GameScreen.paused) return;
        if (hidden) {
            if (GameApp.app.game.state == 21) {
                GameApp.app.game.setSpinMusic(false);
                return;
            }
            if (GameApp.app.game.finished) {
                GameApp.app.menu.stopMusic();
                return;
            }
            if (GameApp.app.game.state == 11 &&
                GameApp.app.game.firstPick != -1) {
                GameApp.app.menu.releasePlayer();
                return;
            }
            if (GameApp.app.game.state == 10 &&
                GameApp.app.game.matchCount == 4) {
                GameApp.app.menu.releasePlayer();
                return;
            }
        } else if (!GameScreen.paused) {
            if (GameApp.app.game.state == 21) {
                GameApp.app.game.setSpinMusic(true);
                return;
            }
            if (GameApp.app.game.finished &&
                GameApp.app.game.pendingScore > 0) {
                GameApp.app.menu.playMusic((byte) 4, true);
            }
        }
    }

    // Called from MainCanvas.run() once per frame for logic updates
    public final void runFrame() {
        GameApp.app.game.update();
    }

    // The key sequence *#1397# sets forcedMode. Once set, keys pressed
    // in state 20 jump straight to fixed selections.
    protected final void handleKey(int key) {
        // Soft keys keep action 0, so they never reach the game-action switch at the end.
        int action = 0;
        if (key != -6 && key != -7) {
            try {
                action = GameApp.app.canvas.getGameAction(key);
            }
            catch (Exception _ex) {
                action = 0;
            }
        }
        // Unless resuming returns early, a soft key still passes through the code buffer and
        // forced-mode mapping below.
        if (key == -6) {
            // Left soft key → clear the selection and dispatch
            GameApp.app.game.selectedSlot = -1;
            GameApp.app.game.handleKey(2);
        }
        if (key == -7) {
            // Right soft key: resume when paused, otherwise pause
            if (GameScreen.paused) {
                GameApp.app.game.pendingCommand = -1;
                GameApp.app.game.resume();
                return;
            }
            if (!GameApp.app.game.showingBanner)
                GameApp.app.game.pause();
        }
        // Slide the 7-char code buffer to add the new character
        digits = new StringBuffer().append(digits.substring(1)).
                 append((char) key).toString();
        // Every key, soft keys included, is shifted in as a char. The code matches only when the
        // last seven keys are exactly *#1397#, and the final # is consumed here.
        if (digits.charAt(0) == '*' &&
            digits.compareTo("*#1397#") == 0) {
            GameApp.app.game.forcedMode = true;
            return;
        }
        // This branch returns for every key, so in forced mode the standard dispatch never runs in
        // state 20.
        if (GameApp.app.game.forcedMode &&
            GameApp.app.game.state == 20 && !GameScreen.paused) {
            // Forced-mode key mapping: each key selects a fixed slot;
            // 9 lowers the credits and adds 1200 to the score.
            switch (key) {
            case 35: // #
                GameApp.app.game.selectedSlot = 11;
                GameApp.app.game.handleKey(2);
                return;

            case 42: // *
                GameApp.app.game.selectedSlot = 1;
                GameApp.app.game.revealAllButOnePair();
                GameApp.app.game.handleKey(2);
                return;

            case 48: // 0
                GameApp.app.game.selectedSlot = 4;
                GameApp.app.game.handleKey(2);
                return;

            case 49: // 1
                GameApp.app.game.selectedSlot = 7;
                GameApp.app.game.handleKey(2);
                return;

            case 50: // 2
                GameApp.app.game.selectedSlot = 8;
                GameApp.app.game.handleKey(2);
                return;

            case 51: // 3
                GameApp.app.game.selectedSlot = 10;
                GameApp.app.game.handleKey(2);
                return;

            case 52: // 4
                GameApp.app.game.selectedSlot = 12;
                GameApp.app.game.handleKey(2);
                return;

            case 53: // 5
                GameApp.app.game.selectedSlot = 13;
                GameApp.app.game.handleKey(2);
                return;

            case 54: // 6
                GameApp.app.game.selectedSlot = 14;
                GameApp.app.game.handleKey(2);
                return;

            case 55: // 7
                GameApp.app.game.selectedSlot = 6;
                GameApp.app.game.handleKey(2);
                return;

            case 56: // 8
                GameApp.app.game.selectedSlot = 5;
                GameApp.app.game.handleKey(2);
                return;

            case 57: // 9 — add 1200 to the score
                // Credits drop only while at least 2, so this path never takes them below 1. The
                // 1200 points are added either way, and countSprite is rebuilt to show the new
                // count.
                if (GameApp.app.game.credits >= 2) {
                    GameApp.app.game.credits--;
                    GameApp.app.game.countSprite = BitmapFont.
                        joinWithSeparator(BitmapFont.
                                          encodeText("" +
                        GameApp.app.game.credits),
                        GameApp.app.font.getLabel(GameApp.app.game.credits == 1 ? 28 : 27),
                        (byte) 5);
                }
                GameApp.app.game.score += 1200;
                return;
            }
            if (action == 8) {
                GameApp.app.game.selectedSlot = -1;
                GameApp.app.game.handleKey(2);
                return;
            }
            return;
        } else if (GameApp.app.game.state == 24) {
            // State 24 takes the raw key codes
            GameApp.app.game.handleKey(key);
            return;
        }
        // Standard mode key dispatch via Canvas.getGameAction
        switch (action) {
        case 1: // UP
            GameApp.app.game.handleKey(0);
            return;

        case 6: // DOWN
            GameApp.app.game.handleKey(4);
            break;

        case 5: // RIGHT
            GameApp.app.game.handleKey(3);
            return;

        case 2: // LEFT
            GameApp.app.game.handleKey(1);
            return;

        case 8: // FIRE
            GameApp.app.game.handleKey(2);
            return;
        }
    }

    // Paint the game; exceptions are ignored.
    protected final void renderGame(Graphics g) {
        try {
            GameApp.app.game.paint(g);
        }
        catch (Exception _ex) { }
    }
}

/*
 * Runs the title menu as a small state machine held in state: 30 is the main list, 31 the options
 * list, 40 the language picker, 32 a table of high-score names, 34 and 37 are boxes drawn by
 * drawMenuBox, and 35 and 36 are two text pages. onKey moves between states and hands control to
 * other screens by replacing GameApp.app.screen. paint draws whichever state is current, and
 * update fills the menu box that 34 and 37 show. Soft keys -6 and -7 are read raw, other keys
 * through the canvas game action, and the cursor goes back to 0 on most state changes so it starts
 * at the top of the new list.
 */
import javax.microedition.lcdui.Graphics;

final class MainMenuScreen extends Screen
{

    public byte      state;
    /**
     * Font entry ids drawn on the main list, one per column of LayoutTables.buttonCoords. The last
     * one is hidden when SplashScreen.moreGamesUrl is null.
     */
    public static int[] menuIds = { 2, 3, 5, 4, 6, 97 };

    /**
     * Highlighted row of the current list, on both the main list and the options list. On entering
     * state 40 it is seeded with the loaded language.
     */
    private int cursor = 0;

    public MainMenuScreen()
    {
    }

    protected final void enterState()
    {
        // Every visit starts on the main list with canvas mode 0 and no pending keys.
        this.state = 30;
        GameApp.app.canvas.mode = 0;
        GameApp.app.canvas.clearKeys();
    }

    protected final void onVisibilityChanged(boolean visible)
    {
        // When visible is true, music is released if sound is on. When false, looping track 0
        // starts unless the state is 32, 34 or 35.
        if (visible)
        {
            if (GameApp.app.menu.soundEnabled)
                GameApp.app.menu.releasePlayer();
            return;
        }
        if (this.state != 34 && this.state != 35 && this.state != 32 && GameApp.app.menu.soundEnabled)
            GameApp.app.menu.playMusic((byte) 0, true);
    }

    @Override
    public final void update()
    {
        // The menu box contents are refilled every frame for the two box states, and paint then
        // only calls drawMenuBox.
        if (this.state == 37)
        {
            GameApp.app.menu.setMenu(0, 10, 156);
            return;
        }
        if (this.state == 34)
            GameApp.app.menu.setMenu(1, 8, 156);
    }

    protected final void onKey(int keyCode)
    {
        // Soft keys -6 and -7 skip getGameAction. Any exception from it leaves action 0, which no
        // case handles.
        int gameAction = 0;
        if (keyCode != -6 && keyCode != -7)
            try
            {
                gameAction = GameApp.app.canvas.getGameAction(keyCode);
            }
            catch (Exception ex)
            {
                gameAction = 0;
            }
        // The left soft key acts as FIRE (game action 8) on the three list states, so it selects
        // the highlighted row.
        if (keyCode == -6 && (this.state == 30 || this.state == 31 || this.state == 40))
            gameAction = 8;
        // -7 steps back one level: from options to main, from the picker to options, and from main
        // to the box in state 37.
        if (keyCode == -7 && this.state == 31)
        {
            this.state = 30;
            this.cursor = 0;
            return;
        }
        if (keyCode == -7 && this.state == 40)
        {
            this.state = 31;
            this.cursor = 0;
            return;
        }
        if (keyCode == -7 && this.state == 30)
        {
            this.state = 37;
            this.cursor = 0;
            return;
        }
        int i;
        switch (this.state)
        {
        case 30:
            // i sets the wrap limit. With the URL the last index is 6 - 1 = 5; without it the last
            // index is 6 - 2 = 4, so the hidden row can't be reached.
            i = 1;
            if (SplashScreen.moreGamesUrl == null) i = 2;
            switch (gameAction)
            {
            // UP (1) wraps from row 0 to the last visible row, and DOWN (6) wraps from the last
            // row back to 0.
            case 1:
                if (this.cursor > 0)
                {
                    this.cursor -= 1;
                    return;
                }
                this.cursor = (menuIds.length - i);
                return;
            case 6:
                if (this.cursor < menuIds.length - i)
                {
                    this.cursor += 1;
                    return;
                }
                this.cursor = 0;
                return;
            case 8:
                switch (this.cursor)
                {
                case 0:
                    // With GameSaver.initialized set, state 34 lets -6 or -7 choose CodeScreen 1
                    // or 0. Otherwise CodeScreen 0 opens at once.
                    if (GameSaver.initialized)
                    {
                        this.state = 34;
                        return;
                    }
                    // Music is stopped before leaving. States 32 and 35 restart track 0 when they
                    // return to the main list.
                    GameApp.app.menu.releasePlayer();
                    GameApp.app.screen = new CodeScreen((byte) 0);
                    return;
                case 1:
                    GameApp.app.menu.releasePlayer();
                    this.state = 32;
                    return;
                case 2:
                    GameApp.app.menu.releasePlayer();
                    this.state = 35;
                    return;
                case 3:
                    GameApp.app.menu.releasePlayer();
                    GameApp.app.screen = new TrophyRoomScreen((byte) 41);
                    return;
                case 4:
                    this.state = 31;
                    this.cursor = 0;
                    return;
                case 5:
                    // Hides the canvas, then asks the platform to open the URL. The app exits when
                    // platformRequest returns true, and an exception leaves the menu as it is.
                    try
                    {
                        GameApp.app.canvas.hideNotify();
                        boolean platformRequest = GameApp.app.platformRequest(SplashScreen.moreGamesUrl);
                        if (platformRequest)
                            GameApp.exitApp();
                        return;
                    }
                    catch (Exception ex)
                    {
                        return;
                    }
                }
            }
            return;
        case 31:
            switch (gameAction)
            {
            case 1:
                // Unlike the main list, the options list stops at both ends instead of wrapping.
                if (this.cursor > 0)
                    this.cursor -= 1;
                return;
            case 6:
                if (this.cursor < MenuScreen.activeList.length - 1)
                    this.cursor += 1;
                return;
            case 8:
                switch (this.cursor)
                {
                case 0:
                    // Toggles sound and starts or stops track 0 at once to match.
                    GameApp.app.menu.soundEnabled = (!GameApp.app.menu.soundEnabled);
                    if (GameApp.app.menu.soundEnabled)
                        GameApp.app.menu.playMusic((byte) 0, true);
                    else
                        GameApp.app.menu.releasePlayer();
                    return;
                case 1:
                    this.state = 30;
                    this.cursor = 0;
                    return;
                case 2:
                    this.state = 40;
                    // Opens the picker with both the cursor and the highlighted language set to
                    // the loaded language.
                    this.cursor = MenuScreen.language = MenuScreen.loadedLanguage;
                }
            }
            return;
        case 32:
            // -6 does the same as the first main-menu row. -7 returns to the main list and
            // restarts the music that was released when this page opened.
            if (keyCode == -6)
            {
                if (GameSaver.initialized)
                {
                    this.state = 34;
                    return;
                }
                GameApp.app.screen = new CodeScreen((byte) 0);
                return;
            }
            if (keyCode == -7)
            {
                this.state = 30;
                GameApp.app.menu.playMusic((byte) 0, true);
                this.cursor = 0;
                return;
            }
            return;
        case 34:
            if (keyCode == -6)
            {
                // Both keys clear GameSaver.initialized before leaving, so the next time the first
                // row is chosen it opens CodeScreen 0 directly. -6 opens CodeScreen 1 and -7 opens
                // CodeScreen 0.
                GameSaver.initialized = false;
                GameApp.app.screen = new CodeScreen((byte) 1);
                return;
            }
            if (keyCode == -7)
            {
                GameSaver.initialized = false;
                GameApp.app.screen = new CodeScreen((byte) 0);
                return;
            }
            return;
        case 35:
            // On 35, -6 goes forward to page 36 and -7 returns to the main list. On 36, -6 returns
            // to the main list and -7 goes back to 35.
            if (keyCode == -6)
            {
                this.state = 36;
                return;
            }
            if (keyCode == -7)
            {
                this.state = 30;
                GameApp.app.menu.playMusic((byte) 0, true);
                this.cursor = 0;
                return;
            }
            return;
        case 36:
            if (keyCode == -6)
            {
                this.state = 30;
                GameApp.app.menu.playMusic((byte) 0, true);
                this.cursor = 0;
                return;
            }
            if (keyCode == -7)
            {
                this.state = 35;
                return;
            }
            return;
        case 33:
        case 38:
        case 39:
        default:
            return;
        case 37:
            // -6 quits the app. -7 resets the menu and returns to the main list.
            if (keyCode == -6)
            {
                GameApp.exitApp();
                return;
            }
            if (keyCode == -7)
            {
                GameApp.app.menu.reset();
                this.state = 30;
                this.cursor = 0;
                return;
            }
            return;
        // Case 40 is empty and ends the switch, so control reaches the picker handling below.
        case 40:
        }
        // Language picker (state 40)
        switch (gameAction)
        {
        // The language index is clamped to 0..labels-1. FIRE, and -6 through the mapping above,
        // saves it, loads its font, makes it the loaded language and returns to the options list.
        case 1:
            if (MenuScreen.language > 0)
                MenuScreen.language -= 1;
            break;
        case 6:
            if (MenuScreen.language < GameApp.app.font.getAllLabels().length - 1)
                MenuScreen.language += 1;
            break;
        case 8:
            MenuScreen.saveLanguage();
            GameApp.app.font.loadFont(MenuScreen.language);
            MenuScreen.loadedLanguage = MenuScreen.language;
            this.state = 31;
            this.cursor = 0;
            break;
        }
    }

    protected final void paint(Graphics g)
    {
        BitmapFont font = GameApp.app.font;
        switch (this.state)
        {
        case 30:
        case 31:
        case 40:
            GameApp.app.menu.drawImage(g, (byte) 6, 0, 0, 20);
            // The picker covers the whole screen, so the soft labels and the clip reset below are
            // skipped.
            if (this.state == 40)
            {
                MenuScreen.drawLanguagePicker(g, MenuScreen.language, true);
                return;
            }
            if (this.state == 30)
            {
                // Draws one button per visible id: the selected row with style 0 and the others
                // with style 1. Each label sits 3 pixels below the button top, centred (anchor 17)
                // on its column from buttonCoords.
                int count = menuIds.length;
                if (SplashScreen.moreGamesUrl == null) count -= 1;
                for (int i = 0; i < count; i++)
                {
                    if (this.state == 30)
                        if (i == this.cursor)
                            GameApp.app.menu.drawRow(g, LayoutTables.buttonCoords[0][i], LayoutTables.buttonCoords[1][i], LayoutTables.buttonCoords[2][i], 17, (byte) 0);
                        else
                            GameApp.app.menu.drawRow(g, LayoutTables.buttonCoords[0][i], LayoutTables.buttonCoords[1][i], LayoutTables.buttonCoords[2][i], 17, (byte) 1);
                    font.current = 1;
                    font.drawEntry(g, menuIds[i], LayoutTables.buttonCoords[0][i], LayoutTables.buttonCoords[1][i] + 3, 17);
                }
            }
            // Soft-key labels: 85 on the left, and on the right 87 on the main list or 90 on the
            // options list.
            GameApp.app.menu.drawLabel(g, 85, 0, 204, 36);
            if (this.state == 30)
                GameApp.app.menu.drawLabel(g, 87, 114, 204, 36);
            else
                GameApp.app.menu.drawLabel(g, 90, 114, 204, 36);
            // The clip is reset to the full 176x204 screen before the options list is drawn, so an
            // earlier clip can't cut it.
            g.setClip(0, 0, 176, 204);
            if (this.state == 31)
                GameApp.app.menu.drawList(g, (byte) 1, this.cursor, -1);
            return;
        case 32:
            paintHeader(g);
            font.current = 1;
            font.drawEntry(g, 11, 88, 0, 17);
            // Row spacing is the advance plus half the spare line height. For example, advance 10
            // and line height 14 give 10 + (4 >> 1) = 12, so rows sit at y 26, 38, 50 and so on.
            int step = font.getAdvance(1) + (font.getLineHeight() - font.getAdvance(1) >> 1);
            for (byte i = 0; i < 10; i = (byte)(i + 1))
            {
                // Ten rows per column: names from highscoreNames[0] at x 19 and from [1] at x 128,
                // with null or empty slots skipped.
                if (GameApp.app.game.highscoreNames[0][i] != null && !"".equals(GameApp.app.game.highscoreNames[0][i]))
                    font.drawString(g, BitmapFont.encodeText(GameApp.app.game.highscoreNames[0][i]), 19, 26 + i * step, 20);
                if (GameApp.app.game.highscoreNames[1][i] != null && !"".equals(GameApp.app.game.highscoreNames[1][i]))
                    font.drawString(g, BitmapFont.encodeText(GameApp.app.game.highscoreNames[1][i]), 128, 26 + i * step, 20);
            }
            GameApp.app.menu.drawLabel(g, 88, 0, 204, 36);
            GameApp.app.menu.drawLabel(g, 90, 114, 204, 36);
            return;
        case 34:
        case 37:
            // The box contents come from the setMenu call in update.
            GameApp.app.menu.drawImage(g, (byte) 6, 0, 0, 20);
            GameApp.app.menu.drawMenuBox(g, 84, 83);
            return;
        case 35:
        case 36:
            paintHeader(g);
            font.current = 1;
            font.drawEntry(g, 5, 88, 0, 17);
            byte[] text = font.getLabel(12);
            int anchor = 20;
            int x = 19;
            int label = 89;
            // Page 36 centres (anchor 17), at x 88, a text built as label 13, byte 5, the encoded
            // GameApp.separatorText, byte 5, label 14, and shows left soft label 82. Page 35 shows
            // label 12 left-aligned at x 19.
            if (this.state == 36)
            {
                text = BitmapFont.joinWithSeparator(BitmapFont.joinWithSeparator(font.getLabel(13), BitmapFont.encodeText(GameApp.separatorText), (byte) 5), font.getLabel(14), (byte) 5);
                x = 88;
                anchor = 17;
                label = 82;
            }
            MenuScreen.drawTextLine(g, text, x, 26, 138, 0, anchor, -1);
            GameApp.app.menu.drawLabel(g, label, 0, 204, 36);
            GameApp.app.menu.drawLabel(g, 90, 114, 204, 36);
            return;
        }
    }

    private static void paintHeader(Graphics g)
    {
        // Resets the clip to the full screen before drawing image 34, so an earlier clip can't cut
        // the background.
        g.setClip(0, 0, 176, 204);
        GameApp.app.menu.drawImage(g, (byte) 34, 0, 0, 20);
    }
}

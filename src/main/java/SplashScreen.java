import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen extends Screen
{
    // ── State constants ───────────────────────────────────────────────────
    // Phase 1: first logo splash
    // Phase 2: second splash
    // Phase 3: Language picker
    // Phase 4: Sound on/off prompt

    // Which phase is currently active
    public byte phase;

    // ── Internal state ────────────────────────────────────────────────────

    // Timestamp (ms) recorded when the current phase timer was started
    private long phaseStart;

    // Current timestamp (ms) updated every update() call
    private long now;

    // True once the 3-second timer for the current phase has elapsed
    private boolean timeoutReached;

    // ── Static ────────────────────────────────────────────────────────────

    // URL to open when the user selects "More Games"; loaded from JAR manifest property
    public static String moreGamesUrl;

    // =========================================================================
    // Construction & lifecycle
    // =========================================================================

    SplashScreen()
    {
        // -1 marks a phase timer that has not started yet.
        this.phaseStart = -1L;
        this.timeoutReached = false;
        this.phase = 1;
    }

    protected final void enterState()
    {
        // The value is null when the More-Games property is absent, and MainMenuScreen then
        // hides its last entry.
        moreGamesUrl = GameApp.app.getAppProperty("More-Games");
        this.phase = 1;
        try
        {
            // If loading fails, slot 5 is left as it was.
            GameApp.app.menu.images[5] = Image.createImage(MenuScreen.imagePaths[5]);
        }
        catch (Exception ex)
        {
        }
    }

    protected final void onVisibilityChanged(boolean visible)
    {
    }

    // =========================================================================
    // Per-frame update — phase transitions
    // =========================================================================

    protected final void update()
    {
        if ((this.phase != 1 && this.phase != 2) || GameApp.ready)
        {

        // The first pass stamps the start of the timer.
        if (this.phaseStart == -1L)
            this.phaseStart = System.currentTimeMillis();
        this.now = System.currentTimeMillis();
        // After 3000 ms the start is restamped, so the next phase measures its own 3 s from here.
        if (this.now - this.phaseStart >= 3000L)
        {
            this.phaseStart = System.currentTimeMillis();
            this.timeoutReached = true;
        }
        switch (this.phase)
        {
        case 1:
            if (this.timeoutReached)
            {
                this.phase = 2;
                this.timeoutReached = false;
                GameApp.app.canvas.clearKeys();
                return;
            }
            break;
        case 2:
            if (this.timeoutReached)
            {
                // A saved value of -1 with more than one language leads to the picker. A single
                // language always loads font 0 and leaves loadedLanguage unchanged.
                int savedLang = MenuScreen.loadLanguage();
                if (GameApp.app.font.getAllLabels().length > 1 && savedLang == -1)
                {
                    this.phase = 3;
                    return;
                }
                if (GameApp.app.font.getAllLabels().length == 1)
                    GameApp.app.font.loadFont(0);
                else
                {
                    GameApp.app.font.loadFont(savedLang);
                    MenuScreen.loadedLanguage = savedLang;
                }
                this.phase = 4;
            }
            break;
        case 3:
            break;
        default:
        }
        }
    }

    // =========================================================================
    // Input handling — language choice in phase 3, sound prompt in phase 4
    // which then opens MainMenuScreen
    // =========================================================================

    protected final void onKey(int keyCode)
    {
        int gameAction = 0;
        // -6 and -7 stay as raw codes with game action 0. A lookup exception gives 0, which
        // matches no case.
        if (keyCode != -6 && keyCode != -7)
            try
            {
                gameAction = GameApp.app.canvas.getGameAction(keyCode);
            }
            catch (Exception ex)
            {
                gameAction = 0;
            }
        this.now = System.currentTimeMillis();
        if (this.phase == 4)
        {
            // The sound prompt reacts only to -6, FIRE or -7. -7 turns sound off, and the other
            // two turn it on and start the music.
            if (keyCode != -6 && gameAction != 8 && keyCode != -7)
                return;
            if (keyCode == -7)
                GameApp.app.menu.soundEnabled = false;
            else
            {
                GameApp.app.menu.soundEnabled = true;
                GameApp.app.menu.playMusic((byte) 0, true);
            }
            GameApp.app.screen = new MainMenuScreen();
            this.timeoutReached = false;
            GameApp.app.canvas.clearKeys();
            return;
        }
        if (this.phase == 3)
        {
            switch (gameAction)
            {
            case 1:
                if (MenuScreen.language > 0)
                    MenuScreen.language -= 1;
                break;
            case 6:
                if (MenuScreen.language < GameApp.app.font.getAllLabels().length - 1)
                    MenuScreen.language += 1;
                break;
            case 8:
                // FIRE is treated as -6 so both confirm the language the same way. -7 ends the
                // MIDlet instead.
                keyCode = -6;
            }
            if (keyCode == -6 || keyCode == -7)
                if (keyCode == -6)
                {
                    MenuScreen.saveLanguage();
                    GameApp.app.font.loadFont(MenuScreen.language);
                    MenuScreen.loadedLanguage = MenuScreen.language;
                    this.phase = 4;
                }
                else
                {
                    GameApp.app.notifyDestroyed();
                }
        }
    }

    // =========================================================================
    // Painting — draws the correct background image for each phase
    // =========================================================================

    protected final void paint(Graphics g)
    {
        BitmapFont font = GameApp.app.font;
        if (this.phase == 1)
        {
            g.setColor(3684448);
            g.fillRect(0, 0, 176, 204);
            GameApp.app.menu.drawImage(g, (byte) 5, 0, 0, 20);
        }
        else if (this.phase == 2)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 204);
            GameApp.app.menu.drawImage(g, (byte) 6, 0, 0, 20);
        }
        else if (this.phase == 3)
        {
            MenuScreen.drawLanguagePicker(g, MenuScreen.language, false);
        }
        else if (this.phase == 4)
        {
            GameApp.app.menu.drawImage(g, (byte) 6, 0, 0, 20);
            font.current = 1;
            // The prompt content is set on every paint, right before the box is drawn.
            GameApp.app.menu.setMenu(3, 1, 156);
            GameApp.app.menu.drawMenuBox(g, 84, 83);
        }
    }
}

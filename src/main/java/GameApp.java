import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the shared objects once and starts the canvas on the splash screen.
 */
public final class GameApp extends MIDlet
{
    public static GameApp app;
    public static boolean suspended;
    public static boolean ready;
    public static String separatorText;
    public Screen screen;
    public MenuScreen menu;
    public MainCanvas canvas;
    public BitmapFont font;
    public GameScreen game;
    public GameSaver saver;
    public Random random;

    protected void startApp()
    {
        if (canvas != null)
            return;
        app = this;
        separatorText = getAppProperty("MIDlet-Version");
        random = new Random();
        font = new BitmapFont("/font.bin");
        menu = new MenuScreen();
        canvas = new MainCanvas();
        game = new GameScreen();
        saver = new GameSaver();
        // load() reads into the wheel and the cards, which start() creates.
        game.start(20, (byte) 0);
        saver.load();
        ready = true;
        screen = new SplashScreen();
        canvas.start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.stop();
    }

    public static void exitApp()
    {
        app.destroyApp(true);
        app.notifyDestroyed();
    }
}

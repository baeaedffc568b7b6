import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens that MainCanvas drives. Each call from the canvas is handed on to the
 * screen's own counterpart; a screen may override the outer calls instead.
 */
abstract class Screen
{
    /** Runs once, when the screen becomes current. */
    protected void enterState()
    {
    }

    protected void onVisibilityChanged(boolean hidden)
    {
    }

    protected void update()
    {
    }

    protected void onKey(int keyCode)
    {
    }

    protected void paint(Graphics g)
    {
    }

    protected void visibilityChanged(boolean hidden)
    {
        onVisibilityChanged(hidden);
    }

    public void runFrame()
    {
        update();
    }

    protected void handleKey(int keyCode)
    {
        onKey(keyCode);
    }

    protected void renderGame(Graphics g)
    {
        paint(g);
    }

    protected void drawOverlay(Graphics g)
    {
    }
}

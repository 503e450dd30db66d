/*
 * Hooks the MIDlet lifecycle to the GameCanvas singleton: startApp shows it, pauseApp passes
 * pausing to it, and destroyApp stops its music. The static instance lets quit and openUrl reach
 * the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口 MIDlet
 */
public final class Run extends MIDlet {
    /** 资源目录 */
    public static final String resPath = "/res";
    public static Run instance = null;

    public Run() {
        // quit and openUrl use this handle, so they need the MIDlet to be constructed first.
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again after a pause, so the canvas is created only once.
        if (GameCanvas.instance == null) {
            new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    protected final void pauseApp() {
        GameCanvas.instance.hideNotify();
    }

    protected final void destroyApp(boolean unconditional) {
        // music can be null, so it is checked first.
        if (GameCanvas.instance != null && GameCanvas.instance.music != null) {
            GameCanvas.instance.music.stop();
            GameCanvas.instance.music.release();
        }
    }

    public static void quit() {
        // notifyDestroyed does not call destroyApp, so cleanup runs here first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /** 打开游戏频道 */
    public static void openUrl(String url) {
        try {
            // A failed request is only printed, so the game keeps running.
            instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

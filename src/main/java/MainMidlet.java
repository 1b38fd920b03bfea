/*
 * Shows one MainScreen on the device display at first start, and on destroy or quit resets
 * MainScreen's static state before signalling termination.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    private MainScreen screen = null;
    private Display display = null;
    private boolean started = false;

    public MainMidlet() {
        super();
        display = Display.getDisplay(this);
    }

    public final void startApp() {
        // startApp runs again on resume after pauseApp, so this keeps the existing screen instead
        // of building a new one.
        if (!started) {
            screen = new MainScreen(this);
            display.setCurrent(screen);
            started = true;
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
        MainScreen.resetState();
    }

    public final void quit() {
        // notifyDestroyed does not make the platform call destroyApp, so quit runs the cleanup
        // itself first.
        destroyApp(true);
        notifyDestroyed();

    }
}

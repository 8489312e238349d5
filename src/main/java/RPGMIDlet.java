/*
 * Shows a new RpgCanvas when the MIDlet starts; instance stays set after the first start, so a
 * later startApp creates no second canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RPGMIDlet extends MIDlet {
    public static RPGMIDlet instance;

    protected void startApp() {
        if (instance != null) return;
        instance = this;
        Display.getDisplay(this).setCurrent(new RpgCanvas());
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}

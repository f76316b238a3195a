/*
 * Starts the game canvas and passes the platform's pause and destroy calls to it.
 */
package obranor.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet{
    GameCanvas canvas = null;

    protected void startApp() {
        Displayable current = Display.getDisplay(this).getCurrent();
        // The first start builds, loads and shows the canvas; a later startApp shows the
        // displayable that was current instead.
        if (current == null) {
          canvas = new GameCanvas();
          canvas.loadCoverResources();
          canvas.init(this, 10);
          Display.getDisplay(this).setCurrent(canvas);
        } else {
          Display.getDisplay(this).setCurrent(current);
        }
        if(canvas != null){
            canvas.startRepaintTimer(false);
        }
    }

    protected void pauseApp() {
        // pauseApp and destroyApp need startApp to have created the canvas first.
        canvas.pauseGame();

    }

    protected void destroyApp(boolean unconditional) {
        canvas.onUpdate();
    }
}

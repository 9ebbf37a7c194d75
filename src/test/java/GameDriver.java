import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in the headless emulator and drives it like a player: keys and frames. */
public class GameDriver {
    public interface Condition {
        boolean holds();
    }

    public final GGame game;
    public final GameCanvas canvas;
    public final Image screen;
    final Graphics g;

    public GameDriver() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GGame"});
        game = (GGame) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    public void press(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
    }

    public void frame() {
        canvas.paint(g);
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /** Paints frames until the condition holds; fails after max frames. */
    public void until(Condition c, int max) {
        for (int i = 0; i < max; i++) {
            if (c.holds()) return;
            frame();
        }
        if (!c.holds()) throw new AssertionError("condition not reached in " + max + " frames");
    }
}

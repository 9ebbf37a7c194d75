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
        // the test paints the frames itself, so every run sees the same frames
        canvas.running = false;
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    /** Sound off at the title, then OK on the menu title: the main list. */
    public void toMainList() {
        frame();
        press(canvas.keySoftRight);
        until(() -> canvas.menu != null && canvas.menu.mode == 1, 80);
        press(canvas.keyOk);
        until(() -> canvas.menu.subState == canvas.menu.stateMain, 60);
    }

    /** From the main list, the cursor to `row` and OK. */
    public void openRow(int row) {
        while (canvas.menu.selectedRow != row) press(canvas.keyDown);
        press(canvas.keyOk);
        frame();
    }

    /** Menu row 0: a new game, until the field (screen 102) is up. */
    public BattleEngine newGame() {
        toMainList();
        openRow(0);
        until(() -> canvas.battle != null && canvas.battle.gameFlag == 102, 10);
        return canvas.battle;
    }

    /** Key 0 and fire on the field: the game is saved and the field is back. */
    public void save() {
        press(canvas.key0);
        press(canvas.keyOk);
        until(() -> canvas.battle.gameFlag == 102, 3);
    }

    /** The hero, left at 1 HP, falls to the next blow: back through the menu's title to its list. */
    public void fallToTheMainList() {
        GameState.playerHp[0] = 1;
        until(() -> canvas.screenState == canvas.MENU_STATE, 80);
        press(canvas.keyOk);
        until(() -> canvas.menu.subState == canvas.menu.stateMain, 60);
    }

    /** Menu row 1, save slot `slot` and OK: the continued game's field, or its map's chat. */
    public BattleEngine continueGame(int slot) {
        openRow(1);
        while (canvas.barOffset != slot) press(canvas.keyDown);
        press(canvas.keyOk);
        until(() -> canvas.battle != null && (canvas.battle.gameFlag == 102 || canvas.battle.gameFlag == 201), 5);
        return canvas.battle;
    }

    public void press(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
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

/** Loads the game tables that the field needs from /data. */
public class DataLoader {
    GameCanvas canvas;

    public DataLoader(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void load() {
    }

    public void refresh() {
    }
}

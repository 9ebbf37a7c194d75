import java.util.Vector;

/** Loads the game tables that the field needs from /data, and the hero's images. */
public class DataLoader {
    GameCanvas canvas;
    // the items: id, HP and MP they give back when used, price; name
    static int[][] items = new int[0][];
    static String[] itemNames = new String[0];

    public DataLoader(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** The per-kind table, the frame codes, the offset rows, the items and the hero's frames. */
    public void load() {
        GameState.frameSizes = rows(GameCanvas.parseInts(canvas.readResource("/data/unit_kinds.txt")), 15);
        GameState.frameMap = rows(GameCanvas.parseInts(canvas.readResource("/data/frame_map.txt")), GameState.frameSizes.length)[0];
        GameState.spriteOffsets = rows(GameCanvas.parseInts(canvas.readResource("/data/sprite_offsets.txt")), 18);
        Vector ids = new Vector(), names = new Vector();
        String text = canvas.readRecords("/data/items.txt");
        for (int i = 0; i + 24 <= text.length(); i += 24) {
            String record = text.substring(i, i + 24);
            ids.addElement(GameCanvas.parseInts(record.substring(0, 14)));
            names.addElement(record.substring(14).trim());
        }
        items = new int[ids.size()][];
        itemNames = new String[ids.size()];
        ids.copyInto(items);
        names.copyInto(itemNames);
        for (int i = 0; i < 385; i++) {
            if (i < 245 || i >= 264 && i <= 267 || i == 312 || i == 316 || i == 321 || i == 336 || i == 354 || i == 355 || i == 376) {
                ImageCache.images[i] = ImageCache.loadImage("/img/player/" + i);
            }
        }
    }

    /** The worn items (recordValues 0..7) are the hero's equipment. */
    public void refresh() {
        for (int k = 0; k < 8; k++) GameState.equipment[k] = GameState.recordValues[k];
    }

    static short[][] rows(int[] values, int columns) {
        short[][] out = new short[Math.max(1, values.length / columns)][columns];
        for (int i = 0; i < values.length; i++) out[i / columns][i % columns] = (short) values[i];
        return out;
    }

    /** The row of item `id` in the item table, or -1. */
    static int item(int id) {
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == id) return i;
        }
        return -1;
    }

    static int itemPrice(int id) {
        int i = item(id);
        return i == -1 ? 0 : items[i][3];
    }

    static String itemName(int id) {
        int i = item(id);
        return i == -1 ? "" : itemNames[i];
    }

    /** "x" and the count of inventory entry `index`, or nothing for gear. */
    static String itemCount(int index) {
        if (index < 0 || index >= GameState.recordLists[1].size()) return "";
        int count = ((Integer) GameState.recordLists[1].elementAt(index)).intValue();
        return count < 0 ? "" : "x" + count;
    }
}

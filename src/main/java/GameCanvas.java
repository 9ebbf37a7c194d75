/*
 * A single full-screen MIDP Canvas that drives the game: a background thread repaints about every
 * 80 ms, and paint and key events go to the title, menu or battle screen object that matches
 * screenState. changeState sets screenState and builds the object for it. paint and the key and
 * pointer handlers are synchronized, so input never interleaves with drawing a frame. The class
 * also reads text and number tables from the jar. It keeps options and two save slots in the
 * "options" and "save" record stores, and saveGame and loadGame must write and read the same field
 * order. It also draws the menu widgets with the Graphics saved by the last paint.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The one full-screen Canvas. Its own thread repaints every frame; paint and the key events go to
 * the screen of the current state: TitleScreen, MenuScreen or BattleEngine.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * The logical screen size that every layout here is computed from. For example, changeState
     * centres the 176x208 menu at ((240-176)/2, (320-208)/2) = (32, 56).
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Target frame period: run sleeps whatever part of it the repaint did not use.
     */
    static final int FRAME_MS = 80;

    // states
    public final int INIT_STATE = 0;
    /**
     * screenState starts at -1, which matches no branch, so until changeState is called paint
     * draws only the loading overlay, if it is on.
     */
    public final int MENU_STATE = 3;
    public final int MAIN_GAME = 6;
    public final int EXTRA_STAGE = 7;
    int screenState = -1;

    // raw key codes
    public final int key0 = 48, key1 = 49, key2 = 50, key3 = 51, key4 = 52, key5 = 53, key6 = 54, key8 = 56;
    public final int key7 = 55, key9 = 57;
    /**
     * The handlers accept an arrow key and its digit twin together (2/8 up/down, 4/6 left/right, 5
     * with OK). The digit codes are their ASCII character codes.
     */
    public final int keyUp = -1, keyDown = -2, keyLeft = -3, keyRight = -4;
    public final int keyOk = -5, keySoftLeft = -6, keySoftRight = -7;

    GGame midlet;
    GameState gameState = new GameState();
    DataLoader dataLoader;
    BgmPlayer bgmPlayer;
    TitleScreen title;
    MenuScreen menu;
    BattleEngine battle;
    Unit player;
    Graphics graphics;
    boolean running = true;
    Random random = new Random();

    // sound and options
    int musicLevel = 2;
    /**
     * Set by handleNavigate whenever the music level changes.
     */
    boolean musicChanged;
    /**
     * 1 = on, 0 = off; handleNavigate flips it with 1 - value, and vibrateSetting follows it.
     */
    int vibrateOn = 1;
    int vibrateSetting = 1;
    int pendingKey = 99;
    int language = 0;
    public final int PL_JAV = 1;

    // text
    Font font = Font.getDefaultFont();
    int fontHeight = font.getHeight();
    int lineHeight = font.getHeight();
    int lineGap = 2;
    boolean brightStyle, landscape, compactLayout;
    /**
     * Target of setTextArray slot 0, which always has at least 25 rows.
     */
    String[] lineBuffer1 = blankRows(25);
    /**
     * Target of every other setTextArray slot. Both loadMapNames and the mission pages overwrite
     * it, and drawStageDetail reads it.
     */
    String[] textBuffer = blankRows(1);
    String[] chatLines = new String[0];
    String activeText;
    int pageCount, chatPage;
    /**
     * Row count of each of the 13 mission pages. Its length matches missions and sets the page
     * wrap in handleScroll.
     */
    int[] lineCounts = {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};
    int selectedStage, scrollOffset;

    // loading overlay
    boolean loading;
    /**
     * drawLoading shows a full bar for any step above 9, so this default of 99 draws a full bar.
     */
    int loadingStep = 99;

    // menu images and save slots
    Image[] titleImages;
    Image titleImage;
    Image[] listImages;
    Image[] mapImages;
    Object bigImageCache, smallImageCache;
    int[] crcTable;
    /**
     * Two (world id, map id) pairs, one per save slot; a world id of -1 marks an empty slot.
     */
    int[] saveSlots = {-1, -1, -1, -1};
    String[] slotNames = {"", ""};
    int selectedSlot = -1;
    /**
     * Both are 0 or 1 and toggle with 1 - value: the chosen save slot and the chosen options row.
     */
    int barOffset, menuIndex;
    /**
     * Written by handleScroll (1 = shown as done) and copied into missions by checkMissions.
     */
    int[] missionDone;
    boolean[] missions = new boolean[13];
    boolean hasSave, justLoaded;
    long startTime;
    int hintState = 99;
    // x, y, facing of the hero of a loaded save
    short[] savedHero;

    // battle flags
    boolean paused, wantQuit, wantReset, dirty, restoreSave, debugMode, flagN, firstRun;
    int bossEvent;
    int areaRangeX = 120, areaRangeY = 160;

    /**
     * Starts the frame thread at once. screenState is still -1 here, so frames stay blank until
     * changeState runs.
     */
    public GameCanvas(GGame m) {
        midlet = m;
        setFullScreenMode(true);
        bgmPlayer = new BgmPlayer();
        dataLoader = new DataLoader(this);
        new Thread(this).start();
    }

    /**
     * Each pass times repaint plus serviceRepaints and sleeps for the rest of FRAME_MS, but never
     * less than 5 ms. A frame taking 30 ms sleeps 50; one taking 78 ms gets a wait of 2, raised to
     * 5. An interrupt ends the thread.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Builds the screen of state s; called from paint, so it neither blocks nor repaints. */
    public void changeState(int s) {
        screenState = s;
        if (s == INIT_STATE) {
            title = new TitleScreen(this, 0, 0);
            title.init();
            title.setMode(title.modeTitleMenu);
        } else if (s == MENU_STATE) {
            // Dropping the other screens' references lets their images be collected while the menu
            // is up.
            title = null;
            battle = null;
            // Centres a 176x208 layout; on a 240x320 screen its origin is (32, 56).
            menu = new MenuScreen(this, (screenWidth - 176) / 2, (screenHeight - 208) / 2);
            menu.loadTitleImages();
            menu.setMode(1);
        } else if (s == MAIN_GAME || s == EXTRA_STAGE) {
            menu = null;
            firstRun = false;
            // The state code goes to the engine, so MAIN_GAME and EXTRA_STAGE share this one
            // branch.
            battle = new BattleEngine(this, s, 0);
        }
    }

    protected synchronized void paint(Graphics g) {
        // Kept so the helper draw methods below (fillRectColor, drawTitleBanner, drawSaveSlots and
        // others) can draw; they work only while a paint is running.
        graphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (screenState == INIT_STATE && title != null) {
            title.paint(g);
        } else if (screenState == MENU_STATE && menu != null) {
            menu.paint(g);
        } else if ((screenState == MAIN_GAME || screenState == EXTRA_STAGE) && battle != null) {
            battle.paintScreen(g);
        }
        // Drawn last, so the bar sits over whatever screen is showing.
        if (loading) drawLoading(g);
    }

    protected synchronized void keyPressed(int k) {
        if (screenState == INIT_STATE && title != null) {
            title.onKey(k);
        } else if (screenState == MENU_STATE && menu != null) {
            menu.keyPressed(k);
        } else if ((screenState == MAIN_GAME || screenState == EXTRA_STAGE) && battle != null) {
            battle.handleKeyPressed(k);
        }
    }

    /**
     * Only the battle screen tracks key releases, for its held-direction flags.
     */
    protected synchronized void keyReleased(int k) {
        if ((screenState == MAIN_GAME || screenState == EXTRA_STAGE) && battle != null) {
            battle.handleKeyReleased(k);
        }
    }

    /** A touch on the field marks the tile under it; when the hero stands on it, the tile is used. */
    protected synchronized void pointerPressed(int x, int y) {
        // Snaps the touch to the tile grid relative to the field origin by integer division and
        // multiplication. Java division truncates toward zero, so a touch up to one tile left of
        // or above the origin also maps to 0.
        if ((screenState == MAIN_GAME || screenState == EXTRA_STAGE) && battle != null && battle.origin != null) {
            battle.dragging = true;
            battle.dragOffsetX = (x - battle.origin[0]) / BattleEngine.TILE * BattleEngine.TILE;
            battle.dragOffsetY = (y - battle.origin[1]) / BattleEngine.TILE * BattleEngine.TILE;
            // TILE - 1 makes the marked outline span exactly one tile when drawn with drawRect.
            battle.dragW = battle.dragH = BattleEngine.TILE - 1;
        }
    }

    /**
     * Each time the canvas is shown again, the midlet's pollSound is called.
     */
    protected void showNotify() {
        midlet.pollSound();
    }

    // ---------------------------------------------------------------- sound

    public void playEvent(boolean loop, int track, int level) {
        // The volume is set before play, so the track starts at the chosen level.
        bgmPlayer.setVolume(level);
        bgmPlayer.play(loop, track, level);
    }

    public void stopMusic() {
        bgmPlayer.stop();
    }

    // ---------------------------------------------------------------- helpers

    /** v + 1, back to 0 past max (max inclusive). */
    public int wrapIncrement(int v, int max) {
        // With max 12: v = 12 gives 0, v = 5 gives 6.
        return v >= max ? 0 : v + 1;
    }

    /** v - 1, round to max below 0 (max inclusive). */
    public int wrapDecrement(int v, int max) {
        // With max 12: v = 0 gives 12, v = 7 gives 6.
        return v <= 0 ? max : v - 1;
    }

    /** A value in 0..n-1. */
    public int randomInt(int n) {
        // nextInt() % n lies in -(n-1)..n-1, and abs folds it into 0..n-1. For example, nextInt -7
        // with n = 5 gives -2, then 2. A non-positive n returns 0.
        return n <= 0 ? 0 : Math.abs(random.nextInt() % n);
    }

    public void fillRectColor(int color, int x, int y, int w, int h) {
        // Uses the Graphics of the current paint, so call this only from paint code.
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /** Loads path + ".png"; a missing file gives null. */
    public Image loadImage(String path) {
        return ImageCache.loadImage(path);
    }

    static String[] blankRows(int n) {
        // Rows start as "" instead of null, so callers can trim or draw any row without a check.
        String[] rows = new String[n];
        for (int i = 0; i < n; i++) rows[i] = "";
        return rows;
    }

    // ---------------------------------------------------------------- data files

    /** The whole text of a resource (UTF-8); "" when it is missing. */
    String readResource(String path) {
        try {
            // getResourceAsStream gives null for a missing file. The read then throws, and the
            // catch turns that into "".
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) out.write(b);
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            System.out.println("read:" + path + " don't exist!");
            return "";
        }
    }

    /** The text of a file of fixed-width records, its line breaks removed so the records follow on. */
    String readRecords(String path) {
        String text = readResource(path);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Without the line breaks, record k of width w starts at character k*w. The
            // 24-character item records in DataLoader depend on this.
            if (c != '\r' && c != '\n') sb.append(c);
        }
        return sb.toString();
    }

    /** The text from record index (of length characters) to the end of the file. */
    public String readTextLine(String path, int index, int length) {
        String text = readRecords(path);
        // For example, index 3 with length 15 starts at character 45. The rest of the file is
        // returned, and callers cut it to one record.
        int start = index * length;
        return start < text.length() ? text.substring(start) : "";
    }

    /** Cuts text into rows of charsPerLine characters; slot 0 fills lineBuffer1, slot 3 textBuffer. */
    public void setTextArray(String text, int charsPerLine, int lines, int slot) {
        // At least `lines` rows, else enough to hold the text. For 45 characters at 20 per row
        // with lines = 1, that is 3 rows (the last one 5 characters). Slot 0 is padded to 25 rows.
        int count = Math.max(lines, (text.length() + charsPerLine - 1) / charsPerLine);
        String[] rows = blankRows(slot == 0 ? Math.max(25, count) : count);
        for (int i = 0; i * charsPerLine < text.length(); i++) {
            rows[i] = text.substring(i * charsPerLine, Math.min(text.length(), (i + 1) * charsPerLine));
        }
        // Any slot other than 0 (not only 3) replaces textBuffer.
        if (slot == 0) lineBuffer1 = rows;
        else textBuffer = rows;
    }

    /** The integers of row `row` (columns values a row); missing values are 0. */
    public int[] readIntArray(String path, int columns, int row) {
        // The whole file is read and parsed on each call. Values past the end stay 0.
        int[] all = parseInts(readResource(path));
        int[] out = new int[columns];
        for (int i = 0; i < columns && row * columns + i < all.length; i++) out[i] = all[row * columns + i];
        return out;
    }

    public short[] readShortArray(String path, int columns, int row) {
        int[] values = readIntArray(path, columns, row);
        short[] out = new short[columns];
        // The cast keeps only the low 16 bits of values outside the short range.
        for (int i = 0; i < columns; i++) out[i] = (short) values[i];
        return out;
    }

    /**
     * Any non-digit separates numbers, and '-' counts as a sign only when a digit follows it
     * directly. For "a-12,3--4": 'a' is skipped, "-12" is read, ',' is skipped, "3" is read, the
     * first '-' is skipped (a '-' follows it), and "-4" is read, giving [-12, 3, -4].
     */
    static int[] parseInts(String text) {
        Vector v = new Vector();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            boolean neg = c == '-' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1));
            if (Character.isDigit(c) || neg) {
                int j = i + 1;
                while (j < text.length() && Character.isDigit(text.charAt(j))) j++;
                v.addElement(new Integer(Integer.parseInt(text.substring(i, j))));
                i = j;
            } else {
                i++;
            }
        }
        int[] out = new int[v.size()];
        for (int k = 0; k < out.length; k++) out[k] = ((Integer) v.elementAt(k)).intValue();
        return out;
    }

    /** Record index (length characters) of path, wrapped to the screen into chatLines, two a page. */
    public void showChatText(int index, String path, int length) {
        String text = readTextLine(path, index, length);
        // Cut to one record, since readTextLine returns the rest of the file, and trimmed of its
        // padding.
        activeText = text.substring(0, Math.min(length, text.length())).trim();
        Vector rows = new Vector();
        StringBuffer row = new StringBuffer();
        for (int i = 0; i < activeText.length(); i++) {
            char c = activeText.charAt(i);
            // Greedy wrap by pixel width: a row closes when the next character would pass
            // screenWidth - 20 (220 px at width 240), and that character starts the next row.
            if (font.stringWidth(row.toString() + c) > screenWidth - 20) {
                rows.addElement(row.toString());
                row = new StringBuffer();
            }
            row.append(c);
        }
        if (row.length() > 0) rows.addElement(row.toString());
        chatLines = new String[rows.size()];
        rows.copyInto(chatLines);
        // Two lines per page, rounded up: 5 lines give 3 pages, 0 lines give 0.
        pageCount = (chatLines.length + 1) / 2;
        chatPage = 0;
    }

    // ---------------------------------------------------------------- loading overlay

    public void showLoading() {
        loading = true;
        loadingStep = 0;
    }

    public void hideLoading() {
        loading = false;
    }

    /** Only records the step: the loads run inside one paint. */
    public void setLoadingStep(int step) {
        loadingStep = step;
    }

    void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, screenHeight / 2 - 20, screenWidth, 40);
        g.setColor(0xFFFFFF);
        // Steps 0..9 map to 0..200 px, so step 3 gives 66 px.
        int w = loadingStep > 9 ? 200 : loadingStep * 200 / 9;
        // The frame runs from x 19 to 220, one pixel outside the 200 px fill that starts at x 20.
        g.drawRect(19, screenHeight / 2 - 5, 201, 10);
        g.fillRect(20, screenHeight / 2 - 4, w, 9);
    }

    // ---------------------------------------------------------------- menu resources

    public void loadTitleImages() {
        titleImages = new Image[6];
        // Loads m_16 to m_21.
        for (int i = 0; i < 6; i++) titleImages[i] = loadImage("/img/title/m_" + (16 + i));
        titleImage = loadImage("/img/title/back");
    }

    public void unloadTitleImages() {
        titleImages = null;
        titleImage = null;
    }

    /** The names of the maps the two save slots stand on. */
    public void loadMapNames() {
        // The slot's world id picks the folder and its map id picks a 15-character name record.
        // For world 2, map 4 that is /data/map/a2/map_name.txt from character 60. It goes through
        // setTextArray slot 3, so it replaces textBuffer.
        for (int k = 0; k < 2; k++) {
            slotNames[k] = "";
            if (saveSlots[k * 2] != -1) {
                setTextArray(readTextLine("/data/map/a" + saveSlots[k * 2] + "/map_name.txt", saveSlots[k * 2 + 1], 15), 15, 1, 3);
                slotNames[k] = textBuffer[0].trim();
            }
        }
    }

    public void loadListImages() {
        listImages = new Image[] {loadImage("/img/title/m_14"), loadImage("/img/title/m_15")};
    }

    public void unloadListImages() {
        listImages = null;
    }

    public void loadMapImages() {
        mapImages = new Image[] {loadImage("/img/title/m_14"), loadImage("/img/title/m_15")};
    }

    public void unloadMapImages() {
        mapImages = null;
    }

    public void loadGameResources() {
        // Only resets GameState; it loads no files.
        GameState.reset();
    }

    public void drawTitleBanner(Image caption, int x, int y, int w, int h) {
        // Alpha 0x80 blends black about half over the background before the frame is drawn.
        BaseScreen.fillTranslucentRect(graphics, 0x80000000, x, y, w, h);
        graphics.setColor(0x6D6241);
        graphics.drawRect(x, y, w - 1, h - 1);
        if (caption != null) graphics.drawImage(caption, screenWidth / 2, y + 3, Graphics.HCENTER | Graphics.TOP);
    }

    /** The two save slots, the chosen one (bar) framed and between the two arrows. */
    public void drawSaveSlots(Image left, Image right, int y, int mode, int bar) {
        for (int k = 0; k < 2; k++) {
            // Rows sit at y + 40 and y + 80, each 28 px high. Frames span x 40 to screenWidth -
            // 41, leaving a 40 px margin on both sides.
            int rowY = y + 40 + k * 40;
            graphics.setColor(k == bar ? 0xFCF4C4 : 0x6D6241);
            graphics.drawRect(40, rowY, screenWidth - 81, 28);
            // An empty slot shows a fixed label instead of a map name.
            String name = saveSlots[k * 2] == -1 ? "\u7a7a" : slotNames[k];
            graphics.drawString((k + 1) + ". " + name, screenWidth / 2, rowY + 6, Graphics.HCENTER | Graphics.TOP);
            if (k == bar) {
                if (left != null) graphics.drawImage(left, 30, rowY + 14, Graphics.RIGHT | Graphics.VCENTER);
                if (right != null) graphics.drawImage(right, screenWidth - 30, rowY + 14, Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }

    /** The rows of the current mission page from scrollOffset, its number and whether it is done. */
    public void drawStageDetail(int y) {
        graphics.setColor(0xFCF4C4);
        // A 1-based page number over the page count, so selectedStage 0 shows "1/13", plus a
        // marker when that mission is done.
        String head = (selectedStage + 1) + "/" + lineCounts.length + (missions[selectedStage] ? "  \u5b8c\u6210" : "");
        graphics.drawString(head, screenWidth / 2, y + 22, Graphics.HCENTER | Graphics.TOP);
        // A window of at most seven rows from scrollOffset, cut short at the end of textBuffer.
        for (int i = 0; i < 7 && scrollOffset + i < textBuffer.length; i++) {
            graphics.drawString(textBuffer[scrollOffset + i].trim(), screenWidth / 2, y + 24 + (i + 1) * fontHeight, Graphics.HCENTER | Graphics.TOP);
        }
        // Only the first image is checked before both are drawn.
        if (listImages != null && listImages[0] != null) {
            graphics.drawImage(listImages[0], 20, y + 22, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(listImages[1], screenWidth - 20, y + 22, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /** The options: music level (0 = off) and vibration, arrows on the chosen one. */
    public void drawOptionArrows(Image left, Image right, int y) {
        // The music level is shown as its number (0..4), and vibration as one of two labels.
        String[] rows = {"\u97f3\u4e50 " + musicLevel, "\u632f\u52a8 " + (vibrateOn >= 1 ? "\u5f00" : "\u5173")};
        for (int i = 0; i < 2; i++) {
            int rowY = y + 40 + i * 30;
            graphics.setColor(i == menuIndex ? 0xFCF4C4 : 0x6D6241);
            graphics.drawString(rows[i], screenWidth / 2, rowY, Graphics.HCENTER | Graphics.TOP);
            if (i == menuIndex) {
                if (left != null) graphics.drawImage(left, 60, rowY, Graphics.LEFT | Graphics.TOP);
                if (right != null) graphics.drawImage(right, screenWidth - 60, rowY, Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    public void drawButton(int x, int y, int w, int h, int style) {
        graphics.setColor(style == 2 ? 0x202040 : 0);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /** The save-slot chooser: up/down move the bar, OK on a used slot continues that game. */
    public void handleSelect(int key, int mode) {
        if (key == keyUp || key == key2 || key == keyDown || key == key8) {
            // With only two slots, up and down both toggle between them.
            barOffset = 1 - barOffset;
        } else if ((key == keyOk || key == key5) && saveSlots[barOffset * 2] != -1) {
            selectedSlot = barOffset;
            // Only a successful load goes on. The battle engine is built first; then the tables
            // are loaded and the worn items are copied into the equipment.
            if (loadGame(selectedSlot)) {
                restoreSave = true;
                showLoading();
                changeState(MAIN_GAME);
                dataLoader.load();
                dataLoader.refresh();
            }
        }
    }

    /** Up/down scroll the mission page; left/right turn to another page and read it. */
    public void handleScroll(int key) {
        int rows = lineCounts[selectedStage];
        if (key == keyUp || key == key2) {
            if (scrollOffset > 0) scrollOffset--;
        } else if (key == keyDown || key == key8) {
            // Scrolling stops when the last seven rows are shown: a 9-row page allows offsets
            // 0..2. A page shorter than seven rows does not scroll.
            if (scrollOffset < rows - 7) scrollOffset++;
        } else if (key == keyLeft || key == key4 || key == keyRight || key == key6) {
            int last = lineCounts.length - 1;
            // Wraps across pages 0..lineCounts.length - 1.
            selectedStage = key == keyLeft || key == key4 ? wrapDecrement(selectedStage, last) : wrapIncrement(selectedStage, last);
            scrollOffset = 0;
            // A page is lineCounts[n] rows of 20 characters read from the start of method_<n>.txt.
            // For 9 rows that is 180 characters, cut into 9 rows.
            setTextArray(readTextLine("/data/method_" + selectedStage + ".txt", 0, lineCounts[selectedStage] * 20), 20, lineCounts[selectedStage], 3);
        }
        // A page already marked done is flagged in missionDone, which checkMissions copies back.
        if (missionDone != null && missions[selectedStage]) missionDone[selectedStage] = 1;
    }

    /** Options: up/down choose the row, left/right change the music level or vibration. */
    public void handleNavigate(int key) {
        boolean left = key == keyLeft || key == key4;
        if (key == keyUp || key == key2 || key == keyDown || key == key8) {
            // Up and down switch between the two option rows.
            menuIndex = 1 - menuIndex;
        } else if ((left || key == keyRight || key == key6) && menuIndex == 0) {
            // Clamped to 0..4. Level 0 stops the music, and raising it again only sets
            // musicChanged here.
            musicLevel = left ? Math.max(0, musicLevel - 1) : Math.min(4, musicLevel + 1);
            musicChanged = true;
            if (musicLevel == 0) stopMusic();
        } else if (left || key == keyRight || key == key6) {
            // Either left or right toggles vibration on the second row.
            vibrateOn = 1 - vibrateOn;
            vibrateSetting = vibrateOn;
        }
    }

    /** Keeps the missions seen done on the mission pages. */
    public void checkMissions() {
        // Copies each page marked 1 into missions, then stores the options.
        for (int i = 0; i < missionDone.length; i++) {
            if (missionDone[i] == 1) missions[i] = true;
        }
        saveOptions();
    }

    public void completeMission(int id) {
        // The store is written only when the mission is newly done.
        if (!missions[id]) {
            missions[id] = true;
            saveOptions();
        }
    }

    public void updateMenuHint() {
        hintState = 99;
    }

    // ---------------------------------------------------------------- record store

    /** Reads the options (music level, vibration) and the save summary. */
    public void loadOptions() {
        try {
            DataInputStream in;
            RecordStore rs = RecordStore.openRecordStore("options", true);
            // Record 1 holds two ints (music level, vibration) and then one boolean per mission,
            // in the order saveOptions writes them.
            if (rs.getNumRecords() > 0) {
                in = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
                musicLevel = in.readInt();
                vibrateOn = in.readInt();
                vibrateSetting = vibrateOn;
                for (int i = 0; i < missions.length; i++) missions[i] = in.readBoolean();
            }
            rs.closeRecordStore();
            rs = RecordStore.openRecordStore("save", true);
            for (int k = 0; k < 2; k++) {
                // Both slots start empty, so a missing or empty record leaves the slot at -1.
                saveSlots[k * 2] = saveSlots[k * 2 + 1] = -1;
                if (k < rs.getNumRecords()) {
                    byte[] data = rs.getRecord(k + 1);
                    if (data != null && data.length > 0) {
                        in = new DataInputStream(new java.io.ByteArrayInputStream(data));
                        // Only the first two ints of a save (world id, map id) are read, as the
                        // slot summary.
                        saveSlots[k * 2] = in.readInt();
                        saveSlots[k * 2 + 1] = in.readInt();
                    }
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // After a failure, any values already read stay in place.
            e.printStackTrace();
        }
    }

    public void saveOptions() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(musicLevel);
            out.writeInt(vibrateOn);
            for (int i = 0; i < missions.length; i++) out.writeBoolean(missions[i]);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("options", true);
            // Record 1 is replaced when it exists and created otherwise.
            if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes the game (map, hero, his stats and belongings, the story) into save slot `slot`. */
    public void saveGame(int slot, int x, int y, int facing) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: world id and map id; x, y and facing as shorts; nine int tables; two MP
            // shorts; gold; points; the entry count; four ints per entry; and the boss flag.
            // loadGame reads this exact order.
            out.writeInt(GameState.worldId);
            out.writeInt(GameState.mapId);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(facing);
            int[][] tables = {GameState.playerStats, GameState.baseStats, GameState.playerHp, GameState.skillLevels[0],
                GameState.recordValues, GameState.shortcutSlots[0], GameState.shortcutSlots[1], GameState.storyStep, GameState.equipment};
            for (int t = 0; t < tables.length; t++) {
                // The table lengths are not written, so loadGame's arrays must have the same
                // lengths when it reads them back.
                for (int i = 0; i < tables[t].length; i++) out.writeInt(tables[t][i]);
            }
            out.writeShort(GameState.mp[0]);
            out.writeShort(GameState.mp[1]);
            out.writeInt(GameState.gold);
            out.writeInt(GameState.points);
            out.writeInt(GameState.recordLists[0].size());
            // The count comes from recordLists[0], and each entry writes one value from each of
            // lists 0..3, so the four lists must be the same length.
            for (int i = 0; i < GameState.recordLists[0].size(); i++) {
                for (int t = 0; t < 4; t++) out.writeInt(((Integer) GameState.recordLists[t].elementAt(i)).intValue());
            }
            out.writeBoolean(GameState.bossBeaten);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            while (rs.getNumRecords() < 2) rs.addRecord(new byte[0], 0, 0);
            rs.setRecord(slot + 1, data, 0, data.length);
            rs.closeRecordStore();
            // The summary is updated only after the write; an exception before this line leaves it
            // as it was.
            saveSlots[slot * 2] = GameState.worldId;
            saveSlots[slot * 2 + 1] = GameState.mapId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads save slot `slot` back into GameState; the hero's place waits in savedHero. */
    public boolean loadGame(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // An empty slot record has no data, so the reads below fail and the method returns
            // false.
            byte[] data = rs.getRecord(slot + 1);
            rs.closeRecordStore();
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            // The reset empties recordLists before entries are appended. A failure partway leaves
            // GameState partly filled.
            GameState.reset();
            GameState.worldId = in.readInt();
            GameState.mapId = in.readInt();
            // Hero x, y and facing, kept here for the battle screen instead of going into
            // GameState.
            savedHero = new short[] {in.readShort(), in.readShort(), in.readShort()};
            int[][] tables = {GameState.playerStats, GameState.baseStats, GameState.playerHp, GameState.skillLevels[0],
                GameState.recordValues, GameState.shortcutSlots[0], GameState.shortcutSlots[1], GameState.storyStep, GameState.equipment};
            for (int t = 0; t < tables.length; t++) {
                for (int i = 0; i < tables[t].length; i++) tables[t][i] = in.readInt();
            }
            GameState.mp[0] = in.readShort();
            GameState.mp[1] = in.readShort();
            GameState.gold = in.readInt();
            GameState.points = in.readInt();
            int items = in.readInt();
            for (int i = 0; i < items; i++) {
                for (int t = 0; t < 4; t++) GameState.recordLists[t].addElement(new Integer(in.readInt()));
            }
            GameState.bossBeaten = in.readBoolean();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ---------------------------------------------------------------- CRC

    public void initCrcTable() {
        // Builds the 256-entry lookup table of the reflected CRC-32 with polynomial 0xEDB88320.
        // Each entry is byte n after eight shift-and-conditional-xor steps.
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            crcTable[n] = c;
        }
    }

    public void releaseCrcTable() {
        crcTable = null;
    }
}

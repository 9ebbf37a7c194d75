import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The base of BattleEngine: the canvas, the current Graphics and the screen/step codes. */
public class BaseScreen {
    GameCanvas canvas;
    Graphics graphics;
    int screenId;
    int stageKind;

    // screen code (set by setScreen) and the view code (set by setView)
    int gameFlag = 101;
    int viewCode;
    // queued step (999 = none) and whether keys are taken
    int battleState = 999;
    int battleStep = 999;
    boolean inputReady;

    GameState gs = new GameState();
    Unit[] chars = {new Unit()};

    // keys: the one saved for a queued step, held directions (up, left, down, right)
    int savedKey;
    boolean[] pressed = new boolean[4];
    // chat script id, the record of a chat text and the chat shown on screen 159
    int scriptId;
    int chatSlot, stageChat;
    int alertLine, chatLine;
    Image[] chatPortraits;
    int playerEffect = -1, enemyEffect = -1;
    // the step, screen and view queued by step 149; the overlay to clear; the step after a fade
    int queuedScreen = 999, queuedView, queuedState = 999;
    int overlayState;
    int fadeTarget = 999;
    int textOffset;
    // skill shop (screen 8) and its confirm box (157)
    int cursor, count;
    int[] costTable;
    int confirmChoice;
    int[] shopItems;
    String[] shopLabels;
    // shortcut keys and skills
    int skillPage;
    int baseCost, skillCost;
    boolean skillLocked;
    int warningTimer = 99;
    int currentMusic = -1;
    boolean firstLoadDone;
    int focusIndex, hoverIndex = -1, cursorIndex;
    int hintTimer = 99;
    // entry lists (161, 162)
    int[] entries;
    int entryCursor, entryScroll;
    int rowCursor, cursorMax;
    int[] resultParams = new int[10];
    Image[] menuImages;
    Image titleImage;
    Image[] commonImages;
    // world map (140)
    int worldIndex, mapIndex, mapCursor, mapCode;
    int[] worldMapData;
    int exitFlag;
    // map origin, camera and the event squares
    int[] cameraOrigin = new int[2];
    int[] scrollBounds = new int[4];
    int[] boxOrigin = new int[2];
    int[] boxOffset = {-1, -1};
    int[] anchorPos = new int[2];
    int[] origin = new int[2];
    int[] tapRect = {-1, -1};
    int[] touchCell = {-1, -1};
    int tapState = 999;
    boolean dragging;
    int dragOffsetX, dragOffsetY, dragW, dragH, pointerX, pointerY;
    // scratch values of the target scan and the fights
    int playerX, playerY, otherX, otherY, unitX, unitY, spriteHalf;
    boolean hasTarget, stillWalking;
    int pendingAction = 99;
    int damage, range, attackPower, roll;
    int bossKind;
    int turnStep, turnIndex, turnCount;
    boolean vibratePending;
    // timers
    int eventDelay = 99, titleTimer = 99, effectTimer = 99, hudTimer = 99;
    int[] titleText = {-1, -1};
    int stepCount, stepLimit, phaseTick, phaseTickLimit;
    int endDelay = 99;
    int startIndex = -1;
    int targetIndex = -1;
    // unit drawing
    int[] order;
    int current, poseIndex, spriteIndex, spriteCol, halfW, halfH, screenX, screenY;
    int tickCount = 99, frameTick;
    Image[] images;
    Image[] unitImages;
    Image[] dustImages;
    Image[] markImages;
    Image[] effectImages;
    Image shadowImage, bagImage, wideShadowImage;
    int effectCount;
    int enemyId;
    boolean flash;
    int offsetX, offsetY;
    // damage numbers, selection arrow, drop panel and skill gauge
    Image[] digitImages;
    int damageFrames = 6;
    int damageX, damageY;
    int[] digits = new int[5];
    Image[] arrowImages;
    int arrowFrame = -1;
    int dropPanelTick = 99;
    int dropLineCount;
    int[] dropItemCount = {-1, -1};
    int skillGaugeTick = 99;
    int[] skillCounter = {-1, -1};
    String skillName = "";
    int textBaseY;

    /** Queues a step for handlePendingState and switches input on or off. */
    public void setStep(int step, boolean inputOn) {
        battleState = step;
        inputReady = inputOn;
    }

    /** A new screen; its box timer (eventDelay, counted by updateTimers) starts again. */
    public void setScreen(int screen) {
        gameFlag = screen;
        eventDelay = 0;
    }

    public void setView(int view) {
        viewCode = view;
    }

    /** A w x h rectangle of one ARGB colour, blended over what is there. */
    public static void fillTranslucentRect(Graphics g, int argb, int x, int y, int w, int h) {
        // kept inside the clip: the emulator's drawRGB does not clip
        int x2 = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int y2 = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = x2 - x;
        h = y2 - y;
        if (w <= 0 || h <= 0) return;
        int[] row = new int[w];
        for (int i = 0; i < w; i++) row[i] = argb;
        for (int j = 0; j < h; j++) g.drawRGB(row, 0, w, x, y + j, w, 1, true);
    }

    public void fillTranslucentRect(int rgb, int alpha, int x, int y, int w, int h) {
        fillTranslucentRect(graphics, (alpha << 24) | (rgb & 0xFFFFFF), x, y, w, h);
    }
}

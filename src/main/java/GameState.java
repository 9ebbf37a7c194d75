import java.util.Vector;

/**
 * The shared game state. Every field is static: the screens read them as GameState.x or through
 * the one instance that the canvas holds (gs.x).
 */
public class GameState {

    // skill 0..11 being cast, and the basic-attack class 0..2
    public static int activeSkill;
    public static int mode;
    // [0][n]: level of skill n, 1 = base level
    public static int[][] skillLevels = new int[1][12];
    // [0] aimed unit, [1] first ready enemy; -1 none
    public static short[] selected = {-1, -1};
    public static int lootUnit = -1;
    // [0] update bound, [1] scan/draw bound
    public static short[] unitCounts;
    // slots of a multi-target skill
    public static int targetCount;
    public static int[] slotFrames = new int[16];
    public static int[] flags = new int[16];
    public static int[] hitLimits = new int[4];
    public static int slotIndex = 1;
    public static int spriteBase;
    // this game's boss is beaten (saved with the game)
    public static boolean bossBeaten;
    public static boolean pendingSave, skillReady, resumeFlag, eventFlag, battleFlag, alertFlag, tapTriggered;
    // [0][s]: -1 empty, <20 skill, 20..39 skill slot, >=40 item id; [1][s]: inventory index
    public static int[][] shortcutSlots = new int[2][8];
    // [k] item worn in slot k, [k+8] its inventory index
    public static int[] recordValues = new int[16];
    // inventory: item id, count (-1 gear), worn flag, spare
    public static Vector[] recordLists = {new Vector(), new Vector(), new Vector(), new Vector()};
    public static int recordSlot, recordCount;
    // [0] attack, [2] defence; bonuses at +6
    public static int[] playerStats = new int[12];
    public static int[] baseStats = new int[6];
    public static int[] statBonus;
    public static int[] playerHp = new int[2];
    public static short[] mp = new short[2];
    public static int gold, points;
    public static int[] storyStep = new int[1];
    public static int worldId, mapId;
    public static int tutorialStage;
    public static int[] cooldowns = new int[4];
    public static int chatUnit;
    public static String[] speakerNames = {""};
    public static int[] equipment = new int[8];
    // per-kind table: 0,1 frames; 3 y anchor; 5 range class; 6,7 w,h; 8 width; 9 top
    public static short[][] frameSizes;
    public static short[] frameMap;
    public static short[][] spriteOffsets;
    public static int introFlag, introTicks;

    /** Puts every table back to a new game. */
    public static void reset() {
        activeSkill = mode = 0;
        // skills 0 and 3 are known from the start, on the shortcut keys 7 and 9; level 0 is not learnt
        skillLevels = new int[1][12];
        skillLevels[0][0] = skillLevels[0][3] = 1;
        selected = new short[] {-1, -1};
        lootUnit = -1;
        shortcutSlots = new int[2][8];
        for (int i = 0; i < 8; i++) shortcutSlots[0][i] = shortcutSlots[1][i] = -1;
        shortcutSlots[0][2] = 0;
        shortcutSlots[0][3] = 3;
        recordValues = new int[16];
        for (int i = 0; i < 16; i++) recordValues[i] = -1;
        recordLists = new Vector[] {new Vector(), new Vector(), new Vector(), new Vector()};
        playerStats = new int[] {20, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        baseStats = new int[] {20, 0, 10, 0, 0, 0};
        statBonus = null;
        playerHp = new int[] {200, 200};
        // enough for every skill's base cost (skill 11: 720)
        mp = new short[] {720, 720};
        gold = points = 0;
        storyStep = new int[1];
        worldId = 1;
        mapId = 0;
        tutorialStage = 0;
        cooldowns = new int[4];
        equipment = new int[8];
        bossBeaten = pendingSave = skillReady = resumeFlag = eventFlag = battleFlag = alertFlag = tapTriggered = false;
    }
}

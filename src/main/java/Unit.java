import javax.microedition.lcdui.Image;

/** One unit on the field: unit 0 is the hero, the others enemies and talking characters. */
public class Unit {
    // 0 alive, 1 dying, 2 dead with loot, 3 looted
    public short lifeState;
    // 1001 idle, 1002 walk, 1005 attack, 1006 skill
    public short state = 1001;
    public short frame;
    public short actionTarget;
    // 0 left, 1 down, 2 right, 3 up
    public short facing = 1;
    public short[] pos = new short[2];
    public boolean active = true;
    public boolean visible;
    // [1] attack, [2] defence, [3] HP; null for a talking character
    public int[] stats;
    public short offset;
    public short cooldown;
    // status from a skill, -1 none; its two timers (999 none)
    public short status = -1;
    public short stunDuration = 999;
    public short statusDuration = 999;
    public short buffTimer = -1;
    public short buffDuration = 999;
    public short spriteId;
    public short kindIndex;
    public short variant;
    public short lane;
    public short deathTick = 99;
    public short animTimer;
    public short moveStep = 9;
    public short slotA = 999;
    public short slotB = 999;
    public short kind2 = 999;
    public short[] queue = new short[2];
    public boolean queued;
    // null marks a talking character
    public Image image;
    public short hold = -1;
    public short entryList = -1;
    public short chatId = -1;
    public short entryCount = -1;
    public int[] dropItem;
    public String[] dropItemStr;
    public short lootStage = -1;
    public short lootCount = -1;
    public short respawn;
    public short[] damageTimers = {99, 99, 99};
    public int[] damageValues = new int[3];
}

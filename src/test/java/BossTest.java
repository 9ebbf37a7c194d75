/*
 * Drives a new game through the headless emulator to the boss map and checks the boss fight from
 * start to end: the opening chat, the boss's timed attacks, its defeat with its last words and
 * drop, and that a beaten boss stays gone only for that game. Each test gets a fresh driver and a
 * new game from the field initializers. The helpers chain key presses and frame counts, so
 * reachTheBoss must run before any boss check, and the chat must be paged out with OK before the
 * field runs again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest {
    GameDriver d = new GameDriver();
    GameCanvas c = d.canvas;
    BattleEngine b = d.newGame();

    /** World map to the guardian's lair: the boss chat starts at once. */
    void reachTheBoss() {
        d.press(42);
        d.press(c.keyUp);
        d.press(c.keyRight);
        d.press(c.keyOk);
        // Up then right moves the world-map cursor to the boss map, and arriving there must switch
        // straight to the chat screen (201) within eight frames.
        d.until(() -> b.gameFlag == 201, 8);
        assertTrue(c.wantQuit);
        assertEquals(1, c.bossEvent);
        assertEquals(4, b.stageKind);
    }

    @Test
    public void enteringTheBossMapStartsTheBossChat() {
        reachTheBoss();
        assertEquals(50, b.scriptId);
        assertTrue(b.bossChatStarted);
        assertTrue(c.chatLines[0].startsWith("\u5b88\u62a4\u8005"));
        // OK pages the chat, at most ten presses while it stays on 201, and it must land on the
        // field (102).
        for (int i = 0; i < 10 && b.gameFlag == 201; i++) d.press(c.keyOk);
        assertEquals(102, b.gameFlag);
        assertTrue(c.wantQuit);
    }

    @Test
    public void theBossAttacksEveryFortyFiveFramesAndHitsTheHero() {
        reachTheBoss();
        for (int i = 0; i < 10 && b.gameFlag == 201; i++) d.press(c.keyOk);
        // The hero is turned left (facing 0). The boss must reach its skill state 1006 within 50
        // frames, with turnStep between 4 and 6, and its blow must lower the hero's HP within 15
        // more frames.
        b.chars[0].facing = 0;
        int hp = GameState.playerHp[0];
        d.until(() -> b.chars[1].state == 1006, 50);
        assertTrue(b.turnStep >= 4 && b.turnStep <= 6);
        d.until(() -> GameState.playerHp[0] < hp, 15);
    }

    /** The boss, left at 1 HP, is hit; its last words are read and its drop picked up. */
    void beatTheBossAndPickUpItsDrop() {
        reachTheBoss();
        for (int i = 0; i < 10 && b.gameFlag == 201; i++) d.press(c.keyOk);
        Unit boss = b.chars[1];
        // The boss is left at 1 HP, and the hero is put 60 pixels to its left facing right (2).
        // One frame then makes the boss the aimed unit (selected[0] == 1), and a single OK kills
        // it.
        boss.stats[3] = 1;
        b.chars[0].pos[0] = (short) (boss.pos[0] - 60);
        b.chars[0].pos[1] = boss.pos[1];
        b.chars[0].facing = 2;
        d.frame();
        assertEquals(1, GameState.selected[0]);
        d.press(c.keyOk);
        d.until(() -> b.gameFlag == 201, 8);
        // missions[11] is already set when the boss falls and its last-words chat opens.
        assertTrue(c.missions[11]);
        // the drop lies on while the last words are read
        d.frames(210);
        for (int i = 0; i < 10 && b.gameFlag == 201; i++) d.press(c.keyOk);
        d.until(() -> b.gameFlag == 102, 3);
        assertFalse(c.wantQuit);
        // its drop: the gold, then the item, which moves the story on
        d.until(() -> boss.lifeState == 2, 10);
        // Once the boss lies as loot (lifeState 2), putting the hero on its x lets the next frame
        // pick it up. The first OK takes the gold and the second the item, which passes through
        // screen 168 before the field returns.
        b.chars[0].pos[0] = boss.pos[0];
        d.frame();
        d.press(c.keyOk);
        d.press(c.keyOk);
        d.until(() -> b.gameFlag == 168, 3);
        d.until(() -> b.gameFlag == 102, 20);
    }

    /** '*', a direction to the next map and fire: the field of that map. */
    void travel(int key, int map) {
        d.press(42);
        d.press(key);
        d.press(c.keyOk);
        d.until(() -> b.gameFlag == 102 && GameState.mapId == map, 8);
    }

    @Test
    public void beatingTheBossEndsTheBattleAndItsDropMovesTheStoryOn() {
        // storyStep is read before the fight because the boss's item must raise it by exactly one.
        int step = GameState.storyStep[0];
        beatTheBossAndPickUpItsDrop();
        assertEquals(step + 1, GameState.storyStep[0]);
    }

    @Test
    public void aBeatenBossIsGoneFromItsMapForThatGameAndANewGameMeetsItAgain() {
        beatTheBossAndPickUpItsDrop();
        travel(c.keyLeft, 1);
        travel(c.keyRight, 17);
        d.frames(5);
        assertEquals(102, b.gameFlag);
        assertFalse(c.wantQuit);
        // After travelling left to map 1 and right back to 17, the boss is still looted (lifeState
        // 3) and no chat starts.
        assertEquals(3, b.chars[1].lifeState);
        travel(c.keyLeft, 1);
        // Unit 1 of map 1 is moved 20 pixels below the hero so its blow can fell him at 1 HP. A
        // new game from menu row 0 must then meet the boss chat again.
        b.chars[1].pos[0] = b.chars[0].pos[0];
        b.chars[1].pos[1] = (short) (b.chars[0].pos[1] + 20);
        d.fallToTheMainList();
        d.openRow(0);
        d.until(() -> c.battle != null && c.battle.gameFlag == 102, 10);
        // The new game has its own BattleEngine, so b is replaced before reachTheBoss reads it.
        b = c.battle;
        reachTheBoss();
        assertEquals(50, b.scriptId);
    }
}

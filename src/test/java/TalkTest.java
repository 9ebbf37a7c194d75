/*
 * Covers talking: a character's words, a shop's entry list and purchase, and the skill shop's
 * point cost on the first map, plus the story chat on map 17. The story square there must stay
 * used after a save and continue. standBy puts the hero at an offset from a unit, facing it, with
 * the wolf moved away, so that after one frame OK talks to that unit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TalkTest {
    GameDriver d = new GameDriver();
    GameCanvas c = d.canvas;
    BattleEngine b = d.newGame();
    Unit hero = b.chars[0];

    /** The hero stands dx, dy from unit `unit` facing `facing`; the wolf is far off. */
    void standBy(int unit, int dx, int dy, int facing) {
        b.chars[3].pos[0] = (short) (hero.pos[0] + 150);
        b.chars[3].pos[1] = (short) (hero.pos[1] + 150);
        hero.pos[0] = (short) (b.chars[unit].pos[0] + dx);
        hero.pos[1] = (short) (b.chars[unit].pos[1] + dy);
        hero.facing = (short) facing;
        d.frame();
    }

    @Test
    public void talkingShowsTheCharactersWordsAndClosesBackToTheField() {
        // Unit 4 is 20 pixels above the hero, who faces up (3). OK opens chat 134, and paging it
        // out returns to the field and completes mission 1.
        standBy(4, 0, 20, 3);
        d.press(c.keyOk);
        assertEquals(134, b.gameFlag);
        assertTrue(c.chatLines[0].startsWith("\u6751\u957f"));
        for (int i = 0; i < 5 && b.gameFlag == 134; i++) d.press(c.keyOk);
        assertEquals(102, b.gameFlag);
        assertTrue(c.missions[1]);
    }

    @Test
    public void anEntryListMovesOpensADetailAndBuys() {
        // With unit 5 12 pixels to the hero's left and the hero facing left (0), OK opens its
        // four-entry list (161). Key 8 moves to entry 1, and OK opens its detail (162) with
        // resultParams[0] 3206. Key 1 then shows 300, and OK returns to the list.
        standBy(5, 12, 0, 0);
        d.press(c.keyOk);
        assertEquals(161, b.gameFlag);
        assertEquals(4, b.entries.length);
        d.press(c.key8);
        assertEquals(1, b.entryCursor);
        d.press(c.keyOk);
        assertEquals(162, b.gameFlag);
        assertEquals(3206, b.resultParams[0]);
        d.press(c.key1);
        assertEquals(300, b.gameFlag);
        d.press(c.keyOk);
        assertEquals(161, b.gameFlag);
        // With 100 gold, buying the entry costs 25 and sets the count in inventory entry 5 to 11.
        // The result shows viewCode 500 until OK returns to the field.
        GameState.gold = 100;
        d.press(c.keyOk);
        d.press(c.key1);
        assertEquals(75, GameState.gold);
        assertEquals(11, ((Integer) GameState.recordLists[1].elementAt(5)).intValue());
        assertEquals(500, b.viewCode);
        d.press(c.keyOk);
        assertEquals(102, b.gameFlag);
    }

    @Test
    public void theSkillShopTeachesASkillForPointsAndRefusesWithoutThem() {
        hero.pos[0] = (short) (b.boxOrigin[0] + 190);
        hero.pos[1] = (short) (b.boxOrigin[1] + 60);
        d.frame();
        // Standing 190, 60 from the shop box, OK opens 8. With no points, OK shows the refusal
        // text (139), and a further OK returns to the field.
        d.press(c.keyOk);
        assertEquals(8, b.gameFlag);
        d.press(c.keyOk);
        assertEquals(139, b.gameFlag);
        assertTrue(c.textBuffer[0].startsWith("\u70b9\u6570\u4e0d\u8db3"));
        d.press(c.keyOk);
        assertEquals(102, b.gameFlag);
        // With 3 points, key 8 and OK choose skill 1 (157), and the next OK buys it (159). This
        // leaves 3 - 1 = 2 points and the skill at level 1.
        GameState.points = 3;
        d.press(c.keyOk);
        d.press(c.key8);
        d.press(c.keyOk);
        assertEquals(157, b.gameFlag);
        d.press(c.keyOk);
        assertEquals(159, b.gameFlag);
        assertEquals(2, GameState.points);
        assertEquals(1, GameState.skillLevels[0][1]);
        d.until(() -> b.gameFlag == 102, 30);
    }

    @Test
    public void aStoryChatOnTheEventSquarePagesToItsEndAndStaysUsedAfterAContinue() {
        d.press(42);
        assertEquals(140, b.gameFlag);
        d.press(c.keyUp);
        d.press(c.keyRight);
        // Up then right puts the world-map cursor on map 17. Arriving there opens the boss's chat,
        // with two units on the map.
        assertEquals(17, b.mapCursor);
        d.press(c.keyOk);
        d.until(() -> b.gameFlag == 201, 5);
        assertEquals(17, GameState.mapId);
        assertEquals(2, b.chars.length);
        // the boss's chat comes first on this map
        for (int i = 0; i < 10 && b.gameFlag != 102; i++) d.press(c.keyOk);
        // Walking right onto the event square opens script 60, and paging it out moves storyStep
        // from 0 to 1.
        c.keyPressed(c.keyRight);
        d.until(() -> b.gameFlag == 201, 12);
        c.keyReleased(c.keyRight);
        assertEquals(60, b.scriptId);
        assertTrue(c.chatLines[0].startsWith("\u7c73\u4e3d\u5a05\u5a1c"));
        for (int i = 0; i < 10 && b.gameFlag == 201; i++) d.press(c.keyOk);
        assertEquals(102, b.gameFlag);
        assertEquals(1, GameState.storyStep[0]);
        // saved after the chat, fallen to the boss and continued: the square stays used
        d.save();
        d.fallToTheMainList();
        BattleEngine loaded = d.continueGame(0);
        assertEquals(17, GameState.mapId);
        // After a save, a fall and a continue of slot 0, the game is back on map 17 and the
        // square's tapRect[0] is -1.
        assertEquals(-1, loaded.tapRect[0]);
    }
}

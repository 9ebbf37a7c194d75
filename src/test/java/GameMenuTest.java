/*
 * Covers the field's own menus: the status screen on the left soft key, the world map on '*', door
 * tiles, saving and continuing, and pause. A continue goes through the driver: the hero is felled
 * to get back to the menu list, and menu row 1 then loads a slot. GameState values set before a
 * save must therefore come back after it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameMenuTest {
    GameDriver d = new GameDriver();
    GameCanvas c = d.canvas;
    BattleEngine b = d.newGame();

    @Test
    public void theLeftSoftKeyShowsTheStatusAndItsExitLeadsBackToTheField() {
        d.press(c.keySoftLeft);
        // The left soft key opens 141. Its right soft key goes to 9, and OK from there returns to
        // the field (102).
        assertEquals(141, b.gameFlag);
        d.press(c.keySoftRight);
        assertEquals(9, b.gameFlag);
        d.press(c.keyOk);
        assertEquals(102, b.gameFlag);
        // Key 35 is '#' in MIDP, and on the field it raises the music level from 0 to 1.
        d.press(35);
        assertEquals(1, c.musicLevel);
    }

    @Test
    public void theWorldMapTravelsToTheChosenMap() {
        d.press(42);
        assertEquals(140, b.gameFlag);
        // Up on the world map sets exitFlag to 1. OK then travels to map 1, which has three units
        // and puts the hero at map y 160.
        d.press(c.keyUp);
        assertEquals(1, b.exitFlag);
        d.press(c.keyOk);
        d.until(() -> b.gameFlag == 102, 5);
        assertEquals(1, GameState.mapId);
        assertEquals(3, b.chars.length);
        assertEquals(160 + b.origin[1], b.chars[0].pos[1]);
    }

    @Test
    public void aTouchedDoorTileLeadsOnWhenTheHeroStandsOnIt() {
        // A touch at map point (150, 200) marks a door tile, and walking right onto it must change
        // the map to 1 within 12 frames.
        c.pointerPressed(150 + b.origin[0], 200 + b.origin[1]);
        c.keyPressed(c.keyRight);
        d.until(() -> GameState.mapId == 1, 12);
        c.keyReleased(c.keyRight);
    }

    @Test
    public void aSaveTakesTheNextPressAndIsContinuedWithTheHeroWhereHeWas() {
        c.keyPressed(c.keyRight);
        d.frames(5);
        c.keyReleased(c.keyRight);
        d.frame();
        GameState.gold = 123;
        // x is the hero's map x when the game is saved, and the first key after the save must
        // already move him 4 pixels left.
        int x = b.chars[0].pos[0] - b.origin[0];
        d.save();
        assertEquals(1, c.saveSlots[0]);
        // the first press after the save acts
        d.press(c.keyLeft);
        assertEquals(x - 4, b.chars[0].pos[0] - b.origin[0]);
        // the wolf fells the hero: the game goes back to the menu's title
        wolfByTheHero(b);
        // gold is cleared before the fall, so the 123 read after continuing can only come from the
        // save.
        GameState.gold = 0;
        d.fallToTheMainList();
        // Once a save exists, the main list's cursor starts on row 1.
        assertEquals(1, c.menu.selectedRow);
        BattleEngine loaded = d.continueGame(0);
        assertEquals(x, loaded.chars[0].pos[0] - loaded.origin[0]);
        assertEquals(123, GameState.gold);
        assertEquals(10, ((Integer) GameState.recordLists[1].elementAt(4)).intValue());
    }

    /**
     * Puts the wolf, unit 3, 20 pixels below the hero so that its blows reach him.
     */
    void wolfByTheHero(BattleEngine f) {
        f.chars[3].pos[0] = f.chars[0].pos[0];
        f.chars[3].pos[1] = (short) (f.chars[0].pos[1] + 20);
    }

    @Test
    public void aSecondNewGameSavesIntoSlotTwoAndEachSlotContinuesItsOwnGame() {
        GameState.gold = 123;
        d.save();
        wolfByTheHero(b);
        d.fallToTheMainList();
        d.openRow(0);
        d.until(() -> c.battle != null && c.battle.gameFlag == 102, 10);
        GameState.gold = 456;
        d.save();
        // The first game's save fills saveSlots[0], and the second new game's save fills
        // saveSlots[2].
        assertEquals(1, c.saveSlots[0]);
        assertEquals(1, c.saveSlots[2]);
        // each continued game saves back into its own slot
        for (int slot = 1; slot >= 0; slot--) {
            wolfByTheHero(c.battle);
            d.fallToTheMainList();
            d.continueGame(slot);
            assertEquals(slot == 0 ? 123 : 456, GameState.gold);
            GameState.gold = slot;
            d.save();
        }
        wolfByTheHero(c.battle);
        d.fallToTheMainList();
        d.continueGame(1);
        assertEquals(1, GameState.gold);
    }

    @Test
    public void pauseStopsTheFieldUntilFireResumesIt() {
        d.press(c.keySoftRight);
        assertTrue(c.paused);
        int hp = GameState.playerHp[0];
        // The wolf is put beside the hero, and twenty paused frames must leave his HP unchanged.
        b.chars[3].pos[1] = (short) (b.chars[0].pos[1] + 20);
        b.chars[3].pos[0] = b.chars[0].pos[0];
        d.frames(20);
        assertEquals(hp, GameState.playerHp[0]);
        d.press(c.keyOk);
        d.until(() -> !c.paused && b.gameFlag == 102 && b.inputReady, 10);
    }
}

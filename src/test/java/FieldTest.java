/*
 * Checks the opening field of a new game: where the hero and the map's units start, how a held
 * direction walks the hero, and how a nearby enemy closes in. Positions are compared in map
 * coordinates by taking the camera origin away.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FieldTest {
    GameDriver d = new GameDriver();
    GameCanvas c = d.canvas;

    @Test
    public void newGamePlacesTheHeroAndTheMapsUnits() {
        BattleEngine b = d.newGame();
        assertEquals(c.MAIN_GAME, c.screenState);
        assertEquals(6, b.chars.length);
        assertEquals(5, GameState.unitCounts[0]);
        assertEquals(120 + b.origin[0], b.chars[0].pos[0]);
        assertEquals(200 + b.origin[1], b.chars[0].pos[1]);
        assertEquals(60, b.chars[1].stats[3]);
        // Unit 4 has no image, which marks a talking character. Entry 4 of inventory list 1 holds
        // the count 10.
        assertNull(b.chars[4].image);
        assertEquals(10, ((Integer) GameState.recordLists[1].elementAt(4)).intValue());
        assertFalse(c.loading);
        d.frames(3);
        assertTrue(b.inputReady);
    }

    /** The hero's place on the map (the camera may have moved the screen). */
    int[] mapPos(BattleEngine b, int unit) {
        return new int[] {b.chars[unit].pos[0] - b.origin[0], b.chars[unit].pos[1] - b.origin[1]};
    }

    @Test
    public void holdingADirectionWalksUntilReleasedOrBlocked() {
        BattleEngine b = d.newGame();
        c.keyPressed(c.keyRight);
        d.frames(10);
        assertEquals(1002, b.chars[0].state);
        assertEquals(2, b.chars[0].facing);
        // Ten frames of walking take the hero from map x 120 to 160, 4 pixels a frame, and letting
        // go leaves him idle (1001) where he stopped.
        assertEquals(160, mapPos(b, 0)[0]);
        c.keyReleased(c.keyRight);
        d.frames(2);
        assertEquals(1001, b.chars[0].state);
        assertEquals(160, mapPos(b, 0)[0]);
        // back under the trees at tiles 5..7 of row 8, then up into them
        c.keyPressed(c.keyLeft);
        d.frames(10);
        c.keyReleased(c.keyLeft);
        d.frames(2);
        c.keyPressed(c.keyUp);
        d.frames(30);
        // Ten frames left bring x back to 120. Thirty frames up then stop at y 148, where the
        // trees block him, not at 200 - 120 = 80.
        assertEquals(120, mapPos(b, 0)[0]);
        assertEquals(148, mapPos(b, 0)[1]);
    }

    @Test
    public void anEnemyNearTheHeroWalksTowardHim() {
        BattleEngine b = d.newGame();
        int wolf = 3;
        assertEquals(280, mapPos(b, wolf)[1]);
        d.frames(8);
        // The wolf (unit 3) starts at map y 280, and within 8 frames it faces up (3) and has moved
        // up toward the hero.
        assertEquals(3, b.chars[wolf].facing);
        assertTrue(mapPos(b, wolf)[1] < 280);
    }
}

/*
 * Checks the start-up title: the soft keys choose sound on or off, and the animation that follows
 * ends in the menu title. Each test makes its own driver, so the canvas starts in INIT_STATE and
 * one frame loads the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundOnPlaysTheJingleAndTheAnimationEndsInTheMenuTitle() {
        GameDriver d = new GameDriver();
        GameCanvas c = d.canvas;
        assertEquals(c.INIT_STATE, c.screenState);
        d.frame();
        assertEquals(1, c.title.mode);
        assertNotNull(c.title.titleImages[3]);
        assertNotNull(c.title.player);
        // The left soft key turns sound on at music level 2 and starts the animation. Once the
        // menu takes over, the title is set to null.
        d.press(c.keySoftLeft);
        assertEquals(2, c.musicLevel);
        assertEquals(c.title.modeAnimation, c.title.mode);
        d.until(() -> c.screenState == c.MENU_STATE, 80);
        assertNull(c.title);
        assertEquals(1, c.menu.mode);
        assertNotNull(c.menu.titleImages[6]);
    }

    @Test
    public void soundOffLeavesMusicAtLevelZero() {
        GameDriver d = new GameDriver();
        GameCanvas c = d.canvas;
        d.frame();
        d.press(c.keySoftRight);
        assertEquals(0, c.musicLevel);
        d.until(() -> c.screenState == c.MENU_STATE, 80);
        assertEquals(1, c.menu.mode);
    }

    @Test
    public void musicThatFailedToLoadLeavesSoundOnSilentFromTheTitleIntoTheField() {
        GameDriver d = new GameDriver();
        GameCanvas c = d.canvas;
        d.frame();
        // Both players are set to null, as when music failed to load, and sound on must still
        // carry level 2 through the menu into the field.
        c.title.player = null;
        c.bgmPlayer.player = null;
        d.press(c.keySoftLeft);
        d.until(() -> c.menu != null && c.menu.mode == 1, 80);
        d.press(c.keyOk);
        d.until(() -> c.menu.subState == c.menu.stateMain, 60);
        d.openRow(0);
        d.until(() -> c.battle != null && c.battle.gameFlag == 102, 10);
        assertEquals(2, c.musicLevel);
    }
}

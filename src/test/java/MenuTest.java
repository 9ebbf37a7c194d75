/*
 * Walks the main menu list from the title through its rows: the cursor, missions, pictures,
 * options, help, exit, and continue with no save. Each test starts a fresh driver, reaches the
 * list with toMainList and opens a row with openRow. Row 1 opens sub-state 21 and rows 2 to 6 open
 * 22 to 26. The mission and picture screens return to sub-state 3 on the right soft key, and the
 * exit dialog returns on the left one.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    GameDriver d = new GameDriver();
    GameCanvas c = d.canvas;

    @Test
    public void titleFadesIntoTheMainListWhoseCursorWrapsOverSevenRows() {
        d.toMainList();
        assertNotNull(c.titleImages[4]);
        assertNotNull(c.titleImages[5]);
        assertNotNull(c.titleImage);
        assertEquals(0, c.menu.selectedRow);
        // The seven rows wrap: up from row 0 goes to 6, and key 8 from row 6 goes back to 0.
        d.press(c.keyUp);
        assertEquals(6, c.menu.selectedRow);
        d.press(c.key8);
        assertEquals(0, c.menu.selectedRow);
        d.press(c.keySoftRight);
        assertEquals(1, c.menu.mode);
    }

    @Test
    public void missionPagesScrollTurnAndKeepDoneMissions() {
        d.toMainList();
        d.openRow(2);
        assertEquals(22, c.menu.subState);
        assertTrue(c.textBuffer[0].startsWith("\u4efb\u52a11"));
        // Key 8 scrolls the mission text by one line, and right turns to the next page and resets
        // the scroll. Two lefts from page 1 go to 0 and then wrap to 12.
        d.press(c.key8);
        assertEquals(1, c.scrollOffset);
        d.press(c.keyRight);
        assertEquals(1, c.selectedStage);
        assertEquals(0, c.scrollOffset);
        assertTrue(c.textBuffer[0].startsWith("\u4efb\u52a12"));
        d.press(c.keyLeft);
        d.press(c.keyLeft);
        assertEquals(12, c.selectedStage);
        // completeMission keeps mission 5, so clearing the flag in memory and reloading the
        // options must bring it back.
        c.completeMission(5);
        c.missions[5] = false;
        c.loadOptions();
        assertTrue(c.missions[5]);
        // Leaving the missions must also clear missionDone.
        d.press(c.keySoftRight);
        assertEquals(3, c.menu.subState);
        assertNull(c.missionDone);
    }

    @Test
    public void pictureScreenReturnsOnTheRightSoftKey() {
        d.toMainList();
        d.openRow(3);
        assertEquals(23, c.menu.subState);
        assertNotNull(c.menu.dialogImages[3]);
        d.press(c.keySoftRight);
        assertEquals(3, c.menu.subState);
    }

    @Test
    public void optionsChangeMusicAndVibrationAndAreKept() {
        d.toMainList();
        d.openRow(4);
        assertEquals(24, c.menu.subState);
        assertEquals(0, c.musicLevel);
        // Right on the first option raises music from 0 to 1, and right on the second turns
        // vibration off. Leaving the options starts sound 15 and clears musicChanged, and
        // loadOptions must restore the kept 1 and 0 over the values set in memory.
        d.press(c.keyRight);
        assertEquals(1, c.musicLevel);
        d.press(c.keyDown);
        d.press(c.keyRight);
        assertEquals(0, c.vibrateOn);
        d.press(c.keySoftRight);
        assertEquals(15, c.bgmPlayer.currentSound);
        assertFalse(c.musicChanged);
        c.musicLevel = 3;
        c.vibrateOn = 1;
        c.loadOptions();
        assertEquals(1, c.musicLevel);
        assertEquals(0, c.vibrateOn);
    }

    @Test
    public void helpShowsFivePagesOfFiveLines() {
        d.toMainList();
        d.openRow(5);
        assertEquals(25, c.menu.subState);
        assertEquals("\u64cd\u4f5c\u8bf4\u660e", c.lineBuffer1[0].trim());
        // Left from page 0 wraps to page 4, whose last line is index 24 of five pages of five
        // lines. OK then returns to page 0.
        d.press(c.keyLeft);
        assertEquals(4, c.menu.pageIndex);
        assertEquals("\u795d\u4f60\u65c5\u9014\u6109\u5feb!", c.lineBuffer1[24].trim());
        d.press(c.keyOk);
        assertEquals(0, c.menu.pageIndex);
    }

    @Test
    public void exitAsksTwiceThenEndsTheMidlet() {
        d.toMainList();
        d.openRow(6);
        assertEquals(26, c.menu.subState);
        // The left soft key backs out to the list. The right one asks a second time (dialogKind
        // 1), and only a second right press makes the current MIDlet no longer this game.
        d.press(c.keySoftLeft);
        assertEquals(3, c.menu.subState);
        d.openRow(6);
        d.press(c.keySoftRight);
        assertEquals(1, c.menu.dialogKind);
        assertSame(d.game, MIDletBridge.getCurrentMIDlet());
        d.press(c.keySoftRight);
        assertNotSame(d.game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void withoutASaveTheSlotsAreEmptyAndOkStays() {
        d.toMainList();
        d.openRow(1);
        assertEquals(21, c.menu.subState);
        // With no save, slot 0 is -1, and OK leaves the continue screen open.
        assertEquals(-1, c.saveSlots[0]);
        d.press(c.keyOk);
        assertEquals(c.MENU_STATE, c.screenState);
        assertEquals(21, c.menu.subState);
    }
}

/*
 * Tests fights on the new game's first map: basic attacks, skill costs and damage, a skill bought
 * at the shop, a potion from a shortcut key, enemy blows, the hero's fall and looting.
 * slimeInFront sets up a fixed scene, with the slime 20 pixels below the hero, who faces it, and
 * the wolf moved away. Every test therefore starts from known positions, and one frame updates the
 * aim.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest {
    GameDriver d = new GameDriver();
    GameCanvas c = d.canvas;
    BattleEngine b = d.newGame();
    Unit hero = b.chars[0];
    Unit slime = b.chars[1];

    /** The slime stands 20 pixels below the hero, who faces it; the wolf is far off. */
    void slimeInFront() {
        b.chars[3].pos[0] = (short) (hero.pos[0] + 150);
        b.chars[3].pos[1] = (short) (hero.pos[1] + 150);
        slime.pos[0] = hero.pos[0];
        slime.pos[1] = (short) (hero.pos[1] + 20);
        hero.facing = 1;
        d.frame();
    }

    @Test
    public void attacksHurtTheAimedEnemyAndAKillLeavesALootBag() {
        slimeInFront();
        assertEquals(1, GameState.selected[0]);
        d.press(c.keyOk);
        d.frames(3);
        // One blow does the hero's attack 20 less the slime's 4, so 60 - 16 = 44 HP is left, and
        // 16 is shown as its first damage number.
        assertEquals(60 - (20 - 4), slime.stats[3]);
        assertEquals(16, slime.damageValues[0]);
        for (int i = 0; i < 10 && slime.lifeState == 0; i++) {
            d.press(c.keyOk);
            d.frames(4);
        }
        // The killing blow sets lifeState 1 (dying). Eight frames later it becomes 2 (dead with
        // loot), and the kill earns one point.
        assertEquals(1, slime.lifeState);
        d.frames(8);
        assertEquals(2, slime.lifeState);
        assertEquals(1, GameState.points);
    }

    @Test
    public void aSkillCostsItsMpAndHurtsAndOneTooDearIsRefused() {
        slimeInFront();
        d.press(c.key7);
        assertEquals(1006, hero.state);
        // Key 7 casts skill 0 and takes its 8 MP from 720 at once. After 8 frames the skill has
        // done 180 * 16 / 100 = 28 damage, leaving 60 - 28 = 32.
        assertEquals(720 - 8, GameState.mp[0]);
        d.frames(8);
        assertEquals(1001, hero.state);
        assertEquals(60 - 180 * 16 / 100, slime.stats[3]);
        // With only 100 MP, key 9 is refused: no MP is taken, the hero stays idle and warningTimer
        // is below 20.
        GameState.mp[0] = 100;
        d.press(c.key9);
        assertEquals(100, GameState.mp[0]);
        assertEquals(1001, hero.state);
        assertTrue(b.warningTimer < 20);
    }

    @Test
    public void aSkillBoughtAtTheShopIsCastFromKeyNine() {
        // With four points, standing 190, 60 from the shop box and pressing OK, up and two OKs
        // buys skill 11. Key 9 then casts it for all 720 MP.
        GameState.points = 4;
        hero.pos[0] = (short) (b.boxOrigin[0] + 190);
        hero.pos[1] = (short) (b.boxOrigin[1] + 60);
        d.frame();
        d.press(c.keyOk);
        d.press(c.keyUp);
        d.press(c.keyOk);
        d.press(c.keyOk);
        assertEquals(1, GameState.skillLevels[0][11]);
        d.until(() -> b.gameFlag == 102, 30);
        slimeInFront();
        d.press(c.key9);
        assertEquals(1006, hero.state);
        assertEquals(720 - 720, GameState.mp[0]);
        d.until(() -> hero.state == 1001, 40);
        assertTrue(slime.stats[3] < 60);
    }

    @Test
    public void skillFourRunsItsSlotsToTheEndAndCanBeCastAgain() {
        slimeInFront();
        // Skill 4 at level 2 on key 9 costs 160 + 22 * 160 / 100 = 160 + 35 = 195 MP a cast,
        // leaving 525 and then 330. Both casts must end in idle and hurt the slime.
        GameState.skillLevels[0][4] = 2;
        GameState.shortcutSlots[0][3] = 4;
        for (int cast = 1; cast <= 2; cast++) {
            int hp = slime.stats[3];
            d.press(c.key9);
            assertEquals(720 - cast * (160 + 22 * 160 / 100), GameState.mp[0]);
            d.until(() -> hero.state == 1001, 20);
            assertTrue(slime.stats[3] < hp);
        }
    }

    @Test
    public void aPotionFromTheShortcutKeyHealsAndIsUsedUp() {
        GameState.playerHp[0] = 100;
        // Key 1 uses a potion: HP 100 rises to 150, and the count in inventory entry 4 falls from
        // 10 to 9.
        d.press(c.key1);
        assertEquals(150, GameState.playerHp[0]);
        assertEquals(9, ((Integer) GameState.recordLists[1].elementAt(4)).intValue());
    }

    @Test
    public void anEnemyBlowHurtsByItsAttackLessTheHerosDefence() {
        slimeInFront();
        d.until(() -> GameState.playerHp[0] < 200, 20);
        // selected[1] holds the first ready enemy, which here is the slime.
        assertEquals(1, GameState.selected[1]);
        // the slime's attack 18 against the hero's defence 10
        assertEquals(200 - (18 - 10), GameState.playerHp[0]);
    }

    @Test
    public void theHeroFallsToTheMenuTitleWhenADirectionIsLetGoAsTheBlowLands() {
        slimeInFront();
        GameState.playerHp[0] = 1;
        // Key code -2 is held while the last blow lands and let go at 0 HP, and the hero must
        // still fall back to the menu title.
        c.keyPressed(-2);
        d.until(() -> GameState.playerHp[0] == 0, 20);
        c.keyReleased(-2);
        d.until(() -> c.screenState == c.MENU_STATE, 80);
    }

    @Test
    public void pickingUpABagAddsItsGoldAndItsItem() {
        slimeInFront();
        // At 1 HP one OK kills the slime, which is a loot bag 12 frames later. Standing on it
        // makes it the loot unit. The first OK adds 30 gold, and the second raises the item count
        // from 10 to 11, marks the bag looted (3) and completes mission 2.
        slime.stats[3] = 1;
        d.press(c.keyOk);
        d.frames(12);
        assertEquals(2, slime.lifeState);
        hero.pos[1] = slime.pos[1];
        d.frame();
        assertEquals(1, GameState.lootUnit);
        d.press(c.keyOk);
        assertEquals(30, GameState.gold);
        d.press(c.keyOk);
        assertEquals(11, ((Integer) GameState.recordLists[1].elementAt(4)).intValue());
        assertEquals(3, slime.lifeState);
        assertTrue(c.missions[2]);
    }
}

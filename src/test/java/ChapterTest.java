/*
 * Plays chapter 1 and the exit of chapter 2 on one game. The setup clears chapter 0 up to its exit
 * tile. The tests then run in name order: the partner joins, healing is used in the field and in
 * battle, the weapon shop is visited, the partner is knocked out and returns, and the last exit
 * leads to the end title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.newGame();
        Game.press(35, Game.FIRE, Game.FIRE);
        // the scripted battle, its defeat event, the door to map 1 and its exit
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        // Game.fight attacks until the scripted battle ends and then leaves its result screen.
        Game.fight();
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE, Game.DOWN);
        // (6, 6) is the exit tile of map 1; settle then waits until chapter 1's entry has been
        // handled.
        Game.walkTo(6, 6);
        Game.settle();
    }

    @Test
    public void a_exitAutoSavesAndThePartnerJoins() throws Exception {
        assertEquals(1, RpgCanvas.chapter);
        // The auto-save's first byte is read unsigned; it holds 101 after chapter 1 and 102 after
        // chapter 2.
        assertEquals(101, Game.record("YangJianRMS", 1)[0] & 0xFF);
        assertEquals(0, Game.num("eventIndex"));
        Game.press(Game.FIRE);
        short[] stats = Game.stats();
        assertEquals(2, Game.num("partyStage"));
        // Once the partner joins, partyStage becomes 2, stats[10] is at least stats[0], and skill
        // 10 is learned.
        assertTrue(stats[10] >= stats[0]);
        assertEquals(1, Game.bytes("learnedSkills")[10]);
    }

    @Test
    public void b_fieldHealingSkill() throws Exception {
        short[] stats = Game.stats();
        stats[2] = 10;
        // This path through the menu reaches skill selection (uiState 6) with skill 10; the first
        // FIRE asks for a target (uiState 7), the second applies it.
        Game.press(Game.RIGHT_SOFT, Game.UP, Game.FIRE, Game.RIGHT, Game.DOWN);
        assertEquals(6, Game.num("uiState"));
        assertEquals(10, Game.num("selectedId"));
        int stamina = stats[14];
        Game.press(Game.FIRE);
        assertEquals(7, Game.num("uiState"));
        Game.press(Game.FIRE);
        // The heal uses integer division; with stats[1] at 30, stats[2] goes from 10 to 10 + 120 /
        // 20 = 16, and stamina in stats[14] drops by 5.
        assertEquals(10 + stats[1] * 4 / 20, stats[2]);
        assertEquals(stamina - 5, stats[14]);
        Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertEquals(0, Game.num("uiState"));
    }

    @Test
    public void c_weaponShop() throws Exception {
        // Stepping onto (3, 6) opens the weapon shop on its first entry; FIRE buys item 1 for 35
        // gold.
        Game.walkTo(3, 6);
        assertEquals(9, Game.num("uiState"));
        assertEquals(0, Game.num("uiCursor"));
        int gold = Game.num("gold");
        Game.press(Game.FIRE);
        assertEquals(gold - 35, Game.num("gold"));
        assertEquals(1, Game.bytes("itemCounts")[1]);
        // Closing the shop returns to the event, and FIRE then ends it.
        Game.press(Game.RIGHT_SOFT, Game.FIRE);
        assertEquals(-1, Game.num("eventIndex"));
    }

    @Test
    public void d_battleHealingSkillAsksForATarget() throws Exception {
        Game.press(Game.UP);
        for (int i = 0; i < 40 && Game.num("screenState") != 2; i++) Game.press(i % 2 == 0 ? Game.UP : Game.DOWN);
        assertEquals(2, Game.num("screenState"));
        short[] stats = Game.stats();
        // stats[22] is raised during the skill check and lowered to 1 before Game.fight ends the
        // battle.
        stats[22] = 999;
        Game.press(Game.FIRE);
        // After the hero's FIRE, the turn passes to the partner (activeRole 1).
        assertEquals(1, Game.num("activeRole"));
        int stamina = stats[14];
        // Choosing the partner's healing skill leads to phase 3, the target choice; FIRE there
        // spends 5 stamina.
        Game.press(Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(3, Game.num("battlePhase"));
        Game.press(Game.FIRE);
        assertEquals(stamina - 5, stats[14]);
        stats[22] = 1;
        Game.fight();
        assertEquals(1, Game.num("screenState"));
    }

    // a random battle in which the enemy knocks the partner out while the hero stands
    static void knockOutPartner() throws Exception {
        for (int i = 0; i < 40 && Game.num("screenState") != 2; i++) Game.press(i % 2 == 0 ? Game.UP : Game.DOWN);
        short[] stats = Game.stats();
        stats[12] = 1;
        // Each round restores stats[2] to stats[1], so that only the partner, with stats[12] at 1,
        // can fall.
        for (int i = 0; i < 40 && stats[12] > 0; i++) {
            stats[2] = stats[1];
            stats[22] = 999;
            Game.press(Game.FIRE);
        }
        assertEquals(0, stats[12]);
        // While the partner is down, partyStage drops back to 1.
        assertEquals(1, Game.num("partyStage"));
    }

    @Test
    public void e_knockedOutPartnerComesBackAfterVictoryOrEscape() throws Exception {
        knockOutPartner();
        Game.stats()[22] = 1;
        // A win restores partyStage 2 with the partner at stats[12] 1; the escape below must do
        // the same.
        Game.fight();
        assertEquals(0, Game.num("battleResult"));
        assertEquals(2, Game.num("partyStage"));
        assertEquals(1, Game.stats()[12]);

        knockOutPartner();
        Game.press(Game.UP, Game.FIRE);
        assertEquals(1, Game.num("screenState"));
        assertEquals(2, Game.num("partyStage"));
        assertEquals(1, Game.stats()[12]);
    }

    @Test
    public void f_chapterTwoEndsAtTheEndTitle() throws Exception {
        // The same exit tile ends chapter 2, and its auto-save marks chapter 2.
        Game.walkTo(6, 6);
        Game.settle();
        assertEquals(2, RpgCanvas.chapter);
        assertEquals(102, Game.record("YangJianRMS", 1)[0] & 0xFF);
        Game.press(Game.FIRE);
        assertEquals(11, Game.num("screenState"));
        assertTrue(Game.num("splashState") == 3);
    }
}

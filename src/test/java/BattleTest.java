/*
 * Plays battles on one running game, with its random source seeded and the npc visited once for
 * all tests. The methods run in name order because each one continues from the state the previous
 * one leaves: first the scripted battle, then random battles with an escape, level-ups and drops,
 * then a forced defeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order keeps a_, b_ and c_ in sequence, which the shared game state needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.newGame();
        // Swapping in a seeded Random before any battle makes battle outcomes repeat from run to
        // run.
        Game.set("random", new Random(7));
        Game.visitNpc();
    }

    static void untilResult() throws Exception {
        // FIRE is pressed until battlePhase reaches 4, at most 40 times, so a stuck battle fails
        // the assertions that follow instead of hanging.
        for (int i = 0; i < 40 && Game.num("battlePhase") != 4; i++) Game.press(Game.FIRE);
    }

    @Test
    public void a_scriptedBattleWithSkillItemAndAttacks() throws Exception {
        // These five steps lead from the npc to the scripted battle; screenState 2 is the battle
        // screen.
        Game.press(Game.UP, Game.UP, Game.UP, Game.RIGHT, Game.RIGHT);
        assertEquals(2, Game.num("screenState"));
        assertEquals(50, Game.stats()[22]);

        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(1, Game.num("battlePhase"));
        // Confirming the second command in phase 1 leaves stats()[4] at 30.
        Game.press(Game.FIRE);
        assertEquals(30, Game.stats()[4]);

        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(2, Game.num("battlePhase"));
        // visitNpc left two painkillers (item 20), one given and one bought, so using one here
        // leaves 1.
        Game.press(Game.FIRE);
        assertEquals(1, Game.bytes("itemCounts")[20]);

        // Gold is read just before the result so that the +2 checked below is this battle's reward
        // alone.
        int gold = Game.num("gold");
        untilResult();
        assertEquals(0, Game.num("battleResult"));
        assertEquals(12, Game.stats()[30]);
        assertEquals(gold + 2, Game.num("gold"));
        String[] lines = (String[]) Game.get("resultLines");
        assertEquals("获得12点经验值", lines[0]);
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("screenState"));
    }

    static void toBattle() throws Exception {
        // The hero paces right and left between two tiles until a random encounter opens the
        // battle screen, giving up after 40 steps.
        for (int i = 0; i < 40 && Game.num("screenState") != 2; i++) Game.press(i % 2 == 0 ? Game.RIGHT : Game.LEFT);
        assertEquals(2, Game.num("screenState"));
    }

    @Test
    public void b_randomBattlesEscapeLevelUpAndDrops() throws Exception {
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE, Game.DOWN);
        assertEquals(1, Game.num("currentStage"));

        toBattle();
        // UP moves the command cursor onto the escape entry; FIRE after the paint takes it, giving
        // battleResult 2 and the map again.
        Game.press(Game.UP);
        // the escape entry has no icon: painting it must not throw
        Game.canvas.paint(Image.createImage(240, 320).getGraphics());
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("screenState"));
        assertEquals(2, Game.num("battleResult"));

        boolean levelUp = false, drop = false;
        for (int battle = 0; battle < 8 && !(levelUp && drop); battle++) {
            toBattle();
            // The clone is a snapshot, because the live array already holds the drop by the time
            // the result lines are read.
            byte[] counts = (byte[]) Game.bytes("itemCounts").clone();
            untilResult();
            String[] lines = (String[]) Game.get("resultLines");
            for (int i = 0; i < Game.num("resultLineCount"); i++) {
                if (lines[i].equals("迈  升级")) levelUp = true;
                if (lines[i].equals("获得止痛片") || lines[i].equals("获得恢复剂")) {
                    drop = true;
                    // Each drop line corresponds to one item slot, 20 or 24, whose count must have
                    // grown by exactly one.
                    int item = lines[i].equals("获得止痛片") ? 20 : 24;
                    assertEquals(counts[item] + 1, Game.bytes("itemCounts")[item]);
                }
            }
            Game.press(Game.FIRE);
        }
        assertTrue(levelUp);
        assertTrue(Game.stats()[0] >= 2);
        assertTrue(drop);
    }

    @Test
    public void c_defeatShowsMessageThenEndTitle() throws Exception {
        toBattle();
        // Setting stats[2] to 1 and stats[22] to 9999 makes this battle end in defeat,
        // battleResult 1.
        Game.stats()[2] = 1;
        Game.stats()[22] = 9999;
        // no key once the battle is lost: a key then skips the message
        Field shown = RpgCanvas.class.getDeclaredField("gameOver");
        shown.setAccessible(true);
        boolean message = false;
        for (int i = 0; i < 30 && Game.num("battlePhase") != 4; i++) {
            Game.canvas.keyPressed(Game.FIRE);
            Game.canvas.keyReleased(Game.FIRE);
            while (Game.num("pendingKey") != -1000 && !message) message = shown.getBoolean(Game.canvas);
        }
        for (int t = 0; t < 1000000 && !message; t++) message = shown.getBoolean(Game.canvas);
        assertEquals(1, Game.num("battleResult"));
        // The wait lets the message run its course before the end title is checked: screenState 11
        // with splashState 3.
        Thread.sleep(3000);
        assertTrue(message);
        assertEquals(11, Game.num("screenState"));
        assertEquals(3, Game.num("splashState"));
    }
}

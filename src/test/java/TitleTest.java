/*
 * Walks from launch through the splash screen, the title menu, the settings, help and about
 * screens, a hash-key stat boost, and exit. The tests run in name order, and each keeps the screen
 * and titleMenuIndex that the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void a_splashThenTitleMenuSkipsContinueWithoutSave() throws Exception {
        assertEquals(12, Game.num("screenState"));
        Game.waitFor("splashState", 3);
        assertEquals(11, Game.num("screenState"));
        // With no save, RIGHT from 0 lands on 2 and LEFT from 2 lands on 0, skipping index 1. LEFT
        // from 0 wraps to 5, and RIGHT from 5 wraps back to 0.
        Game.press(Game.RIGHT);
        assertEquals(2, Game.num("titleMenuIndex"));
        Game.press(Game.LEFT);
        assertEquals(0, Game.num("titleMenuIndex"));
        Game.press(Game.LEFT);
        assertEquals(5, Game.num("titleMenuIndex"));
        Game.press(Game.RIGHT);
        assertEquals(0, Game.num("titleMenuIndex"));
    }

    @Test
    public void b_settingsHelpAbout() throws Exception {
        // Index 2 opens screen 16. Each FIRE there flips the sound setting and stores it as the
        // first byte of the sound record.
        Game.press(Game.RIGHT, Game.FIRE);
        assertEquals(16, Game.num("screenState"));
        Game.press(Game.FIRE);
        assertEquals(false, RpgCanvas.soundEnabled);
        assertEquals(0, Game.record("sound", 1)[0]);
        Game.press(Game.FIRE);
        assertEquals(1, Game.record("sound", 1)[0]);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, Game.num("screenState"));

        // Returning to the title keeps index 2, so one RIGHT selects index 3, which opens help.
        Game.press(Game.RIGHT, Game.FIRE);
        assertEquals(13, Game.num("screenState"));
        assertEquals(0, Game.num("helpPage"));
        Game.press(Game.LEFT_SOFT);
        assertEquals(1, Game.num("helpPage"));
        Game.press(Game.LEFT_SOFT);
        assertEquals(0, Game.num("helpPage"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, Game.num("screenState"));

        Game.press(Game.RIGHT, Game.FIRE);
        assertEquals(17, Game.num("screenState"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, Game.num("screenState"));
    }

    @Test
    public void c_hashRaisesHeroStats() throws Exception {
        // 35 is the key code for the hash key named by the test.
        Game.press(35);
        short[] stats = Game.stats();
        for (int i = 1; i <= 8; i++) assertTrue(stats[i] >= 120);
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        Game.press(Game.RIGHT, Game.FIRE);
        // The sleep gives the MIDlet time to be destroyed before its context is checked.
        Thread.sleep(1000);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(RPGMIDlet.instance));
    }
}

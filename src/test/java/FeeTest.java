/*
 * Drives the fee screen from the title. First a refused send keeps the game on the end title and
 * sends nothing. Then, with the emulator's SMS connection set to accept, a paid send writes both
 * records and starts chapter 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeeTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.waitFor("splashState", 3);
    }

    @Test
    public void a_refusedSendEndsAtEndTitle() throws Exception {
        Game.press(Game.FIRE);
        assertEquals(111, Game.num("screenState"));
        Game.press(Game.UP);
        // UP and DOWN move scrollOffset by 10 in opposite directions, 13 and then 3 again.
        assertEquals(13, Game.num("scrollOffset"));
        Game.press(Game.DOWN);
        assertEquals(3, Game.num("scrollOffset"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, Game.num("screenState"));

        // With the connection not paid, both FIREs leave the game on the end title, and neither
        // the game nor the connection counts a sent message.
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(11, Game.num("screenState"));
        assertEquals(3, Game.num("splashState"));
        assertEquals(0, Game.num("smsSentCount"));
        assertEquals(0, org.microemu.cldc.sms.Connection.sent);
    }

    @Test
    public void b_paidSendStartsChapterZero() throws Exception {
        // The flag makes the emulator's connection accept sends; the paid fee then counts three
        // messages.
        org.microemu.cldc.sms.Connection.paid = true;
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(3, org.microemu.cldc.sms.Connection.sent);
        // The paid fee leaves 3 as the first byte of record 1 in "rmsml" and 1 in "starttimeml".
        assertEquals(3, Game.record("rmsml", 1)[0]);
        assertEquals(1, Game.record("starttimeml", 1)[0]);
        assertEquals(1, Game.num("screenState"));
        assertEquals(0, RpgCanvas.chapter);
    }
}

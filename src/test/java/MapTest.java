/*
 * Plays chapter 0's first map on one game, in name order, each test continuing where the last one
 * stopped. The tests cover the entry dialogue, walking into walls and objects, a one-time npc
 * event with a shop, a repeatable selling tile and a flag-gated battle with its defeat event. They
 * end with the door to map 1, which loads only that map's frames, and the system menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.newGame();
    }

    static void assertHero(int x, int y, int facing) throws Exception {
        assertEquals(x, Game.num("heroX"));
        assertEquals(y, Game.num("heroY"));
        // heroFacing is static, so it is read directly rather than through the canvas instance.
        assertEquals(facing, RpgCanvas.heroFacing);
    }

    @Test
    public void a_entryDialogueInTwoPagesThenCameraAndFlag() throws Exception {
        assertEquals(0, Game.num("textPage"));
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("textPage"));
        Game.press(Game.FIRE);
        // Closing the second page ends event 0, centres the camera on (2, 2) and sets flag 1; the
        // event's state becomes -1, so it stays off.
        assertEquals(-1, Game.num("eventIndex"));
        assertEquals(2, Game.stage().viewX);
        assertEquals(2, Game.stage().viewY);
        assertTrue(((boolean[]) Game.get("eventFlags"))[1]);
        assertEquals(-1, Game.stage().eventStates[0]);
    }

    @Test
    public void b_walkStopsAtWallsAndObjects() throws Exception {
        // The camera follows the hero, so viewX drops with him to 1; the second LEFT is blocked
        // and leaves him at (1, 2).
        Game.press(Game.LEFT);
        assertHero(1, 2, 0);
        assertEquals(1, Game.stage().viewX);
        Game.press(Game.LEFT);
        assertHero(1, 2, 0);
        // The digit keys move one tile each, as the arrows do: '9' right (facing 4), '7' down (6),
        // '3' up (2), '1' left (0).
        Game.press('9');
        assertHero(2, 2, 4);
        Game.press('7');
        assertHero(2, 3, 6);
        Game.press('3');
        assertHero(2, 2, 2);
        Game.press('1');
        assertHero(1, 2, 0);
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT);
        // The route ends at (5, 5) facing right, with the camera recentred on the hero.
        assertHero(5, 5, 4);
        assertEquals(5, Game.stage().viewX);
        assertEquals(5, Game.stage().viewY);
    }

    @Test
    public void c_examineNpcGivesThingsAndOpensShopOnce() throws Exception {
        // FIRE toward the npc starts event 1; its next step gives a painkiller, item 1, 200 gold
        // and skill 5, then opens the shop (uiState 9).
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("eventIndex"));
        Game.press(Game.FIRE);
        byte[] counts = Game.bytes("itemCounts");
        assertEquals(1, counts[20]);
        assertEquals(1, counts[1]);
        assertEquals(200, Game.num("gold"));
        assertEquals(1, Game.bytes("learnedSkills")[5]);
        assertEquals(9, Game.num("uiState"));

        // counts is the live array, so it shows the purchase: the first entry costs 20, taking
        // gold from 200 to 180 and painkillers from 1 to 2.
        Game.press(Game.FIRE);
        assertEquals(180, Game.num("gold"));
        assertEquals(2, counts[20]);
        // Buying the fourth entry, item 23, changes neither gold nor its count; RIGHT opens that
        // item's detail screen (uiState 10), and FIRE returns to the list.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(180, Game.num("gold"));
        assertEquals(0, counts[23]);
        Game.press(Game.RIGHT);
        assertEquals(10, Game.num("uiState"));
        assertEquals(23, Game.num("shopItem"));
        Game.press(Game.FIRE);
        assertEquals(9, Game.num("uiState"));

        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.num("uiState"));
        assertEquals(1, Game.num("eventIndex"));
        // FIRE ends event 1, and another FIRE toward the npc starts nothing again, because the
        // event runs only once.
        Game.press(Game.FIRE);
        assertEquals(-1, Game.num("eventIndex"));
        Game.press(Game.FIRE);
        assertEquals(-1, Game.num("eventIndex"));
        assertEquals(180, Game.num("gold"));
    }

    @Test
    public void d_sellingShopTileIsRepeatable() throws Exception {
        // Stepping onto the selling tile opens the shop with cursor 4; selling the sword raises
        // gold from 180 to 197.
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.DOWN, Game.DOWN);
        assertEquals(9, Game.num("uiState"));
        assertEquals(4, Game.num("uiCursor"));
        Game.press(Game.FIRE);
        assertEquals(197, Game.num("gold"));
        assertEquals(0, Game.bytes("itemCounts")[1]);
        Game.press(Game.RIGHT_SOFT, Game.UP);
        assertEquals(0, Game.num("uiState"));
        // Stepping off and back on reopens the shop, which shows the tile's event can repeat.
        Game.press(Game.DOWN);
        assertEquals(9, Game.num("uiState"));
        Game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void e_flagGatedBattleThenDefeatEvent() throws Exception {
        boolean[] flags = (boolean[]) Game.get("eventFlags");
        // eventFlags is the live array; with flag 1 cleared, stepping onto (7, 2) starts no
        // battle.
        flags[1] = false;
        Game.press(Game.UP, Game.UP, Game.UP);
        for (int i = 0; i < 6; i++) Game.press(Game.RIGHT);
        Game.press(Game.UP, Game.UP);
        assertHero(7, 2, 2);
        assertEquals(1, Game.num("screenState"));

        flags[1] = true;
        // With the flag set again, leaving the tile and stepping back on starts the battle against
        // enemy 1, and losing it runs event 3.
        Game.press(Game.DOWN, Game.UP);
        assertEquals(2, Game.num("screenState"));
        assertEquals(1, Game.num("currentEnemy"));
        Game.fight();
        assertEquals(3, Game.num("eventIndex"));
        Game.press(Game.FIRE);
        assertEquals(-1, Game.num("eventIndex"));

        Game.press(Game.FIRE);
        // Event 4 changes the map: tile (8, 8) becomes 0, object 1 switches to frame 9, object 2
        // is hidden, and the hero is moved to (8, 7) facing down.
        Stage stage = Game.stage();
        assertEquals(4, Game.num("eventIndex"));
        assertEquals(0, stage.tiles[8][8]);
        assertEquals(9, stage.objectSprites[1]);
        assertEquals(0, stage.objectFlags[2]);
        assertHero(8, 7, 6);
        Game.press(Game.FIRE);
        assertEquals("牢门打开了", Game.get("narrationText"));
        // The narration step also sets stats()[5] to 40 before event 4 ends.
        assertEquals(40, Game.stats()[5]);
        assertEquals(4, Game.num("eventIndex"));
        Game.press(Game.FIRE);
        assertEquals(-1, Game.num("eventIndex"));
    }

    @Test
    public void f_doorLeadsToMapOneWithOnlyItsFramesLoaded() throws Exception {
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("currentStage"));
        assertHero(1, 1, 6);
        // The private frames array of the tile sheet shows what is decoded: frames 0 and 1 are
        // present for map 1, while 5 and 7 are null.
        Field f = SpriteSheet.class.getDeclaredField("frames");
        f.setAccessible(true);
        Object[] frames = (Object[]) f.get(Stage.sprites);
        assertNotNull(frames[0]);
        assertNotNull(frames[1]);
        assertNull(frames[5]);
        assertNull(frames[7]);
    }

    @Test
    public void g_systemMenu() throws Exception {
        Game.press(Game.LEFT_SOFT);
        assertEquals(1, Game.num("uiState"));
        Game.press(Game.FIRE);
        assertEquals(0, Game.num("uiState"));

        // The second system-menu entry saves and closes the menu; record 1 then starts with the
        // bytes 0 and 1.
        Game.press(Game.LEFT_SOFT, Game.DOWN, Game.FIRE);
        assertEquals(0, Game.num("uiState"));
        byte[] save = Game.record("YangJianRMS", 1);
        assertEquals(0, save[0]);
        assertEquals(1, save[1]);

        boolean sound = RpgCanvas.soundEnabled;
        // The third entry flips soundEnabled, and RIGHT_SOFT closes the menu.
        Game.press(Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(!sound, RpgCanvas.soundEnabled);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.num("uiState"));

        // UP from the first entry selects the one that leaves for the end title (screenState 11).
        Game.press(Game.LEFT_SOFT, Game.UP, Game.FIRE);
        assertEquals(11, Game.num("screenState"));
    }
}

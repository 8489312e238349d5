/*
 * Drives the shop and item menus through key presses after a new game and one NPC visit, checking
 * the menu state, the listed items, healing and equipment. The tests run in name order because
 * each one starts from the screen, stats and items that the previous test left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.newGame();
        Game.visitNpc();
    }

    /**
     * Items are passed as ints so callers can write plain literals. They are narrowed to bytes to
     * match listIndices.
     */
    static void assertList(int category, int... items) throws Exception {
        assertEquals(category, ShopMenu.category);
        byte[] expected = new byte[items.length];
        for (int i = 0; i < items.length; i++) expected[i] = (byte) items[i];
        assertArrayEquals(expected, Game.bytes("listIndices"));
    }

    @Test
    public void a_statsAndItemTabs() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, Game.num("uiState"));
        Game.press(Game.FIRE);
        assertEquals(3, Game.num("uiState"));
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.FIRE);
        assertEquals(4, Game.num("uiState"));
        assertList(3, 20);
        // One LEFT from category 3 shows category 2, which lists nothing. A fourth LEFT stays on
        // category 0, so the tabs do not wrap.
        Game.press(Game.LEFT);
        assertList(2);
        Game.press(Game.LEFT, Game.LEFT);
        assertList(0, 1);
        Game.press(Game.LEFT);
        assertList(0, 1);
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertList(3, 20);
    }

    @Test
    public void b_medicineHealsUpToMaximumAndLeavesTheList() throws Exception {
        short[] stats = Game.stats();
        // The test writes into the array that Game.stats returns and expects the game to read that
        // value. From 45, the first use stops at 50.
        stats[2] = 45;
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(50, stats[2]);
        assertEquals(1, Game.bytes("itemCounts")[20]);
        // From 30, the second use ends at 40. With its last unit used, item 20 drops out of the
        // list, but uiState stays 4.
        stats[2] = 30;
        Game.press(Game.FIRE);
        assertEquals(40, stats[2]);
        assertEquals(4, Game.num("uiState"));
        assertList(3);
    }

    @Test
    public void c_equippingAWeaponRaisesAttackAndReturnsTheOldOne() throws Exception {
        // getEffectiveStat is private, so it is called through reflection. Argument 5 gives the
        // attack value checked below.
        Method attack = RpgCanvas.class.getDeclaredMethod("getEffectiveStat", int.class);
        attack.setAccessible(true);
        Game.bytes("itemCounts")[2] = 1;
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT, Game.FIRE, Game.FIRE);
        assertEquals(1, Game.bytes("equippedItems")[0]);
        assertEquals((short) 37, attack.invoke(Game.canvas, 5));
        // After item 1 is equipped, category 0 lists only item 2.
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT);
        assertList(0, 2);
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(2, Game.bytes("equippedItems")[0]);
        assertEquals((short) 40, attack.invoke(Game.canvas, 5));
        // Equipping item 2 puts item 1 back among the items with a count of 1.
        assertEquals(1, Game.bytes("itemCounts")[1]);

        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.FIRE);
        assertEquals(11, Game.num("uiState"));
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.FIRE);
        assertEquals(6, Game.num("uiState"));
        assertArrayEquals(new byte[]{4, 5}, (byte[]) Game.get("skillIds"));
    }
}

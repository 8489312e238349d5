import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SaveTest {
    static String[] FIELDS = {"chapter", "currentStage", "heroX", "heroY", "heroFacing", "gold", "partyStage"};

    // everything a save keeps: place, party, stats, items, gear, flags and each map's state
    static String snapshot() throws Exception {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < FIELDS.length; i++) b.append(FIELDS[i]).append('=').append(Game.num(FIELDS[i])).append(' ');
        short[] stats = Game.stats();
        b.append(Arrays.toString(Arrays.copyOf(stats, 20))).append(stats[30]).append(' ').append(stats[31]);
        b.append(Arrays.toString(Game.bytes("itemCounts"))).append(Arrays.toString(Game.bytes("equippedItems")));
        b.append(Arrays.toString(Game.bytes("learnedSkills"))).append(Arrays.toString((boolean[]) Game.get("eventFlags")));
        Stage[] stages = (Stage[]) Game.get("stages");
        for (int i = 0; i < stages.length; i++) {
            b.append(Arrays.deepToString(stages[i].tiles)).append(Arrays.toString(stages[i].objectSprites));
            b.append(Arrays.toString(stages[i].objectFlags)).append(Arrays.toString(stages[i].eventStates));
        }
        return b.toString();
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        Game.newGame();
        Game.visitNpc();
        // equip the sword from the items screen
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.FIRE, Game.LEFT, Game.LEFT, Game.LEFT, Game.FIRE, Game.FIRE);
        Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertEquals(0, Game.num("uiState"));
        // the scripted battle and the defeat event change the map
        Game.press(Game.UP, Game.UP, Game.UP, Game.RIGHT, Game.RIGHT);
        Game.fight();
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(0, Game.stage().tiles[8][8]);
        assertEquals(1, Game.bytes("equippedItems")[0]);

        // experience at its cap: its hundreds no longer fit in a byte
        Game.stats()[30] = 28000;
        Game.press(Game.LEFT_SOFT, Game.DOWN, Game.FIRE);
        String saved = snapshot();
        assertEquals(62, Game.stats()[31]);

        // walk to the selling tile and sell, use a painkiller, then back to the title
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.FIRE, Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT, Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.RIGHT_SOFT, Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertEquals(0, Game.bytes("itemCounts")[20]);
        assertEquals(0, Game.num("uiState"));
        Game.press(Game.UP, Game.LEFT_SOFT, Game.UP, Game.FIRE);
        assertEquals(11, Game.num("screenState"));
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("titleMenuIndex"));
        Game.press(Game.FIRE);
        Game.settle();
        assertEquals(1, Game.num("screenState"));
        assertEquals(saved, snapshot());
    }
}

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

// Drives the running game: starts it in MicroEmulator's headless host, presses keys, reads fields.
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static RpgCanvas canvas;

    static void start() throws Exception {
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                        "--device", "org/microemu/device/large/device.xml", "RPGMIDlet"});
            }
        }.start();
        // the canvas sets instance at the start of its constructor and screenState only further on
        for (int i = 0; i < 200 && (RPGMIDlet.instance == null || RpgCanvas.instance == null || RpgCanvas.screenState == 0); i++)
            Thread.sleep(50);
        canvas = RpgCanvas.instance;
    }

    // from the title through the fee, paid by test code, to chapter 0's entry dialogue
    static void newGame() throws Exception {
        start();
        waitFor("splashState", 3);
        org.microemu.cldc.sms.Connection.paid = true;
        press(FIRE);
        press(FIRE);
        settle();
    }

    // past the entry dialogue to the npc: his painkiller, sword, gold and skill, and one more painkiller from his shop
    static void visitNpc() throws Exception {
        press(FIRE, FIRE, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, RIGHT, FIRE, FIRE, FIRE, RIGHT_SOFT, FIRE);
    }

    // waits until a chapter's entry has been handled, so that no key pressed meanwhile is dropped
    static void settle() throws Exception {
        Thread.sleep(300);
        for (int i = 0; i < 600 && (num("screenState") == 14 || ((Boolean) get("initialEntry")).booleanValue()); i++)
            Thread.sleep(25);
        Thread.sleep(500);
    }

    static Object get(String name) throws Exception {
        Field f = RpgCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static short[] stats() throws Exception {
        return (short[]) get("playerStats");
    }

    static byte[] bytes(String name) throws Exception {
        return (byte[]) get(name);
    }

    static Stage stage() throws Exception {
        return ((Stage[]) get("stages"))[num("currentStage")];
    }

    static void set(String name, Object value) throws Exception {
        Field f = RpgCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    // waits until the game thread has handled the key
    static void press(int... keys) throws Exception {
        for (int k = 0; k < keys.length; k++) {
            Thread.sleep(150);
            canvas.keyPressed(keys[k]);
            canvas.keyReleased(keys[k]);
            for (int i = 0; i < 400 && num("pendingKey") != -1000; i++) Thread.sleep(25);
        }
    }

    static void waitFor(String name, int value) throws Exception {
        for (int i = 0; i < 600 && num(name) != value; i++) Thread.sleep(25);
    }

    // attacks until the battle ends, then leaves its result
    static void fight() throws Exception {
        for (int i = 0; i < 40 && num("screenState") == 2 && num("battlePhase") != 4; i++) press(FIRE);
        if (num("screenState") == 2) press(FIRE);
    }

    // walks along x, then along y, fighting the random battles met on the way
    static void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 80 && (num("heroX") != x || num("heroY") != y); i++) {
            if (num("screenState") == 2) fight();
            else if (num("heroX") != x) press(num("heroX") < x ? RIGHT : LEFT);
            else press(num("heroY") < y ? DOWN : UP);
        }
        if (num("screenState") == 2) fight();
    }

    static byte[] record(String name, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] b = rs.getRecord(id);
        rs.closeRecordStore();
        return b;
    }
}

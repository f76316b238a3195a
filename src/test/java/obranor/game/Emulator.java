package obranor.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real GameMidlet in MicroEmulator inside the test JVM, as the start command does, and
 * reaches the running game's classes (they live in the emulator's MIDlet class loader) by name.
 * One game per JVM: surefire forks a new JVM for every test class.
 */
final class Emulator {
    static MIDlet midlet;
    static DisplayAccess keys;

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Value {
        Object get() throws Exception;
    }

    static void boot() throws Exception {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"obranor.game.GameMidlet"});
            }
        });
        t.setDaemon(true);
        t.start();
        waitUntil("the MIDlet starts", new Condition() {
            public boolean holds() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && m.getClass().getName().equals("obranor.game.GameMidlet")
                        && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
                        && MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() != null;
            }
        }, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class, e.g. get("GameState", "scene"). */
    static Object get(String cls, String name) throws Exception {
        return field(type(qualified(cls)), name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(type(qualified(cls)), name).set(null, value);
    }

    /** An instance field of a game object. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a static method (cls non-null) or an instance method (target) by name and arity. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type(qualified((String) target)) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static String qualified(String cls) {
        if (cls.indexOf('.') >= 0) {
            return cls;
        }
        return (cls.equals("GameData") || cls.equals("Unit") || cls.equals("Actor") || cls.equals("MapArray")
                ? "obranor.actor." : "obranor.game.") + cls;
    }

    static Object canvas() {
        return keys.getCurrent();
    }

    /** A field of the GameCanvas, e.g. its subState or wipeState. */
    static Object canvas(String name) throws Exception {
        return get(canvas(), name);
    }

    static int canvasInt(String name) throws Exception {
        return ((Number) canvas(name)).intValue();
    }

    /** Waits until a canvas field holds the value (a number or a boolean). */
    static void waitCanvas(final String name, final Object value, long ms) throws Exception {
        waitUntil(name + " == " + value, new Condition() {
            public boolean holds() throws Exception {
                return same(value, canvas(name));
            }
        }, ms);
    }

    /** Draws the current screen once into an image of its own; a drawing fault throws here. */
    static void render() throws Exception {
        Object image = call("javax.microedition.lcdui.Image", "createImage", 176, 208);
        call(canvas(), "renderScreen", call(image, "getGraphics"));
    }

    static int scene() throws Exception {
        return ((Number) call("GameState", "getScene")).intValue();
    }

    /** Presses and releases a key, then leaves the game two frames before the next key. */
    static void press(int key) throws Exception {
        keys.keyPressed(key);
        keys.keyReleased(key);
        Thread.sleep(130);
    }

    static int mode() throws Exception {
        return ((Number) get("GameCanvas", "mode")).intValue();
    }

    static int stage() throws Exception {
        return ((Number) get("GameState", "stage")).intValue();
    }

    static Object player() throws Exception {
        return call("GameState", "getPlayer");
    }

    /** An int or byte property of a game object through its getter, e.g. num(player(), "getHp"). */
    static int num(Object target, String getter) throws Exception {
        return ((Number) call(target, getter)).intValue();
    }

    /** A static number of GameState, e.g. gold. */
    static int state(String field) throws Exception {
        return ((Number) get("GameState", field)).intValue();
    }

    static Object point(int row, int col) throws Exception {
        return type("obranor.actor.Point").getConstructor(int.class, int.class).newInstance(row, col);
    }

    /** The unit whose footprint covers a cell of the current map, or null. */
    static Object unitAt(int row, int col) throws Exception {
        Object grid = call("GameData", "getGrid");
        Object id = call(grid, "getCellValue", get("MapArray", "KIND_CELL"), row, col, 2);
        return call(get("GameCanvas", "gameData"), "getActorById", id);
    }

    /**
     * Presses down until a menu's selection (a canvas field) is on an entry, waiting after each
     * press for the selection to move.
     */
    static void moveDownTo(final String field, int entry) throws Exception {
        for (int i = 0; i < 8 && canvasInt(field) != entry; i++) {
            final int before = canvasInt(field);
            press(-2);
            waitUntil(field + " moves", new Condition() {
                public boolean holds() throws Exception {
                    return canvasInt(field) != before;
                }
            }, 20000);
        }
        if (canvasInt(field) != entry) {
            throw new AssertionError(field + " never reached " + entry);
        }
    }

    /** The player's cell: {row, column}. */
    static int[] playerCell() throws Exception {
        Object p = call(call("GameState", "getPlayer"), "getPosition");
        return new int[] {((Number) get(p, "x")).intValue(), ((Number) get(p, "y")).intValue()};
    }

    /**
     * Holds a direction key until the player has crossed the given number of tiles, or until he
     * stops moving for half a second, then releases it.
     */
    static void walk(int key, int tiles) throws Exception {
        int[] last = playerCell();
        int moved = 0;
        long still = System.currentTimeMillis();
        keys.keyPressed(key);
        while (moved < tiles && System.currentTimeMillis() - still < 500) {
            Thread.sleep(5);
            int[] now = playerCell();
            if (now[0] != last[0] || now[1] != last[1]) {
                moved++;
                last = now;
                still = System.currentTimeMillis();
            }
        }
        keys.keyReleased(key);
        Thread.sleep(150);
    }

    /** Boots with the music off and goes on to the cover menu (scene 1, subState 3). */
    static void bootToCoverMenu() throws Exception {
        boot();
        waitForScene(0, 15000);
        waitCanvas("wipeState", 2, 20000);
        press(-7);
        waitCanvas("subState", 2, 15000);
        press(-5);
        waitCanvas("coverSlideDone", true, 20000);
    }

    /** From the cover menu's 开始游戏 on to the game menu (scene 1, subState 5). */
    static void bootToGameMenu() throws Exception {
        bootToCoverMenu();
        press(-5);
        waitCanvas("slideDone", true, 20000);
    }

    /**
     * From the game menu: 新的游戏, skips the intro crawl and turns the story pages with fire
     * until play (mode 3) starts.
     */
    static void newGameToPlay() throws Exception {
        press(-5);
        waitForScene(7, 20000);
        Thread.sleep(300);
        press(-7);
        waitForScene(8, 20000);
        playOn();
    }

    /**
     * A save record in the layout GameState.saveGame writes: level, experience, gold, the two
     * ration stocks, stage, chapter, the preset attack skill's slot (-1 none), no preset support
     * skill, the story flags, no equipment, the bag (each item {id, tier, level, attack, defence,
     * hp, mp}), the acquired quest items, then no wells.
     */
    static byte[] record(int level, int experience, int gold, int foodA, int foodB, int stage,
            int presetSkillSlot, byte[] eventFlags, byte[] questFlags, int[] acquired, int[]... bag)
            throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeByte(level);
        out.writeInt(experience);
        out.writeInt(gold);
        out.writeByte(foodA);
        out.writeByte(foodB);
        out.writeByte(stage);
        out.writeByte(0);
        out.writeByte(presetSkillSlot);
        out.writeByte(-1);
        out.write(eventFlags);
        out.write(questFlags);
        out.writeInt(0);
        out.writeInt(bag.length);
        for (int[] item : bag) {
            out.writeInt(item[0]);
            out.writeByte(item[1]);
            for (int i = 2; i < 7; i++) {
                out.writeInt(item[i]);
            }
        }
        out.writeInt(acquired.length);
        for (int id : acquired) {
            out.writeInt(id);
        }
        out.writeInt(0);
        out.writeByte(-1);
        return bytes.toByteArray();
    }

    /** The story flags of a game just past its prologue (chapter 1 done). */
    static byte[] eventFlagsAfterPrologue() {
        return new byte[] {0, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    static byte[] questFlagsAfterPrologue() {
        return new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /** From the game menu: stores the record as the save, then 继续游戏 until play starts. */
    static void continueGame(byte[] record) throws Exception {
        javax.microedition.rms.RecordStore rs =
                javax.microedition.rms.RecordStore.openRecordStore("OBRANOR_SMGhost", true);
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, record, 0, record.length);
        } else {
            rs.addRecord(record, 0, record.length);
        }
        rs.closeRecordStore();
        call("GameState", "checkSaveRecord");
        press(-2);
        if (canvasInt("itemIndex") != 1) {
            throw new AssertionError("继续游戏 is not enabled");
        }
        press(-5);
        waitForScene(8, 20000);
        playOn();
    }

    /**
     * Waits for play (mode 3), turning story pages with fire on the way, then two more frames:
     * mode 1 picks the mode before it sets the stage up.
     */
    static void playOn() throws Exception {
        waitUntil("play starts", new Condition() {
            public boolean holds() throws Exception {
                if (mode() == 3) {
                    return true;
                }
                if (mode() == 2) {
                    press(-5);
                }
                return false;
            }
        }, 120000);
        Thread.sleep(200);
    }

    static void waitUntil(String what, Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits up to 20 s for a value to become the expected one (numbers by value), then
     * asserts it: what a test checks after a key, a slow machine only delays.
     */
    static void expect(Object expected, Value actual) throws Exception {
        expect(null, expected, actual);
    }

    static void expect(String message, final Object expected, final Value actual) throws Exception {
        try {
            waitUntil(String.valueOf(expected), new Condition() {
                public boolean holds() throws Exception {
                    return same(expected, actual.get());
                }
            }, 20000);
        } catch (AssertionError timedOut) {
            Object now = actual.get();
            if (!same(expected, now)) {
                org.junit.Assert.assertEquals(message, expected, now);
            }
        }
    }

    private static boolean same(Object expected, Object actual) {
        if (expected instanceof Number && actual instanceof Number) {
            return ((Number) expected).longValue() == ((Number) actual).longValue();
        }
        return expected == null ? actual == null : expected.equals(actual);
    }

    static void waitForScene(final int scene, long ms) throws Exception {
        waitUntil("scene " + scene, new Condition() {
            public boolean holds() throws Exception {
                return scene() == scene;
            }
        }, ms);
    }
}

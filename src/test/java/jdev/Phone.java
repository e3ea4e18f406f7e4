package jdev;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game as MicroEmulator's headless phone does, with the record stores in memory, and
 * presses its keys the way the device does: keyPressed, then keyReleased.
 */
class Phone {
    /**
     * Arrows and soft keys use these device codes; digits use the MIDP codes 48-57, * 42 and # 35.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static {
        // The emulator is set up once per JVM, so every Phone shares one in-memory store, kept
        // between phones unless deleted.
        try {
            List<String> params = new ArrayList<>();
            params.add("--rms");
            params.add("memory");
            // The emulator is a private field of Headless, read by reflection.
            Common emulator = (Common) get(new Headless(), "emulator");
            emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        } catch (Exception e) {
            // A failed setup fails the class load, so no test runs without the emulator.
            throw new ExceptionInInitializerError(e);
        }
    }

    final CatMID midlet;
    final GameCanvas canvas;
    final GameScreen scene;

    /** A fresh phone: no saved game or settings, then the MIDlet is built and started. */
    Phone() throws Exception {
        this(false);
    }

    /** With keepRecords, the record store that an earlier run left is kept. */
    Phone(boolean keepRecords) throws Exception {
        // Deleting a store that doesn't exist throws; that is ignored.
        if (!keepRecords) {
            try {
                RecordStore.deleteRecordStore("game");
            } catch (Exception noStore) {
            }
        }
        midlet = new CatMID();
        midlet.startApp();
        canvas = (GameCanvas) get(midlet, "screen");
        scene = (GameScreen) get(canvas, "scene");
    }

    /**
     * Closes the music and ends the worker thread. A cancelable menu or screen is left with the
     * right soft key, never play itself; a thread in the title menu, which can't be cancelled,
     * keeps waiting there. True once the thread has ended.
     */
    boolean close() throws Exception {
        set(canvas, "exitRequested", true);
        // The loop gives the worker at most 40 * 250 ms = 10 s to end.
        if (scene.bgmPlayer != null) {
            scene.bgmPlayer.close();
        }
        Thread worker = (Thread) get(canvas, "worker");
        for (int i = 0; i < 40 && worker.isAlive(); i++) {
            worker.join(250);
            Object menu = get0("menuItems");
            // The title menu can't be cancelled, so pressing on there is pointless.
            if (!worker.isAlive() || menu != null && !(Boolean) get0("canCancel")) {
                break;
            }
            // In plain play no key is pressed; elsewhere the right soft key leaves the screen.
            if (menu != null || !inPlay()) {
                canvas.keyPressed(SOFT_RIGHT);
                canvas.keyReleased(SOFT_RIGHT);
            }
        }
        return !worker.isAlive();
    }

    /** A short tap, seen once by the next poll. */
    void tap(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // The worker clears heldKey when it polls; the pause then lets the screen act on the key.
        waitFor(() -> heldKey() == 0, "key " + key + " polled");
        Thread.sleep(120);
    }

    /** A key held long enough for a screen that polls the keyboard a second time. */
    void hold(int key, int millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        waitFor(() -> heldKey() == 0, "key " + key + " released");
        Thread.sleep(120);
    }

    int heldKey() {
        try {
            return (Integer) get(canvas, "heldKey");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void waitFor(BooleanSupplier condition, String what) throws Exception {
        // Each wait fails after 15 s and rechecks every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The text of the message box on screen, or null. */
    String message() {
        String[] lines = (String[]) get0("messageLines");
        // The lines are joined with no separator.
        return lines == null ? null : String.join("", lines);
    }

    /**
     * Waits for a message box, then closes it. A press while the typewriter still types is
     * dropped, so the key is pressed again until the box goes.
     */
    String closeMessage() throws Exception {
        waitFor(() -> message() != null, "a message");
        String text;
        // Two equal reads 250 ms apart mean the typewriter has finished.
        do {
            text = message();
            Thread.sleep(250);
        } while (!text.equals(message()));                      // the typewriter has finished
        long end = System.currentTimeMillis() + 15000;
        while (text.equals(message())) {
            Assert.assertTrue("the message " + text + " closes", System.currentTimeMillis() < end);
            tap(FIRE);
        }
        return text;
    }

    /** In play, the in-game menu's entry (0 status .. 4 system). */
    void pauseMenu(int entry) throws Exception {
        tap(SOFT_LEFT);
        waitFor(() -> get0("menuItems") != null, "the in-game menu");
        for (int i = 0; i < entry; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        waitFor(() -> get0("menuItems") == null, "the in-game menu to close");
    }

    /** From launch to the title menu, cutting the splash short. */
    Phone title() throws Exception {
        // Presses without releases cut the splash short.
        canvas.keyPressed(FIRE);
        canvas.keyPressed(FIRE);
        canvas.keyPressed(FIRE);
        waitFor(() -> canvas.state == 100 && get0("menuItems") != null, "the title menu");
        return this;
    }

    /** Title entry 1, New game: play on map 0. */
    Phone newGame() throws Exception {
        title();
        // DOWN moves from title entry 0 to entry 1.
        tap(DOWN);
        tap(FIRE);
        waitFor(() -> canvas.state == 101 && scene.accessStat(0, 0, false) == 4, "play on map 0");
        return this;
    }

    /** Puts a unit on a tile, as if it had walked there, and ends any walk it had started. */
    void place(Unit unit, int col, int row) {
        // Clearing the path and its flags keeps the unit from resuming an old walk.
        unit.path.removeAllElements();
        unit.following = unit.pathStart = false;
        if (unit.stats[10] == 1) {
            unit.setAction(unit.stats[9] % 4, 0);               // a walk already started ends
        }
        // Both stat pairs hold the tile, and the screen position is recomputed from it.
        unit.stats[0] = unit.stats[2] = (byte) col;
        unit.stats[1] = unit.stats[3] = (byte) row;
        scene.isoToScreen(col, row, unit.attrs);
        if (unit == scene.player) {
            scene.centerCamera(unit.attrs[0], unit.attrs[1], false, true);
        }
    }

    /** Keeps a unit where it stands: it skips its next decisions. */
    static void hold(Unit unit) {
        unit.stats[15] = 0;
        unit.stats[11] = 120;
    }

    /** The first map object of a unit class. */
    Unit unitOfClass(int unitClass) {
        for (int i = 0; i < scene.mapObjects.size(); i++) {
            Unit unit = (Unit) scene.mapObjects.elementAt(i);
            if (unit.frames != null && unit.stats[13] == unitClass) {
                return unit;
            }
        }
        return null;
    }

    boolean inPlay() {
        return canvas.state == 101 && scene.accessStat(0, 0, false) == 4 && message() == null;
    }

    Object get0(String name) {
        try {
            return get(canvas, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of an object, or a static field of a class. */
    static Object get(Object owner, String name) throws Exception {
        // For a Class owner, Field.get reads a static field and ignores the owner.
        Field f = field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Superclasses are searched too, so inherited private fields are found.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException next) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}

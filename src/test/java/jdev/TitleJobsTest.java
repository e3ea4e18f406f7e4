/*
 * Drives the real MIDlet through a Phone harness, with key taps and waits on the canvas state: 0
 * for the splash, 100 for the title, 101 in game, 2 for help and 3 for credits. Each test builds
 * its own Phone and the after-method closes it. Some tests also read the "game" record store to
 * check the settings written at launch and on exit, or quit and relaunch to check that a save
 * survives. Private fields are read and set by reflection through Phone.get and Phone.set.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Jobs J1-J6: the splash and the title menu. */
public class TitleJobsTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        // phone stays null if the Phone constructor threw, and then there is nothing to close.
        if (phone != null) {
            phone.close();
        }
    }

    /** CatMID.exit has destroyed the MIDlet. */
    private static boolean gone() {
        // The static instance field is read by reflection, and a failure is rethrown unchecked so
        // the method fits inside the waitFor lambdas.
        try {
            return Phone.get(CatMID.class, "instance") == null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void launchCutsTheSplashShortAndShowsTheTitle() throws Exception {
        phone = new Phone();
        assertEquals(0, phone.canvas.state);
        phone.canvas.keyPressed(Phone.FIRE);
        assertEquals("the countdown is cut short", 7, Phone.get(phone.canvas, "tick"));
        // The first FIRE cuts the countdown to 7 and the second to 3.
        phone.canvas.keyPressed(Phone.FIRE);
        assertEquals(3, Phone.get(phone.canvas, "tick"));
        phone.waitFor(() -> phone.canvas.state == 100, "the title");
        RecordStore store = RecordStore.openRecordStore("game", false);
        assertEquals(3, store.getRecord(1).length);
        store.closeRecordStore();
        phone.title();
        phone.tap(Phone.DOWN);
        assertEquals(1, Phone.get(phone.canvas, "pageIndex"));
        // DOWN moved to index 1, one UP goes back to 0, and the second wraps to the last entry, 4.
        phone.tap(Phone.UP);
        phone.tap(Phone.UP);
        assertEquals("the title menu wraps around its 5 entries", 4, Phone.get(phone.canvas, "pageIndex"));
    }

    @Test
    public void continueWithNoSaveStartsANewGame() throws Exception {
        phone = new Phone().title();
        phone.tap(Phone.FIRE);
        assertEquals(phone.canvas.getLine(phone.canvas.strings[4], 2), phone.closeMessage());
        phone.waitFor(() -> phone.canvas.state == 101 && phone.scene.accessStat(0, 0, false) == 4, "a new game");
        assertEquals(0, phone.scene.accessStat(2, 0, false));
    }

    @Test
    public void continueResumesTheGameSavedBeforeExit() throws Exception {
        phone = new Phone().newGame();
        Pet player = phone.scene.player;
        // Two presses held to the right must move the player past column 2, so the saved column
        // differs from a new game's.
        phone.hold(Phone.RIGHT, 600);
        phone.hold(Phone.RIGHT, 600);
        player.counters[3] = 4;
        player.slots[0][1] = 2;
        player.stats[5] = 6;
        byte x = player.stats[0];
        assertTrue("walked", x > 2);
        phone.pauseMenu(4);
        phone.tap(Phone.FIRE);                                  // system menu: save
        phone.closeMessage();
        // Four DOWNs reach the quit entry of the menu.
        for (int i = 0; i < 4; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);                                  // quit, and save first
        phone.tap(Phone.FIRE);
        phone.title();
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);                                  // title: exit
        phone.waitFor(() -> gone(), "the exit");
        phone.close();

        // A new Phone after the exit gives a second launch, which finds the record store left by
        // the first.
        phone = new Phone(true).title();
        phone.tap(Phone.FIRE);                                  // title: continue
        phone.waitFor(() -> phone.canvas.state == 101 && phone.scene.accessStat(0, 0, false) == 4, "the saved game");
        player = phone.scene.player;
        assertEquals(0, phone.scene.accessStat(2, 0, false));
        assertEquals(x, player.stats[0]);
        assertEquals(2, player.stats[1]);
        assertEquals(6, player.stats[5]);
        assertEquals(4, player.counters[3]);
        // Only the middle slot was set before saving, and the other two keep -1.
        assertArrayEquals(new byte[] {-1, 2, -1}, player.slots[0]);
    }

    @Test
    public void newGameResetsThePlayerAndLoadsMapZero() throws Exception {
        phone = new Phone().newGame();
        Pet player = phone.scene.player;
        assertEquals(0, phone.scene.accessStat(2, 0, false));
        assertEquals(2, player.stats[0]);
        assertEquals(2, player.stats[1]);
        assertArrayEquals(new byte[] {3, 2, 1}, new byte[] {player.counters[14], player.counters[15], player.counters[16]});
        assertEquals(100, player.money);
        assertArrayEquals(new short[] {10, 8, 12, 5}, new short[] {player.attrs[4], player.attrs[5], player.attrs[6], player.attrs[7]});
        assertEquals(72, player.attrs[11]);
        assertEquals(72, player.attrs[15]);
    }

    @Test
    public void helpScrollsOneLineAtATimeAndReturns() throws Exception {
        phone = new Phone().title();
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.waitFor(() -> phone.canvas.state == 2, "the help");
        assertTrue("the help is longer than the screen", (Integer) phone.get0("pageCount") > 1);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.UP);
        // Two DOWNs and one UP leave the help on page 1.
        assertEquals(1, phone.get0("pageIndex"));
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.canvas.state == 100, "the title again");
    }

    @Test
    public void creditsShowAndReturn() throws Exception {
        phone = new Phone().title();
        phone.tap(Phone.UP);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.waitFor(() -> phone.canvas.state == 3, "the credits");
        assertEquals(2, phone.canvas.creditsLayers.size());
        phone.tap(Phone.FIRE);
        phone.waitFor(() -> phone.canvas.state == 100, "the title again");
    }

    @Test
    public void exitRewritesTheSettingsAndEndsTheMidlet() throws Exception {
        phone = new Phone().title();
        // Sound is turned off so the exit must write a setting that differs from the one written
        // at launch.
        Phone.set(phone.scene, "soundOn", false);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.waitFor(() -> gone(), "the exit");
        RecordStore store = RecordStore.openRecordStore("game", false);
        assertArrayEquals(new byte[] {0, 1, -1}, store.getRecord(1));
        store.closeRecordStore();
    }
}

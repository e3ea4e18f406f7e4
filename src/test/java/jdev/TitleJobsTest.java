package jdev;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Jobs J1-J6: the splash and the title menu. */
public class TitleJobsTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void launchCutsTheSplashShortAndShowsTheTitle() throws Exception {
        phone = new Phone();
        assertEquals(0, phone.canvas.state);
        phone.canvas.keyPressed(Phone.FIRE);
        assertEquals("the countdown is cut short", 7, Phone.get(phone.canvas, "tick"));
        phone.canvas.keyPressed(Phone.FIRE);
        assertEquals(3, Phone.get(phone.canvas, "tick"));
        phone.waitFor(() -> phone.canvas.state == 100, "the title");
        RecordStore store = RecordStore.openRecordStore("game", false);
        assertEquals(3, store.getRecord(1).length);
        store.closeRecordStore();
    }
}

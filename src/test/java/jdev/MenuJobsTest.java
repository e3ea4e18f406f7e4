/*
 * Drives the in-game menu through the device's key handling and checks what each screen changes in
 * the player and the scene. Each test inherits a new game on map 0 from NewGame, and the @Before
 * step freezes the class-1 enemy so it cannot interrupt the menus. The scene's screen mode is read
 * with accessStat(0, 0, false), where 4 is play, and every step waits for the mode it expects
 * before pressing on. Taps and holds go through Phone, which waits until the key has been polled,
 * so an assertion after a key sees the screen's reaction. The save and quit tests read the record
 * store "game" directly.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs J13-J19 and J22-J24: the in-game menu and its screens, with the device's keys. */
public class MenuJobsTest extends NewGame {
    @Before
    public void holdTheEnemy() {
        Phone.hold(phone.unitOfClass(1));
    }

    /**
     * Screen mode of the scene: 4 is play, and the menu screens use 7 to 12, as the waits in these
     * tests expect.
     */
    private int mode() {
        return scene.accessStat(0, 0, false);
    }

    /**
     * Polls mode() every 20 ms; Phone.waitFor fails the test once 15 seconds pass without a match.
     */
    private void waitMode(int mode) throws Exception {
        phone.waitFor(() -> mode() == mode, "mode " + mode);
    }

    @Test
    public void theMenuOpensEachScreenAndHashCyclesThem() throws Exception {
        // The left soft key opens the menu and the right one cancels it back to play before any
        // entry is picked.
        phone.tap(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.get0("menuItems") != null, "the in-game menu");
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitFor(phone::inPlay, "the cancelled menu");
        // Menu entries 0 to 4 lead to these modes in order: status 8, skills 7, items 9, quests 10
        // and system 12.
        int[] modes = {8, 7, 9, 10, 12};
        for (int entry = 0; entry < 5; entry++) {
            phone.pauseMenu(entry);
            waitMode(modes[entry]);
            // The right soft key is held 150 ms, not tapped, so a screen that polls the keyboard a
            // second time still sees it. Each screen must be back in play, mode 4, before the next
            // entry is opened.
            phone.hold(Phone.SOFT_RIGHT, 150);
            waitMode(4);
        }
        // These are the ASCII codes that MIDP reports for keys 4, 6, 7 and 9. Each one opens the
        // screen of menu entries 0 to 3 directly from play.
        int[] keys = {52, 54, 55, 57};
        for (int i = 0; i < 4; i++) {
            phone.tap(keys[i]);
            waitMode(modes[i]);
            phone.hold(Phone.SOFT_RIGHT, 150);
            waitMode(4);
        }
        // Key 4 opens status, then each held # (35) moves on in entry order. For i = 1 that gives
        // modes[1] = 7, and for i = 5 it gives modes[0] = 8, so the cycle wraps from the system
        // screen back to status.
        phone.tap(52);
        for (int i = 1; i <= 5; i++) {
            phone.hold(35, 150);
            waitMode(modes[i % 5]);
        }
    }

    @Test
    public void statusSpendsPointsAndRecomputesTheDerivedStats() throws Exception {
        // Four attribute points, one for each base stat in attrs[4] to attrs[7].
        player.points[0] = 4;
        phone.tap(52);
        waitMode(8);
        // Key 5 (53) spends a point on the stat under the cursor and DOWN moves to the next one,
        // so each stat gains exactly one.
        for (int stat = 0; stat < 4; stat++) {
            phone.tap(53);
            phone.tap(Phone.DOWN);
        }
        assertArrayEquals(new short[] {11, 9, 13, 6}, new short[] {player.attrs[4], player.attrs[5], player.attrs[6], player.attrs[7]});
        // With str 11, def 9, vit 13 and int 6, the derived stats are: attack 1.5 x 11 = 16.5,
        // truncated to 16; defence 11/4 + 9/2 + 13/4 = 2 + 4 + 3 in integer division; HP 6 x 13 =
        // 78; SP 6 + 4 x 6 = 30.
        assertEquals("attack 1.5 x str", 16, player.attrs[9]);
        assertEquals("defence str/4 + def/2 + vit/4", 2 + 4 + 3, player.attrs[10]);
        assertEquals("max HP 6 x vit", 78, player.attrs[11]);
        assertEquals("max SP 6 + 4 x int", 30, player.attrs[12]);
        assertEquals(0, player.points[0]);
        // Once points[0] is 0, another key 5 is refused and strength stays 11.
        phone.tap(53);
        assertEquals("no points left", 11, player.attrs[4]);
    }

    @Test
    public void theSkillTreeLearnsAndRaisesSkills() throws Exception {
        // Four skill points: level 1 costs 1 and level 2 costs 3, which spends them all.
        player.points[1] = 4;
        phone.tap(54);
        waitMode(7);
        // Skill 0's level is kept in the low three bits of skillLevels, and its learned flag is
        // bit 0 of attrs[14].
        phone.hold(53, 150);
        assertEquals(1, player.skillLevels & 7);
        assertEquals(1, player.attrs[14] & 1);
        phone.hold(53, 150);
        // Levels are stored as filled bits, 1 then 3 then 7, not as a count.
        assertEquals("level 2 for 3 points", 3, player.skillLevels & 7);
        assertEquals(0, player.points[1]);
        // With no points left, the third purchase on cursor 0 opens labels[46] instead of raising
        // the level.
        phone.hold(53, 150);
        assertEquals("labels[46]", scene.labels[46], phone.closeMessage());
        // Three steps right move menuCursor from 0 to 3. The field is private, so it is read by
        // reflection as a Byte.
        phone.hold(Phone.RIGHT, 150);
        phone.hold(Phone.RIGHT, 150);
        phone.hold(Phone.RIGHT, 150);
        assertEquals(3, (int) (Byte) Phone.get(scene, "menuCursor"));
        phone.hold(53, 150);
        // The same empty-handed purchase on cursor 3 shows a different label, 44, from the one
        // shown on cursor 0.
        assertEquals(scene.labels[44], phone.closeMessage());
    }

    /** Opens the item screen on the list (slot cursor 3). */
    private void items() throws Exception {
        phone.tap(55);
        waitMode(9);
        // UP moves the focus from the equipment slots to the item list, which the screen marks as
        // subCursor 3.
        phone.tap(Phone.UP);
        assertEquals((byte) 3, Phone.get(scene, "subCursor"));
    }

    @Test
    public void equippingAFullSetGivesItsBonusAndPotionsAreDrunk() throws Exception {
        // One each of items 1, 2 and 3, which together fill tab 0's three slots and form set 0.
        player.counters[1] = player.counters[2] = player.counters[3] = 1;
        items();
        // Three presses put items 1, 2 and 3 into slots 0 to 2 in that order, each confirmed with
        // labels[43].
        for (int item = 1; item <= 3; item++) {
            phone.tap(53);
            assertEquals(scene.labels[43], phone.closeMessage());
        }
        assertArrayEquals(new byte[] {1, 2, 3}, player.slots[0]);
        assertEquals("set 0", 0, player.setBonuses[0]);
        // Base strength is 10 and base defence is 8, so the full set adds 4 and 3 + 2.
        assertEquals("the swords' and shield's bonuses", 10 + 4, player.attrs[4]);
        assertEquals(8 + 3 + 2, player.attrs[5]);
        // DOWN moves into the slot row, and key 5 on slot 0 takes item 1 off. That breaks the set,
        // returns the item to the bag and removes its strength.
        phone.tap(Phone.DOWN);
        phone.tap(53);
        assertEquals("unequipped", -1, player.slots[0][0]);
        assertEquals(-1, player.setBonuses[0]);
        assertEquals(1, player.counters[1]);
        assertEquals(10, player.attrs[4]);
        // HP is lowered to 10 so the potion's effect can be measured.
        player.attrs[15] = 10;
        phone.tap(Phone.UP);                                    // back to the list: 1, 14, 15, 16
        // RIGHT moves from item 1 to potion 14. Drinking it shows labels[42] and leaves 2 of the 3
        // potions a new game holds.
        phone.tap(Phone.RIGHT);
        phone.tap(53);
        assertEquals(scene.labels[42], phone.closeMessage());
        assertEquals(2, player.counters[14]);
        assertTrue(player.attrs[15] > 10);
    }

    @Test
    public void craftingTurnsMaterialsIntoTheNextTier() throws Exception {
        // One each of items 0 to 6, used as materials.
        for (int i = 0; i < 7; i++) {
            player.counters[i] = 1;
        }
        items();
        // Two presses of * (42) move the item screen to tab 2, which is crafting.
        phone.tap(42);
        phone.tap(42);
        assertEquals(2, scene.craftTab);
        // One craft consumes item 0 among its materials and yields three items in all, spread over
        // ids 7 to 10.
        phone.tap(53);
        int made = 0;
        for (int i = 7; i <= 10; i++) {
            made += player.counters[i];
        }
        assertEquals("three of items 7-10", 3, made);
        assertEquals(0, player.counters[0]);
        // A second craft lacks item 0, so it only shows this shortage text.
        phone.tap(53);
        assertEquals("材料不足", phone.closeMessage());
        assertEquals(3, made);
    }

    @Test
    public void theQuestLogListsUnlockedHintsAndShowsOne() throws Exception {
        // Flags 0 and 2 are set and flag 1 stays 0, so the quest list holds indices 0 and 2. DOWN
        // then selects entry 1 of that list.
        scene.unlockFlags[0] = 1;
        scene.unlockFlags[2] = 2;
        phone.tap(57);
        waitMode(10);
        phone.tap(Phone.DOWN);
        assertArrayEquals(new byte[] {0, 2}, (byte[]) Phone.get(scene, "questIndices"));
        assertEquals((byte) 1, Phone.get(scene, "detailIndex"));
        // Key 5 toggles the detail view of the selected quest on and off.
        phone.tap(53);
        assertTrue((Boolean) Phone.get(scene, "showDetail"));
        phone.tap(53);
        assertFalse((Boolean) Phone.get(scene, "showDetail"));
    }

    @Test
    public void theShopSellsPotionsAndBuysAnything() throws Exception {
        // The true argument makes accessStat write the mode, and 11 is the shop.
        scene.accessStat(0, 11, true);                          // as the villager's script op 4
        waitMode(11);
        // Key 5 buys the first item, potion 14 for 20. Money drops from 100 to 80 and the potions
        // rise from 3 to 4.
        phone.tap(53);
        assertEquals("potion 14 for 20", 80, player.money);
        assertEquals(4, player.counters[14]);
        // DOWN moves to the sell side. Item 6 is given just before, so it is the first held item;
        // it sells for 40.
        phone.tap(Phone.DOWN);
        player.counters[6] = 1;
        phone.tap(53);                                          // sells the first held item: 6
        assertEquals(0, player.counters[6]);
        assertEquals(80 + 40, player.money);
        phone.hold(Phone.SOFT_RIGHT, 150);
        waitMode(4);
    }

    /**
     * Opens entry 4, the system screen (mode 12), steps down option times and picks with key 5.
     * Option 0 saves, 2 toggles music, 3 is help and 4 is quit, as the tests below use them.
     */
    private void systemMenu(int option) throws Exception {
        phone.pauseMenu(4);
        waitMode(12);
        for (int i = 0; i < option; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(53);
    }

    @Test
    public void saveWritesTheGameRecord() throws Exception {
        systemMenu(0);
        assertEquals("保存成功", phone.closeMessage());
        // A save leaves two records. Byte 2 of record 1, the settings record, holds the game
        // record's id, 2.
        assertEquals(2, records().length);
        assertEquals("the first save's settings keep the game record's id", 2, records()[0][2]);
        // Saving again overwrites the existing record: there are still two records and the same
        // id.
        phone.tap(53);
        phone.closeMessage();
        assertEquals(2, records()[0][2]);
        assertEquals(2, records().length);
    }

    /** The records of the store "game". */
    private static byte[][] records() throws Exception {
        // With createIfNecessary false, the open throws if the store is missing. Record ids start
        // at 1, hence i + 1.
        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[][] records = new byte[store.getNumRecords()][];
        for (int i = 0; i < records.length; i++) {
            records[i] = store.getRecord(i + 1);
        }
        store.closeRecordStore();
        return records;
    }

    @Test
    public void musicTogglesAndHelpAndQuitReturn() throws Exception {
        // Option 2 turns the sound off, and a second key 5 turns it back on.
        systemMenu(2);
        assertFalse((Boolean) Phone.get(scene, "soundOn"));
        phone.tap(53);
        assertTrue((Boolean) Phone.get(scene, "soundOn"));
        // One DOWN reaches help, canvas state 2; the right soft key returns to the game, state
        // 101. One more DOWN then reaches quit.
        phone.tap(Phone.DOWN);
        phone.tap(53);
        phone.waitFor(() -> phone.canvas.state == 2, "the help");
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.canvas.state == 101, "the game");
        phone.tap(Phone.DOWN);
        phone.tap(53);
        phone.waitFor(() -> phone.message() != null, "the quit question");
        // The quit question is canvas string 7. Answering no goes to the title, state 100, and the
        // store ends with one record instead of the two a save leaves.
        assertEquals(phone.canvas.strings[7], phone.message());
        phone.tap(Phone.SOFT_RIGHT);                            // no: quit without saving
        phone.waitFor(() -> phone.canvas.state == 100, "the title");
        assertEquals("no game record", 1, records().length);
    }
}

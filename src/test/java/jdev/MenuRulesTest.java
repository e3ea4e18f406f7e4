/*
 * Checks the rules the menu screens rest on: skill costs and prerequisites, equipment sets per
 * tab, crafting tiers with their odds and shortages, shop money and stock, and how
 * GameCanvas.menuItemValue decodes item tables. Like MenuJobsTest it freezes the class-1 enemy,
 * and it also replaces the scene's rng with a Random seeded with 3, so the crafting outcomes
 * repeat from run to run. The helpers cursorTo, equip and craft open their screen only when the
 * mode differs, so one test can call them many times in a row on the same screen.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules the menu screens rest on. */
public class MenuRulesTest extends NewGame {
    @Before
    public void holdTheEnemy() throws Exception {
        Phone.hold(phone.unitOfClass(1));
        // The scene's rng field is set by reflection; the fixed seed keeps the tier-2 crafting
        // results the same on every run.
        Phone.set(scene, "rng", new Random(3));
    }

    /**
     * Steps right one hold at a time until menuCursor, read by reflection as a Byte, equals the
     * target.
     */
    private void cursorTo(int cursor) throws Exception {
        while ((Byte) Phone.get(scene, "menuCursor") != cursor) {
            phone.hold(Phone.RIGHT, 150);
        }
    }

    @Test
    public void skillsCostOneThreeAndFivePointsAndNeedTheirPrerequisites() throws Exception {
        // Twenty points, enough for every purchase below, so an unchanged count shows that a
        // purchase was refused.
        player.points[1] = 20;
        phone.tap(54);
        phone.waitFor(() -> scene.accessStat(0, 0, false) == 7, "the skill tree");
        // Cursor 3 (skill 1) needs skill 0, and cursor 8 (skill 2) needs skills 0 and 1. Both are
        // refused while nothing is learned.
        cursorTo(3);
        phone.hold(53, 150);
        assertEquals("cursor 3 needs skill 0", 20, player.points[1]);
        cursorTo(8);
        phone.hold(53, 150);
        assertEquals("cursor 8 needs skills 0 and 1", 20, player.points[1]);
        // Three purchases take skill 0 to level 3, bits 7, for 1 + 3 + 5 = 9 points, leaving 11. A
        // fourth purchase changes nothing.
        cursorTo(0);
        phone.hold(53, 150);
        phone.hold(53, 150);
        phone.hold(53, 150);
        assertEquals(7, player.skillLevels & 7);
        assertEquals("1 + 3 + 5 points", 11, player.points[1]);
        phone.hold(53, 150);
        assertEquals("level 3 is the top", 11, player.points[1]);
        // With skill 0 learned, cursor 3 buys level 1 of skill 1 for one point, 11 to 10, and sets
        // bit 1 of attrs[14]. Cursor 8 then sets bit 2.
        cursorTo(3);
        phone.hold(53, 150);
        assertEquals("skill 1", 2, player.attrs[14] & 2);
        assertEquals(10, player.points[1]);
        cursorTo(8);
        phone.hold(53, 150);
        assertEquals("skill 2", 4, player.attrs[14] & 4);
        // Level 2 costs 3, so with 2 points the purchase is refused with labels[45] and the points
        // are kept.
        player.points[1] = 2;
        phone.hold(53, 150);
        assertEquals(scene.labels[45], phone.closeMessage());
        assertEquals(2, player.points[1]);
        // Two purchases on cursor 6 spend exactly the 4 points given.
        player.points[1] = 4;
        cursorTo(6);
        phone.hold(53, 150);
        phone.hold(53, 150);
        assertEquals("cursor 6 to level 2", 0, player.points[1]);
        phone.hold(Phone.SOFT_RIGHT, 150);
        phone.waitFor(() -> scene.accessStat(0, 0, false) == 4, "play");
        // Back in play, slot 10 is equipped and key 8 (56) casts it; the cast records the skill in
        // stats[20].
        scene.equippedSlot = 10;
        phone.tap(56);
        phone.waitFor(() -> player.stats[20] == 10, "the cast of skill 10");
        // The expected level 2 involves bit 31 of skillLevels, which the message says is read as a
        // level bit and not as the int's sign.
        assertEquals("bit 31 is a level bit, not a sign", 2, player.stats[26]);
    }

    /** Equips the lowest held item into the current tab and returns the tab's set. */
    private int equip(int tab, byte[] slots, int item) throws Exception {
        // Overwrites the tab's three slots with the given ones, leaving slot 2 (-1) free for the
        // single held item.
        System.arraycopy(slots, 0, player.slots[tab], 0, 3);
        player.counters[item] = 1;
        // The item screen is opened only when it is not already showing, so repeated calls stay on
        // it. UP moves the focus onto the list.
        if (scene.accessStat(0, 0, false) != 9) {
            phone.tap(55);
            phone.waitFor(() -> scene.accessStat(0, 0, false) == 9, "the item screen");
            phone.tap(Phone.UP);
        }
        // Each * (42) moves to the next tab until craftTab matches.
        while (scene.craftTab != tab) {
            phone.tap(42);
        }
        phone.tap(53);
        phone.closeMessage();
        // The item has to land in the free slot 2 before the tab's set is returned.
        assertEquals(item, player.slots[tab][2]);
        return player.setBonuses[tab];
    }

    @Test
    public void aFullTabOfThreeThatFormsASetGivesIt() throws Exception {
        // Tab 0 sets: 1, 2, 3 is set 0; 1, 5, 9 is set 4; 1, 2, 6 is none. Tab 1 has its own sets,
        // so 3, 7, 11 is set 6 there, while 1, 2, 3 gives -1.
        assertEquals(0, equip(0, new byte[] {1, 2, -1}, 3));
        assertEquals("1, 5 and 9 form set 4", 4, equip(0, new byte[] {1, 5, -1}, 9));
        assertEquals("no set", -1, equip(0, new byte[] {1, 2, -1}, 6));
        assertEquals("3, 7 and 11 form armour set 6", 6, equip(1, new byte[] {3, 7, -1}, 11));
        assertEquals("a weapon set is no armour set", -1, equip(1, new byte[] {1, 2, -1}, 3));
    }

    /**
     * Opens the crafting tab (item screen, then two * presses) unless the item screen is already
     * showing. It then steps DOWN until craftTier equals the tier and presses key 5.
     */
    private void craft(int tier) throws Exception {
        if (scene.accessStat(0, 0, false) != 9) {
            phone.tap(55);
            phone.waitFor(() -> scene.accessStat(0, 0, false) == 9, "the item screen");
            phone.tap(42);
            phone.tap(42);
        }
        while (scene.craftTier != tier) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(53);
    }

    @Test
    public void craftingConsumesItsMaterialsOrFails() throws Exception {
        // One each of items 7 to 10, the materials of tier 1.
        for (int i = 7; i <= 10; i++) {
            player.counters[i] = 1;
        }
        // Tier 1 consumes all four materials and yields two items, spread over ids 11 and 12. A
        // second try, with the materials gone, shows the shortage text.
        craft(1);
        assertEquals(2, player.counters[11] + player.counters[12]);
        assertEquals(0, player.counters[7] + player.counters[8] + player.counters[9] + player.counters[10]);
        craft(1);
        assertEquals("材料不足", phone.closeMessage());
        int made = 0, failed = 0;
        // Ten tier-2 crafts, each given fresh copies of items 11 and 12. With the seeded rng, some
        // add an item 13 and the rest show the failure text, but both materials are consumed
        // either way.
        for (int i = 0; i < 10; i++) {
            player.counters[11] = player.counters[12] = 1;
            int before = player.counters[13];
            craft(2);
            if (player.counters[13] > before) {
                made++;
            } else {
                assertEquals("失败了", phone.closeMessage());
                failed++;
            }
            assertEquals(0, player.counters[11] + player.counters[12]);
        }
        assertTrue("the advanced tier succeeds 60% of the time: " + made, made > 0 && failed > 0);
        // With item 12 missing, tier 2 is refused before anything is consumed, so item 11 is still
        // held.
        player.counters[11] = 1;
        player.counters[12] = 0;
        craft(2);
        assertEquals("材料不足", phone.closeMessage());
        assertEquals(1, player.counters[11]);
    }

    @Test
    public void theShopChecksMoneyAndStock() throws Exception {
        scene.accessStat(0, 11, true);
        phone.waitFor(() -> scene.accessStat(0, 0, false) == 11, "the shop");
        // Two steps right from potion 14 select potion 16, priced 60. With 59 the purchase is
        // refused and the single potion 16 stays.
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.RIGHT);
        player.money = 59;
        phone.tap(53);
        assertEquals("potion 16 costs 60", "你的金钱不足", phone.closeMessage());
        assertEquals(1, player.counters[16]);
        // Exactly 60 is enough and leaves 0.
        player.money = 60;
        phone.tap(53);
        assertEquals(0, player.money);
        assertEquals(2, player.counters[16]);
        // With 9 held, the purchase is refused as full and the 500 is kept.
        player.money = 500;
        player.counters[16] = 9;
        phone.tap(53);
        assertEquals("此项物品已装满", phone.closeMessage());
        assertEquals(500, player.money);
    }

    @Test
    public void menuItemValueDecodesKindIndexShiftAndBits() {
        GameCanvas game = phone.canvas;
        // On itemNames, field 2 of record 1 is 4 and field 6 of record 16 is 60. Field 0 writes
        // the item's name into the one-element array and returns 0.
        assertEquals("item 1's strength", 4, game.menuItemValue(scene.itemNames, 1, 2, 0, null, false));
        assertEquals("item 16's price", 60, game.menuItemValue(scene.itemNames, 16, 6, 0, null, false));
        String[] name = {""};
        assertEquals(0, game.menuItemValue(scene.itemNames, 2, 0, 0, name, false));
        assertEquals("铁盾", name[0]);
        // Record 17 and field 7 both lie outside the table and give 0.
        assertEquals("a missing record", 0, game.menuItemValue(scene.itemNames, 17, 2, 0, null, false));
        assertEquals("a missing field", 0, game.menuItemValue(scene.itemNames, 1, 7, 0, null, false));
        // Each field is described by one int in the second element, one byte per part: kind, int
        // index, shift and bit count. Field 0 reads 4 bits from bit 4 of int 1, and 0x1234 >> 4 =
        // 0x123 has low nibble 3. Field 1 has a bit count of 0. Field 2 has kind 0, which reads
        // text from the String array.
        Vector table = new Vector();
        table.addElement(new String[] {"a", "b"});
        table.addElement(new int[] {1 | 1 << 8 | 4 << 16 | 4 << 24, 1 | 1 << 8 | 8 << 16, 0});
        table.addElement(new String[] {"x"});
        table.addElement(new int[] {0, 0x1234});
        assertEquals("bits 4-7 of int 1", 3, game.menuItemValue(table, 0, 0, 0, null, false));
        assertEquals("0 bits give 0", 0, game.menuItemValue(table, 0, 1, 0, null, false));
        String[] text = {null};
        game.menuItemValue(table, 0, 2, 0, text, false);
        assertEquals("x", text[0]);
        // Without an output array, the text field still returns 0.
        assertEquals(0, game.menuItemValue(table, 0, 2, 0, null, false));
    }
}

/*
 * Plays maps 0 and 1 through the device's keys and checks walking, melee and skill combat,
 * potions, the villager and the chest, the exits between maps, levelling, death and the boss.
 * Units are moved with Phone.place and frozen with Phone.hold, then their stats and attrs arrays
 * are read directly: stats[0] and stats[1] are the tile column and row, stats[9] the facing,
 * attrs[15] HP and attrs[16] SP. Walking into the villager, a chest or an exit keeps a key pressed
 * until a condition holds; other steps tap through Phone, so each assertion follows the key's
 * poll.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs J7-J12, J20, J21 and J25-J27, played on the generated maps with the device's keys. */
public class PlayJobsTest extends NewGame {
    /** Keeps the map's roaming enemy out of the way. */
    private void holdEnemy() {
        // Moves the first class-1 unit to tile 10, 1 and freezes it there.
        Unit enemy = phone.unitOfClass(1);
        phone.place(enemy, 10, 1);
        Phone.hold(enemy);
    }

    @Test
    public void arrowsTurnThenWalkAndWallsBlock() throws Exception {
        holdEnemy();
        // A first RIGHT only turns the player to facing 1; the column stays at its starting 2.
        phone.tap(Phone.RIGHT);
        assertEquals("the first press only turns", 1, player.stats[9]);
        assertEquals(2, player.stats[0]);
        // scratchRect[6] serves as the camera's x. Holding RIGHT for 1.5 s walks past column 4,
        // and that x drops as the view follows.
        short cameraX = scene.scratchRect[6];
        phone.hold(Phone.RIGHT, 1500);
        assertTrue("walked right", player.stats[0] > 4);
        assertTrue("the camera follows", scene.scratchRect[6] < cameraX);
        // A tap turns the player up, then holding UP stops at row 1 because row 0 is wall.
        phone.tap(Phone.UP);
        phone.hold(Phone.UP, 1500);
        assertEquals("the wall of row 0 blocks", 1, player.stats[1]);
        // An item 3 is dropped 24 pixels left of the player's screen position. Walking onto it
        // raises the held count from 8 to 9 and empties droppedItems.
        scene.droppedItems.addElement(new short[] {3, (short) (player.attrs[0] - 24), player.attrs[1]});
        player.counters[3] = 8;
        phone.tap(Phone.LEFT);
        phone.hold(Phone.LEFT, 600);
        assertEquals("picked up", 9, player.counters[3]);
        assertEquals(0, scene.droppedItems.size());
        // HP set to 10 has to rise on its own while the player stands still.
        player.attrs[15] = 10;
        phone.waitFor(() -> player.attrs[15] > 10, "HP to regenerate");
    }

    @Test
    public void meleeHitsKnocksBackAndChainsTheCombo() throws Exception {
        Unit enemy = phone.unitOfClass(1);
        // HP and max HP (attrs[11]) of 900 keep the hit from killing.
        enemy.attrs[5] = -200;                                  // always hit
        enemy.attrs[15] = enemy.attrs[11] = 900;
        Phone.hold(enemy);
        phone.place(enemy, 3, 2);
        phone.tap(Phone.RIGHT);
        // lastHitTime is cleared so the wait sees only this hit. Key 5 is pressed raw, without
        // Phone.tap's polling wait and 120 ms sleep, so the second press still falls inside the
        // combo.
        scene.lastHitTime = 0;
        phone.canvas.keyPressed(53);
        phone.canvas.keyReleased(53);
        phone.waitFor(() -> scene.lastHitTime != 0, "the first hit");
        assertTrue(enemy.attrs[15] < 900);
        assertTrue("the HP bar shows", enemy.healthBarShown);
        assertEquals("knocked back in the hit's tick, turned to the player", 3, enemy.stats[9]);
        assertEquals(1, scene.comboStep);
        phone.canvas.keyPressed(53);
        phone.canvas.keyReleased(53);
        // The second key 5 chains into action 3, and stats[7] is the animation row that action
        // uses.
        phone.waitFor(() -> player.stats[10] == 3, "the follow-up");
        assertEquals("the combo row of stage 1", 12 + 1 + 4, player.stats[7]);
    }

    @Test
    public void castingSpendsSpAndTheShotDamages() throws Exception {
        Unit enemy = phone.unitOfClass(1);
        Phone.hold(enemy);
        enemy.attrs[15] = enemy.attrs[11] = 900;
        phone.place(enemy, 5, 2);
        // Each skill's level takes three bits of skillLevels, so bits 3 to 5 belong to skill 1.
        // attrs[14] bit 1 marks the skill learned, and equippedSlot 1 selects it for FIRE.
        player.skillLevels |= 1 << 3;                              // skill 1 at level 1
        player.attrs[14] |= 2;
        scene.equippedSlot = 1;
        phone.tap(Phone.RIGHT);
        int sp = player.attrs[16];
        phone.tap(Phone.FIRE);
        phone.waitFor(() -> scene.effects.size() > 0, "the shot");
        // 5 + 15 x level 1 = 20 SP.
        assertEquals("skill 1 costs 5 + 15 per level", sp - 20, player.attrs[16]);
        phone.waitFor(() -> enemy.attrs[15] < 900, "the shot to hit");
        phone.waitFor(() -> scene.effects.size() == 0, "the shot to end");
        // stats[20] is reset to -1 and SP to 0. FIRE then still records skill 1 but casts nothing;
        // SP may regenerate by 1 meanwhile, hence <= 1.
        player.stats[20] = -1;
        player.attrs[16] = 0;
        phone.tap(Phone.FIRE);
        assertEquals("with too little SP the skill is recorded", 1, player.stats[20]);
        assertEquals("but not cast", 0, scene.effects.size());
        assertTrue(player.attrs[16] <= 1);
    }

    @Test
    public void starPicksALearnedSkillAndHashTransforms() throws Exception {
        // Learned flags for skills 0 and 2, each at level 1: bits 0 and 6 of skillLevels.
        player.attrs[14] |= 1 | 4;                              // skills 0 and 2 learned
        player.skillLevels |= 1 | 1 << 6;
        // Holding * opens the picker, mode 6 with inSelect set. DOWN from slot 0 goes to slot 2
        // because 1 is unlearned, and key 5 equips the selection and returns to play.
        phone.hold(42, 150);
        phone.waitFor(() -> scene.accessStat(0, 0, false) == 6 && (Boolean) get("inSelect"), "the slot picker");
        phone.hold(Phone.DOWN, 150);
        assertEquals("unlearned slot 1 is skipped", 2, scene.cursor);
        phone.hold(53, 150);
        phone.waitFor(() -> scene.accessStat(0, 0, false) == 4, "play");
        assertEquals(2, scene.equippedSlot);

        // # (35) transforms only once canTransform is set, which the villager's choice does; the
        // transformed animation rows start at 32.
        phone.tap(35);
        assertFalse("no transforming before the villager's answer", scene.hardMode);
        scene.canTransform = true;
        phone.tap(35);
        assertTrue(scene.hardMode);
        phone.waitFor(() -> player.stats[10] == 0, "the transformation");
        assertTrue("the transformed rows", player.stats[7] >= 32);
        // While transformed, the picker offers the other skills. One DOWN and key 5 equip skill 6,
        // and key 5 in play now casts it for 10 SP.
        phone.hold(42, 150);
        phone.waitFor(() -> scene.accessStat(0, 0, false) == 6 && (Boolean) get("inSelect"), "the other picker");
        phone.hold(Phone.DOWN, 150);
        phone.hold(53, 150);
        phone.waitFor(() -> scene.accessStat(0, 0, false) == 4, "play");
        assertEquals("skill 6, learned at the start", 6, scene.equippedSlot);
        int sp = player.attrs[16];
        phone.tap(53);
        phone.waitFor(() -> scene.effects.size() > 0, "key 5 to cast");
        assertEquals(sp - 10, player.attrs[16]);
        phone.waitFor(() -> player.stats[10] == 0, "the cast to end");
        phone.tap(48);
        assertFalse("0 is remapped to # and transforms back", scene.hardMode);
    }

    /**
     * Reads a private scene field by reflection. It wraps the checked exception so the call can
     * sit inside waitFor's lambda.
     */
    private Object get(String name) {
        try {
            return Phone.get(scene, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void potionsRaiseHpAndSpUpToTheMaximum() throws Exception {
        // Keys 1, 2 and 3 (49 to 51) drink potions 14, 15 and 16. Potion 14 restores 60% of max HP
        // 72, so HP goes from 10 to 10 + 43 = 53.
        player.attrs[15] = 10;
        phone.tap(49);
        assertEquals(2, player.counters[14]);
        assertEquals(10 + 72 * 60 / 100, player.attrs[15]);
        player.attrs[16] = 0;
        phone.tap(50);
        assertEquals(1, player.counters[15]);
        // Potion 15 restores 65% of max SP 26, which is 16 in integer division.
        assertEquals(26 * 65 / 100, player.attrs[16]);
        // Potion 16 fills both HP and SP, capped at 72 and 26.
        phone.tap(51);
        assertEquals(0, player.counters[16]);
        assertEquals("capped", 72, player.attrs[15]);
        assertEquals(26, player.attrs[16]);
        phone.tap(51);
        assertEquals("none left", 0, player.counters[16]);
    }

    @Test
    public void theVillagerTalksGivesAndOpensTheShopAndTheChestDropsAPotion() throws Exception {
        holdEnemy();
        // The villager stands to the right of tile 4, 3. A tap turns the player, then RIGHT stays
        // pressed until the first page appears.
        phone.place(player, 4, 3);
        phone.tap(Phone.RIGHT);
        phone.canvas.keyPressed(Phone.RIGHT);
        phone.waitFor(() -> phone.message() != null, "the villager's first page");
        phone.canvas.keyReleased(Phone.RIGHT);
        assertTrue("the @ page is anchored, with the typewriter", phone.canvas.showAnchor);
        // Three pages and then a choice. DOWN and FIRE pick choice 1, whose answer sets
        // canTransform; the script then announces the points and opens the shop.
        phone.closeMessage();
        phone.closeMessage();
        phone.closeMessage();
        phone.waitFor(() -> phone.get0("choices") != null, "the choice");
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.closeMessage();                                   // the answer to choice 1
        assertTrue(scene.canTransform);
        phone.closeMessage();                                   // attribute points
        phone.closeMessage();                                   // skill points
        phone.waitFor(() -> scene.accessStat(0, 0, false) == 11, "the shop");
        // Flags 0 and 1 end at 1 and flag 2 at -1, which the +2 brings to 1. The script gave 5
        // attribute points, 3 skill points, two of item 0 and one of item 12.
        assertArrayEquals(new byte[] {1, 1, 1}, new byte[] {scene.unlockFlags[0], scene.unlockFlags[1], (byte) (scene.unlockFlags[2] + 2)});
        assertEquals(5, player.points[0]);
        assertEquals(3, player.points[1]);
        assertEquals(2, player.counters[0]);
        assertEquals(1, player.counters[12]);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitFor(phone::inPlay, "play");

        // Tile 2, 6 faces the chest below. Its message drops one item, and walking on through the
        // opened chest picks up a potion 14, taking the count from 3 to 4.
        phone.place(player, 2, 6);
        phone.tap(Phone.DOWN);
        phone.canvas.keyPressed(Phone.DOWN);
        phone.waitFor(() -> phone.message() != null, "the chest");
        phone.canvas.keyReleased(Phone.DOWN);
        phone.closeMessage();
        assertEquals(1, scene.droppedItems.size());
        phone.hold(Phone.DOWN, 800);
        assertEquals("the open chest lets the player through to the potion", 4, player.counters[14]);
    }

    /** Walks the player into the exit of map 0. */
    private void takeTheExit() throws Exception {
        // The exit lies to the right of tile 9, 8. RIGHT stays pressed until accessStat(2, 0,
        // false), the map number, reads 1.
        phone.place(player, 9, 8);
        phone.tap(Phone.RIGHT);
        phone.canvas.keyPressed(Phone.RIGHT);
        phone.waitFor(() -> scene.accessStat(2, 0, false) == 1, "map 1");
        phone.canvas.keyReleased(Phone.RIGHT);
    }

    @Test
    public void theExitLeadsToMapOneAndBackAndARevisitRunsOnlyTriggerOne() throws Exception {
        holdEnemy();
        takeTheExit();
        // The first visit to map 1 shows this text and places the player at 2, 2. From 2, 1,
        // walking left leads back to map 0 at column 9.
        assertEquals("map 1's first visit", "这里阴森森的。", phone.closeMessage());
        phone.waitFor(phone::inPlay, "play on map 1");
        assertEquals(2, player.stats[0]);
        assertEquals(2, player.stats[1]);
        phone.place(player, 2, 1);
        phone.tap(Phone.LEFT);
        phone.canvas.keyPressed(Phone.LEFT);
        phone.waitFor(() -> scene.accessStat(2, 0, false) == 0, "map 0 again");
        phone.canvas.keyReleased(Phone.LEFT);
        phone.waitFor(phone::inPlay, "play on map 0");
        assertEquals(9, player.stats[0]);
        takeTheExit();
        phone.waitFor(phone::inPlay, "play on map 1 again");
        // On the second entry no first-visit text should appear; the 500 ms gives any message time
        // to show up.
        Thread.sleep(500);
        assertEquals("no first-visit text", null, phone.message());
    }

    @Test
    public void aKillPaysExperienceLevelsUpAndTheEnemyRespawns() throws Exception {
        Unit enemy = phone.unitOfClass(1);
        Phone.hold(enemy);
        // Defence -200 and HP 1 let one hit kill. The experience of 49 is set so that the kill's
        // reward causes the level-up checked below.
        enemy.attrs[5] = -200;
        enemy.attrs[15] = 1;
        phone.place(enemy, 3, 2);
        player.experience[0] = 49;
        phone.tap(Phone.RIGHT);
        phone.tap(53);
        phone.waitFor(() -> enemy.stats[7] < 0, "the death");
        // Level 2 brings 5 attribute points and 1 skill point.
        assertEquals("levelled up", 2, player.stats[5]);
        assertEquals(5, player.points[0]);
        assertEquals(1, player.points[1]);
        assertArrayEquals("the next thresholds", new int[] {50, 50}, new int[] {player.experience[1], player.experience[2]});
        // After the death attrs[2] is above 200. Setting it to 3 brings the respawn within the
        // wait, and the enemy returns at full HP.
        assertTrue(enemy.attrs[2] > 200);
        enemy.attrs[2] = 3;
        phone.waitFor(() -> enemy.stats[7] >= 0, "the respawn");
        assertEquals(enemy.attrs[11], enemy.attrs[15]);
    }

    @Test
    public void atZeroHpThePlayerWakesAtTheEntryWithHalfHpAndHalfTheExperience() throws Exception {
        holdEnemy();
        phone.place(player, 6, 6);
        player.experience[0] = 40;
        // 500 damage takes HP to zero and brings up canvas string 9. The player then wakes at 2, 2
        // with half HP (36 of 72), half SP (13 of 26) and experience 40 halved to 20.
        player.takeDamage(500, 0, 1, 0, player.attrs[0], player.attrs[1]);
        assertEquals(phone.canvas.strings[9], phone.closeMessage());
        phone.waitFor(phone::inPlay, "play");
        assertEquals(2, player.stats[0]);
        assertEquals(2, player.stats[1]);
        assertEquals(36, player.attrs[15]);
        assertEquals(13, player.attrs[16]);
        assertEquals(20, player.experience[0]);
    }

    @Test
    public void beatingTheBossRunsItsScriptAndReturnsToTheTitle() throws Exception {
        holdEnemy();
        takeTheExit();
        phone.closeMessage();
        phone.waitFor(phone::inPlay, "play on map 1");
        // The class-9 unit exists only after map 1's trigger-1 script shows it. With defence -200
        // and HP 1, one hit from tile 8, 9 facing right kills it; its script shows the victory
        // text and returns to the title, state 100.
        Unit boss = phone.unitOfClass(9);
        assertNotNull("the boss was shown by its trigger-1 script", boss);
        Phone.hold(boss);
        boss.attrs[5] = -200;
        boss.attrs[15] = 1;
        phone.place(player, 8, 9);
        phone.tap(Phone.RIGHT);
        phone.tap(53);
        assertEquals("魔王倒下了！你胜利了！", phone.closeMessage());
        phone.waitFor(() -> phone.canvas.state == 100, "the title");
    }
}

/*
 * Checks the game's combat, effect, AI, levelling, loot, script, collision, path-finding and save
 * rules by calling the scene, units and actors directly from the test thread on a fresh game.
 * Before each test the game's own thread is closed, a class-1 unit becomes the enemy, and the
 * scene's private random source is replaced with a seeded one, so every frame and roll comes from
 * the test. Helpers place units, run a swing or a shot frame by frame up to a frame cap, and pack
 * script words. The tests then assert on raw stat and attribute slots.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules the play jobs rest on, on map 0 of a new game, with the game's thread stopped. */
public class PlayRulesTest extends NewGame {
    /**
     * Fetched again before each test, so one test's changes to this unit do not reach the next.
     */
    private Unit enemy;

    @Before
    public void stopTheThread() throws Exception {
        // With the thread ended, the scene advances only when a test calls update, so the asserted
        // values cannot shift under the test.
        assertTrue("the game's thread has ended", phone.close());
        enemy = phone.unitOfClass(1);
        Phone.hold(enemy);
        // The private field is set by reflection, and seed 7 makes the hit and loot rolls the same
        // on every run.
        Phone.set(scene, "rng", new Random(7));
    }

    /** One melee swing to the right, from (2,2) at the enemy on (3,2). */
    private void swing() {
        // Both units are placed again on each call, so repeated swings always start from the same
        // adjacent tiles.
        phone.place(player, 2, 2);
        phone.place(enemy, 3, 2);
        Phone.hold(enemy);
        scene.update(0);
        player.setAction(1, 3);
        // The loop runs while stats[10] still holds the action 3 that setAction started, and stops
        // after 60 frames so an action that never ends cannot hang the test.
        for (int i = 0; i < 60 && player.stats[10] == 3; i++) {
            scene.update(0);
        }
    }

    @Test
    public void hitChanceFollowsDefenceAndDamageTheComboStage() {
        // Both slots start at 900 so the drop in attrs[15] can be read as the damage dealt.
        enemy.attrs[15] = enemy.attrs[11] = 900;
        enemy.attrs[5] = 500;                                   // 80% + (8 - 500): never
        for (int i = 0; i < 5; i++) {
            swing();
        }
        assertEquals(900, enemy.attrs[15]);
        enemy.attrs[5] = -500;                                  // always
        for (int i = 0; i < 5; i++) {
            short before = enemy.attrs[15];
            swing();
            assertTrue(enemy.attrs[15] < before);
        }

        // The expected full hit is 40 scaled by (10 + 5 x stage) / 10, giving 40, 60 and 80. The
        // check accepts a quarter of random reduction followed by the 6 subtracted, so stage 1
        // allows 39 to 54.
        for (int stage = 0; stage < 3; stage++) {
            scene.comboStep = (byte) stage;
            int full = 40 * (10 + 5 * stage) / 10;
            for (int i = 0; i < 20; i++) {
                enemy.attrs[15] = 900;
                enemy.takeDamage(40, 6, 0, 1, 0, 0);
                int damage = 900 - enemy.attrs[15];
                assertTrue("stage " + stage + ": " + damage, damage <= full - 6 && damage >= full - full / 4 - 6);
            }
        }
        scene.comboStep = 2;
        enemy.attrs[15] = 900;
        enemy.takeDamage(40, 6, 1, 1, 0, 0);
        // With a 1 in the third argument the combo stage is ignored, so the hit can be at most 40
        // - 6 = 34.
        assertTrue("only the player's hits are scaled", 900 - enemy.attrs[15] <= 34);
        enemy.attrs[15] = 900;
        enemy.takeDamage(1, 50, 1, 1, 0, 0);
        // 1 - 50 would be negative, and the floor keeps the loss at 1.
        assertEquals("a hit does at least 1", 899, enemy.attrs[15]);
        enemy.attrs[15] = 900;
        enemy.takeDamage(41, 1, 1, 5, 0, 0);
        // For class 5 in the fourth argument, (41 - 1) / 2 leaves at most 20.
        assertTrue("class 5 takes half", 900 - enemy.attrs[15] <= 20);
    }

    /** A shot of an effect kind from (2,2) at the enemy next to it (kind 1 starts further out). */
    private void shoot(int kind) {
        // Kind 1 is fired from a column further away than the other kinds.
        shoot(kind, kind == 1 ? 4 : 3);
    }

    private void shoot(int kind, int enemyCol) {
        phone.place(enemy, enemyCol, 2);
        // The enemy's slots are reset on every shot, so each kind's damage and state can be read
        // from 900 and from the -1 and 0 markers.
        enemy.attrs[15] = enemy.attrs[11] = 900;
        enemy.attrs[8] = 0;
        enemy.stats[20] = -1;
        enemy.stats[28] = 0;
        enemy.stats[12] = 0;                                    // the plain variant
        scene.update(0);
        Actor shot = new Actor(scene);
        // The packed word carries the effect kind from bit 4 upward, the same field that the 8-way
        // frame's word is read from in the next test. The shot is never added to scene.effects and
        // is only stepped by the loop below.
        shot.init(player.attrs[0] + 10, player.attrs[1], scene.game.tileFrames[scene.layerRefs[1][16]],
                2 | kind << 4 | 4 << 10 | 6 << 16 | 6 << 24, 0, 1, 1, 10);
        // The shot's info[3] stays at 1 until it bursts, and 10 frames cap the flight.
        for (int i = 0; i < 10 && shot.info[3] == 1; i++) {
            shot.update();
        }
    }

    @Test
    public void effectKindsDamageAndApplyTheirStates() {
        shoot(2);
        assertEquals("kind 2: 1.5 x damage + 20 a level", 900 - 35, enemy.attrs[15]);
        assertTrue(enemy.healthBarShown);
        // Each kind writes its own number into stats[20] and a kind-specific value into attrs[8],
        // such as 110 for kind 1 and 85 for kind 5.
        shoot(1);
        assertEquals(900 - 10, enemy.attrs[15]);
        assertEquals("kind 1 freezes", 1, enemy.stats[28]);
        assertEquals(1, enemy.stats[20]);
        assertEquals(110, enemy.attrs[8]);
        shoot(4);
        assertEquals("kind 4 pushes away", 4, enemy.stats[20]);
        assertEquals(1, enemy.stats[10]);
        // Kind 4 sets stats[10] to 1 and deals no damage.
        assertEquals(900, enemy.attrs[15]);
        shoot(5);
        assertEquals("kind 5 poisons", 5, enemy.stats[20]);
        assertEquals(85, enemy.attrs[8]);
        shoot(8);
        assertEquals(900 - 10, enemy.attrs[15]);
        assertEquals(8, enemy.stats[20]);
        assertEquals(50, enemy.attrs[8]);
        shoot(9);
        assertEquals(900 - 10, enemy.attrs[15]);
        assertEquals(9, enemy.stats[20]);
        assertEquals(70, enemy.attrs[8]);
        Unit villager = phone.unitOfClass(13);
        phone.place(villager, 3, 2);
        // With the villager at column 3 and the enemy at column 5, the villager is met first.
        shoot(2, 5);
        assertEquals("a villager stops the shot unharmed", 900, enemy.attrs[15]);
    }

    @Test
    public void shotsOfTwoOwnersThatMeetBothBurst() {
        Actor shot = new Actor(scene);
        shot.init(player.attrs[0] + 10, player.attrs[1], scene.game.tileFrames[scene.layerRefs[1][16]],
                2 | 2 << 4 | 4 << 10 | 6 << 16 | 6 << 24, 0, 1, 1, 10);
        // The frame's packed word gives kind 7 in bits 4 to 9.
        byte ref = scene.layerRefs[1][22];
        assertEquals("the 8-way shot", 7, scene.game.frameOffsets[ref] >> 4 & 0x3F);
        Actor eightWay = new Actor(scene);
        // The fifth argument is 1 here and 0 for the first shot, so the two actors have different
        // values in that slot.
        eightWay.init(shot.pos[0], shot.pos[1], scene.game.tileFrames[ref], scene.game.frameOffsets[ref], 1, 4, 1, 10);
        eightWay.pos[0] = (short) (shot.pos[0] + 4);
        eightWay.pos[1] = shot.pos[1];
        // Only the 8-way shot is in scene.effects, which is where the first shot's update meets it
        // 4 pixels to the right.
        scene.effects.addElement(eightWay);
        shot.update();
        assertEquals(4, shot.info[3]);
        assertEquals("kind 7 bursts with 8, not 4, a direction", 8, eightWay.info[3]);
    }

    /**
     * The timeout fails the test if a zero-step slide never ends instead of letting it hang.
     */
    @Test(timeout = 10000)
    public void aSlideOfZeroStepsOpensToTheEnd() {
        scene.game.slideTransition(0);
        assertTrue(scene.game.slideOffset > 2 * GameCanvas.screenHeight);
    }

    @Test
    public void theBossRollingFiveOrSixWaitsWithoutCasting() throws Exception {
        phone.place(enemy, 3, 2);                               // next to the player
        enemy.stats[15] = 10;
        enemy.stats[20] = 7;                                    // the last effect it cast
        // Only nextInt is overridden and it returns the fixed rolls in order, so a fifth draw
        // would run past the array and throw, failing the test.
        Phone.set(scene, "rng", new Random() {
            private final int[] rolls = {9, 9, 5, 4};           // acts, acts, decision 5, waits 4
            private int next;

            public int nextInt() {
                return rolls[next++];
            }
        });
        // act is reached by reflection with setAccessible, so it is called with 9 without a frame
        // of update.
        Method act = Unit.class.getDeclaredMethod("act", int.class);
        act.setAccessible(true);
        act.invoke(enemy, 9);
        // Roll 5 chose waiting, so stats[10] stays 0 and stats[4] takes the wait roll of 4.
        assertEquals("idle", 0, enemy.stats[10]);
        assertEquals(4, enemy.stats[4]);
    }

    @Test
    public void experienceThresholdsFollowTheSumOfTheLastTwo() {
        // Each threshold is the sum of the two before it: 50 + 100 = 150, 100 + 150 = 250, 150 +
        // 250 = 400.
        int[] thresholds = {50, 100, 150, 250, 400};
        for (int level = 2; level <= 6; level++) {
            // This brings experience[0] exactly to the threshold, which must not level up. One
            // more point then levels up and resets experience[0] to 0.
            player.gainExperience(player.experience[2] - player.experience[0]);
            assertEquals("not past the threshold", level - 1, player.stats[5]);
            player.gainExperience(1);
            assertEquals(level, player.stats[5]);
            assertEquals(0, player.experience[0]);
            assertEquals(thresholds[level - 2], player.experience[2]);
        }
        // Five level-ups give 5 of points[0] and 1 of points[1] per level.
        assertEquals(25, player.points[0]);
        assertEquals(5, player.points[1]);
        assertEquals("stats recomputed and healed", player.attrs[11], player.attrs[15]);
        player.stats[5] = 99;
        // Gaining 0 still runs the level check, which must leave stats[5] at 99.
        player.gainExperience(0);
        assertEquals("capped at 99", 99, player.stats[5]);
    }

    @Test
    public void lootFollowsTheLevelBands() {
        int[][] allowed = {{0, 1, 2, 3, 4, 5, 6, 14, 15, 16}, {0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 14, 15, 16},
            {0, 1, 2, 3, 4, 5, 7, 8, 9, 11, 12, 14, 15, 16}};
        int[] levels = {10, 30, 60};
        for (int band = 0; band < 3; band++) {
            Set<Integer> ok = new HashSet<>();
            for (int id : allowed[band]) {
                ok.add(id);
            }
            enemy.stats[5] = (byte) levels[band];
            scene.droppedItems.removeAllElements();
            for (int i = 0; i < 400; i++) {
                // The first argument comes back in item[1] of every dropped item.
                enemy.dropLoot(5, 6);
            }
            Set<Integer> seen = new HashSet<>();
            for (int i = 0; i < scene.droppedItems.size(); i++) {
                short[] item = (short[]) scene.droppedItems.elementAt(i);
                assertTrue("level " + levels[band] + " dropped " + item[0], ok.contains((int) item[0]));
                assertEquals(5, item[1]);
                seen.add((int) item[0]);
            }
            assertTrue(seen.contains(14) && seen.contains(16));
            // 400 drops with about 30% potions should give at least 120 items.
            assertTrue("about 30% potions and (10 + level)% of the rest", scene.droppedItems.size() > 120);
        }
        // With stats[13] at 0 the player counts as class 0.
        player.stats[13] = 0;
        scene.droppedItems.removeAllElements();
        for (int i = 0; i < 100; i++) {
            player.dropLoot(0, 0);
        }
        for (int i = 0; i < scene.droppedItems.size(); i++) {
            assertTrue("class 0 drops only potions", ((short[]) scene.droppedItems.elementAt(i))[0] >= 14);
        }
    }

    /**
     * The trigger takes bits 28 to 31, the alt flag bit 27, the condition bits 24 to 26, the op
     * bits 20 to 23 and the arguments the low 20 bits. A trigger of 8 or more makes the word
     * negative.
     */
    private static int word(int trigger, int alt, int cond, int op, int args) {
        return trigger << 28 | alt << 27 | cond << 24 | op << 20 | args;
    }

    @Test
    public void scriptWordsDecodeTriggerConditionOpAndArguments() {
        int[] script = {
            word(4, 0, 0, 3, 0 << 12 | 2 << 4 | 5),             // trigger 4, always: object 2 of map 0 = 5
            word(4, 0, 2, 3, 0 << 12 | 3 << 4 | 6),             // only when value == 2
            word(4, 1, 3, 3, 0 << 12 | 1 << 4 | 7),             // only when altValue == 3
            word(5, 0, 0, 3, 0 << 12 | 1 << 4 | 9),             // another trigger
            word(4, 0, 0, 6, 55 << 10 | 500),                   // unlock hint 5
            word(4, 0, 0, 13, 7 << 10 | 5 << 4)};               // the player to (7, 5)
        // The call uses trigger 4 with value 1 and altValue 3, so the cond-2 word is skipped and
        // the cond-3 word on the alt value runs.
        assertTrue("trigger 4 reports handled", scene.runScript(script, 4, 1, 3, null, null));
        assertEquals(5, scene.readAiValue(0, 2, 0, false));
        assertEquals("cond 2 against value 1", 1, scene.readAiValue(0, 3, 0, false));
        assertEquals("cond 3 against altValue 3", 7, scene.readAiValue(0, 1, 0, false));
        assertEquals(1, scene.unlockFlags[5]);
        assertEquals(7, player.stats[0]);
        assertEquals(5, player.stats[1]);
        // Object 2 is written to 1 first, so a run that changes nothing leaves it at 1.
        scene.readAiValue(0, 2, 1, true);
        assertFalse("value 7 disables the script", scene.runScript(script, 4, 7, 3, null, null));
        assertEquals(1, scene.readAiValue(0, 2, 0, false));
        // Trigger 5 returns false, yet its word still runs and sets object 1 to 9.
        assertFalse("other triggers report nothing", scene.runScript(script, 5, 1, 1, null, null));
        assertEquals(9, scene.readAiValue(0, 1, 0, false));
    }

    @Test
    public void quarterMasksBlockOnlyTheirQuarter() {
        scene.tileFlags[1] = 1 | 4;                             // floor: top-left and bottom-right quarters
        // Tiles are 24 pixels, so offsets 6 and 18 fall in the left or right and the top or bottom
        // half of tile (5,7). A returned player means the probe is blocked, and null means it is
        // free.
        assertSame("top-left quarter of tile (5,7)", player, scene.findActorNear(5 * 24 + 6, 7 * 24 + 6, 2, 2, player, true));
        assertNull("top-right quarter", scene.findActorNear(5 * 24 + 18, 7 * 24 + 6, 2, 2, player, true));
        assertSame("bottom-right quarter", player, scene.findActorNear(5 * 24 + 18, 7 * 24 + 18, 2, 2, player, true));
        assertNull("bottom-left quarter", scene.findActorNear(5 * 24 + 6, 7 * 24 + 18, 2, 2, player, true));
        scene.tileFlags[1] = 15;
        assertSame("15 blocks the whole tile", player, scene.findActorNear(5 * 24 + 6, 7 * 24 + 18, 2, 2, player, true));
        scene.tileFlags[1] = 0;
        // A wall tile blocks whatever tileFlags holds, and so does a point off the map.
        assertSame("the wall at (4,5)", player, scene.findActorNear(4 * 24 + 12, 5 * 24 + 12, 2, 2, player, true));
        assertSame("outside the map", player, scene.findActorNear(-5, 20, 2, 2, player, true));
    }

    @Test
    public void pathFinderWalksAroundAWall() {
        // the wall on row 5 spans columns 3-5
        PathFinder finder = new PathFinder(enemy, new Vector(), (byte) 4, (byte) 4, (byte) 4, (byte) 6, GameScreen.dirs4, scene.mapData);
        Vector route = finder.route;
        assertNotNull(route);
        assertTrue("a way around is longer than 2 steps", route.size() > 2);
        byte[] last = (byte[]) route.lastElement();
        assertEquals(4, last[0]);
        assertEquals(6, last[1]);
        for (int i = 0; i < route.size(); i++) {
            byte[] step = (byte[]) route.elementAt(i);
            // mapData is indexed by row then column, and walls are the values above 256.
            assertTrue("no wall on the route", scene.mapData[step[1]][step[0]] <= 256);
        }
        Vector blocked = new Vector();
        // Tiles in this vector are treated as occupied by units, and both lie beside the wall's
        // ends on row 5.
        blocked.addElement(new byte[] {2, 5});
        blocked.addElement(new byte[] {6, 5});
        PathFinder around = new PathFinder(enemy, blocked, (byte) 4, (byte) 4, (byte) 4, (byte) 6, GameScreen.dirs4, scene.mapData);
        for (int i = 0; i < around.route.size(); i++) {
            byte[] step = (byte[]) around.route.elementAt(i);
            assertFalse("units' tiles are avoided", step[1] == 5 && (step[0] == 2 || step[0] == 6));
        }
        Vector onTheTargetsRow = new Vector();
        onTheTargetsRow.addElement(new byte[] {2, 0});
        // The all-zero 3-row by 5-column map has no walls, so only the unit at (2,0) can bend the
        // route from (0,0) to (4,0).
        Vector alongTheRow = new PathFinder(enemy, onTheTargetsRow, (byte) 0, (byte) 0, (byte) 4, (byte) 0, GameScreen.dirs4, new int[3][5]).route;
        assertArrayEquals(new byte[] {4, 0}, (byte[]) alongTheRow.lastElement());
        for (int i = 0; i < alongTheRow.size(); i++) {
            byte[] step = (byte[]) alongTheRow.elementAt(i);
            assertFalse("a unit on the target's row is avoided too", step[0] == 2 && step[1] == 0);
        }
    }

    @Test
    public void aSavedGameLoadsBackThePlayerTheMapAndTheInventory() {
        // A script word with op 1 moves to map 1 with the player at (5,6), so the map and position
        // that the save holds differ from those set before the load.
        scene.runScript(new int[] {word(0, 0, 0, 1, 1 << 12 | 5 << 7 | 6 << 2)}, 0, 1, 1, null, null);
        player.counters[7] = 5;
        player.slots[1][2] = 11;
        player.setBonuses[0] = 3;
        player.experience[0] = 33;
        player.points[1] = 2;
        player.money = 345;
        player.skillLevels |= 1 << 3;
        player.stats[5] = 4;
        scene.unlockFlags[4] = 2;
        scene.equippedSlot = 1;
        scene.readAiValue(1, 2, 3, true);
        assertTrue(scene.saveGame(0));

        // Everything is then moved to map 0 at (2,2) and the saved fields are overwritten, so each
        // check after loading shows a restored value.
        scene.runScript(new int[] {word(0, 0, 0, 1, 0 << 12 | 2 << 7 | 2 << 2)}, 0, 1, 1, null, null);
        player.counters[7] = 0;
        player.slots[1][2] = -1;
        player.setBonuses[0] = -1;
        player.experience[0] = 0;
        player.points[1] = 0;
        player.money = 1;
        player.skillLevels = 0;
        player.stats[5] = 1;
        scene.unlockFlags[4] = -1;
        scene.equippedSlot = -1;
        assertTrue(scene.loadGame(false));

        assertEquals(1, scene.accessStat(2, 0, false));
        assertEquals(1, scene.game.currentMap);
        assertEquals(5, player.stats[0]);
        assertEquals(6, player.stats[1]);
        assertEquals(3, scene.readAiValue(1, 2, 0, false));
        assertEquals(5, player.counters[7]);
        assertEquals(11, player.slots[1][2]);
        assertEquals(3, player.setBonuses[0]);
        assertEquals(33, player.experience[0]);
        assertEquals(2, player.points[1]);
        assertEquals(345, player.money);
        // The loaded value also has bit 18 set, and the check asserts both bits.
        assertEquals(1 << 3 | 1 << 18, player.skillLevels);
        assertEquals(4, player.stats[5]);
        assertEquals(2, scene.unlockFlags[4]);
        assertEquals(1, scene.equippedSlot);
    }
}

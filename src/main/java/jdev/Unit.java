/*
 * Models one map actor, either the class-0 unit or a computer-driven unit, and keeps its state in
 * two parallel arrays: attrs holds shorts such as screen position, combat values and timers, and
 * stats holds bytes such as tiles, level, action and frame indices. A unit is set up with spawn
 * and then loadStats or setLevel. After that, update runs once per tick: it advances animation,
 * expires timed effects and drives the action state machine in stats[10]. setAction switches
 * actions and picks the frame row for the new action; act chooses the next action for each class,
 * with search, chase, chooseTarget and returnHome as helpers. An attack builds a hit box that is
 * tested with overlaps and resolved through takeDamage, which can call dropLoot and start the
 * dying action, and paint, paintEffect, load and save draw and stream the same arrays.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * idle and tick have empty bodies here, so a plain Unit does nothing in them; update calls idle
 * only during the idle and move actions.
 */
public class Unit
{
    static final byte TYPE_BASE = 0;
    static final byte TYPE_ARCHER = 1;
    static final byte TYPE_SCOUT = 2;
    static final byte TYPE_KNIGHT = 3;
    static final byte TYPE_CATAPULT = 4;
    static final byte TYPE_MAGE = 5;
    static final byte TYPE_HEALER = 6;
    static final byte TYPE_GUARD = 7;
    static final byte TYPE_TOWER = 8;
    static final byte TYPE_CASTLE = 9;
    static final byte TYPE_BOSS = 10;
    /**
     * Screen that owns this unit. It supplies the actor list, map data, random numbers, scripts,
     * effects and the tick counter in world.stats[0], which animation timing and regeneration are
     * based on.
     */
    protected GameScreen world;
    /**
     * Short fields: [0],[1] screen position; [2] countdown that re-enters update with event 8 when
     * it reaches zero; [4]-[7] base stats; [8] effect timer; [9] attack; [10] defence; [11] and
     * [15] maximum and current health; [12] and [16] maximum and current of the pool that
     * regenerates in hard mode.
     */
    protected short[] attrs;
    /**
     * Byte fields: [0],[1] current tile; [2],[3] target tile; [4] wait counter; [5] level; [6]
     * frame index; [7] frame row, where -1 hides the unit; [8] script index; [9] facing; [10]
     * action; [13] class id; [14] step size; [15] engage distance; [16],[17] home tile; [18] roam
     * radius; [19] move budget; [20] active effect; [22] pairing state; [23] frame interval; [25]
     * knockback push; [26] effect level; [27] overlay frame.
     */
    protected byte[] stats;
    // bits 0-3: animation interval, 4-9: unit class, 10-15: move step, 16-23 / 24-31: collision half sizes
    protected int packedInfo;
    protected int skillLevels;
    /**
     * Frame rows indexed by stats[7]. A null value marks a unit without sprites: setAction keeps
     * it hidden, act ignores it and overlaps gives it a box based on tile size.
     */
    protected int[][] frames;
    /**
     * Overlay animation drawn by paintEffect and stepped through by stats[27]. While it is
     * non-null, update counts attrs[8] down and applies the per-tick part of the effect in
     * stats[20].
     */
    protected int[] effectFrames;
    /**
     * Route of byte[2] tile nodes. The head is the next node to walk to and the last element is
     * the final target.
     */
    protected Vector path;
    protected boolean visible;
    protected boolean engaged;
    /**
     * Set when a new route starts, so the unit first walks back to the centre of its own tile. It
     * is cleared once the unit comes within one step of that centre, and the unit then turns
     * toward the first route node.
     */
    protected boolean following;
    /**
     * Set once the facing for the current leg has been chosen. update clears it after every 24
     * pixels moved, so the unit re-aims; while it is clear, the head path node is removed on that
     * tick.
     */
    protected boolean pathStart;
    /**
     * Hit marker drawn at markX, markY. update raises markCount by one per tick up to 3, and paint
     * uses it as the marker frame index.
     */
    protected boolean marked;
    protected byte markCount;
    protected short markX;
    protected short markY;
    /**
     * When set, paint draws the health bar and portrait for any unit whose class is not 0.
     */
    protected boolean healthBarShown;
    /**
     * Script run for update events when stats[8] is zero or less.
     */
    static int[] defaultScript = {424673700, 689963808, -1991245422};


    /**
     * A count of zero or less falls back to 17 attrs and 31 stats. These sizes fit every index
     * this class uses: attrs up to 16 and stats up to 28.
     */
    public Unit(GameScreen world, int attrCount, int statCount)
    {
        this.world = world;
        if(attrCount <= 0)
            attrCount = 17;
        if(statCount <= 0)
            statCount = 31;
        attrs = new short[attrCount];
        stats = new byte[statCount];
        path = new Vector();
        // The unit starts hidden; paint skips and isInactive reports any unit whose frame row is
        // negative.
        stats[7] = -1;
    }

    /**
     * Reads data in the same order save writes it: the attrs array through readArray with element
     * size 2, then bytes into the existing stats array.
     */
    void load(DataInputStream input)
        throws Exception
    {
        attrs = (short[])world.game.readArray(input, 0, 2);
        input.read(stats);
    }

    /**
     * Stats for class classId are pulled from the message table. Fields 1-4 go to attrs[4..7] and field
     * 5 goes to stats[15], which act and update treat as an engage distance.
     */
    void loadStats(int classId)
    {
        // Clears the skip counter that act's default case counts down before deciding;
        // updateVisibility also requires it to be non-negative.
        stats[11] = 0;
        attrs[4] = (short)world.game.menuItemValue(world.classTable, classId, 1, 0, null, false);
        attrs[5] = (short)world.game.menuItemValue(world.classTable, classId, 2, 0, null, false);
        attrs[6] = (short)world.game.menuItemValue(world.classTable, classId, 3, 0, null, false);
        attrs[7] = (short)world.game.menuItemValue(world.classTable, classId, 4, 0, null, false);
        stats[15] = (byte)world.game.menuItemValue(world.classTable, classId, 5, 0, null, false);
        switch(classId)
        {
        // Classes 10 and 11 take their table fields from row 9, as setLevel also does.
        case 10:
        case 11:
            attrs[4] = (short)world.game.menuItemValue(world.classTable, 9, 1, 0, null, false);
            attrs[5] = (short)world.game.menuItemValue(world.classTable, 9, 2, 0, null, false);
            attrs[6] = (short)world.game.menuItemValue(world.classTable, 9, 3, 0, null, false);
            attrs[7] = (short)world.game.menuItemValue(world.classTable, 9, 4, 0, null, false);
            stats[15] = (byte)world.game.menuItemValue(world.classTable, 9, 5, 0, null, false);
            break;
        }
        // Derived values. For example, base stats 20, 10, 30, 5 give attack 30 = 20*15/10, defence
        // 5+5+7 = 17, health 180 and pool 26 = 6+5*4. The current values [15] and [16] start full.
        attrs[8] = 0;
        attrs[9] = (short)((attrs[4] * 15) / 10);
        attrs[10] = (short)(attrs[4] / 4 + attrs[5] / 2 + attrs[6] / 4);
        attrs[11] = (short)(attrs[6] * 6);
        attrs[12] = (short)(6 + attrs[7] * 4);
        attrs[13] = 0;
        attrs[15] = attrs[11];
        attrs[16] = attrs[12];
        // Step size comes from bits 10-15 of packedInfo; setAction and the move code multiply it
        // by the facing vector.
        stats[14] = (byte)((packedInfo >> 10) & 0x3F);
        stats[13] = (byte)classId;
        // stats[13] is only written on the next line, so this test reads the previous class id,
        // not classId.
        if(world.hardMode && stats[13] == 0)
        {
            stats[14] = (byte)(((packedInfo >> 10) & 0x3F) + 1);
            world.fullRedraw = true;
        }
        // The spawn tile becomes the home tile, which the wander logic in act and returnHome use.
        stats[16] = stats[0];
        stats[17] = stats[1];
        // -1 means no timed effect, so the effect switches in update match no case.
        stats[20] = -1;
        stats[22] = 0;
        following = false;
        healthBarShown = false;
        marked = false;
        // Frame interval: animation steps only on ticks that are multiples of this value.
        stats[23] = (byte)(packedInfo & 0xf);
        // Per class: stats[12] is the variant, and variant 2 gets a shorter frame interval and a
        // 20% stat boost in setLevel; stats[18] is the roam radius around home; stats[19] is the
        // move budget counted down by move ticks. Class 0 also gets no engage distance and no
        // effect level.
        switch(classId)
        {
        case 0:
            stats[12] = 0;
            stats[15] = 0;
            stats[18] = -1;
            stats[19] = -1;
            stats[21] = -1;
            attrs[14] = 0;
            skillLevels = 0;
            break;

        case 1:
            stats[12] = 1;
            stats[18] = 2;
            stats[19] = 12;
            stats[21] = 5;
            break;

        case 2:
            stats[12] = 1;
            stats[18] = 3;
            stats[19] = 10;
            stats[21] = 6;
            break;

        case 3:
            stats[12] = 0;
            stats[18] = 2;
            stats[19] = 12;
            stats[21] = 5;
            break;

        case 4:
            stats[12] = 1;
            stats[18] = 2;
            stats[19] = 12;
            stats[21] = 5;
            break;

        case 5:
            stats[12] = 0;
            stats[18] = 3;
            stats[19] = 15;
            stats[21] = 5;
            break;

        case 6:
            stats[12] = 0;
            stats[18] = 2;
            stats[19] = 10;
            stats[21] = 7;
            break;

        case 7:
            stats[12] = 0;
            stats[18] = 2;
            stats[19] = 12;
            stats[21] = 5;
            break;

        case 8:
            stats[12] = 0;
            stats[18] = 3;
            stats[19] = 12;
            stats[21] = 5;
            break;

        case 9:
        case 10:
        case 11:
            stats[12] = 0;
            stats[18] = 4;
            stats[19] = 12;
            stats[21] = 5;
            break;
        }
        // World values 4, 7 and 12 promote classes 1-4 to variant 2.
        switch(world.accessStat(2, 0, false))
        {
        case 4:
        case 7:
        case 12:
            if(classId >= 1 && classId <= 4)
                stats[12] = 2;
            break;
        }
    }

    /**
     * Per-tick state machine keyed on the action in stats[10]. event >= 0 does not advance the
     * machine; it runs the unit's script with that event instead and returns its result.
     */
    boolean update(int event, int key)
    {
        // unitClass 0 is the player-controlled unit and gets camera follow and special
        // frame selection.
        int unitClass = (packedInfo >> 4) & 0x3F;
        // The marker animation holds on frame 3 once it gets there.
        if(marked && markCount < 3)
            markCount++;
        // In hard mode, every 15th tick the class-0 unit regains attrs[12]/100 + 1 of its pool,
        // capped at the maximum. For example, a maximum of 126 gives 2 per refill.
        if(unitClass == 0 && frames != null && (world.hardMode && world.stats[0] % 15 == 0))
        {
            attrs[16] += attrs[12] / 100 + 1;
            if(attrs[16] > attrs[12])
                attrs[16] = attrs[12];
        }
        // Timer running with an overlay attached. Effects 1 and 8 freeze the unit in its idle row
        // every tick, and effect 5 drains health by randomInt(5), floored at 0. Effect 9 halves
        // the step and stretches the interval by 5/3; for example, step 4 becomes 2 and interval 6
        // becomes 10.
        if(attrs[8] >= 0 && effectFrames != null)
        {
            attrs[8]--;
            switch(stats[20])
            {
            case 1:
            case 8:
                setAction(stats[9] % 4, 0);
                healthBarShown = true;
                marked = false;
                break;

            case 5:
                attrs[15] -= world.randomInt(5);
                healthBarShown = true;
                if(attrs[15] <= 0)
                    attrs[15] = 0;
                break;

            case 9:
                stats[14] = (byte)((packedInfo >> 10) & 0x3f);
                stats[14] = (byte)((stats[14] * 2) / 4);
                stats[23] = (byte)(packedInfo & 0xf);
                stats[23] = (byte)((stats[23] * 5) / 3);
                break;
            }
        } else
        if(attrs[8] < 0)
        {
            switch(stats[20])
            {
            case 0:
            {
                // Undoes effect 0's bonus by dividing by the same factor it multiplied by.
                // Example: level 2 gives divisor = 10 + 75/10 = 17, so 1.7x. Integer division means the
                // original maximum may not be exactly restored.
                int divisor = 10 + (25 + 25 * stats[26]) / 10;
                attrs[11] = (short)((attrs[11] * 10) / divisor);
                attrs[15] = (short)((attrs[15] * 10) / divisor);
                stats[15] = (byte)world.game.menuItemValue(world.classTable, unitClass, 5, 0, null, false);
                break;
            }

            case 1:
            case 8:
                stats[28] = 0;
                break;

            case 3:
                attrs[10] = (short)(attrs[4] / 4 + attrs[5] / 2 + attrs[6] / 4);
                break;

            case 4:
                stats[15] = (byte)world.game.menuItemValue(world.classTable, unitClass, 5, 0, null, false);
                break;

            // Restores step and interval with the same adjustments loadStats, spawn and act use:
            // +1 step in hard mode for class id 0, 3/4 interval for variant 2, and +1 step on maps
            // 11-13.
            case 9:
                stats[14] = (byte)((packedInfo >> 10) & 0x3f);
                if(world.hardMode && stats[13] == 0)
                    stats[14] = (byte)(((packedInfo >> 10) & 0x3f) + 1);
                stats[23] = (byte)(packedInfo & 0xf);
                if(stats[12] == 2)
                    stats[23] = (byte)(((packedInfo & 0xf) * 3) / 4);
                if(world.game.currentMap > 10 && world.game.currentMap < 14 && stats[13] > 0)
                    stats[14]++;
                break;
            }
            stats[20] = -1;
            attrs[8] = 0;
            effectFrames = null;
            healthBarShown = false;
        }
        // A non-negative event skips the state machine. returnHome sends 12, takeDamage sends 2, a
        // class-0 unit sends 4 to a unit it bumps, and the attrs[2] countdown sends 8. The class-0
        // unit with frames ignores events and returns false.
        if(event >= 0)
        {
            if(unitClass <= 0 && frames != null)
                return false;
            if(stats[8] > 0)
                return world.runScript(world.scripts[stats[8]], event, world.readAiValue(-1, stats[8], 0, false), world.readAiValue(-1, 0, 0, false), world.scriptTexts[stats[8]], this);
            else
                return world.runScript(defaultScript, event, 1, world.readAiValue(-1, 0, 0, false), world.scriptTexts[0], this);
        }
        boolean stepped = false;
        boolean cycleDone = false;
        // Animation advances only on ticks that are a multiple of the frame interval in stats[23].
        // An interval below 2 advances every tick. cycleDone marks the wrap of the main frame row,
        // which is when an action counts as finished.
        if(stats[7] >= 0 && frames != null && (stats[23] < 2 || world.stats[0] % stats[23] == 0))
        {
            // The overlay index stats[27] wraps on its own. With a main row of 4 frames, stats[6]
            // goes 0,1,2,3,0, and cycleDone is set on the tick it returns to 0.
            int effectLength = 0;
            int rowLength = frames[stats[7]].length;
            if(effectFrames != null)
                effectLength = effectFrames.length;
            if(stats[27] + 1 < effectLength)
            {
                stats[27]++;
            } else
            {
                stats[27] = 0;
            }
            if(stats[6] + 1 < rowLength)
            {
                stats[6]++;
            } else
            {
                stats[6] = 0;
                cycleDone = true;
            }
            // Bit 1 asks the screen to redraw for the new frame.
            world.redrawFlags |= 1;
            stepped = true;
        }
        // Action codes: 0 idle, 1 move, 2 knockback, 3 attack, 4 dying, 5 skill, 6 find path, 7
        // paired meeting, 8 wait, 9 pause, 10 special.
        switch(stats[10])
        {
        // While waiting, stats[4] counts down. At the end of a cycle, a non-zero wait switches to
        // action 8; otherwise act picks the next action for AI classes.
        case 0:
            if(stats[4] > 0)
                stats[4]--;
            if(!cycleDone)
                break;
            if(stats[4] > 0)
            {
                setAction(stats[9], 8);
                break;
            }
            if(unitClass > 0)
                act(unitClass);
            break;

        case 1:
        {
            if(frames != null)
            {
                byte directions[] = {
                    0, 0, 0, 0
                };
                short point[] = new short[2];
                // Facing for an AI unit: toward its own tile centre while following, toward the
                // head route node, or toward the target tile when there is no route. It is chosen
                // once per leg, guarded by pathStart.
                if(unitClass != 0)
                {
                    if(path != null && path.size() != 0)
                    {
                        if(following)
                        {
                            world.isoToScreen(stats[0], stats[1], point);
                            faceToward(directions, point[0], point[1]);
                            stats[9] = directions[0];
                            stats[7] = (byte)(directions[0] + 4);
                        } else
                        {
                            byte node[] = (byte[])path.firstElement();
                            world.isoToScreen(node[0], node[1], point);
                            if(!pathStart)
                            {
                                faceToward(directions, point[0], point[1]);
                                stats[9] = directions[0];
                                stats[7] = (byte)(directions[0] + 4);
                                pathStart = true;
                            }
                        }
                    } else
                    {
                        world.isoToScreen(stats[2], stats[3], point);
                        if(!pathStart)
                        {
                            faceToward(directions, point[0], point[1]);
                            stats[9] = directions[0];
                            stats[7] = (byte)(directions[0] + 4);
                            pathStart = true;
                        }
                    }
                    // Each move tick uses up budget; once it is at or below zero, act runs again
                    // at the end of the cycle.
                    stats[19]--;
                    // Class 2 and classes 10-11 may break off into special effect 0 (a health
                    // boost) on a high randomInt(10) roll, unless it is already active. Classes
                    // 6-8 below 30% health may cast heal effect 10, with a threshold of
                    // randomInt(10) < 2, 4 or 6 for class 6, 7 or 8.
                    switch(stats[13])
                    {
                    case 2:
                        if(stats[20] != 0 && world.randomInt(10) > 8)
                        {
                            stats[20] = 0;
                            setAction(stats[9] % 4 + 12, 10);
                            return false;
                        }
                        break;

                    case 6:
                    case 7:
                    case 8:
                        if(attrs[15] < (attrs[11] * 30) / 100 && world.randomInt(10) < 2 * (stats[13] - 5))
                        {
                            stats[20] = 10;
                            setAction(stats[9] % 4 + 12, 10);
                            return false;
                        }
                        break;

                    case 10:
                    case 11:
                        if(stats[20] != 0 && world.randomInt(10) >= 9)
                        {
                            stats[20] = 0;
                            setAction(stats[9] % 4 + 12, 10);
                            return false;
                        }
                        break;
                    }
                }
                // Candidate position: one step of stats[14] pixels along dirs4 of the current
                // facing, tested against other actors with this unit's half sizes.
                short nextX = (short)(attrs[0] + GameScreen.dirs4[stats[9]][0] * stats[14]);
                short nextY = (short)(attrs[1] + GameScreen.dirs4[stats[9]][1] * stats[14]);
                Unit entity = world.findActorNear(nextX, nextY, (packedInfo >> 16) & 0xff, (packedInfo >> 24) & 0xff, this, true);
                if(entity != null && entity != this)
                {
                    // For the class-0 unit, a blocker without frames stops it outright. Otherwise
                    // the blocker gets event 4, and the class-0 unit stays put when that returns
                    // true; it also stays put when the blocker is still set after this check.
                    if(unitClass == 0)
                    {
                        if(entity.frames == null)
                            return true;
                        if(entity.update(4, 0))
                            return true;
                    } else
                    if(unitClass > 0)
                    {
                        // A blocked AI unit spends extra budget. With no route, or with the budget
                        // gone, it drops the route, turns to the class-0 unit and attacks. Classes
                        // 7 and 8 sometimes use special effect 5 or 9 instead.
                        stats[19]--;
                        if(path.size() == 0 || path.size() != 0 && stats[19] < 0)
                        {
                            path.removeAllElements();
                            faceToward(directions, world.player.attrs[0], world.player.attrs[1]);
                            switch(unitClass)
                            {
                            case 7:
                                if(world.randomInt(10) > 7)
                                {
                                    stats[20] = 5;
                                    setAction(directions[0] + 12, 10);
                                    break;
                                }
                                setAction(directions[0], 3);
                                break;

                            case 8:
                                if(world.randomInt(10) > 7)
                                {
                                    stats[20] = 9;
                                    setAction(directions[0] + 12, 10);
                                    break;
                                }
                                setAction(directions[0], 3);
                                break;

                            default:
                                setAction(directions[0], 3);
                                break;
                            }
                        }
                    }
                    // Blockers without frames do not stop AI units; only actors with sprites block
                    // them.
                    if(entity.frames == null)
                        entity = null;
                }
                if(entity == null)
                {
                    // The step is free, so commit it and recompute the tile from the new pixel
                    // position. stats[24] counts the pixels moved in the current leg.
                    attrs[0] = nextX;
                    attrs[1] = nextY;
                    if(unitClass > 0)
                        stats[24] += stats[14];
                    short tile[] = world.screenToIso(attrs[0], attrs[1], null, true);
                    stats[0] = (byte)tile[0];
                    stats[1] = (byte)tile[1];
                    // While following, the first node becomes the heading once the unit is within
                    // one step of its tile centre on both axes.
                    if(following && path.size() != 0)
                    {
                        world.isoToScreen(stats[0], stats[1], point);
                        if(Math.abs(attrs[0] - point[0]) <= stats[14] && Math.abs(attrs[1] - point[1]) <= stats[14])
                        {
                            following = false;
                            stats[24] = 0;
                            byte node[] = (byte[])path.firstElement();
                            world.isoToScreen(node[0], node[1], point);
                            faceToward(directions, point[0], point[1]);
                            stats[9] = directions[0];
                            stats[7] = (byte)(directions[0] + 4);
                        }
                    }
                    // After 24 pixels the leg ends: the unit re-aims next tick and the head route
                    // node is dropped below.
                    if(stats[24] >= 24)
                    {
                        pathStart = false;
                        stats[24] = 0;
                    }
                    // Classes 1, 2, 4, 5, 6, 10 and 11 attack when no route is pending, the target
                    // is less than 25 pixels away in Manhattan distance, and a randomInt(10) roll
                    // is at least 4.
                    switch(unitClass)
                    {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                        if(Math.abs(world.player.attrs[0] - attrs[0]) + Math.abs(world.player.attrs[1] - attrs[1]) < 25 && world.randomInt(10) >= 4 && path.size() == 0)
                        {
                            faceToward(directions, world.player.attrs[0], world.player.attrs[1]);
                            setAction(directions[0], 3);
                        }
                        break;

                    // Classes 3, 7 and 8 act when the target lies in a cross that is 10 pixels
                    // wide and 45 long along either axis. They do so on a roll, or, when farther
                    // than 15 pixels, on a looser roll. Some of these turn into specials: 8 for
                    // class 3, 6 or 7 for class 7, and 6, 7 or 8 for class 8.
                    case 3:
                    case 7:
                    case 8:
                        if((Math.abs(world.player.attrs[0] - attrs[0]) < 10 && Math.abs(world.player.attrs[1] - attrs[1]) < 45 || Math.abs(world.player.attrs[0] - attrs[0]) < 45 && Math.abs(world.player.attrs[1] - attrs[1]) < 10) && (world.randomInt(10) >= 6 || Math.abs(world.player.attrs[0] - attrs[0]) + Math.abs(world.player.attrs[1] - attrs[1]) > 15 && world.randomInt(10) > 2))
                        {
                            faceToward(directions, world.player.attrs[0], world.player.attrs[1]);
                            if(world.randomInt(10) > 6)
                            {
                                switch(unitClass)
                                {
                                case 3:
                                    stats[20] = 8;
                                    setAction(directions[0] + 12, 10);
                                    break;

                                case 7:
                                    if(world.randomInt(4) == 0)
                                        stats[20] = 7;
                                    else
                                        stats[20] = 6;
                                    setAction(directions[0] + 12, 10);
                                    break;

                                case 8:
                                    switch(world.randomInt(8))
                                    {
                                    case 0:
                                    case 1:
                                        stats[20] = 7;
                                        break;

                                    case 2:
                                    case 3:
                                    case 4:
                                        stats[20] = 6;
                                        break;

                                    case 5:
                                    case 6:
                                    case 7:
                                        stats[20] = 8;
                                        break;
                                    }
                                    setAction(directions[0] + 12, 10);
                                    break;
                                }
                                break;
                            }
                            setAction(directions[0], 3);
                        }
                        break;
                    }
                    if(path.size() != 0 && !pathStart)
                        path.removeElementAt(0);
                    // The camera tracks only the class-0 unit.
                    if(unitClass == 0)
                        world.centerCamera(attrs[0], attrs[1], false, false);
                    // Bit 2 requests a redraw of actor positions.
                    world.redrawFlags |= 2;
                } else
                if(unitClass != 0)
                {
                    path.removeAllElements();
                    stats[19] -= 2;
                    if(entity != world.player)
                        setAction(stats[9] % 4, 0);
                }
            }
            // Tile Manhattan distance to world.player; the outer abs has no effect on this
            // non-negative sum.
            int playerDistance = Math.abs(Math.abs(stats[0] - world.player.stats[0]) + Math.abs(stats[1] - world.player.stats[1]));
            // At the end of a cycle, an AI unit re-plans when its budget is used up, or when it is
            // within engage distance and has no route.
            if(cycleDone && unitClass != 0 && (stats[19] <= 0 || playerDistance < stats[15] && path.size() == 0))
                act(unitClass);
            break;
        }

        case 2:
            // Knockback forces an interval of 1 on every 4th tick, so the push animation runs
            // fast.
            healthBarShown = true;
            world.redrawFlags |= 2;
            if(world.stats[0] % 4 == 0)
                stats[23] = 1;
            if(frames != null)
            {
                // Moves stats[25] pixels along dirs4 of the facing. Attackers store negative
                // values (-1 to -3), so the push goes against the facing they gave the target. The
                // move is skipped when another actor occupies the spot.
                short pushX = (short)(attrs[0] + GameScreen.dirs4[stats[9] % 4][0] * stats[25]);
                short pushY = (short)(attrs[1] + GameScreen.dirs4[stats[9] % 4][1] * stats[25]);
                if(world.findActorNear(pushX, pushY, (packedInfo >> 16) & 0xff, (packedInfo >> 24) & 0xff, this, true) == null)
                {
                    attrs[0] = pushX;
                    attrs[1] = pushY;
                    if(unitClass == 0)
                    {
                        world.fullRedraw = true;
                        world.centerCamera(attrs[0], attrs[1], false, false);
                    }
                }
            }
            if(!cycleDone)
                break;
            // Recovery at the end of the cycle: clear the push, restore the interval and clear the
            // marker.
            stats[25] = 0;
            stats[23] = (byte)(packedInfo & 0xf);
            if(stats[12] == 2)
                stats[23] = (byte)(((packedInfo & 0xf) * 3) / 4);
            marked = false;
            // On a roll, classes 1-6 either seek a partner through chooseTarget (below 20% health
            // and not already paired) or pick a tile near world.player. On another roll, classes
            // 7-8 chase. Everything else idles.
            if(world.randomInt(10) <= 5 && unitClass > 0 && unitClass < 7)
            {
                if(stats[22] != 1 && attrs[15] < (attrs[11] * 20) / 100 && world.randomInt(10) <= 4)
                {
                    chooseTarget();
                    break;
                }
                if(unitClass != 9)
                    search();
                break;
            }
            if(world.randomInt(10) <= 7 && unitClass > 6 && unitClass < 9)
            {
                chase(unitClass, true);
                break;
            }
            setAction(stats[9] % 4, 0);
            break;

        case 3:
            if(!cycleDone)
                break;
            // Classes 3, 7 and 8 fire projectile effects at the end of the swing; class 8 fires a
            // second one 15 pixels ahead in the facing direction.
            switch(stats[13])
            {
            case 3:
                world.addEffect(attrs[0], attrs[1], 1, stats[9] % 4, 32, stats[26], attrs[9]);
                break;

            case 7:
                world.addEffect(attrs[0], attrs[1], 1, stats[9] % 4, 32, stats[26], attrs[9]);
                break;

            case 8:
                world.addEffect(attrs[0], attrs[1], 1, stats[9] % 4, 14, stats[26], attrs[9]);
                world.addEffect(attrs[0] + GameScreen.dirs4[stats[9] % 4][0] * 15, attrs[1] + GameScreen.dirs4[stats[9] % 4][1] * 15, 1, stats[9] % 4, 14, stats[26], attrs[9]);
                break;

            default:
            {
                short hitBox[] = {
                    0, 0, 0, 0
                };
                // How many entries from the end of the attack row the hit part sits: 2 for classes
                // 1-2, 3 for class 4, 1 for the rest.
                int fromEnd = 1;
                switch(unitClass)
                {
                case 1:
                case 2:
                    fromEnd = 2;
                    break;

                case 4:
                    fromEnd = 3;
                    break;
                }
                // An entry with the top bit set is an index into frameTable for a multi-part
                // frame; otherwise the entry is the single part itself. parts.length then chooses
                // which part collectBounds measures.
                int parts[] = {
                    frames[stats[7]][frames[stats[7]].length - fromEnd]
                };
                if((parts[0] >> 31) != 0)
                    parts = world.game.frameTable[parts[0] & 0x7fffffff];
                switch(unitClass)
                {
                // The class-0 hit box depends on facing: facing 2 measures part 0 and extends the
                // box 3 up and 4 down, and facing 0 extends it 10 further down.
                case 0:
                    if(stats[9] % 4 == 2)
                    {
                        world.game.collectBounds(attrs[0], attrs[1], frames[stats[7]][frames[stats[7]].length - 1], hitBox, 0);
                        hitBox[1] -= 3;
                        hitBox[3] += 4;
                    } else
                    {
                        world.game.collectBounds(attrs[0], attrs[1], frames[stats[7]][frames[stats[7]].length - 1], hitBox, parts.length - 1);
                    }
                    if(stats[9] % 4 == 0)
                        hitBox[3] += 10;
                    break;

                case 1:
                case 2:
                    if(stats[9] % 4 == 3)
                    {
                        world.game.collectBounds(attrs[0], attrs[1], frames[stats[7]][frames[stats[7]].length - 2], hitBox, 2);
                    } else
                    if(stats[9] % 4 == 2)
                    {
                        world.game.collectBounds(attrs[0], attrs[1], frames[stats[7]][frames[stats[7]].length - 2], hitBox, 0);
                    } else
                    {
                        world.game.collectBounds(attrs[0], attrs[1], frames[stats[7]][frames[stats[7]].length - 2], hitBox, parts.length - 1);
                    }
                    break;

                case 4:
                    world.game.collectBounds(attrs[0], attrs[1], frames[stats[7]][frames[stats[7]].length - 3], hitBox, parts.length - 3);
                    break;

                case 5:
                case 6:
                case 9:
                case 10:
                case 11:
                    world.game.collectBounds(attrs[0], attrs[1], frames[stats[7]][frames[stats[7]].length - 1], hitBox, 1);
                    break;
                }
                // comboHit records that the class-0 unit connected at least once this swing.
                // soundPlayed makes sure only one sound plays per swing, whatever the number of
                // targets.
                boolean comboHit = false;
                boolean soundPlayed = false;
                for(int index = 0; index < world.actors.size(); index++)
                {
                    Unit entity1 = (Unit)world.actors.elementAt(index);
                    // Units on the same side() (class 1-11 versus others) never hit each
                    // other.
                    if(entity1.isInactive(true) || side() == entity1.side() || !entity1.overlaps(hitBox, stats[0], stats[1]))
                        continue;
                    // Miss when randomInt(100) exceeds 80 plus the attacker-minus-target
                    // differences in attrs[5] and level. For example, with equal values any roll
                    // above 80 misses.
                    if(world.randomInt(100) > (attrs[5] - entity1.attrs[5]) + stats[5] - entity1.stats[5] + 80)
                    {
                        if(!soundPlayed)
                        {
                            soundPlayed = true;
                            world.playSfx(1, 1);
                        }
                    } else
                    {
                        if(!soundPlayed)
                        {
                            soundPlayed = true;
                            world.playSfx(0, 1);
                        }
                        // The target waits one frame less than the attacker's row length, and is
                        // then knocked back facing (facing + 2) mod 4. For example, attack facing
                        // 3 gives 1.
                        entity1.stats[4] = (byte)(frames[stats[7]].length - 1);
                        byte back;
                        if(stats[9] % 4 + 2 > 3)
                            back = (byte)(stats[9] % 4 - 2);
                        else
                            back = (byte)(stats[9] % 4 + 2);
                        entity1.setAction(back, 2);
                        entity1.marked = true;
                        entity1.markCount = 0;
                        entity1.markX = (short)((entity1.attrs[0] - 3) + world.stats[0] % 6);
                        entity1.markY = (short)((entity1.attrs[1] - 12) + world.stats[0] % 6);
                        // Any hit breaks an active freeze (stats[28] = 1) on the target before a
                        // new one may be applied.
                        if(entity1.stats[28] == 1)
                        {
                            entity1.stats[28] = 0;
                            entity1.stats[20] = -1;
                            entity1.attrs[8] = 0;
                            entity1.effectFrames = null;
                        }
                        // Class 5 and 6 attackers freeze with randomInt(15) below 2 or 4. The
                        // timer is 70 or 110 ticks and is not extended while stats[28] is already
                        // set.
                        if((stats[13] == 6 || stats[13] == 5) && world.randomInt(15) < 2 * (stats[13] - 4))
                        {
                            if(entity1.stats[28] != 1)
                            {
                                entity1.stats[28] = 1;
                                entity1.attrs[8] = (short)(30 + (stats[13] - 4) * 40);
                            }
                            world.applyPendingEffects();
                            entity1.stats[20] = 1;
                            entity1.effectFrames = world.game.tileFrames[world.layerRefs[1][26]][0];
                        }
                        // Hits by the class-0 unit step through world.comboStep 0→1→2→0 (combo). Each
                        // stage raises the damage multiplier in takeDamage to 1.0x, 1.5x or 2.0x,
                        // and stage 2 knocks back further.
                        if(unitClass == 0)
                        {
                            entity1.healthBarShown = true;
                            if(world.comboStep == 2)
                                entity1.stats[25] = -3;
                            else
                                entity1.stats[25] = -1;
                            comboHit = true;
                        } else
                        {
                            // Other attackers push 2 pixels, or 3 when the target is world.player,
                            // whose wait is set to 1 and whose hit sets redraw bit 4.
                            entity1.stats[25] = -2;
                            if(entity1 == world.player)
                            {
                                entity1.stats[4] = 1;
                                entity1.stats[25] = -3;
                                world.redrawFlags |= 4;
                            }
                        }
                        entity1.takeDamage(attrs[9], entity1.attrs[10], stats[13], entity1.stats[13], entity1.attrs[0], entity1.attrs[1]);
                        // On a randomInt(10) roll above 7, a class-0 attacker's first set bonus
                        // adds an extra: 0 attaches the draining effect 5 for 30 ticks; 1 clears
                        // the engage distance and sends the target 1-2 tiles away along its
                        // reversed facing under effect 4; 2 heals the attacker by 10% of attack
                        // minus target defence, capped at maximum health.
                        if(stats[13] == 0 && world.player.setBonuses[0] != -1 && world.randomInt(10) > 7)
                        {
                            switch(world.player.setBonuses[0])
                            {
                            case 0:
                                entity1.attrs[8] = 30;
                                entity1.stats[20] = 5;
                                entity1.effectFrames = world.game.tileFrames[world.layerRefs[1][30]][0];
                                break;

                            case 1:
                            {
                                entity1.stats[15] = 0;
                                byte away;
                                if(entity1.stats[9] % 4 + 2 > 3)
                                    away = (byte)(entity1.stats[9] % 4 - 2);
                                else
                                    away = (byte)(entity1.stats[9] % 4 + 2);
                                entity1.stats[2] = (byte)(entity1.stats[0] + GameScreen.dirs4[away][0] * (world.randomInt(2) + 1));
                                entity1.stats[3] = (byte)(entity1.stats[1] + GameScreen.dirs4[away][1] * (world.randomInt(2) + 1));
                                entity1.setAction(back, 1);
                                entity1.attrs[8] = 30;
                                entity1.stats[20] = 4;
                                entity1.effectFrames = world.game.tileFrames[world.layerRefs[1][28]][0];
                                break;
                            }

                            case 2:
                                if((attrs[9] - entity1.attrs[10]) * 10 / 100 > 0)
                                    attrs[15] += (attrs[9] - entity1.attrs[10]) * 10 / 100;
                                if(attrs[15] > attrs[11])
                                    attrs[15] = attrs[11];
                                break;
                            }
                        }
                    }
                }

                // Each connecting swing stamps lastHitTime and advances the combo stage: 0 to 1 to
                // 2, then back to 0 after a stage-2 hit.
                if(comboHit)
                {
                    world.lastHitTime = System.currentTimeMillis();
                    if(world.comboStep < 2)
                    {
                        world.comboStep++;
                        break;
                    }
                    world.comboStep = 0;
                }
                break;
            }
            }
            // After the swing, classes 1-6 and 10-11 may reposition near world.player on a roll,
            // and classes 7-8 may chase on another. Otherwise AI units idle and the class-0 unit
            // goes through act, which returns it to idle.
            world.redrawFlags |= 2;
            if(world.randomInt(10) <= 3 && (unitClass > 0 && unitClass < 7 || unitClass > 9 && unitClass < 12))
                search();
            else
            if(world.randomInt(10) <= 4 && unitClass > 6 && unitClass < 9)
                chase(unitClass, true);
            else
            if(unitClass > 0)
                setAction(stats[9] % 4, 0);
            else
                act(unitClass);
            break;

        case 4:
            world.redrawFlags |= 2;
            // Once the dying animation finishes, the unit is sent home and hidden, and experience
            // is awarded.
            if(cycleDone)
                returnHome();
            break;

        // Skill release: at the end of the cycle it applies the effect chosen in stats[20] at
        // level stats[26], then asks act for the next action.
        case 5:
        {
            if(!cycleDone)
                break;
            if(unitClass == 0)
                stats[23] = (byte)(packedInfo & 0xf);
            int bonus = 0;
            switch(stats[20])
            {
            // Effect 0 raises maximum and current health by 25% plus 25% per level, for 25 + 30
            // per level ticks. For example, level 1 gives +50% for 55 ticks, and update divides by
            // 1.5 when the effect expires.
            case 0:
            {
                effectFrames = world.game.tileFrames[world.layerRefs[1][15]][0];
                int boost = (attrs[11] * (25 + 25 * stats[26])) / 100;
                attrs[8] = (short)(25 + 30 * stats[26]);
                attrs[11] += boost;
                attrs[15] += boost;
                break;
            }

            case 1:
                world.addEffect(attrs[0], attrs[1], 0, stats[9] % 4, 16, stats[26], (attrs[9] * 2) + stats[26] * 30);
                break;

            case 2:
                world.addEffect(attrs[0], attrs[1], 0, stats[9] % 4, 17, stats[26], attrs[9]);
                break;

            case 3:
                effectFrames = world.game.tileFrames[world.layerRefs[1][18]][0];
                // Effect 3 adds 50% of defence per level; update recomputes defence from the base
                // stats when the timer ends.
                attrs[10] += ((attrs[10] * 50) / 100) * stats[26];
                break;

            case 4:
                world.addEffect(attrs[0], attrs[1], 0, 0, 19, stats[26], attrs[9]);
                break;

            case 5:
                world.addEffect(attrs[0], attrs[1], 0, stats[9] % 4, 20, stats[26], attrs[9]);
                break;

            // With set bonus 4, effects 6 and 7 do 50% more. For example, level 2 gives 80 + 40 =
            // 120 damage, and effect 7 sends that in all eight directions.
            case 6:
                switch(world.player.setBonuses[0])
                {
                case 4:
                    bonus = 50;
                    break;
                }
                world.addEffect(attrs[0], attrs[1], 0, stats[9] % 4, 21, stats[26], (stats[26] * 50 - 20) + ((stats[26] * 50 - 20) * bonus) / 100);
                break;

            case 7:
                switch(world.player.setBonuses[0])
                {
                case 4:
                    bonus = 50;
                    break;
                }
                for(int dir = 0; dir < 8; dir++)
                    world.addEffect(attrs[0], attrs[1], 0, dir, 22, stats[26], (stats[26] * 50 - 20) + ((stats[26] * 50 - 20) * bonus) / 100);

                break;

            case 8:
                world.addEffect(attrs[0], attrs[1], 0, stats[9] % 4, 23, stats[26], stats[26] * 50 - 20);
                break;

            case 9:
                world.addEffect(attrs[0], attrs[1], 0, 0, 24, stats[26], stats[26] * 40 + 20);
                break;

            // Heals 100 per level, capped at maximum health. The 5-tick timer only keeps the
            // overlay visible briefly.
            case 10:
                effectFrames = world.game.tileFrames[world.layerRefs[1][25]][0];
                attrs[15] += stats[26] * 100;
                if(attrs[15] > attrs[11])
                    attrs[15] = attrs[11];
                attrs[8] = 5;
                break;
            }
            act(unitClass);
            break;
        }

        // Path request: reset budget, step and interval, then treat the tiles of all other actors
        // as blocked for PathFinder.
        case 6:
        {
            stats[19] = 12;
            stats[14] = (byte)((packedInfo >> 10) & 0x3f);
            if(world.game.currentMap > 10 && world.game.currentMap < 14)
                stats[14]++;
            stats[23] = (byte)(packedInfo & 0xf);
            path = new Vector();
            Vector occupied = new Vector();
            for(int index = 0; index < world.actors.size(); index++)
            {
                Unit entity2 = (Unit)world.actors.elementAt(index);
                if(entity2 != this)
                {
                    byte cell[] = new byte[2];
                    cell[0] = entity2.stats[0];
                    cell[1] = entity2.stats[1];
                    occupied.addElement(cell);
                }
            }

            PathFinder pathfinder = new PathFinder(this, occupied, stats[0], stats[1], stats[2], stats[3], GameScreen.dirs4, world.mapData);
            path = pathfinder.route;
            // No route: fall back to act. Otherwise the last node becomes the target tile and the
            // unit starts moving in following mode.
            if(path.size() == 0)
            {
                act(unitClass);
                break;
            }
            following = true;
            byte last[] = (byte[])path.lastElement();
            stats[2] = last[0];
            stats[3] = last[1];
            setAction(stats[9], 1);
            pathfinder.release();
            break;
        }

        // Paired meeting: once the animation finishes, the pairing and overlay are cleared and the
        // unit heads for the tile of world.player.
        case 7:
            if(cycleDone)
            {
                stats[22] = 0;
                effectFrames = null;
                attrs[8] = 0;
                stats[2] = world.player.stats[0];
                stats[3] = world.player.stats[1];
                setAction(stats[9] % 4, 6);
            }
            break;

        case 8:
            if(stats[4] > 0)
                stats[4]--;
            else
                setAction(stats[9] % 4, 0);
            break;

        case 9:
            if(cycleDone)
                act(unitClass);
            break;

        case 10:
        {
            if(!cycleDone)
                break;
            // AI specials use stats[13] - 5 as level. For example, class 8 gives level 3, and
            // effect 8 does 3*30-20 = 70 damage; class 3 gets a fixed level 1 and 30 damage.
            int bonus = 0;
            switch(stats[20])
            {
            case 0:
            {
                stats[26] = 2;
                effectFrames = world.game.tileFrames[world.layerRefs[1][15]][0];
                int boost = (attrs[11] * (25 + 25 * stats[26])) / 100;
                attrs[8] = (short)(25 + 30 * stats[26]);
                attrs[11] += boost;
                attrs[15] += boost;
                break;
            }

            case 5:
                world.addEffect(attrs[0], attrs[1], 1, stats[9] % 4, 20, 2, attrs[9]);
                break;

            // When world.player's second set bonus is 6, effects 6 and 7 lose 80%; for example, 60
            // becomes 12.
            case 6:
                if(world.player.setBonuses[1] == 6)
                    bonus = 80;
                world.addEffect(attrs[0], attrs[1], 1, stats[9] % 4, 21, 2, 60 - (60 * bonus) / 100);
                break;

            case 7:
                if(world.player.setBonuses[1] == 6)
                    bonus = 80;
                // For class 9 the loop stops before direction 3, so only directions 0-2 fire.
                for(int dir = 0; dir < 8 && (stats[13] != 9 || dir != 3); dir++)
                    world.addEffect(attrs[0], attrs[1], 1, dir, 22, stats[13] - 5, (stats[13] - 5) * 30 - 20 - (((stats[13] - 5) * 30 - 20) * bonus) / 100);

                break;

            case 8:
                if(unitClass == 3)
                {
                    world.addEffect(attrs[0], attrs[1], 1, stats[9] % 4, 23, 1, 30);
                    break;
                }
                world.addEffect(attrs[0], attrs[1], 1, stats[9] % 4, 23, stats[13] - 5, (stats[13] - 5) * 30 - 20);
                break;

            case 9:
                world.addEffect(attrs[0], attrs[1], 1, 0, 24, stats[13] - 5, (stats[13] - 5) * 20 + 15);
                break;

            // Heals (class - 5) * 100; for example, class 7 heals 200, capped at maximum health.
            case 10:
                effectFrames = world.game.tileFrames[world.layerRefs[1][25]][0];
                attrs[15] += (stats[13] - 5) * 100;
                if(attrs[15] > attrs[11])
                    attrs[15] = attrs[11];
                attrs[8] = 5;
                break;
            }
            act(unitClass);
            break;
        }
        }
        // The idle hook runs only during the idle and move actions; stepped tells it whether
        // animation advanced this tick.
        if(stats[10] < 2)
            idle(key, stepped);
        // When the attrs[2] countdown reaches zero, event 8 goes to the script and its result
        // becomes this call's result.
        if(attrs[2] > 0)
        {
            attrs[2]--;
            if(attrs[2] <= 0)
                return update(8, 0);
        }
        return false;
    }

    /**
     * Looks for a partner when health is low. If another non-player actor stands within 3 tiles of
     * world.player, this unit just idles. Otherwise the first actor of class 1-4 is paired: this
     * unit gets stats[22] = 1 and heads to it, and the partner gets 2. If none qualifies the
     * action is left as it is; with two or fewer actors the unit idles.
     */
    void chooseTarget()
    {
        if(world.actors.size() > 2)
        {
            for(int i = 0; i < world.actors.size(); i++)
            {
                Unit entity = (Unit)world.actors.elementAt(i);
                if(entity == this || entity == world.player || Math.abs(Math.abs(entity.stats[0] - world.player.stats[0]) + Math.abs(entity.stats[1] - world.player.stats[1])) > 3)
                    continue;
                setAction(stats[9] % 4, 0);
                return;
            }

            for(int l = 0; l < world.actors.size(); l++)
            {
                Unit entity1 = (Unit)world.actors.elementAt(l);
                if(entity1 == this || entity1 == world.player || entity1.stats[13] <= 0 || entity1.stats[13] >= 5)
                    continue;
                stats[22] = 1;
                entity1.stats[22] = 2;
                stats[2] = entity1.stats[0];
                stats[3] = entity1.stats[1];
                setAction(stats[9] % 4, 6);
                return;
            }

            return;
        }
        setAction(stats[9] % 4, 0);
    }

    /**
     * Picks a tile near world.player using offsets of randomInt(4) - 1 on each axis, and requests
     * a path to it if the tile is inside the map minus its last row and column; otherwise it
     * idles.
     */
    void search()
    {
        stats[2] = (byte)((world.randomInt(4) + world.player.stats[0]) - 1);
        stats[3] = (byte)((world.randomInt(4) + world.player.stats[1]) - 1);
        if(stats[2] >= 0 && stats[2] < world.mapData[0].length - 1 && stats[3] >= 0 && stats[3] < world.mapData.length - 1)
            setAction(stats[9] % 4, 6);
        else
            setAction(stats[9] % 4, 0);
    }

    /**
     * Three times in ten (or whenever mayBackOff is false) it picks a tile near the player, otherwise it
     * backs off 1-2 tiles opposite to where it faces.
     */
    void chase(int unitClass, boolean mayBackOff)
    {
        if(world.randomInt(10) < 3 || !mayBackOff)
        {
            // Base offsets of randomInt(3) - 1 around world.player's tile, then a random extra
            // shift on both axes in one shared direction. A target off the map goes back through
            // act.
            stats[2] = (byte)((world.randomInt(3) + world.player.stats[0]) - 1);
            stats[3] = (byte)((world.randomInt(3) + world.player.stats[1]) - 1);
            if(world.randomInt(2) == 1)
            {
                stats[2] += world.randomInt(2);
                stats[3] += world.randomInt(2);
            } else
            {
                stats[2] -= world.randomInt(2);
                stats[3] -= world.randomInt(2);
            }
            if(stats[2] < 0 || stats[2] >= world.mapData[0].length || stats[3] < 0 || stats[3] >= world.mapData.length)
                act(unitClass);
            else
                setAction(stats[9] % 4, 6);
        } else
        {
            // Backing off uses (facing + 2) mod 4, the same turn-around used for knockback, and
            // walks straight there without pathfinding.
            byte back;
            if(stats[9] % 4 + 2 > 3)
                back = (byte)(stats[9] % 4 - 2);
            else
                back = (byte)(stats[9] % 4 + 2);
            stats[2] = (byte)(stats[0] + GameScreen.dirs4[back][0] * (world.randomInt(2) + 1));
            stats[3] = (byte)(stats[1] + GameScreen.dirs4[back][1] * (world.randomInt(2) + 1));
            setAction(back, 1);
        }
    }

    void idle(int keyCode, boolean canMove)
    {
    }

    /**
     * Chooses the next action once an action's cycle ends. Classes 0, 12 and 13 idle, class 9 has
     * its own fight logic, and the remaining classes chase, wander or meet a partner according to
     * distance from world.player.
     */
    private void act(int unitClass)
    {
        if(frames == null)
            return;
        switch(unitClass)
        {
        case 0:
        case 12:
        case 13:
            setAction(stats[9] % 4, 0);
            break;

        case 9:
        {
            // Class 9 acts only when it is closer than its engage distance minus one. The closer
            // world.player is, the more likely a randomInt(10) roll is to start an action.
            int distance = Math.abs(Math.abs(stats[0] - world.player.stats[0]) + Math.abs(stats[1] - world.player.stats[1]));
            if(distance < stats[15] - 1)
            {
                if(world.randomInt(10) > distance * 2 + 1 && world.randomInt(10) >= 6)
                {
                    // randomInt(8) picks: 0 heals when below 30% health, 1-4 choose specials 8, 7
                    // and 6, and 5-6 wait up to randomInt(15) ticks. 7 summons when fewer than 7
                    // actors exist and no map object stands on tile (6, 2).
                    switch(world.randomInt(8))
                    {
                    case 0:
                        if(attrs[15] < (attrs[11] * 30) / 100)
                        {
                            if(world.randomInt(10) < 3)
                            {
                                stats[20] = 10;
                                setAction(1, 10);
                                break;
                            }
                            setAction(0, 0);
                            return;
                        }
                        break;

                    case 1:
                        stats[20] = 8;
                        break;

                    case 2:
                        stats[20] = 7;
                        break;

                    case 3:
                    case 4:
                        stats[20] = 6;
                        break;

                    case 5:
                    case 6:
                        stats[4] = (byte)world.randomInt(15);
                        setAction(stats[9] % 4, 0);
                        return;

                    case 7:
                        if(world.actors.size() < 7)
                        {
                            boolean found = false;
                            for(int j = 0; j < world.mapObjects.size(); j++)
                            {
                                Unit unit = (Unit)world.mapObjects.elementAt(j);
                                if(unit.stats[0] == 6 && unit.stats[1] == 2)
                                    found = true;
                            }
                            if(!found)
                                world.summonUnit();
                        }
                        break;
                    }
                    // The special is cast facing 0 with whatever effect id stats[20] holds.
                    setAction(0, 10);
                    break;
                }
                stats[4] = (byte)world.randomInt(20);
                setAction(stats[9] % 4, 0);
                break;
            }
            stats[4] = (byte)world.randomInt(30);
            setAction(stats[9] % 4, 0);
            break;
        }

        default:
            // Off-screen units idle and set stats[11], so the next act call only clears it and
            // does nothing else.
            if(!visible)
            {
                setAction(stats[9] % 4, 0);
                stats[11] = 1;
                break;
            }
            if(stats[11] > 0)
            {
                stats[11]--;
                break;
            }
            // A unit seeking a partner walks to the actor marked 2. When within 1 tile, both face
            // each other, enter action 7 and show the same overlay for 5 ticks.
            if(stats[22] == 1)
            {
                for(int j = 0; j < world.actors.size(); j++)
                {
                    Unit entity = (Unit)world.actors.elementAt(j);
                    if(entity == this || entity.stats[22] != 2)
                        continue;
                    int distance = Math.abs(Math.abs(stats[0] - entity.stats[0]) + Math.abs(stats[1] - entity.stats[1]));
                    byte directions[] = {
                        0, 0, 0, 0
                    };
                    if(distance <= 1)
                    {
                        faceToward(directions, entity.attrs[0], entity.attrs[1]);
                        setAction(directions[0], 7);
                        int effect[][] = world.game.tileFrames[world.layerRefs[1][31]];
                        effectFrames = effect[0];
                        attrs[8] = 5;
                        entity.faceToward(directions, attrs[0], attrs[1]);
                        entity.setAction(directions[0], 7);
                        entity.effectFrames = effect[0];
                        entity.attrs[8] = 5;
                        return;
                    }
                    faceToward(directions, entity.attrs[0], entity.attrs[1]);
                    stats[2] = entity.stats[0];
                    stats[3] = entity.stats[1];
                    setAction(directions[0], 1);
                    return;
                }
            }
            // Budget is refilled, then the distance to world.player is compared with the engage
            // distance.
            stats[19] = 12;
            int distance = Math.abs(Math.abs(stats[0] - world.player.stats[0]) + Math.abs(stats[1] - world.player.stats[1]));
            byte directions[] = {
                0, 0, 0, 0
            };
            // Closer than the engage distance means approach. Exactly that distance or one more
            // means wander at 3/4 step. Farther means wander at 2/3 step, with the home radius
            // enforced. For example, step 8 gives 6 or 5, and the interval grows by 4/3 in both
            // wander cases.
            if(distance != stats[15] && distance != stats[15] + 1)
            {
                if(distance < stats[15])
                {
                    stats[14] = (byte)((packedInfo >> 10) & 0x3f);
                    stats[23] = (byte)(packedInfo & 0xf);
                    if(stats[12] == 2)
                        stats[23] = (byte)(((packedInfo & 0xf) * 3) / 4);
                    if(world.game.currentMap > 10 && world.game.currentMap < 14)
                        stats[14]++;
                    switch(unitClass)
                    {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    {
                        // The first approach orders a path to world.player's tile and marks the
                        // unit engaged. Later calls re-snap world.player's tile from its pixel
                        // position and store it as the target.
                        if(!engaged)
                        {
                            stats[2] = world.player.stats[0];
                            stats[3] = world.player.stats[1];
                            setAction(stats[9] % 4, 6);
                            engaged = true;
                            break;
                        }
                        faceToward(directions, world.player.attrs[0], world.player.attrs[1]);
                        short tile[] = world.screenToIso(world.player.attrs[0], world.player.attrs[1], null, true);
                        world.player.stats[0] = stats[2] = (byte)tile[0];
                        world.player.stats[1] = stats[3] = (byte)tile[1];
                        break;
                    }

                    case 3:
                    case 7:
                    case 8:
                    {
                        if(!engaged)
                        {
                            stats[2] = world.player.stats[0];
                            stats[3] = world.player.stats[1];
                            setAction(stats[9] % 4, 6);
                            engaged = true;
                            break;
                        }
                        faceToward(directions, world.player.attrs[0], world.player.attrs[1]);
                        short tile[] = world.screenToIso(world.player.attrs[0], world.player.attrs[1], null, true);
                        world.player.stats[0] = (byte)tile[0];
                        world.player.stats[1] = (byte)tile[1];
                        chase(unitClass, false);
                        break;
                    }
                    }
                } else
                {
                    engaged = false;
                    healthBarShown = false;
                    stats[14] = (byte)((packedInfo >> 10) & 0x3f);
                    stats[14] = (byte)((stats[14] * 2) / 3);
                    stats[23] = (byte)(packedInfo & 0xf);
                    stats[23] = (byte)((stats[23] * 4) / 3);
                    if(world.randomInt(15) >= 11)
                    {
                        stats[4] = (byte)(5 + world.randomInt(15));
                        setAction(stats[9] % 4, 0);
                        break;
                    }
                    // Random tile within the roam radius of home, using randomInt(2r) + home - r.
                    // For example, home 10 with radius 2 gives 8-11. The unit idles if the tile
                    // falls outside the map minus its last row and column.
                    stats[2] = (byte)(world.randomInt(stats[18] * 2) + stats[16] - stats[18]);
                    stats[3] = (byte)(world.randomInt(stats[18] * 2) + stats[17] - stats[18]);
                    if(stats[2] < 0 || stats[2] >= world.mapData[0].length - 1 || stats[3] < 0 || stats[3] >= world.mapData.length - 1)
                    {
                        setAction(stats[9] % 4, 0);
                        return;
                    }
                    short point[] = new short[2];
                    world.isoToScreen(stats[2], stats[3], point);
                    faceToward(directions, point[0], point[1]);
                    // A unit already outside its roam radius paths home instead of taking a single
                    // step.
                    if(Math.abs(Math.abs(stats[0] - stats[16]) + Math.abs(stats[1] - stats[17])) > stats[18])
                    {
                        setAction(stats[9] % 4, 6);
                        break;
                    }
                }
            } else
            {
                engaged = false;
                healthBarShown = false;
                stats[14] = (byte)((packedInfo >> 10) & 0x3f);
                stats[14] = (byte)((stats[14] * 3) / 4);
                stats[23] = (byte)(packedInfo & 0xf);
                stats[23] = (byte)((stats[23] * 4) / 3);
                if(world.randomInt(10) >= 7)
                {
                    stats[4] = (byte)(5 + world.randomInt(18));
                    setAction(stats[9] % 4, 0);
                    break;
                }
                stats[2] = (byte)(world.randomInt(stats[18] * 2) + stats[16] - stats[18]);
                stats[3] = (byte)(world.randomInt(stats[18] * 2) + stats[17] - stats[18]);
                if(stats[2] < 0 || stats[2] >= world.mapData[0].length - 1 || stats[3] < 0 || stats[3] >= world.mapData.length - 1)
                {
                    setAction(stats[9] % 4, 0);
                    return;
                }
                short point[] = new short[2];
                world.isoToScreen(stats[2], stats[3], point);
                faceToward(directions, point[0], point[1]);
            }
            // Every branch that breaks rather than returns arrives here. It tries the directions
            // in faceToward's order and starts a move in the first whose next step is free, or
            // blocked only by world.player or a hidden unit; the move replaces any action set
            // above. If all four are blocked, it returns and the earlier action stands.
            int choice = 0;
            while(true)
            {
                if(choice >= directions.length)
                    return;
                short point[] = world.projectPoint(attrs[0], attrs[1], stats[14], directions[choice]);
                short nextX = point[0];
                short nextY = point[1];
                Unit blocker = world.findActorNear(nextX, nextY, (packedInfo >> 16) & 0xff, (packedInfo >> 24) & 0xff, this, true);
                if(blocker == null || blocker == world.player || blocker.stats[7] < 0)
                    break;
                choice++;
            }

            setAction(directions[choice], 1);
            break;
        }
    }

    /**
     * Moves the unit back home and hides it. Pays out experience: (the four base stats, with
     * attrs[6] counted twice) × level × (currentMap/2+1) / 12.
     */
    void returnHome()
    {
        stats[0] = stats[16];
        stats[1] = stats[17];
        // Writes the home tile's screen point into attrs[0] and attrs[1].
        world.isoToScreen(stats[0], stats[1], attrs);
        marked = false;
        healthBarShown = false;
        stats[7] = -1;
        // Example: base stats 20, 10, 30, 5 sum to 95, and at level 5 on map 4 this gives
        // 95*5*3/12 = 118.
        int reward = (attrs[4] + attrs[5] + attrs[6] * 2 + attrs[7]) * stats[5] * (world.game.currentMap / 2 + 1);
        reward /= 12;
        world.player.gainExperience(reward);
        // Scripted units get event 12; a class-9 unit pauses the world.
        if(stats[8] > 0)
            world.runScript(world.scripts[stats[8]], 12, world.readAiValue(-1, stats[8], 0, false), world.readAiValue(-1, 0, 0, false), world.scriptTexts[stats[8]], this);
        if(stats[13] == 9)
            world.paused = true;
        world.redrawFlags |= 4;
    }

    /**
     * Damage is multiplied by the combo stage (class-0 attackers only), minus up to 25% random,
     * minus defence. Targets of class 5 and 6 take another 50% or 75% off. A hit always does at
     * least 1.
     */
    void takeDamage(int damage, int defence, int attackerClass, int targetClass, int x, int y)
    {
        // Multiplier in tenths. Stages 1 and 2 give 1.5x and 2.0x only when attackerClass is 0.
        int multiplier = 10;
        if(attackerClass == 0)
        switch(world.comboStep)
        {
        case 1:
            multiplier = 15;
            break;

        case 2:
            multiplier = 20;
            break;
        }
        // Example: damage 40 at stage 2 becomes 80, minus randomInt(20), minus defence 17. For a
        // class-6 target the result then loses 50% plus 25%.
        damage = damage * multiplier / 10 - world.randomInt((damage * multiplier / 10 * 25) / 100) - defence;
        if(targetClass == 5 || targetClass == 6)
            damage -= damage * 50 / 100 + (targetClass - 5) * 25 * damage / 100;
        if(damage <= 1)
            damage = 1;
        attrs[15] -= (short)damage;
        if(attrs[15] <= 0)
        {
            attrs[15] = 0;
            // Only units with class above 0 drop loot. Those without a script, and classes 10 and
            // 11, also send event 2 to their script before dying.
            if(stats[13] > 0)
            {
                dropLoot(x, y);
                if(stats[8] <= 0 || stats[13] == 10 || stats[13] == 11)
                    update(2, 0);
            }
            marked = false;
            // Dying starts in every case where health reaches 0; update sends the unit home when
            // that cycle ends.
            setAction(stats[9] % 4, 4);
        }
    }

    /**
     * Tests box against the unit's footprint, built from the packed half sizes around its position
     * converted with screenToIso. Units without frames use fractions of the map's tile size from
     * mapParams; units with frames that are inactive never overlap.
     */
    boolean overlaps(short[] box, int x, int y)
    {
        int halfW = (packedInfo >> 16) & 0xff;
        int halfH = (packedInfo >> 24) & 0xff;
        if(frames == null)
        {
            halfW = world.mapParams[10] / 6;
            halfH = world.mapParams[11] / 4 + 2;
        } else if(isInactive(false)) return false;

        short[] center = world.screenToIso(this.attrs[0], this.attrs[1], null, false);
        short bounds[] = {
            (short) (center[0] - halfW), (short) (center[1] - halfH), (short) (center[0] + halfW), (short) (center[1] + halfH)
        };
        if(GameCanvas.intersectRect(box, bounds))
            return true;
        else
            return false;
    }

    /**
     * A unit counts as inactive when hidden or dying, and with highClassesInactive set also when its class is 11
     * or higher.
     */
    boolean isInactive(boolean highClassesInactive)
    {
        if(stats[7] < 0)
            return true;
        if(stats[10] == 4)
            return true;
        // Classes 11 and up are skipped only when highClassesInactive is set, as the attack loop
        // does; overlaps passes false.
        if(highClassesInactive && ((packedInfo >> 4) & 0x3F) >= 11)
            return true;
        return false;
    }

    /**
     * Tests whether entity lies in the zone selected by i around this unit, with j tiles of 24
     * pixels as reach and 12 pixels as lane half-width. For example, i = 1 facing 0 with j = 2
     * accepts a horizontal offset up to 12 and a vertical offset up to 60. i = 5 is a diamond of
     * j*24 + 12; other values of i give false.
     */
    boolean canReach(Unit entity, int i, int j)
    {
        int k = Math.abs(entity.attrs[0] - attrs[0]);
        int l = Math.abs(entity.attrs[1] - attrs[1]);
        int i1 = 12;
        byte byte0 = stats[9];
        int j1 = j * 24;
        switch(i)
        {
        case 1:
            switch(byte0)
            {
            case 0:
                if(k < -i1 || k > i1)
                    return false;
                if(l < 0 || l > j1 + i1)
                    return false;
                break;

            case 1:
                if(l < -i1 || l > i1)
                    return false;
                if(k < 0 || k > j1 + i1)
                    return false;
                break;

            case 2:
                if(k < -i1 || k > i1)
                    return false;
                if(l > 0 || l < -j1 - i1)
                    return false;
                break;

            case 3:
                if(l < -i1 || l > i1)
                    return false;
                if(k > 0 || k < -j1 - i1)
                    return false;
                break;
            }
            break;

        case 2:
            switch(byte0)
            {
            case 0:
            case 2:
                if(k < -i1 || k > i1)
                    return false;
                if(l < -j1 - i1 || l > j1 + i1)
                    return false;
                break;

            case 1:
            case 3:
                if(l < -i1 || l > i1)
                    return false;
                if(k > 0 || k < -j1 - i1)
                    return false;
                break;
            }
            break;

        case 4:
            if(Math.abs(k) + Math.abs(l) > i1 * 2)
                return false;
            if(Math.abs(k) > j1 + i1 || Math.abs(l) > i1 + i1)
                return false;
            break;

        case 5:
            if(Math.abs(k) + Math.abs(l) > j1 + i1)
                return false;
            break;

        default:
            return false;
        }
        return true;
    }

    /**
     * Visible when the tile lies inside the view window in scratchRect[2..5]. Frameless units get
     * a one-tile margin and ignore stats[11]; others must have stats[11] non-negative. A change
     * sets redraw bit 4.
     */
    boolean updateVisibility()
    {
        boolean inView = stats[11] >= 0 || frames == null;
        if(inView)
        {
            int margin = frames == null ? 1 : 0;
            inView = stats[0] >= world.scratchRect[2] - margin && stats[0] < world.scratchRect[4] + margin && stats[1] >= world.scratchRect[3] - margin && stats[1] < world.scratchRect[5] + margin;
        }
        if(visible != inView)
        {
            world.redrawFlags |= 4;
            visible = inView;
        }
        return inView;
    }

    /**
     * Draws the current frame, clamped to the row length, offset by the scroll in
     * scratchRect[6..7], then the hit marker. Units of class other than 0 with the bar flag also
     * draw a red bar at (82, 6) that is 45*health/maximum pixels wide, plus a panel and their last
     * frame row as a portrait at screen centre.
     */
    void paint(Graphics g, short[] clip)
    {
        if(stats[7] < 0)
            return;
        int offsetX = world.scratchRect[6];
        int offsetY = world.scratchRect[7];
        world.game.drawTileSprites(g, frames[stats[7]], attrs[0] + offsetX, attrs[1] + offsetY, Math.min(stats[6], frames[stats[7]].length - 1), -1, clip);
        if(marked)
            world.game.drawTileSprites(g, world.game.tileFrames[world.layerRefs[0][0]][0], markX + offsetX, markY + offsetY, markCount, -1, clip);
        if(healthBarShown && stats[13] != 0) {
            g.setColor(0xff0000);
            g.fillRect(82, 6, 45 * attrs[15] / attrs[11], 4);
            world.game.drawVectorFrame(g, world.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 23, -1);
            world.game.drawTileSprites(g, getLastFrame(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1, null);
        }
    }

    /**
     * Draws the overlay at the unit's position with the same scroll offset, clamping stats[27] to
     * the overlay length.
     */
    void paintEffect(Graphics g, short[] clip)
    {
        if(effectFrames != null)
        world.game.drawTileSprites(g, effectFrames, attrs[0] + world.scratchRect[6], attrs[1] + world.scratchRect[7], Math.min(stats[27], effectFrames.length - 1), -1, clip);
    }

    /**
     * Fills buf with the four directions ordered by preference toward (x, y): best axis first
     * and opposite last. The offset is multiplied by 10 so that small distances still round to a
     * different iso tile.
     */
    void faceToward(byte[] buf, int x, int y)
    {
        // Example: dRow 3 and dCol -1 give the order [0, 3, 1, 2]. Ties, including a zero offset,
        // use the column axis first.
        int farX = ((x - attrs[0]) * 10) + attrs[0];
        int farY = ((y - attrs[1]) * 10) + attrs[1];
        short[] tile = world.screenToIso(farX, farY, null, true);
        int dCol = tile[0] - stats[0];
        int dRow = tile[1] - stats[1];
        if (Math.abs(dRow) > Math.abs(dCol)) {
            if (dRow > 0) {
                buf[0] = 0;
                buf[3] = 2;
            } else {
                buf[0] = 2;
                buf[3] = 0;
            }
            if (dCol > 0) {
                buf[1] = 1;
                buf[2] = 3;
            } else {
                buf[1] = 3;
                buf[2] = 1;
            }
        } else {
            if (dCol > 0) {
                buf[0] = 1;
                buf[3] = 3;
            } else {
                buf[0] = 3;
                buf[3] = 1;
            }
            if (dRow > 0) {
                buf[1] = 0;
                buf[2] = 2;
            } else {
                buf[1] = 2;
                buf[2] = 0;
            }
        }
    }

    /**
     * kind below 2 returns the screen y. Otherwise it returns a tile key 100 + 100*row - column;
     * for example, row 5 and column 3 give 597.
     */
    int getPriority(int kind)
    {
        if (kind < 2) {
            return attrs[1];
        }
        return (100 + 100 * stats[1] - stats[0]);
    }

    void setAction(int dir, int kind)
    {
        stats[9] = (byte) dir;
        stats[10] = (byte) kind;
        // Units without frames stay hidden whatever the action.
        if (frames == null) {
            stats[7] = -1;
            return;
        }
        stats[7] = (byte) dir;
        stats[6] = 0;
        // Actions 6 and up keep the row equal to the direction.
        if (stats[10] >= 6) {
            return;
        }
        // Rows come in blocks of four directions per action: row = action*4 + direction, so move
        // facing 2 is row 6. Class 0 shifts by 32 in hard mode (24 for action 5) and uses action*7
        // for dying; class 13 always uses the direction row.
        switch ((packedInfo >> 4) & 63) {
            case 0:
                if (world.hardMode) {
                    if (stats[10] == 5) {
                        stats[7] = (byte) (stats[10] * 4 + stats[9] + 24);
                    } else {
                        stats[7] = (byte) (stats[10] * 4 + stats[9] + 32);
                    }
                } else if (stats[10] == 4) {
                    stats[7] = (byte) (stats[10] * 7 + stats[9]);
                } else {
                    stats[7] = (byte) (stats[10] * 4 + stats[9]);
                }
                break;
            case 13:
                stats[7] = (byte) dir;
                break;
            default:
                stats[7] = (byte) (stats[10] * 4 + stats[9]);
                break;
        }
    }

    /**
     * Writes attrs, then stats, in the order load reads them.
     */
    void save(DataOutputStream output)
            throws Exception
    {
        world.game.writeArray(output, attrs, 2);
        output.write(stats);
    }

    /**
     * Places the unit at tile (x, y). Only non-null newFrames set class and stats; without it the
     * unit stays invisible, with stats[7] = -1.
     */
    void spawn(int x, int y, int[][] newFrames, int info, int script, byte[] objectStates)
    {
        // The spawn tile is both current tile and target tile, so a fresh unit has nowhere to go.
        stats[0] = stats[2] = (byte) x;
        stats[1] = stats[3] = (byte) y;
        visible = false;
        effectFrames = null;
        world.isoToScreen(stats[2], stats[3], attrs);
        stats[8] = (byte) script;
        stats[7] = -1;
        if (newFrames != null) {
            packedInfo = info;
            frames = newFrames;
            int classId = (packedInfo >> 4) & 63;
            if (classId != 0) {
                loadStats(classId);
            }
            stats[14] = (byte) ((packedInfo >> 10) & 63);
            // loadStats has already stored any nonzero class in stats[13], so this branch can fire
            // only for class 0 while stats[13] still holds 0.
            if (world.hardMode && stats[13] == 0) {

                stats[14] = (byte) (((packedInfo >> 10) & 63) + 1);
                world.fullRedraw = true;
            }
            stats[13] = (byte) classId;
            stats[23] = (byte) (packedInfo & 15);
        }
        // Stops the event countdown so a respawned unit gets no stale event 8.
        attrs[2] = 0;
    }

    /**
     * The level is level, or baseLevel when level is not positive. bonus adds ±2 randomness and an
     * offset. Each base stat grows by level/17 of its base; for example, level 17 doubles it. The
     * class bonuses are then compounded.
     */
    void setLevel(int level, int baseLevel, int bonus)
    {
        stats[5] = (byte) level;
        if (stats[5] <= 0) {
            stats[5] = (byte) baseLevel;
            if (bonus != 0) {
                // When bonus is non-zero, the fallback level gets randomInt(5) - 2; a negative
                // result becomes 1, while 0 stays 0.
                stats[5] += world.randomInt(5) - 2;
            }
            if (stats[5] < 0) {
                stats[5] = 1;
            }
            if (bonus >= 1) {
                stats[5] += bonus;
            }
        }
        // Class 0 keeps its base stats; the others reload them from the table, capping level at
        // 99.
        if (stats[13] != 0) {
            if (stats[5] > 99) {
                stats[5] = 99;
            }
            byte classId = stats[13];
            if (stats[13] == 10 || stats[13] == 11) {
                classId = 9;
            }
            attrs[4] = (short) world.game.menuItemValue(world.classTable, classId, 1, 0, null, false);
            attrs[5] = (short) world.game.menuItemValue(world.classTable, classId, 2, 0, null, false);
            attrs[6] = (short) world.game.menuItemValue(world.classTable, classId, 3, 0, null, false);
            attrs[7] = (short) world.game.menuItemValue(world.classTable, classId, 4, 0, null, false);
            stats[15] = (byte) world.game.menuItemValue(world.classTable, classId, 5, 0, null, false);
            // Example: level 34 turns base 20 into 20 + 40 = 60.
            attrs[4] += (((short) world.game.menuItemValue(world.classTable, classId, 1, 0, null, false) * stats[5]) / 17);
            attrs[5] += (((short) world.game.menuItemValue(world.classTable, classId, 2, 0, null, false) * stats[5]) / 17);
            attrs[6] += (((short) world.game.menuItemValue(world.classTable, classId, 3, 0, null, false) * stats[5]) / 17);
            attrs[7] += (((short) world.game.menuItemValue(world.classTable, classId, 4, 0, null, false) * stats[5]) / 17);
            // The boosts compound in order, truncating each time. For example, class 3 on map 5
            // with a script and variant 2 goes 60 → 81 → 101 → 121.
            if (stats[13] == 1 && world.game.currentMap > 3) {
                attrs[4] += (attrs[4] * 15) / 100;
                attrs[5] += (attrs[5] * 15) / 100;
                attrs[6] += (attrs[6] * 15) / 100;
                attrs[7] += (attrs[7] * 15) / 100;
            }
            if ((stats[13] == 3 || stats[13] == 4) && world.game.currentMap > 3) {
                attrs[4] += (attrs[4] * 35) / 100;
                attrs[5] += (attrs[5] * 35) / 100;
                attrs[6] += (attrs[6] * 35) / 100;
                attrs[7] += (attrs[7] * 35) / 100;
            }
            if (stats[8] > 0) {
                attrs[4] += (attrs[4] * 25) / 100;
                attrs[5] += (attrs[5] * 25) / 100;
                attrs[6] += (attrs[6] * 25) / 100;
                attrs[7] += (attrs[7] * 25) / 100;
            }
            if (stats[12] == 2) {
                attrs[4] += (attrs[4] * 20) / 100;
                attrs[5] += (attrs[5] * 20) / 100;
                attrs[6] += (attrs[6] * 20) / 100;
                attrs[7] += (attrs[7] * 20) / 100;
            }
        }
        // Derived values and resets, the same as in loadStats, so health and pool start full at
        // the new level.
        attrs[8] = 0;
        attrs[9] = (short) ((attrs[4] * 15) / 10);
        attrs[10] = (short) ((attrs[4] / 4) + (attrs[5] / 2) + (attrs[6] / 4));
        attrs[11] = (short) (attrs[6] * 6);
        attrs[12] = (short) (6 + attrs[7] * 4);
        attrs[13] = 0;
        attrs[15] = attrs[11];
        attrs[16] = attrs[12];
        stats[14] = (byte) ((packedInfo >> 10) & 63);
        if (world.game.currentMap > 10 && world.game.currentMap < 14 && stats[13] > 0) {

            stats[14]++;
            world.fullRedraw = true;
        }
        stats[16] = stats[0];
        stats[17] = stats[1];
        stats[22] = 0;
        following = false;
        healthBarShown = false;
        marked = false;
        stats[23] = (byte) (packedInfo & 15);
        stats[20] = -1;
    }

    void tick(int kind)
    {
    }

    /**
     * Returns the last frame row, which paint uses as the portrait; null when there are no frames.
     */
    int[] getLastFrame()
    {
        if (frames == null) {
            return null;
        }
        return frames[frames.length - 1];
    }

    /**
     * Side 1 is classes 1-11; class 0 and classes 12 and up share side 0.
     */
    int side()
    {
        int unitClass = (packedInfo >> 4) & 63;
        if (unitClass > 0 && unitClass < 12) {
            return 1;
        }
        return 0;
    }

    /**
     * Drops items as {kind, x, y}. A randomInt(10) roll below 3 drops kind 14-16; otherwise a unit
     * with class above 0 drops with chance 10 + level percent, by tier.
     */
    void dropLoot(int x, int y)
    {
        short[] item = new short[3];
        if (world.randomInt(10) < 3) {
            item[0] = (short) (world.randomInt(3) + 14);
            item[1] = (short) x;
            item[2] = (short) y;
            world.droppedItems.addElement(item);
        } else if (stats[13] != 0 && world.randomInt(100) < 10 + stats[5]) {
            // Tiers are tested in order, and a roll that fails a tier's level condition falls to
            // the next. For example, roll 30 at level 99 yields kind 7-9, and roll 94 or level
            // exactly 40 in the last tier yields nothing.
            int roll = world.randomInt(100);
            if (roll < 50 && stats[5] < 99) {
                item[0] = (short) (world.randomInt(6));
                item[1] = (short) x;
                item[2] = (short) y;
                world.droppedItems.addElement(item);
            } else if (roll < 82 && stats[5] > 20) {
                item[0] = (short) (world.randomInt(3) + 7);
                item[1] = (short) x;
                item[2] = (short) y;
                world.droppedItems.addElement(item);
            } else if (roll < 94 && stats[5] > 40) {
                item[0] = 12;
                item[1] = (short) x;
                item[2] = (short) y;
                world.droppedItems.addElement(item);
            } else if (roll > 94) {
                if (stats[5] < 20) {
                    item[0] = 6;
                    item[1] = (short) x;
                    item[2] = (short) y;
                    world.droppedItems.addElement(item);
                } else if (stats[5] < 40) {
                    item[0] = 10;
                    item[1] = (short) x;
                    item[2] = (short) y;
                    world.droppedItems.addElement(item);
                } else if (stats[5] > 40) {
                    item[0] = 11;
                    item[1] = (short) x;
                    item[2] = (short) y;
                    world.droppedItems.addElement(item);
                }
            }
        }
    }
}

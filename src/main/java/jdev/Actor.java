/*
 * Simulates one game effect on a GameScreen. init decodes the packed flags and places the effect.
 * Each update call animates it, moves it by its speed until it reaches its range, and resolves a
 * hit on a Unit or on another effect. draw renders the current frame, and hitTest checks the
 * effect against a screen rectangle. info[3] holds the state as well as the direction: a heading
 * while moving (0-7 for kind 7, which uses dirs8), 4 (8 for kind 7) while the ending animation
 * plays, and -1 once done, when draw and update do nothing.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public class Actor {

    private GameScreen screen;
    protected short[] pos;   // [0..1] position, [2] range, [3] distance travelled, [4] damage
    /**
     * init also stores the owner in [4] and the level in [6]; [5] is not reset when [3] changes.
     */
    protected byte[] info;   // [0..1] tile position, [2] speed, [3] direction, [5] frame
    // bits 0-3 frame delay, 4-9 kind, 10-15 speed, 16-23 / 24-31 half size of the hit box
    protected int flags;
    /**
     * Sequences are indexed by info[3], so the ending states need index 4, or 8 for kind 7. When
     * this is null, update skips animation and hitTest uses map sizes.
     */
    protected int[][] frames;
    public Actor(GameScreen gs) {
        screen = gs;
        info = new byte[7];
        pos = new short[5];
    }
    /**
     * The frame is clamped because info[5] keeps its value when info[3] switches to a shorter
     * ending sequence.
     */
    void draw(Graphics g, short[] rect) {
        if (info[3] < 0)
            return;
        int x = pos[0] + screen.scratchRect[6];
        int y = pos[1] + screen.scratchRect[7];
        screen.game.drawTileSprites(g, frames[info[3]], x, y, Math.min(info[5], frames[info[3]].length - 1), -1, rect);
    }
    /**
     * Half sizes from flags bits 16-23 and 24-31 are placed around the screenToIso position; half
     * sizes 6 and 4 around (50,30) give (44,26)-(56,34). Without frames, mapParams[10] and [11],
     * halved plus 2, are used instead.
     */
    boolean hitTest(short[] rect, int x, int y)  {
        int halfW = (flags >> 16) & 0xFF;
        int halfH = (flags >> 24) & 0xFF;
        if (frames == null)  {
            halfW = (screen.mapParams[10] >> 1) + 2;
            halfH = (screen.mapParams[11] >> 1) + 2;
        }
        short[] box = screen.screenToIso(pos[0], pos[1], null, false);
        box = new short[] { (short) (box[0] - halfW), (short) (box[1] - halfH), (short) (box[0] + halfW), (short) (box[1] + halfH) };
        return GameCanvas.intersectRect(rect, box);
    }
    void update() {
        if (info[3] == -1)
            return;
        boolean finished = false;
        int kind = (flags >> 4) & 0x3F;
        if (info[3] >= 0 && frames != null) {
            // A delay of 0 or 1 advances every call; otherwise the frame advances only when
            // screen.stats[0] is a multiple of the delay, e.g. delay 3 at 0, 3, 6.
            int delay = flags & 0xF;
            if (delay < 2 || screen.stats[0] % delay == 0) {
                int length = frames[info[3]].length;
                if (info[5] + 1 < length) {
                    info[5]++;
                } else {
                    info[5] = 0;
                    finished = true;
                }
                screen.redrawFlags |= 1;
            }
        }
        // For kind 7, 4 is a valid heading, so only 8 ends it; the effect is deactivated after one
        // full pass of the ending sequence.
        if (info[3] == 4 && kind != 7 || info[3] == 8) {
            if (finished)
                info[3] = -1;
            return;
        }
        // Range reached: kinds 6-8 are pushed 6 units further first, while info[3] still holds the
        // heading that the push reads.
        if (pos[3] >= pos[2]) {
            if (kind > 5 && kind < 9) {
                if (kind == 7) {
                    pos[0] = (short) (pos[0] + screen.dirs8[info[3]][0] * 6);
                    pos[1] = (short) (pos[1] + screen.dirs8[info[3]][1] * 6);
                }
                else  {
                    pos[0] = (short) (pos[0] + screen.dirs4[info[3]][0] * 6);
                    pos[1] = (short) (pos[1] + screen.dirs4[info[3]][1] * 6);
                }
            }
            info[3] = 4;
            if (kind == 7)
                info[3] = 8;
            return;
        }
        // Candidate point one step ahead: speed times the direction vector.
        short x;
        short y;
        if (kind != 7)  {
            x = (short) (pos[0] + screen.dirs4[info[3]][0] * info[2]);
            y = (short) (pos[1] + screen.dirs4[info[3]][1] * info[2]);
        }
        else  {
            x = (short) (pos[0] + screen.dirs8[info[3]][0] * info[2]);
            y = (short) (pos[1] + screen.dirs8[info[3]][1] * info[2]);
        }
        Unit target = screen.findActorAt(x, y, (flags >> 16) & 0xFF, (flags >> 24) & 0xFF, this, true);
        Actor other = screen.findEffectAt(x, y, (flags >> 16) & 0xFF, (flags >> 24) & 0xFF, this, true);
        if (target != null) {
            // Targets with stats[13] above 9 stop the effect without taking damage or knockback.
            if (target.stats[13] > 9) {
                if (kind != 7)
                    info[3] = 4;
                else
                    info[3] = 8;
                return;
            }
            // Opposite of the four-way heading info[3] % 4, where 0 and 2 swap, as do 1 and 3; a
            // kind 7 heading of 5 gives 3.
            byte back = info[3] % 4 + 2 > 3 ? (byte) (info[3] % 4 - 2) : (byte) (info[3] % 4 + 2);
            target.setAction(back, 2);
            target.stats[25] = -3;
            if (kind > 5 && kind < 9) {
                if (kind == 7) {
                    pos[0] = (short) (pos[0] + screen.dirs8[info[3]][0] * 6);
                    pos[1] = (short) (pos[1] + screen.dirs8[info[3]][1] * 6);
                }
                else {
                    pos[0] = (short) (pos[0] + screen.dirs4[info[3]][0] * 6);
                    pos[1] = (short) (pos[1] + screen.dirs4[info[3]][1] * 6);
                }
            }
            // The ending state is set before damage, so the next update only plays the ending
            // sequence and an effect hits at most one Unit.
            if (kind != 7)
                info[3] = 4;
            else
                info[3] = 8;
            // Damage is taken from attrs[15]. The damaging cases end with the same check: at 0 or
            // below, for a Unit with frames, it clamps to 0, plays action 4 and drops loot. Kinds
            // 4, 5 and unlisted kinds deal no damage.
            switch (kind) {
            case 9: {
                target.healthBarShown = true;
                // Damage is applied first and then scaled by the same attributes; e.g. with
                // pos[4]=40, states[0]==3 takes a further 20.
                target.attrs[15] -= pos[4];
                // The duration grows 40 per level, and the modifiers stack in order. With
                // stats[13] nonzero, setBonuses[0] 3 and stats[12] 2, level 2 gives 110, 165, then
                // 247, and pos[4]=40 costs 40+20+20=80.
                target.attrs[8] = (short) (30 + info[6] * 40);
                if (target.stats[13] != 0 && screen.player.setBonuses[0] == 3) {
                    target.attrs[8] += (target.attrs[8] * 50) / 100;
                    target.attrs[15] -= (pos[4] * 50) / 100;
                }
                if (target.stats[13] == 0 && screen.player.setBonuses[1] == 7) {
                    target.attrs[8] -= (target.attrs[8] * 50) / 100;
                    target.attrs[15] += (pos[4] * 80) / 100;
                }
                if (target.stats[13] != 0 && target.stats[12] == 1) {
                    target.attrs[15] += (pos[4] * 80) / 100;
                    target.attrs[8] -= (target.attrs[8] * 50) / 100;
                }
                if (target.stats[13] != 0 && target.stats[12] == 2) {
                    target.attrs[15] -= (pos[4] * 50) / 100;
                    target.attrs[8] += (target.attrs[8] * 50) / 100;
                }
                // Called only while stats[20] is still 0, before status 9 is stored there.
                if (target.stats[20] == 0) {
                    screen.applyPendingEffects();
                }
                target.stats[20] = 9;
                byte ref = screen.layerRefs[1][29];
                target.effectFrames = screen.game.tileFrames[ref][0];
                if (target.attrs[15] <= 0 && target.frames != null) {
                    target.update(2, 0);
                    target.attrs[15] = 0;
                    target.setAction(target.stats[9] % 4, 4);
                    target.dropLoot(target.attrs[0], target.attrs[1]);
                    target.attrs[8] = -1;
                }
                break;
            }

            case 1: {
                target.attrs[15] -= pos[4];
                if (target.stats[28] != 1) {
                    target.stats[28] = 1;
                    // Kind 1 starts its timer only once; while stats[28] is 1, repeated hits only
                    // add damage.
                    target.attrs[8] = (short) (50 + info[6] * 60);
                }
                target.stats[20] = 1;
                byte ref = screen.layerRefs[1][26];
                target.effectFrames = screen.game.tileFrames[ref][0];
                target.healthBarShown = true;
                if (target.attrs[15] <= 0 && target.frames != null) {
                    target.update(2, 0);
                    target.attrs[15] = 0;
                    target.setAction(target.stats[9] % 4, 4);
                    target.dropLoot(target.attrs[0], target.attrs[1]);
                    target.attrs[8] = -1;
                }
                break;
            }

            case 2: {
                target.healthBarShown = true;
                // Damage is 1.5 times pos[4] plus 20 per level, at least 1: pos[4]=30 at level 1
                // gives 65.
                int damage = (pos[4] * 15) / 10 + 20 * info[6];
                if (damage <= 1)
                    damage = 1;
                target.attrs[15] -= (short) damage;
                target.healthBarShown = true;
                if (target.attrs[15] <= 0 && target.frames != null) {
                    target.update(2, 0);
                    target.attrs[15] = 0;
                    target.setAction(target.stats[9] % 4, 4);
                    target.dropLoot(target.attrs[0], target.attrs[1]);
                    target.attrs[8] = -1;
                }
                break;
            }

            case 17:
            case 18: {
                // Up to a quarter of pos[4] is removed at random, then the target's attrs[10]; a
                // negative result heals the target.
                int damage = pos[4] - screen.randomInt((pos[4] * 25) / 100) -
                    target.attrs[10];
                target.attrs[15] -= (short) damage;
                if (target.attrs[15] <= 0 && target.frames != null) {
                    target.update(2, 0);
                    target.attrs[15] = 0;
                    target.setAction(target.stats[9] % 4, 4);
                    // Here loot drops only when stats[13] is nonzero, and attrs[8] is left
                    // unchanged.
                    if (target.stats[13] != 0)
                        target.dropLoot(target.attrs[0], target.attrs[1]);
                }
                break;
            }

            case 6:
            case 7:
            case 8:
                target.healthBarShown = true;
                target.attrs[15] -= pos[4];
                // Kind 8 sets its duration of 20 plus 30 per level only while stats[28] is not 1.
                // That first hit applies stats[12] before the set bonuses, so with both raising
                // it, level 0 goes from 20 to 30 to 45.
                if (kind == 8) {
                    if (target.stats[28] != 1) {
                        target.stats[28] = 1;
                        target.attrs[8] = (short) (20 + info[6] * 30);
                        if (target.stats[13] != 0 && target.stats[12] == 1) {
                            target.attrs[15] += (pos[4] * 80) / 100;
                            target.attrs[8] -= (target.attrs[8] * 50) / 100;
                        }
                        if (target.stats[13] != 0 && target.stats[12] == 2) {
                            target.attrs[15] -= (pos[4] * 50) / 100;
                            target.attrs[8] += (target.attrs[8] * 50) / 100;
                        }
                        if (target.stats[13] != 0 && screen.player.setBonuses[0] == 3) {
                            target.attrs[8] += (target.attrs[8] * 50) / 100;
                            target.attrs[15] -= (pos[4] * 50) / 100;
                        }
                        if (target.stats[13] == 0 && screen.player.setBonuses[1] == 7) {
                            target.attrs[8] -= (target.attrs[8] * 50) / 100;
                            target.attrs[15] += (pos[4] * 80) / 100;
                        }
                    }
                    else {
                        if (target.stats[13] != 0 && target.stats[12] == 1) {
                            target.attrs[15] += (pos[4] * 80) / 100;
                            target.attrs[8] -= (target.attrs[8] * 50) / 100;
                        }
                        if (target.stats[13] != 0 && target.stats[12] == 2) {
                            target.attrs[15] -= (pos[4] * 50) / 100;
                            target.attrs[8] += (target.attrs[8] * 50) / 100;
                        }
                        if (target.stats[13] == 0 && screen.player.setBonuses[1] == 7) {
                            target.attrs[15] += (pos[4] * 80) / 100;
                        }
                        if (target.stats[13] != 0 && screen.player.setBonuses[0] == 3) {
                            target.attrs[15] -= (pos[4] * 50) / 100;
                        }
                    }
                    if (target.stats[20] == 0) {
                        screen.applyPendingEffects();
                    }
                    target.stats[20] = 8;
                    byte ref = screen.layerRefs[1][27];
                    target.effectFrames = screen.game.tileFrames[ref][0];
                }
                else {
                    if (target.stats[13] != 0 && target.stats[12] == 1) {
                        target.attrs[15] -= (pos[4] * 50) / 100;
                    }
                    if (target.stats[13] != 0 && target.stats[12] == 2)  {
                        target.attrs[15] += (pos[4] * 90) / 100;
                    }
                }
                if (target.attrs[15] <= 0 && target.frames != null) {
                    target.update(2, 0);
                    target.attrs[15] = 0;
                    target.setAction(target.stats[9] % 4, 4);
                    target.dropLoot(target.attrs[0], target.attrs[1]);
                    target.attrs[8] = -1;
                }
                break;

            case 4: {
                // No damage. stats[2] and stats[3] become stats[0] and stats[1] moved
                // randomInt(2)+1 times the dirs4 step opposite stats[9] % 4, and status 4 lasts 40
                // plus 50 per level.
                target.stats[15] = 0;
                byte away = target.stats[9] % 4 + 2 > 3 ? (byte) (target.stats[9] % 4 - 2) : (byte) (target.stats[9] % 4 + 2);
                target.stats[2] = (byte) (target.stats[0] + screen.dirs4[away][0] * (screen.randomInt(2) + 1));
                target.stats[3] = (byte) (target.stats[1] + screen.dirs4[away][1] * (screen.randomInt(2) + 1));
                target.setAction(back, 1);
                target.attrs[8] = (short) (40 + info[6] * 50);
                target.stats[20] = 4;
                byte ref = screen.layerRefs[1][28];
                target.effectFrames = screen.game.tileFrames[ref][0];
                break;
            }

            // No damage either; status 5 lasts 45 plus 40 per level.
            case 5: {
                target.healthBarShown = true;
                if (target.stats[20] == 0) {
                    screen.applyPendingEffects();
                }
                target.attrs[8] = (short) (45 + info[6] * 40);
                target.stats[20] = 5;
                byte ref = screen.layerRefs[1][30];
                target.effectFrames = screen.game.tileFrames[ref][0];
                break;
            }

            default:
                break;
            }
        }
        else
        if (other != null) {
            if (kind > 5 && kind < 9) {
                if (kind == 7) {
                    pos[0] = (short) (pos[0] + screen.dirs8[info[3]][0] * 6);
                    pos[1] = (short) (pos[1] + screen.dirs8[info[3]][1] * 6);
                }
                else {
                    pos[0] = (short) (pos[0] + screen.dirs4[info[3]][0] * 6);
                    pos[1] = (short) (pos[1] + screen.dirs4[info[3]][1] * 6);
                }
            }
            info[3] = 4;
            other.info[3] = 4;
            if (kind == 7) {
                info[3] = 8;
            }
            if (((other.flags >> 4) & 0x3F) == 7)
                other.info[3] = 8;
        }
        else
        if (target == null) {
            pos[3] += (short) info[2];
            // A speed 0 effect gets distance 2, so a range of 1 or 2 (kinds 1, 4, 5, 9) ends it on
            // the next call; adding 0 alone would never reach the range.
            if (info[2] == 0)
                pos[3] = 2;
            pos[0] = x;
            pos[1] = y;
            short[] tile = screen.screenToIso(pos[0], pos[1], null, true);
            info[0] = (byte) tile[0];
            info[1] = (byte) tile[1];
            screen.redrawFlags |= 2;
        }
    }
    /**
     * Must be called before update and draw, and direction must index dirs4, or dirs8 for kind 7.
     * E.g. flags (20 << 10) | (2 << 4) | 3 give speed 20, kind 2 and frame delay 3.
     */
    void init(int x, int y, int[][] frames, int flags, int owner, int direction, int level, int damage)  {
        this.flags = flags;
        this.frames = frames;
        pos[3] = 0;
        pos[4] = (short) damage;
        info[2] = (byte) ((this.flags >> 10) & 0x3F);
        info[3] = (byte) direction;
        info[4] = (byte) owner;
        info[5] = 0;
        info[6] = (byte) level;
        int kind = (this.flags >> 4) & 0x3F;
        // Moving effects start 7 units out along their heading, or 25 for kind 1, so a (1,0)
        // heading puts kind 1 at x+25. Speed 0 effects start 1 unit out, and kind 7 is placed 8
        // units out along dirs8 in the switch.
        int offset = 7;
        if (kind == 1)
            offset = 25;
        if (kind != 7) {
            if (info[2] != 0) {
                pos[0] = (short) (x + screen.dirs4[info[3]][0] * offset);
                pos[1] = (short) (y + screen.dirs4[info[3]][1] * offset);
            }
            else {
                pos[0] = (short) (x + screen.dirs4[info[3]][0] * 1);
                pos[1] = (short) (y + screen.dirs4[info[3]][1] * 1);
            }
        }
        // Unlisted kinds keep the old pos[2], which is 0 on a new Actor and ends them on the first
        // update.
        switch (kind) {
        case 1:
            pos[2] = 2;
            break;
        case 2:
        case 6:
        case 8:
            pos[2] = 208;
            break;
        case 4:
        case 5:
        case 9:
            pos[2] = 1;
            break;
        case 7:
            pos[2] = 208;
            pos[0] = (short) (x + screen.dirs8[info[3]][0] * 8);
            pos[1] = (short) (y + screen.dirs8[info[3]][1] * 8);
            break;
        case 17:
            pos[2] = 65;
            break;
        case 18:
            pos[2] = 45;
            break;
        default:
            break;
        }
        // Set here because update refreshes the tile cell only after a move.
        short[] tile = screen.screenToIso(pos[0], pos[1], null, true);
        info[0] = (byte) tile[0];
        info[1] = (byte) tile[1];
    }
}

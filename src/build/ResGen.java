import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the build output (the folder given as the only argument):
 * /res.png, the resource blob in the layout GameCanvas reads (readArray, loadFrameData,
 * loadTileData, loadScene); /mt.png, one placeholder sheet of plain colour blocks for every sprite;
 * /1.mid, a MIDI file with no notes; /2.wav to /4.wav, short silent WAVs.
 */
public class ResGen {
    // Cell layers, packed as mapParams[1..5] = 0, 8, 14, 20, 26 with masks FF, 3F, 3F, 3F, 0.
    static final int GROUND = 1, CHEST_FLOOR = 2, EXIT_FLOOR = 3;
    // A wall is an obstacle on the ground: its cell is over 256, which the enemies' PathFinder avoids.
    static final int WALL = GROUND | 2 << 8;

    // tileFrames sets
    static final int T_PLAYER = 0, T_ENEMY = 1, T_BRUTE = 2, T_NPC = 3, T_BOSS = 4, T_SPARK = 5,
            T_ITEMS = 6, T_AURA = 7, T_WALL = 8, T_FX = 9; // T_FX + i for effect kind FX_KINDS[i]
    static final int[] FX_KINDS = {1, 2, 4, 5, 6, 7, 8, 9};

    // dirs4 order: 0 down (+y), 1 right (+x), 2 up (-y), 3 left (-x); 4-7 diagonals for kind 7
    static final int[][] DIRS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}, {1, 1}, {1, -1}, {-1, -1}, {-1, 1}};

    static final BufferedImage sheet = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_ARGB);
    static int shelfX, shelfY, shelfH;
    static final List<int[]> sprites = new ArrayList<>();
    static final Map<String, Integer> spriteIds = new HashMap<>();
    static final List<int[]> composites = new ArrayList<>();

    /** A sprite of one plain colour. */
    static int block(int w, int h, int rgb) {
        return region(w, h, w, new int[] {rgb});
    }

    /** A w-wide sprite at the start of a strip of glyphs, one colour each (drawNumber's digit strips). */
    static int strip(int w, int h, int[] colours) {
        return region(w * colours.length, h, w, colours);
    }

    static int region(int stripW, int h, int w, int[] colours) {
        // The key covers both widths, the height and the colours, so asking again for the same
        // block returns the existing id instead of painting another region.
        String key = stripW + "x" + h + ":" + w + ":" + java.util.Arrays.toString(colours);
        Integer id = spriteIds.get(key);
        if (id != null) {
            return id;
        }
        // Shelf packing: a region that would pass the right edge starts a new shelf below the
        // tallest region of the current one.
        if (shelfX + stripW > sheet.getWidth()) {
            shelfX = 0;
            shelfY += shelfH;
            shelfH = 0;
        }
        for (int x = 0; x < stripW; x++) {
            for (int y = 0; y < h; y++) {
                // Column x belongs to glyph x / w. For a block, w equals the strip width, so only
                // colours[0] is used. The alpha byte is forced opaque.
                sheet.setRGB(shelfX + x, shelfY + y, 0xFF000000 | colours[x / w]);
            }
        }
        // Positions carry a bias of 2048 in 12 bits. The size holds the glyph width w, not the
        // strip width, so a strip is recorded as its first glyph. A 14x20 block at (30, 0) stores
        // 2078 << 12 | 2048 and 14 << 12 | 20.
        sprites.add(new int[] {(shelfX + 2048) << 12 | (shelfY + 2048), w << 12 | h});
        shelfX += stripW;
        shelfH = Math.max(shelfH, h);
        spriteIds.put(key, sprites.size() - 1);
        return sprites.size() - 1;
    }

    /** A frame entry: one sprite drawn with its centre at (dx, dy) from the draw point. */
    static int at(int sprite, int dx, int dy) {
        // dx and dy are stored with a bias of 512 in 10 bits each, so they must lie in -512..511.
        // A sprite id of 2048 or more would reach bit 31, which marks a composite. at(3, -8, 4) is
        // 3 << 20 | 504 << 10 | 516 = 3662340.
        return sprite << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** A composite frame entry: its parts are drawn together, or one of them alone. */
    static int comp(int... parts) {
        composites.add(parts);
        // Bit 31 marks a composite. The low bits index composites, in the order they are written
        // after the sprites.
        return 0x80000000 | (composites.size() - 1);
    }

    static int[] row(int... entries) {
        return entries;
    }

    // ------------------------------------------------------------------------------------------
    // Unit sprite sets

    /** The mark on the side a unit faces, lifted by lift px. */
    static int nose(int d, int lift) {
        // Facing down puts the mark at (0, 7) and facing right at (5, 0); lift moves it up.
        return at(block(4, 4, 0xFFFFFF), DIRS[d][0] * 5, DIRS[d][1] * 7 - lift);
    }

    static int facing(int body, int d) {
        return comp(at(body, 0, 0), nose(d, 0));
    }

    /** Attack frame: part 0 facing up, otherwise the last part, is the swing that hits. */
    static int swing(int body, int d) {
        int swoosh = at(block(14, 14, 0xFFFF80), DIRS[d][0] * 16, DIRS[d][1] * 16);
        return d == 2 ? comp(swoosh, at(body, 0, 0), nose(d, 0)) : comp(at(body, 0, 0), nose(d, 0), swoosh);
    }

    /** Cast row: the body with a glow above, then facing d. */
    static int[] cast(int body, int d) {
        return row(comp(at(body, 0, 0), at(block(6, 6, 0x80FFFF), 0, -14)), facing(body, d));
    }

    /** Rows 0-19 of a unit, dir 0-3 each: idle, walk, knock-back, attack, death. */
    static List<int[]> unitRows(int body, int bodyH) {
        List<int[]> rows = new ArrayList<>();
        int half = block(14, bodyH / 2, 0x404040);
        int small = block(6, 4, 0x404040);
        for (int d = 0; d < 4; d++) {
            rows.add(row(facing(body, d)));
        }
        for (int d = 0; d < 4; d++) {
            // The second walk frame lifts both body and nose by 1 px.
            rows.add(row(facing(body, d), comp(at(body, 0, -1), nose(d, 1))));
        }
        for (int d = 0; d < 4; d++) {
            // d only counts here: all four knock-back rows are the same, with a red mark half a
            // body above the centre.
            rows.add(row(comp(at(body, 0, 0), at(block(6, 6, 0xFF0000), 0, -bodyH / 2))));
        }
        for (int d = 0; d < 4; d++) {
            rows.add(row(facing(body, d), swing(body, d), swing(body, d)));
        }
        for (int d = 0; d < 4; d++) {
            rows.add(row(facing(body, d), at(half, 0, bodyH / 4), at(small, 0, bodyH / 2 - 2)));
        }
        return rows;
    }

    /** Enemy sets end with the portrait that the HP bar shows beside the bar at (82, 6). */
    static int[][] enemy(int body, int bodyH, int colour, boolean boss) {
        List<int[]> rows = unitRows(body, bodyH);
        // Classes 1 and 2 hit with the attack entry before the last (unitRows' swing rows); classes
        // 5, 6, 9, 10 and 11 with part 1 of the last entry.
        for (int d = 0; boss && d < 4; d++) {
            int swoosh = at(block(14, 14, 0xFFFF80), DIRS[d][0] * 18, DIRS[d][1] * 18);
            rows.set(12 + d, row(facing(body, d), comp(at(body, 0, 0), swoosh)));
        }
        // The portrait is placed from the screen centre, so its centre lands at (74, 8), 8 px left
        // of the bar start at x 82.
        rows.add(row(at(block(10, 10, colour), 82 - 8 - 88, 8 - 104)));
        return rows.toArray(new int[0][]);
    }

    static int[][] player() {
        int body = block(14, 20, 0x3070FF);
        int hard = block(14, 20, 0xA040E0);
        List<int[]> rows = unitRows(body, 20);               // 0-19
        for (int d = 0; d < 8; d++) {                          // 20-23 combo 2 / cast, 24-27 cast
            // Rows 20-23 reuse the attack row arrays of rows 12-15; each is still written out once
            // per row.
            rows.add(d < 4 ? rows.get(12 + d) : cast(body, d % 4));
        }
        for (int d = 0; d < 4; d++) {                          // 28-31 death
            rows.add(rows.get(16 + d));
        }
        List<int[]> hardRows = unitRows(hard, 20);
        for (int r = 0; r < 12; r++) {                         // 32-43 idle, walk, knock-back
            rows.add(hardRows.get(r));
        }
        for (int d = 0; d < 8; d++) {                          // 44-51 cast (48-51 also death)
            rows.add(cast(hard, d % 4));
        }
        rows.add(row(facing(body, 0), facing(hard, 0), facing(body, 0), facing(hard, 0))); // 52-53
        rows.add(row(facing(hard, 0), facing(body, 0), facing(hard, 0), facing(body, 0)));
        return rows.toArray(new int[0][]);
    }

    /** Effect sets: rows 0-3 (0-7 for kind 7) in flight, then the burst row. */
    static int[][] effect(int kind, int colour) {
        // Kind 7 flies in all eight DIRS, including the diagonals 4-7.
        int dirs = kind == 7 ? 8 : 4;
        int[][] rows = new int[dirs + 1][];
        for (int d = 0; d < dirs; d++) {
            rows[d] = row(at(block(8, 8, colour), 0, 0), at(block(6, 6, colour), 0, 0));
        }
        rows[dirs] = row(at(block(12, 12, colour), 0, 0), at(block(18, 18, colour), 0, 0));
        return rows;
    }

    static final int[] ITEM_COLOURS = {
        0xB0B0B0, 0xC8C8C8, 0xE0E0E0, 0xA08060, 0xC09070, 0xE0B080, 0x909050, // 0-6 equipment
        0x60E0E0, 0x60C0F0, 0x60A0FF, 0x6080FF,                               // 7-10 craft tier 1
        0xF0A0F0, 0xD080F0,                                                   // 11-12 tier 2
        0xFFD700,                                                             // 13 top item
        0xFF2020, 0x2040FF, 0xC040FF                                          // 14-16 potions
    };

    static final int[] SKILL_COLOURS = {
        0xFF6060, 0xFF9040, 0x80C0FF, 0xC0C0C0, 0x40FF40, 0x80FF00,
        0xFF4040, 0xFFFF00, 0xC000C0, 0x00C0C0, 0x60FF90
    };

    static final int[] FX_COLOURS = {0x80C0FF, 0xFF8000, 0x40FF40, 0x80FF00, 0xFF4040, 0xFFFF00, 0xC000C0, 0x00C0C0};

    // ------------------------------------------------------------------------------------------
    // UI frame vectors (section 4), drawn at the screen centre (88, 104) unless noted

    static final int CX = 88, CY = 104;

    /** A stack of n bars, one frame per highlighted bar. */
    static int[] menu(int n, int x, int y0, int step, int w, int h, int normal, int lit, int backdrop) {
        int[] frames = new int[n];
        for (int k = 0; k < n; k++) {
            // A backdrop colour of 0 means no backdrop, so pure black cannot serve as one.
            int[] parts = new int[n + (backdrop == 0 ? 0 : 1)];
            int p = 0;
            if (backdrop != 0) {
                // The backdrop centres on the middle bar. For t[8] (n 5, y0 64, step 20) that is y
                // 104, with a size of 116 by 108 px.
                parts[p++] = at(block(w + 16, n * step + 8, backdrop), x - CX, y0 + (n - 1) * step / 2 - CY);
            }
            for (int i = 0; i < n; i++) {
                parts[p++] = at(block(w, h, i == k ? lit : normal), x - CX, y0 + i * step - CY);
            }
            frames[k] = comp(parts);
        }
        return frames;
    }

    /** A square outline of four bars, centred on (dx, dy). */
    static int outline(int size, int dx, int dy, int colour) {
        int across = block(size, 2, colour), down = block(2, size, colour);
        int r = size / 2;
        return comp(at(across, dx, dy - r), at(across, dx, dy + r), at(down, dx - r, dy), at(down, dx + r, dy));
    }

    static int[][] tileData() {
        int[][] t = new int[17][];
        int panel = 0x3E3E3E;
        t[0] = new int[] {comp(at(block(120, 50, 0xD07020), 0, -20), at(block(80, 10, 0xF0C040), 0, 20))};
        t[1] = new int[] {comp(at(block(176, 208, 0x101848), 0, 0), at(block(120, 30, 0x3050C0), 0, -70),
                at(block(100, 6, 0x6080E0), 0, -50))};
        // uiFrames: panel corners and edges, the soft-key bar, the selection arrows, the digit strips
        int corner = block(6, 6, 0xC0A060);
        int edgeH = block(10, 2, 0xC0A060), edgeV = block(2, 8, 0xC0A060);
        int[] digits = new int[13];
        for (int g = 0; g < 13; g++) {
            // Glyphs 10-12 take the three listed colours after the ten digit shades.
            digits[g] = g < 10 ? 0x505050 + g * 0x141414 : new int[] {0xFF4040, 0x808080, 0x40FF40}[g - 10];
        }
        t[2] = new int[] {
            comp(at(corner, 0, 0), at(corner, 0, 0), at(corner, 0, 0), at(corner, 0, 0),
                    at(edgeH, 5, 0), at(edgeV, 0, 4), at(edgeH, 5, -3), at(edgeV, -3, 4)),
            comp(at(block(8, 5, 0xE0E0E0), 5, -3), at(block(18, 10, 0x30C030), 9, -5),
                    at(block(18, 10, 0xC03030), -9, -5), at(block(8, 5, 0xE0E0E0), -5, -3)),
            comp(at(block(4, 8, 0xFFE060), -2, 0), at(block(4, 8, 0xFFE060), 2, 0)),
            at(strip(7, 9, digits), 3, 4),
            at(strip(5, 7, digits), 2, 3)};
        // gameLayers: the HUD in the bottom 32 px
        int[] hud = new int[24];
        hud[0] = at(block(176, 32, 0x282828), 0, 88);
        hud[1] = at(block(16, 32, 0xE02020), 12 - CX, 88);
        hud[2] = at(block(16, 32, 0x2050E0), 164 - CX, 88);
        hud[3] = at(block(72, 8, 0x101010), 113 - CX, 78);
        for (int s = 0; s < 11; s++) {
            int icon = at(block(14, 14, SKILL_COLOURS[s]), 36 - CX, 194 - CY);
            hud[4 + s] = comp(icon, icon);
        }
        for (int p = 0; p < 3; p++) {
            hud[15 + p] = at(block(6, 8, ITEM_COLOURS[14 + p]), 128 + 8 * p - CX, 197 - CY);
        }
        hud[18] = at(block(8, 8, 0xFFFF00), 60 - CX, 194 - CY);
        // Both frames of this pair are the same entry.
        hud[19] = hud[18];
        hud[20] = at(block(10, 10, 0x40E0E0), 100 - CX, 196 - CY);
        hud[21] = at(block(10, 10, 0xE040E0), 100 - CX, 196 - CY);
        hud[22] = outline(24, 11, 11, 0xFFFF00);
        hud[23] = comp(at(block(49, 2, 0xFFFFFF), 104 - CX, 5 - CY), at(block(49, 2, 0xFFFFFF), 104 - CX, 11 - CY));
        t[3] = hud;
        t[4] = new int[] {at(block(160, 180, 0x2A4A4A), 0, -8), at(block(140, 90, 0x3A6A6A), 10, 14)};
        // settingsLayers: the system menu, five bars behind labels 26-30
        t[5] = menu(5, 100, 34, 30, 110, 20, 0x404860, 0x8090E0, 0);
        // skillSlotLayers: the skill-slot picker, opening frames, highlight, icons
        int[] pick = new int[12];
        for (int k = 0; k < 4; k++) {
            pick[k] = at(block(40 + 30 * k, 30, 0x303030), 0, -24);
            pick[4 + k] = at(block(24, 24, 0xFFFF00), -45 + 30 * k, -24);
            // Frames 0-3 widen the panel by 30 px a step from 40 px. Frames 4-7 are the highlights
            // and 8-11 the icons, all at x -45 + 30k.
            pick[8 + k] = comp(at(block(18, 18, 0x606060), -45 + 30 * k, -24), at(block(18, 18, SKILL_COLOURS[k]), -45 + 30 * k, -24));
        }
        t[6] = pick;
        t[7] = menu(5, 88, 110, 18, 100, 14, 0x304070, 0xF0C040, 0);
        t[8] = menu(5, 88, 64, 20, 100, 16, 0x304070, 0xF0C040, 0x202020);
        // statusLayers: status screen background and the cursor behind base stat i
        int[] status = new int[5];
        status[0] = comp(at(block(60, 60, 0x2A2A4A), 45 - CX, 55 - CY), at(block(160, 76, 0x2A2A4A), 0, 136 - CY));
        for (int i = 0; i < 4; i++) {
            status[1 + i] = at(block(54, 15, 0x807040), 47 - CX, 123 + 17 * i - CY);
        }
        t[9] = status;
        // banners: equipment tabs, slot and tier cursors, item icons
        int[] ban = new int[26];
        for (int tab = 0; tab < 3; tab++) {
            int slotBox = block(16, 16, 0x202020);
            ban[tab] = tab == 2 ? comp(at(block(40, 8, 0x40C040), 40 * tab + 30 - CX, 6 - CY))
                    : comp(at(block(40, 8, 0x40C040), 40 * tab + 30 - CX, 6 - CY), at(slotBox, 62 - CX, 41 - CY),
                            at(slotBox, 62 - CX, 58 - CY), at(slotBox, 62 - CX, 75 - CY));
            ban[3 + tab] = at(block(20, 18, 0xF0C040), 62 - CX, 41 + 17 * tab - CY);
            ban[6 + tab] = at(block(64, 16, 0x806020), 124 - CX, 29 + 24 * tab - CY);
        }
        for (int item = 0; item < 17; item++) {
            ban[9 + item] = at(block(12, 12, ITEM_COLOURS[item]), 0, 0);
        }
        t[10] = ban;
        // menuLayers: skill tree; part 2i of frame 0 is the slot of skill i (the cursor anchor)
        int[] tree = new int[12];
        int[] slots = new int[22];
        // the tree's cursor c learns skill cursorSkill[c], whose icon is frame 1 + skill
        int[] cursorSkill = {0, 4, 6, 1, 5, 7, 10, 8, 2, 3, 9};
        for (int c = 0; c < 11; c++) {
            // 11 is half of the 22 px slot, so x and y are slot centres.
            int x = 20 + 11 + 36 * (c % 4), y = 16 + 11 + 40 * (c / 4);
            int s = cursorSkill[c];
            slots[2 * c] = at(block(22, 22, 0x202020), x - CX, y - CY);
            slots[2 * c + 1] = at(block(6, 2, 0x505050), x + 14 - CX, y - CY);
            tree[1 + s] = comp(at(block(18, 18, SKILL_COLOURS[s]), x - CX, y - CY), at(block(18, 18, 0x404040), x - CX, y - CY),
                    at(block(18, 3, 0xFFFFFF), x - CX, y + 8 - CY), at(block(6, 6, 0x808080), x - CX, y - CY));
        }
        // Part 2c of frame 0 is cursor c's slot box, and part 2c + 1 is the short bar 14 px to its
        // right.
        tree[0] = comp(slots);
        t[11] = tree;
        // hardSkillSlotLayers: the skill-slot picker in the transformed form
        int[] hardPick = new int[20];
        for (int k = 0; k < 7; k++) {
            hardPick[k] = at(block(30 + 20 * k, 30, 0x302040), 0, -24);
            hardPick[6 + k] = at(block(22, 22, 0xFFFF00), -72 + 24 * k, -24);
            // The transformed form's icons use SKILL_COLOURS 4 to 10.
            hardPick[13 + k] = comp(at(block(18, 18, 0x606060), -72 + 24 * k, -24),
                    at(block(18, 18, SKILL_COLOURS[4 + k]), -72 + 24 * k, -24));
        }
        t[12] = hardPick;
        // overlayLayers: the speech anchor grows over the speaker; the last frame, and the one
        // shown while the typewriter runs, is the box behind the text
        int box = at(block(168, 52, 0xE8E8D0), 0, -65);
        // The box is both frame 0 and the last frame.
        t[13] = new int[] {box, at(block(6, 6, 0xE8E8D0), 0, -16), at(block(10, 8, 0xE8E8D0), 0, -20),
            at(block(16, 10, 0xE8E8D0), 0, -24), box};
        t[14] = new int[] {at(block(168, 196, 0x3A3A2A), 0, -4)};
        t[15] = new int[] {at(block(100, 30, 0xD07020), 0, 0)};
        t[16] = new int[] {at(block(6, 6, 0xFFFFFF), -8, -8)};
        return t;
    }

    // ------------------------------------------------------------------------------------------
    // Scripts: trigger<<28 | alt<<27 | cond<<24 | op<<20 | arguments

    static int word(int trigger, int cond, int op, int args) {
        // The alt bit 27 is never set here. Triggers of 8 or more set bit 31 and make the word
        // negative, as with text(11, ...) and text(12, ...). gotoMap(4, 1, 2, 2, 0) gives
        // 0x40101108.
        return trigger << 28 | cond << 24 | op << 20 | args;
    }

    static int gotoMap(int trigger, int map, int x, int y, int facing) {
        // x and y get 5 bits each (0-31) and facing gets 2 bits, in the DIRS order.
        return word(trigger, 0, 1, map << 12 | x << 7 | y << 2 | facing);
    }

    static int text(int trigger, int cond, int index) {
        return word(trigger, cond, 0, index << 10);
    }

    static int item(int trigger, int cond, int id, int amount) {
        // amount is stored plus 500 so that negative amounts fit. item(4, 1, 14, 1) carries 14 <<
        // 10 | 501.
        return word(trigger, cond, 6, id << 10 | (amount + 500));
    }

    static int setState(int trigger, int cond, int map, int object, int value) {
        return word(trigger, cond, 3, map << 12 | object << 4 | value);
    }

    static int points(int trigger, int cond, int kind, int amount) {
        return word(trigger, cond, 7, kind << 14 | amount);
    }

    static int level(int trigger, int level) {
        return word(trigger, 0, 5, level << 12 | 25 << 4);
    }

    // ------------------------------------------------------------------------------------------
    // Blob writing

    static ByteArrayOutputStream bytes;

    static DataOutputStream out() {
        // Every stream from out() writes into the buffer it has just put in bytes, so a caller
        // must take bytes.toByteArray() before anything calls out() again; headBytes is copied
        // before blob replaces it.
        bytes = new ByteArrayOutputStream();
        return new DataOutputStream(bytes);
    }

    static void ints(DataOutputStream d, int[] values) throws IOException {
        // A null array is written as a count of 0, the same as an empty one.
        d.writeShort(values == null ? 0 : values.length);
        if (values != null) {
            for (int v : values) {
                d.writeInt(v);
            }
        }
    }

    static void utfs(DataOutputStream d, String[] values) throws IOException {
        d.writeShort(values == null ? 0 : values.length);
        if (values != null) {
            for (String v : values) {
                // writeUTF uses modified UTF-8 with a 2-byte length prefix, so a string whose
                // encoding exceeds 65535 bytes throws UTFDataFormatException.
                d.writeUTF(v);
            }
        }
    }

    /** A record table: field descriptors, then per record its strings and ints. */
    static byte[] table(String[] fields, int[] descriptors, int strCount, int intCount, Object[][] records) throws IOException {
        DataOutputStream d = out();
        d.writeShort(fields.length);
        d.writeShort(records.length);
        for (String f : fields) {
            d.writeUTF(f);
        }
        for (int v : descriptors) {
            d.writeInt(v);
        }
        d.writeShort(strCount);
        d.writeShort(intCount);
        for (Object[] r : records) {
            for (int i = 0; i < strCount; i++) {
                // Each record holds its strCount Strings first, then its intCount Integers. Any
                // other order fails the casts with ClassCastException.
                d.writeUTF((String) r[i]);
            }
            for (int i = 0; i < intCount; i++) {
                d.writeInt((Integer) r[strCount + i]);
            }
        }
        return bytes.toByteArray();
    }

    static final int STR = 0, INT = 0x20000001;

    /**
     * The index goes from bit 8 up: field(INT, 2) is 0x20000201.
     */
    static int field(int kind, int index) {
        return kind | index << 8;
    }

    /** Scene objects: {texts, words} per script id 1..K. */
    static byte[] scene(String name, String[] mapTexts, int[] mapScript, byte[] refs0, byte[] refs1,
            String[][] objectTexts, int[][] objectWords, String[] grid, Map<Character, Integer> cells) throws IOException {
        DataOutputStream d = out();
        d.writeUTF(name);
        d.writeShort(0);                                    // image ids: every image is always loaded
        utfs(d, mapTexts);
        ints(d, mapScript);
        d.write(new byte[] {0, 0, 8, 14, 20, 26, 24, 0, 24, 0, 24, 24});
        for (int m : new int[] {0xFF, 0x3F, 0x3F, 0x3F, 0}) {
            d.writeInt(m);
        }
        // ground types: sprite id and block mask (15 = solid)
        int[][] grounds = {{block(24, 24, 0x3C8C3C), 0}, {block(24, 24, 0x8B5A2B), 0}, {block(24, 24, 0x181870), 0}};
        d.writeShort(grounds.length);
        for (int[] g : grounds) {
            d.writeShort(g[0]);
            d.writeShort(g[1]);
        }
        d.writeShort(refs0.length);
        d.write(refs0);
        d.writeShort(refs1.length);
        d.write(refs1);
        // objectTexts must have at least as many entries as objectWords. A null entry in either is
        // written as an empty list.
        d.writeShort(objectWords.length);
        for (int i = 0; i < objectWords.length; i++) {
            utfs(d, objectTexts[i]);
            ints(d, objectWords[i]);
        }
        // Width and height go out as single bytes, so each must stay at most 255. Every row must
        // be as long as row 0, because each of its characters is written.
        d.writeByte(grid[0].length());
        d.writeByte(grid.length);
        for (String line : grid) {
            for (char c : line.toCharArray()) {
                // Any character without an entry, such as '.', becomes plain GROUND.
                d.writeInt(cells.containsKey(c) ? cells.get(c) : GROUND);
            }
        }
        return bytes.toByteArray();
    }

    static int cell(int ground, int sprite, int script) {
        // Ground sits in the low bits, the sprite value from bit 14 and the script id from bit 20.
        // cell(GROUND, 3, 1) is 1 | 3 << 14 | 1 << 20 = 1097729: sprite 3 uses refs1[2], the
        // villager set, and script 1 runs objectWords[0].
        return ground | sprite << 14 | script << 20;
    }

    // ------------------------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();

        // Texts: 0 title menu, 1 in-game menu, 2 credits, 3 help, 4 status lines, 5 prompt buttons,
        // 6 load question, 7 save-before-quit question, 8 labels, 9 death / map error. An empty
        // line ends a list, and a help line that starts with # is shown as a heading.
        String[] strings = {
            "继续游戏\n新游戏\n游戏帮助\n关于\n退出",
            "状态\n技能\n物品\n任务\n系统",
            "猫咪冒险\n制作：jdev\n美术：色块占位\n音乐：无声占位\n测试：全体\n谢谢游玩",
            "方向键：行走，先转身再前进。\n5键：攻击，变身后施放技能。\n确定键或8键：施放装备的技能。\n"
                    + "*键：选择技能。\n按#键：变身（需要先学会）。\n1键：体力剂，恢复六成生命。\n"
                    + "2键：魔法剂，恢复六成半法力。\n3键：琼浆，生命法力都恢复。\n4键：状态，分配属性点。\n"
                    + "6键：技能树，学习技能。\n7键：物品，装备与合成。\n9键：任务记录。\n"
                    + "左软键：游戏菜单。\n右软键：返回。\n走进人物可以对话。\n走上宝箱可以打开。\n"
                    + "打倒敌人得到经验和物品。\n经验满了就会升级。\n升级得到属性点和技能点。\n"
                    + "三件同套装备有额外效果。\n倒下后在入口醒来，失去一半经验。\n打倒魔王就胜利了。",
            "倒计时 %0\n载入中……\n没有存档，开始新游戏\n无法开始新游戏",
            "确定\n取消\n返回\n关闭",
            "读取存档吗？",
            "退出前保存游戏吗？",
            String.join("\n", "等级", "经验", "属性点", "力量", "防御", "体质", "智力", "攻击", "护甲", "生命", "法力",
                    "之剑", "-", "-", "-", "-", "-", "-", "-", "-",
                    "初级：七种材料各一", "中级：四种材料各一", "高级：两种材料，六成成功", "套装效果",
                    "任务记录", "-", "保存游戏", "继续游戏", "音乐", "游戏帮助", "退出游戏",
                    "猛击", "火球", "冰冻", "铁壁", "震地", "毒雾", "雷光", "八方", "穿刺", "旋风", "治疗",
                    "使用这个物品吗？", "装备这个物品吗？", "需要1个技能点", "需要3个技能点", "需要5个技能点"),
            "你倒下了，在入口处醒来。"
        };

        // Sprite sets (tileFrames) with their packedInfo:
        // interval | class<<4 | step<<10 | half-width<<16 | half-height<<24
        List<int[][]> sets = new ArrayList<>();
        List<Integer> infos = new ArrayList<>();
        sets.add(player());
        // 3 | 0 << 4 | 3 << 10 | 8 << 16 | 8 << 24 = 134745091.
        infos.add(3 | 0 << 4 | 3 << 10 | 8 << 16 | 8 << 24);
        sets.add(enemy(block(14, 18, 0xD03030), 18, 0xD03030, false));
        infos.add(3 | 1 << 4 | 2 << 10 | 8 << 16 | 8 << 24);
        sets.add(enemy(block(16, 20, 0x902020), 20, 0x902020, false));
        infos.add(3 | 2 << 4 | 2 << 10 | 8 << 16 | 8 << 24);
        int npc = block(14, 20, 0xE0C020);
        sets.add(new int[][] {row(facing(npc, 0)), row(facing(npc, 1)), row(facing(npc, 2)), row(facing(npc, 3))});
        infos.add(4 | 13 << 4 | 0 << 10 | 8 << 16 | 8 << 24);
        sets.add(enemy(block(22, 26, 0x600030), 26, 0x600030, true));
        infos.add(3 | 9 << 4 | 2 << 10 | 10 << 16 | 10 << 24);
        sets.add(new int[][] {row(at(block(10, 10, 0xFFFFFF), 0, -6), at(block(6, 6, 0xFFFF80), 0, -6), at(block(4, 4, 0xFFFF80), 0, -6))});
        infos.add(2);
        int[][] items = new int[17][];
        for (int i = 0; i < 17; i++) {
            items[i] = row(at(block(8, 8, ITEM_COLOURS[i]), 0, 0));
        }
        sets.add(items);
        infos.add(4);
        sets.add(new int[][] {row(at(block(8, 3, 0xF0F0F0), 0, -16), at(block(12, 3, 0xF0F0F0), 0, -16))});
        infos.add(4);
        sets.add(new int[][] {row(at(block(24, 24, 0x707070), 0, 0))});
        infos.add(0);                                       // class 0: the obstacle fills its tile
        for (int i = 0; i < FX_KINDS.length; i++) {
            sets.add(effect(FX_KINDS[i], FX_COLOURS[i]));
            infos.add(2 | FX_KINDS[i] << 4 | 4 << 10 | 6 << 16 | 6 << 24);
        }

        // layerRefs[1]: sprite value v uses set refs1[v-1]; the fixed slots are read by the code
        byte[] refs1 = new byte[34];
        // Any slot not set below falls back to the enemy set.
        java.util.Arrays.fill(refs1, (byte) T_ENEMY);
        refs1[0] = T_PLAYER;
        refs1[1] = T_ENEMY;         // sprite 2: enemy (class 1)
        refs1[2] = T_NPC;           // sprite 3: villager
        refs1[3] = T_BRUTE;         // sprite 4: brute (class 2)
        refs1[4] = T_ENEMY;         // summoned by the boss at (6, 2)
        refs1[5] = T_BOSS;          // sprite 6: boss (class 9)
        refs1[14] = T_FX + 1;       // class-8 shot
        refs1[16] = T_FX + 1;       // skill 1
        refs1[17] = T_FX + 0;       // skill 2 (freezes)
        refs1[19] = T_FX + 2;       // skill 4
        refs1[20] = T_FX + 3;       // skill 5
        refs1[21] = T_FX + 4;       // skill 6
        refs1[22] = T_FX + 5;       // skill 7, eight ways: kind 7
        refs1[23] = T_FX + 6;       // skill 8
        refs1[24] = T_FX + 7;       // skill 9
        for (int i : new int[] {15, 18, 25, 26, 27, 28, 29, 30, 31}) {
            refs1[i] = T_AURA;
        }
        refs1[32] = T_FX + 1;       // class-3/7 shot
        refs1[33] = T_ITEMS;
        byte[] refs0 = {T_SPARK, T_WALL}; // obstacle 1 is also the hit spark; obstacle 2 is a wall

        // Map 0: start (2,2), villager, an enemy, a chest, the exit to map 1
        Map<Character, Integer> cells0 = new HashMap<>();
        // WALL is 1 | 2 << 8 = 513: ground 1 with obstacle value 2, which is drawn from refs0[1],
        // the wall set.
        cells0.put('#', WALL);
        // Script ids 1, 2 and 3 select objectWords[0], [1] and [2]: the villager, the chest and
        // the exit.
        cells0.put('N', cell(GROUND, 3, 1));
        cells0.put('e', cell(GROUND, 2, 0));
        cells0.put('C', cell(CHEST_FLOOR, 0, 2));
        cells0.put('X', cell(EXIT_FLOOR, 0, 3));
        String[] grid0 = {
            "############",
            "#..........#",
            "#..........#",
            "#....N.....#",
            "#..........#",
            "#..###.....#",
            "#.......e..#",
            "#.C........#",
            "#.........X#",
            "############"};
        int[] villager = {
            level(1, 1),
            text(4, 0, 0),
            word(4, 0, 12, 1 << 14),                        // choice; answer 1 unlocks transforming
            text(11, 3, 2),                                 // after answer 1 (value = choice + 2)
            item(4, 1, 50, 0), item(4, 1, 51, 0),           // hints 0 and 1
            points(4, 1, 0, 5), points(4, 1, 1, 3),         // 5 attribute points, 3 skill points
            item(4, 1, 90, 2), item(4, 1, 91, 2), item(4, 1, 92, 2), item(4, 1, 93, 2),
            item(4, 1, 94, 2), item(4, 1, 95, 2), item(4, 1, 96, 2),
            item(4, 1, 97, 1), item(4, 1, 98, 1), item(4, 1, 99, 1), item(4, 1, 100, 1),
            item(4, 1, 101, 1), item(4, 1, 102, 1),
            setState(4, 1, 0, 1, 2),                        // the gifts are given once
            word(4, 0, 4, 0)};                              // then the shop opens
        String[] villagerTexts = {
            "@你好，旅行者。\n^你好！这里是哪里？\n@魔王就在东边的洞穴里。",
            "你想学会变身吗？\n不想\n想",
            "@按#键就能变身。"};
        // Object numbers in setState match the script ids used in cells0: 1 is the villager and 2
        // the chest.
        int[] chest = {item(4, 1, 14, 1), setState(4, 1, 0, 2, 2), text(4, 1, 0), item(4, 1, 52, 0)};
        byte[] map0 = scene("草原", null, null, refs0, refs1,
                new String[][] {villagerTexts, {"宝箱里有一瓶体力剂。"}, null},
                new int[][] {villager, chest, {gotoMap(4, 1, 2, 2, 0)}}, grid0, cells0);

        // Map 1: the way back, two brutes in the south-west, the boss in the south-east
        Map<Character, Integer> cells1 = new HashMap<>();
        cells1.put('#', WALL);
        cells1.put('X', cell(EXIT_FLOOR, 0, 1));
        cells1.put('b', cell(GROUND, 4, 0));
        cells1.put('B', cell(GROUND, 6, 2));
        String[] grid1 = {
            "############",
            "#X.........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#........B.#",
            "#.b.b......#",
            "############"};
        // The exit takes the player to (9, 8) on map 0, one step left of its X at (10, 8), facing
        // left (DIRS 3).
        byte[] map1 = scene("洞穴", new String[] {"这里阴森森的。"}, new int[] {text(0, 0, 0)}, refs0, refs1,
                new String[][] {null, {"魔王倒下了！你胜利了！"}},
                new int[][] {{gotoMap(4, 0, 9, 8, 3)}, {level(1, 3), text(12, 0, 0)}}, grid1, cells1);

        // Section 1 tables
        String[] itemNames = {"木剑", "铁剑", "铁盾", "铁盔", "皮甲", "皮靴", "护符", "铜矿", "银矿", "金矿", "晶石",
            "魔石", "龙鳞", "神剑", "体力剂", "魔法剂", "琼浆"};
        int[][] bonus = {{2, 0, 0, 0}, {4, 0, 0, 0}, {0, 3, 0, 0}, {0, 2, 1, 0}, {0, 1, 2, 0}, {1, 0, 1, 0},
            {0, 0, 0, 3}, {1, 1, 0, 0}, {0, 1, 1, 0}, {1, 0, 1, 0}, {0, 0, 1, 1}, {2, 2, 0, 0}, {0, 2, 2, 0},
            {8, 4, 4, 4}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        int[] prices = {10, 30, 25, 20, 15, 15, 40, 5, 10, 20, 30, 60, 80, 300, 20, 25, 60};
        Object[][] itemRecords = new Object[17][];
        for (int i = 0; i < 17; i++) {
            itemRecords[i] = new Object[] {itemNames[i], "", bonus[i][0], bonus[i][1], bonus[i][2], bonus[i][3], prices[i]};
        }
        byte[] items0 = table(new String[] {"名称", "说明", "力量", "防御", "体质", "智力", "价格"},
                new int[] {field(STR, 0), field(STR, 1), field(INT, 0), field(INT, 1), field(INT, 2), field(INT, 3), field(INT, 4)},
                2, 5, itemRecords);
        Object[][] setRecords = {
            {"铁卫", "", 1, 2, 3}, {"游侠", "", 4, 5, 6}, {"矿工", "", 7, 8, 9}, {"秘法", "", 10, 11, 12},
            {"勇者", "", 1, 5, 9}, {"隐士", "", 2, 6, 10}, {"龙骑", "", 3, 7, 11}, {"圣光", "", 4, 8, 12}};
        byte[] sets1 = table(new String[] {"名称", "说明", "部件1", "部件2", "部件3"},
                new int[] {field(STR, 0), field(STR, 1), field(INT, 0), field(INT, 1), field(INT, 2)},
                2, 3, setRecords);
        // unit classes: str, def, vit, int, engage range
        int[][] classStats = {
            {10, 8, 12, 5, 0},   // 0 the player
            {6, 4, 5, 1, 5},     // 1 enemy
            {20, 10, 10, 1, 6},  // 2 brute
            {6, 4, 5, 1, 5}, {6, 4, 5, 1, 5}, {6, 4, 5, 1, 5}, {6, 4, 5, 1, 5}, {6, 4, 5, 1, 5}, {6, 4, 5, 1, 5},
            {8, 4, 10, 5, 6},    // 9 boss
            {8, 4, 10, 5, 6}, {8, 4, 10, 5, 6}, {4, 4, 5, 1, 0}, {4, 4, 5, 1, 0}};
        Object[][] classRecords = new Object[classStats.length][];
        for (int i = 0; i < classStats.length; i++) {
            classRecords[i] = new Object[] {"", classStats[i][0], classStats[i][1], classStats[i][2], classStats[i][3], classStats[i][4]};
        }
        byte[] classes2 = table(new String[] {"名称", "力量", "防御", "体质", "智力", "范围"},
                new int[] {field(STR, 0), field(INT, 0), field(INT, 1), field(INT, 2), field(INT, 3), field(INT, 4)},
                1, 5, classRecords);
        byte[] hints3 = table(new String[] {"标题", "内容"}, new int[] {field(STR, 0), field(STR, 1)}, 2, 0,
                new Object[][] {
                    {"拜访村民", "村民给了你礼物，还开了商店。"},
                    {"讨伐魔王", "魔王在东南的洞穴深处，打倒它。"},
                    {"打开宝箱", "宝箱里的药可以在危急时喝下。"}});

        // Section 4 blocks: no image ids, then the entries
        int[][] tiles = tileData();
        byte[][] tileBlocks = new byte[tiles.length][];
        for (int i = 0; i < tiles.length; i++) {
            DataOutputStream d = out();
            // Each section-4 block starts with an image-id count of 0, then its entries.
            d.writeShort(0);
            ints(d, tiles[i]);
            tileBlocks[i] = bytes.toByteArray();
        }

        // The part read in order after the section tables
        DataOutputStream head = out();
        head.writeUTF("jdev");
        utfs(head, strings);
        ints(head, new int[] {gotoMap(0, 0, 2, 2, 0)});    // global script: a new game goes to map 0
        // Sprite and composite ids are list indices, so every block(), at() and comp() call,
        // including those inside tileData() and scene(), must have run before this count is
        // written.
        head.writeShort(sprites.size());
        for (int[] s : sprites) {
            head.writeInt(s[0]);
            head.writeInt(s[1]);
        }
        head.writeShort(composites.size());
        for (int[] c : composites) {
            ints(head, c);
        }
        // writeByte keeps only the low 8 bits, so the set count and each set's row count must fit
        // in a byte.
        head.writeByte(sets.size());
        for (int i = 0; i < sets.size(); i++) {
            head.writeInt(infos.get(i));
            head.writeByte(sets.get(i).length);
            for (int[] r : sets.get(i)) {
                ints(head, r);
            }
        }
        head.writeByte(0);                                  // sound volume (never read)
        // The screen size is twice CX by twice CY.
        head.writeShort(176);
        head.writeShort(208);
        // Key remap: 0, which the game leaves unused, acts as #. MicroEmulator delivers Shift+3 as
        // # once, then only as repeats, which the game ignores.
        head.writeByte(1);
        head.write(new byte[] {48, 35});
        byte[] headBytes = bytes.toByteArray();

        // There are six sections: 0 and 2 have no blocks, and 3 has one empty block.
        byte[][][] sections = {{}, {items0, sets1, classes2, hints3}, {}, {new byte[0]}, tileBlocks, {map0, map1}};
        // Block offsets count from the start of the blob. Before headBytes come the 4-byte header,
        // 2 bytes per section count and 4 bytes per block offset. With 0, 4, 0, 1, 17 and 2 blocks
        // that is 4 + 6 * 2 + 24 * 4 = 112 bytes.
        int offset = 4;
        for (byte[][] s : sections) {
            offset += 2 + 4 * s.length;
        }
        offset += headBytes.length;
        DataOutputStream blob = out();
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int total = offset;
        for (byte[][] s : sections) {
            for (byte[] b : s) {
                total += b.length;
            }
        }
        // The section count goes in the top byte, bit 23 is set, and the total length fills the
        // low 23 bits. A total of 8388608 bytes or more would run into the flag bit.
        blob.writeInt(sections.length << 24 | 1 << 23 | total);
        for (byte[][] s : sections) {
            blob.writeShort(s.length);
            for (byte[] b : s) {
                // Offsets are written in the same order the blocks are appended, so each one
                // points at its own block.
                blob.writeInt(offset);
                offset += b.length;
                blocks.write(b);
            }
        }
        blob.write(headBytes);
        blob.write(blocks.toByteArray());
        byte[] res = bytes.toByteArray();
        if (res.length != total) {
            throw new IllegalStateException("length " + res.length + " != " + total);
        }
        write(new File(dir, "res.png"), res);
        // The sheet is cut down to the rows the shelves used.
        ImageIO.write(sheet.getSubimage(0, 0, sheet.getWidth(), shelfY + shelfH), "png", new File(dir, "mt.png"));

        // /1.mid: format 0, one track holding only its end
        write(new File(dir, "1.mid"), new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
        // /2.wav to /4.wav: 0.1 s of 8-bit mono silence at 8 kHz
        DataOutputStream wav = out();
        int samples = 800;
        wav.writeBytes("RIFF");
        // WAV fields are little-endian, so each value is byte-swapped before DataOutputStream
        // writes it big-endian. 36 + samples is the RIFF size after its own 8-byte header.
        wav.writeInt(Integer.reverseBytes(36 + samples));
        wav.writeBytes("WAVEfmt ");
        wav.writeInt(Integer.reverseBytes(16));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeInt(Integer.reverseBytes(8000));
        // The byte rate equals the sample rate, because one channel of 1-byte samples makes one
        // byte per sample.
        wav.writeInt(Integer.reverseBytes(8000));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 8));
        wav.writeBytes("data");
        wav.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 128 is the midpoint value, which is silence for unsigned 8-bit PCM.
            wav.writeByte(128);
        }
        for (int i = 2; i <= 4; i++) {
            // All three files get the same bytes.
            write(new File(dir, i + ".wav"), bytes.toByteArray());
        }
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }
}

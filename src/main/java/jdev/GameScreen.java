/*
 * Runs the game's map screen and its menus, holding the map, actor, player and save state. Each
 * update call steps one tick of game logic, and paint draws either the tile map with its sorted
 * actors and status frames or one full-screen menu page. update dispatches on a mode byte packed
 * into stats[1], sets screen to choose the page paint draws next, and marks redrawFlags so the
 * next paint knows what to refresh. Map data comes in through enterMap and scripted events run
 * through runEvent and runScript. saveGame, loadGame and the settings pair keep progress in one
 * record store. Much of the geometry passes through mapParams and the shared scratchRect array, so
 * a call that writes scratchRect can overwrite values another caller has just read.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen {

    /**
     * Filled from frame data table 2 in the constructor; the other tables loaded the same way are
     * itemNames (0), setTable (1) and questTexts (3).
     */
    protected Vector classTable;
    /**
     * Quest states, one byte per quest: -1 until a script grants the quest, 1 after a script item
     * id from 50 to 69, and 2 after an id from 70 to 89. Mode 10 lists every entry that is not -1,
     * and paint draws state 2 in a different colour from the others.
     */
    protected byte[] unlockFlags;

    public byte state;

    /**
     * Each element is a short[3] of counter index, map x and map y. Paint draws them with the
     * camera offset added, findActorNear adds them to the player's counters on contact, and update
     * empties the list when a redraw is pending and it holds five or more.
     */
    protected Vector droppedItems;

    /**
     * Indices into unlockFlags and questTexts for the quests now listed; mode 10 rebuilds it every
     * tick in ascending index order.
     */
    protected byte[] questIndices;

    /**
     * Several of these names share a value (OP_SOUND, OP_QUIT and OP_TREASURE are all 10), so a
     * byte alone does not tell which name it came from.
     */
    static final byte OP_SHOP_SELL = 11;

    static final byte OP_TALK = 8;

    static final byte OP_MOVE = 1;

    static final byte OP_NONE = 0;

    static final byte OP_ITEM_USE = 9;

    static final byte OP_MAP_SWITCH = 12;

    static final byte OP_BATTLE = 7;

    static final byte OP_CRAFT = 14;

    static final byte OP_SETTINGS = 3;

    static final byte OP_STATUS = 5;

    static final byte OP_EQUIP = 4;

    static final byte OP_SAVE = 6;

    static final byte OP_PAUSE = 13;

    static final byte OP_SOUND = 10;

    static final byte OP_ITEMS = 2;

    protected long lastHitTime;

    protected byte comboStep;

    /**
     * Full-screen clip rectangle (left, top, right, bottom) passed to sprite and number drawing;
     * viewBounds holds the same shape but stops 32 pixels above the bottom.
     */
    protected short[] viewport;

    static final byte OP_QUIT = 10;

    static final byte OP_RESUME = 11;

    static final byte OP_ITEM_GIVE = 8;

    static final byte OP_PARTY = 6;

    static final byte OP_ENEMY = 7;

    static final byte OP_SKILL = 12;

    static final byte OP_TRADE = 9;

    static final byte OP_DIALOG = 1;

    static final byte OP_WAIT = 5;

    static final byte OP_IDLE = 0;

    static final byte OP_ENCOUNTER = 3;

    static final byte OP_CHEST = 2;

    static final byte OP_DOOR = 4;

    static final byte OP_TREASURE = 10;

    static final byte OP_CHARACTER = 9;

    static final byte OP_REST = 6;

    static final byte OP_LEVELUP = 7;

    static final byte OP_START = 1;

    static final byte OP_LOAD = 2;

    static final byte OP_EXIT = 12;

    static final byte OP_FORGE = 3;

    static final byte OP_NPC = 0;

    static final byte OP_SCRIPT = 5;

    static final byte OP_NOTHING = -1;

    static final byte OP_BOSS = 4;

    static final byte OP_SPECIAL = 11;

    static final byte OP_TITLE = 8;

    /**
     * Set while a record store is read or a map switch runs. paint draws nothing while it is set,
     * and the next update clears it between two slideTransition calls.
     */
    private boolean busy;

    public boolean needsRedraw;

    /**
     * While true, update returns true at once without ticking. It starts true and is cleared by
     * loadGame and resetGame; a failed enterMap and the quit option set it again.
     */
    public boolean paused;

    /**
     * Stored as the first field of the settings record; playSfx and playBgm do nothing while it is
     * false.
     */
    private boolean soundOn = true;

    /**
     * Bit mask shared by paint and update. Bits 1 and 2 make paint redraw the map, dropped items,
     * actors and frames 0 to 2; bit 4 redraws the status frames. Bit 2 also makes update drop
     * finished effects and rebuild the sorted actors list. Paint sets it to 0 after every call
     * that draws, and 127 sets every bit.
     */
    protected byte redrawFlags;

    /**
     * The four strip rectangles and fullRect are clip rectangles in back-buffer pixels (left, top,
     * right, bottom). paintMap rebuilds them when the buffers are created and again whenever
     * fullRedraw is set.
     */
    private short[] bottomStrip;

    private short[] leftStrip;

    private short[] rightStrip;

    private short[] topStrip;

    private short[] fullRect;

    /**
     * False makes paintMap rebuild every tile image and repaint the whole back buffer. Map
     * switches, loads and the camera pan in runScript clear it.
     */
    boolean mapCached;

    /**
     * Set true by choosing answer index 1 in a choice dialogue, and saved and restored with the
     * game.
     */
    protected boolean canTransform;

    /**
     * Makes the next paintMap recompute the strip rectangles. It is set when the strip size
     * changes, on a map switch and after loading.
     */
    public boolean fullRedraw;

    protected short[] mapImages;

    protected GameCanvas game;

    /**
     * Draw list for paintLayer: the player plus every map object that insertActor accepts, kept in
     * priority order. It is rebuilt whenever update sees bit 2 in redrawFlags.
     */
    protected Vector actors;

    /**
     * Width and height in pixels of the cached tile images and of the cells findActorNear tests.
     * enterMap derives it from the cell width for layouts 2 to 5.
     */
    protected byte[] tileSize;

    private final boolean initialized;

    /**
     * The scroll position at which backBuffer was last painted, kept as the negated camera offset
     * from scratchRect[6] and [7]. paintMap scrolls the cached image by the difference.
     */
    private int lastOffsetX;

    private int lastOffsetY;

    /**
     * One pre-rendered image per tile pair in tileFlags, built again whenever mapCached is false.
     */
    private Image[] tileImages;

    /**
     * Actor objects added by addEffect. update removes those whose info[3] has gone negative, and
     * paintLayer draws them interleaved with actors by row and column.
     */
    protected Vector effects;

    /**
     * Map layout bytes: [0] is the layout type and [1] to [5] are the bit shifts of layers 0 to 4
     * inside each mapData word. [6] and [7] are the screen x and y steps per column, [8] and [9]
     * the y and x steps per row, and [10] and [11] the cell width and height.
     */
    protected byte[] mapParams;

    /**
     * Two entries per tile id. The even entry is the sprite drawn into that tile's cached image;
     * the odd one is a collision mask where 15 blocks the whole cell and each of the low four bits
     * blocks one quarter. Tile value v uses entries 2v-2 and 2v-1.
     */
    protected short[] tileFlags;

    /**
     * MIDI player for /1.mid. It stays null if creation fails; playBgm checks for null on its stop
     * path and catches any other failure.
     */
    Player bgmPlayer;

    /**
     * 0 lists the three buyable items 14 to 16; 1 lists the inventory for selling.
     */
    protected byte shopMode;

    /**
     * Picks the hard skill slot set (slots 4 to 10), the alternate portrait and status frames, and
     * one extra pixel of strip width in pending effect 9. Saved with the game.
     */
    protected boolean hardMode;

    /**
     * In mode 6 it first counts up as the opening animation frame; once inSelect is set, it holds
     * the highlighted skill slot. It is -1 while the overlay is closed.
     */
    protected byte cursor;

    protected Vector questTexts;

    /**
     * Toggled by key 53 on the quest page to show the description of questIndices[detailIndex].
     */
    protected boolean showDetail;

    protected byte detailIndex;

    protected byte statIndex;

    /**
     * In buy mode, values 0 to 2 select item 14 + shopCursor; in sell mode it indexes craftList.
     */
    protected byte shopCursor;

    /**
     * Extra shift added to the first visible list cell so that stepping back keeps the highlight
     * on its item; see the list handling in update modes 9 and 11.
     */
    private byte scrollOffset;

    protected Vector itemNames;

    /**
     * Selected node of the skill tree, 0 to 10. cursorX and cursorY hold the screen position where
     * the marker frame is drawn.
     */
    protected byte menuCursor;

    protected short cursorX;

    protected short cursorY;

    /**
     * Inventory snapshot as pairs of item id and count, built from counters 0 to 16 in id order
     * with zero counts left out. Modes 9 and 11 rebuild it every tick and again after any change.
     */
    protected byte[][] craftList;

    /**
     * Lines of strings[8], read by fixed index throughout paint and update.
     */
    protected String[] labels;

    protected int pendingCount;

    /**
     * Description of the selected synthesis tier, wrapped to 120 pixels from labels 20 to 23.
     * paint reads its length on tab 2, so it must be set before that tab is drawn; key 42 sets it
     * when it enters the tab.
     */
    protected String[] extraLines;

    /**
     * Item ids produced by the last synthesis, shown as icons on tab 2; null when nothing is to be
     * shown.
     */
    protected byte[] rewardIds;

    /**
     * Shows the status marker for unspent points. Leaving a menu page clears it only when both
     * points[0] and points[1] are 0.
     */
    protected boolean pointsAvailable;

    /**
     * loopIndex, textX and textY animate the speech-bubble frames while runScript shows an
     * anchored dialogue page. textX and textY are screen coordinates near the speaker.
     */
    protected byte loopIndex;

    protected short textX;

    protected short textY;

    /**
     * Highlighted cell of the seven-cell inventory strip, 0 to 6, counted from the first visible
     * item.
     */
    private byte listCursor;

    /**
     * drawingSelected and drawingCursor are true only around the drawVectorFrame calls for status
     * frames 2 and 1 in paint, so anything that reads them during those calls can tell which frame
     * is being drawn.
     */
    protected boolean drawingSelected;

    protected boolean drawingCursor;

    /**
     * Page that paint draws next: 0 stats, 1 skill tree, 2 equipment and synthesis, 3 quests, 4
     * settings, 5 and 6 skill slot overlays, 7 shop, and any other value the map. Paint resets it
     * to -1 after drawing a page, so update sets it again on every tick that a menu stays open.
     */
    protected byte screen;

    protected byte menuOption;

    /**
     * lastEquip and lastSlot remember the last normal and hard skill slot chosen. equippedSlot is
     * the slot in use: -1 for none, 0 to 3 in normal mode, 4 to 10 in hard mode.
     */
    protected byte lastEquip;

    protected byte equippedSlot;

    protected byte lastSlot;

    /**
     * Synthesis tier on tab 2, 0 to 3; tier 3 picks no recipe and moves focus to the item list.
     */
    protected byte craftTier;

    /**
     * On tabs 0 and 1, values 0 to 2 pick an equipment slot and 3 moves focus to the inventory
     * list.
     */
    protected byte subCursor;

    /**
     * Index into craftList of the selected inventory item.
     */
    protected byte itemCursor;

    /**
     * 0 and 1 are the two equipment rows of player.slots and 2 is synthesis; key 42 cycles through
     * them.
     */
    protected byte craftTab;

    /**
     * Set definitions: column 0 is the name and columns 2 to 4 hold the three part item ids. Sets
     * 0 to 5 belong to slot row 0 and sets 6 and 7 to row 1.
     */
    protected Vector setTable;

    /**
     * Record store id of the saved game, -1 until the first save. It is persisted through the
     * settings record.
     */
    int recordId;

    /**
     * Unit tile steps indexed by direction; projectPoint uses dirs4.
     */
    static byte[][] dirs4 = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    static byte[][] dirs8 = {{0, 1}, {-1, 1}, {1, 1}, {1, 0}, {-1, 0}, {-1, -1}, {1, -1}, {0, -1}};

    /**
     * stats[0] counts update ticks and drives animation. stats[1] packs accessStat fields 0 to 3:
     * field 0 is the update mode, 1 the stage passed to scripts, and 2 the current map id.
     * stats[2] packs the two countdown timers, fields 4 and 5. The array is the first part of the
     * game record.
     */
    protected int[] stats;
    /**
     * 1024 script flag bits held in 32 words, written by script command 10.
     */
    private int[] flags;
    /**
     * Event scripts of the current map. scripts[0] is the map's own script run by runEvent, and
     * the row count sets the size of the per-map object table.
     */
    protected int[][] scripts;
    /**
     * One int per cell, indexed [row][col]. Each layer's value sits at the bit shift in
     * mapParams[1] to [5] under the mask in layerMasks: layer 0 is the floor tile, 1 the obstacle,
     * 2 the object sprite and 3 the object script.
     */
    protected int[][] mapData;
    protected int[] layerMasks;
    /**
     * Per-map byte table created on the first visit and handed to every object spawned there.
     * readAiValue reads it, and script commands 3 and 8 write it.
     */
    private byte[][] slotData;
    /**
     * [0] maps obstacle values to tileFrames entries. [1] maps object sprite values and fixed
     * indices to tileFrames entries: 0 for the player, 4 for summonUnit and 33 for dropped items.
     */
    protected byte[][] layerRefs;
    /**
     * Record id of the settings record, normally 1 because it is added to an empty store first.
     */
    int settingsRecordId;
    /**
     * Map drawing area (left, top, right, bottom): the whole screen minus a 32-pixel strip at the
     * bottom. It also sets the size of the back buffers.
     */
    protected short[] viewBounds;
    /**
     * Shared geometry array. [0] and [1] receive the results of isoToScreen, projectPoint and
     * screenToIso when no other array is passed. [2] to [5] are the first and end visible column
     * and row, [6] and [7] the camera offset added to map pixels, [8] and [9] the map size in
     * pixels, and [10] and [11] the map size in cells.
     */
    protected short[] scratchRect;

    /**
     * False while the mode 6 overlay plays its opening frames; true once the player can move
     * between slots.
     */
    private boolean inSelect;

    static String[] sfxFiles = {"/2.wav", "/3.wav", "/4.wav"};

    /**
     * Every Unit spawned for the current map, in row-major cell order, plus any added by
     * summonUnit. saveGame writes their states in this list order.
     */
    protected Vector mapObjects;

    private Player sfxPlayer;

    protected Pet player;

    /**
     * Created on the first playSfx call, one player per sfxFiles entry, and shared by all
     * instances. currentSfx is the last index started.
     */
    static Player[] sfxPlayers;

    private static int currentSfx;

    private Random rng;

    private Image backBufferB;

    /**
     * backBuffer holds the map as last shown; backBufferB is the spare that a scroll draws into
     * before the two are swapped.
     */
    Image backBuffer;

    private static boolean firstRun = true;

    /**
     * Text tables for the map's scripts; scriptTexts[0] goes with scripts[0].
     */
    protected String[][] scriptTexts;

    protected String mapName;

    /**
     * Record store name shared by the settings record and the game record.
     */
    private String saveName = "game";

    /**
     * Thickness in pixels of the edge strips repainted after a scroll, taken from
     * player.stats[14].
     */
    public short stripWidth;

    public short stripHeight;

    /**
     * Creates an Actor from the frames behind layerRefs[1][refIndex] and appends it to effects, so
     * updateEffects advances it and paintLayer draws it. Positions are map pixels.
     */
    protected void addEffect(int x, int y, int type, int dir, int refIndex, int param1, int param2) {
        Actor effect = new Actor(this);
        byte ref = this.layerRefs[1][refIndex];
        int[][] frames = this.game.tileFrames[ref];
        int info = this.game.frameOffsets[ref];
        // Directions that are not a multiple of 4 start 9 pixels higher for every reference except
        // 32: dir 1 at y 100 starts at 91, while dir 4 stays at 100.
        if (dir % 4 != 0 && refIndex != 32) {
            y -= 9;
        }

        // Reference 14 moves 7 pixels right for direction 0 and 7 left for direction 2; other
        // directions leave x alone.
        if (refIndex == 14) {
            if (dir == 0) {
                x += 7;
            } else if (dir == 2) {
                x -= 7;
            }
        }

        effect.init(x, y, frames, info, type, dir, param1, param2);
        this.effects.addElement(effect);
    }

    /**
     * Returns the first effect in list order whose hit area overlaps the box around (x, y) and
     * whose info[4] differs from the source's, or null. With x 50, y 30 and half sizes 4 and 6,
     * the box is 46, 24, 54, 36.
     */
    Actor findEffectAt(int x, int y, int halfWidth, int halfHeight, Actor source, boolean flag) {
        short[] box = {(short) (x - halfWidth), (short) (y - halfHeight), (short) (x + halfWidth), (short) (y + halfHeight)};
        // Cell of the centre point. A negative coordinate maps to -1, because integer division
        // would round a small negative toward cell 0.
        int col = x < 0 ? -1 : x / this.mapParams[10];
        int row = y < 0 ? -1 : y / this.mapParams[11];

        for (int i = 0; i < this.effects.size(); ++i) {
            Actor other = (Actor) this.effects.elementAt(i);
            if (other != source && (other.hitTest(box, col, row) && source.info[4] != other.info[4])) {
                return other;
            }
        }

        return null;
    }

    /**
     * Sets up empty map state, then loads the item, set, class and quest tables, the label lines,
     * the music player and the sound players. The instance starts paused, so update does nothing
     * until loadGame or resetGame runs.
     */
    public GameScreen(GameCanvas game, int slotCount) {
        this.tileSize = new byte[]{24, 24};
        // 127 sets every redraw bit, so the first frame painted refreshes everything.
        this.redrawFlags = 127;
        this.paused = true;
        this.needsRedraw = false;
        this.flags = new int[32];
        this.stats = new int[3];
        this.rng = new Random();
        this.busy = false;
        this.state = 0;
        this.classTable = new Vector<>();
        this.itemNames = new Vector<>();
        this.setTable = new Vector<>();
        this.questTexts = new Vector<>();
        this.screen = -1;
        this.cursor = -1;
        this.inSelect = false;
        this.equippedSlot = -1;
        this.extraLines = null;
        this.unlockFlags = new byte[13];
        this.questIndices = new byte[13];
        this.droppedItems = new Vector<>();
        this.lastEquip = -1;
        this.lastSlot = -1;
        this.stripWidth = 4;
        this.stripHeight = 4;
        this.initialized = true;
        this.fullRedraw = true;
        this.settingsRecordId = 1;
        this.recordId = -1;
        this.game = game;
        this.scratchRect = new short[18];
        this.layerRefs = new byte[2][];
        this.viewBounds = new short[4];
        this.viewBounds[0] = 0;
        this.viewBounds[1] = 0;
        this.viewBounds[2] = GameCanvas.screenWidth;
        // Map drawing, culling and the back buffers all use this area, which stops 32 pixels above
        // the bottom of the screen.
        this.viewBounds[3] = (short) (GameCanvas.screenHeight - 32);
        this.viewport = new short[4];
        this.viewport[0] = 0;
        this.viewport[1] = 0;
        this.viewport[2] = GameCanvas.screenWidth;
        this.viewport[3] = GameCanvas.screenHeight;

        // -1 marks a quest as not yet granted, which keeps it out of the quest list.
        for (int i = 0; i < this.unlockFlags.length; ++i) {
            this.unlockFlags[i] = -1;
        }

        // One table slot per map id; each stays null until that map is first entered.
        this.slotData = new byte[slotCount][];
        this.mapObjects = new Vector<>();
        this.actors = new Vector<>();
        this.effects = new Vector<>();
        this.player = new Pet(this);
        this.game.loadFrameData(2, this.classTable);
        this.game.updateImageRefs(null, 3);
        this.labels = this.game.splitLines(this.game.strings[8]);
        this.game.loadFrameData(0, this.itemNames);
        this.game.loadFrameData(1, this.setTable);
        this.game.loadFrameData(3, this.questTexts);

        // A missing or unplayable music resource leaves bgmPlayer null without stopping
        // construction.
        try {
            this.bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/1.mid"), "audio/midi");
        } catch (Exception e) {
        }

        // This call creates the shared sound players. It runs before loadSettings, so soundOn
        // still has its default value of true here.
        this.playSfx(1, 0);
        this.rng.setSeed(System.currentTimeMillis());
        // Reads soundOn and the two record ids, or writes a fresh settings record when the store
        // is empty.
        this.loadSettings();
    }

    /**
     * Ends the effect whose id is in player.stats[20] by recomputing or rescaling the player
     * values it touched, then clears the id, attrs[8] and effectFrames. It does nothing while the
     * id is -1. runScript calls it before a map switch.
     */
    void applyPendingEffects() {
        if (this.player.stats[20] != -1) {
            switch (this.player.stats[20]) {
                case 0: {
                    // Rescales the cap in attrs[11] and the current value in attrs[15] by 10 /
                    // divisor. With stats[26] = 1 the divisor is 10 + 50 / 10 = 15, so 150 becomes
                    // 100; with stats[26] = 0 it is 10 + 2 = 12, so 120 becomes 100.
                    int divisor = 10 + (25 + 25 * this.player.stats[26]) / 10;
                    this.player.attrs[11] = (short) (this.player.attrs[11] * 10 / divisor);
                    this.player.attrs[15] = (short) (this.player.attrs[15] * 10 / divisor);
                    break;
                }
                case 3:
                    // Same formula update uses for attrs[10]: attrs 4, 5 and 6 of 8, 10 and 12
                    // give 2 + 5 + 3 = 10.
                    this.player.attrs[10] = (short) (this.player.attrs[4] / 4 + this.player.attrs[5] / 2 + this.player.attrs[6] / 4);
                    break;
                case 9:
                    // stats[14] becomes bits 10 to 15 of packedInfo, plus one in hard mode, and
                    // paintMap uses it as the strip width. If those bits hold 5, the result is 5,
                    // or 6 in hard mode.
                    if (this.hardMode) {
                        this.player.stats[14] = (byte) ((this.player.packedInfo >> 10 & 0x3f) + 1);
                        break;
                    }
                    this.player.stats[14] = (byte) (this.player.packedInfo >> 10 & 0x3f);
                    break;
                default:
                    break;
            }

            this.player.stats[20] = -1;
            this.player.attrs[8] = 0;
            this.player.effectFrames = null;
        }
    }

    /**
     * Spawns a unit from layerRefs[1][4] at tile column 6, row 2 and appends it to mapObjects, so
     * it is updated, saved and drawn like any map object. setLevel gets player.stats[5] as its
     * third argument.
     */
    void summonUnit() {
        Unit minion = new Unit(this, 0, 0);
        byte ref = this.layerRefs[1][4];
        int info = this.game.frameOffsets[ref];
        minion.spawn(6, 2, this.game.tileFrames[ref], info, 0, null);
        this.mapObjects.addElement(minion);
        minion.setLevel(0, 10, this.player.stats[5]);
        minion.setAction(0, 0);
    }

    /**
     * Tests whether a box with the given half sizes around (x, y) may stand there, using the cell
     * sizes in mapParams. It returns an overlapping unit from actors, a fresh placeholder Unit
     * when the map edge or terrain blocks the box, or null when the place is free. Unlike
     * findActorNear, it scans the sorted actors list, picks up no items and treats every obstacle
     * as filling its whole cell.
     */
    Unit findActorAt(int x, int y, int halfWidth, int halfHeight, Actor source, boolean flag) {
        // A new object on each call, so it is never equal to any unit in actors.
        Unit blocker = new Unit(this, 0, 0);
        short[] box = {(short) (x - halfWidth), (short) (y - halfHeight), (short) (x + halfWidth), (short) (y + halfHeight)};
        int col = x < 0 ? -1 : x / this.mapParams[10];
        int row = y < 0 ? -1 : y / this.mapParams[11];

        for (int i = 0; i < this.actors.size(); ++i) {
            Unit unit = (Unit) this.actors.elementAt(i);
            if (unit.overlaps(box, col, row)) {
                // When the source's info[4] is 1, only the player can block; otherwise any other
                // visible unit with frames blocks.
                if (source.info[4] == 1) {
                    if (unit == this.player) {
                        return unit;
                    }
                } else if (unit != this.player && unit.frames != null) {
                    return unit;
                }
            }
        }

        // A box that reaches past the left or top edge, or past the map size in scratchRect[8] and
        // [9], counts as blocked.
        if (box[0] >= 0 && box[1] >= 0) {
            if (box[2] <= this.scratchRect[8] && box[3] <= this.scratchRect[9]) {
                // Which two-by-two block of cells is tested depends on the half of its cell the
                // centre falls in. With 24-pixel cells, x 30 is in column 1 at offset 30 - 36 =
                // -6, so columns 0 and 1 are tested; x 40 has offset 4, so columns 1 and 2 are
                // tested.
                byte halfTileW = (byte) (this.mapParams[10] >> 1);
                byte halfTileH = (byte) (this.mapParams[11] >> 1);
                int offsetX = x - (col * this.mapParams[10] + halfTileW);
                int offsetY = y - (row * this.mapParams[11] + halfTileH);
                int startCol = -1;
                int startRow = -1;
                int cellX = (col - 1) * this.mapParams[10];
                int cellY = (row - 1) * this.mapParams[11];
                if (offsetX > 0) {
                    startCol++;
                    cellX += this.mapParams[10];
                }

                if (offsetY > 0) {
                    startRow++;
                    cellY += this.mapParams[11];
                }

                byte[][] corners = {{0, 0}, {halfTileW, 0}, {halfTileW, halfTileH}, {0, halfTileH}};

                for (int dy = 0; dy < 2; ++dy) {
                    for (int dx = 0; dx < 2; ++dx) {
                        int cx = col + startCol + dx;
                        if (cx >= 0 && cx < this.scratchRect[10]) {
                            int cy = row + startRow + dy;
                            if (cy >= 0 && cy < this.scratchRect[11]) {
                                // Here any nonzero obstacle value blocks the whole cell.
                                int obstacle = this.mapData[cy][cx] >> this.mapParams[2] & this.layerMasks[1];
                                short[] cell = {(short) (cellX + dx * this.mapParams[10]), (short) cellY, 0, 0};
                                cell[2] = (short) (cell[0] + this.mapParams[10]);
                                cell[3] = (short) (cell[1] + this.mapParams[11]);
                                if (GameCanvas.intersectRect(box, cell)) {
                                    if (obstacle > 0) {
                                        return blocker;
                                    }

                                    // Floor value 0 (tile below 2) counts as no floor and blocks;
                                    // a collision entry of 15 blocks the whole cell.
                                    int tile = (this.mapData[cy][cx] >> this.mapParams[1] & this.layerMasks[0]) * 2;
                                    if (tile < 2) {
                                        return blocker;
                                    }

                                    if (this.tileFlags[tile - 1] == 15) {
                                        return blocker;
                                    }

                                    if (this.tileFlags[tile - 1] != 0) {
                                        // each low bit blocks one quarter of the tile
                                        for (int part = 0; part < 4; ++part) {
                                            if ((this.tileFlags[tile - 1] >> part & 1) != 0) {
                                                // Each blocked quarter is inset by 2 pixels on every
                                                // side, so a box that only grazes it still passes.
                                                // With 24-pixel cells, a quarter blocks 8 by 8
                                                // pixels inside its 12 by 12 area.
                                                short[] quarter = {(short) (cellX + dx * this.mapParams[10] + corners[part][0] + 2),
                                                        (short) (cellY + corners[part][1] + 2), 0, 0};
                                                quarter[2] = (short) (quarter[0] + halfTileW - 4);
                                                quarter[3] = (short) (quarter[1] + halfTileH - 4);
                                                if (GameCanvas.intersectRect(box, quarter)) {
                                                    return blocker;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Next row of cells; cellX is not advanced here because each column's x is
                    // added from dx.
                    cellY += this.mapParams[11];
                }

                // Every tested cell was open.
                return null;
            }

            return blocker;
        }

        return blocker;
    }

    /**
     * Flips soundOn. Turning sound off stops the music and every sound player. Turning it on
     * restarts the music only on maps 0, 2 and 8, the same rule loadGame and map switches use.
     */
    void toggleMusic() {
        this.soundOn = !this.soundOn;
        if (!this.soundOn) {
            // playBgm only acts while sound is on
            this.soundOn = true;
            this.playBgm(-1);

            for (int i = 0; i < sfxPlayers.length; i++) {
                try {
                    sfxPlayers[i].stop();
                } catch (Exception e) {
                }
            }

            this.soundOn = false;
            this.game.resetInput();
            return;
        }

        switch (this.accessStat(2, 0, false)) {
            case 0:
            case 2:
            case 8:
                this.playBgm(1);
                break;
            default:
                this.playBgm(-1);
                break;
        }

        this.game.resetInput();
    }

    void idleTick(int value) {
    }

    /**
     * Draws the page chosen by screen, or the map when screen is not 0 to 7. Each menu page is
     * drawn in full and then sets screen to -1 and redrawFlags to 0, so it is drawn again only
     * when update asks again. Nothing is drawn while busy is set.
     */
    void paint(Graphics graphics) {
        if (this.busy) {
            return;
        }

        switch (this.screen) {
            case 0: {
                graphics.setColor(4802889);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.drawVectorFrame(graphics, this.game.statusLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
                // The highlight frame is statIndex + 1, since frame 0 is the page background.
                this.game.drawVectorFrame(graphics, this.game.statusLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.statIndex + 1, -1);
                byte ref = this.layerRefs[1][0];
                int[][] frames = this.game.tileFrames[ref];
                // Portrait from frames[4], or frames[36] in hard mode, animated by the tick
                // counter divided by 3.
                if (!this.hardMode) {
                    this.game.drawTileSprites(graphics, frames[4], 45, 55, this.stats[0] / 3, -1, this.viewport);
                } else {
                    this.game.drawTileSprites(graphics, frames[36], 45, 55, this.stats[0] / 3, -1, this.viewport);
                }
                GameCanvas.drawShadowedText(this.labels[0], 85, 24, graphics, 15447552, 0);
                this.game.drawNumber(graphics, 127, 26, "" + this.player.stats[5], false, this.viewport, false);
                GameCanvas.drawShadowedText(this.labels[1], 85, 48, graphics, 15447552, 0);
                graphics.setColor(0);
                graphics.drawRect(81, 63, 74, 6);
                graphics.setColor(16777215);
                // Bar width is 72 pixels at full: 30 of 120 gives 72 * 30 / 120 = 18.
                // experience[2] must not be 0.
                graphics.fillRect(82, 64, 72 * this.player.experience[0] / this.player.experience[2], 4);
                GameCanvas.drawShadowedText(this.labels[2], 24, 83, graphics, 15447552, 0);
                // Numbers are right aligned by subtracting 7 pixels per digit from a fixed right
                // edge: 1234 points start at 150 - 28 = 122.
                this.game.drawNumber(graphics, 150 - ("" + this.player.points[0]).length() * 7, 85, "" + this.player.points[0], false, this.viewport, false);
                // The left column lists attrs 4 to 7 and the right column attrs 9 to 12, each
                // beside its label.
                for (int i = 0; i < 4; i++) {
                    GameCanvas.drawShadowedText(this.labels[i + 3], 23, 116 + i * 17, graphics, 15447552, 0);
                    GameCanvas.drawShadowedText(this.labels[i + 7], 105, 116 + i * 17, graphics, 15447552, 0);
                    this.game.drawNumber(graphics, 70 - ("" + this.player.attrs[4 + i]).length() * 7, 118 + i * 17,
                            "" + this.player.attrs[4 + i], false, this.viewport, false);
                    this.game.drawNumber(graphics, 155 - ("" + this.player.attrs[9 + i]).length() * 7, 118 + i * 17,
                            "" + this.player.attrs[9 + i], false, this.viewport, false);
                }
                this.screen = -1;
                this.redrawFlags = 0;
                return;
            }
            case 1: {
                graphics.setColor(4802889);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.drawVectorFrame(graphics, this.game.menuLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
                this.game.drawVectorFrame(graphics, this.game.gameLayers, this.cursorX, this.cursorY, 22, -1);
                // Icon i goes with bit i - 1 of attrs[14] and with the three skillLevels bits
                // starting at (i - 1) * 3. update writes both using the same pairing.
                for (int i = 1; i < 12; i++) {
                    // The description shown belongs to the selected node, taken from labels 31 to
                    // 41.
                    if (this.menuCursor == i - 1) {
                        GameCanvas.drawShadowedText(this.labels[31 + this.menuCursor], 25, 180, graphics, 15447552, 0);
                    }
                    if ((this.player.attrs[14] >> (i - 1) & 1) == 1) {
                        this.game.drawVectorFrame(graphics, this.game.menuLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, i, 0);
                        this.game.drawVectorFrame(graphics, this.game.menuLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, i, 2);
                        // A group fills from its low bit up, so 0, 1, 3 and 7 mean levels 0 to 3,
                        // and any other pattern shows 0. Icon 4 reads bits 9 to 11: skillLevels
                        // 0x600 gives 3 there, which is level 2.
                        int bits = this.player.skillLevels >>> (i - 1) * 3 & 7;
                        int level = 0;
                        switch (bits) {
                            case 0:
                                level = 0;
                                break;
                            case 1:
                                level = 1;
                                break;
                            case 3:
                                level = 2;
                                break;
                            case 7:
                                level = 3;
                                break;
                            default:
                                break;
                        }
                        short[] bounds = {0, 0, 0, 0};
                        int[] frame = (int[]) this.game.menuLayers.elementAt(1);
                        // The level digit is placed relative to the bounds of icon i, taken from
                        // menu layer frame 1.
                        this.game.collectBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frame[i], bounds, 0);
                        this.game.drawNumber(graphics, bounds[0] + 23, bounds[1] + 22, "" + level, false, this.viewport, true);
                    } else {
                        this.game.drawVectorFrame(graphics, this.game.menuLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, i, 3);
                        this.game.drawVectorFrame(graphics, this.game.menuLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, i, 1);
                    }
                }
                // Unspent points from points[1], right aligned.
                this.game.drawNumber(graphics, 148 - ("" + this.player.points[1]).length() * 7, 181, "" + this.player.points[1], false, this.viewport, false);
                this.screen = -1;
                this.redrawFlags = 0;
                return;
            }
            // Equipment and synthesis page. craftTab chooses which upper half is drawn; the
            // inventory strip below is shared by all tabs.
            case 2: {
                graphics.setColor(4802889);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.drawVectorFrame(graphics, this.game.banners, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.craftTab, -1);
                switch (this.craftTab) {
                    case 0:
                    case 1: {
                        // Slot highlight frames 3 to 5; none while focus is on the list.
                        if (this.subCursor != 3) {
                            this.game.drawVectorFrame(graphics, this.game.banners, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.subCursor + 3, -1);
                        }
                        int described = 0;
                        for (int i = 0; i < 4; i++) {
                            // When the list is focused on an item above 13, its fixed description
                            // replaces the four stat rows once. The percentages shown match what
                            // update applies when that item is used.
                            if (this.craftList.length != 0 && this.craftList[this.itemCursor][0] > 13 && described == 0 && this.subCursor == 3) {
                                described = 1;
                                switch (this.craftList[this.itemCursor][0]) {
                                    case 14:
                                        GameCanvas.drawShadowedText("\u4f53\u529b\u5242", 102, 24, graphics, 15447552, 0);
                                        GameCanvas.drawShadowedText(this.labels[9] + "+", 94, 50, graphics, 15447552, 0);
                                        GameCanvas.drawShadowedText("60%", 124, 51, graphics, 15447552, 0);
                                        break;
                                    case 15:
                                        GameCanvas.drawShadowedText("\u9b54\u6cd5\u5242", 102, 24, graphics, 15447552, 0);
                                        GameCanvas.drawShadowedText(this.labels[10] + "+", 94, 50, graphics, 15447552, 0);
                                        GameCanvas.drawShadowedText("65%", 124, 51, graphics, 15447552, 0);
                                        break;
                                    case 16:
                                        GameCanvas.drawShadowedText("\u743c\u6d46", 109, 24, graphics, 15447552, 0);
                                        GameCanvas.drawShadowedText(this.labels[9] + "+", 94, 50, graphics, 15447552, 0);
                                        GameCanvas.drawShadowedText("70%", 124, 51, graphics, 15447552, 0);
                                        GameCanvas.drawShadowedText(this.labels[10] + "+", 94, 67, graphics, 15447552, 0);
                                        GameCanvas.drawShadowedText("75%", 124, 68, graphics, 15447552, 0);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (described == 0) {
                                GameCanvas.drawShadowedText(this.labels[i + 3], 93, 20 + i * 18, graphics, 15447552, 0);
                                GameCanvas.drawShadowedText("+", 123, 20 + i * 18, graphics, 15447552, 0);
                            }
                            // With a slot selected, each row shows the bonus of that slot's item
                            // from itemNames columns 2 to 5.
                            if (this.subCursor != 3 && this.player.slots[this.craftTab][this.subCursor] != -1) {
                                this.game.drawNumber(graphics, 133, 22 + i * 18,
                                        "" + this.game.menuItemValue(this.itemNames, this.player.slots[this.craftTab][this.subCursor], 2 + i, 0, null, false),
                                        false, this.viewport, false);
                            }
                        }
                        // Icons of the three slots in this row; -1 marks an empty slot.
                        for (int i = 0; i < 3; i++) {
                            if (this.player.slots[this.craftTab][i] != -1) {
                                this.game.drawVectorFrame(graphics, this.game.banners, 62, 41 + i * 17, this.player.slots[this.craftTab][i] + 9, -1);
                            }
                        }
                        GameCanvas.drawShadowedText(this.labels[23], 28, 137, graphics, 8026746, 0);
                        String[] effectLines = null;
                        switch (this.craftTab) {
                            case 0:
                                // A set recorded in setBonuses names the two bonus lines after
                                // that set's name column in setTable.
                                if (this.player.setBonuses[0] != -1) {
                                    effectLines = new String[2];
                                    String[] name = {""};
                                    this.game.menuItemValue(this.setTable, this.player.setBonuses[0], 0, 0, name, false);
                                    effectLines[0] = name[0] + this.labels[11];
                                    effectLines[1] = name[0] + "\u6548\u679c";
                                    break;
                                }
                                effectLines = null;
                                break;
                            case 1:
                                if (this.player.setBonuses[1] != -1) {
                                    effectLines = new String[2];
                                    String[] name = {""};
                                    this.game.menuItemValue(this.setTable, this.player.setBonuses[1], 0, 0, name, false);
                                    effectLines[0] = name[0] + "\u4e4b\u7532";
                                    effectLines[1] = name[0] + "\u6548\u679c";
                                    break;
                                }
                                effectLines = null;
                                break;
                            default:
                                break;
                        }
                        if (effectLines != null) {
                            for (int i = 0; i < effectLines.length; i++) {
                                if (i > 2) {
                                    GameCanvas.drawShadowedText(effectLines[i], 96, 154 + i * 16, graphics, 15447552, 0);
                                } else {
                                    GameCanvas.drawShadowedText(effectLines[i], 28, 154 + i * 16, graphics, 15447552, 0);
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Tier highlight frames 6 to 8; tier 3 has none.
                        if (this.craftTier != 3) {
                            this.game.drawVectorFrame(graphics, this.game.banners, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.craftTier + 6, -1);
                        }
                        GameCanvas.drawShadowedText("\u521d\u7ea7\u5408\u6210", 96, 23, graphics, 15447552, 0);
                        GameCanvas.drawShadowedText("\u4e2d\u7ea7\u5408\u6210", 96, 47, graphics, 15447552, 0);
                        GameCanvas.drawShadowedText("\u9ad8\u7ea7\u5408\u6210", 96, 71, graphics, 15447552, 0);
                        for (int i = 0; i < this.extraLines.length; i++) {
                            GameCanvas.drawShadowedText(this.extraLines[i], 28, 143 + i * 20, graphics, 15447552, 0);
                        }
                        // Up to three reward icons, spaced more tightly as their number grows.
                        if (this.rewardIds != null) {
                            switch (this.rewardIds.length) {
                                case 1:
                                    this.game.drawVectorFrame(graphics, this.game.banners, 50, 53, this.rewardIds[0] + 9, -1);
                                    break;
                                case 2:
                                    for (int i = 0; i < 2; i++) {
                                        this.game.drawVectorFrame(graphics, this.game.banners, 40 + i * 24, 55, this.rewardIds[i] + 9, -1);
                                    }
                                    break;
                                case 3:
                                    for (int i = 0; i < 3; i++) {
                                        this.game.drawVectorFrame(graphics, this.game.banners, 35 + i * 16, 55, this.rewardIds[i] + 9, -1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // First visible inventory item. itemCursor 9 with scrollOffset 0 gives 3, so items
                // 3 to 9 are shown with the cursor in the last cell. With itemCursor at 6 or less
                // and no offset, the list starts at 0.
                int first = 0;
                if (this.itemCursor > 6 || this.scrollOffset != 0) {
                    first = this.itemCursor - 6 + this.scrollOffset;
                    if (first < 0) {
                        first = 0;
                    }
                }
                // Fewer than seven cells are filled when the list runs out: 4 items starting at 0
                // fill 4 cells.
                int visible = 7;
                if (first + 7 > this.craftList.length) {
                    visible = this.craftList.length - first;
                }
                for (int i = first; i < first + visible; i++) {
                    // listCursor, not itemCursor, picks the highlighted cell, so the two must stay
                    // consistent with first; update moves them together.
                    if (this.listCursor == i - first && this.subCursor == 3) {
                        graphics.setColor(15447552);
                        graphics.fillRect(30 + (i - first) * 17, 108, 16, 16);
                    }
                    if (i - first < this.craftList.length) {
                        this.game.drawVectorFrame(graphics, this.game.banners, 38 + (i - first) * 17, 115, this.craftList[first + i - first][0] + 9, -1);
                        this.game.drawNumber(graphics, 41 + (i - first) * 17, 118, "" + this.craftList[first + i - first][1], false, this.viewport, true);
                    }
                    graphics.setColor(7690269);
                    graphics.drawRect(29 + (i - first) * 17, 107, 17, 17);
                }
                // On tab 2 the focused item's name is shown in place of stat rows.
                if (this.subCursor == 3 && this.craftTab == 2 && this.craftList.length != 0) {
                    String[] name = {""};
                    this.game.menuItemValue(this.itemNames, this.craftList[this.itemCursor][0], 0, 0, name, false);
                    GameCanvas.drawShadowedText(name[0], 32, 78, graphics, 15447552, 0);
                }
                if (this.subCursor == 3 && this.craftTab != 2) {
                    for (int i = 0; i < 4; i++) {
                        if (this.craftList.length != 0 && this.craftList[this.itemCursor][0] < 14) {
                            this.game.drawNumber(graphics, 133, 22 + i * 18,
                                    "" + this.game.menuItemValue(this.itemNames, this.craftList[this.itemCursor][0], 2 + i, 0, null, false),
                                    false, this.viewport, false);
                        }
                    }
                }
                // The arrow frames move 0 to 2 pixels outward in a cycle of 6 ticks.
                int bounce = this.stats[0] / 2 % 3;
                this.game.drawVectorFrame(graphics, this.game.uiFrames, 30 - bounce, 115, 2, 0);
                this.game.drawVectorFrame(graphics, this.game.uiFrames, 147 + bounce, 115, 2, 1);
                GameCanvas.drawShadowedText("\u6309*\u952e\u5207\u6362", GameCanvas.screenWidth / 2 - 30, GameCanvas.screenHeight - 20, graphics, 8026746, 0);
                this.screen = -1;
                this.redrawFlags = 0;
                return;
            }
            // Quest page listing questIndices, with the selected entry highlighted and an optional
            // description box.
            case 3: {
                graphics.setColor(4802889);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.drawVectorFrame(graphics, this.game.hintLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
                GameCanvas.drawShadowedText(this.labels[24], 63, 19, graphics, 15447552, 0);
                // Eight quests per page: detailIndex 0 to 7 shows the first page, and 8 or more
                // shows entries 8 to 12. line counts drawn rows, so both pages start at the top.
                int line = 0;
                int first = 0;
                int last = 8;
                if (this.detailIndex > 7) {
                    first = 8;
                    if (first + last > this.unlockFlags.length) {
                        last = this.unlockFlags.length;
                    }
                }
                for (int i = first; i < last && i < this.questIndices.length; i++) {
                    String[] name = {""};
                    this.game.menuItemValue(this.questTexts, this.questIndices[i], 0, 0, name, false);
                    // State 2 entries use one colour and other states another, but the selected
                    // entry always uses the highlight colour.
                    if (this.unlockFlags[this.questIndices[i]] == 2) {
                        if (i == this.detailIndex) {
                            GameCanvas.drawShadowedText("+" + name[0], 27, 51 + line * 18, graphics, 15447552, 0);
                        } else {
                            GameCanvas.drawShadowedText("+" + name[0], 27, 51 + line * 18, graphics, 8026746, 0);
                        }
                    } else if (i == this.detailIndex) {
                        GameCanvas.drawShadowedText("+" + name[0], 27, 51 + line * 18, graphics, 15447552, 0);
                    } else {
                        GameCanvas.drawShadowedText("+" + name[0], 27, 51 + line * 18, graphics, 16220416, 0);
                    }
                    line++;
                }
                // The description is column 1 of questTexts, wrapped to 120 pixels.
                if (this.showDetail && this.questIndices.length > 0) {
                    this.game.drawVectorFrame(graphics, this.game.hintLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, -1);
                    String[] description = {""};
                    this.game.menuItemValue(this.questTexts, this.questIndices[this.detailIndex], 1, 0, description, false);
                    String[] wrapped = this.game.wrapText(description[0], 120);
                    for (int i = 0; i < wrapped.length; i++) {
                        GameCanvas.drawShadowedText(wrapped[i], 30, 80 + 18 * i, graphics, 15447552, 0);
                    }
                }
                this.screen = -1;
                this.redrawFlags = 0;
                return;
            }
            // Settings page; frame menuOption of the settings layers highlights the current
            // option.
            case 4: {
                graphics.setColor(4802889);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.drawVectorFrame(graphics, this.game.settingsLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.menuOption, -1);
                for (int i = 0; i < 5; i++) {
                    GameCanvas.drawShadowedText(this.labels[26 + i], 64, 26 + i * 30, graphics, 15447552, 0);
                    // Option 2 is drawn a second time at its own y (26 + 2 * 30 = 86) with the
                    // sound state appended.
                    if (i == 2) {
                        String onOff = "\u5173";
                        if (this.soundOn) {
                            onOff = "\u5f00";
                        }
                        GameCanvas.drawShadowedText(this.labels[26 + i] + onOff, 64, 86, graphics, 15447552, 0);
                    }
                }
                this.screen = -1;
                this.redrawFlags = 0;
                return;
            }
            // Normal skill slot overlay over a dimmed map. While it opens, cursor is the animation
            // frame; once selecting, frame cursor + 4 marks the slot, and frames 8 to 11 show
            // slots 0 to 3 as learned or not.
            case 5:
                this.paintDimmedScene(graphics);
                if (this.inSelect) {
                    this.game.drawVectorFrame(graphics, this.game.skillSlotLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.cursor + 4, -1);
                    for (int i = 0; i < 4; i++) {
                        if ((this.player.attrs[14] >> i & 1) == 1) {
                            this.game.drawVectorFrame(graphics, this.game.skillSlotLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 8 + i, 1);
                        } else {
                            this.game.drawVectorFrame(graphics, this.game.skillSlotLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 8 + i, 0);
                        }
                    }
                } else {
                    this.game.drawVectorFrame(graphics, this.game.skillSlotLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.cursor, -1);
                }
                this.screen = -1;
                this.redrawFlags = 0;
                return;
            // Hard-mode overlay for slots 4 to 10: frame cursor + 6 marks the slot, and frames 13
            // to 19 show the learned state from bits 4 to 10 of attrs[14].
            case 6:
                this.paintDimmedScene(graphics);
                if (this.inSelect) {
                    this.game.drawVectorFrame(graphics, this.game.hardSkillSlotLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.cursor + 6, -1);
                    for (int i = 4; i < 11; i++) {
                        if ((this.player.attrs[14] >> i & 1) == 1) {
                            this.game.drawVectorFrame(graphics, this.game.hardSkillSlotLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 9 + i, 1);
                        } else {
                            this.game.drawVectorFrame(graphics, this.game.hardSkillSlotLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 9 + i, 0);
                        }
                    }
                } else {
                    this.game.drawVectorFrame(graphics, this.game.hardSkillSlotLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.cursor, -1);
                }
                this.screen = -1;
                this.redrawFlags = 0;
                return;
            // Shop page with buy and sell rows; shopMode chooses which row has the cursor.
            case 7: {
                graphics.setColor(4802889);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.game.drawVectorFrame(graphics, this.game.shopLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
                GameCanvas.drawShadowedText("\u5546\u5e97", 75, 16, graphics, 15447552, 0);
                GameCanvas.drawShadowedText("\u4e70\u8fdb", 21, 48, graphics, 15447552, 0);
                GameCanvas.drawShadowedText("\u5356\u51fa", 21, 106, graphics, 15447552, 0);
                int first = 0;
                // Buy mode shows the price of item 14 + shopCursor from itemNames column 6 and
                // highlights its cell. Sell mode shows the focused inventory item's price and
                // shifts the list window the same way the equipment page does.
                switch (this.shopMode) {
                    case 0:
                        this.game.drawNumber(graphics, 54, 50,
                                "" + this.game.menuItemValue(this.itemNames, 14 + this.shopCursor, 6, 0, null, false), false, this.viewport, false);
                        for (int i = 0; i < 3; i++) {
                            if (this.shopCursor == i) {
                                graphics.setColor(15447552);
                                graphics.fillRect(65 + i * 17, 73, 16, 16);
                                break;
                            }
                        }
                        break;
                    case 1:
                        if (this.craftList.length != 0) {
                            this.game.drawNumber(graphics, 54, 110,
                                    "" + this.game.menuItemValue(this.itemNames, this.craftList[this.shopCursor][0], 6, 0, null, false), false, this.viewport, false);
                        }
                        if (this.shopCursor <= 6 && this.scrollOffset == 0) {
                            break;
                        }
                        first = this.shopCursor - 6 + this.scrollOffset;
                        if (first < 0) {
                            first = 0;
                        }
                        break;
                    default:
                        break;
                }
                // The three buyable items are always drawn, as banner frames 23 to 25.
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(7690269);
                    graphics.drawRect(64 + i * 17, 72, 17, 17);
                    this.game.drawVectorFrame(graphics, this.game.banners, 73 + i * 17, 80, 23 + i, -1);
                }
                for (int i = first; i < first + 7; i++) {
                    if (this.listCursor == i - first && this.shopMode == 1) {
                        graphics.setColor(15447552);
                        graphics.fillRect(30 + (i - first) * 17, 131, 16, 16);
                    }
                    graphics.setColor(7690269);
                    graphics.drawRect(29 + (i - first) * 17, 130, 17, 17);
                    if (this.craftList.length != 0 && i - first < this.craftList.length) {
                        this.game.drawVectorFrame(graphics, this.game.banners, 38 + (i - first) * 17, 138, this.craftList[first + i - first][0] + 9, -1);
                        this.game.drawNumber(graphics, 41 + (i - first) * 17, 142, "" + this.craftList[first + i - first][1], false, this.viewport, true);
                    }
                }
                int bounce = this.stats[0] / 2 % 3;
                this.game.drawVectorFrame(graphics, this.game.uiFrames, 28 - bounce, 139, 2, 0);
                this.game.drawVectorFrame(graphics, this.game.uiFrames, 148 + bounce, 139, 2, 1);
                // Money, right aligned at x 150.
                this.game.drawNumber(graphics, 150 - ("" + this.player.money).length() * 7, 175, "" + this.player.money, false, this.viewport, true);
                this.screen = -1;
                this.redrawFlags = 0;
                return;
            }
            // Map view. Bit 1 or 2 redraws the map, dropped items, actors and frames 0 to 2; bit
            // 4, or any dropped item, redraws the status frames and experience bar.
            default: {
                boolean itemsDrawn = false;
                if ((this.redrawFlags & 3) != 0) {
                    this.paintMap(graphics);
                    for (int i = 0; i < this.droppedItems.size(); i++) {
                        itemsDrawn = true;
                        short[] item = (short[]) this.droppedItems.elementAt(i);
                        // Dropped items are stored in map pixels, so the camera offset in
                        // scratchRect[6] and [7] is added.
                        this.game.drawTileSprites(graphics, this.game.tileFrames[this.layerRefs[1][33]][item[0]], item[1] + this.scratchRect[6],
                                item[2] + this.scratchRect[7], this.stats[0] / 3, -1, this.viewport);
                    }
                    this.paintLayer(graphics);
                    this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
                    this.drawingCursor = true;
                    this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, -1);
                    this.drawingCursor = false;
                    this.drawingSelected = true;
                    this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, -1);
                    this.drawingSelected = false;
                }
                if ((this.redrawFlags & 4) != 0 || itemsDrawn) {
                    this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3, -1);
                    // Frames 4 to 14 mark the equipped skill slot.
                    if (this.equippedSlot != -1) {
                        this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 4 + this.equippedSlot, 1);
                    }
                    if (this.pointsAvailable) {
                        this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 18, -1);
                    }
                    if (!this.hardMode) {
                        this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 20, -1);
                    } else {
                        this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 21, -1);
                    }
                    // Frames 15 to 17 appear while counters 14, 15 and 16 are above 0.
                    for (int i = 0; i < 3; i++) {
                        if (this.player.counters[14 + i] > 0) {
                            this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 15 + i, -1);
                        }
                    }
                    graphics.setColor(15593144);
                    // 68-pixel experience bar, using the same ratio as the stats page.
                    graphics.fillRect(79, 181, 68 * this.player.experience[0] / this.player.experience[2], 2);
                }
                this.redrawFlags = 0;
                return;
            }
        }
    }

    /**
     * Draws the map and actors, darkens the map area with a translucent polygon, then draws frames
     * 0 to 3 on top; the skill slot overlays are drawn over this.
     */
    void paintDimmedScene(Graphics graphics) {
        this.paintMap(graphics);
        this.paintLayer(graphics);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int[] xs = new int[4];
        xs[0] = 0;
        xs[1] = GameCanvas.screenWidth;
        xs[2] = GameCanvas.screenWidth;
        xs[3] = 0;
        // translucent dark overlay (ARGB 0x42000000)
        directGraphics.fillPolygon(xs, 0, new int[]{0, 0, this.viewBounds[3], this.viewBounds[3]}, 0, 4, 1107296256);
        this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
        this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, -1);
        this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2, -1);
        this.game.drawVectorFrame(graphics, this.game.gameLayers, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3, -1);
    }

    /**
     * Keeps the visible map in backBuffer and copies it to the screen. The first call after
     * mapCached is cleared renders every tile. Later calls shift the cached image by the camera
     * movement, repaint only the uncovered edge, and swap the two buffers.
     */
    public void paintMap(Graphics graphics) {
        // A new strip size from player.stats[14] takes effect through fullRedraw just below.
        if (this.player.stats[14] != this.stripWidth) {
            this.stripWidth = this.player.stats[14];
            this.stripHeight = this.player.stats[14];
            this.fullRedraw = true;
        }

        // The buffers are created once, at the size of viewBounds, and reused for every map.
        if (this.backBuffer == null || this.backBufferB == null) {
            short width = (short) (this.viewBounds[2] - this.viewBounds[0]);
            short height = (short) (this.viewBounds[3] - this.viewBounds[1]);
            this.backBuffer = Image.createImage(width, height);
            this.backBufferB = Image.createImage(width, height);
            this.fullRect = new short[]{0, 0, width, height};
            this.topStrip = new short[]{0, 0, width, this.stripHeight};
            this.bottomStrip = new short[]{0, (short) (height - this.stripHeight), width, height};
            this.leftStrip = new short[]{0, 0, this.stripWidth, height};
            this.rightStrip = new short[]{(short) (width - this.stripWidth), 0, width, height};
        }

        if (this.fullRedraw) {
            short width = (short) (this.viewBounds[2] - this.viewBounds[0]);
            short height = (short) (this.viewBounds[3] - this.viewBounds[1]);
            this.fullRect = new short[]{0, 0, width, height};
            this.topStrip = new short[]{0, 0, width, this.stripHeight};
            this.bottomStrip = new short[]{0, (short) (height - this.stripHeight), width, height};
            this.leftStrip = new short[]{0, 0, this.stripWidth, height};
            this.rightStrip = new short[]{(short) (width - this.stripWidth), 0, width, height};
            this.fullRedraw = false;
        }

        int offsetX = -this.scratchRect[6];
        int offsetY = -this.scratchRect[7];
        int cols = this.scratchRect[4] - this.scratchRect[2];
        int rows = this.scratchRect[5] - this.scratchRect[3];
        // Rebuild: one tile image per tile id, both buffers cleared to black, then a full paint of
        // the visible columns and rows.
        if (!this.mapCached) {
            this.tileImages = new Image[this.tileFlags.length / 2];

            for (int i = 0; i < this.tileImages.length; ++i) {
                this.tileImages[i] = Image.createImage(this.tileSize[0], this.tileSize[1]);
                Graphics tileGraphics = this.tileImages[i].getGraphics();
                this.game.drawSpriteFrame(tileGraphics, this.tileFlags[i * 2], this.tileSize[0] / 2, this.tileSize[1] / 2, null, 0);
            }

            this.lastOffsetX = offsetX;
            this.lastOffsetY = offsetY;
            Graphics spareGraphics = this.backBufferB.getGraphics();
            spareGraphics.setColor(0);
            spareGraphics.fillRect(0, 0, this.backBufferB.getWidth(), this.backBufferB.getHeight());
            Graphics frontGraphics = this.backBuffer.getGraphics();
            frontGraphics.setColor(0);
            frontGraphics.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
            this.paintTiles(frontGraphics, 0, 0, cols, rows, this.fullRect);
            this.mapCached = true;
        } else if (this.lastOffsetX != offsetX || this.lastOffsetY != offsetY) {
            // scroll the cached map and repaint only the uncovered edges
            int dx = offsetX - this.lastOffsetX;
            int dy = offsetY - this.lastOffsetY;
            // Two cells' worth of columns or rows along the exposed edge are repainted, limited by
            // the strip clip, so a single step should move the camera no further than the strip.
            int stripCols = 2;
            int stripRows = 2;
            this.lastOffsetX = offsetX;
            this.lastOffsetY = offsetY;
            Graphics spareGraphics = this.backBufferB.getGraphics();
            // The image is drawn at minus the delta, so content moves opposite to the offset change.
            spareGraphics.drawImage(this.backBuffer, -dx, -dy, Graphics.TOP | Graphics.LEFT);
            // A negative dx exposes the left edge and a positive one the right; both axes can be
            // repainted in the same call.
            if (dx < 0) {
                this.paintTiles(spareGraphics, 0, 0, stripCols, rows, this.leftStrip);
            } else if (dx > 0) {
                this.paintTiles(spareGraphics, cols - stripCols, 0, stripCols, rows, this.rightStrip);
            }

            if (dy < 0) {
                this.paintTiles(spareGraphics, 0, 0, cols, stripRows, this.topStrip);
            } else if (dy > 0) {
                this.paintTiles(spareGraphics, 0, rows - stripRows, cols, stripRows, this.bottomStrip);
            }

            // The spare now holds the current view, so the two buffers trade roles.
            Image previous = this.backBuffer;
            this.backBuffer = this.backBufferB;
            this.backBufferB = previous;
        }

        graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws obstacles, effects and actors cell by cell, with rows ascending and columns descending
     * to match the isoToScreen layout. Effects and actors are taken from their lists as the walk
     * reaches their cell, so they are drawn in step with the obstacles.
     */
    private void paintLayer(Graphics graphics) {
        if (this.mapData == null) {
            return;
        }

        // Screen position of the top-right visible cell, written into scratchRect[0] and [1]; the
        // camera offset is added next.
        this.isoToScreen(this.scratchRect[4] - 1, this.scratchRect[3], this.scratchRect);
        int rowX = this.scratchRect[0] + this.scratchRect[6];
        int rowY = this.scratchRect[1] + this.scratchRect[7];
        int actorIndex = 0;
        int halfW = this.mapParams[10] >> 1;
        int halfH = this.mapParams[11] >> 1;
        int effectIndex = 0;
        // The walk goes past the visible range by up to two extra rows, one extra column on the
        // right and one on the left, when the map has them.
        int extraRows = this.mapData.length - this.scratchRect[5];
        int extraCols = this.mapData[0].length - this.scratchRect[4];
        short leftMargin = this.scratchRect[2];
        if (extraCols > 0) {
            extraCols = 1;
            // Starting one column further right adds 24 pixels to the first x.
            rowX += 24;
        }

        if (leftMargin > 0) {
            leftMargin = 1;
        }

        if (extraRows > 2) {
            extraRows = 2;
        }

        for (int row = this.scratchRect[3]; row < this.scratchRect[5] + extraRows; ++row) {
            int x = rowX;
            int y = rowY;

            for (int col = this.scratchRect[4] - 1 + extraCols; col >= this.scratchRect[2] - leftMargin; --col) {
                boolean drawActors = false;
                boolean drawEffects = false;
                // Layouts below 2 draw every cell; other layouts skip cells whose half-cell box
                // lies outside viewBounds. A skipped cell still advances the effect and actor
                // cursors, so items at that cell are passed over without being drawn.
                if (this.mapParams[0] < 2 || x + halfW > this.viewBounds[0] && y + halfH > this.viewBounds[1] && x - halfW < this.viewBounds[2] && y - halfH < this.viewBounds[3]) {
                    drawActors = true;
                    drawEffects = true;
                    int obstacle = this.mapData[row][col] >> this.mapParams[2] & this.layerMasks[1];
                    if (obstacle > 0) {
                        this.game.drawTileSprites(graphics, this.game.tileFrames[this.layerRefs[0][obstacle - 1]][0], x, y, this.stats[0], -1, this.viewBounds);
                    }
                }

                // Both lists must be ordered by row ascending and, within a row, by column
                // descending, because the cursors only move forward. An item is drawn at the first
                // cell that is at or past its own position in that order.
                for (; effectIndex < this.effects.size(); effectIndex++) {
                    Actor effect = (Actor) this.effects.elementAt(effectIndex);
                    if (effect.info[1] > row || effect.info[1] == row && effect.info[0] < col) {
                        break;
                    }

                    if (drawEffects) {
                        effect.draw(graphics, this.viewBounds);
                    }
                }

                for (; actorIndex < this.actors.size(); actorIndex++) {
                    Unit unit = (Unit) this.actors.elementAt(actorIndex);
                    if (unit.stats[1] > row || unit.stats[1] == row && unit.stats[0] < col) {
                        break;
                    }

                    if (drawActors) {
                        unit.paint(graphics, this.viewBounds);
                        unit.paintEffect(graphics, this.viewBounds);
                    }
                }

                // Moving one column left changes x by -mapParams[6] and y by +mapParams[7]; each
                // new row adds mapParams[9] and mapParams[8] to the row start.
                x -= this.mapParams[6];
                y += this.mapParams[7];
            }

            rowX += this.mapParams[9];
            rowY += this.mapParams[8];
        }
    }

    /**
     * Paints the floor tiles of a block of cells, given relative to the visible range, into
     * graphics under the given clip. Each cell's position is computed directly from its offset to
     * the top-right visible cell, which gives the same result paintLayer reaches by stepping.
     */
    private void paintTiles(Graphics graphics, int startCol, int startRow, int cols, int rows, short[] clip) {
        if (this.mapData == null) {
            return;
        }

        // Passing null puts the reference point in scratchRect[0] and [1].
        this.isoToScreen(this.scratchRect[4] - 1, this.scratchRect[3], null);
        int halfW = this.mapParams[10] >> 1;
        int halfH = this.mapParams[11] >> 1;

        for (int row = startRow + this.scratchRect[3]; row < startRow + rows + this.scratchRect[3]; ++row) {
            for (int col = this.scratchRect[2] + startCol + cols - 1; col >= this.scratchRect[2] + startCol; --col) {
                // Example with steps [6]=16, [7]=8, [8]=8 and [9]=16: a cell one row below and two
                // columns left of the reference is at 16 - 32 = -16 pixels in x and 8 + 16 = 24 in
                // y from it.
                int x = this.scratchRect[0] + this.scratchRect[6] + this.mapParams[9] * (row - this.scratchRect[3]) + (col - (this.scratchRect[4] - 1)) * this.mapParams[6];
                int y = this.scratchRect[1] + this.scratchRect[7] + this.mapParams[8] * (row - this.scratchRect[3]) + (this.scratchRect[4] - 1 - col) * this.mapParams[7];
                if (this.mapParams[0] < 2 || x + halfW > this.viewBounds[0] && y + halfH > this.viewBounds[1] && x - halfW < this.viewBounds[2] && y - halfH < this.viewBounds[3]) {
                    int tile = (this.mapData[row][col] >> this.mapParams[1] & this.layerMasks[0]) * 2;
                    // Value 0 is empty and values past the table are skipped. The clip is set for
                    // each tile and reset to the whole buffer afterwards.
                    if (tile > 0 && tile <= this.tileFlags.length) {
                        graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
                        graphics.drawImage(this.tileImages[tile / 2 - 1], x, y, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.setClip(0, 0, this.fullRect[2], this.fullRect[3]);
                    }
                }
            }
        }
    }

    /**
     * Reads one layer field of a cell: the word is shifted by mapParams[layer + 1] and masked by
     * layerMasks[layer]. Cells off the map, layers outside 0 to 4 and layers with a zero mask read
     * 0. With shift 8 and mask 0xff, the word 0x1234 gives 0x12.
     */
    int tileAt(int col, int row, int layer) {
        if (layer >= 0 && layer <= 4) {
            int mask = this.layerMasks[layer];
            if (mask == 0) {
                return 0;
            }
            byte shift = this.mapParams[layer + 1];
            if (col >= 0 && row >= 0 && row < this.mapData.length && col < this.mapData[row].length) {
                return this.mapData[row][col] >> shift & mask;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Moves a screen point distance tile units along dirs4[dir] and returns the result in
     * scratchRect[0] and [1]. Tile steps become pixels through the column and row steps divided by
     * mapParams[11]: with [6]=16, [7]=8, [11]=16, distance 32 in direction 1 gives 32 and -16. The
     * returned array is scratchRect itself, so it must be read before anything else writes there.
     */
    short[] projectPoint(int x, int y, int distance, int dir) {
        int dx = distance * dirs4[dir][0];
        int dy = distance * dirs4[dir][1];
        int screenDx = dx * this.mapParams[6] / this.mapParams[11] + dy * this.mapParams[9] / this.mapParams[11];
        int screenDy = dy * this.mapParams[8] / this.mapParams[11] + -dx * this.mapParams[7] / this.mapParams[11];
        this.scratchRect[0] = (short) (x + screenDx);
        this.scratchRect[1] = (short) (y + screenDy);
        return this.scratchRect;
    }

    /**
     * Returns a value from 0 to bound - 1 when bound is positive, for example 0 to 9 for
     * randomInt(10); a bound of 0 or less returns the absolute value unreduced.
     */
    protected int randomInt(int bound) {
        int value = Math.abs(this.rng.nextInt());
        if (bound > 0) {
            value %= bound;
        }

        return value;
    }

    /**
     * Reads or writes entry index of a map's object table; a mapId below 0 means the current map.
     * It returns 7 when that map has no table yet or the index is out of range, and runScript
     * treats 7 as the value that skips a script. A write returns 0.
     */
    byte readAiValue(int mapId, int index, int value, boolean write) {
        if (mapId < 0) {
            mapId = this.accessStat(2, 0, false);
        }

        byte[] values = this.slotData[mapId];
        if (values == null) {
            return 7;
        }
        if (index >= 0 && index < values.length) {
            if (values == null) {
                return 0;
            }
            if (write) {
                values[index] = (byte) value;
                return 0;
            }
            return values[index];
        }
        return 7;
    }

    // fields 0-3 are bytes packed in stats[1], fields 4-5 are 16-bit values in stats[2]
    int accessStat(int index, int value, boolean write) {
        // Java masks int shift counts to five bits, so field 4 shifts by 64 & 31 = 0 and field 5
        // by 80 & 31 = 16: field 4 is the low half of stats[2] and field 5 the high half. A write
        // ORs the value in unmasked, so it must fit its field; a negative value would also set the
        // bits above it.
        int result = 0;
        if (write) {
            if (index < 4) {
                int shift = index * 8;
                this.stats[1] &= ~(255 << shift);
                this.stats[1] |= value << shift;
            } else {
                int shift = index * 16;
                this.stats[2] &= ~(65535 << shift);
                this.stats[2] |= value << shift;
            }
        } else if (index < 4) {
            // Field n of stats[1] is bits 8n to 8n + 7: stats[1] = 0x00030204 reads mode 4, stage
            // 2 and map 3.
            result = this.stats[1] >> index * 8 & 0xff;
        } else {
            result = this.stats[2] >> index * 16 & 0xffff;
        }

        return result;
    }

    /**
     * Converts a cell to the screen position of its centre relative to the map origin and writes
     * it into out, or into scratchRect when out is null. With steps 16, 8, 8, 16, 10 columns and
     * 32 by 16 cells, cell (2, 1) gives x 32 + 16 + 16 = 64 and y 8 + 56 + 8 = 72.
     */
    short[] isoToScreen(int col, int row, short[] out) {
        if (out == null) {
            out = this.scratchRect;
        }

        out[0] = (short) (this.mapParams[6] * col + this.mapParams[9] * row);
        out[1] = (short) (this.mapParams[8] * row + this.mapParams[7] * (this.scratchRect[10] - col - 1));
        // Layout 5 adds another half cell width to x on every row.
        if (this.mapParams[0] == 5) {
            if (row % 2 == 0) {
            }
            out[0] += this.mapParams[10] >> 1;
        }

        out[0] += this.mapParams[10] >> 1;
        out[1] += this.mapParams[11] >> 1;
        return out;
    }

    // inserts the unit into the actor list, kept sorted by draw priority
    private boolean insertActor(Unit unit) {
        // The unit stays out of the draw list, and false is returned, when updateVisibility
        // returns false or it has no frames. Otherwise it goes before the first element if its
        // priority is no greater, after the last if it is no smaller, and into the gap a binary
        // search finds in between. An equal priority met during the search puts it right after
        // that element.
        if (unit.updateVisibility() && unit.frames != null) {
            if (this.actors.size() == 0) {
                this.actors.addElement(unit);
            } else {
                int priority = unit.getPriority(this.mapParams[0]);
                int low = 0;
                int high = this.actors.size() - 1;
                // With priorities 1, 4, 9 and a new 5: mid 1 holds 4, which is below 5, so low
                // becomes 1, the gap closes, and the unit goes in at index 2.
                int mid = (low + high) / 2;
                if (priority <= ((Unit) this.actors.elementAt(low)).getPriority(this.mapParams[0])) {
                    this.actors.insertElementAt(unit, low);
                } else {
                    if (priority < ((Unit) this.actors.elementAt(high)).getPriority(this.mapParams[0])) {
                        while (high - low > 1) {
                            int midPriority = ((Unit) this.actors.elementAt(mid)).getPriority(this.mapParams[0]);
                            if (priority == midPriority) {
                                low = mid;
                                break;
                            }

                            if (priority > midPriority) {
                                low = mid;
                            } else {
                                high = mid;
                            }

                            mid = (low + high) / 2;
                        }

                        this.actors.insertElementAt(unit, low + 1);
                        return true;
                    }

                    this.actors.insertElementAt(unit, high + 1);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * True in every update mode except 4, the mode in which update runs the player and the map
     * objects.
     */
    protected boolean canAct() {
        if (this.accessStat(0, 0, false) != 4) {
            return true;
        }
        return false;
    }

    /**
     * Restores the game record in the order saveGame wrote it. It returns true without loading
     * when ask is set and the player declines, false when no record exists or the saved map cannot
     * be entered, and true after a full restore. busy stays set, so the next update plays the
     * slide transition.
     */
    boolean loadGame(boolean ask) {
        if (ask && !this.game.confirm(this.game.getText(6, -1))) {
            return true;
        }

        boolean loaded = false;

        try {
            this.busy = true;
            RecordStore store = RecordStore.openRecordStore(this.saveName, true);
            // recordId comes from the settings record; -1 means nothing has been saved.
            if (this.recordId < 0) {
                store.closeRecordStore();
                return false;
            }

            byte[] record = store.getRecord(this.recordId);
            if (record == null) {
                store.closeRecordStore();
                return false;
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(record, 0, record.length);
            DataInputStream input = new DataInputStream(stream);

            try {
                // readArray replaces the whole stats array, so the packed mode, stage, map id and
                // timers all come from the record.
                this.stats = (int[]) this.game.readArray(input, 0, 1);

                for (int i = 0; i < this.slotData.length; ++i) {
                    // Each map table was written as a length byte followed by its bytes, with 0
                    // for a map never visited.
                    byte length = input.readByte();
                    if (length == 0) {
                        this.slotData[i] = null;
                    } else {
                        this.slotData[i] = new byte[length];
                        input.read(this.slotData[i]);
                    }
                }

                this.paused = false;
                // player.load must consume exactly what player.save wrote, because every later
                // field is read by position.
                this.player.load(input);
                // Map objects are only rebuilt by entering the saved map, so their saved states
                // can be read only after enterMap succeeds. A failed map load leaves the rest of
                // the record unread.
                if (this.enterMap(this.accessStat(2, 0, false), -1, -1, 0)) {
                    for (int i = 0; i < this.mapObjects.size(); ++i) {
                        ((Unit) this.mapObjects.elementAt(i)).load(input);
                    }

                    for (int i = 0; i < this.player.counters.length; ++i) {
                        this.player.counters[i] = input.readByte();
                    }

                    for (int i = 0; i < this.player.slots.length; ++i) {
                        for (int j = 0; j < this.player.slots[0].length; ++j) {
                            this.player.slots[i][j] = input.readByte();
                        }
                    }

                    for (int i = 0; i < this.player.experience.length; ++i) {
                        this.player.experience[i] = input.readInt();
                    }

                    for (int i = 0; i < this.player.points.length; ++i) {
                        this.player.points[i] = input.readByte();
                    }

                    for (int i = 0; i < this.player.setBonuses.length; ++i) {
                        this.player.setBonuses[i] = input.readByte();
                    }

                    this.game.currentMap = input.readByte();
                    this.player.money = input.readShort();
                    this.player.skillLevels = input.readInt();
                    this.canTransform = input.readBoolean();
                    this.player.healthBarShown = input.readBoolean();
                    this.player.marked = input.readBoolean();
                    this.hardMode = input.readBoolean();
                    this.equippedSlot = input.readByte();
                    this.pointsAvailable = input.readBoolean();

                    for (int i = 0; i < this.unlockFlags.length; ++i) {
                        this.unlockFlags[i] = input.readByte();
                    }

                    this.lastSlot = input.readByte();
                    this.lastEquip = input.readByte();
                    // Forces a full rebuild of the tiles and strips, then centres the camera on
                    // the player's map-pixel position.
                    this.mapCached = false;
                    this.fullRedraw = true;
                    this.centerCamera(this.player.attrs[0], this.player.attrs[1], false, true);
                    // Music plays only on maps 0, 2 and 8.
                    switch (this.accessStat(2, 0, false)) {
                        case 0:
                        case 2:
                        case 8:
                            this.playBgm(1);
                            break;
                        default:
                            this.playBgm(-1);
                            break;
                    }

                    // Mode 3 replaces the 1 or 2 that enterMap set, so the next update goes
                    // straight to play without running the map entry events.
                    this.accessStat(0, 3, true);
                    loaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                store.closeRecordStore();
            }

            input.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loaded;
    }

    /**
     * Loads scene mapId and rebuilds everything that depends on it: tile size, player frames and
     * position, the per-map object table, and one Unit for each cell with a sprite or a script. A
     * tileX below 0 keeps the player where it is. On a load failure it shows a message, pauses and
     * returns false.
     */
    private boolean enterMap(int mapId, int tileX, int tileY, int action) {
        if (!this.game.loadScene(mapId, this, true)) {
            String[] args = {"" + mapId};
            this.game.showMessage(this.game.formatString(this.game.strings[9], args), null, 0);
            this.paused = true;
            return false;
        }

        // tileSize scales 24 by the cell width over a base that depends on the layout: a 44-pixel
        // cell in layout 2 gives 24, and an 88-pixel one gives 48.
        switch (this.mapParams[0]) {
            case 2:
                this.tileSize[0] = this.tileSize[1] = (byte) (this.mapParams[10] * 24 / 44);
                break;
            case 3:
                this.tileSize[0] = this.tileSize[1] = (byte) (this.mapParams[10] * 24 / 42);
                break;
            case 4:
                this.tileSize[0] = this.tileSize[1] = (byte) (this.mapParams[10] * 24 / 33);
                break;
            case 5:
                this.tileSize[0] = this.tileSize[1] = this.mapParams[10];
                break;
            default:
                this.tileSize[0] = this.mapParams[10];
                this.tileSize[1] = this.mapParams[11];
                break;
        }

        // Field 2 takes the new map id, and zeroing stats[2] then clears both countdown timers.
        this.accessStat(2, mapId, true);
        this.stats[2] = 0;
        if (this.layerRefs[1].length > 0) {
            byte ref = this.layerRefs[1][0];
            // With a target tile, the player respawns there with the given action; otherwise only
            // its frames are swapped.
            if (tileX >= 0) {
                this.player.spawn(tileX, tileY, this.game.tileFrames[ref], this.game.frameOffsets[ref], 0, null);
                this.player.setAction(action, 0);
            } else {
                this.player.frames = this.game.tileFrames[ref];
                this.player.packedInfo = this.game.frameOffsets[ref];
            }
        }

        this.mapObjects.removeAllElements();
        // The first visit to a map gets a fresh per-object byte table, one entry per scripts
        // row plus one, every entry set to 1. The mode becomes 2 on a first visit and 1 on a
        // revisit, and update() runs the matching entry events from that mode.
        if (this.slotData[mapId] == null) {
            this.slotData[mapId] = new byte[this.scripts.length + 1];

            for (int i = 0; i < this.slotData[mapId].length; ++i) {
                this.slotData[mapId][i] = 1;
            }

            this.accessStat(0, 2, true);
        } else {
            this.accessStat(0, 1, true);
        }

        // Scans every cell in row-major order. The sprite value picks frames through layerRefs[1],
        // the script value is passed on, and every unit gets the map's table.
        for (int row = 0; row < this.mapData.length; ++row) {
            for (int col = 0; col < this.mapData[row].length; ++col) {
                int sprite = this.mapData[row][col] >> this.mapParams[3] & this.layerMasks[2];
                int script = this.mapData[row][col] >> this.mapParams[4] & this.layerMasks[3];
                if (sprite > 0 || script > 0) {
                    Unit unit = new Unit(this, 0, 0);
                    int info = 0;
                    int[][] frames = null;
                    if (sprite > 0) {
                        byte ref = this.layerRefs[1][sprite - 1];
                        info = this.game.frameOffsets[ref];
                        frames = this.game.tileFrames[ref];
                    }

                    unit.spawn(col, row, frames, info, script, this.slotData[mapId]);
                    this.mapObjects.addElement(unit);
                }
            }
        }

        return true;
    }

    /**
     * Reads the settings record, always record id 1: a boolean for soundOn, then the settings and
     * game record ids as single bytes, so a saved -1 reads back as -1. An empty store gets a fresh
     * settings record instead.
     */
    void loadSettings() {
        try {
            // busy stays set, so the first update after this plays the slide transition and clears
            // it.
            this.busy = true;
            RecordStore store = RecordStore.openRecordStore(this.saveName, true);
            if (store.getNumRecords() <= 0) {
                this.saveSettings();
            } else {
                byte[] record = store.getRecord(1);
                if (record == null) {
                    store.closeRecordStore();
                    return;
                }

                ByteArrayInputStream stream = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream input = new DataInputStream(stream);

                try {
                    this.soundOn = input.readBoolean();
                    this.settingsRecordId = input.readByte();
                    this.recordId = input.readByte();
                } catch (Exception e) {
                    store.closeRecordStore();
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns value limited to min..max. min is applied first, so when min exceeds max the result
     * is max; clamp(12, 0, 9) is 9.
     */
    int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        }

        if (value > max) {
            value = max;
        }

        return value;
    }

    /**
     * Starts a new game: forgets every map table, script flag and packed stat, resets the player,
     * unpauses, sets play mode 4 and runs trigger 0 of the global script. Always returns true.
     */
    boolean resetGame() {
        for (int i = 0; i < this.slotData.length; ++i) {
            this.slotData[i] = null;
        }

        for (int i = 0; i < this.flags.length; ++i) {
            this.flags[i] = 0;
        }

        for (int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = 0;
        }

        this.player.resetState();
        this.paused = false;
        this.accessStat(0, 4, true);
        // The global script gets the stage, now 0, as both comparison values.
        this.runEvent(0, false);
        return true;
    }

    /**
     * Movement check for source at (x, y) with the given half sizes, using tileSize for cells. It
     * returns a map object it touches, the player when source is not on side 0 and touches it,
     * source itself when map edges, obstacles or floor collision block the box, or null when the
     * place is free. Dropped items that the player's box touches are picked up along the way.
     */
    Unit findActorNear(int x, int y, int halfWidth, int halfHeight, Unit source, boolean flag) {
        short[] box = {(short) (x - halfWidth), (short) (y - halfHeight), (short) (x + halfWidth), (short) (y + halfHeight)};
        int col = x < 0 ? -1 : x / this.mapParams[10];
        int row = y < 0 ? -1 : y / this.mapParams[11];

        for (int i = 0; i < this.mapObjects.size(); ++i) {
            Unit other = (Unit) this.mapObjects.elementAt(i);
            // Objects for which updateVisibility returns false, and source itself, are skipped.
            if (other.updateVisibility() && other != source && other.overlaps(box, col, row)) {
                // With flag set, an object without frames met by a side-0 source counts only if
                // its own update with event 4 returns true; in every other case the object is
                // returned at once.
                if (!flag || other.frames != null || source.side() != 0) {
                    return other;
                }

                if (other.update(4, 0)) {
                    return other;
                }
            }
        }

        if (source.side() != 0 && this.player.overlaps(box, col, row)) {
            return this.player;
        }

        // pick up dropped items touched by the player
        for (int i = 0; i < this.droppedItems.size(); ++i) {
            short[] item = (short[]) this.droppedItems.elementAt(i);
            // Items have an 8 by 8 pickup box. Each counter stops at 9, and the item is removed
            // even when its counter is full.
            short[] itemBox = {(short) (item[1] - 4), (short) (item[2] - 4), (short) (item[1] + 4), (short) (item[2] + 4)};
            if (this.player.overlaps(itemBox, col, row)) {
                if (this.player.counters[item[0]] < 9) {
                    this.player.counters[item[0]]++;
                }

                this.droppedItems.removeElementAt(i);
                this.redrawFlags |= 4;
            }
        }

        // Same edge test and two-by-two cell choice as findActorAt.
        if (box[0] >= 0 && box[1] >= 0) {
            if (box[2] <= this.scratchRect[8] && box[3] <= this.scratchRect[9]) {
                byte halfTileW = (byte) (this.mapParams[10] >> 1);
                byte halfTileH = (byte) (this.mapParams[11] >> 1);
                int offsetX = x - (col * this.mapParams[10] + halfTileW);
                int offsetY = y - (row * this.mapParams[11] + halfTileH);
                int startCol = -1;
                int startRow = -1;
                int cellX = (col - 1) * this.mapParams[10];
                int cellY = (row - 1) * this.mapParams[11];
                if (offsetX > 0) {
                    startCol++;
                    cellX += this.mapParams[10];
                }

                if (offsetY > 0) {
                    startRow++;
                    cellY += this.mapParams[11];
                }

                byte[][] corners = {{0, 0}, {halfTileW, 0}, {halfTileW, halfTileH}, {0, halfTileH}};

                for (int dy = 0; dy < 2; ++dy) {
                    for (int dx = 0; dx < 2; ++dx) {
                        int cx = col + startCol + dx;
                        if (cx >= 0 && cx < this.scratchRect[10]) {
                            int cy = row + startRow + dy;
                            if (cy >= 0 && cy < this.scratchRect[11]) {
                                int obstacle = this.mapData[cy][cx] >> this.mapParams[2] & this.layerMasks[1];
                                if (obstacle > 0) {
                                    byte ref = this.layerRefs[0][obstacle - 1];
                                    int info = this.game.frameOffsets[ref];
                                    // Obstacles whose frame info has 0 in bits 4 to 9 fill the
                                    // whole cell. Others use a box centred on the cell, with half
                                    // width from bits 16 to 23 and half height from bits 24 to 31
                                    // of the info word.
                                    if ((info >> 4 & 0x3f) == 0) {
                                        short[] cell = {(short) (cellX + dx * this.tileSize[0]), (short) cellY, 0, 0};
                                        cell[2] = (short) (cell[0] + this.tileSize[0]);
                                        cell[3] = (short) (cell[1] + this.tileSize[1]);
                                        if (GameCanvas.intersectRect(box, cell)) {
                                            return source;
                                        }
                                    } else {
                                        int obstacleHalfW = info >> 16 & 0xff;
                                        int obstacleHalfH = info >> 24 & 0xff;
                                        int centerX = cellX + (this.tileSize[0] >> 1) + dx * this.tileSize[0];
                                        int centerY = cellY + (this.tileSize[1] >> 1);
                                        short[] bounds = {(short) (centerX - obstacleHalfW), (short) (centerY - obstacleHalfH),
                                                (short) (centerX + obstacleHalfW), (short) (centerY + obstacleHalfH)};
                                        if (GameCanvas.intersectRect(box, bounds)) {
                                            return source;
                                        }
                                    }
                                }

                                // Floor collision works as in findActorAt, but with tileSize
                                // cells.
                                short[] cell = {(short) (cellX + dx * this.tileSize[0]), (short) cellY, 0, 0};
                                cell[2] = (short) (cell[0] + this.tileSize[0]);
                                cell[3] = (short) (cell[1] + this.tileSize[1]);
                                if (GameCanvas.intersectRect(box, cell)) {
                                    int tile = (this.mapData[cy][cx] >> this.mapParams[1] & this.layerMasks[0]) * 2;
                                    if (tile < 2) {
                                        return source;
                                    }

                                    if (this.tileFlags[tile - 1] == 15) {
                                        return source;
                                    }

                                    if (this.tileFlags[tile - 1] != 0) {
                                        for (int part = 0; part < 4; ++part) {
                                            if ((this.tileFlags[tile - 1] >> part & 1) != 0) {
                                                short[] quarter = {(short) (cellX + dx * this.tileSize[0] + corners[part][0] + 2),
                                                        (short) (cellY + corners[part][1] + 2), 0, 0};
                                                quarter[2] = (short) (quarter[0] + halfTileW - 4);
                                                quarter[3] = (short) (quarter[1] + halfTileH - 4);
                                                if (GameCanvas.intersectRect(box, quarter)) {
                                                    return source;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    cellY += this.tileSize[1];
                }

                return null;
            }
            return source;
        }
        return source;
    }

    /**
     * Plays sound index with the given loop count after stopping any other sound that is playing.
     * Index -1 replays the last sound, a sound already playing is left alone, and any other
     * negative index only stops what is playing. Nothing plays while sound is off.
     */
    public void playSfx(int index, int loopCount) {
        if (sfxPlayers == null) {
            sfxPlayers = new Player[sfxFiles.length];

            for (int i = 0; i < sfxPlayers.length; ++i) {
                // The Object class is used only to reach getResourceAsStream for these absolute
                // resource paths.
                InputStream stream = new Object().getClass().getResourceAsStream(sfxFiles[i]);

                try {
                    sfxPlayers[i] = Manager.createPlayer(stream, "audio/x-wav");
                    sfxPlayers[i].prefetch();
                    sfxPlayers[i].realize();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (!this.soundOn) {
            return;
        }

        if (index == -1) {
            index = currentSfx;
        }

        if (index >= 0 && sfxPlayers[index].getState() == Player.STARTED) {
            return;
        }

        for (int i = 0; i < sfxPlayers.length; ++i) {
            if (sfxPlayers[i].getState() == Player.STARTED) {
                try {
                    sfxPlayers[i].stop();
                } catch (Exception e) {
                }
            }
        }

        if (index < 0) {
            return;
        }

        currentSfx = index;

        try {
            sfxPlayers[index].setLoopCount(loopCount);
            sfxPlayers[index].start();
        } catch (Exception e) {
        }
    }

    /**
     * Mode 1 starts the music looping with no end unless it is already playing, then waits through
     * sleepFrame(10). Mode -1 stops it, other modes do nothing, and nothing happens while sound is
     * off. Player errors are ignored.
     */
    void playBgm(int mode) {
        if (this.soundOn) {
            try {
                if (mode != -1) {
                    switch (mode) {
                        case 1:
                            if (this.bgmPlayer.getState() == Player.STARTED) {
                                return;
                            }

                            this.bgmPlayer.setLoopCount(-1);
                            this.bgmPlayer.start();
                            this.game.sleepFrame(10);
                            return;
                        default:
                            return;
                    }
                }

                if (this.bgmPlayer != null && this.bgmPlayer.getState() == Player.STARTED) {
                    this.bgmPlayer.stop();
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Inverse of the isoToScreen step equations for a map-pixel point: it solves for the row, then
     * the column. With inTiles, results are whole cells and a negative numerator gives -1, because
     * integer division would round a point just off the map to cell 0. Without it, the numerators
     * are first multiplied by tileSize. Results go into out, or into scratchRect when out is null.
     */
    short[] screenToIso(int x, int y, short[] out, boolean inTiles) {
        if (out == null) {
            out = this.scratchRect;
        }

        int rowValue = this.mapParams[7] * x + this.mapParams[6] * y - this.scratchRect[10] * this.mapParams[7] * this.mapParams[6];
        if (!inTiles) {
            rowValue *= this.tileSize[1];
        }

        if (rowValue < 0 && inTiles) {
            out[1] = -1;
        } else {
            // The denominator is the determinant of the step matrix: with steps 16, 8, 8, 16 it is
            // 8 * 16 + 16 * 8 = 256.
            out[1] = (short) (rowValue / (this.mapParams[7] * this.mapParams[9] + this.mapParams[6] * this.mapParams[8]));
        }

        // Layout 5 removes the extra half cell that isoToScreen added.
        if (this.mapParams[0] == 5) {
            if (out[1] % 2 == 0) {
            }
            x -= this.mapParams[10] >> 1;
        }

        int colValue = this.mapParams[8] * x - this.mapParams[9] * y + this.mapParams[9] * this.mapParams[7] * this.scratchRect[10];
        if (!inTiles) {
            colValue *= this.tileSize[0];
        }

        if (colValue < 0 && inTiles) {
            out[0] = -1;
        } else {
            out[0] = (short) (colValue / (this.mapParams[6] * this.mapParams[8] + this.mapParams[9] * this.mapParams[7]));
        }

        return out;
    }

    // key codes: -7 right soft key, -4..-1 directions, 35 '#', 42 '*', 53 '5'
    boolean update(int key) {
        // Runs one tick. It advances the tick counter, handles the current mode's logic and keys,
        // counts down the script timers, and when a redraw is marked rebuilds the draw order and
        // repaints. It returns true only while paused; every other path returns false.
        if (this.paused) {
            return true;
        }

        ++this.stats[0];
        int mode = this.accessStat(0, 0, false);
        // First tick after a load or map switch: the screen slides out and back in, with busy
        // cleared in between so paint resumes for the second half.
        if (this.busy) {
            this.game.slideTransition(-5);
            this.busy = false;
            this.game.slideTransition(5);
            this.game.resetInput();
        }

        // Mode 2, a first visit, runs entry events 0 and 1; mode 1, a revisit, runs only event 1.
        // Both fall through to mode 3, which switches to play mode 4, and both use the map's own
        // script through runEvent.
        switch (mode) {
            case 2:
                this.runEvent(0, true);
                this.notifyActors(0, 0);
            case 1:
                this.runEvent(1, true);
                this.notifyActors(1, 0);
                this.redrawFlags |= 3;
            case 3:
                this.accessStat(0, 4, true);
                break;
            case 4:
                // Normal play. The player handles the key first; when its update returns true the
                // tick ends here, skipping map objects, effects, timers and redraw.
                if (!this.player.update(-1, key)) {
                    this.notifyActors(-1, key);
                    this.updateEffects();
                    break;
                }
                return false;
            // Mode 5 freezes the tick entirely.
            case 5:
                return false;
            case 6:
                // Normal slot overlay. cursor counts up one frame per tick until it reaches 4 +
                // equippedSlot, then selection starts on the equipped slot, or on 0 when none is
                // equipped. With slot 2 equipped, frames up to 5 play and selection starts at 2.
                if (!this.hardMode) {
                    if (this.cursor >= 4 + this.equippedSlot && !this.inSelect) {
                        this.cursor = this.equippedSlot;
                        if (this.equippedSlot == -1) {
                            this.cursor = 0;
                        }

                        this.inSelect = true;
                    }

                    if (!this.inSelect) {
                        ++this.cursor;
                    } else {
                        int pressed = this.game.pollKey();
                        switch (pressed) {
                            // Confirm equips the highlighted slot only when its skill is learned,
                            // then closes the overlay either way and returns to play.
                            case -7:
                            case 53:
                                if ((this.player.attrs[14] >> this.cursor & 1) == 1) {
                                    this.equippedSlot = this.cursor;
                                    this.lastEquip = this.equippedSlot;
                                }

                                this.cursor = -1;
                                this.screen = -1;
                                this.inSelect = false;
                                this.redrawFlags |= 4;
                                this.accessStat(0, 4, true);
                                this.game.resetInput();
                                return false;
                            case -4:
                            case -3:
                            case -2:
                            case -1: {
                                // Moves among the 4 slots and keeps stepping past unlearned ones.
                                // With none learned, the cursor stays where the first step put it.
                                this.cursor = (byte) GameCanvas.adjustSelection(this.cursor, 4, pressed, 7);
                                boolean anyLearned = false;
                                for (int i = 0; i < 4; i++) {
                                    if ((this.player.attrs[14] >> i & 1) == 1) {
                                        anyLearned = true;
                                        break;
                                    }
                                }

                                while ((this.player.attrs[14] >> this.cursor & 1) == 0 && anyLearned) {
                                    this.cursor = (byte) GameCanvas.adjustSelection(this.cursor, 4, pressed, 7);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    this.screen = 5;
                } else {
                    // Hard set: slots 4 to 10 appear as cursor 0 to 6. The opening frames end at 6
                    // + base - 4, which is 6 when no hard slot is equipped and equippedSlot + 2
                    // otherwise; for slot 7 that is 9, and selection then starts at cursor 3.
                    byte base;
                    if (this.equippedSlot < 4) {
                        base = 4;
                    } else {
                        base = this.equippedSlot;
                    }

                    if (this.cursor >= 6 + base - 4 && !this.inSelect) {
                        this.cursor = this.equippedSlot;
                        if (this.equippedSlot < 4) {
                            this.cursor = 0;
                        } else {
                            this.cursor = (byte) (this.equippedSlot - 4);
                        }

                        this.inSelect = true;
                    }

                    if (!this.inSelect) {
                        ++this.cursor;
                    } else {
                        int pressed = this.game.pollKey();
                        switch (pressed) {
                            case -7:
                            case 53:
                                if ((this.player.attrs[14] >> (this.cursor + 4) & 1) == 1) {
                                    this.equippedSlot = (byte) (this.cursor + 4);
                                    this.lastSlot = this.equippedSlot;
                                }

                                this.cursor = -1;
                                this.screen = -1;
                                this.inSelect = false;
                                this.redrawFlags |= 4;
                                this.accessStat(0, 4, true);
                                this.game.resetInput();
                                return false;
                            case -4:
                            case -3:
                            case -2:
                            case -1: {
                                this.cursor = (byte) GameCanvas.adjustSelection(this.cursor, 7, pressed, 7);
                                boolean anyLearned = false;
                                for (int i = 0; i < 7; i++) {
                                    if ((this.player.attrs[14] >> (i + 4) & 1) == 1) {
                                        anyLearned = true;
                                        break;
                                    }
                                }

                                while ((this.player.attrs[14] >> (this.cursor + 4) & 1) == 0 && anyLearned) {
                                    this.cursor = (byte) GameCanvas.adjustSelection(this.cursor, 7, pressed, 7);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    this.screen = 6;
                }

                this.game.resetInput();
                // Only bit 1 is set, so the overlay is drawn again over the map without rebuilding
                // the draw order.
                this.redrawFlags = 1;
                break;
            // Skill tree page. -7 returns to play, direction keys move among the 11 nodes, # goes
            // to the next page, and 5 buys the next level of the selected node.
            case 7: {
                int pressed = this.game.pollKey();
                short[] bounds = {0, 0, 0, 0};
                switch (pressed) {
                    case -7:
                        if (this.player.points[0] == 0 && this.player.points[1] == 0) {
                            this.pointsAvailable = false;
                        }

                        this.screen = -1;
                        this.menuCursor = 0;
                        this.redrawFlags |= 5;
                        this.accessStat(0, 4, true);
                        this.game.resetInput();
                        this.game.repaintNow();
                        return false;
                    case -4:
                    case -3:
                    case -2:
                    case -1: {
                        this.menuCursor = (byte) GameCanvas.adjustSelection(this.menuCursor, 11, pressed, 7);
                        int[] frame = (int[]) this.game.menuLayers.elementAt(1);
                        // The marker moves to the node position taken from menu layer frame 1,
                        // element menuCursor * 2.
                        this.game.collectBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frame[0], bounds, this.menuCursor * 2);
                        this.cursorX = bounds[0];
                        this.cursorY = bounds[1];
                        break;
                    }
                    case 35:
                        this.screen = 1;
                        this.nextScreen();
                        break;
                    // Each node raises one group of skillLevels. The first level costs 1 point and
                    // also sets the node's bit in attrs[14]; the second costs 3 and the third 5,
                    // each setting the group's next bit. The group starts at three times the
                    // node's attrs[14] bit. Nodes 3 to 6 and 8 to 10 need other bits learned
                    // first.
                    case 53: {
                        // skill levels are stored as 3-bit groups in skillLevels (0, 1, 3, 7)
                        switch (this.menuCursor) {
                            // Node 0 uses bit 0 and skillLevels bits 0 to 2. With 4 points and the
                            // group at 1, the second level costs 3, leaving 1 point, and the group
                            // becomes 3.
                            case 0: {
                                int bits = this.player.skillLevels >> 0 & 7;
                                switch (bits) {
                                    case 0:
                                        if (this.player.points[1] > 0) {
                                            this.player.points[1]--;
                                            this.player.skillLevels |= 1;
                                            this.player.attrs[14] |= 1;
                                            break;
                                        }
                                        // Labels 44, 45 and 46 are the messages for too few points
                                        // at the first, second and third level.
                                        this.game.showMessage(this.labels[44], null, 0);
                                        break;
                                    case 1:
                                        if (this.player.points[1] >= 3) {
                                            this.player.points[1] -= 3;
                                            this.player.skillLevels |= 2;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[45], null, 0);
                                        break;
                                    case 3:
                                        if (this.player.points[1] >= 5) {
                                            this.player.points[1] -= 5;
                                            this.player.skillLevels |= 4;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[46], null, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Node 1 uses bit 4 and skillLevels bits 12 to 14, with no
                            // prerequisite.
                            case 1: {
                                int bits = this.player.skillLevels >> 12 & 7;
                                switch (bits) {
                                    case 0:
                                        if (this.player.points[1] > 0) {
                                            this.player.points[1]--;
                                            this.player.skillLevels |= 0x1000;
                                            this.player.attrs[14] |= 0x10;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[44], null, 0);
                                        break;
                                    case 1:
                                        if (this.player.points[1] >= 3) {
                                            this.player.points[1] -= 3;
                                            this.player.skillLevels |= 0x2000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[45], null, 0);
                                        break;
                                    case 3:
                                        if (this.player.points[1] >= 5) {
                                            this.player.points[1] -= 5;
                                            this.player.skillLevels |= 0x4000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[46], null, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Node 2 uses bit 6 and skillLevels bits 18 to 20, with no
                            // prerequisite.
                            case 2: {
                                int bits = this.player.skillLevels >> 18 & 7;
                                switch (bits) {
                                    case 0:
                                        if (this.player.points[1] > 0) {
                                            this.player.points[1]--;
                                            this.player.skillLevels |= 0x40000;
                                            this.player.attrs[14] |= 0x40;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[44], null, 0);
                                        break;
                                    case 1:
                                        if (this.player.points[1] >= 3) {
                                            this.player.points[1] -= 3;
                                            this.player.skillLevels |= 0x80000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[45], null, 0);
                                        break;
                                    case 3:
                                        if (this.player.points[1] >= 5) {
                                            this.player.points[1] -= 5;
                                            this.player.skillLevels |= 0x100000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[46], null, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Node 3 needs bit 0 and uses bit 1, skillLevels bits 3 to 5.
                            case 3: {
                                int bits = this.player.skillLevels >> 3 & 7;
                                if ((this.player.attrs[14] >> 0 & 1) == 0) {
                                    break;
                                }
                                switch (bits) {
                                    case 0:
                                        if (this.player.points[1] > 0) {
                                            this.player.points[1]--;
                                            this.player.attrs[14] |= 2;
                                            this.player.skillLevels |= 8;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[44], null, 0);
                                        break;
                                    case 1:
                                        if (this.player.points[1] >= 3) {
                                            this.player.points[1] -= 3;
                                            this.player.skillLevels |= 0x10;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[45], null, 0);
                                        break;
                                    case 3:
                                        if (this.player.points[1] >= 5) {
                                            this.player.points[1] -= 5;
                                            this.player.skillLevels |= 0x20;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[46], null, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Node 4 needs bit 4 and uses bit 5, skillLevels bits 15 to 17.
                            case 4: {
                                int bits = this.player.skillLevels >> 15 & 7;
                                if ((this.player.attrs[14] >> 4 & 1) == 0) {
                                    break;
                                }
                                switch (bits) {
                                    case 0:
                                        if (this.player.points[1] > 0) {
                                            this.player.points[1]--;
                                            this.player.attrs[14] |= 0x20;
                                            this.player.skillLevels |= 0x8000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[44], null, 0);
                                        break;
                                    case 1:
                                        if (this.player.points[1] >= 3) {
                                            this.player.points[1] -= 3;
                                            this.player.skillLevels |= 0x10000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[45], null, 0);
                                        break;
                                    case 3:
                                        if (this.player.points[1] >= 5) {
                                            this.player.points[1] -= 5;
                                            this.player.skillLevels |= 0x20000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[46], null, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Node 5 needs bit 6 and uses bit 7, skillLevels bits 21 to 23.
                            case 5: {
                                int bits = this.player.skillLevels >> 21 & 7;
                                if ((this.player.attrs[14] >> 6 & 1) == 0) {
                                    break;
                                }
                                switch (bits) {
                                    case 0:
                                        if (this.player.points[1] > 0) {
                                            this.player.points[1]--;
                                            this.player.attrs[14] |= 0x80;
                                            this.player.skillLevels |= 0x200000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[44], null, 0);
                                        break;
                                    case 1:
                                        if (this.player.points[1] >= 3) {
                                            this.player.points[1] -= 3;
                                            this.player.skillLevels |= 0x400000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[45], null, 0);
                                        break;
                                    case 3:
                                        if (this.player.points[1] >= 5) {
                                            this.player.points[1] -= 5;
                                            this.player.skillLevels |= 0x800000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[46], null, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Node 6 needs bit 0 and uses bit 10.
                            case 6: {
                                // This group starts at bit 30 and holds only two levels. The
                                // arithmetic shift reads level 2 as 7, a full group, so the third
                                // level, whose bit 0 would overlap skill 0's group, is never bought.
                                int bits = this.player.skillLevels >> 30 & 7;
                                if ((this.player.attrs[14] >> 0 & 1) == 0) {
                                    break;
                                }
                                switch (bits) {
                                    case 0:
                                        if (this.player.points[1] > 0) {
                                            this.player.attrs[14] |= 0x400;
                                            this.player.points[1]--;
                                            this.player.skillLevels |= 0x40000000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[44], null, 0);
                                        break;
                                    case 1:
                                        if (this.player.points[1] >= 3) {
                                            this.player.points[1] -= 3;
                                            this.player.skillLevels |= 0x80000000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[45], null, 0);
                                        break;
                                    case 3:
                                        if (this.player.points[1] >= 5) {
                                            this.player.points[1] -= 5;
                                            this.player.skillLevels |= 1;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[46], null, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Node 7 uses bit 8 and skillLevels bits 24 to 26, with no
                            // prerequisite.
                            case 7: {
                                int bits = this.player.skillLevels >> 24 & 7;
                                switch (bits) {
                                    case 0:
                                        if (this.player.points[1] > 0) {
                                            this.player.points[1]--;
                                            this.player.attrs[14] |= 0x100;
                                            this.player.skillLevels |= 0x1000000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[44], null, 0);
                                        break;
                                    case 1:
                                        if (this.player.points[1] >= 3) {
                                            this.player.points[1] -= 3;
                                            this.player.skillLevels |= 0x2000000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[45], null, 0);
                                        break;
                                    case 3:
                                        if (this.player.points[1] >= 5) {
                                            this.player.points[1] -= 5;
                                            this.player.skillLevels |= 0x4000000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[46], null, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Node 8 needs bits 0 and 1 and uses bit 2, skillLevels bits 6 to 8.
                            case 8: {
                                int bits = this.player.skillLevels >> 6 & 7;
                                if ((this.player.attrs[14] >> 0 & 1) == 0 || (this.player.attrs[14] >> 1 & 1) == 0) {
                                    break;
                                }
                                switch (bits) {
                                    case 0:
                                        if (this.player.points[1] > 0) {
                                            this.player.points[1]--;
                                            this.player.attrs[14] |= 4;
                                            this.player.skillLevels |= 0x40;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[44], null, 0);
                                        break;
                                    case 1:
                                        if (this.player.points[1] >= 3) {
                                            this.player.points[1] -= 3;
                                            this.player.skillLevels |= 0x80;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[45], null, 0);
                                        break;
                                    case 3:
                                        if (this.player.points[1] >= 5) {
                                            this.player.points[1] -= 5;
                                            this.player.skillLevels |= 0x100;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[46], null, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Node 9 needs bits 0, 1 and 10 and uses bit 3, skillLevels bits 9 to
                            // 11.
                            case 9: {
                                int bits = this.player.skillLevels >> 9 & 7;
                                if ((this.player.attrs[14] >> 0 & 1) == 0 || (this.player.attrs[14] >> 1 & 1) == 0
                                        || (this.player.attrs[14] >> 10 & 1) == 0) {
                                    break;
                                }
                                switch (bits) {
                                    case 0:
                                        if (this.player.points[1] > 0) {
                                            this.player.points[1]--;
                                            this.player.attrs[14] |= 8;
                                            this.player.skillLevels |= 0x200;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[44], null, 0);
                                        break;
                                    case 1:
                                        if (this.player.points[1] >= 3) {
                                            this.player.points[1] -= 3;
                                            this.player.skillLevels |= 0x400;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[45], null, 0);
                                        break;
                                    case 3:
                                        if (this.player.points[1] >= 5) {
                                            this.player.points[1] -= 5;
                                            this.player.skillLevels |= 0x800;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[46], null, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Node 10 needs bit 8 and uses bit 9, skillLevels bits 27 to 29.
                            case 10: {
                                int bits = this.player.skillLevels >> 27 & 7;
                                if ((this.player.attrs[14] >> 8 & 1) == 0) {
                                    break;
                                }
                                switch (bits) {
                                    case 0:
                                        if (this.player.points[1] > 0) {
                                            this.player.points[1]--;
                                            this.player.attrs[14] |= 0x200;
                                            this.player.skillLevels |= 0x8000000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[44], null, 0);
                                        break;
                                    case 1:
                                        if (this.player.points[1] >= 3) {
                                            this.player.points[1] -= 3;
                                            this.player.skillLevels |= 0x10000000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[45], null, 0);
                                        break;
                                    case 3:
                                        if (this.player.points[1] >= 5) {
                                            this.player.points[1] -= 5;
                                            this.player.skillLevels |= 0x20000000;
                                            break;
                                        }
                                        this.game.showMessage(this.labels[46], null, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }

                this.screen = 1;
                this.game.resetInput();
                this.redrawFlags |= 1;
                break;
            }
            // Stats page. Keys -1 and -2 pick one of attrs 4 to 7, # goes to the next page, and 5
            // spends a point from points[0] on the picked attribute and recomputes the value
            // derived from it.
            case 8:
                switch (key) {
                    case -7:
                        if (this.player.points[0] == 0 && this.player.points[1] == 0) {
                            this.pointsAvailable = false;
                        }

                        this.screen = -1;
                        this.redrawFlags |= 5;
                        this.accessStat(0, 4, true);
                        this.game.resetInput();
                        this.game.repaintNow();
                        return false;
                    case -2:
                    case -1:
                        this.statIndex = (byte) GameCanvas.adjustSelection(this.statIndex, 4, key, 7);
                        break;
                    case 35:
                        this.screen = 0;
                        this.nextScreen();
                        break;
                    case 53:
                        if (this.player.points[0] > 0) {
                            this.player.points[0]--;
                            this.player.attrs[this.statIndex + 4]++;
                            switch (this.statIndex + 4) {
                                case 4:
                                    // Each base value feeds one derived value: attrs[4] of 11
                                    // gives attrs[9] = 165 / 10 = 16, attrs[6] of 5 gives
                                    // attrs[11] = 30, and attrs[7] of 3 gives attrs[12] = 18.
                                    this.player.attrs[9] = (short) (this.player.attrs[4] * 15 / 10);
                                    break;
                                case 5:
                                    this.player.attrs[10] = (short) (this.player.attrs[4] / 4 + this.player.attrs[5] / 2 + this.player.attrs[6] / 4);
                                    break;
                                case 6:
                                    this.player.attrs[11] = (short) (this.player.attrs[6] * 6);
                                    break;
                                case 7:
                                    this.player.attrs[12] = (short) (6 + this.player.attrs[7] * 4);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }

                this.game.resetInput();
                this.redrawFlags = 1;
                this.screen = 0;
                break;
            // Equipment and synthesis page. craftList is rebuilt from counters first, so the keys
            // below index an up-to-date list.
            case 9: {
                int itemCount = 0;
                for (int i = 0; i < 17; i++) {
                    if (this.player.counters[i] > 0) {
                        itemCount++;
                    }
                }

                this.craftList = new byte[itemCount][2];
                int next = 0;
                for (int i = 0; i < 17; i++) {
                    if (this.player.counters[i] > 0) {
                        this.craftList[next][0] = (byte) i;
                        this.craftList[next][1] = this.player.counters[i];
                        next++;
                    }
                }

                switch (key) {
                    case -7:
                        this.screen = -1;
                        this.craftTier = 0;
                        this.redrawFlags |= 5;
                        this.craftTab = 0;
                        this.subCursor = 0;
                        this.itemCursor = 0;
                        this.listCursor = 0;
                        this.scrollOffset = 0;
                        this.accessStat(0, 4, true);
                        this.game.resetInput();
                        this.game.repaintNow();
                        return false;
                    // Keys -4 and -3 move through the inventory strip when it has focus.
                    // listCursor, scrollOffset and itemCursor change together so that paint's
                    // first = itemCursor - 6 + scrollOffset keeps the highlight on the item. If -4
                    // takes itemCursor from 6 to 7 with listCursor at 6, listCursor stays 6 and
                    // items 1 to 7 are shown. A -3 back to 6 raises scrollOffset to 1 and lowers
                    // listCursor to 5, so first stays 1 and cell 5 holds item 6.
                    case -4:
                    case -3:
                        this.rewardIds = null;
                        if (this.subCursor != 3) {
                            break;
                        }

                        if (key == -4) {
                            if (this.scrollOffset != 0) {
                                this.scrollOffset--;
                            }

                            // Stepping past the last item puts the highlight on the first cell;
                            // stepping back from item 0 puts it on the last filled cell and clears
                            // the offset.
                            if (this.itemCursor == this.craftList.length - 1) {
                                this.listCursor = 0;
                            } else if (this.listCursor < 6) {
                                this.listCursor++;
                            }
                        } else {
                            if (this.listCursor != 0 && this.itemCursor > 0) {
                                this.scrollOffset++;
                            }

                            if (this.itemCursor == 0) {
                                this.listCursor = 6;
                                if (this.craftList.length < 7) {
                                    this.listCursor = (byte) (this.craftList.length - 1);
                                }

                                this.scrollOffset = 0;
                            } else if (this.listCursor > 0) {
                                this.listCursor--;
                            }
                        }

                        if (this.subCursor == 3) {
                            this.itemCursor = (byte) GameCanvas.adjustSelection(this.itemCursor, this.craftList.length, key, 7);
                        }
                        break;
                    case -2:
                    case -1:
                        // Keys -1 and -2 change the tier on tab 2, reloading its description and
                        // moving focus to the list for tier 3; on the other tabs they move between
                        // the three slots and the list.
                        this.rewardIds = null;
                        if (this.craftTab == 2) {
                            this.craftTier = (byte) GameCanvas.adjustSelection(this.craftTier, 4, key, 7);
                            this.extraLines = this.game.wrapText(this.labels[20 + this.craftTier], 120);
                            if (this.craftTier == 3) {
                                this.subCursor = 3;
                            }
                            break;
                        }

                        this.subCursor = (byte) GameCanvas.adjustSelection(this.subCursor, 4, key, 7);
                        break;
                    case 35:
                        this.screen = 2;
                        this.nextScreen();
                        break;
                    // Key 42 cycles tabs 0, 1 and 2; entering tab 2 resets the tier and its
                    // description.
                    case 42:
                        ++this.craftTab;
                        if (this.craftTab == 2) {
                            this.rewardIds = null;
                            this.craftTier = 0;
                            this.extraLines = this.game.wrapText(this.labels[20], 120);
                        }

                        if (this.craftTab > 2) {
                            this.craftTab = 0;
                        }
                        break;
                    case 53: {
                        switch (this.craftTab) {
                            case 0:
                            case 1:
                                // With the list focused, item ids 0 to 13 go into a slot and ids
                                // 14 to 16 are used at once.
                                if (this.subCursor == 3) {
                                    if (this.craftList.length == 0) {
                                        break;
                                    }

                                    // The first empty slot in this row takes the item. Its column
                                    // 2 to 5 bonuses are added to attrs 4 to 7 and one is taken
                                    // from its counter. When the count reaches 0, the list cursors
                                    // return to the start, because the item leaves craftList.
                                    if (this.player.counters[this.craftList[this.itemCursor][0]] <= 0 || this.craftList[this.itemCursor][0] <= 13) {
                                        if (this.game.confirm(this.labels[43])) {
                                            for (int slot = 0; slot < this.player.slots[0].length; ++slot) {
                                                if (this.player.slots[this.craftTab][slot] == -1 && this.player.counters[this.craftList[this.itemCursor][0]] > 0) {
                                                    this.player.slots[this.craftTab][slot] = this.craftList[this.itemCursor][0];
                                                    this.player.slots[this.craftTab][slot] = this.craftList[this.itemCursor][0];
                                                    this.player.attrs[4] += (short) this.game.menuItemValue(this.itemNames, this.player.slots[this.craftTab][slot], 2, 0, null, false);
                                                    this.player.attrs[5] += (short) this.game.menuItemValue(this.itemNames, this.player.slots[this.craftTab][slot], 3, 0, null, false);
                                                    this.player.attrs[6] += (short) this.game.menuItemValue(this.itemNames, this.player.slots[this.craftTab][slot], 4, 0, null, false);
                                                    this.player.attrs[7] += (short) this.game.menuItemValue(this.itemNames, this.player.slots[this.craftTab][slot], 5, 0, null, false);
                                                    this.player.counters[this.craftList[this.itemCursor][0]]--;
                                                    if (this.player.counters[this.craftList[this.itemCursor][0]] == 0) {
                                                        this.itemCursor = 0;
                                                        this.listCursor = 0;
                                                        this.scrollOffset = 0;
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        // A row grants a set bonus only when all three slots are
                                        // filled; otherwise any bonus for the row is cleared.
                                        boolean hasEmptySlot = false;
                                        for (int slot = 0; slot < 3; ++slot) {
                                            if (this.player.slots[this.craftTab][slot] == -1) {
                                                hasEmptySlot = true;
                                                break;
                                            }
                                        }

                                        if (!hasEmptySlot) {
                                            // a full slot row matching a set grants its set effect
                                            switch (this.craftTab) {
                                                case 0:
                                                    this.player.setBonuses[0] = -1;
                                                    // The first set whose three part ids all appear
                                                    // somewhere in the row wins: sets 0 to 5 for row 0,
                                                    // sets 6 and 7 for row 1.
                                                    for (int set = 0; set < 6; ++set) {
                                                        byte[] matched = new byte[3];
                                                        for (int part = 0; part < 3; ++part) {
                                                            if (this.player.slots[this.craftTab][0] == this.game.menuItemValue(this.setTable, set, 2 + part, 0, null, false)) {
                                                                matched[part] = this.player.slots[this.craftTab][0];
                                                            }

                                                            if (this.player.slots[this.craftTab][1] == this.game.menuItemValue(this.setTable, set, 2 + part, 0, null, false)) {
                                                                matched[part] = this.player.slots[this.craftTab][1];
                                                            }

                                                            if (this.player.slots[this.craftTab][2] == this.game.menuItemValue(this.setTable, set, 2 + part, 0, null, false)) {
                                                                matched[part] = this.player.slots[this.craftTab][2];
                                                            }
                                                        }

                                                        boolean missing = false;
                                                        boolean found = false;
                                                        for (int part = 0; part < 3; ++part) {
                                                            if (matched[part] == 0) {
                                                                missing = true;
                                                            }
                                                        }

                                                        if (!missing) {
                                                            found = true;
                                                            this.player.setBonuses[0] = (byte) set;
                                                        }

                                                        if (found) {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 1:
                                                    this.player.setBonuses[1] = -1;
                                                    for (int set = 0; set < 2; ++set) {
                                                        byte[] matched = new byte[3];
                                                        for (int part = 0; part < 3; ++part) {
                                                            if (this.player.slots[this.craftTab][0] == this.game.menuItemValue(this.setTable, set + 6, 2 + part, 0, null, false)) {
                                                                matched[part] = this.player.slots[this.craftTab][0];
                                                            }

                                                            if (this.player.slots[this.craftTab][1] == this.game.menuItemValue(this.setTable, set + 6, 2 + part, 0, null, false)) {
                                                                matched[part] = this.player.slots[this.craftTab][1];
                                                            }

                                                            if (this.player.slots[this.craftTab][2] == this.game.menuItemValue(this.setTable, set + 6, 2 + part, 0, null, false)) {
                                                                matched[part] = this.player.slots[this.craftTab][2];
                                                            }
                                                        }

                                                        boolean missing = false;
                                                        boolean found = false;
                                                        for (int part = 0; part < 3; ++part) {
                                                            if (matched[part] == 0) {
                                                                missing = true;
                                                            }
                                                        }

                                                        if (!missing) {
                                                            found = true;
                                                            this.player.setBonuses[1] = (byte) (set + 6);
                                                        }

                                                        if (found) {
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            this.player.setBonuses[this.craftTab] = -1;
                                        }
                                    } else {
                                        switch (this.craftList[this.itemCursor][0]) {
                                            case 14:
                                                if (this.game.confirm(this.labels[42])) {
                                                    this.player.counters[this.craftList[this.itemCursor][0]]--;
                                                    if (this.player.counters[this.craftList[this.itemCursor][0]] == 0) {
                                                        this.itemCursor = 0;
                                                        this.listCursor = 0;
                                                        this.scrollOffset = 0;
                                                    }

                                                    // Item 14 adds 60% of attrs[11] to attrs[15], capped
                                                    // at attrs[11]: with 100 max and 50 current the
                                                    // result is 100, since 50 + 60 passes the cap.
                                                    this.player.attrs[15] += this.player.attrs[11] * 60 / 100;
                                                    if (this.player.attrs[15] > this.player.attrs[11]) {
                                                        this.player.attrs[15] = this.player.attrs[11];
                                                    }
                                                }
                                                break;
                                            case 15:
                                                if (this.game.confirm(this.labels[42])) {
                                                    this.player.counters[this.craftList[this.itemCursor][0]]--;
                                                    if (this.player.counters[this.craftList[this.itemCursor][0]] == 0) {
                                                        this.itemCursor = 0;
                                                        this.listCursor = 0;
                                                        this.scrollOffset = 0;
                                                    }

                                                    // Item 15 adds 65% of attrs[12] to attrs[16], capped
                                                    // the same way.
                                                    this.player.attrs[16] += this.player.attrs[12] * 65 / 100;
                                                    if (this.player.attrs[16] > this.player.attrs[12]) {
                                                        this.player.attrs[16] = this.player.attrs[12];
                                                    }
                                                }
                                                break;
                                            case 16:
                                                if (this.game.confirm(this.labels[42])) {
                                                    this.player.counters[this.craftList[this.itemCursor][0]]--;
                                                    if (this.player.counters[this.craftList[this.itemCursor][0]] == 0) {
                                                        this.itemCursor = 0;
                                                        this.listCursor = 0;
                                                        this.scrollOffset = 0;
                                                    }

                                                    // Item 16 does both, at 70% and 75%.
                                                    this.player.attrs[15] += this.player.attrs[11] * 70 / 100;
                                                    if (this.player.attrs[15] > this.player.attrs[11]) {
                                                        this.player.attrs[15] = this.player.attrs[11];
                                                    }

                                                    this.player.attrs[16] += this.player.attrs[12] * 75 / 100;
                                                    if (this.player.attrs[16] > this.player.attrs[12]) {
                                                        this.player.attrs[16] = this.player.attrs[12];
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (this.player.slots[this.craftTab][this.subCursor] != -1) {
                                    // Unequipping subtracts the item's bonuses, returns it to its
                                    // counter, empties the slot and drops the row's set bonus.
                                    this.player.attrs[4] -= (short) this.game.menuItemValue(this.itemNames, this.player.slots[this.craftTab][this.subCursor], 2, 0, null, false);
                                    this.player.attrs[5] -= (short) this.game.menuItemValue(this.itemNames, this.player.slots[this.craftTab][this.subCursor], 3, 0, null, false);
                                    this.player.attrs[6] -= (short) this.game.menuItemValue(this.itemNames, this.player.slots[this.craftTab][this.subCursor], 4, 0, null, false);
                                    this.player.attrs[7] -= (short) this.game.menuItemValue(this.itemNames, this.player.slots[this.craftTab][this.subCursor], 5, 0, null, false);
                                    this.player.counters[this.player.slots[this.craftTab][this.subCursor]]++;
                                    this.player.slots[this.craftTab][this.subCursor] = -1;
                                    this.player.setBonuses[this.craftTab] = -1;
                                }

                                // Derived values are recomputed from attrs 4 to 7 after every
                                // action on tabs 0 and 1, with the same formulas as the stats
                                // page.
                                this.player.attrs[9] = (short) (this.player.attrs[4] * 15 / 10);
                                this.player.attrs[10] = (short) (this.player.attrs[4] / 4 + this.player.attrs[5] / 2 + this.player.attrs[6] / 4);
                                this.player.attrs[11] = (short) (this.player.attrs[6] * 6);
                                this.player.attrs[12] = (short) (6 + this.player.attrs[7] * 4);
                                break;
                            case 2: {
                                // Synthesis needs at least one of every input item; nothing is
                                // consumed when any of them is missing.
                                boolean lacking = false;
                                switch (this.craftTier) {
                                    case 0:
                                        for (int i = 0; i < 7; ++i) {
                                            if (this.player.counters[i] <= 0) {
                                                lacking = true;
                                            }
                                        }

                                        if (!lacking) {
                                            this.rewardIds = new byte[3];
                                            for (int i = 0; i < 7; ++i) {
                                                this.player.counters[i]--;
                                            }

                                            // Tier 0 uses items 0 to 6 and gives three items. For
                                            // each, a roll of 8 or 9 out of 0 to 9 (20%) draws
                                            // from items 7 to 10, otherwise from 7 to 9.
                                            for (int i = 0; i < 3; ++i) {
                                                if (this.randomInt(10) >= 8) {
                                                    int item = 7 + this.randomInt(4);
                                                    this.player.counters[item]++;
                                                    this.rewardIds[i] = (byte) item;
                                                } else {
                                                    int item = 7 + this.randomInt(3);
                                                    this.player.counters[item]++;
                                                    this.rewardIds[i] = (byte) item;
                                                }
                                            }
                                        }
                                        break;
                                    case 1:
                                        for (int i = 7; i < 11; ++i) {
                                            if (this.player.counters[i] <= 0) {
                                                lacking = true;
                                            }
                                        }

                                        if (!lacking) {
                                            this.rewardIds = new byte[2];
                                            for (int i = 7; i < 11; ++i) {
                                                this.player.counters[i]--;
                                            }

                                            // Tier 1 uses items 7 to 10 and gives two items: with
                                            // 20% chance item 11 or 12, otherwise item 12.
                                            for (int i = 0; i < 2; ++i) {
                                                if (this.randomInt(10) >= 8) {
                                                    int item = 11 + this.randomInt(2);
                                                    this.player.counters[item]++;
                                                    this.rewardIds[i] = (byte) item;
                                                } else {
                                                    this.rewardIds[i] = 12;
                                                    this.player.counters[12]++;
                                                }
                                            }
                                        }
                                        break;
                                    case 2:
                                        for (int i = 11; i < 13; ++i) {
                                            if (this.player.counters[i] <= 0) {
                                                lacking = true;
                                            }
                                        }

                                        if (!lacking) {
                                            this.rewardIds = new byte[1];
                                            for (int i = 11; i < 13; ++i) {
                                                this.player.counters[i]--;
                                            }

                                            // Tier 2 uses items 11 and 12 and succeeds on rolls 4
                                            // to 9 (60%), giving item 13; on a failure the inputs
                                            // stay consumed.
                                            if (this.randomInt(10) > 3) {
                                                this.rewardIds[0] = 13;
                                                this.player.counters[13]++;
                                            } else {
                                                this.rewardIds = null;
                                                this.game.showMessage("\u5931\u8d25\u4e86", null, 0);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                if (lacking) {
                                    this.game.showMessage("\u6750\u6599\u4e0d\u8db3", null, 0);
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        // Counts have changed, so the list is rebuilt for paint.
                        int count = 0;
                        for (int i = 0; i < 17; ++i) {
                            if (this.player.counters[i] > 0) {
                                ++count;
                            }
                        }

                        this.craftList = new byte[count][2];
                        int index = 0;
                        for (int i = 0; i < 17; ++i) {
                            if (this.player.counters[i] > 0) {
                                this.craftList[index][0] = (byte) i;
                                this.craftList[index][1] = this.player.counters[i];
                                ++index;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                this.game.resetInput();
                this.redrawFlags = 1;
                this.screen = 2;
                break;
            }
            // Quest page. questIndices is rebuilt from unlockFlags every tick. Keys -1 and -2 move
            // the selection and close the description, and 5 toggles the description.
            case 10: {
                int unlockedCount = 0;
                for (int i = 0; i < this.unlockFlags.length; ++i) {
                    if (this.unlockFlags[i] != -1) {
                        ++unlockedCount;
                    }
                }

                int next = 0;
                this.questIndices = new byte[unlockedCount];
                for (int i = 0; i < this.unlockFlags.length; ++i) {
                    if (this.unlockFlags[i] != -1) {
                        this.questIndices[next] = (byte) i;
                        ++next;
                    }
                }

                switch (key) {
                    case -7:
                        this.showDetail = false;
                        this.detailIndex = 0;
                        this.screen = -1;
                        this.redrawFlags |= 5;
                        this.accessStat(0, 4, true);
                        this.game.resetInput();
                        this.game.repaintNow();
                        return false;
                    case -2:
                    case -1:
                        this.showDetail = false;
                        this.detailIndex = (byte) GameCanvas.adjustSelection(this.detailIndex, unlockedCount, key, 7);
                        break;
                    case 35:
                        this.screen = 3;
                        this.nextScreen();
                        break;
                    case 53:
                        this.showDetail = !this.showDetail;
                        break;
                    default:
                        break;
                }

                this.screen = 3;
                this.game.resetInput();
                this.redrawFlags |= 1;
                break;
            }
            // Shop page; craftList also serves as the sell list.
            case 11: {
                int itemCount = 0;
                for (int i = 0; i < 17; ++i) {
                    if (this.player.counters[i] > 0) {
                        ++itemCount;
                    }
                }

                this.craftList = new byte[itemCount][2];
                int next = 0;
                for (int i = 0; i < 17; ++i) {
                    if (this.player.counters[i] > 0) {
                        this.craftList[next][0] = (byte) i;
                        this.craftList[next][1] = this.player.counters[i];
                        ++next;
                    }
                }

                switch (key) {
                    case -7:
                        this.screen = -1;
                        this.shopCursor = 0;
                        this.listCursor = 0;
                        this.scrollOffset = 0;
                        this.redrawFlags |= 5;
                        this.accessStat(0, 4, true);
                        this.game.resetInput();
                        this.game.repaintNow();
                        return false;
                    case -4:
                    case -3:
                        switch (this.shopMode) {
                            case 0:
                                this.shopCursor = (byte) GameCanvas.adjustSelection(this.shopCursor, 3, key, 7);
                                break;
                            case 1:
                                // The sell list uses the same cursor rules as the equipment page.
                                if (key == -4) {
                                    if (this.scrollOffset != 0) {
                                        this.scrollOffset--;
                                    }

                                    if (this.shopCursor == this.craftList.length - 1) {
                                        this.listCursor = 0;
                                    } else if (this.listCursor < 6) {
                                        this.listCursor++;
                                    }
                                } else {
                                    if (this.listCursor != 0 && this.shopCursor > 0) {
                                        this.scrollOffset++;
                                    }

                                    if (this.shopCursor == 0) {
                                        this.listCursor = 6;
                                        if (this.craftList.length < 7) {
                                            this.listCursor = (byte) (this.craftList.length - 1);
                                        }

                                        this.scrollOffset = 0;
                                    } else if (this.listCursor > 0) {
                                        this.listCursor--;
                                    }
                                }

                                this.shopCursor = (byte) GameCanvas.adjustSelection(this.shopCursor, this.craftList.length, key, 7);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case -1:
                        // Switching between buy and sell resets the list position.
                        this.shopCursor = 0;
                        this.scrollOffset = 0;
                        this.listCursor = 0;
                        this.shopMode = (byte) GameCanvas.adjustSelection(this.shopMode, 2, key, 7);
                        break;
                    case 35:
                        this.nextScreen();
                        break;
                    case 53: {
                        if (this.shopMode == 0) {
                            // Buying item 14 + shopCursor costs its itemNames column 6 value, and
                            // selling pays that same column back per item.
                            int price = this.game.menuItemValue(this.itemNames, 14 + this.shopCursor, 6, 0, null, false);
                            // Buying requires the count to be below 9 and money to cover the price;
                            // the two messages tell which condition failed.
                            if (this.player.counters[14 + this.shopCursor] < 9 && this.player.money >= price) {
                                this.player.counters[14 + this.shopCursor]++;
                                this.player.money -= price;
                            } else if (this.player.counters[14 + this.shopCursor] < 9) {
                                this.game.showMessage("\u4f60\u7684\u91d1\u94b1\u4e0d\u8db3", null, 0);
                            } else {
                                this.game.showMessage("\u6b64\u9879\u7269\u54c1\u5df2\u88c5\u6ee1", null, 0);
                            }
                        } else {
                            if (this.craftList.length == 0) {
                                break;
                            }

                            int price = this.game.menuItemValue(this.itemNames, this.craftList[this.shopCursor][0], 6, 0, null, false);
                            if (this.player.counters[this.craftList[this.shopCursor][0]] > 0) {
                                this.player.counters[this.craftList[this.shopCursor][0]]--;
                                if (this.player.counters[this.craftList[this.shopCursor][0]] == 0) {
                                    this.shopCursor = 0;
                                    this.listCursor = 0;
                                    this.scrollOffset = 0;
                                }

                                this.player.money += price;
                            }
                        }

                        int count = 0;
                        for (int i = 0; i < 17; ++i) {
                            if (this.player.counters[i] > 0) {
                                ++count;
                            }
                        }

                        this.craftList = new byte[count][2];
                        int index = 0;
                        for (int i = 0; i < 17; ++i) {
                            if (this.player.counters[i] > 0) {
                                this.craftList[index][0] = (byte) i;
                                this.craftList[index][1] = this.player.counters[i];
                                ++index;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                this.screen = 7;
                this.game.resetInput();
                this.redrawFlags |= 1;
                break;
            }
            // Settings page: option 0 saves the game and the settings, 1 resumes play, 2 toggles
            // sound, 3 shows the text pages, and 4 offers to save and then pauses.
            case 12:
                switch (key) {
                    case -7:
                        this.screen = -1;
                        this.redrawFlags |= 5;
                        this.accessStat(0, 4, true);
                        this.game.resetInput();
                        this.game.repaintNow();
                        return false;
                    case -6:
                    case -5:
                    case 53:
                        switch (this.menuOption) {
                            case 0:
                                this.saveGame(0);
                                // saveSettings runs after saveGame, so a record id assigned by the
                                // first save is stored as well.
                                this.saveSettings();
                                this.game.showMessage("\u4fdd\u5b58\u6210\u529f", null, 0);
                                break;
                            case 1:
                                this.screen = -1;
                                this.redrawFlags |= 5;
                                this.accessStat(0, 4, true);
                                this.game.resetInput();
                                this.game.repaintNow();
                                return false;
                            case 2:
                                this.toggleMusic();
                                break;
                            case 3: {
                                // topLine is the wrapped line count plus 5, minus the lines that
                                // fit on the screen, clamped at 0: 30 wrapped lines with 16 lines
                                // per screen give 19. runPages also gets the game state to return
                                // to.
                                byte previousScreen = this.game.state;
                                this.game.state = 2;
                                int lineCount = this.game.wrappedText.length + 5;
                                int topLine = lineCount - GameCanvas.screenHeight / this.game.lineHeight;
                                if (topLine < 0) {
                                    topLine = 0;
                                }

                                this.game.resetInput();
                                this.game.runPages(topLine, previousScreen);
                                return false;
                            }
                            case 4:
                                if (this.game.confirm(this.game.getText(7, -1))) {
                                    this.saveGame(0);
                                }

                                // paused makes every later update return true at once.
                                this.paused = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        this.menuOption = (byte) GameCanvas.adjustSelection(this.menuOption, 5, key, 7);
                        break;
                    case 35:
                        this.screen = 4;
                        this.nextScreen();
                        break;
                    default:
                        break;
                }

                this.screen = 4;
                this.game.resetInput();
                this.redrawFlags |= 1;
                break;
            default:
                break;
        }

        // Fields 4 and 5 count down once per tick. Reaching 0 fires event 8, from the map's own
        // script for field 5 and from the global script for field 4, which matches where script
        // command 2 stored the delay.
        for (int slot = 4; slot <= 5; ++slot) {
            int timer = this.accessStat(slot, 0, false);
            if (timer > 0) {
                --timer;
                this.accessStat(slot, timer, true);
                if (timer <= 0) {
                    this.runEvent(8, slot == 5);
                }
            }
        }

        if (this.redrawFlags != 0) {
            // Five or more dropped items are all cleared at once.
            if (this.droppedItems.size() >= 5) {
                this.droppedItems.removeAllElements();
            }

            // Bit 2 drops effects whose info[3] is negative and rebuilds actors from the player
            // and every map object, sorted by insertActor.
            if ((this.redrawFlags & 2) != 0) {
                for (int i = 0; i < this.effects.size(); ++i) {
                    Actor effect = (Actor) this.effects.elementAt(i);
                    if (effect.info[3] < 0) {
                        this.effects.removeElement(effect);
                    }
                }

                this.actors.removeAllElements();
                this.insertActor(this.player);

                for (int i = 0; i < this.mapObjects.size(); ++i) {
                    this.insertActor((Unit) this.mapObjects.elementAt(i));
                }
            }

            this.game.repaintNow();
        }

        return false;
    }

    /**
     * Advances every effect once; update calls it only in play mode 4.
     */
    private void updateEffects() {
        for (int i = 0; i < this.effects.size(); ++i) {
            ((Actor) this.effects.elementAt(i)).update();
        }
    }

    /**
     * Passes an event to map objects in list order and stops at the first one whose update returns
     * true.
     */
    private void notifyActors(int event, int value) {
        for (int i = 0; i < this.mapObjects.size(); ++i) {
            if (((Unit) this.mapObjects.elementAt(i)).update(event, value)) {
                return;
            }
        }
    }

    /**
     * Writes the whole game state into one record: stats, each map table as a length and its
     * bytes, the player, every map object, then counters, slots, experience, points, set bonuses,
     * map, money, skills, flags, quest states and last slots. loadGame reads the same order, so a
     * field added here must be read at the same place there. The first save adds the record and
     * keeps its id in recordId; later saves overwrite it.
     */
    boolean saveGame(int slot) {
        boolean saved = false;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);

        try {
            try {
                this.game.writeArray(output, this.stats, 1);

                for (int i = 0; i < this.slotData.length; ++i) {
                    if (this.slotData[i] == null) {
                        output.writeByte(0);
                    } else {
                        output.writeByte(this.slotData[i].length);
                        output.write(this.slotData[i]);
                    }
                }

                this.player.save(output);

                for (int i = 0; i < this.mapObjects.size(); ++i) {
                    ((Unit) this.mapObjects.elementAt(i)).save(output);
                }

                for (int i = 0; i < this.player.counters.length; ++i) {
                    output.writeByte(this.player.counters[i]);
                }

                for (int i = 0; i < this.player.slots.length; ++i) {
                    for (int j = 0; j < this.player.slots[0].length; ++j) {
                        output.writeByte(this.player.slots[i][j]);
                    }
                }

                for (int i = 0; i < this.player.experience.length; ++i) {
                    output.writeInt(this.player.experience[i]);
                }

                for (int i = 0; i < this.player.points.length; ++i) {
                    output.writeByte(this.player.points[i]);
                }

                for (int i = 0; i < this.player.setBonuses.length; ++i) {
                    output.writeByte(this.player.setBonuses[i]);
                }

                output.writeByte(this.game.currentMap);
                output.writeShort(this.player.money);
                output.writeInt(this.player.skillLevels);
                output.writeBoolean(this.canTransform);
                output.writeBoolean(this.player.healthBarShown);
                output.writeBoolean(this.player.marked);
                output.writeBoolean(this.hardMode);
                output.writeByte(this.equippedSlot);
                output.writeBoolean(this.pointsAvailable);

                for (int i = 0; i < this.unlockFlags.length; ++i) {
                    output.writeByte(this.unlockFlags[i]);
                }

                output.writeByte(this.lastSlot);
                output.writeByte(this.lastEquip);
            } catch (Exception e) {
                e.printStackTrace();
            }

            output.close();
            byte[] data = stream.toByteArray();
            RecordStore store = RecordStore.openRecordStore(this.saveName, true);
            try {
                if (this.recordId < 0) {
                    this.recordId = store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(this.recordId, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * Writes soundOn and the two record ids to the settings record, each id as its low byte.
     * Returns false on any store error.
     */
    boolean saveSettings() {
        boolean saved = false;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);

        try {
            try {
                output.writeBoolean(this.soundOn);
                output.write(this.settingsRecordId);
                output.write(this.recordId);
            } catch (Exception e) {
                output.close();
            }

            output.close();
            byte[] data = stream.toByteArray();
            RecordStore store = RecordStore.openRecordStore(this.saveName, true);
            // With no records yet, the settings record is added first and its id is kept in
            // settingsRecordId; later calls overwrite that id.
            try {
                if (store.getNumRecords() <= 0) {
                    this.settingsRecordId = store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(this.settingsRecordId, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            saved = true;
        } catch (Exception e) {
        }

        return saved;
    }

    /**
     * Sets the camera offset so that (x, y), in map pixels or in cells when inTiles is set, lands
     * at the middle of viewBounds, then clamps it so the view does not show past the map. It then
     * recomputes the visible column and row range and marks the map for redraw. When the offset
     * did not change and force is false, it stops early and returns false.
     */
    boolean centerCamera(int x, int y, boolean inTiles, boolean force) {
        if (inTiles) {
            this.isoToScreen(x, y, this.scratchRect);
            x = this.scratchRect[0];
            y = this.scratchRect[1];
        }

        short previousX = this.scratchRect[6];
        short previousY = this.scratchRect[7];
        // With a 176-pixel-wide view, x 50 wants offset 88 - 50 = 38, which is clamped to 0 so the
        // map's left edge stays at the view edge. On a 400-pixel map, x 350 wants -262, which
        // becomes 176 - 400 = -224 so the right edge stays at the view edge.
        this.scratchRect[6] = (short) ((this.viewBounds[2] + this.viewBounds[0] >> 1) - x);
        if (this.scratchRect[6] > this.viewBounds[0]) {
            this.scratchRect[6] = this.viewBounds[0];
        }

        if (this.viewBounds[2] - this.scratchRect[6] > this.scratchRect[8]) {
            this.scratchRect[6] = (short) (this.viewBounds[2] - this.scratchRect[8]);
        }

        this.scratchRect[7] = (short) ((this.viewBounds[3] + this.viewBounds[1] >> 1) - y);
        if (this.scratchRect[7] > this.viewBounds[1]) {
            this.scratchRect[7] = this.viewBounds[1];
        }

        if (this.viewBounds[3] - this.scratchRect[7] > this.scratchRect[9]) {
            this.scratchRect[7] = (short) (this.viewBounds[3] - this.scratchRect[9]);
        }

        if (!force && previousX == this.scratchRect[6] && previousY == this.scratchRect[7]) {
            return false;
        }

        // The visible range starts at the cell under the view's top-left corner and ends one past
        // the cell under its bottom-right, rounded up and limited to the map size.
        this.scratchRect[2] = (short) ((this.viewBounds[0] - this.scratchRect[6]) / this.mapParams[10]);
        this.scratchRect[4] = (short) ((this.viewBounds[2] - this.scratchRect[6] + this.mapParams[10] - 1) / this.mapParams[10]);
        this.scratchRect[3] = (short) ((this.viewBounds[1] - this.scratchRect[7]) / this.mapParams[11]);
        this.scratchRect[5] = (short) ((this.viewBounds[3] - this.scratchRect[7] + this.mapParams[11] - 1) / this.mapParams[11]);
        if (this.scratchRect[5] > this.mapData.length) {
            this.scratchRect[5] = (short) this.mapData.length;
        }

        if (this.scratchRect[4] > this.mapData[this.scratchRect[3]].length) {
            this.scratchRect[4] = (short) this.mapData[this.scratchRect[3]].length;
        }

        this.redrawFlags |= 1;
        return true;
    }

    /**
     * Writes value into one layer field of a cell, masked to the layer's width: with mask 0xff and
     * shift 8, value 0x1ab stores 0xab and leaves the other bits alone. Returns false for a layer
     * outside 0 to 4, a zero mask or a cell off the map.
     */
    boolean setMapCell(int col, int row, int layer, int value) {
        if (layer >= 0 && layer <= 4) {
            int mask = this.layerMasks[layer];
            if (mask == 0) {
                return false;
            }
            byte shift = this.mapParams[layer + 1];
            if (col >= 0 && row >= 0 && row < this.mapData.length && col < this.mapData[row].length) {
                int masked = value & mask;
                this.mapData[row][col] &= ~(mask << shift);
                this.mapData[row][col] |= masked << shift;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Moves to the next menu page after resetting every page cursor, wrapping from page 4 back to
     * 0. Callers set screen to the current page first, so from the quest page (3) this opens
     * settings (4). Pages map to modes as 0 to 8, 1 to 7, 2 to 9, 3 to 10 and 4 to 12.
     */
    void nextScreen() {
        this.menuCursor = 0;
        this.craftTab = 0;
        this.subCursor = 0;
        this.itemCursor = 0;
        this.listCursor = 0;
        this.scrollOffset = 0;
        this.shopCursor = 0;
        this.listCursor = 0;
        this.craftTier = 0;
        this.showDetail = false;
        this.detailIndex = 0;
        if (this.player.points[0] == 0 && this.player.points[1] == 0) {
            this.pointsAvailable = false;
        }

        if (this.screen < 4) {
            ++this.screen;
        } else {
            this.screen = 0;
        }

        switch (this.screen) {
            case 0:
                this.accessStat(0, 8, true);
                break;
            case 1:
                this.cursorX = 20;
                this.cursorY = 16;
                this.accessStat(0, 7, true);
                break;
            case 2:
                this.accessStat(0, 9, true);
                break;
            case 3:
                this.accessStat(0, 10, true);
                break;
            case 4:
                this.accessStat(0, 12, true);
                break;
            default:
                break;
        }
    }

    // each script word: bits 28-31 trigger, 24-27 condition, 20-23 command, rest arguments
    boolean runScript(int[] script, int trigger, int value, int altValue, String[] texts, Unit target) {
        // Runs, in order, every word of script whose trigger matches; nothing runs for a null
        // script or a value of 7. A word applies when its condition in bits 24 to 26 is 0 or
        // equals value, or equals altValue when bit 27 is set. Returns true when a trigger 4 word
        // matched or a map switch ran.
        if (script != null && value != 7) {
            boolean handled = false;

            for (int i = 0; i < script.length; ++i) {
                if ((script[i] >> 28 & 0xf) == trigger) {
                    int condition = script[i] >> 24 & 7;
                    if (condition == 0 || ((script[i] >> 27 & 1) == 0 ? condition == value : condition == altValue)) {
                        // Trigger 4 words first set the player's action back to stats[9].
                        if (trigger == 4) {
                            this.player.setAction(this.player.stats[9], 0);
                            this.game.resetInput();
                            handled = true;
                        }

                        switch (script[i] >> 20 & 0xf) {
                            // Command 0 shows texts[bits 10 to 17] page by page. A page that
                            // starts with '@' is anchored to target and one that starts with '^'
                            // to the player: the bubble frames of overlay layer 1 play first with
                            // sleepFrame(50) between them, and the marker character is removed
                            // before the page is shown. Every page must be non-empty.
                            case 0: {
                                int textIndex = script[i] >> 10 & 0xff;
                                int[] frame = (int[]) this.game.overlayLayers.elementAt(1);
                                String[] pages = this.game.splitLines(texts[textIndex]);
                                this.player.marked = false;

                                for (int page = 0; page < pages.length; ++page) {
                                    int[] options = null;
                                    boolean anchored = false;
                                    char first = pages[page].charAt(0);
                                    this.game.typedChars = 0;
                                    if (first == '@' && target != null) {
                                        if (!anchored) {
                                            this.game.showAnchor = true;
                                            this.loopIndex = 0;
                                            while (this.loopIndex < frame.length) {
                                                this.textX = (short) (target.attrs[0] + this.scratchRect[6]);
                                                this.textY = (short) (target.attrs[1] + this.scratchRect[7]);
                                                // On the last frame, the bubble moves down to at
                                                // least y 94 and is centred horizontally: a speaker
                                                // at y 40 ends at 94.
                                                if (this.loopIndex == frame.length - 1) {
                                                    if (this.textY - 94 < 0) {
                                                        this.textY += 94 - this.textY;
                                                    }

                                                    this.textX = (short) (GameCanvas.screenWidth / 2);
                                                }

                                                this.redrawFlags |= 2;
                                                this.game.repaintNow();
                                                this.game.sleepFrame(50);
                                                this.loopIndex++;
                                            }
                                        }

                                        anchored = true;
                                        pages[page] = pages[page].substring(1);
                                    } else if (first == '^') {
                                        if (!anchored) {
                                            this.game.showAnchor = true;
                                            this.loopIndex = 0;
                                            while (this.loopIndex < frame.length) {
                                                this.textX = (short) (this.player.attrs[0] + this.scratchRect[6]);
                                                this.textY = (short) (this.player.attrs[1] + this.scratchRect[7]);
                                                if (this.loopIndex == frame.length - 1) {
                                                    if (this.textY - 94 < 0) {
                                                        this.textY += 94 - this.textY;
                                                    }

                                                    this.textX = (short) (GameCanvas.screenWidth / 2);
                                                }

                                                this.redrawFlags |= 2;
                                                this.game.repaintNow();
                                                this.game.sleepFrame(50);
                                                this.loopIndex++;
                                            }
                                        }

                                        anchored = true;
                                        pages[page] = pages[page].substring(1);
                                    }

                                    if (!anchored) {
                                        this.game.layoutMode = 0;
                                        this.game.showMessage(pages[page], options, 0);
                                    } else {
                                        this.game.showMessage(pages[page], options, 1);
                                    }
                                }

                                this.loopIndex = 0;
                                this.game.layoutMode = 0;
                                this.game.typedChars = 0;
                                this.game.showAnchor = false;
                                break;
                            }
                            // Command 1 switches maps, with the map id in bits 12 to 19, tile
                            // column in bits 7 to 11, row in bits 2 to 6 and action in bits 0 and
                            // 1. For map 5, column 10, row 3 and action 1 those bits are 20480 +
                            // 1280 + 12 + 1 = 21773. It runs event 3, clears markers, enters the
                            // map, centres the camera on the tile and returns at once, so later
                            // words do not run.
                            case 1: {
                                int mapId = script[i] >> 12 & 0xff;
                                int tileX = script[i] >> 7 & 0x1f;
                                int tileY = script[i] >> 2 & 0x1f;
                                int action = script[i] & 3;
                                this.applyPendingEffects();
                                this.player.stats[29] = (byte) tileX;
                                this.player.stats[30] = (byte) tileY;
                                this.game.currentMap = (byte) mapId;
                                this.runEvent(3, true);
                                this.notifyActors(3, 0);
                                // busy makes the next update play the slide transition.
                                this.busy = true;
                                this.droppedItems.removeAllElements();
                                switch (mapId) {
                                    case 0:
                                    case 2:
                                    case 8:
                                        this.playBgm(1);
                                        break;
                                    default:
                                        this.playBgm(-1);
                                        break;
                                }

                                for (int j = 0; j < this.mapObjects.size(); ++j) {
                                    Unit unit = (Unit) this.mapObjects.elementAt(j);
                                    unit.marked = false;
                                    unit.healthBarShown = false;
                                }

                                this.fullRedraw = true;
                                this.player.marked = false;
                                this.player.healthBarShown = false;
                                this.mapCached = false;
                                this.enterMap(mapId, tileX, tileY, action);
                                this.centerCamera(tileX, tileY, true, true);
                                this.actors.removeAllElements();
                                this.insertActor(this.player);
                                this.redrawFlags = 127;
                                return true;
                            }
                            // Command 2 sets a delay of the low 20 bits plus 200 ticks: on
                            // target's attrs[2] when there is a target, otherwise in timer field 5
                            // for the map's own script or field 4 for any other script. Both timer
                            // fields are 16 bits wide.
                            case 2: {
                                int delay = (script[i] & 0xfffff) + 200;
                                if (target != null) {
                                    target.attrs[2] = (short) delay;
                                    break;
                                }

                                if (script == this.scripts[0]) {
                                    this.accessStat(5, delay, true);
                                    break;
                                }

                                this.accessStat(4, delay, true);
                                break;
                            }
                            // Command 3 writes the 4-bit value into entry bits 4 to 11 of the
                            // table of map bits 12 to 19. On the current map, it also calls tick
                            // with the new value on every unit whose stats[8] equals that entry.
                            case 3: {
                                int mapId = script[i] >> 12 & 0xff;
                                int objectId = script[i] >> 4 & 0xff;
                                int newValue = script[i] & 0xf;
                                this.readAiValue(mapId, objectId, newValue, true);
                                if (mapId == this.accessStat(2, 0, false)) {
                                    for (int j = 0; j < this.mapObjects.size(); ++j) {
                                        Unit unit = (Unit) this.mapObjects.elementAt(j);
                                        if (unit.stats[8] == objectId) {
                                            unit.tick(newValue);
                                        }
                                    }
                                }
                                break;
                            }
                            // Command 4 opens the shop: it loads the banner frames and the item
                            // table, then sets mode 11.
                            case 4:
                                this.game.loadTileData(10, this.game.banners, true);
                                this.game.loadFrameData(0, this.itemNames);
                                this.accessStat(0, 11, true);
                                break;
                            // Command 5 calls setLevel on target with bits 12 to 19, bits 4 to 11
                            // minus 25, and player.stats[5]. The player then takes action bits 0
                            // to 2; any other target takes action 0.
                            case 5:
                                if (target != null) {
                                    target.setLevel(script[i] >> 12 & 0xff, (script[i] >> 4 & 0xff) - 25, this.player.stats[5]);
                                    if (target == this.player) {
                                        target.setAction(script[i] & 7, 0);
                                        break;
                                    }

                                    target.setAction(0, 0);
                                }
                                break;
                            // Command 6 takes an item id from bits 10 to 19 and an amount from
                            // bits 0 to 9 minus 500, so 505 adds 5 and 490 takes 10. Ids 90 and up
                            // change counters[id - 90] while it is below 9, ids below 20 go to
                            // handleCounter, 30 and 31 run map actions, 50 to 69 grant a quest,
                            // and 70 to 89 give it state 2.
                            case 6: {
                                int itemId = script[i] >> 10 & 0x3ff;
                                int amount = (script[i] & 0x3ff) - 500;
                                if (itemId >= 90 && this.player.counters[itemId - 90] < 9) {
                                    this.player.counters[itemId - 90] += amount;
                                }

                                if (itemId < 20) {
                                    // Ids below 20 go through handleCounter at the target's position,
                                    // so a target is required here.
                                    this.player.handleCounter(itemId, amount, true, target.attrs[0], target.attrs[1]);
                                } else {
                                    switch (itemId) {
                                        // Id 30 gives the first unit whose stats[8] matches the
                                        // low 5 bits fixed values in stats 2, 3, 16, 17 and 18.
                                        case 30:
                                            for (int j = 0; j < this.mapObjects.size(); ++j) {
                                                Unit unit = (Unit) this.mapObjects.elementAt(j);
                                                if (unit.stats[8] == (script[i] & 0x1f)) {
                                                    unit.stats[2] = 7;
                                                    unit.stats[3] = 6;
                                                    unit.stats[16] = 7;
                                                    unit.stats[17] = 6;
                                                    unit.stats[18] = 6;
                                                    break;
                                                }
                                            }
                                            break;
                                        case 31: {
                                            // pan the camera to object 10 and back
                                            this.mapCached = false;
                                            int cameraX = this.player.attrs[0];
                                            int cameraY = this.player.attrs[1];
                                            this.centerCamera(cameraX, cameraY, false, false);

                                            for (int j = 0; j < this.mapObjects.size(); ++j) {
                                                Unit unit = (Unit) this.mapObjects.elementAt(j);
                                                if (unit.stats[8] == 10) {
                                                    // For object 10, the camera moves 4 pixels per step
                                                    // in x, for a quarter of the horizontal distance in
                                                    // steps, then does the same in y, repainting every
                                                    // step with visible units' stats[7] reset. It always
                                                    // moves in the positive direction and finally
                                                    // returns to the player.
                                                    for (int step = 0; step < Math.abs(unit.attrs[0] - this.player.attrs[0]) / 4; ++step) {
                                                        cameraX += 4;
                                                        this.actors.removeAllElements();
                                                        this.insertActor(this.player);

                                                        for (int k = 0; k < this.mapObjects.size(); ++k) {
                                                            this.insertActor((Unit) this.mapObjects.elementAt(k));
                                                            if (((Unit) this.mapObjects.elementAt(k)).visible) {
                                                                ((Unit) this.mapObjects.elementAt(k)).stats[7] = 0;
                                                            }
                                                        }

                                                        this.centerCamera(cameraX, cameraY, false, false);
                                                        this.redrawFlags |= 2;
                                                        this.game.sleepFrame(50);
                                                        this.game.repaintNow();
                                                    }

                                                    this.mapCached = false;

                                                    for (int step = 0; step < Math.abs(unit.attrs[1] - this.player.attrs[1]) / 4; ++step) {
                                                        cameraY += 4;
                                                        this.centerCamera(cameraX, cameraY, false, false);
                                                        this.redrawFlags |= 2;
                                                        this.actors.removeAllElements();
                                                        this.insertActor(this.player);

                                                        for (int k = 0; k < this.mapObjects.size(); ++k) {
                                                            this.insertActor((Unit) this.mapObjects.elementAt(k));
                                                            if (((Unit) this.mapObjects.elementAt(k)).visible) {
                                                                ((Unit) this.mapObjects.elementAt(k)).stats[7] = 0;
                                                            }
                                                        }

                                                        this.game.sleepFrame(50);
                                                        this.game.repaintNow();
                                                    }

                                                    this.mapCached = false;
                                                    this.centerCamera(this.player.attrs[0], this.player.attrs[1], false, false);
                                                }
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }

                                // Ids 50 to 69 set state 1 only if the quest was not yet granted;
                                // ids 70 to 89 set state 2 in every case.
                                if (itemId >= 50 && itemId < 70 && this.unlockFlags[itemId - 50] == -1) {
                                    this.unlockFlags[itemId - 50] = 1;
                                }

                                if (itemId >= 70 && itemId < 90) {
                                    this.unlockFlags[itemId - 70] = 2;
                                }
                                break;
                            }
                            // Command 7 adds the amount in bits 0 to 5 to the point kind in bits
                            // 14 to 19.
                            case 7: {
                                int kind = script[i] >> 14 & 0x3f;
                                int amount = script[i] & 0x3f;
                                this.player.addPoints(kind, amount);
                                break;
                            }
                            // Command 8 writes bits 5 to 9, when nonzero, into entry bits 0 to 4
                            // of the table of map bits 10 to 17. On the current map it sets
                            // stats[7] to -1 for matching units; a map never visited is skipped.
                            case 8: {
                                int currentMap = this.accessStat(2, 0, false);
                                int mapId = script[i] >> 10 & 0xff;
                                int objectId = script[i] & 0x1f;
                                int newValue = script[i] >> 5 & 0x1f;
                                if (this.slotData[mapId] != null) {
                                    if (newValue > 0) {
                                        this.slotData[mapId][objectId] = (byte) newValue;
                                    }

                                    if (mapId == currentMap) {
                                        for (int j = 0; j < this.mapObjects.size(); ++j) {
                                            Unit unit = (Unit) this.mapObjects.elementAt(j);
                                            if (unit.stats[8] == objectId) {
                                                unit.stats[7] = -1;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // Command 9 saves the game.
                            case 9:
                                this.saveGame(script[i] & 0xff);
                                break;
                            // Command 10 sets flag number bits 1 to 10 to bit 0: flag 37 is bit 5
                            // of flags[1].
                            case 10: {
                                int flagIndex = script[i] >> 1 & 0x3ff;
                                int bit = script[i] & 1;
                                int word = flagIndex / 32;
                                int offset = flagIndex % 32;
                                this.flags[word] &= ~(1 << offset);
                                this.flags[word] |= bit << offset;
                                break;
                            }
                            // Command 11 asks the question in texts[bits 14 to 19]. On yes, when
                            // the cost in bits 0 to 7 is 0 or handleCounter accepts it for slot
                            // bits 8 to 13, it calls handleCounter with the negated cost and runs
                            // the trigger 9 words. Otherwise it runs the trigger 10 words, with
                            // the same values in both cases.
                            case 11: {
                                int textIndex = script[i] >> 14 & 0x3f;
                                int slot = script[i] >> 8 & 0x3f;
                                int cost = script[i] & 0xff;
                                if (this.game.confirm(texts[textIndex]) && (cost <= 0 || this.player.handleCounter(slot, cost, false, 1, 0))) {
                                    this.player.handleCounter(slot, -cost, false, 0, 0);
                                    this.runScript(script, 9, value, altValue, texts, target);
                                    break;
                                }

                                this.runScript(script, 10, value, altValue, texts, target);
                                break;
                            }
                            // Command 12 requires handleCounter to accept the cost when it is
                            // above 0. It then shows the first line of the text as the question
                            // and the remaining lines as answers.
                            case 12: {
                                int textIndex = script[i] >> 14 & 0x3f;
                                int slot = script[i] >> 8 & 0x3f;
                                int cost = script[i] & 0xff;
                                if (cost > 0 && !this.player.handleCounter(slot, cost, false, 0, 0)) {
                                    break;
                                }

                                String[] parts = this.game.splitLines(texts[textIndex]);
                                if (parts.length > 1) {
                                    String question = parts[0];
                                    String[] answers = new String[parts.length - 1];

                                    for (int j = 0; j < answers.length; ++j) {
                                        answers[j] = parts[j + 1];
                                    }

                                    int choice = this.game.showChoice(question, answers);
                                    if (choice >= 0) {
                                        if (choice == 1) {
                                            this.canTransform = true;
                                        }

                                        // A chosen answer reruns the script with trigger 11,
                                        // passing value = choice + 2 and altValue = choice, so
                                        // conditions can match either form. Answer index 1 also
                                        // sets canTransform.
                                        this.runScript(script, 11, choice + 2, choice, texts, target);
                                    }
                                }
                                break;
                            }
                            // Command 13 moves the player to column bits 10 to 15 and row bits 4
                            // to 9 on the current map. It sets the tile fields in stats and the
                            // pixel position in attrs[0] and [1].
                            case 13: {
                                byte tileX = (byte) (script[i] >> 10 & 0x3f);
                                byte tileY = (byte) (script[i] >> 4 & 0x3f);
                                this.player.stats[0] = tileX;
                                this.player.stats[1] = tileY;
                                this.player.stats[29] = tileX;
                                this.player.stats[30] = tileY;
                                this.isoToScreen(tileX, tileY, this.player.attrs);
                                break;
                            }
                            // Command 14 writes the 7-bit value to layer bits 7 to 9 at column
                            // bits 15 to 19 and row bits 10 to 14.
                            case 14:
                                this.setMapCell(script[i] >> 15 & 0x1f, script[i] >> 10 & 0x1f, script[i] >> 7 & 7, script[i] & 0x7f);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            return handled;
        }
        return false;
    }

    /**
     * Runs one trigger. With mapLocal, it uses the current map's script 0, matching value against
     * entry 0 of the map's table and altValue against the stage; otherwise it uses the global
     * script, matching both against the stage.
     */
    private void runEvent(int trigger, boolean mapLocal) {
        int stage = this.accessStat(1, 0, false);
        if (mapLocal) {
            if (this.scripts != null) {
                this.runScript(this.scripts[0], trigger, this.readAiValue(-1, 0, 0, false), stage, this.scriptTexts[0], null);
            }
        } else {
            this.runScript(this.game.globalScript, trigger, stage, stage, this.game.strings, null);
        }
    }
}

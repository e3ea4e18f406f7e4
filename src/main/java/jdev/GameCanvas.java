/*
 * Runs a full-screen phone game front end: the constructor reads one packed resource blob into
 * memory, and later loaders seek into it through per-section offset tables to build strings,
 * frames, tile vectors, maps and sounds. A worker thread started by the constructor plays the
 * intro, loads the UI frame vectors, then loops at about 20 frames a second, switching on state
 * between the main menu and the GameScreen scene. Blocking helpers such as runMenu, runPages and
 * showPrompt each run their own loop that polls keys, repaints synchronously and sleeps, so they
 * hold the calling thread until dismissed. Images are shared through reference counts that each
 * loaded vector or map adjusts, and paint reads the fields those loops set.
 */
package jdev;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * When set, paint draws the overlay frame at the scene's text position on every frame, cycling
	 * by scene.loopIndex.
	 */
	protected boolean showAnchor;
	/**
	 * 0 selects the boxed, paged text layout; a nonzero value comes from showPrompt's typewriter
	 * path and selects the single-line layout in drawTextBox, with value 1 also giving paint its
	 * fixed 48-pixel option area.
	 */
	protected byte layoutMode;

	static final byte TOOL_ITEM = 3;
	static final byte TOOL_WEAPON = 1;
	static final byte TOOL_SHIELD = 2;
	static final byte TOOL_NONE = 0;
	static final byte TOOL_BOMB = 5;
	/**
	 * TOOL_ARROW shares the value 3 with TOOL_ITEM, so the two cannot be told apart by value.
	 */
	static final byte TOOL_ARROW = 3;
	static final byte TOOL_KEY = 4;
	static final byte TOOL_MAP = 6;
	static final byte SLOT_PRIMARY = 1;
	static final byte DIR_NONE = 0;
	static final byte SLOT_SECONDARY = 7;
	static final byte SLOT_TERTIARY = 2;

	/**
	 * runMenu, runPages and showPrompt treat -8 and -7 as cancel keys; run pairs -9 with -6 to
	 * open the in-game menu.
	 */
	static final int KEY_SOFT_LEFT = -8;
	static final int KEY_SOFT_RIGHT = -9;
	static final byte FOCUS_LIST = 2;
	static final byte FOCUS_BUTTONS = 4;

	public final byte difficulty;
	public final byte startIndex;
	public final byte endIndex;
	static final byte DIR_UP = 1;
	public final byte cellSpacing;
	public final byte maxLevel;
	static final byte TILE_SIZE = 8;
	/**
	 * The four codes are assigned in the constructor as 0, 1, 100 and 101; paint and run switch on
	 * those literal values, and states 2 and 3 (help and credits pages) have no named constant.
	 */
	private final byte STATE_INIT;
	private final byte STATE_MENU;
	private final byte STATE_GAME;
	private final byte STATE_INTRO;
	private boolean canCancel;
	/**
	 * Together with a positive loadPercent this enables the loading bar in paint.
	 */
	private boolean loadingBar;
	private boolean paused;
	/**
	 * Ends run's main loop once the exit command has saved and released the scene.
	 */
	private boolean exitRequested;
	/**
	 * Frame counter that lets runMenu step pendingShift toward zero about every twelve frames.
	 */
	public int repeatTick;
	/**
	 * Built lazily by crc32 and set back to null after each palette rewrite in
	 * recolorImageWithMap.
	 */
	private int[] crcTable;
	/**
	 * Defaults that the blob's settings block may override; the constructor then replaces both
	 * with the real canvas size.
	 */
	static short screenHeight = 128;
	static byte soundVolume = 0;
	static short screenWidth = 128;
	/**
	 * One slot per entry of section 3's offset table; a slot is loaded from imagePaths when its
	 * count in imageRefCounts is positive and nulled when the count falls to zero or below.
	 */
	protected Image[] images;
	protected Font font;
	private GameScreen scene;
	private int[] iconSprites;
	/**
	 * Pairs of raw and replacement key codes from the optional settings block; keyPressed swaps
	 * the first matching raw code.
	 */
	private byte[] keyMap;
	protected byte currentMap;
	/**
	 * Two ints per sprite at index frame*2: image index in the top byte and x, y source offsets
	 * biased by 2048 in 12-bit fields, then rotation code, width and height in the same layout.
	 */
	private int[] spriteTable;
	private byte transitionType;
	/**
	 * Composite frames; each int packs a sprite id in bits 20 to 30 and x, y offsets biased by 512
	 * in two 10-bit fields.
	 */
	protected int[][] frameTable;
	protected int[] globalScript;
	public byte[] imageRefCounts;
	protected byte[][] textData;
	private short boxHeight;
	private byte selectedIndex;
	/**
	 * Low three bits choose which hint labels a prompt shows and how its keys close it; bit 3
	 * makes showPrompt force a full scene redraw when it closes.
	 */
	private byte buttonMask;
	private short boxWidth;
	private short boxY;
	/**
	 * Key state shared by keyPressed, keyReleased and pollKey; pollKey returns heldKey on every
	 * poll while keyDelay is not positive, and keyReleasedFlag tells it to clear everything after
	 * delivering the key once.
	 */
	private int heldKey;
	protected byte lineHeight;
	/**
	 * 10 to 100 while updateImageRefs loads images, then -1; paint shows the bar only while it is
	 * positive.
	 */
	private byte loadPercent;
	private int pageCount;
	private byte itemCount;
	private int labelX;
	private int labelY;
	protected int[][][] tileFrames;
	protected int[] frameOffsets;
	/**
	 * Shared cursor: the scroll line of the help and credits pages, the first visible line of a
	 * prompt, and the highlighted row of runMenu, which also returns it.
	 */
	private int pageIndex;
	/**
	 * Progress of slideTransition, read by paint to place the moving corner of the transition
	 * triangle.
	 */
	protected short slideOffset;
	private byte keyDelay;
	private byte repeatDelay;
	private byte[] resourceBytes;
	/**
	 * Per-section tables of byte offsets into resourceBytes: 1 frame data, 2 sounds, 3 sizes the
	 * image array, 4 tile vectors, 5 maps, as used by the loaders below.
	 */
	private int[][] sectionOffsets;
	public byte state;
	private int keyReleasedFlag;
	private int textCursor;
	private int tick;
	protected Vector settingsLayers;
	protected Vector hintLayers;
	protected Vector menuLayers;
	protected Vector overlayLayers;
	protected Vector hardSkillSlotLayers;
	protected Vector continueLayers;
	protected Vector pauseLayers;
	protected Vector gameLayers;
	protected Vector shopLayers;
	protected Vector listLayers;
	protected Vector skillSlotLayers;
	protected Vector statusLayers;
	protected Vector banners;
	/**
	 * Counts characters revealed across a whole typewriter prompt; drawTextBox compares it with
	 * the previous line's length to decide whether that line is still shown.
	 */
	public byte typedChars;
	/**
	 * Fifty particles in three bands: 0 to 9 small and grey, 10 to 24 small and white, 25 to 49
	 * larger, each band moved at its own speed by scrollParticles.
	 */
	public final static int[] snowX = new int[50];
	public final static int[] snowY = new int[50];
	protected String[] strings;
	public String[] wrappedText;
	private String[] imagePaths;
	private String[] messageLines;
	private String[] menuItems;
	private String[] choices;
	private String resourcePath = "/res.png";
	private Thread worker;
	private Vector backgroundLayers;
	public Vector uiFrames;
	protected Vector creditsLayers;
	/**
	 * Extra horizontal drift added to every particle per frame; runMenu eases it back toward zero.
	 */
	public int pendingShift;

	/**
	 * Sets defaults, then parses the blob header, offset tables, strings, sprite and frame tables
	 * and the optional settings block in a fixed order; the reads must follow the blob's layout
	 * exactly because later loaders locate data only through these tables.
	 */
	public GameCanvas() {
		imagePaths = new String[] { "/mt.png", "/st.png", "/map0.png", "/walls.png", "/map1.png", "/h0.png", "/mm.png", "/num.png",
				"/eff.png", "/objs.png", "/en1.png", "/en2.png", "/en3.png", "/en4.png", "/ui1.png", "/ui2.png",
				"/ui3.png", "/ui4.png", "/npc.png", "/en5.png", "/word.png", "/ui7.png", "/ui8.png", "/map2.png",
				"/map3.png", "/map4.png", "/bu1.png", "/boo.png", "/ui5.png", "/num1.png", "/bot.png", "/ku.png",
				"/word1.png", "/boss.png", "/en6.png", "/en7.png", "/en8.png", "/bx.png", "/co.png" };
		loadingBar = true;
		keyMap = null;
		heldKey = 0;
		keyDelay = 0;
		repeatDelay = 0;
		keyReleasedFlag = 0;
		tick = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Two pixels of leading over the font height; all text layout steps by this value.
		lineHeight = (byte) (font.getHeight() + 2);
		uiFrames = new Vector();
		iconSprites = null;
		textCursor = 0;
		typedChars = 0;
		transitionType = -1;
		backgroundLayers = new Vector();
		creditsLayers = new Vector();
		exitRequested = false;
		paused = false;
		STATE_INIT = 0;
		STATE_INTRO = 1;
		STATE_MENU = 100;
		STATE_GAME = 101;
		startIndex = 0;
		endIndex = 1;
		maxLevel = 3;
		difficulty = 2;
		cellSpacing = 4;
		canCancel = true;
		menuItems = null;
		gameLayers = new Vector();
		hardSkillSlotLayers = new Vector();
		settingsLayers = new Vector();
		skillSlotLayers = new Vector();
		listLayers = new Vector();
		pauseLayers = new Vector();
		statusLayers = new Vector();
		banners = new Vector();
		overlayLayers = new Vector();
		hintLayers = new Vector();
		menuLayers = new Vector();
		shopLayers = new Vector();
		continueLayers = new Vector();
		messageLines = null;
		choices = null;
		// Any failure while reading the blob is swallowed, leaving later fields null and the
		// worker thread unstarted.
		try {
			InputStream in = getClass().getResourceAsStream(resourcePath);
			DataInputStream stream = new DataInputStream(in);
			// Header: section count in the top byte, settings flag in bit 23, total size in the low 23 bits
			int header = stream.readInt();
			boolean hasSettings = ((header >> 23) & 1) != 0;
			sectionOffsets = new int[header >> 24][];
			int dataSize = header & 0x7fffff;
			// The buffer spans the whole blob, header included, so section offsets work as
			// absolute positions; the first four bytes stay zero and are skipped below.
			resourceBytes = new byte[dataSize];
			stream.readFully(resourceBytes, 4, dataSize - 4);

			stream.close();
			ByteArrayInputStream mem = new ByteArrayInputStream(resourceBytes);
			DataInputStream data = new DataInputStream(mem);
			data.skip(4L);

			// Each section's offset table is an int array with a short length prefix.
			for (int idx = 0; idx < sectionOffsets.length; idx++) {
				sectionOffsets[idx] = (int[]) readArray(data, 0, 1);
			}

			images = new Image[sectionOffsets[3].length];
			imageRefCounts = new byte[images.length];

			// Every count starts at 1, so the first load pass with bit 1 set loads every slot that
			// has not been released since.
			for (int idx = 0; idx < imageRefCounts.length; idx++) {
				imageRefCounts[idx] = 1;
			}

			// A leading string is read and discarded to keep the stream aligned with the arrays
			// that follow.
			data.readUTF();
			strings = (String[]) readArray(data, 0, 0);
			globalScript = (int[]) readArray(data, 0, 1);
			// Reads the sprite count and sizes the table at two ints per sprite; readArray then
			// reads that exact count with no length prefix.
			spriteTable = new int[data.readShort() << 1];
			spriteTable = (int[]) readArray(data, spriteTable.length, 1);
			short frameCount = data.readShort();
			frameTable = new int[frameCount][];
			for (int idx = 0; idx < frameCount; idx++) {
				frameTable[idx] = (int[]) readArray(data, 0, 1);
			}
			// Each tile entry is an int followed by a byte-counted list of int arrays.
			byte tileCount = data.readByte();
			frameOffsets = new int[tileCount];
			tileFrames = new int[tileCount][][];

			for (int idx = 0; idx < tileCount; idx++) {
				frameOffsets[idx] = data.readInt();
				short spriteCount = data.readByte();
				tileFrames[idx] = new int[spriteCount][];
				for (int sub = 0; sub < spriteCount; sub++) {
					tileFrames[idx][sub] = (int[]) readArray(data, 0, 1);
				}
			}
			// Optional block: sound volume, preferred screen size and a key remap table of byte
			// pairs.
			if (hasSettings) {
				soundVolume = data.readByte();
				screenWidth = data.readShort();
				screenHeight = data.readShort();
				byte keyCount = data.readByte();
				if (keyCount > 0) {
					keyMap = (byte[]) readArray(data, keyCount << 1, 3);
				}
			}
			data.close();
			// The scene is told how many maps section 5 holds, or zero when that section is
			// absent.
			scene = new GameScreen(this, sectionOffsets[5] == null ? 0 : sectionOffsets[5].length);
			screenWidth = (short) getWidth();
			screenHeight = (short) getHeight();
			// Tile set 0 becomes the background shown during the intro countdown.
			loadTileData(0, backgroundLayers, true);
			worker = new Thread(this);
			// tick doubles as the intro countdown; keyPressed shortens it while state is
			// STATE_INIT.
			tick = 10;
			worker.start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Adds 5 to scene.randomInt(1000) and folds into max - min + 1 values, so max must not be
	 * below min; e.g. min 1, max 3 and a draw of 7 give (12 % 3) + 1 = 1.
	 */
	int randomInRange(int min, int max) {
		return (5 + scene.randomInt(1000)) % (max - min + 1) + min;
	}

	/**
	 * Mode 8 sets no hint bits, so either a confirm or cancel key closes the box with result 4,
	 * and bit 3 forces a scene redraw afterwards.
	 */
	void showMessage(String text, int[] tiles, int mode) {
		showPrompt(text, 8, 0, null, tiles, mode);
	}

	boolean confirm(String text) {
		// Mode 11 shows both hint labels; confirm keys return 1 and cancel keys 2, so only
		// confirmation yields true.
		return showPrompt(text, 11, 0, null, null, 0) == 1;
	}

	/**
	 * Copies the PNG bytes and, for modes 10, 12 and 13, swaps seven source colours for that
	 * mode's seven replacement colours through recolorImage; any other mode returns the unchanged
	 * copy.
	 */
	byte[] recolorPalette(byte[] data, int mode) {
		byte[] recolored = new byte[data.length];
		System.arraycopy(data, 0, recolored, 0, recolored.length);
		int[] palette = new int[7];
		switch (mode) {
			case 10:
				palette[0] = 7405568;
				palette[1] = 3473664;
				palette[2] = 9240578;
				palette[3] = 12058633;
				palette[4] = 14155789;
				palette[5] = 15347770;
				palette[6] = 16144221;
				recolored = recolorImage(data, palette, mode);
				break;
			case 12:
				palette[0] = 8332288;
				palette[1] = 11482920;
				palette[2] = 13053761;
				palette[3] = 15686744;
				palette[4] = 14721696;
				palette[5] = 15979476;
				palette[6] = 15979476;
				recolored = recolorImage(data, palette, mode);
				break;
			case 13:
				palette[0] = 6364188;
				palette[1] = 10628654;
				palette[2] = 13986410;
				palette[3] = 14983328;
				palette[4] = 14983328;
				palette[5] = 14983328;
				palette[6] = 14983328;
				recolored = recolorImage(data, palette, mode);
				break;
		}
		return recolored;
	}

	/**
	 * recolorImageWithMap stores this inverted value as the palette chunk checksum, matching the
	 * final inversion that CRC-32 applies.
	 */
	public int crcComplement(byte[] data, int offset, int length) {
		return ~crc32(data, offset, length);
	}

	/**
	 * Drops any held key so pollKey returns 0 until a new press; the blocking loops call it on
	 * entry and after each handled key so one press does not act twice.
	 */
	protected void resetInput() {
		keyReleasedFlag = 0;
		heldKey = 0;
		keyDelay = repeatDelay = 0;
	}

	/**
	 * Command indices are runMenu's returned row, with -1 for cancel matching no case. In a game
	 * each index forwards its own stat code to scene.accessStat and stays in STATE_GAME; from the
	 * main menu 0 tries scene.loadGame with a resetGame fallback, 1 calls resetGame, 2 pages the
	 * help text, 3 the credits and 4 saves settings and exits.
	 */
	private void onMenuCommand(int command) {
		switch (command) {
			case 0:
				if (state == STATE_GAME) {
					scene.accessStat(0, 8, true);
					state = STATE_GAME;

				} else {
					repaintNow();
					// Drops the background's image references before the scene loads, so the
					// scene's own load pass can free those images.
					flushVector(backgroundLayers);
					if (!scene.loadGame(state == STATE_GAME)) {
						// Background set 1 is restored before the failure message appears over it.
						loadTileData(1, backgroundLayers, true);
						showMessage(getLine(strings[4], 2), null, 0);
						if (!scene.resetGame()) {
							loadTileData(1, backgroundLayers, true);
							break;
						}
						state = STATE_GAME;
					}
					state = STATE_GAME;
				}
				break;
			case 1:
				if (state == STATE_GAME) {
					scene.cursorX = 20;
					scene.cursorY = 16;
					scene.accessStat(0, 7, true);
					state = STATE_GAME;

				} else {
					repaintNow();
					flushVector(backgroundLayers);
					if (scene.resetGame()) {
						state = STATE_GAME;

					} else {
						showMessage(getLine(strings[4], 3), null, 0);
					}
				}
				break;
			case 2: {
					if (state == STATE_GAME) {
						scene.accessStat(0, 9, true);
						state = STATE_GAME;

					} else {
						byte prevState = state;
						state = 2;
						// Help page count is five plus the wrapped lines less the lines that fit
						// on screen; e.g. 30 lines on a 128-pixel screen with 14-pixel lines gives
						// 5 + 30 - 9 = 26.
						int top = 5 + wrappedText.length - screenHeight / lineHeight;
						if (top < 0) {
							top = 0;
						}
						runPages(top, prevState);
					}
				}
				break;
			case 3: {
					if (state == STATE_GAME) {
						scene.accessStat(0, 10, true);
						state = STATE_GAME;

					} else {
						byte prevState = state;
						state = 3;
						// Credits pages count the logo height plus 4 in whole lines, plus the
						// credit lines, less the screen's line capacity, plus one, and a positive
						// total gets one more; e.g. a 40-pixel logo and 20 lines give 3 + 20 - 9 +
						// 1 = 15, then 16.
						loadTileData(15, creditsLayers, true);
						short[] bounds = new short[4];
						spriteBoundsFromVector(0, 0, creditsLayers, 0, bounds);
						int top = 4 + bounds[3] - bounds[1];
						top /= lineHeight;
						top = top + splitLines(strings[2]).length - screenHeight / lineHeight + 1;
						if (top < 0) {
							top = 0;

						} else {
							++top;
						}
						runPages(top, prevState);
						// The credits logo is released once its pages are closed.
						flushVector(creditsLayers);
					}
				}
				break;
			case 4: {
					if (state == STATE_GAME) {
						scene.accessStat(0, 12, true);
						state = STATE_GAME;

					} else {
						// Settings are saved and the scene's data released before CatMID.exit();
						// exitRequested also ends run's loop.
						scene.saveSettings();
						releaseScene(scene);
						exitRequested = true;
						CatMID.exit();
						break;
					}
				}
				break;
		}
	}

	/**
	 * Draws the text one pixel down and right in the shadow colour first, so the main colour lands
	 * on top.
	 */
	static void drawShadowedText(String text, int x, int y, Graphics graphics, int color, int shadow) {
		graphics.setColor(shadow);
		graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills the rectangle, then draws sprites 0 to 3 of UI frame 0 at the corners and repeats
	 * sprites 4 to 7 along the edges every 10 pixels across and 8 pixels down, skipping a margin
	 * at each end; bottom and right edge pieces sit 3 pixels outside the rectangle.
	 */
	protected void drawPanel(Graphics graphics, int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
		drawVectorFrame(graphics, uiFrames, x, y, 0, 0);
		drawVectorFrame(graphics, uiFrames, x + w, y, 0, 1);
		drawVectorFrame(graphics, uiFrames, x + w, y + h, 0, 2);
		drawVectorFrame(graphics, uiFrames, x, y + h, 0, 3);
		for (int px = 10; px < w - 10; px += 10) {
			drawVectorFrame(graphics, uiFrames, px + x, y, 0, 4);
			drawVectorFrame(graphics, uiFrames, px + x, y + h + 3, 0, 6);
		}

		for (int py = 8; py < h - 8; py += 8) {
			drawVectorFrame(graphics, uiFrames, x, y + py, 0, 5);
			drawVectorFrame(graphics, uiFrames, w + x + 3, y + py, 0, 7);
		}
	}

	/**
	 * Picks entry index modulo the array length, so a rising tick cycles animation frames; e.g.
	 * index 7 over 3 entries draws entry 1. Each sprite's id and 512-biased offsets are unpacked
	 * and drawn around (x, y); spriteIndex -1 draws all of them, any other value only that one.
	 */
	void drawTileSprites(Graphics graphics, int[] tiles, int x, int y, int index, int spriteIndex, short[] clip) {
		int slot = index % tiles.length;
		int[] sprites = new int[] { tiles[slot] };
		// A set high bit refers to a composite frame in frameTable
		if (sprites[0] >> 31 != 0) {
			sprites = frameTable[sprites[0] & 0x7fffffff];
		}
		for (int s = 0; s < sprites.length; s++) {
			if (spriteIndex < 0 || s == spriteIndex) {
				drawSpriteFrame(graphics, sprites[s] >> 20 & 0x7ff, x + ((sprites[s] >> 10 & 0x3ff) - 512), y + ((sprites[s] & 0x3ff) - 512), clip, 0);
			}
		}
	}

	/**
	 * Centres the sprite on (x, y): its width and height give the destination box, the source
	 * image is drawn offset so only that region shows, and the clip confines drawing to the box.
	 */
	void drawSpriteFrame(Graphics graphics, int frame, int x, int y, short[] clip, int shift) {
		int base = frame << 1;
		Image image = images[spriteTable[base] >> 24 & 0xff];
		// shift moves the source window right by that many pixels; drawNumber uses it to pick one
		// glyph from a strip.
		int offX = (spriteTable[base] >> 12 & 0xfff) - 2048 + shift;
		int offY = (spriteTable[base] & 0xfff) - 2048;
		int rot = (spriteTable[base + 1] >> 24 & 0xff);
		int w = (spriteTable[base + 1] >> 12 & 0xfff);
		int h = spriteTable[base + 1] & 0xfff;
		if (image == null) {
			return;
		}
		int dx, dy, left, top, right, bottom;
		// Quarter turns swap the destination box's width and height; the XOR sequence swaps them
		// without a temporary.
		if (rot == 1 || rot == 3) {
			w = w ^ h;
			h = w ^ h;
			w = w ^ h;
		}
		dx = x - (w >> 1);
		dy = y - (h >> 1);

		left = dx;
		top = dy;
		right = w + left;
		bottom = h + top;
		// The optional clip rectangle (left, top, right, bottom) trims the box before the empty
		// and off-screen checks.
		if (clip != null) {
			if (left < clip[0]) {
				left = clip[0];
			}
			if (top < clip[1]) {
				top = clip[1];
			}
			if (right > clip[2]) {
				right = clip[2];
			}
			if (bottom > clip[3]) {
				bottom = clip[3];
			}
		}
		if (right <= left || bottom <= top) {
			return;
		}
		if (left >= screenWidth || top >= screenHeight) {
			return;
		}
		if (right <= 0 || bottom <= 0) {
			return;
		}
		// While the scene sets drawingCursor or drawingSelected in a game, the clip becomes a 16
		// by 32 window filled from the bottom by the ratio attrs[15] / attrs[11] (or attrs[16] /
		// attrs[12]); e.g. 30 of 60 shows only the lower 16 rows.
		if ((gameLayers.size() != 0) && (scene.drawingCursor)) {
			graphics.setClip(left, top + (32 - (32 * scene.player.attrs[15] / scene.player.attrs[11])), 16, 32 * scene.player.attrs[15] / scene.player.attrs[11]);
		} else if ((gameLayers.size() != 0) && (scene.drawingSelected)) {
			graphics.setClip(left, top + (32 - (32 * scene.player.attrs[16] / scene.player.attrs[12])), 16, 32 * scene.player.attrs[16] / scene.player.attrs[12]);
		} else {
			graphics.setClip(left, top, right - left, bottom - top);
		}
		// DirectGraphics is only fetched when a rotation or flip is needed. Codes 1 to 3 rotate by
		// 90, 180 and 270 degrees, while 4 and 5 flip horizontally and vertically.
		DirectGraphics directGraphics = rot == 0 ? null : DirectUtils.getDirectGraphics(graphics);
		switch (rot) {
			case 0:
				graphics.drawImage(image, dx - offX, dy - offY, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				directGraphics.drawImage(image, dx - offY, dy - (image.getWidth() - offX - h), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
				break;
			case 2:
				directGraphics.drawImage(image, dx - (image.getWidth() - offX - w), dy - (image.getHeight() - offY - h), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
				break;
			case 3:
				directGraphics.drawImage(image, dx - (image.getHeight() - offY - w), dy - offX, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
				break;
			case 4:
				directGraphics.drawImage(image, dx - (image.getWidth() - offX - w), dy - offY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				break;
			case 5:
				directGraphics.drawImage(image, dx - offX, dy - (image.getHeight() - offY - h), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
				break;
		}
		// Restores the full-screen clip so later drawing is not trimmed.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * With bit 0 of flags a raised box is drawn: fill in color, lighter top and left edges, darker
	 * bottom and right, and bit 1 adds a darker outline one pixel outside. With bit 0 clear a
	 * fixed fill is used and the edge shading is reversed for a sunken look.
	 */
	void drawBox(int x, int y, int w, int h, Graphics graphics, int flags, int color) {
		if ((flags & 1) != 0) {
			if ((flags & 2) != 0) {
				setFadeColor(graphics, color, -120);
				graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
			}
			graphics.setColor(color);
			graphics.fillRect(x, y, w, h);
			setFadeColor(graphics, color, 40);
			graphics.fillRect(x, y + 1, 1, h - 2);
			graphics.fillRect(x + 1, y, w - 2, 1);
			setFadeColor(graphics, color, -60);
			graphics.fillRect(x + 1, y + h - 1, w - 2, 1);
			graphics.fillRect(x + w - 1, y + 1, 1, h - 2);
		} else {
			graphics.setColor(12079);
			graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
			setFadeColor(graphics, color, -60);
			graphics.fillRect(x, y + 1, 1, h - 2);
			graphics.fillRect(x + 1, y, w - 2, 1);
			setFadeColor(graphics, color, 40);
			graphics.fillRect(x + 1, y + h - 1, w - 2, 1);
			graphics.fillRect(x + w - 1, y + 1, 1, h - 2);
		}
	}

	/**
	 * Sizes the box to the text plus 4 pixels of padding each side; y is taken as the bottom edge
	 * and, with rightAlign, x as the right edge. Flags 3 give the outlined raised style.
	 */
	void drawLabel(int x, int y, Graphics graphics, String text, boolean rightAlign, int color) {
		int width = font.stringWidth(text) + 8;
		int height = lineHeight + 4;
		if (rightAlign) {
			x -= width;
		}
		y -= height;
		drawBox(x, y, width, height, graphics, 3, color);
		drawShadowedText(text, x + 4, y + 3, graphics, 15447552, 0);
	}

	/**
	 * Ignores the item list and rectangle and draws the pause or list frame chosen by pageIndex,
	 * centred on screen, so each highlighted row is its own prepared frame.
	 */
	protected void drawMenu(Graphics graphics, String[] items, int x, int y, int w, int h) {
		if (state == STATE_GAME) {
			drawVectorFrame(graphics, pauseLayers, screenWidth / 2, screenHeight / 2, pageIndex, -1);
		} else {
			drawVectorFrame(graphics, listLayers, screenWidth / 2, screenHeight / 2, pageIndex, -1);
		}
	}

	/**
	 * In layout 0 a panel frames the text, an optional icon sits at the left, and lines from
	 * startLine fill the box, one row fewer when hint labels need the bottom. Page arrows at the
	 * bottom centre appear when earlier or later pages exist.
	 */
	void drawTextBox(Graphics graphics, int x, int y, int w, int h, String[] lines, int startLine, int[] icon) {
		if (layoutMode == 0) {
			drawPanel(graphics, x, y, w, h + 1, 4079166);
		}
		int iconWidth = 0;
		if (icon != null) {
			short[] iconBounds = new short[4];
			collectBounds(0, 0, icon[0], iconBounds, -1);
			drawTileSprites(graphics, icon, x - iconBounds[0], y - iconBounds[1], tick, -1, null);
			iconWidth += iconBounds[2] - iconBounds[0];
		}
		// The clip reaches 25 pixels below the box so the last row and its shadow are not cut off.
		graphics.setClip(x, y, w, h + 25);
		int lineY = y + 1;
		int visibleLines = h / lineHeight;
		if (messageLines != null && (buttonMask & 7) != 0) {
			--visibleLines;
		}
		if (lines == null) {
			return;
		}
		if (layoutMode == 0) {
			for (int row = 0; row < visibleLines; row++) {
				int idx = row + startLine;
				if (idx >= lines.length) {
					break;
				}
				// Lines starting with '#' are highlighted headings
				if (lines[idx].length() > 0 && lines[idx].charAt(0) == 35) {
					drawShadowedText(lines[idx].substring(1), x + iconWidth + 4, ++lineY, graphics, 10453799, 2763306);
					++lineY;
				} else {
					drawShadowedText(lines[idx], iconWidth + x + 4, lineY, graphics, 11967797, 2763306);
				}
				lineY += lineHeight;
			}
		} else {
			// Typewriter layout always draws only the current line, plus the previous one once
			// typedChars has passed that line's length.
			for (int row = 0; row < 1; row++) {
				lineY += (row * lineHeight);
				int cursor = textCursor;
				int first = 0;
				if (textCursor > 0) {
					first = textCursor - 1;
				}
				for (int k = first; k < textCursor; k++) {
					if (typedChars > messageLines[textCursor - 1].length()) {
						drawShadowedText(lines[first], iconWidth + x + 1, lineY + 6, graphics, 0, 13487565);
						lineY += lineHeight;
					}
				}
				if (lines != null) {
					drawShadowedText(lines[cursor], iconWidth + x + 1, lineY + 6, graphics, 0, 13487565);
				}
				// Stops once the final line has been typed in full.
				if ((textCursor + 1 == messageLines.length) && (typedChars >= messageLines[textCursor].length())) {
					break;
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (pageIndex > 0) {
			drawVectorFrame(graphics, uiFrames, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
		}
		if (pageIndex + 1 < pageCount) {
			drawVectorFrame(graphics, uiFrames, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
		}
	}

	/**
	 * Draws the three particle bands from snowX and snowY: the first ten in grey, the rest in
	 * white, and the last 25 at 3 pixels across.
	 */
	public static final void drawParticles(Graphics graphics) {
		graphics.setColor(208, 208, 208);
		for (int idx = 0; idx < 10; idx++) { //10
			graphics.fillArc(snowX[idx], snowY[idx], 1, 1, 0, 360);
		}
		graphics.setColor(255, 255, 255);
		for (int idx = 10; idx < 25; idx++) { //15
			graphics.fillArc(snowX[idx], snowY[idx], 1, 1, 0, 360);
		}
		for (int idx = 25; idx < 50; idx++) { //25
			graphics.fillArc(snowX[idx], snowY[idx], 3, 3, 0, 360);
		}
	}

	/**
	 * Without an open menu only sprite 0 of UI frame 1 is drawn at bottom left; with one, sprite 1
	 * replaces it, sprite 2 goes at bottom right when the menu can be cancelled, and the menu
	 * frame is drawn last.
	 */
	private void drawBottomBar(Graphics graphics) {
		if (menuItems == null) {
			drawVectorFrame(graphics, uiFrames, 1, screenHeight - 1, 1, DIR_NONE);
		} else {
			drawVectorFrame(graphics, uiFrames, 1, screenHeight - 1, 1, 1);
			if (canCancel) {
				drawVectorFrame(graphics, uiFrames, screenWidth - 1, screenHeight - 1, 1, 2);
			}
			drawMenu(graphics, menuItems, labelX, labelY, itemCount, tick);
		}
	}

	/**
	 * Draws digits, '-', '/' and '+' from one strip sprite of UI frame 1: slot 3 for 7-pixel
	 * glyphs, or slot 4 for 5-pixel glyphs when wide is set. Glyph n is chosen by shifting the
	 * source window n glyph widths; e.g. '5' in the 7-pixel strip shifts 35 pixels. palette is
	 * passed on as the clip rectangle.
	 */
	protected void drawNumber(Graphics graphics, int x, int y, String text, boolean rightAlign, short[] palette, boolean wide) {
		int charW = 7;
		int slot = 3;
		if (wide) {
			charW = 5;
			slot = 4;
		}
		if (rightAlign) {
			x -= text.length() * charW;
		}
		int[] frame = (int[]) uiFrames.elementAt(1);
		if (frame.length < 4) {
			return;
		}
		int i;
		int spriteId = frame[slot] >> 20 & 0x7ff;
		int baseX = (frame[slot] >> 10 & 0x3ff) - 512;
		int baseY = (frame[slot] & 0x3ff) - 512;
		for (i = 0; i < text.length(); i++) {
			int glyph;
			int shift;
			char ch = text.charAt(i);
			// Digits map to 0 to 9 and the switch gives the three symbols 10 to 12; any other
			// character falls outside 0 to 12 and only advances x.
			glyph = ch - 48;
			switch (ch) {
				case 43:
					glyph = 12;
					break;
				case 45:
					glyph = 10;
					break;
				case 47:
					glyph = 11;
			}
			if (glyph >= 0 && glyph <= 12) {
				shift = glyph * charW;
				int slotIndex = glyph << 1;
				int saved = spriteTable[slotIndex];
				drawSpriteFrame(graphics, spriteId, baseX + x, baseY + y, palette, shift);
				spriteTable[slotIndex] = saved;
				x += charW;
				continue;
			}
			x += charW;
		}
	}

	/**
	 * A vector from loadTileData holds image ids at element 0 and frame entries at element 1; with
	 * fewer than two elements, as after a flush, nothing is drawn.
	 */
	void drawVectorFrame(Graphics graphics, Vector frames, int x, int y, int index, int flags) {
		if (frames.size() < 2) {
			return;
		}
		drawTileSprites(graphics, (int[]) frames.elementAt(1), x, y, index, flags, null);
	}

	/**
	 * Replaces %0 to %9 with args entries, drops a marker whose argument is missing or null, and
	 * keeps any other character after '%', so '%%' yields '%'; e.g. 'Lv %0' with {"3"} gives 'Lv
	 * 3'.
	 */
	String formatString(String text, String[] args) {
		String result = "";
		for (int idx = 0; idx < text.length(); idx++) {
			char ch = text.charAt(idx);
			if (ch != 37) {
				result = result + ch;
				continue;
			}
			ch = text.charAt(++idx);
			if (ch >= 48 && ch <= 57) {
				int argIndex = ch - 48;
				if (argIndex >= args.length || args[argIndex] == null) {
					continue;
				}
				result = result + args[argIndex];
				continue;
			}
			result = result + ch;
		}
		return result;
	}

	/**
	 * Empties the scene's lists and map arrays and drops one reference to each of its images
	 * without freeing them; a later updateImageRefs call with bit 1 set does the freeing.
	 */
	void releaseScene(GameScreen scene) {
		scene.actors.removeAllElements();
		scene.mapObjects.removeAllElements();
		updateImageRefs(scene.mapImages, 0);
		scene.mapImages = null;
		scene.mapName = null;
		scene.mapParams = null;
		scene.layerMasks = null;
		scene.tileFlags = null;
		scene.scriptTexts = null;
		scene.scripts = null;
		scene.mapData = null;
	}

	/**
	 * Releases the references held through element 0 without loading or freeing images, then
	 * empties the vector so drawVectorFrame skips it.
	 */
	void flushVector(Vector vector) {
		if (vector.size() > 0) {
			updateImageRefs((short[]) vector.elementAt(0), 0);
		}
		vector.removeAllElements();
	}

	/**
	 * Unions the boxes of a frame's sprites, or only sprite shift when it is not negative, into
	 * bounds as left, top, right, bottom. The first counted sprite overwrites bounds, so earlier
	 * contents are ignored, and an empty composite leaves bounds untouched.
	 */
	void collectBounds(int x, int y, int frame, short[] bounds, int shift) {
		short[] spriteBounds = new short[4];
		int[] sprites = new int[] { frame };
		boolean first = false;
		if (frame >> 31 != 0) {
			sprites = frameTable[frame & 0x7fffffff];
		}
		if (sprites.length <= 0) {
			return;
		}
		for (int s = 0; s < sprites.length; s++) {
			if (shift < 0 || s == shift) {
				int spriteId = sprites[s] >> 20 & 0x7ff;
				int dx = (sprites[s] >> 10 & 0x3ff) - 512;
				int dy = (sprites[s] & 0x3ff) - 512;
				if (!first) {
					computeSpriteBounds(x + dx, y + dy, spriteId, bounds);
					first = true;

				} else {
					computeSpriteBounds(x + dx, y + dy, spriteId, spriteBounds);
					if (bounds[0] > spriteBounds[0]) {
						bounds[0] = spriteBounds[0];
					}
					if (bounds[1] > spriteBounds[1]) {
						bounds[1] = spriteBounds[1];
					}
					if (bounds[2] < spriteBounds[2]) {
						bounds[2] = spriteBounds[2];
					}
					if (bounds[3] < spriteBounds[3]) {
						bounds[3] = spriteBounds[3];
					}
				}
			}
		}
	}

	/**
	 * Centred box of the sprite's size around (x, y); e.g. width 10 and height 6 at (20, 30) give
	 * 15, 27, 25, 33.
	 */
	void computeSpriteBounds(int x, int y, int frame, short[] bounds) {
		int base = frame << 1;
		int w = spriteTable[base + 1] >> 12 & 0xfff;
		int h = spriteTable[base + 1] & 0xfff;
		bounds[0] = (short) (x - (w >> 1));
		bounds[1] = (short) (y - (h >> 1));
		bounds[2] = (short) (bounds[0] + w);
		bounds[3] = (short) (bounds[1] + h);
	}

	/**
	 * Takes entry index modulo the frame count, as drawTileSprites does, so the bounds match the
	 * frame being drawn.
	 */
	void spriteBoundsFromVector(int x, int y, Vector frames, int index, short[] bounds) {
		if (frames.size() < 2) {
			return;
		}
		int[] tiles = (int[]) frames.elementAt(1);
		collectBounds(x, y, tiles[index % tiles.length], bounds, -1);
	}

	/**
	 * Called once per loop frame. A held key is returned on every poll while keyDelay is not
	 * positive, so holding repeats each frame; once the release flag is seen the key is still
	 * returned that one time, so a tap released between polls is not lost, and then all key state
	 * clears.
	 */
	protected int pollKey() {
		int key = 0;
		if (repeatDelay > 0) {
			--repeatDelay;
		}
		if (keyDelay > 0) {
			--keyDelay;
			key = 0;
		} else if (heldKey != 0) {
			key = heldKey;
			if (keyDelay < 0) {
				keyDelay = 0;
			}
		}
		if (keyReleasedFlag != 0) {
			keyReleasedFlag = 0;
			heldKey = repeatDelay = keyDelay = 0;
		}
		return key;
	}

	/**
	 * Widest string in pixels; when widths is given each string's width is stored at the same
	 * index. A null list gives 0.
	 */
	int maxStringWidth(String[] items, int[] widths) {
		if (items == null) {
			return 0;
		}
		int maxWidth = font.stringWidth(items[0]);
		if (widths != null) {
			widths[0] = maxWidth;
		}
		for (int idx = 1; idx < items.length; idx++) {
			int w = font.stringWidth(items[idx]);
			if (widths != null) {
				widths[idx] = w;
			}
			if (maxWidth < w) {
				maxWidth = w;
			}
		}
		return maxWidth;
	}

	/**
	 * Blocks until a row is confirmed, or cancelled when cancelable, and returns the row or -1.
	 * Navigation always uses five rows with wrap-around on all four arrow keys, whatever count is;
	 * each frame also moves the particles, repaints and sleeps 50 ms.
	 */
	int runMenu(String[] items, int count, int x, int y, boolean cancelable) {
		if (count > items.length) {
			count = items.length;
		}
		canCancel = cancelable;
		menuItems = items;
		pageIndex = 0;
		tick = 0;
		itemCount = (byte) count;
		labelX = x;
		labelY = y;
		scene.redrawFlags = 127;
		resetInput();
		boolean running = true;
		while (running) {
			// pendingShift eases toward zero by one step each time repeatTick passes 10.
			if (pendingShift > 0 && repeatTick++ > 10) {
				--pendingShift;
				repeatTick = 0;
			}
			if (pendingShift < 0 && repeatTick++ > 10) {
				++pendingShift;
				repeatTick = 0;
			}
			scrollParticles((byte) pendingShift);
			++tick;
			int key = pollKey();
			if (key != 0) {
				pageIndex = adjustSelection(pageIndex, 5, key, 7);
				switch (key) {
					case KEY_SOFT_LEFT:
					case -7:
						if (canCancel) {
							running = false;
							pageIndex = -1;
						}
						break;
					case -6:
					case -5:
					case 53:
						running = false;
						break;
				}
				resetInput();
			}
			// Skips the repaint and sleep once the loop is ending.
			if (!running) {
				continue;
			}
			repaintNow();
			sleepFrame(50);
		}
		resetInput();
		menuItems = null;
		scene.redrawFlags = 127;
		if (state != STATE_MENU) {
			repaintNow();
		}
		return pageIndex;
	}

	/**
	 * An out-of-range index gives null; a negative width returns the whole string, otherwise width
	 * is passed to getLine as a line number.
	 */
	String getText(int index, int width) {
		if (index < 0 || index >= strings.length) {
			return null;
		}
		if (width < 0) {
			return strings[index];
		}
		return getLine(strings[index], width);
	}

	String getLine(String text, int line) {
		while (text.length() > 0) {
			String current;
			int newline = text.indexOf(10);
			if (newline < 0) {
				current = text;
				text = "";
			} else {
				current = text.substring(0, newline);
				text = text.substring(newline + 1);
			}
			if (line <= 0) {
				return current;
			}
			--line;
		}
		return "";
	}

	/**
	 * Same three modes as recolorPalette, each pairing the given replacement colours with a fixed
	 * list of seven source colours; any other mode returns a zero-filled array of the same length.
	 */
	byte[] recolorImage(byte[] data, int[] to, int mode) {
		byte[] recolored = new byte[data.length];
		switch (mode) {
			case 10:
				recolored = recolorImageWithMap(data, to, new int[] { 17009, 7733, 21645, 29880, 35800, 3188714, 5749494 });
				break;
			case 12:
				recolored = recolorImageWithMap(data, to, new int[] { 4479, 2642351, 3113159, 5805039, 10533088, 13885939, 13885939 });
				break;
			case 13:
				recolored = recolorImageWithMap(data, to, new int[] { 4079166, 6842472, 10461087, 12763842, 12763842, 12763842, 12763842 });
				break;
		}
		return recolored;
	}

	/**
	 * Pauses run's loop while the canvas is hidden; showNotify clears the flag.
	 */
	protected void hideNotify() {
		paused = true;
	}

	/**
	 * Clips b to a in place, both as left, top, right, bottom, and reports whether any area
	 * remains; on false, b is left partly updated, since a horizontal miss returns before the
	 * vertical edges change.
	 */
	static boolean intersectRect(short[] a, short[] b) {
		b[0] = (short) Math.max(a[0], b[0]);
		b[2] = (short) Math.min(a[2], b[2]);
		if (b[2] <= b[0]) {
			return false;
		}
		b[1] = (short) Math.max(a[1], b[1]);
		b[3] = (short) Math.min(a[3], b[3]);
		if (b[3] <= b[1]) {
			return false;
		}
		return true;
	}

	/**
	 * Applies the key remap first. During the intro countdown a press lowers tick to 7, 3 or 1
	 * instead of registering, so the countdown in run ends sooner; otherwise a new key replaces
	 * the held one and clears the pending release flag.
	 */
	protected void keyPressed(int key) {
		if (keyMap != null) {
			for (int idx = 0; idx < keyMap.length; idx += 2) {
				if (key == keyMap[idx]) {
					key = keyMap[idx + 1];
					break;
				}
			}
		}
		if (state == STATE_INIT && tick > 1) {
			if (tick > 7) {
				tick = 7;
			} else if (tick > 3) {
				tick = 3;
			} else {
				tick = 1;
			}
		} else if (heldKey != key) {
			if (heldKey == 0 && repeatDelay <= 0) {
				keyDelay = -1;
			} else {
				keyDelay = 0;
			}
			heldKey = key;
			keyReleasedFlag = 0;
		}
	}

	/**
	 * Only flags the release; pollKey clears heldKey after delivering it, and repeatDelay starts
	 * at 8 if it is not already counting.
	 */
	protected void keyReleased(int key) {
		if (heldKey != 0) {
			keyReleasedFlag = -1;
			if (repeatDelay <= 0) {
				repeatDelay = 8;
			}
		}
	}

	/**
	 * Reads count elements, or first a short length prefix when count is not positive; a
	 * non-positive length yields null. kind 0 reads UTF strings, 1 ints, 2 shorts and 3 raw bytes;
	 * callers pass a known count where the stream holds no prefix, as for the sprite table.
	 */
	protected Object readArray(DataInputStream stream, int count, int kind) throws Exception {
		if (count <= 0) {
			count = stream.readShort();
		}
		if (count <= 0) {
			return null;
		}
		switch (kind) {
			case 0: {
					String[] values = new String[count];
					for (int idx = 0; idx < count; idx++) {
						values[idx] = stream.readUTF();
					}
					return values;
				}
			case 1: {
					int[] values = new int[count];
					for (int idx = 0; idx < count; idx++) {
						values[idx] = stream.readInt();
					}
					return values;
				}
			case 2: {
					short[] values = new short[count];
					for (int idx = 0; idx < count; idx++) {
						values[idx] = stream.readShort();
					}
					return values;
				}
			case 3: {
					byte[] values = new byte[count];
					stream.read(values);
					return values;
				}
		}
		return null;
	}

	// Standard CRC-32 lookup table (polynomial 0xEDB88320)
	private void initCrcTable() {
		crcTable = new int[256];
		for (int n = 0; n < 256; ++n) {
			int crc = n;
			for (int bit = 0; bit < 8; ++bit) {
				if ((crc & 1) == 1) {
					// The literal is the signed int form of that polynomial.
					crc = -306674912 ^ crc >>> 1;
					continue;
				}
				crc >>>= 1;
			}
			crcTable[n] = crc;
		}
	}

	/**
	 * Draws the current state, then the overlay anchor, then either the loading bar or an open
	 * prompt, then any slide transition. It runs while the worker waits in repaintNow, so it reads
	 * the fields the blocking loops have just set.
	 */
	protected void paint(Graphics graphics) {
		graphics.setFont(font);
		switch (state) {
			case 0:
			case 1:
			case 100: {
					if (backgroundLayers.size() > 0) {
						graphics.setColor(0);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						drawVectorFrame(graphics, backgroundLayers, screenWidth / 2, screenHeight / 2, tick, -1);
					}
					if (state == STATE_MENU) {
						drawBottomBar(graphics);
						drawParticles(graphics);
						break;
					}
					String text;
					// The countdown state formats tick into the first line of strings[4]; state 1
					// shows its second line instead.
					if (state == STATE_INIT) {
						text = getLine(strings[4], 0);
						text = formatString(text, new String[] { "" + tick });

					} else {
						text = getLine(strings[4], 1);
					}
					drawShadowedText(text, 2, screenHeight - lineHeight, graphics, 3166256, 14737632);
					break;
				}
			case 2:
				drawTextBox(graphics, 4, 4, screenWidth - 8, screenHeight - 8, wrappedText, pageIndex, null);
				drawVectorFrame(graphics, uiFrames, screenWidth - 4, screenHeight - 1, 1, 2);
				break;
			case 3: {
					String[] credits = splitLines(strings[2]);
					short[] creditBounds = new short[4];
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					spriteBoundsFromVector(0, 0, creditsLayers, tick, creditBounds);
					int totalHeight = 4 + creditBounds[3] - creditBounds[1] + lineHeight * credits.length;
					// When the logo and lines exceed the screen, pageIndex scrolls by whole lines,
					// otherwise the block is centred; e.g. 200 pixels on a 128-pixel screen at
					// pageIndex 3 with 14-pixel lines start at -40.
					int startY = totalHeight > screenHeight ? -pageIndex * lineHeight + 2 : (screenHeight - totalHeight) / 2;
					startY += creditBounds[3] - creditBounds[1] + 2;
					graphics.setColor(16777184);
					for (int idx = 0; idx < credits.length; idx++) {
						graphics.drawString(credits[idx], screenWidth / 2, startY, Graphics.HCENTER | Graphics.TOP);
						startY += lineHeight;
					}
					drawVectorFrame(graphics, uiFrames, screenWidth - 1, screenHeight - 1, 1, 2);
					if (pageIndex > 0) {
						drawVectorFrame(graphics, uiFrames, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
					}
					if (pageIndex + 1 < pageCount) {
						drawVectorFrame(graphics, uiFrames, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
					}
					break;
				}
			case 101:
				scene.paint(graphics);
				// The bottom bar shows in a game only while the scene cannot act or a menu is
				// open.
				if (!scene.canAct() || menuItems != null) {
					drawBottomBar(graphics);
				}
				break;
		}
		if (showAnchor) {
			drawVectorFrame(graphics, overlayLayers, scene.textX, scene.textY, scene.loopIndex, -1);
		}
		if (loadPercent > 0 && loadingBar) {
			String text = getLine(strings[4], 1);
			int width = font.stringWidth(text) + 4;
			// Centred bar whose filled part is loadPercent percent of its width; e.g. a 60-pixel
			// bar on a 128-pixel screen starts at x 34.
			int x = screenWidth - width >> 1;
			int y = screenHeight - lineHeight - 16;
			drawPanel(graphics, x, y, width, lineHeight, 4802889);
			graphics.setColor(7690269);
			graphics.fillRect(x, y, width * loadPercent / 100, lineHeight);
			drawShadowedText(text, x + 2, y + 1, graphics, 15447552, 0);
		} else if (messageLines != null) {
			int boxX;
			int boxTop;
			int boxBottom;
			// Layout 1 shifts the box 3 pixels right and 4 down and limits options to a fixed 48
			// pixels, while drawTextBox still uses boxHeight.
			if (layoutMode == 1) {
				boxX = ((screenWidth - boxWidth) / 2) + 3;
				boxTop = boxY + 4;
				boxBottom = boxTop + 48;
			} else {
				boxX = (screenWidth - boxWidth) / 2;
				boxTop = boxY;
				boxBottom = boxTop + boxHeight;
			}
			drawTextBox(graphics, boxX, boxTop, boxWidth, boxHeight, messageLines, pageIndex, iconSprites);
			graphics.setClip(boxX, boxTop, boxWidth, boxHeight);
			if (choices != null) {
				// Options start below the message lines and stop at the box bottom; the selected
				// one is highlighted and bracketed by the two sprites of UI frame 2.
				int optY = boxTop + messageLines.length * lineHeight + 2;
				int centerX = boxX + boxWidth / 2;
				int optIdx = 0;
				while (optIdx < choices.length && optY < boxBottom) {
					int half = font.stringWidth(choices[optIdx]) / 2;
					drawShadowedText(choices[optIdx], centerX - half, optY, graphics, optIdx == selectedIndex ? 15447552 : 10453799, 2763306);
					if (optIdx == selectedIndex) {
						drawVectorFrame(graphics, uiFrames, centerX - half - 2, optY + lineHeight / 2, 2, 0);
						drawVectorFrame(graphics, uiFrames, centerX + half + 2, optY + lineHeight / 2, 2, 1);
					}
					optY += lineHeight;
					++optIdx;
				}
			}
			int hintY = boxBottom - 2;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			String[] hints = splitLines(strings[5]);
			// With no hint bits a continue marker blinks, visible six ticks out of every nine.
			if ((buttonMask & 7) == 0 && (tick / 3 % 3 != 0)) {
				drawVectorFrame(graphics, continueLayers, screenWidth - 1, boxBottom + 2, tick, -1);
			}
			if ((buttonMask & 4) == 4) {
				drawLabel(screenWidth - 8, hintY, graphics, hints[3], true, 4079166);
			}
			if ((buttonMask & 2) == 2) {
				drawLabel(screenWidth - 8, hintY, graphics, hints[1], true, 4079166);
			}
			if ((buttonMask & 1) == 1) {
				drawLabel(8, hintY, graphics, hints[0], false, 4079166);
			}
		}
		if (transitionType >= 0) {
			int x0;
			int y0;
			int x1;
			int y1;
			int px0;
			int px1;
			boolean running = true;
			// Every case sets running false, so exactly one filled triangle is drawn per paint;
			// its moving corner follows slideOffset, and type 2 uses the default case.
			while (running) {
				switch (transitionType) {
					case 0:
						x0 = -1;
						y0 = 0;
						running = false;
						x1 = 0;
						y1 = 0;
						px0 = slideOffset;
						px1 = slideOffset;
						break;
					case 1:
						x0 = screenWidth;
						y0 = 0;
						running = false;
						px0 = screenWidth - slideOffset;
						x1 = 0;
						y1 = screenWidth;
						px1 = slideOffset;
						break;
					case 3:
						x0 = screenWidth;
						y0 = screenHeight;
						running = false;
						px0 = screenWidth - slideOffset;
						x1 = screenHeight;
						y1 = screenWidth;
						px1 = screenHeight - slideOffset;
						break;
					default:
						x0 = 0;
						y0 = screenHeight;
						running = false;
						px0 = slideOffset;
						x1 = screenHeight;
						y1 = 0;
						px1 = screenHeight - slideOffset;
						break;
				}
				DirectUtils.getDirectGraphics(graphics).fillTriangle(x0, y0, px0, x1, y1, px1, -16777216);
			}
		}
	}

	/**
	 * Seeks to section 1's entry and fills the vector with alternating name and id arrays: a
	 * header pair of rows entries, then cols more pairs of subRows names and subCols ids. A rows
	 * value of zero makes readArray fall back to a length prefix. Read errors are swallowed,
	 * keeping any pairs already added, and true is always returned.
	 */
	boolean loadFrameData(int index, Vector frames) {
		frames.removeAllElements();
		ByteArrayInputStream mem = new ByteArrayInputStream(resourceBytes);
		DataInputStream data = new DataInputStream(mem);
		try {
			try {
				data.skip(sectionOffsets[1][index]);
				short rows = data.readShort();
				short cols = data.readShort();
				String[] names = (String[]) readArray(data, rows, 0);
				int[] ids = (int[]) readArray(data, rows, 1);
				frames.addElement(names);
				frames.addElement(ids);
				short subRows = data.readShort();
				short subCols = data.readShort();
				for (int idx = 0; idx < cols; ++idx) {
					int k;
					String[] subNames = new String[subRows];
					for (k = 0; k < subRows; ++k) {
						subNames[k] = data.readUTF();
					}
					frames.addElement(subNames);
					int[] subIds = new int[subCols];
					for (k = 0; k < subCols; ++k) {
						subIds[k] = data.readInt();
					}
					frames.addElement(subIds);
				}
			} catch (Exception ex) {
			}
			data.close();
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Releases the target's previous map, then rejects an index outside section 5. Reads the name,
	 * image ids, the header script pair, 12 parameter bytes, five layer masks, optional flag
	 * pairs, two byte layers, the further scripts and a rows by cols grid. Parse errors are
	 * swallowed and references are still applied, so any in-range index returns true.
	 */
	boolean loadScene(int index, GameScreen target, boolean flag) {
		releaseScene(target);
		if (sectionOffsets[5] == null || index < 0 || index >= sectionOffsets[5].length) {
			return false;
		}
		ByteArrayInputStream mem = new ByteArrayInputStream(resourceBytes);
		DataInputStream data = new DataInputStream(mem);
		try {
			try {
				data.skip(sectionOffsets[5][index]);
				target.mapName = data.readUTF();
				target.mapImages = (short[]) readArray(data, 0, 2);
				String[] names = (String[]) readArray(data, 0, 0);
				int[] ids = (int[]) readArray(data, 0, 1);
				target.mapParams = new byte[12];
				data.read(target.mapParams);
				target.layerMasks = (int[]) readArray(data, 5, 1);
				short tileCount = data.readShort();
				if (tileCount > 0) {
					target.tileFlags = (short[]) readArray(data, tileCount * 2, 2);
				}
				for (int idx = 0; idx < 2; ++idx) {
					short layerSize = data.readShort();
					target.layerRefs[idx] = new byte[layerSize];
					data.read(target.layerRefs[idx]);
				}
				short scriptCount = data.readShort();
				// Slot 0 holds the header script pair read earlier, so scriptCount further pairs
				// fill slots 1 to scriptCount.
				target.scriptTexts = new String[scriptCount + 1][];
				target.scripts = new int[scriptCount + 1][];
				target.scriptTexts[0] = names;
				target.scripts[0] = ids;
				int idx = 0;
				while (idx < scriptCount) {
					target.scriptTexts[idx + 1] = (String[]) readArray(data, 0, 0);
					target.scripts[idx + 1] = (int[]) readArray(data, 0, 1);
					++idx;
				}
				byte cols = data.readByte();
				byte rows = data.readByte();
				target.mapData = new int[rows][];
				idx = 0;
				while (idx < rows) {
					target.mapData[idx] = (int[]) readArray(data, cols, 1);
					++idx;
				}
				// Stores the map's projected size, width cols*p6 + rows*p9 and height rows*p8 +
				// cols*p7 from mapParams, then the grid size; e.g. 10 cols, 8 rows and params 16,
				// 0, 16, 0 give 160 by 128.
				target.scratchRect[8] = (short) (cols * target.mapParams[6] + rows * target.mapParams[9]);
				target.scratchRect[9] = (short) (rows * target.mapParams[8] + cols * target.mapParams[7]);
				target.scratchRect[10] = cols;
				target.scratchRect[11] = rows;
			} catch (Exception ex) {
			}
			data.close();
			// With flag true the images are also loaded or freed to match the new counts; false
			// only adds references.
			updateImageRefs(target.mapImages, flag ? 3 : 1);
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Returns the short-length-prefixed byte block at section 2's entry, or null if reading fails
	 * before the array is allocated.
	 */
	byte[] loadSound(int index) {
		ByteArrayInputStream mem = new ByteArrayInputStream(resourceBytes);
		DataInputStream data = new DataInputStream(mem);
		byte[] bytes = null;
		try {
			try {
				data.skip(sectionOffsets[2][index]);
				bytes = new byte[data.readShort()];
				data.read(bytes);
			} catch (Exception ex) {
			}
			data.close();
		} catch (Exception ex) {
		}
		return bytes;
	}

	/**
	 * Releases the vector's previous images, then stores the new image id array at element 0 and
	 * frame entries at element 1, the layout drawVectorFrame and flushVector expect. The reference
	 * update still runs if parsing failed; null ids then only trigger the load pass.
	 */
	boolean loadTileData(int index, Vector frames, boolean flag) {
		flushVector(frames);
		ByteArrayInputStream mem = new ByteArrayInputStream(resourceBytes);
		DataInputStream data = new DataInputStream(mem);
		short[] bounds = null;
		try {
			try {
				data.skip(sectionOffsets[4][index]);
				bounds = (short[]) readArray(data, 0, 2);
				int[] ids = (int[]) readArray(data, 0, 1);
				frames.addElement(bounds);
				frames.addElement(ids);
			} catch (Exception ex) {
			}
			data.close();
			updateImageRefs(bounds, flag ? 3 : 1);
		} catch (Exception ex) {
		}
		return true;
	}

	// Bit 0 of flags: add (set) or release (clear) references; bit 1: load or free images to match the counts
	void updateImageRefs(short[] ids, int flags) {
		int pending;
		int loaded;
		int idx;
		if (ids != null) {
			for (idx = 0; idx < ids.length; ++idx) {
				short id = ids[idx];
				// Ids outside the image table are ignored.
				if (id < 0 || id >= images.length) {
					continue;
				}
				if ((flags & 1) != 0) {
					++imageRefCounts[id];
					continue;
				}
				--imageRefCounts[id];
			}
		}
		// Slots whose count is zero or below are nulled so they can be collected; slots still
		// missing an image are counted for the progress bar.
		if ((flags & 2) != 0) {
			pending = 0;
			for (idx = 0; idx < imageRefCounts.length; ++idx) {
				if (imageRefCounts[idx] <= 0) {
					images[idx] = null;
					continue;
				}
				if (images[idx] != null) {
					continue;
				}
				++pending;
			}
			if (pending > 0) {
				// The bar shows only once the intro state has begun and runs from 10 to 100
				// percent; e.g. 2 of 4 images loaded gives 10 + 90 * 2 / 4 = 55.
				if (state >= 1) {
					loadPercent = 10;
					repaintNow();
				}
				loaded = 0;
				try {
					int idx2 = 0;
					while (idx2 < imageRefCounts.length) {
						if (imageRefCounts[idx2] > 0 && images[idx2] == null) {
							images[idx2] = Image.createImage(imagePaths[idx2]);
							++loaded;
							if (state >= 1) {
								loadPercent = (byte) ((10 + 90 * loaded / pending));
								repaintNow();
							}
						}
						++idx2;
					}
					// Setting loadPercent to -1 hides the bar again.
					if (loadPercent >= 0) {
						loadPercent = -1;
						repaintNow();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Worker thread body: plays sound 0, counts tick down from 10 in half-second steps and
	 * switches to the intro background at zero, loads every UI vector and the wrapped help text,
	 * places the particles at random, then loops until exitRequested.
	 */
	public void run() {
		Sound sound;
		byte[] soundData = loadSound(0);
		if (soundData != null) {
			sound = new Sound(soundData, 1);
			sound.setGain(240);
			sound.play(1);
		}
		tick = 10;
		while (tick > 0) {
			--tick;
			if (tick <= 0) {
				loadTileData(1, backgroundLayers, true);
				state = STATE_INTRO;
			}
			sleepFrame(500);
			repaintNow();
		}
		loadTileData(2, uiFrames, true);
		loadTileData(3, gameLayers, true);
		loadTileData(4, hintLayers, true);
		loadTileData(5, settingsLayers, true);
		loadTileData(6, skillSlotLayers, true);
		loadTileData(7, listLayers, true);
		loadTileData(8, pauseLayers, true);
		loadTileData(9, statusLayers, true);
		loadTileData(10, banners, true);
		loadTileData(11, menuLayers, true);
		loadTileData(13, overlayLayers, true);
		loadTileData(12, hardSkillSlotLayers, true);
		loadTileData(14, shopLayers, true);
		loadTileData(16, continueLayers, true);
		// Help text is wrapped to the screen width less 14 pixels, and strings[3] is cleared once
		// wrapped.
		wrappedText = wrapText(strings[3], screenWidth - 14);
		strings[3] = null;
		for (int idx = 0; idx < 50; idx++) {
			snowX[idx] = randomInRange(0, screenWidth);
			snowY[idx] = randomInRange(0, screenHeight);
		}
		state = STATE_MENU;
		repaintNow();
		try {
			long frameStart = System.currentTimeMillis();
			while (!exitRequested) {
				if (paused) {
					sleepFrame(50);

				} else {
					// The menu state blocks in runMenu with the three main rows, no cancel, placed
					// above the bottom margin; the game state feeds one key per frame to
					// scene.update, and a true result returns to the menu.
					switch (state) {
						case 100:
							scene.playBgm(1);
							onMenuCommand(runMenu(splitLines(strings[0]), 3, -1, screenHeight - 3 * lineHeight - 10, false));
							resetInput();
							break;
						case 101: {
								int event = pollKey();
								if (scene.update(event)) {
									state = STATE_MENU;
									loadTileData(1, backgroundLayers, true);
									break;
								}
								// While scene.canAct() is false, key -9 or -6 opens the cancelable
								// in-game menu built from strings[1].
								if (event != 0 && !scene.canAct()) {
									switch (event) {
										case KEY_SOFT_RIGHT:
										case -6:
											onMenuCommand(runMenu(splitLines(strings[1]), 0, -1, -1, true));
											resetInput();
											break;
									}
								}
								break;
							}
					}
				}
				// Sleeps out the rest of a 50 ms frame; a frame that already took longer runs on
				// without sleeping.
				long now = System.currentTimeMillis();
				if (now - frameStart < 50L) {
					Thread.sleep(50L - (now - frameStart));
				}
				frameStart = System.currentTimeMillis();
				++tick;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts from all ones and folds in one byte at a time through the table; crcComplement
	 * applies the final inversion, and the table is rebuilt here whenever it has been dropped.
	 */
	private int crc32(byte[] data, int offset, int length) {
		int crc = -1;
		if (crcTable == null) {
			initCrcTable();
		}
		for (int idx = offset; idx < length + offset; ++idx) {
			crc = crcTable[(crc ^ data[idx]) & 0xff] ^ crc >>> 8;
		}
		return crc;
	}

	/**
	 * Picks one of four triangle directions and animates slideOffset while blocking, 10 ms per
	 * frame. Positive steps run from twice the screen height down past zero, speeding up by one
	 * whenever slideOffset lands on a multiple of 8, then clear transitionType; zero or negative
	 * steps run from 1 upward at a growing speed and leave transitionType set.
	 */
	void slideTransition(int steps) {
		transitionType = (byte) scene.randomInt(4);
		int height2 = screenHeight * 2;
		if (steps > 0) {
			slideOffset = (short) height2;
			while (slideOffset >= 0) {
				if (slideOffset % 8 == 0) {
					++steps;
				}
				scene.redrawFlags = 127;
				repaintNow();
				sleepFrame(10);
				slideOffset = (short) (slideOffset - steps);
			}
			transitionType = -1;
			scene.redrawFlags = 127;
		} else {
			slideOffset = 1;
			while (slideOffset <= height2) {
				if (slideOffset % 4 == 0 || steps == 0) {
					--steps;
				}
				repaintNow();
				sleepFrame(10);
				slideOffset = (short) (slideOffset - steps);
			}
		}
	}

	// Bit 0 of flags enables left/right keys, bit 1 up/down keys, bit 2 wrap-around
	static int adjustSelection(int index, int count, int key, int flags) {
		// Keys -2 and -1 move down and up, -4 and -3 right and left; e.g. index 4 of 5 with key -2
		// wraps to 0 under flags 6 but stays 4 under flags 2.
		if (key == -2 && (flags & 2) != 0 || key == -4 && (flags & 1) != 0) {
			if (index + 1 < count) {
				++index;
			} else if ((flags & 4) != 0) {
				index = 0;
			}
		}
		if (key == -1 && (flags & 2) != 0 || key == -3 && (flags & 1) != 0) {
			if (index > 0) {
				--index;
			} else if ((flags & 4) != 0) {
				index = count - 1;
			}
		}
		return index;
	}

	/**
	 * Blocks until key -8, -7 or -5, then restores returnState; up and down move pageIndex within
	 * 0 to count - 1 without wrapping, and paint draws the page for the current state.
	 */
	public void runPages(int count, byte returnState) {
		pageCount = (short) count;
		pageIndex = 0;
		boolean running = true;
		tick = 0;
		repaintNow();
		while (running) {
			int key = pollKey();
			if (key != 0) {
				pageIndex = adjustSelection(pageIndex, count, key, 2);
				switch (key) {
					case KEY_SOFT_LEFT:
					case -7:
					case -5:
						running = false;
						state = returnState;
						resetInput();
						scene.redrawFlags = 127;
				}
				repaintNow();
			}
			++tick;
			sleepFrame(50);
		}
	}

	/**
	 * Returns the chosen option only when confirmed; showPrompt packs it above the low byte, e.g.
	 * 513 is option 2 confirmed (2 << 8 | 1).
	 */
	int showChoice(String text, String[] options) {
		int result = showPrompt(text, 11, 0, options, null, 0);
		if ((result & 255) != 1) {
			return -1;
		}
		return result >> 8;
	}

	/**
	 * Shifts each 8-bit channel of an RGB colour by amount and clamps it to 0 to 255; e.g.
	 * channels 250, 10, 100 with +40 become 255, 50, 140.
	 */
	void setFadeColor(Graphics graphics, int color, int amount) {
		int[] rgb = new int[] { 0, 0, 0 };
		for (int idx = 0; idx < 3; ++idx) {
			rgb[idx] = color >> idx * 8 & 255;
			rgb[idx] = rgb[idx] + amount;
			rgb[idx] = Math.min(255, Math.max(0, rgb[idx]));
		}
		graphics.setColor(rgb[2], rgb[1], rgb[0]);
	}

	/**
	 * Lays out a box across the screen, brings it in, waits for keys and returns 1 for confirm, 2
	 * for cancel or 4 for dismiss, with the selected option in the bits above 8. mode fills
	 * buttonMask; timeout counts 20 ms frames and auto-confirms only with bit 2 or an empty mask;
	 * flags 0 slides the box up, any other value types the text and sets layoutMode.
	 */
	int showPrompt(String text, int mode, int timeout, String[] options, int[] icon, int flags) {
		boxWidth = (short) (screenWidth - 8);
		iconSprites = icon;
		int textWidth = boxWidth - 8;
		int textHeight = lineHeight * 2;
		if (iconSprites != null) {
			short[] iconBounds = new short[4];
			collectBounds(0, 0, iconSprites[0], iconBounds, -1);
			textWidth -= iconBounds[2] - iconBounds[0];
			textHeight = iconBounds[3] - iconBounds[1];
		}
		buttonMask = (byte) mode;
		messageLines = wrapText(text, textWidth);
		// Height fits the wrapped lines or the icon, plus a row and 8 pixels for hint labels, plus
		// one row per option.
		boxHeight = (short) Math.max(messageLines.length * lineHeight, textHeight);
		if ((buttonMask & 7) != 0) {
			boxHeight += lineHeight + 8;
		}
		if (options != null) {
			choices = options;
			boxHeight += options.length * lineHeight;
		}
		// A box taller than the screen less 24 pixels scrolls; pageCount is the overflow in lines,
		// plus two with hint labels. E.g. 150 pixels on a 128-pixel screen with 14-pixel lines
		// gives (150 - 104) / 14 = 3.
		if (boxHeight > screenHeight - 24) {
			pageCount = (boxHeight - screenHeight + 24) / lineHeight;
			boxHeight = (short) (screenHeight - 24);
			if ((buttonMask & 7) != 0) {
				pageCount += 2;
			}
		} else {
			pageCount = 0;
		}
		int result = 0;
		pageIndex = selectedIndex = 0;
		int slide = 4;
		if (flags == 0) {
			boxY = screenHeight;
			int target = screenHeight - boxHeight - 4;
			// The slide-in step grows by 4 each frame and snaps to the target 4 pixels above the
			// bottom; e.g. a 60-pixel box on 128 moves 4, 8, 12, 16, 20, then snaps to y 64.
			while (boxY > target) {
				boxY = (short) (boxY - slide);
				if (boxY < target) {
					boxY = (short) target;
				}
				slide += 4;
				repaintNow();
			}
		} else {
			// Typewriter mode: reveal the text one character at a time
			layoutMode = (byte) flags;
			String[] lines = new String[messageLines.length];
			// The typewriter box sits 93 pixels above the scene's text anchor.
			boxY = (short) (scene.textY - 93);
			for (int idx = 0; idx < messageLines.length; idx++) {
				lines[idx] = messageLines[idx];
			}
			// messageLines is rebuilt one prefix at a time, 60 ms per character, so paint shows
			// only the typed part.
			messageLines = null;
			messageLines = new String[lines.length];
			for (int idx = 0; idx < lines.length; idx++) {
				int chars = 1;
				textCursor = idx;
				if (idx % 2 == 0 && idx > 1) {
					scene.loopIndex = 4;
				}
				while (chars <= lines[idx].length()) {
					messageLines[idx] = lines[idx].substring(0, chars);
					++chars;
					++typedChars;
					repaintNow();
					sleepFrame(60);
				}
			}
		}
		int elapsed = 0;
		resetInput();
		boolean done = false;
		while (!done) {
			int key = pollKey();
			if (key != 0) {
				if (options != null) {
					selectedIndex = (byte) adjustSelection(selectedIndex, options.length, key, 6);
					// With options in a scrolling box, the page advances when more options remain
					// below the selection than pages remain.
					if (pageCount > 0 && options.length - selectedIndex > pageCount - pageIndex) {
						++pageIndex;
					}
					resetInput();

				} else if (pageCount > 0) {
					pageIndex = adjustSelection(pageIndex, pageCount, key, 2);
				}
				// Cancel keys give 2 when bit 1 is set, else 4 for bit 2 or an empty mask; confirm
				// keys give 1 for bit 0, but bit 2 overrides that to 4, and an empty mask gives 4.
				switch (key) {
					case KEY_SOFT_LEFT:
					case -7:
						if ((buttonMask & 7) == 0) {
							done = true;
							result = 4;
						}
						if ((buttonMask & 2) == 2) {
							done = true;
							result = 2;

						} else if ((buttonMask & 4) == 4) {
							done = true;
							result = 4;
						}
						break;
					case 53:
					case -5:
					case -6:
						if ((buttonMask & 7) == 0) {
							done = true;
							result = 4;
						}
						if ((buttonMask & 1) == 1) {
							done = true;
							result = 1;
						}
						if ((buttonMask & 4) == 4) {
							done = true;
							result = 4;
						}
						break;
				}
			}
			repaintNow();
			sleepFrame(20);
			++elapsed;
			++tick;
			if (timeout > 0 && elapsed > timeout && ((buttonMask & 4) == 4 || buttonMask == 0)) {
				done = true;
				result = 1;
			}
		}
		resetInput();
		iconSprites = null;
		// The selection is packed only when options were given; clearing messageLines and choices
		// then stops paint from drawing the box.
		if (choices != null) {
			result |= selectedIndex << 8;
		}
		messageLines = null;
		choices = null;
		if ((mode & 8) != 0) {
			scene.redrawFlags = 127;
			repaintNow();
		}
		return result;
	}

	// Replaces matching PNG palette entries and rewrites the palette chunk CRC
	public byte[] recolorImageWithMap(byte[] data, int[] to, int[] from) {
		// The palette length comes from the low byte at offset 36, which matches a standard PNG
		// whose palette chunk follows the header chunk directly; entries start at 41 and must form
		// RGB triples, so at most 85 fit.
		int paletteBytes = data[36] & 0xff;
		byte[] recolored = new byte[data.length];
		if (paletteBytes % 3 != 0) {
			return null;
		}
		int start = 41;
		int idx = 0;
		System.arraycopy(data, 0, recolored, 0, recolored.length);
		int changed = 0;
		// Each entry is compared with every source colour, the first match is replaced by the
		// paired target, and the scan stops once as many entries have changed as there are source
		// colours.
		while (idx < paletteBytes / 3) {
			int found = -1;
			for (int k = 0; k < from.length; k++) {
				if (recolored[idx * 3 + start] != (byte) (from[k] >> 16 & 0xff) || recolored[idx * 3 + start + 1] != (byte) (from[k] >> 8 & 0xff) || recolored[idx * 3 + start + 2] != (byte) (from[k] & 0xff)) {
					continue;
				}
				found = k;
				break;
			}
			if (found >= 0) {
				recolored[idx * 3 + start] = (byte) (to[found] >> 16 & 0xff);
				recolored[idx * 3 + start + 1] = (byte) (to[found] >> 8 & 0xff);
				recolored[idx * 3 + start + 2] = (byte) (to[found] & 0xff);
				if (++changed > from.length - 1) {
					break;
				}
			}
			++idx;
		}
		// The checksum covers the chunk type's 4 bytes before offset 41 and the palette data, and
		// is stored big-endian right after the data.
		int crc = crcComplement(recolored, start - 4, 4 + paletteBytes);
		int crcPos = start + paletteBytes;
		recolored[crcPos] = (byte) (crc >> 24 & 255);
		recolored[crcPos + 1] = (byte) (crc >> 16 & 255);
		recolored[crcPos + 2] = (byte) (crc >> 8 & 255);
		recolored[crcPos + 3] = (byte) (crc & 255);
		// The table is dropped after each rewrite; crc32 rebuilds it on the next call.
		crcTable = null;
		return recolored;
	}

	/**
	 * Resumes the loop and forces a full scene redraw once the canvas is visible again.
	 */
	protected void showNotify() {
		paused = false;
		if (scene != null) {
			scene.redrawFlags = 127;
		}
	}

	/**
	 * Interruptions are ignored, so a frame can end early.
	 */
	void sleepFrame(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}

	/**
	 * Breaks by character, not word: a character that would push the line past maxWidth starts a
	 * new line and a newline forces one. A trailing empty line is dropped while blank lines
	 * between breaks are kept; if the first character alone is too wide, an empty line comes
	 * first.
	 */
	String[] wrapText(String text, int maxWidth) {
		Vector lines = new Vector();
		int length = text.length();
		String current = "";
		for (int idx = 0; idx < length; idx++) {
			char ch = text.charAt(idx);
			if (ch == '\n') {
				lines.addElement(current);
				current = "";
				continue;
			}
			String candidate = current + ch;
			if (font.stringWidth(candidate) > maxWidth) {
				lines.addElement(current);
				current = "" + ch;
				continue;
			}
			current = candidate;
		}
		if (current.length() > 0) {
			lines.addElement(current);
		}
		String[] result = new String[lines.size()];
		for (int idx = 0; idx < lines.size(); idx++) {
			result[idx] = (String) lines.elementAt(idx);
		}
		lines.removeAllElements();
		return result;
	}

	/**
	 * Splits at newlines but stops at one in first position, leaving the rest as one string; e.g.
	 * a newline b gives two items while a leading newline then b gives one.
	 */
	String[] splitLines(String text) {
		Vector lines = new Vector();
		while (true) {
			int newline = text.indexOf(10);
			if (newline <= 0) {
				break;
			}
			lines.addElement(text.substring(0, newline));
			text = text.substring(newline + 1);
		}
		lines.addElement(text);
		String[] result = new String[lines.size()];
		for (int idx = 0; idx < lines.size(); idx++) {
			result[idx] = (String) lines.elementAt(idx);
		}
		lines.removeAllElements();
		return result;
	}

	/**
	 * Requests a repaint and waits for paint to finish, so each blocking loop shows its latest
	 * state before sleeping.
	 */
	void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Each particle takes the shared drift, then a draw of 1 to 3 steps it left, right or not at
	 * all, wrapping at the edges. Band one falls 1 pixel and respawns above the top past a random
	 * depth in the top third, band two falls 2 and respawns in the middle third, band three falls
	 * 3 in steps of 2 sideways and respawns within the bottom 20 pixels.
	 */
	public void scrollParticles(byte delta) {
		int mode;
		for (int idx = 0; idx < 10; idx++) { //10
			mode = randomInRange(1, 3);
			snowX[idx] += delta;
			if (mode == 1) {
				if (snowX[idx] > -2) {
					--snowX[idx];
				} else {
					snowX[idx] = screenWidth - randomInRange(1, 3);
				}
			}
			if (mode == 2) {
				if (snowX[idx] < screenWidth) {
					++snowX[idx];
				} else {
					snowX[idx] = randomInRange(1, 3);
				}
			}
			snowY[idx] += 1;
			if (snowY[idx] > randomInRange(0, screenHeight / 3)) {
				snowX[idx] = randomInRange(0, screenWidth);
				snowY[idx] = -4;
			}
		}
		for (int idx = 10; idx < 25; idx++) { //15
			mode = randomInRange(1, 3);
			snowX[idx] += delta;
			if (mode == 1) {
				if (snowX[idx] > -2) {
					--snowX[idx];
				} else {
					snowX[idx] = screenWidth - randomInRange(1, 3);
				}
			}
			if (mode == 2) {
				if (snowX[idx] < screenWidth) {
					++snowX[idx];
				} else {
					snowX[idx] = randomInRange(1, 3);
				}
			}
			snowY[idx] += 2;
			if (snowY[idx] > randomInRange(screenHeight / 3, screenHeight * 2 / 3)) {
				snowX[idx] = randomInRange(0, screenWidth);
				snowY[idx] = -4;
			}
		}
		for (int idx = 25; idx < 50; idx++) { //25
			mode = randomInRange(1, 3);
			snowX[idx] += delta;
			if (mode == 1) {
				if (snowX[idx] > -2) {
					snowX[idx] -= 2;
				} else {
					snowX[idx] = screenWidth - randomInRange(1, 3);
				}

			}
			if (mode == 2) {
				if (snowX[idx] < screenWidth) {
					snowX[idx] += 2;
				} else {
					snowX[idx] = randomInRange(1, 3);
				}
			}
			snowY[idx] += 3;
			if (snowY[idx] > randomInRange(screenHeight - 20, screenHeight)) {
				snowX[idx] = randomInRange(0, screenWidth);
				snowY[idx] = -4;
			}
		}
		repaintNow();
	}

	// Reads or writes a string or bit-field value described by the packed descriptor in element 1
	int menuItemValue(Vector frames, int index, int itemIndex, int value, String[] names, boolean write) {
		int ids;
		// Section index selects the name and value arrays at elements index*2 + 2 and index*2 + 3
		// of a loadFrameData vector; a section past the end gives 0.
		int slot = index * 2 + 2;
		if (slot + 1 >= frames.size()) {
			return 0;
		}
		int[] items = (int[]) frames.elementAt(1);
		if (itemIndex >= items.length) {
			return 0;
		}
		// Descriptor: low byte 0 means a string entry, otherwise a bit field; byte 1 is the array
		// index, byte 2 the shift and byte 3 the width. E.g. shift 4 and width 3 over a stored 117
		// read 117 >> 4 & 7 = 7, and writing 5 clears bits 4 to 6 and sets them to 5.
		ids = items[itemIndex];
		int nameIndex = ids >> 8 & 255;
		int shift = ids >> 16 & 255;
		int bits = ids >> 24 & 255;
		if ((ids & 255) == 0) {
			if (names != null) {
				if (write) {
					((String[]) frames.elementAt(slot))[nameIndex] = names[0];
				} else {
					names[0] = ((String[]) frames.elementAt(slot))[nameIndex];
				}
			}
		} else {
			int[] bitValues = (int[]) frames.elementAt(slot + 1);
			if (!write) {
				int field = bitValues[nameIndex] >> shift;
				if (bits < 32) {
					field &= (1 << bits) - 1;
				}
				return field;
			}
			if (bits >= 32) {
				bitValues[nameIndex] = value;
			} else {
				int mask = (1 << bits) - 1;
				int masked = value & mask;
				bitValues[nameIndex] &= ~(mask << shift);
				bitValues[nameIndex] |= masked << shift;
			}
		}
		return 0;
	}

	/**
	 * Mirror of readArray: a short length prefix, then the elements; null writes a zero length,
	 * which readArray reads back as null.
	 */
	protected void writeArray(DataOutputStream stream, Object values, int kind) throws Exception {
		if (values == null) {
			stream.writeShort(0);
			return;
		}
		switch (kind) {
			case 0: {
					String[] items = (String[]) values;
					stream.writeShort(items.length);
					for (int idx = 0; idx < items.length; ++idx) {
						stream.writeUTF(items[idx]);
					}
					break;
				}
			case 1: {
					int[] items = (int[]) values;
					stream.writeShort(items.length);
					for (int idx = 0; idx < items.length; ++idx) {
						stream.writeInt(items[idx]);
					}
					break;
				}
			case 2: {
					short[] items = (short[]) values;
					stream.writeShort(items.length);
					for (int idx = 0; idx < items.length; ++idx) {
						stream.writeShort(items[idx]);
					}
					break;
				}
			case 3: {
					byte[] items = (byte[]) values;
					stream.writeShort(items.length);
					stream.write(items);
					break;
				}
		}
	}
}

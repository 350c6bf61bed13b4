/*
 * Runs the game's screen and game thread. It has a 100 ms loop that steps a state machine: splash
 * logos, main menu, level loading, play, the options menu and a dialog overlay. Level data,
 * background layers, shadow frames and saved progress are loaded into static fields, which the
 * paint methods and the Actor and AnimationSet classes read. The shared byte `stage` means
 * something different in each state: logo index, menu cursor, loading progress or dialog page.
 * `setState` resets it, so callers that must keep it save and restore it around the call. Every
 * method first compares an integrityKey field with the matching ConstantTable.values entry and
 * returns a default value on a mismatch.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Game thread started by the constructor; it runs `run` until `running` is cleared.
	 */
	public Thread thread;

	public static boolean running;

	private static final Font font;

	/**
	 * Current screen: 0 splash, 1 main menu, 2 level intro and loading, 3 play, 4 options menu, 5
	 * dialog; `checkPayment` also tests 6.
	 */
	public static byte state;

	/**
	 * Meaning depends on `state`: splash logo number, main-menu item 0..5, loading progress 0..90,
	 * or dialog page; `setState` resets it to 0.
	 */
	public static byte stage;

	/**
	 * Main-menu screen: 0 title, 1 sound setting, 2 help text, 3 about text, 4 confirm restart
	 * over an existing save.
	 */
	public static byte subMenu;

	public static Actor player;

	/**
	 * Second HUD bar, drawn as a fraction of `secondaryGaugeMax` and refilled to that maximum when
	 * a level loads or after a paid revive.
	 */
	public static byte secondaryGauge;

	public static byte secondaryGaugeMax = 50;

	public static byte lives = 3;

	public static int score;

	public static Actor[] actors;

	/**
	 * Number of entries in `actors`, read from the level file; `drawActors` loops to this count.
	 */
	public static short actorCount;

	/**
	 * Fixed pool of eight projectile actors; a slot is free when its status is -1, and
	 * `spawnActor` takes the first free one.
	 */
	public static Actor[] bullets;

	/**
	 * Shifts bullet drawing 45 px when true and the player faces right; `updateCamera` clears it
	 * when the camera stops short of the right edge.
	 */
	public static boolean lookAhead;

	private static byte entryCount;


	/**
	 * Per entry, the first command list from the level file; each command is a byte array whose
	 * element 0 is the opcode and whose remaining elements are its operands.
	 */
	private static byte[][][] actorScripts;


	/**
	 * Per entry, the second command list from the level file; `playScript` executes these
	 * commands.
	 */
	private static byte[][][] actorScriptsAlt;

	private static boolean[] scriptDone;


	/**
	 * All level text decoded from UTF-16; `textStarts` and `textLengths` cut it into numbered
	 * strings for `readText`.
	 */
	private static char[] textChars;

	private static short[] textStarts;
	private static short[] textLengths;

	private static Image faceImage;
	private static Image frameImage;
	private static boolean dialogActive;
	private static byte faceSide;


	/**
	 * Text of the dialog in progress; `drawDialog` shows it two lines per page.
	 */
	private static String dialogText;


	public static byte level;


	public static short levelWidth;
	public static short levelHeight;

	public static int titleScroll;

	public static Image splashImage;
	public static Image menuBackground;
	public static Image menuCursorImage;
	public static Image menuFontImage;
	public static Image settingsBackground;
	public static Image settingsFontImage;
	public static Image soundIcon;
	public static Image switchIcon;

	public static Image levelBackground;
	public static Image[] layerImages;


	/**
	 * Horizontal scroll offset of each of the six background layers; `scrollLayer` keeps it
	 * between minus the tile width and 0.
	 */
	public static int[] layerX = new int[6];


	/**
	 * Base vertical position of each layer, copied from `layerOffsetTable` for the current
	 * background set.
	 */
	public static int[] layerY = new int[6];


	/**
	 * True only in frames where `updateCamera` changed cameraX; camera-following layers scroll
	 * only then.
	 */
	public static boolean cameraMoved;


	/**
	 * Pixels per frame each layer scrolls; `loadBackgrounds` fills it.
	 */
	public static byte[] layerSpeed = new byte[6];


	/**
	 * Per layer: 0 drifts every frame, 1 stays still, 2 scrolls only with horizontal camera
	 * movement.
	 */
	public static byte[] layerMode = new byte[6];


	/**
	 * Indexed by background set (0..3) and then by layer (0..5).
	 */
	public static final int[][] layerOffsetTable;

	/**
	 * Indexed the same way as `layerOffsetTable`; values are `layerMode` codes.
	 */
	public static final byte[][] layerModeTable;


	/**
	 * World coordinates of the screen's top-left corner; the screen is 240 by 320 and a tile is 16
	 * px.
	 */
	public static int cameraX;

	public static int cameraY;

	/**
	 * One bit per key as produced by `keyCodeToMask`; `keysDown` is changed by key events and the
	 * other three are worked out once a frame by `updateKeys`.
	 */
	public static int keysDown;
	public static int keysPrevious;
	public static int keysPressed;
	public static int keysReleased;

	/**
	 * Set to 10 on each key release; while positive, `updateKeys` keeps the last release mask
	 * alive.
	 */
	public static int releaseTimer;

	/**
	 * Raw shadow frames rebuilt into complete PNG byte arrays; only frames 1, 5 and 9 are turned
	 * into `shadowImages`.
	 */
	public static byte[][] shadowFrames;
	public static Image[] shadowImages;

	private static boolean soundOn;
	private static Player music;

	public static Random random;

	static {
		running = true;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		layerOffsetTable = new int[][] { {
				0x14,0,0x6e,0x71,0x7c,0x9b
			}, {
				0x5a,0x62,0x73,0x9a,0x2a,0x8f
			}, {
				0x82,0x85,0x89,0x94,0x39,0xb0
			}, {
				0x7d,0x61,0x46,0x1f,0,0
			}
		};
		layerModeTable = new byte[][] { {
				0,0,0,0,0,2
			}, {
				2,2,2,0,0,2
			}, {
				0,0,0,0,0,1
			}, {
				2,2,2,2,2,2
			}
		};

		keysDown = 0;
		keysPrevious = 0;
		keysPressed = 0;
		keysReleased = 0;
		releaseTimer = 0;

		random = new Random();
	}


	public GameCanvas() {

		setFullScreenMode(true);

		thread = new Thread(this);

		thread.start();

		// Runs after the thread has started, so the first loop passes may read `payScreen` and
		// `payId` before this assignment completes.
		initPayment();
	}


	public void loadLevel() {
		// This guard pattern repeats in every method: on a key mismatch the method returns its
		// default value and does nothing.
		if (integrityKey5 != ConstantTable.values[5])
			return;

		// Must run before the actor loop: it sets level, lives and score, and it returns the saved
		// health, or 0 for a new game.
		byte healthFromSave = loadProgress();


		// Each `stage` value followed by `sleepFrame` advances the loading bar that
		// `drawLevelIntro` draws as `stage * 2` px.
		stage = 5;

		sleepFrame(100);
		// The file name uses the current level, which `loadProgress` may just have replaced with
		// the saved level.
		String path = "/res/lvl" + Integer.toString(level) + ".bin";
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream(path);
			DataInputStream data = new DataInputStream(in);
			levelWidth = data.readShort();
			levelHeight = data.readShort();
			actorCount = data.readShort();
			actors = new Actor[actorCount];
			stage = 15;
			sleepFrame(100);
			int mask = 0;
			int actorIndex = 0;
			// Each actor reads its own record from the stream; bit `kind` is set in `mask` so only
			// the needed animation sets load, and kinds 8 and 14 also need sets 9 and 17.
			while (actorIndex < actorCount) {
				actors[actorIndex] = new Actor();
				actors[actorIndex].load(data);
				mask |= 1 << actors[actorIndex].kind;
				if (actors[actorIndex].kind == 8) {
					mask |= 1 << 9;
				}
				if (actors[actorIndex].kind == 14) {
					mask |= 1 << 17;
				}
				// The actor with status 0 becomes the player: health resets to 50 unless a saved
				// value is non-zero, and the secondary gauge is refilled.
				if (actors[actorIndex].status == 0) {
					player = actors[actorIndex];
					secondaryGauge = secondaryGaugeMax;

					player.maxHealth = 50;
					player.health = player.maxHealth;


					if (healthFromSave != 0) {
						player.health = healthFromSave;
					}

				}
				++actorIndex;
			}
			stage = 25;


			sleepFrame(100);
			// Must follow the actor loop, because the mask is only complete once every actor's
			// kind has been seen.
			AnimationSet.setMask(mask);


			stage = 45;
			sleepFrame(100);


			entryCount = data.readByte();


			actorScripts = new byte[entryCount][][];


			actorScriptsAlt = new byte[entryCount][][];
			scriptDone = new boolean[entryCount];
			byte entryIndex = 0;
			byte commandCount = 0;
			int opcode = 0;
			// Each script entry holds two command lists, each prefixed by a one-byte count; an
			// opcode's operand count decides how many extra bytes are read.
			while (entryIndex < entryCount) {
				scriptDone[entryIndex] = false;

				commandCount = data.readByte();

				actorScripts[entryIndex] = new byte[commandCount][];
				int commandIndex = 0;
				while (commandIndex < commandCount) {
					opcode = data.readByte();
					// An unknown opcode reads no operands and leaves its command slot null, so the
					// following bytes are taken as the next opcode.
					switch (opcode) {
					default:
						break;

					// Opcodes 1 and 4 carry no operands in this list; opcode 2 carries three and
					// opcode 3 carries one.
					case 1:
					case 4:
						actorScripts[entryIndex][commandIndex] = new byte[1];
						actorScripts[entryIndex][commandIndex][0] = (byte)opcode;
						break;

					case 2:
						actorScripts[entryIndex][commandIndex] = new byte[4];
						actorScripts[entryIndex][commandIndex][0] = (byte)opcode;
						actorScripts[entryIndex][commandIndex][1] = data.readByte();
						actorScripts[entryIndex][commandIndex][2] = data.readByte();
						actorScripts[entryIndex][commandIndex][3] = data.readByte();
						break;

					case 3:
						actorScripts[entryIndex][commandIndex] = new byte[2];
						actorScripts[entryIndex][commandIndex][0] = (byte)opcode;
						actorScripts[entryIndex][commandIndex][1] = data.readByte();
						break;
					}
					commandIndex++;
				}

				commandCount = data.readByte();

				actorScriptsAlt[entryIndex] = new byte[commandCount][];
				commandIndex = 0;
				while (commandIndex < commandCount) {
					opcode = data.readByte();
					// In the second list opcode 2 carries two operands (actor number and text
					// number) rather than three.
					switch (opcode) {
					default:
						break;

					case 1:
						actorScriptsAlt[entryIndex][commandIndex] = new byte[1];
						actorScriptsAlt[entryIndex][commandIndex][0] = (byte) opcode;
						break;

					case 2:
						actorScriptsAlt[entryIndex][commandIndex] = new byte[3];
						actorScriptsAlt[entryIndex][commandIndex][0] = (byte)opcode;
						actorScriptsAlt[entryIndex][commandIndex][1] = data.readByte();
						actorScriptsAlt[entryIndex][commandIndex][2] = data.readByte();
						break;

					case 3:
						actorScriptsAlt[entryIndex][commandIndex] = new byte[2];
						actorScriptsAlt[entryIndex][commandIndex][0] = (byte)opcode;
						actorScriptsAlt[entryIndex][commandIndex][1] = data.readByte();
						break;
					}
					commandIndex++;
				}
				entryIndex++;
			}

			stage = 55;
			sleepFrame(100);

			// The rest of the file is UTF-16 text; '|' separates entries and the first entry holds their count
			int bytesRead = 0;
			byte buffer[] = new byte[1024];
			int count;
			// Reads everything left in the stream; the buffer grows by 1024 bytes whenever it is
			// full, so a 2500-byte text ends in a 3072-byte buffer.
			while ((count = in.read(buffer, bytesRead, buffer.length - bytesRead)) != -1) {
				bytesRead += count;
				if (bytesRead == buffer.length) {
					byte grown[] = new byte[buffer.length + 1024];
					System.arraycopy(buffer, 0, grown, 0, bytesRead);
					buffer = grown;
				}
			}
			byte textBytes[] = new byte[bytesRead];
			System.arraycopy(buffer, 0, textBytes, 0, bytesRead);

			textChars = new char[textBytes.length / 2];
			short separators[] = new short[textBytes.length / 2];
			int separatorCount = 0;
			int originalLength = textBytes.length;
			int i = 0;
			for (i = 0; i < originalLength; i += 2) {
				// Big-endian UTF-16: the signed high byte times 256 plus the unsigned low byte.
				// The char cast keeps the low 16 bits, so a high byte of 0xFF gives -256 + low,
				// which wraps to 0xFF00 + low.
				textChars[i / 2] = (char) (textBytes[i] * 256 + (textBytes[i + 1] & 0xff));
				if (textChars[i / 2] == '|') {
					separators[separatorCount] = (short) (i / 2);
					separatorCount++;
				}
			}

			// With no '|' the string tables are not rebuilt, and they keep whatever the previous
			// level left.
			if (separatorCount > 0) {
				short stringCount = 0;
				String countStr = null;
				short trimmed[] = new short[separatorCount];
				System.arraycopy(separators, 0, trimmed, 0, separatorCount);
				separators = trimmed;
				System.gc();
				// The text before the first '|' is the decimal string count, and `parseInt` throws
				// if it is not a number.
				countStr = new String(textChars, 0, separators[0]);
				stringCount = (short) Integer.parseInt(countStr);

				textStarts = new short[stringCount];
				textLengths = new short[stringCount];
				// String n runs from just after separator n up to separator n+1; the last runs to
				// the end. For "2|ab|cde" the separators are at 1 and 4, giving starts 2 and 5 and
				// lengths 2 and 3. The count must equal the number of '|' characters for the
				// arrays to line up.
				for (i = 0; i < separators.length - 1; i++) {
					textStarts[i] = (short) (separators[i] + 1);
					textLengths[i] = (short) ((separators[i + 1] - separators[i]) - 1);
				}

				textStarts[stringCount - 1] = (short) (separators[separators.length - 1] + 1);
				textLengths[stringCount - 1] = (short) ((textChars.length - separators[separators.length - 1]) - 1);
			}


		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		stage = 70;
		sleepFrame(100);
	}

	public void loadBackgrounds() {
		// Chooses the background set for the current level, loads its images and copies its layer
		// position and scroll tables.
		if (integrityKey1 != ConstantTable.values[1])
			return;

		try {

			byte backgroundSet = 0;
			// Maps levels 0..9 to background sets 0..3; set 3 has no full background image and no
			// layer 5.
			byte levelTable[] = {
				0, 1, 1, 1, 2, 0, 0, 2, 3, 3
			};

			backgroundSet = levelTable[level];
			if (backgroundSet != 3) {
				levelBackground = Image.createImage("/res/bg" + Integer.toString(backgroundSet) + ".png");
			}
			if (layerImages == null) {
				layerImages = new Image[6];
			}
			for (int i = 0; i < layerImages.length; i++) {
				if (i != 5 || backgroundSet != 3) {
					layerImages[i] = Image.createImage("/res/lv" + Integer.toString(backgroundSet) + Integer.toString(i) + ".png");
				}

				// Layer speeds go 1..5 by index, except layer 4 of set 1 moves at 1; layer 5
				// always moves at 4.
				if (i == 4 && backgroundSet == 1) {
					layerSpeed[i] = 1;
				} else if (i < 5) {
					layerSpeed[i] = (byte) (i + 1);
				} else {
					layerSpeed[i] = 4;
				}
				layerY[i] = layerOffsetTable[backgroundSet][i];
				layerMode[i] = layerModeTable[backgroundSet][i];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		stage = 80;
		sleepFrame(100);
	}


	/**
	 * Index is 1-based: `readText(1)` returns the string after the count, built from
	 * `textStarts[0]` and `textLengths[0]`.
	 */
	public String readText(int index) {
		if (integrityKey5 != ConstantTable.values[5])
			return null;
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < textLengths[index - 1]; i++) {
			stringBuffer.append(textChars[textStarts[index - 1] + i]);
		}

		return stringBuffer.toString();
	}


	public static final void initBullets() {
		if (integrityKey7 != ConstantTable.values[7])
			return;
		// Every slot starts free (status -1) with no linked actor, which is what `spawnActor`
		// searches for.
		bullets = new Actor[8];
		for (int i = 0; i < 8; i++) {
			bullets[i] = new Actor();
			bullets[i].status = -1;
			bullets[i].linkedIndex = -1;
		}

	}


	public static final void loadShadows() {
		if (integrityKey0 != ConstantTable.values[0])
			return;
		try {
			// PNG signature and IHDR chunk start; each frame in the file lacks them
			byte signature[] = {
				-119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
				0, 13, 73, 72, 68, 82, 0, 0
			};

			byte iend[] = {
				0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
				96, -126
			};
			// File layout: a byte count N, then N big-endian shorts giving the frame sizes, then
			// the frame bytes one after another.
			InputStream in = "/res/shadow.bin".getClass().getResourceAsStream("/res/shadow.bin");
			DataInputStream data = new DataInputStream(in);
			byte totalShadows = data.readByte();
			shadowFrames = new byte[totalShadows][];
			short sizes[] = new short[totalShadows];
			for (int i = 0; i < totalShadows; i++) {
				sizes[i] = data.readShort();
			}

			for (int i = 0; i < totalShadows; i++) {
				// Each frame gets the 18-byte prefix and 12-byte suffix around its payload; a
				// 200-byte payload becomes a 230-byte array with the payload at offsets 18..217.
				int length = 30 + sizes[i];
				shadowFrames[i] = new byte[length];
				System.arraycopy(signature, 0, shadowFrames[i], 0, 18);
				System.arraycopy(iend, 0, shadowFrames[i], shadowFrames[i].length - 12, 12);

				data.readFully(shadowFrames[i], 18, sizes[i]);
			}

			in.close();
			System.gc();


			shadowImages = null;
			shadowImages = new Image[3];

			// Only frames 1, 5 and 9 are decoded; `drawEffects` uses them as shadow sizes 0, 1 and
			// 2.
			shadowImages[0] = createShadowImage(1);
			shadowImages[1] = createShadowImage(5);
			shadowImages[2] = createShadowImage(9);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public static final Image createShadowImage(int index) {
		if (integrityKey6 != ConstantTable.values[6])
			return null;
		return Image.createImage(shadowFrames[index], 0, shadowFrames[index].length);
	}


	/**
	 * kind is stored as both status and kind and also picks the sprite. newState is the animation
	 * state, x - 8 becomes posX and y becomes posY. Returns the slot used, or -1 when all eight
	 * slots are taken.
	 */
	public static final int spawnActor(int kind, int newState, int x, int y, int speedX, int speedY, boolean facingLeft) {
		// The search stops at the first free slot, so low slots are reused first; with slots 0..2
		// taken the new projectile goes to slot 3.
		if (integrityKey5 != ConstantTable.values[5])
			return 0;
		int slot = 0;
		for (slot = 0; slot < 8 && bullets[slot].status != -1; slot++) {

		}
		if (slot == 8) {
			return -1;
		}
		bullets[slot].status = (byte) kind;
		bullets[slot].kind = (byte) kind;
		// Kind picks the sprite from `AnimationSet.sprites`, so that kind's set must have been
		// included in the mask passed to `setMask`.
		bullets[slot].sprite = AnimationSet.sprites[kind];
		bullets[slot].setState(newState, true);
		bullets[slot].posX = (short) (x - 8);
		bullets[slot].posY = (short) y;
		bullets[slot].facingLeft = facingLeft;
		bullets[slot].setVelocity(speedX, speedY, 0, 0);
		return slot;
	}


	/**
	 * Changing state always starts the new screen at stage 0 and subMenu 0; callers that need the
	 * old stage (options resume, showNotify) save it first and restore it after.
	 */
	public static final void setState(byte newState) {
		if (integrityKey7 != ConstantTable.values[7])
			return;
		state = newState;
		stage = 0;
		subMenu = 0;
		// Entering level loading frees the menu images and then starts or stops music according to
		// the sound setting.
		if (state == 2) {
			freeMenuImages();
			if (soundOn) {
				startMusic();
				playMusic(true);
			} else {
				if (music != null) {
					playMusic(false);
					music = null;
				}
			}
		}
		System.gc();
	}

	private static void startMusic() {
		if (integrityKey0 != ConstantTable.values[0])
			return;
		try {
			// The player is created once and kept; later calls only reuse it, and `setState` sets
			// it back to null when sound is off.
			if (music == null) {
				InputStream in = "res".getClass().getResourceAsStream("/res/music.mid");
				music = Manager.createPlayer(in, "audio/midi");
				music.realize();
				music.prefetch();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public static final void playMusic(boolean play) {
		if (integrityKey5 != ConstantTable.values[5])
			return;
		try {
			// When play is true this reads `music.getState()` directly, so callers run
			// `startMusic` first.
			if (play) {
				// A loop count of -1 repeats without end.
				if (music.getState() != Player.STARTED) {
					music.setLoopCount(-1);
					music.start();
				}
			} else if (music != null && music.getState() == Player.STARTED) {
				music.stop();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public static final void loadMenuImages() {
		if (integrityKey7 != ConstantTable.values[7])
			return;
		try {
			// Loaded again on every return to the main menu, because `setState(2)` drops them
			// through `freeMenuImages`.
			menuBackground = Image.createImage("/res/menu.png");
			menuCursorImage = Image.createImage("/res/mc.png");
			menuFontImage = Image.createImage("/res/menufont.png");
			settingsBackground = Image.createImage("/res/set.png");
			settingsFontImage = Image.createImage("/res/setfont.png");
			soundIcon = Image.createImage("/res/sound.png");
			switchIcon = Image.createImage("/res/switch.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void freeMenuImages() {
		if (integrityKey6 != ConstantTable.values[6])
			return;
		menuBackground = null;
		menuCursorImage = null;
		menuFontImage = null;
		settingsBackground = null;
		settingsFontImage = null;
		soundIcon = null;
		switchIcon = null;
	}

	private void initGame() {
		if (integrityKey0 != ConstantTable.values[0])
			return;

		// Loading order matters: resources are freed first, the player object must exist before
		// `loadLevel` reads the save into it, and backgrounds and camera need the level number and
		// height that `loadLevel` sets.
		releaseResources();

		stage = 0;

		if (bullets == null) {
			initBullets();
		}

		if (shadowImages == null) {
			loadShadows();
		}

		if (player == null) {
			player = new Actor();
		}

		loadLevel();

		loadBackgrounds();

		resetCamera();

		loadHudImages();

		stage = 90;
		sleepFrame(100);
	}

	private void resetCamera() {
		if (integrityKey3 != ConstantTable.values[3])
			return;

		cameraX = 0;

		// Starts at the bottom-left of the level; a level 30 tiles high gives cameraY = 480 - 320
		// = 160.
		cameraY = levelHeight * 16 - 320;
	}


	public final void paint(Graphics g) {
		if (integrityKey0 != ConstantTable.values[0])
			return;

		g.setFont(font);
		// Dialog (state 5) draws the level underneath, so play appears frozen behind the text box.
		switch (state) {
			case 3:
				drawLevel(g);
				drawHud(g);
				break;

			case 5:
				drawLevel(g);
				drawDialog(g);
				drawHud(g);
				break;

			case 0:
				g.setColor(0xffffff);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				break;

			case 2:

				drawLevelIntro(g);
				break;

			case 1:

				drawMenu(g);
				break;

			case 4:
				drawOptionsMenu(g);
				break;
		}
	}


	private static void drawOptionsMenu(Graphics g) {
		if (integrityKey5 != ConstantTable.values[5])
			return;
		// Three fixed rows of 23 px starting at y 67; the sound label shows the action the next
		// press will take.
		String items[] = {
			"继续游戏", "声音 " + (soundOn ? "关" : "开"), "回主菜单"
		};
		int count = items.length;

		g.setColor(0x80b2ff);
		g.drawRoundRect(80, 66, 80, 23 * count, 8, 8);

		g.setColor(0xedf4ff);
		g.fillRoundRect(81, 67, 79, 23 * count - 1, 8, 8);
		for (int i = 0; i < count; i++) {
			if (i == optionCursor) {
				g.setColor(0x80b2ff);
				g.fillRect(81, 67 + optionCursor * 23, 79, 23);
				drawOutlinedText(g, items[i], 120 - font.stringWidth(items[i]) / 2, 73 + 23 * i, 0x2f56b1, 0xffffff);
			} else {
				g.setColor(0x80b2ff);
				g.drawString(items[i], 120 - font.stringWidth(items[i]) / 2, 73 + 23 * i, Graphics.TOP | Graphics.LEFT);
			}
		}
	}


	private static void loadHudImages() {
		if (integrityKey2 != ConstantTable.values[2])
			return;
		try {
			// Only the first image is tested, so the four HUD images load once and stay loaded.
			if (hpBarImage == null) {
				hpBarImage = Image.createImage("/res/hp.png");
				greyBarImage = Image.createImage("/res/grey.png");
				numberImage = Image.createImage("/res/num.png");
				lifeIcon = Image.createImage("/res/life.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	private void drawHud(Graphics g) {
		if (integrityKey0 != ConstantTable.values[0])
			return;
		g.setClip(0, 0, 240, 320);
		g.drawImage(lifeIcon, 64, 7, Graphics.TOP | Graphics.LEFT);
		g.drawImage(hpBarImage, 3, 3, Graphics.TOP | Graphics.LEFT);
		// Both bars are 42 px; grey covers the empty part by clipping from the filled width. At
		// health 25 of 50 the width is 21, so grey is drawn over x 36..56.
		int healthWidth = 42 * player.health / player.maxHealth;
		int energyWidth = 42 * secondaryGauge / secondaryGaugeMax;
		g.setClip(15 + healthWidth, 8, 42 - healthWidth, 3);
		g.drawImage(greyBarImage, 15, 8, Graphics.TOP | Graphics.LEFT);
		g.setClip(15 + energyWidth, 18, 42 - energyWidth, 3);
		g.drawImage(greyBarImage, 15, 18, Graphics.TOP | Graphics.LEFT);
		// Lives are drawn with left alignment at x 94 and score right-aligned ending at x 228.
		drawNumber(g, lives, true);
		drawNumber(g, score, false);
	}


	private void drawNumber(Graphics g, int value, boolean leftAligned) {
		if (integrityKey6 != ConstantTable.values[6])
			return;
		String digits = Integer.toString(value);
		int scale = 10;
		int count = digits.length();
		int power = 1;
		// Digits are taken from the least significant up: digit i = value % 10^(i+1) / 10^i. Each
		// glyph is a 9 px slice of `numberImage` chosen by clipping and shifting the strip left by
		// digit * 9. For 305 the digits come out 5, 0, 3 at x 228, 218 and 208.
		for (int i = 0; i < count; power *= 10) {
			int digit = value % scale / power;
			// Left-aligned values put every digit at the same x 94.
			int posX = leftAligned ? 94 : 228 - 10 * i;
			g.setClip(posX, 10, 9, 12);
			g.drawImage(numberImage, posX - digit * 9, 10, Graphics.TOP | Graphics.LEFT);
			i++;
			scale *= 10;
		}

		g.setClip(0, 0, 240, 320);
	}

	private void drawLevelIntro(Graphics g) {
		if (integrityKey5 != ConstantTable.values[5])
			return;


		g.setColor(0x0);
		g.fillRect(0, 0, 240, 320);

		// The bar fills as `stage` climbs through the loading steps to 90, giving 180 of its 200
		// px.
		drawOutlinedText(g, "第" + Integer.toString(level + 1) + "关", (240 - font.stringWidth("第一关")) / 2, 250, 0xffffff, 0xff);
		g.setColor(0xff0000);
		g.fillRect(19, 280, stage * 2, 6);
		g.setColor(0xffffff);
		g.drawRect(19, 280, 200, 6);
	}


	private void drawMenu(Graphics g) {
		if (integrityKey7 != ConstantTable.values[7])
			return;
		if (subMenu == 0) {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			// `titleScroll` drops by 2 each frame in `run`; once the image is fully off the left
			// edge plus 20 px it jumps back to 186.
			g.drawImage(menuCursorImage, titleScroll, 52, Graphics.TOP | Graphics.LEFT);
			if (titleScroll < -(menuCursorImage.getWidth() + 20)) {
				titleScroll = 186;
			}
			// `menuFontImage` is a vertical strip of 16 px labels; the clip window shows the label
			// for the selected item `stage`.
			int posX = ((240 - menuFontImage.getWidth()) >> 1) + 4;
			g.setClip(posX, 277, 71, 16);
			g.drawImage(menuFontImage, posX, 277 - stage * 16, Graphics.TOP | Graphics.LEFT);
		} else if (subMenu == 1) {
			g.drawImage(settingsBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(soundIcon, 66, 55, Graphics.TOP | Graphics.LEFT);
			g.setClip(83, 13, 75, 16);
			g.drawImage(settingsFontImage, 83, 13, Graphics.TOP | Graphics.LEFT);
			g.setClip(142, 53, 16, 16);
			// `switchIcon` holds two 16 px states side by side; on shows the left half and off
			// shifts the image 16 px left to show the right half.
			g.drawImage(switchIcon, 142 - (soundOn ? 0 : 16), 53, Graphics.TOP | Graphics.LEFT);
		} else if (subMenu == 2) {
			g.drawImage(settingsBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(83, 9, 75, 16);
			// The negative y offsets select the heading for help (-7) and about (-23) from
			// `settingsFontImage`.
			g.drawImage(settingsFontImage, 83, -7, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 240, 320);
			g.setColor(0x1D4E29);
			String messages[] = {
				"游戏取材中国古典神话传说。", "游戏描述的是龙王的小女儿，", "除妖降怪的冒险经历。", "方向键或2、4、6、8：移动", "双击方向键:攻击", "左软键：确定", "右软键：取消"
			};
			for (int i = 0; i < messages.length; i++) {
				g.drawString(messages[i], 40, 30 + i * 14, Graphics.TOP | Graphics.LEFT);
			}

		} else if (subMenu == 3) {
			g.drawImage(settingsBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(83, 9, 75, 16);
			g.drawImage(settingsFontImage, 83, -23, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 240, 320);
			g.setColor(0x1D4E29);
			String messages[] = {
				"示例工作室", "游戏开发部", "www.studio.example", "info@studio.example", "55501234", "", "", "", "", ""
			};
			for (int i = 0; i < messages.length; i++) {
				g.drawString(messages[i], 40, 30 + i * 14, Graphics.TOP | Graphics.LEFT);
			}
		} else if (subMenu == 4) {
			g.drawImage(settingsBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x1D4E29);
			g.drawString("若重新开始游戏", 120, 160, Graphics.HCENTER | Graphics.TOP);
			g.drawString("将删除游戏记录", 120, 185, Graphics.HCENTER | Graphics.TOP);
			g.drawString("是否继续", 120, 210, Graphics.HCENTER | Graphics.TOP);
			g.drawString("是", 6, 316, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("否", 234, 316, Graphics.BOTTOM | Graphics.RIGHT);
		}
		g.setClip(0, 0, 240, 320);
		if (subMenu >= 1 && subMenu <= 3) {
			drawOutlinedText(g, "返回",
							 190,
							 290,
							 0xffffff,
							 0x1D4E29);
		}
	}

	private void drawLevel(Graphics g) {
		if (integrityKey0 != ConstantTable.values[0])
			return;
		int offsetY = 0;
		// Levels 0, 5 and 6 draw the full background 44 px lower; levels 8 and 9 use set 3, which
		// has no background image.
		if (level == 0 || level == 5 || level == 6) {
			offsetY = 44;
		}
		if (!(level == 8 || level == 9)) {
			g.drawImage(levelBackground, 0, offsetY, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < layerImages.length; i++) {
			if (layerImages[i] != null) {
				int realWidth = layerImages[i].getWidth();
				// Layer 4 tiles are spaced 22 px wider than the image in levels 1..4 and 7, which
				// leaves gaps between copies.
				if (i == 4 && (level > 0 && level < 5 || level == 7)) {
					realWidth += 22;
				}
				int realY;
				// Layer 5 stays on the level floor. Layer 0, and layer 4 in levels 1..4, stay
				// fixed on screen. Other layers move by the camera's distance from the bottom
				// divided by i*2, so deeper layers move less. Layer 0 has to stay out of that
				// branch, because that formula divides by i*2.
				if (i == 5) {
					int heightOfLayer = layerImages[i].getHeight();
					realY = levelHeight * 16 - heightOfLayer - cameraY;
				} else if (i == 0 || i == 4 && (level > 0 && level < 5)) {
					realY = layerY[i];
				} else {
					realY = layerY[i] - (levelHeight * 16 - 320 - cameraY) / (i * 2);
				}
				if (!(level > 7 && i == 5)) {
					drawTiledRow(g, layerImages[i], layerX[i], realY, realWidth);
				}
				// Scrolling happens while drawing, so layer motion is tied to repaint count, not
				// to `updateGame`.
				scrollLayer(layerSpeed[i], i, realWidth);
			}
		}

		// Draw order puts bullets at the back, then shadow effects, then actors.
		drawBullets(g);
		drawEffects(g);
		drawActors(g);
	}


	private void drawTiledRow(Graphics g, Image image, int x, int y, int tileWidth) {
		if (integrityKey6 != ConstantTable.values[6])
			return;
		int totalWidth = 240 - (x + tileWidth);
		// Copies needed to cover 240 px from x onward. With x = -30 and a 100 px tile: 170 / 100 =
		// 1, plus 1 for the remainder, plus 1 for the first tile, so 3 tiles at -30, 70 and 170.
		int count = totalWidth / tileWidth + (totalWidth % tileWidth == 0 ? 0 : 1) + 1;
		for (int i = 0; i < count; i++) {
			g.drawImage(image, x + i * tileWidth, y, Graphics.TOP | Graphics.LEFT);
		}
	}


	private void scrollLayer(int speed, int index, int tileWidth) {
		if (integrityKey2 != ConstantTable.values[2])
			return;
		// Mode 0 drifts left every frame, and mode 1 never moves. Mode 2 moves only in frames
		// where the camera moved: left when the player's scrollState is 1 and right when it is 2.
		if (layerMode[index] == 0) {
			layerX[index] -= speed;
		} else if (layerMode[index] != 1 && cameraMoved) {
			if (player.scrollState == 1) {
				layerX[index] -= speed;
			} else if (player.scrollState == 2) {
				layerX[index] += speed;
			}
		}
		// Wrap keeps x within one tile width; with a 100 px tile, -103 becomes -3 and 2 becomes
		// -98.
		if (layerX[index] < -tileWidth) {
			layerX[index] += tileWidth;
		} else if (layerX[index] > 0) {
			layerX[index] -= tileWidth;
		}
	}


	private void drawBullets(Graphics g) {
		if (integrityKey6 != ConstantTable.values[6])
			return;
		for (int i = 0; i < 8; i++) {
			if (bullets[i].status != -1) {
				int adjustedX = cameraX;
				int adjustedY = cameraY;

				// The draw origin shifts when the player attacks facing left, faces down
				// (scrollState 4), or has look-ahead on while facing right; the actors' own
				// positions are left unchanged.
				if (player.facingLeft && (player.state == 2 || player.state == 3)) {
					adjustedX -= 55;
				}

				if (player.scrollState == 4) {
					adjustedY += 55;
				}

				if (lookAhead) {
					if (!player.facingLeft) {
						adjustedX += 45;
					}
				}

				bullets[i].render(g, adjustedX, adjustedY);
				// Frames advance as a side effect of painting, once per repaint.
				bullets[i].advanceFrame();
			}
		}
	}


	private void drawEffects(Graphics g) {
		if (integrityKey1 != ConstantTable.values[1])
			return;
		g.setClip(0, 0, 240, 320);
		// Player states 2 and 3 (frames 1..4 or 0..3) draw two large shadows; states 5 and 6 use
		// the sum of state and frame to choose medium or small shadows; states 7 and 8 draw
		// rotated shadows above the player. Anchor 20 is TOP | LEFT.
		if ((player.state == 2 && player.frameIndex > 0 && player.frameIndex <= 4) || player.state == 3 && player.frameIndex >= 0 && player.frameIndex < 4) {
			if (shadowImages[2] != null) {
				if (player.facingLeft) {
					g.drawRegion(shadowImages[2], 0, 0, shadowImages[2].getWidth(), shadowImages[2].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX - 5, player.posY - cameraY - 50, 20);

					g.drawRegion(shadowImages[2], 0, 0, shadowImages[2].getWidth(), shadowImages[2].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX + 10, player.posY - cameraY - 50, 20);


				} else {
					g.drawImage(shadowImages[2], player.posX - cameraX - 65, player.posY - cameraY - 50, Graphics.TOP | Graphics.LEFT);

					g.drawImage(shadowImages[2], player.posX - cameraX - 50, player.posY - cameraY - 50, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else if (player.state == 5 || player.state == 6) {
			// `animIndex` is 5 or 6 plus the frame, so only the range 6..10 draws and index 6 gets
			// the medium shadow; index 10 draws only the upper copy.
			int animIndex = player.state + player.frameIndex;
			if (animIndex >= 6 && animIndex < 11) {
				if (animIndex == 6) {
					if (player.facingLeft) {
						g.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX - 40, player.posY - cameraY - 20, 20);


						g.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX - 40, player.posY - cameraY - 35, 20);


					} else {
						g.drawImage(shadowImages[1], player.posX - cameraX - 40, player.posY - cameraY - 18, Graphics.TOP | Graphics.LEFT);

						g.drawImage(shadowImages[1], player.posX - cameraX - 40, player.posY - cameraY - 35, Graphics.TOP | Graphics.LEFT);


					}
				} else if (player.facingLeft) {
					if (animIndex != 10) {
						g.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX - 20, player.posY - cameraY - 20, 20);

					}
					g.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_MIRROR, player.posX - cameraX - 20, player.posY - cameraY - 35, 20);


				} else {
					if (animIndex != 10) {
						g.drawImage(shadowImages[0], player.posX - cameraX - 20, player.posY - cameraY - 20, Graphics.TOP | Graphics.LEFT);
					}
					g.drawImage(shadowImages[0], player.posX - cameraX - 20, player.posY - cameraY - 35, Graphics.TOP | Graphics.LEFT);


				}
			}
		} else if ((player.state == 7 || player.state == 8) && player.frameIndex < 5) {
			if (player.facingLeft) {
				// Frame 0 uses the small shadow; frames 1..4 use the medium one, and frame 4 omits
				// the upper copy.
				if (player.frameIndex == 0) {
					g.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 112, 20);


					g.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 97, 20);

				} else {
					if (player.frameIndex != 4) {
						g.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 112, 20);
					}
					g.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 97, 20);


				}
			} else if (player.frameIndex == 0) {
				g.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_MIRROR_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 112, 20);


				g.drawRegion(shadowImages[0], 0, 0, shadowImages[0].getWidth(), shadowImages[0].getHeight(), Sprite.TRANS_MIRROR_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 97, 20);

			} else {
				if (player.frameIndex != 4) {
					g.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_MIRROR_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 112, 20);
				}
				g.drawRegion(shadowImages[1], 0, 0, shadowImages[1].getWidth(), shadowImages[1].getHeight(), Sprite.TRANS_MIRROR_ROT180, player.posX - cameraX - 20, player.posY - cameraY - 97, 20);


			}
		}
	}


	private void drawActors(Graphics g) {
		if (integrityKey4 != ConstantTable.values[4])
			return;
		int playerIndex = 0;
		// Kind 3 is held back and drawn after the loop so it appears on top; if no actor has kind
		// 3, index 0 is checked and skipped.
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].kind == 3) {
				playerIndex = i;
			}

			// Off-screen actors are skipped, except kind 12 while it has horizontal velocity.
			if (actors[i].active && (actors[i].isOnScreen(cameraX, cameraY) || actors[i].velX != 0 && actors[i].kind == 12)) {

				if (actors[i].kind != 3) {
					actors[i].render(g, cameraX, cameraY);
					// In dialog state the scene is drawn but not animated.
					if (state != 5) {
						actors[i].advanceFrame();
					}
				}

			}
		}

		if (actors[playerIndex].active && actors[playerIndex].kind == 3) {
			actors[playerIndex].render(g, cameraX, cameraY);
			if (state != 5) {
				actors[playerIndex].advanceFrame();
			}
		}
	}


	private void drawDialog(Graphics g) {
		if (integrityKey6 != ConstantTable.values[6])
			return;
		g.setClip(0, 0, 240, 320);
		g.drawImage(frameImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		// Characters per line are the 212 px text width divided by the width of one full-width
		// glyph.
		int maxChars = 212 / font.stringWidth("字");
		// stage is the dialog page, and each page holds two lines of maxChars. For example, with
		// maxChars 12 and 30 characters of text, (30 - 1) / 24 = 1, so the dialog closes once
		// stage reaches 2; with 24 characters it closes at stage 1.
		if ((dialogText.length() - 1) / (maxChars * 2) < stage) {
			// Closing the dialog clears `dialogActive`, which ends the wait loop in `playScript`;
			// `setState(3)` also resets stage to 0 for the text below.
			setState((byte)3);
			if (faceImage != null) {
				faceImage = null;
			}

			dialogActive = false;
			faceSide = 0;
		}

		int frameHeight = frameImage.getHeight();
		if (faceImage != null) {
			if (faceSide == 0) {
				g.drawImage(faceImage, 8, 320 - frameHeight + 4, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				g.drawImage(faceImage, 232, 320 - frameHeight + 4, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

		// Page `stage` begins at stage * 2 * maxChars; up to maxChars characters go on each of two
		// lines at y 283 and 298.
		String segment = dialogText.substring(stage * 2 * maxChars);
		int remainingLen = segment.length();
		if (remainingLen > 2 * maxChars) {
			segment = segment.substring(0, 2 * maxChars);
		}
		g.setColor(0x4B0303);
		if (remainingLen <= maxChars) {
			g.drawString(segment, 14, 283, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(segment.substring(0, maxChars), 14, 283, Graphics.TOP | Graphics.LEFT);
			g.drawString(segment.substring(maxChars), 14, 298, Graphics.TOP | Graphics.LEFT);
		}

	}


	public final void keyPressed(int keyCode) {
		if (integrityKey1 != ConstantTable.values[1])
			return;
		int action = 0;
		// Key -6 always acts as FIRE and key -7 has no game action, so -7 is told apart only by
		// its raw code.
		if (keyCode == -6) {
			action = FIRE;
		} else if (keyCode != -7) {
			action = getGameAction(keyCode);
		}
		switch (state) {


			case 1:
				handleMenuKey(keyCode, action);
				break;

			case 3:
				// During play, -6 opens the options menu and records play as the state to return
				// to; other keys only set held bits, which `updateKeys` reads on the next frame.
				if (keyCode == -6) {
					returnState = 3;
					setState((byte)4);
				} else {
					keyDown(keyCode, action);
				}
				break;

			case 5:
				handleLevelKey(keyCode, action);
				break;


			case 4:
				handleOptionsKey(keyCode, action);
				break;
		}
	}


	private void handleOptionsKey(int keyCode, int action) {
		if (integrityKey2 != ConstantTable.values[2])
			return;
		// Key -7 or FIRE on the first row resumes. Stage is saved around `setState`, which would
		// otherwise reset it.
		if (keyCode == -7) {
			//  继续游戏
			byte tempStage = stage;
			setState(returnState);
			returnState = 0;
			stage = tempStage;
			optionCursor = 0;
		} else if (action == FIRE) {
			if (optionCursor == 0) {
				//  继续游戏
				byte tempStage = stage;
				setState(returnState);
				returnState = 0;
				stage = tempStage;
			} else if (optionCursor == 1) {
				//  声音
				soundOn = !soundOn;
				if (soundOn) {
					startMusic();
				}
				playMusic(soundOn);
			} else if (optionCursor == 2) {
				//  返回主菜单
				releaseResources();
				loadMenuImages();
				setState((byte)1);
				optionCursor = 0;
				returnState = 0;
			}
		} else if (action == UP) {
			// The cursor wraps around the three rows, so up from 0 goes to 2 and down from 2 goes
			// to 0.
			if (optionCursor == 0) {
				optionCursor = 2;
			} else {
				optionCursor--;
			}
		} else if (action == DOWN) {
			if (optionCursor == 2) {
				optionCursor = 0;
			} else {
				optionCursor++;
			}
		}
	}


	private void handleLevelKey(int keyCode, int action) {
		if (integrityKey3 != ConstantTable.values[3])
			return;
		// In dialog state DOWN or FIRE moves to the next page; `drawDialog` closes the dialog once
		// stage passes the last page.
		switch (action) {
			case DOWN:
			case FIRE: {
				stage++;
				break;
			}
		}
	}

	public final void keyReleased(int keyCode) {
		if (integrityKey3 != ConstantTable.values[3])
			return;
		// Releases are handled in every state, so bits set during play are cleared even after the
		// state changes.
		int mask = keyCodeToMask(keyCode);
		keysDown &= ~mask;
		releaseTimer = 10;
	}

	private void keyDown(int keyCode, int action) {
		if (integrityKey1 != ConstantTable.values[1])
			return;
		int mask = keyCodeToMask(keyCode);
		keysDown |= mask;
	}


	/**
	 * Maps number keys '0'..'9' to bits 1..512, '#' and '*' to 1024 and 2048, and the negative
	 * codes -1..-7 to bits 4096..262144; any other code gives 0 and is ignored.
	 */
	private static int keyCodeToMask(int keyCode) {
		if (integrityKey2 != ConstantTable.values[2])
			return 0;
		switch (keyCode) {

			case -7:
				return 262144;

			case -6:
				return 131072;

			case -5:
				return 65536;

			case -4:
				return 8192;

			case -3:
				return 4096;

			case -2:
				return 32768;

			case -1:
				return 16384;

			case 35: // '#'
				return 1024;

			case 42: // '*'
				return 2048;

			case 48: // '0'
				return 1;

			case 49: // '1'
				return 2;

			case 50: // '2'
				return 4;

			case 51: // '3'
				return 8;

			case 52: // '4'
				return 16;

			case 53: // '5'
				return 32;

			case 54: // '6'
				return 64;

			case 55: // '7'
				return 128;

			case 56: // '8'
				return 256;

			case 57: // '9'
				return 512;
		}
		return 0;
	}


	private void handleMenuKey(int keyCode, int action) {
		if (integrityKey2 != ConstantTable.values[2])
			return;
		// Key -7 backs out of any sub-screen to the title; on the title it does nothing.
		if (keyCode == -7) {

			if (subMenu == 1 || subMenu == 2 || subMenu == 3 || subMenu == 4) {
				subMenu = 0;
			}
		} else {
			switch (action) {
				case FIRE:
					if (subMenu == 0) {
						// `stage` is the highlighted title item. Item 0 asks for confirmation
						// first if a save exists; item 1 starts without deleting; items 2..4 open
						// sub-screens; any other value exits.
						switch (stage) {
							case 0:
								if (hasRecord("chapter")) {
									subMenu = 4;
								} else {
									setState((byte) 2);
								}
								break;

							case 1:
								setState((byte) 2);
								break;

							case 2:
								subMenu = 1;
								break;

							case 3:
								subMenu = 2;
								break;

							case 4:
								subMenu = 3;
								break;

							default:
								CEngine.exit();
								break;
						}
					} else if (subMenu == 4) {
						// Confirming restart deletes the save, so `loadProgress` then starts from
						// level 0.
						deleteSave();
						setState((byte) 2);
					}
					break;

				case LEFT:
					if (subMenu == 0) {
						// The title cursor wraps over items 0..5 in both directions.
						if (stage == 0) {
							stage = 5;
						} else {
							stage--;
						}
					} else if (subMenu == 1) {
						soundOn = !soundOn;
						if (soundOn) {
							startMusic();
						}
						playMusic(soundOn);

					}
					break;

				case RIGHT:
					if (subMenu == 0) {
						if (stage == 5) {
							stage = 0;
						} else {
							stage++;
						}
					} else if (subMenu == 1) {
						soundOn = !soundOn;
						if (soundOn) {
							startMusic();
						}
						playMusic(soundOn);
					}
					break;
			}

		}


	}


	public final void run() {
		if (integrityKey1 != ConstantTable.values[1])
			return;
		while (running) {
			try {
				// Each frame updates one state, then repaints synchronously and sleeps for the
				// rest of 100 ms. A frame that already took 100 ms or more only yields.
				long time = System.currentTimeMillis();
				// Runs first in every frame, so it may change `state` before the switch below
				// reads it.
				checkPayment();

				switch (state) {
					case 0:
						splashImage = null;
						// Logo 0 stays 3 s and logos 1 and 2 stay 1 s each; after that the menu
						// opens with the title image starting at x 176.
						if (stage == 0 || stage == 1 || stage == 2) {
							splashImage = Image.createImage("/res/logo" + Integer.toString(stage) + ".png");
							if (stage == 0) {
								sleepFrame(3000);
							} else {
								sleepFrame(1000);
							}
						} else {
							setState((byte)1);
							titleScroll = 176;
							loadMenuImages();
							break;
						}
						stage++;
						break;

					case 1:
						titleScroll -= 2;
						break;

					case 2:
						// All loading happens here on the game thread; the `sleepFrame` calls
						// inside repaint the progress bar between steps.
						initGame();
						setState((byte)3);
						break;

					case 3:
						// Key edges must be worked out before the update that reads them.
						updateKeys();
						updateGame();
						break;

					default:
						break;
				}
				repaint();
				serviceRepaints();
				if ((time = System.currentTimeMillis() - time) < 100L) {
					Thread.sleep(100L - time);
				} else {
					Thread.yield();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}


	private static void updateGame() {
		if (integrityKey0 != ConstantTable.values[0])
			return;
		// The camera moves before actors, so actors update against this frame's view.
		updateCamera();
		Actor.updateActors();
		Actor.updateBullets();
	}


	private static void updateCamera() {
		if (integrityKey4 != ConstantTable.values[4])
			return;
		int tempX = cameraX;
		// Horizontal dead zone: the camera follows right only once the player is more than 96 px
		// from the left edge, and left once under 144 px, clamped to the level width in 16 px
		// tiles.
		if (player.velX > 0 && player.posX - cameraX > 96 && cameraX + 240 < levelWidth * 16 || player.velX < 0 && player.posX - cameraX < 144 && cameraX > 0) {
			cameraX += player.velX;
			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX + 240 > levelWidth * 16) {
				cameraX = levelWidth * 16 - 240;
			}
		}
		// Vertical following uses 160 px, the screen's middle, in both directions, clamped to the
		// level height.
		if (player.velY < 0 && player.posY - cameraY < 160 && cameraY > 0 || player.velY > 0 && player.posY - cameraY > 160 && cameraY + 320 < levelHeight * 16) {
			cameraY += player.velY;
			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY + 320 > levelHeight * 16) {
				cameraY = levelHeight * 16 - 320;
			}
		}
		if (player.velX > 0) {
			player.scrollState = 1;
		} else if (player.velX < 0) {
			player.scrollState = 2;
		}
		// Vertical movement overwrites the horizontal scrollState, so 3 (up) or 4 (down) wins when
		// both axes move.
		if (player.velY > 0) {
			player.scrollState = 4;
		} else if (player.velY < 0) {
			player.scrollState = 3;
		}
		// Only horizontal movement counts, because layer scrolling in `scrollLayer` is horizontal.
		if (cameraX != tempX) {
			cameraMoved = true;
		} else {
			cameraMoved = false;
		}
		if (cameraX == tempX && cameraX + 240 < levelWidth * 16) {
			lookAhead = false;
		}
	}


	public static final boolean isPressed(int mask) {
		if (integrityKey0 != ConstantTable.values[0])
			return false;
		if ((keysPressed & mask) != 0) {
			return true;
		}
		return false;
	}


	public static final boolean isHeld(int mask) {
		if (integrityKey2 != ConstantTable.values[2])
			return false;
		if ((keysDown & mask) != 0) {
			return true;
		}
		return false;
	}


	public static final boolean noKeysHeld() {
		if (integrityKey2 != ConstantTable.values[2])
			return false;
		if (keysDown == 0) {
			return true;
		}
		return false;
	}


	public static final void updateKeys() {
		if (integrityKey4 != ConstantTable.values[4])
			return;
		// Pressed bits are keys down now but not last frame; released bits are keys up now but
		// down last frame.
		keysPressed = keysDown & ~keysPrevious;
		if (releaseTimer > 0) {
			releaseTimer--;
		}
		int previousReleased = keysReleased;
		keysReleased = ~keysDown & keysPrevious;
		// A release mask stays visible for several frames after the key goes up: from a timer of
		// 10 it is reported while the decremented timer runs 9 down to 1, so about nine frames.
		if (keysReleased == 0 && previousReleased != 0 && releaseTimer > 0) {
			keysReleased = previousReleased;
		}
		keysPrevious = keysDown;
	}

	public final void sleepFrame(int time) {
		if (integrityKey5 != ConstantTable.values[5])
			return;
		try {
			// Forces a synchronous repaint before sleeping, so loading steps and dialog waits
			// still redraw the screen.
			repaint();
			serviceRepaints();
			Thread.sleep(time);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}


	public final boolean playScript(int index) {
		if (integrityKey7 != ConstantTable.values[7])
			return false;
		int cmdCount = actorScriptsAlt[index].length;
		for (int i = 0; i < cmdCount; i++) {
			// Commands run in order. Opcode 1 advances the level, saves and restarts loading.
			// Opcode 2 shows a face and a text and blocks until the dialog closes. Opcode 3 stops
			// the script (returns false) while the named actor is still active.
			switch (actorScriptsAlt[index][i][0]) {

				case 1:
					level++;
					saveProgress();
					setState((byte) 2);
					break;

				case 2:
					dialogActive = true;
					// Operand 1 is a 1-based actor number; that actor's status picks the face
					// image and the side it is drawn on.
					faceSide = actors[actorScriptsAlt[index][i][1] - 1].status;
					if (faceImage != null) {
						faceImage = null;
					}
					try {
						if (frameImage == null) {
							frameImage = Image.createImage("/res/frame.png");
						}
						faceImage = Image.createImage("/res/h" + Integer.toString(faceSide) + ".png");
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					dialogText = readText(actorScriptsAlt[index][i][2]);
					setState((byte) 5);
					// This waits on the thread that called it; paint and key handling must close
					// the dialog, or the loop never ends.
					while (dialogActive) {
						sleepFrame(100);
					}
					break;

				case 3:
					if (actors[actorScriptsAlt[index][i][1] - 1].active) {
						return false;
					}
					break;
			}
		}

		return true;
	}


	private void saveProgress() {
		if (integrityKey5 != ConstantTable.values[5])
			return;
		RecordStore rs = null;
		// The store is deleted and recreated, so the save is always the first and only record,
		// which `loadProgress` reads as record 1.
		if (hasRecord("chapter")) {
			try {
				RecordStore.deleteRecordStore("chapter");
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		try {
			rs = RecordStore.openRecordStore("chapter", true);
			// Layout: level, lives, health, gauge, score as four big-endian bytes, then the
			// bonus-life stage.
			byte data[] = new byte[9];
			data[0] = level;
			data[1] = lives;
			data[2] = player.health;
			data[3] = secondaryGauge;
			data[4] = (byte)((score >> 24) & 0xff);
			data[5] = (byte)((score >> 16) & 0xff);
			data[6] = (byte)((score >> 8) & 0xff);
			data[7] = (byte)(score & 0xff);
			data[8] = bonusStage;
			rs.addRecord(data, 0, 9);
			rs.closeRecordStore();

			System.gc();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}


	private void deleteSave() {
		if (integrityKey1 != ConstantTable.values[1])
			return;
		if (hasRecord("chapter")) {
			try {
				RecordStore.deleteRecordStore("chapter");
				return;
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}


	private byte loadProgress() {
		if (integrityKey4 != ConstantTable.values[4])
			return 0;
		if (hasRecord("chapter")) {
			try {
				RecordStore rs = RecordStore.openRecordStore("chapter", false);
				byte data[] = rs.getRecord(1);
				level = data[0];
				lives = data[1];
				player.health = data[2];
				secondaryGauge = data[3];
				// Rebuilds the big-endian score; masking each shifted byte stops sign extension,
				// so bytes 0, 0, 1, 0x2C give 300.
				score = ((data[4] << 24) & 0xff000000) + ((data[5] << 16) & 0xff0000) + ((data[6] << 8) & 0xff00) + (data[7] & 0xff);

				bonusStage = data[8];
				rs.closeRecordStore();
				// A saved level of 10 or more is treated as a finished game and resets to a new
				// one.
				if (level >= 10) {


					level = 0;
					lives = 3;

					player.health = 0;
					secondaryGauge = secondaryGaugeMax;




					score = 0;
					bonusStage = 0;

				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		} else {

			level = 0;
			lives = 3;

			player.health = 0;


			secondaryGauge = secondaryGaugeMax;




			score = 0;
			bonusStage = 0;

		}
		// Returns 0 for a new game, which `loadLevel` takes as a signal to keep the default health
		// of 50.
		return player.health;
	}


	private static boolean hasRecord(String recordStoreName) {
		if (integrityKey6 != ConstantTable.values[6])
			return false;
		// `listRecordStores` returns null when the program has no stores, which this treats as not
		// found.
		String stores[] = RecordStore.listRecordStores();
		if (stores != null) {
			for (int i = 0; i < stores.length; i++) {
				if (stores[i].equals(recordStoreName)) {
					return true;
				}
			}

		}
		return false;
	}


	private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor) {
		if (integrityKey1 != ConstantTable.values[1])
			return;
		// Draws the text offset one pixel in each of four directions in the outline colour, then
		// once in the fill colour on top.
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(fillColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void checkBonusStage() {
		if (integrityKey0 != ConstantTable.values[0])
			return;
		// Each extra life doubles the next threshold: 1000, 2000, 4000 and so on. Only one life is
		// given per call even if the score skips several thresholds.
		if (score >= 1000 * (1 << bonusStage)) {
			lives++;
			bonusStage++;
		}
	}


	public final void hideNotify() {
		if (integrityKey3 != ConstantTable.values[3])
			return;
		// Music stops when the screen is hidden; play, dialog and other states above 2, except the
		// options menu, are remembered for resuming.
		if (soundOn && music != null && music.getState() == Player.STARTED) {
			try {
				music.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}

		if (state > 2 && state != 4) {
			returnState = state;

		}
	}

	private static byte returnState;
	private static byte optionCursor;

	private static Image hpBarImage;

	private static Image greyBarImage;

	private static Image numberImage;

	private static Image lifeIcon;

	/**
	 * Frees layer images, sprite sets and the 22 animation images, and frees every bullet slot;
	 * the HUD and shadow images stay loaded.
	 */
	public static final void releaseResources() {
		if (integrityKey5 != ConstantTable.values[5])
			return;
		int i;
		if (layerImages != null) {
			for (i = 0; i < 6; i++) {
				if (layerImages[i] != null) {
					layerImages[i] = null;
				}
			}
		}
		System.gc();
		if (AnimationSet.sprites != null) {
			for (i = 0; i < AnimationSet.sprites.length; i++) {
				if (AnimationSet.sprites[i] != null) {
					AnimationSet.sprites[i].release();
				}
			}
			AnimationSet.sprites = null;
			System.gc();
			for (i = 0; i < 22; i++) {
				AnimationSet.images[i] = null;
			}
		}
		if (bullets != null) {
			for (i = 0; i < 8; i++) {
				if (bullets[i] != null) {
					bullets[i].status = -1;
				}
			}

		}
		System.gc();
	}

	private static byte bonusStage;





	public final void showNotify() {
		if (integrityKey2 != ConstantTable.values[2])
			return;
		// Coming back to a remembered play state opens the options menu first, keeping `stage`, so
		// the player resumes by choice.
		if (returnState > 2) {
			byte tempStage = stage;
			setState((byte)4);
			stage = tempStage;
			optionCursor = 0;
		}
		if (soundOn) {
			startMusic();
			playMusic(true);
		}
	}

	// Each method runs only while its key matches the corresponding entry of ConstantTable.values
	public static int integrityKey7 = 50823;
	public static int integrityKey6 = 41578;
	public static int integrityKey5 = 7595;
	public static int integrityKey4 = 65305;
	public static int integrityKey3 = 30711;
	public static int integrityKey2 = 33917;
	public static int integrityKey1 = 46454;
	public static int integrityKey0 = 34227;





	public void checkPayment() {
		if (integrityKey4 != ConstantTable.values[4])
			return;
		
		// Entering level loading with pay id 0 at zero shows the payment screen. A paid result
		// stores 6 in that slot and saves it. Otherwise the state is set straight to the menu,
		// which leaves stage and subMenu as they are.
		if (state == 2) {
			if (readPayId(0) == 0) {
				showPayPrompt(0);
				System.out.println((new StringBuffer()).append("ispayed=").append(payScreen.paid).toString());
				if (payScreen.paid) {
					payId[0] = 6;
					payScreen.savePayIds(payId);
				} else {
					state = 1;
					loadMenuImages();
					playMusic(false);
				}
			}
		}
		// State 6 with pay id 1 unpaid shows the second prompt; paying restores lives, health and
		// gauge, restarts the player's animation and resumes play.
		if (state == 6) {
			if (readPayId(1) == 0) {
				showPayPrompt(1);
				System.out.println((new StringBuffer()).append("ispayed=").append(payScreen.paid).toString());
				if (payScreen.paid) {
					lives = 3;
					player.health = player.maxHealth;
					secondaryGauge = secondaryGaugeMax;
					player.setState(0, true);
					player.loops = true;
					state = 3;
				} else {
					state = 1;
					loadMenuImages();
					playMusic(false);
				}
			}
		}
	}

	public int readPayId(int paramInt) {
		if (integrityKey4 != ConstantTable.values[4])
			return 0;
		// With no stored ids every check reads 0, so the prompt is shown.
		if (payId == null) {
			return 0;
		} else {
			System.out.println((new StringBuffer()).append("game_pay_id=").append(payId[0]).append(",").append(payId[1]).append(",").append(payId[2]).toString());
			return payId[paramInt];
		}
	}

	public void showPayPrompt(int paramInt) {
		if (integrityKey3 != ConstantTable.values[3])
			return;
		// Each case sets the message and fee; the screen is then shown on the display and
		// `updatePay` is called on it.
		payScreen.reset();
		switch (paramInt) {
		case 0:
			payScreen.message = "\u6FC0\u6D3B\u6E38\u620F\u53EA\u9700\u7834\u89E3\u6C38\u4E45\u6709\u6548\uFF0C\u5171\u7834\u89E3\u7B2C3\u6761\u786E\u8BA4\u77ED\u4FE1\u3002";
			payScreen.fee = 6;
			break;

		case 1:
			payScreen.message = "\u73B0\u5728\u653E\u5F03\u591A\u4E48\u53EF\u60DC\uFF1F\u7834\u89E3\u77ED\u4FE1\u7ACB\u523B\u539F\u5730\u590D\u6D3B\uFF0C";
			payScreen.fee = 1;
			break;

		case 2:
			payScreen.message = "\u7834\u89E3\u77ED\u4FE1\u8FDB\u5165\u65E0\u9650\u5F39\u836F\u6A21\u5F0F\uFF0C\u8BA9\u4F60\u85D0\u89C6\u6240\u6709\u654C\u4EBA\u5C3D\u60C5\u51B2\u6740\u5427\uFF0C";
			payScreen.fee = 1;
			break;
		}
		System.out.println("dopay");
		Display.getDisplay(CEngine.instance).setCurrent(payScreen);
		System.out.println("update pay");
		payScreen.updatePay();
	}

	public void initPayment() {
		if (integrityKey0 != ConstantTable.values[0])
			return;
		payScreen = new PayScreen(this);
		// On first run no ids are stored, so a zeroed three-slot array is created and saved.
		payId = payScreen.loadPayIds();
		if (payId == null) {
			payId = new byte[3];
			payScreen.savePayIds(payId);
		}
		System.out.println((new StringBuffer()).append("game_pay_id=").append(payId[0]).append(",").append(payId[1]).append(",").append(payId[2]).toString());
	}

	public byte payId[];
	public PayScreen payScreen;
}

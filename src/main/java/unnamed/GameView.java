/*
 * Runs the game's full-screen canvas: a thread started in showNotify calls repaint and
 * serviceRepaints about every 60 ms, and each paint latches the key state, lets GamePlay update,
 * render and read input, then carries out the level, menu, cinema and retry requests raised during
 * that frame. It also holds the resource tables read from packed block files (image info and
 * palettes, modules, animations, per-level masks, maps, scene records, cinema scripts and dialog
 * texts) and loads or frees images and animations per level by comparing bit masks. Scene records
 * in sceneData become entries of a fixed pool of 50 sprites when they come into view and are
 * written back when released. Cinema scripts are stepped tick by tick by updateCinema, which runs
 * each due frame's general and sprite events. Only one block file can be open at a time, because
 * openBlock, blockSize and closeBlock share one static block table.
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameView extends Canvas implements Runnable {
    /**
     * Checked by mainLoop after every repaint; once true, the loop thread stops and the MIDlet is
     * destroyed and notified.
     */
    public static boolean exitRequested = false;
    public static Font titleFont;

    /**
     * Raw bytes of the current cinema block; cinemaFrameOffsets index into it, and runFrameEvents
     * parses the events from it.
     */
    public byte[] cinemaData;
    public int cinemaFrameCount;
    /**
     * Tick at which each event frame fires, compared with GamePlay.cinemaFrame in updateCinema;
     * only the next index is compared, so ticks must rise from frame to frame or later frames
     * never fire.
     */
    public short[] cinemaFrameTicks;
    public int[] cinemaFrameOffsets;
    /**
     * Cached height of textFont; lineHeight adds two pixels of spacing to it.
     */
    public static int fontHeight;

    public static Font textFont;

    public static MainMIDlet midlet = null;

    public Thread thread = null;

    public static Graphics currentGraphics = null;

    public GamePlay gamePlay;

    /**
     * While true, paint shows only a black screen with a prompt and waits for mask 4 instead of
     * running the game.
     */
    public static boolean showPausePrompt = false;
    public static boolean loadingFlag = false;
    /**
     * When false, every key event wipes all key state instead of recording it.
     */
    public static boolean inputEnabled = true;

    /**
     * Set by onSizeChanged from the canvas size; the center values are half of these.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;

    // key state collected by the key callbacks
    private static int rawHeld = 0;
    /**
     * Edge bits since the last pumpInput; each pump clears them, so a press or release is seen for
     * exactly one frame, while rawHeld persists until the key is released.
     */
    private static int rawPressed = 0;
    private static int rawReleased = 0;

    // key state taken over once per frame
    public static int frameHeld = 0;
    /**
     * Snapshots taken by pumpInput and read by isJustPressed, isJustReleased and isHeld, so all
     * code in one frame sees the same keys.
     */
    private static int framePressed = 0;
    private static int frameReleased = 0;

    public TileMap tileMap = null;
    /**
     * Pointer events are forwarded only while this is set; otherwise they are dropped.
     */
    public KeyMapper touchHandler;
    /**
     * When resourceMode is 1, the entry at index 1 replaces everything from the first dot of a
     * non-logo image path.
     */
    public static final String[] IMAGE_EXTENSIONS = {
            ".png",
            ".i"
    };
    /**
     * 0 loads plain PNG files; 1 loads the length-framed encoded files rebuilt into PNG data;
     * logos are always plain.
     */
    public static int resourceMode = 0;

    /**
     * One array per module set, four shorts per module, as read by loadModules.
     */
    public static short[][] modules;
    /**
     * Raw palette bytes that createWithPalette copies over the palette chunk data; selected by the
     * low byte of imageInfo minus one.
     */
    public static byte[][] palettes;
    /**
     * Per image id: the high byte is the file number n in "/i<n>.png", and the low byte is the
     * palette index plus one, where zero means the image is loaded without a palette swap.
     */
    public static short[] imageInfo;
    /**
     * Per level, the image ids it needs as bit sets of 64 ids per long: bit j of word i stands for
     * image i*64+j.
     */
    public static long[][] levelImageMasks;
    /**
     * Same layout as one row of levelImageMasks, marking the images currently loaded; loadLevel
     * diffs it against the wanted row.
     */
    public static long[] loadedImageMask;
    /**
     * Per-level animation bit sets, laid out like the image masks; with 23 animations only word 0
     * is indexed by loadLevel.
     */
    public static long[][] levelAnimMasks;
    public static long[] loadedAnimMask;
    /**
     * Three shorts per level; loadMap uses the first as the map.bin block and the second as the
     * argument to TileMap.load.
     */
    public static short[] levelMapInfo;
    /**
     * Filled by initAnimations with the running position of each of the 23 size-prefixed entries
     * in anim.bin's first block.
     */
    public int[] animOffsets = null;
    // PNG signature and IHDR chunk head; the last 12 bytes are the IEND chunk
    public static final byte[] PNG_TEMPLATE = new byte[]{
            -119,
            80,
            78,
            71,
            13,
            10,
            26,
            10,
            0,
            0,
            0,
            13,
            73,
            72,
            68,
            82,
            0,
            0,
            0,
            0,
            73,
            69,
            78,
            68,
            -82,
            66,
            96,
            -126
    };
    /**
     * Frame timing used by run: the start time, the time mainLoop took, and the remainder of the
     * 60 ms budget to sleep.
     */
    public static long frameStart;
    public static long frameElapsed;
    public static long frameSleep;
    /**
     * Twenty-three slots, null until loaded through getAnimation or loadLevel.
     */
    public static Animation[] animations = null;
    /**
     * Same length as imageInfo; an entry stays null until ensureImage creates it.
     */
    public static Image[] images = null;
    /**
     * Fixed pool of 50; entries 0 to numSprites-1 are the active ones, and freed entries are moved
     * past that point.
     */
    public static Sprite[] sprites = null;
    /**
     * For each scene record, the pool index of its active sprite, or -1 while the record is not
     * active.
     */
    public static byte[] sceneSlots = null;
    public static byte numSprites = 0;
    public static byte[] sceneData = null;
    /**
     * Offset of each record's 2-byte size field; record fields are read relative to it, such as
     * the flag byte at +4 and the bounds at +10 to +16.
     */
    public static int[] sceneOffsets = null;
    public static int sceneCount;
    /**
     * Scratch reference shared by activateSprite and spawnSprite.
     */
    public static Sprite tempSprite;
    /**
     * Scratch values written by isSceneObjectVisible for the record it is testing.
     */
    public static int currentOffset;
    public static int sceneFlags;
    /**
     * Bounds of the last record tested by isSceneObjectVisible, kept as instance scratch fields.
     */
    public int minX;
    public int maxX;
    public int maxY;
    public int minY;
    /**
     * Shared 8-byte scratch for readInt, readShort and readLong, so these reads must not run from
     * two threads at once.
     */
    private static byte[] readBuffer = new byte[8];
    /**
     * A long constant so that shifts such as oneBit << 40 are done in 64 bits; an int 1 shifted by
     * 40 would wrap to 1 << 8.
     */
    public static long oneBit = 1L;
    /**
     * Dialog strings of the current cinema, indexed by the 2-byte text numbers in dialog events.
     */
    public String[] dialogTexts;

    /**
     * Fonts come first, then the sprite pool and all resource tables, and GamePlay is created
     * last, once they exist.
     */
    public GameView(MainMIDlet mainMIDlet) {
        setFullScreenMode(true);
        midlet = mainMIDlet;
        initFonts();
        initSprites();
        gamePlay = new GamePlay(this);
    }

    /**
     * Both fonts are the same small proportional font. msgHeight is the number of text lines per
     * dialog page: a 14-pixel font gives 16-pixel lines, so a dialogHeight of 64 holds 4 lines.
     */
    private static void initFonts() {
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = textFont.getHeight();
        GamePlay.msgHeight = GamePlay.dialogHeight / lineHeight();
        GamePlay.computeHudY();
    }

    /**
     * Measured with textFont, the font whose height lineHeight is based on.
     */
    public static int textWidth(String text) {
        return textFont.stringWidth(text);
    }

    public static int lineHeight() {
        return fontHeight + 2;
    }

    /**
     * Reads the current canvas size and recomputes the center and TileMap's view size from it.
     */
    public final void onSizeChanged() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        updateCenter();
    }

    /**
     * A shift by one halves the size: a 240 by 320 screen gives a center of 120 by 160.
     */
    private static void updateCenter() {
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        TileMap.setViewSize(screenWidth, screenHeight);
    }

    /**
     * Logo images bypass the encoded format and are always created from their plain path.
     */
    private static boolean isLogo(String path) {
        return path.startsWith("/logo");
    }

    /**
     * A path without a leading slash gets one, so "i3.png" becomes "/i3.png"; in mode 1 that is
     * read as "/i3.i". Any failure is logged and returns null, so callers receive null rather than
     * an exception.
     */
    public static Image loadImage(String path) {
        try {
            if (path.indexOf("/") != 0) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return isLogo(path) || resourceMode != 1 ? Image.createImage(path) : loadEncodedImage(path);
        } catch (Exception e2) {
            logMessage(new StringBuffer().append("loadImage error!  path: ").append(path).toString());
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Builds an image whose palette chunk is overwritten with the given bytes before decoding, so
     * one file can be shown in several colour sets. It returns null if the palette chunk length is
     * not a multiple of three or on any error.
     */
    private static Image createWithPalette(String path, byte[] palette) {
        try {
            if (resourceMode == 1) {
                path = resolvePath(path);
            }
            // Resources are looked up through String's class with an absolute path.
            InputStream inputStream = path.getClass().getResourceAsStream(path);
            byte[] data;
            // Mode 0 reads the whole file into memory one byte at a time.
            if (resourceMode == 0) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int b;
                while ((b = inputStream.read()) != -1) {
                    buffer.write(b);
                }
                data = buffer.toByteArray();
                buffer.close();
            } else {
                // Encoded layout: one skipped byte, a 2-byte body length, a 2-byte-prefixed block
                // that is skipped, then the body. The 16 template head bytes and 12 tail bytes
                // wrap the body, which accounts for the 28.
                skipBytes(inputStream, 1);
                int length = readShort(inputStream);
                skipBytes(inputStream, readShort(inputStream));
                data = new byte[28 + length];
                System.arraycopy(PNG_TEMPLATE, 0, data, 0, 16);
                readBytes(inputStream, data, 16, length);
                System.arraycopy(PNG_TEMPLATE, 16, data, data.length - 12, 12);
            }
            inputStream.close();
            // Chunks start after the 8-byte signature.
            int chunkOffset = 8;
            int chunkLength;
            int chunkType;
            // walk the PNG chunks up to IEND and put the palette into the PLTE chunk
            do {
                // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC.
                chunkLength = getInt(data, chunkOffset);
                switch (chunkType = getInt(data, chunkOffset + 4)) {
                    case 1347179589: {
                        // Palette entries are RGB triplets, so any other length means the chunk
                        // can't hold a palette.
                        if (chunkLength % 3 != 0) {
                            logMessage("MainView createByPlt() error: no plte data found");
                            return null;
                        }
                        // palette.length bytes overwrite the chunk data, so the palette must be no
                        // longer than the chunk.
                        System.arraycopy(palette, 0, data, chunkOffset + 8, palette.length);
                        break;
                    }
                    default:
                        break;
                }
            } while ((chunkOffset += 12 + chunkLength) < data.length && chunkType != 1229278788);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e2) {
            logMessage("MainView createByPlt() error: createImage error");
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same framing as the mode 1 branch of createWithPalette, without the palette step;
     * the path's extension is replaced before opening.
     */
    private static Image loadEncodedImage(String name) throws IOException {
        int dot = name.indexOf(".");
        String path = new StringBuffer().append(name.substring(0, dot)).append(IMAGE_EXTENSIONS[1]).toString();
        InputStream inputStream = path.getClass().getResourceAsStream(path);
        skipBytes(inputStream, 1);
        int length = readShort(inputStream);
        skipBytes(inputStream, readShort(inputStream));
        byte[] data = new byte[28 + length];
        System.arraycopy(PNG_TEMPLATE, 0, data, 0, 16);
        readBytes(inputStream, data, 16, length);
        System.arraycopy(PNG_TEMPLATE, 16, data, data.length - 12, 12);
        Image image = Image.createImage(data, 0, data.length);
        inputStream.close();
        return image;
    }

    /**
     * Starts the loop thread the first time the canvas is shown; later calls find the thread
     * already set and do nothing.
     */
    public final void showNotify() {
        startThread();
    }

    /**
     * Stops music and pauses the game; the loop thread keeps running.
     */
    public final void hideNotify() {
        GamePlay.stopMusic();
        GamePlay.pauseGame();
        MainMIDlet.pausIndex = 1;
    }

    /**
     * All per-frame work runs here: mainLoop forces the paint with serviceRepaints, so logic and
     * drawing share the loop thread's 60 ms cadence.
     */
    public final void paint(Graphics graphics) {
        currentGraphics = graphics;
        // Latching keys first gives update, render and handleInput the same key snapshot.
        pumpInput();
        GamePlay.screenGraphics = graphics;
        if (showPausePrompt) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("按中心键或5键继续", centerX, centerY - 20, Graphics.TOP | Graphics.HCENTER);
            // After the press that dismisses the prompt, input is reset so the key held down does
            // not carry into gameplay on the next frame.
            if (isJustPressed(4)) {
                showPausePrompt = false;
                resetInput();
            }
        } else {
            // Level, menu, cinema and retry requests are acted on only after the frame's update,
            // render and input handling, so state never changes halfway through a frame.
            this.gamePlay.update();
            this.gamePlay.render();
            this.gamePlay.handleInput();
            if (GamePlay.levelChangeRequested) {
                GamePlay.levelChangeRequested = false;
                this.gamePlay.changeLevel(GamePlay.pendingLevel);
            }
            if (GamePlay.menuRequested) {
                GamePlay.menuRequested = false;
                this.gamePlay.setScene(4);
            }
            // A failing cinema load is only printed; the pending flag is already cleared, so it is
            // not retried.
            if (GamePlay.cinemaPending) {
                GamePlay.cinemaPending = false;
                try {
                    loadCinema(this.gamePlay.pendingCinema);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            if (GamePlay.retryRequested) {
                GamePlay.retryRequested = false;
                GamePlay.restart();
                this.gamePlay.setStageTimer();
            }
        }
    }

    /**
     * Synchronized and guarded by the null check, so repeated showNotify calls never start a
     * second loop.
     */
    private synchronized void startThread() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Clearing the reference ends run's loop after its current iteration; the thread is not
     * interrupted.
     */
    private void stopThread() {
        this.thread = null;
    }

    /**
     * Each pass sleeps whatever remains of 60 ms: a mainLoop taking 25 ms is followed by a 35 ms
     * sleep, while one taking 70 ms gets no sleep.
     */
    public final void run() {
        try {
            while (this.thread != null) {
                frameStart = System.currentTimeMillis();
                mainLoop();
                frameElapsed = System.currentTimeMillis() - frameStart;
                frameSleep = 60L - frameElapsed;
                if (frameSleep > 0L) {
                    Thread.sleep(frameSleep);
                }
            }
        } catch (InterruptedException e2) {
            printException(e2);
            return;
        }
    }

    /**
     * Repaints and waits for paint to finish, then handles an exit request by stopping the loop
     * and destroying the MIDlet. A MIDletStateChangeException is ignored.
     */
    private void mainLoop() {
        repaint();
        serviceRepaints();
        if (exitRequested) {
            stopThread();
            try {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                return;
            } catch (MIDletStateChangeException e2) {
                return;
            }
        }
    }

    /**
     * Touch is translated by the KeyMapper into key presses.
     */
    public final void pointerPressed(int x, int y) {
        if (this.touchHandler != null) {
            this.touchHandler.handleKeyPress(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        if (this.touchHandler != null) {
            this.touchHandler.handleKeyRelease();
        }
    }

    /**
     * Key codes are turned into bit masks; unmapped keys give 0, which changes nothing in
     * pressKey.
     */
    public final void keyPressed(int code) {
        pressKey(mapKeyCode(code));
    }

    /**
     * Press sets both the one-frame press bit and the held bit.
     */
    private static void pressKey(int mask) {
        if (!inputEnabled) {
            resetInput();
        } else {
            rawPressed |= mask;
            rawHeld |= mask;
        }
    }

    /**
     * Release records the one-frame release bit and clears the held bit.
     */
    private static void releaseKey(int mask) {
        if (!inputEnabled) {
            resetInput();
        } else {
            rawReleased |= mask;
            rawHeld &= ~mask;
        }
    }

    public final void keyReleased(int code) {
        releaseKey(mapKeyCode(code));
    }

    /**
     * Clears all raw state and pumps, so the current frame's snapshot is emptied too.
     */
    public static final void resetInput() {
        rawHeld = 0;
        rawPressed = 0;
        rawReleased = 0;
        pumpInput();
    }

    /**
     * Copies raw state into the frame snapshot, then clears only the edge bits; the held bits
     * carry over until a release.
     */
    private static final void pumpInput() {
        framePressed = rawPressed;
        frameHeld = rawHeld;
        frameReleased = rawReleased;
        rawPressed = 0;
        rawReleased = 0;
    }

    /**
     * True only in the frame after the press, because pumpInput clears rawPressed.
     */
    public static final boolean isJustPressed(int mask) {
        return (framePressed & mask) != 0;
    }

    public static final boolean isJustReleased(int mask) {
        return (frameReleased & mask) != 0;
    }

    public static final boolean isHeld(int mask) {
        return (frameHeld & mask) != 0;
    }

    /**
     * Mask for key code -6.
     */
    private static int softKeyLeft() {
        return 1;
    }

    /**
     * Mask for key code -7.
     */
    private static int softKeyRight() {
        return 2;
    }

    /**
     * Number keys get fixed single-bit masks first. Keys 2, 4, 5, 6 and 8 share masks with the UP,
     * LEFT, FIRE, RIGHT and DOWN game actions, so either kind of key drives the same action.
     */
    private int mapKeyCode(int key) {
        if (key == -6) {
            return softKeyLeft();
        }
        if (key == -7) {
            return softKeyRight();
        }
        switch (key) {
            case KEY_NUM1:
                return 512;
            case KEY_NUM3:
                return 2048;
            case KEY_NUM7:
                return 32768;
            case KEY_NUM9:
                return 131072;
            case KEY_NUM4:
                return 16;
            case KEY_NUM6:
                return 32;
            case KEY_NUM8:
                return 128;
            case KEY_NUM2:
                return 64;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 256;
            case KEY_NUM5:
                return 4;
        }
        // Only codes that are not number keys reach the game-action lookup; an invalid code makes
        // getGameAction throw, which yields mask 0.
        int action;
        try {
            action = getGameAction(key);
        } catch (IllegalArgumentException e2) {
            return 0;
        }
        switch (action) {
            case FIRE: {
                return 4;
            }
            case UP: {
                return 64;
            }
            case LEFT: {
                return 16;
            }
            case RIGHT: {
                return 32;
            }
            case DOWN: {
                return 128;
            }
        }
        return 0;
    }

    /**
     * Duration in milliseconds, passed to the MIDlet's Display.
     */
    private static void vibrate(int duration) {
        Display.getDisplay(midlet).vibrate(duration);
    }

    private static void printException(Exception e2) {
        e2.printStackTrace();
    }

    public static void logMessage(String message) {
        System.out.println(message);
    }

    /**
     * All 50 sprite objects are created up front and reused; no sprite is allocated during play.
     */
    private void initSprites() {
        sprites = new Sprite[50];
        for (int i = 0; i < 50; i++) {
            sprites[i] = new Sprite(this);
        }
        this.tileMap = new TileMap();
        loadResources();
    }

    /**
     * The order matters: the image table must exist before additions size the image masks, and
     * loadModules also builds the animation table. The first exception stops the remaining loads
     * and is only printed.
     */
    private void loadResources() {
        try {
            loadImageTable();
            loadModules();
            loadAdditions();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Block 0 of img.bin: an image count and that many info shorts, then a palette count and, for
     * each palette, a 2-byte length followed by its bytes.
     */
    private static void loadImageTable() throws Exception {
        InputStream inputStream = openBlock("/img.bin", 0);
        imageInfo = new short[readShort(inputStream)];
        images = new Image[imageInfo.length];
        for (int i = 0; i < imageInfo.length; i++) {
            imageInfo[i] = (short) readShort(inputStream);
        }
        palettes = new byte[readShort(inputStream)][];
        for (int i = 0; i < palettes.length; i++) {
            int length = readShort(inputStream);
            palettes[i] = new byte[length];
            readBytes(inputStream, palettes[i], 0, length);
        }
        closeBlock(inputStream);
    }

    /**
     * Activates every inactive scene record that is now visible, then updates all active sprites
     * and the scroll.
     */
    public final void refreshSprites() {
        for (int i = 0; i < sceneCount; i++) {
            if (sceneSlots[i] == -1 && isSceneObjectVisible(i)) {
                activateSprite(i);
            }
        }
        updateSprites();
        TileMap.updateScroll(true);
    }

    /**
     * Walking from the top means that if an update releases its sprite, the entry swapped into
     * that slot comes from a higher index that was already updated, so no sprite is skipped.
     */
    private static void updateSprites() {
        for (int i = numSprites - 1; i >= 0; i--) {
            sprites[i].update();
        }
    }

    /**
     * Ids below 10000 are scene record indices and are activated on demand; larger ids are matched
     * against the type of every pool entry, which is how sprites spawned by cinema event 1 are
     * found.
     */
    private static Sprite findSpriteById(int id) {
        if (id < 10000) {
            return activateSprite(id);
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].type != id) continue;
            return sprites[i];
        }
        return null;
    }

    /**
     * Turns a scene record into an active pool sprite, or returns the one already active; indices
     * out of range give null.
     */
    public static Sprite activateSprite(int sceneIndex) {
        if (sceneIndex < 0 || sceneIndex >= sceneCount) {
            return null;
        }
        if (sceneSlots[sceneIndex] == -1) {
            // Flag bit 16 of the record is set on activation; isSceneObjectVisible returns false
            // for records without it.
            sceneData[sceneOffsets[sceneIndex] + 4] |= 16;
            tempSprite = sprites[numSprites];
            tempSprite.index = (short) numSprites;
            tempSprite.type = sceneIndex;
            tempSprite.load(sceneData, sceneOffsets[sceneIndex]);
            sceneSlots[sceneIndex] = numSprites++;
            return tempSprite;
        }
        return sprites[sceneSlots[sceneIndex]];
    }

    /**
     * Takes the next free pool entry, or returns null when all 50 are active. Type 9999 marks a
     * sprite with no scene record: releaseSprite skips the write-back and isSceneObjectVisible
     * reports it visible.
     */
    public static Sprite spawnSprite(int animType, int state, int x, int y, boolean flipX, int unused) {
        if (numSprites >= 50) {
            return null;
        }
        tempSprite = sprites[numSprites];
        tempSprite.reset();
        tempSprite.index = (short) numSprites;
        tempSprite.type = 9999;
        tempSprite.setup(animType, state, x, y, flipX);
        ++numSprites;
        return tempSprite;
    }

    /**
     * Scene-backed sprites save their state into their record first. Removal swaps the last active
     * entry into the freed slot. For example, with 5 active and index 1 released, entry 4 moves to
     * slot 1 and its sceneSlots value becomes 1. numSprites is decremented unconditionally, so the
     * sprite must be active.
     */
    public static void releaseSprite(Sprite sprite) {
        int id = sprite.type;
        if (id < 9999) {
            sprite.save(sceneData, sceneOffsets[id]);
            sceneSlots[id] = -1;
        }
        --numSprites;
        if (sprite.index != numSprites) {
            short index = sprite.index;
            sprites[index] = sprites[numSprites];
            sprites[index].index = index;
            sprites[numSprites] = sprite;
            if (sprites[index].type < 9999) {
                sceneSlots[sprites[index].type] = (byte) index;
            }
        }
        sprite.reset();
    }

    /**
     * Resets all 50 entries, active or not, and empties the pool.
     */
    private static void resetSprites() {
        for (int i = 0; i < 50; i++) {
            sprites[i].reset();
        }
        numSprites = 0;
    }

    /**
     * Records without flag bit 16 are never visible, while bit 8 forces visibility. Otherwise the
     * record's bounds must overlap the view: with viewX 100 and viewWidth 240, a record whose minX
     * is 350 lies past 340 and is rejected.
     */
    public final boolean isSceneObjectVisible(int sceneIndex) {
        if (sceneIndex >= 9999) {
            return true;
        }
        if (GamePlay.gameMode == 2) {
            return true;
        }
        currentOffset = sceneOffsets[sceneIndex];
        sceneFlags = sceneData[currentOffset + 4];
        if ((sceneFlags & 16) != 0) {
            if ((sceneFlags & 8) != 0) {
                return true;
            }
            // With no camera focus and no cinema running, no bounded record counts as visible.
            if (TileMap.focus == null && !GamePlay.inCinema) {
                return false;
            }
            minX = getShort(sceneData, currentOffset + 10);
            minY = getShort(sceneData, currentOffset + 12);
            if (TileMap.viewX + TileMap.viewWidth < minX || TileMap.viewY + TileMap.viewHeight < minY) {
                return false;
            }
            maxX = getShort(sceneData, currentOffset + 14);
            maxY = getShort(sceneData, currentOffset + 16);
            if (TileMap.viewX > maxX || TileMap.viewY > maxY) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Three draw passes: inert sprites are drawn, and the others, except missiles, get shadows;
     * then the back effects; then turrets and missiles are drawn over them, followed by the front
     * effects.
     */
    public final void drawSprites() {
        for (int i = 0; i < numSprites; i++) {
            if (sprites[i].isInert()) {
                sprites[i].draw(currentGraphics, TileMap.viewX, TileMap.viewY);
            } else if (!sprites[i].isMissile()) {
                this.gamePlay.drawShadow(currentGraphics, sprites[i]);
            }
        }
        this.gamePlay.drawBackEffects(currentGraphics);
        for (int i = 0; i < numSprites; i++) {
            if (sprites[i].isTurret() || sprites[i].isMissile()) {
                sprites[i].draw(currentGraphics, TileMap.viewX, TileMap.viewY);
            }
        }
        this.gamePlay.drawFrontEffects(currentGraphics);
    }

    // opens a packed resource file and skips to the start of the given block (-1 = last block)
    private static InputStream openBlock(String path, int block) throws IOException {
        // Layout: a 2-byte block count, then one 4-byte end offset per block, measured from the
        // end of that table. Block b starts at entry b-1, and block 0 starts right after the
        // table.
        InputStream inputStream = path.getClass().getResourceAsStream(path);
        numBlocks = readShort(inputStream);
        blockTable = new byte[numBlocks * 4];
        readBytes(inputStream, blockTable, 0, numBlocks * 4);
        int offset = 0;
        // A block of -1 selects the last block.
        if (block == -1) {
            block = numBlocks - 1;
        }
        System.out.println(new StringBuffer().append("startBlock=").append(block).toString());
        if (block > 0) {
            offset = getInt(blockTable, (block - 1) * 4);
        }
        inputStream.skip(offset);
        return inputStream;
    }

    /**
     * Only valid between openBlock and closeBlock, while the table is loaded. With end offsets
     * 100, 250 and 400, block 1 is 250 - 100 = 150 bytes long.
     */
    private static int blockSize(int block) {
        int start = 0;
        if (block > 0) {
            start = getInt(blockTable, (block - 1) * 4);
        }
        return getInt(blockTable, block * 4) - start;
    }

    /**
     * Clearing the table means blockSize can't be used after close; a second openBlock before
     * close would also replace the table.
     */
    private static void closeBlock(InputStream inputStream) throws Exception {
        inputStream.close();
        blockTable = null;
    }

    /**
     * Block 0 of addi.bin: three byte counts (levels, image words, animation words), then for each
     * level its image mask longs, its animation mask longs and three map info shorts.
     */
    private static void loadAdditions() throws Exception {
        InputStream inputStream = openBlock("/addi.bin", 0);
        int levels;
        GamePlay.levelCount = (byte) (levels = readByte(inputStream));
        final int imageWords = readByte(inputStream);
        int animWords = readByte(inputStream);
        levelImageMasks = new long[levels][imageWords];
        loadedImageMask = new long[imageWords];
        levelMapInfo = new short[levels * 3];
        levelAnimMasks = new long[levels][animWords];
        loadedAnimMask = new long[animWords];
        for (int i = 0; i < levels; i++) {
            for (int j = 0; j < imageWords; j++) {
                levelImageMasks[i][j] = readLong(inputStream);
            }
            for (int j = 0; j < animWords; j++) {
                levelAnimMasks[i][j] = readLong(inputStream);
            }
            for (int l = 0; l < 3; l++) {
                levelMapInfo[i * 3 + l] = (short) readShort(inputStream);
            }
        }
        closeBlock(inputStream);
        System.out.println("loadAddiation!!!!");
    }

    /**
     * Block 0 of mod.bin: a set count, then each set's module count followed by four shorts per
     * module.
     */
    private void loadModules() throws Exception {
        InputStream inputStream = openBlock("/mod.bin", 0);
        modules = new short[readShort(inputStream)][];
        for (int i = 0; i < modules.length; i++) {
            final int moduleCount = readShort(inputStream);
            modules[i] = new short[moduleCount * 4];
            for (int j = 0; j < moduleCount * 4; j++) {
                modules[i][j] = (short) readShort(inputStream);
            }
        }
        closeBlock(inputStream);
        initAnimations();
    }

    /**
     * Returns false without reading anything when the slot is already filled, so a caller
     * streaming through anim.bin must skip that block itself.
     */
    private static boolean loadAnimation(InputStream inputStream, int index) throws Exception {
        if (animations[index] != null) {
            return false;
        }
        animations[index] = new Animation();
        animations[index].load(inputStream);
        // Marks the animation as loaded in the mask word and bit that loadLevel compares.
        loadedAnimMask[index / 64] |= oneBit << index % 64;
        return true;
    }

    /**
     * Walks the 23 size-prefixed entries in anim.bin's first block: sizes of 10 and 20 give
     * positions 4 and 18, with the running total then at 42.
     */
    private void initAnimations() throws Exception {
        animations = new Animation[23];
        animOffsets = new int[23];
        InputStream inputStream = openBlock("/anim.bin", 0);
        int offset = 4;
        for (int i = 0; i < 23; i++) {
            animOffsets[i] = offset;
            final int size;
            offset += (size = readInt(inputStream)) + 4;
            inputStream.skip(size);
        }
        closeBlock(inputStream);
    }

    /**
     * Loads an animation on first use from the anim.bin block with the same index; a failure is
     * printed and the slot stays null.
     */
    public final Animation getAnimation(int index) {
        if (animations[index] == null) {
            try {
                InputStream inputStream = openBlock("/anim.bin", index);
                loadAnimation(inputStream, index);
                closeBlock(inputStream);
            } catch (Exception e2) {
                System.out.println(new StringBuffer().append("loadAnimation: ").append(e2).toString());
            }
        }
        return animations[index];
    }

    /**
     * The slot is cleared after release so getAnimation or loadAnimation can fill it again.
     */
    private static void releaseAnimation(int index) throws Exception {
        animations[index].release();
        animations[index] = null;
    }

    /**
     * Looks up the level's map block and load argument in levelMapInfo.
     */
    public final void loadMap(int level) throws Exception {
        InputStream inputStream = openBlock("/map.bin", levelMapInfo[level * 3]);
        TileMap.load(inputStream, levelMapInfo[level * 3 + 1]);
        closeBlock(inputStream);
    }

    /**
     * The block holds a 2-byte record count, then records each led by a 2-byte size. With two
     * records, the first 20 bytes long, the offsets are 2 and 24. Every slot starts at -1, so no
     * record is active.
     */
    public static void loadScene(int block) throws Exception {
        InputStream inputStream = openBlock("/scn.bin", block);
        sceneData = new byte[blockSize(block)];
        readBytes(inputStream, sceneData, 0, sceneData.length);
        closeBlock(inputStream);
        int offset = 0;
        sceneCount = getShort(sceneData, 0);
        sceneOffsets = new int[sceneCount];
        sceneSlots = new byte[sceneCount];
        for (int i = 0; i < sceneCount; i++) {
            sceneSlots[i] = -1;
        }
        offset += 2;
        for (int i = 0; i < sceneCount; i++) {
            sceneOffsets[i] = offset;
            int size = getShort(sceneData, offset);
            offset += 2;
            offset += size;
        }
    }

    /**
     * Creates the image once and marks it in loadedImageMask. An info value of 0x0503 means file
     * "/i5.png" with palette 2, while a low byte of 0 loads the plain image.
     */
    private static int ensureImage(int id) {
        if (images[id] != null) {
            return id;
        }
        int file = imageInfo[id] >> 8 & 0xFF;
        int palette = (imageInfo[id] & 0xFF) - 1;
        final String path = new StringBuffer().append("/i").append(file).append(".png").toString();
        if (palette < 0) {
            images[id] = loadImage(path);
        } else {
            images[id] = createWithPalette(path, palettes[palette]);
        }
        loadedImageMask[id / 64] |= oneBit << id % 64;
        return id;
    }

    /**
     * Loads on first access, so drawing code never handles a null entry unless loading fails.
     */
    public static Image getImage(int id) {
        if (images[id] == null) {
            ensureImage(id);
        }
        return images[id];
    }

    /**
     * Same extension swap as loadEncodedImage, applied only to non-logo paths in mode 1.
     */
    private static String resolvePath(String path) {
        if (!isLogo(path) && resourceMode == 1) {
            int dot = path.indexOf(".");
            path = new StringBuffer().append(path.substring(0, dot)).append(IMAGE_EXTENSIONS[1]).toString();
        }
        return path;
    }

    public static int getImageWidth(int id) {
        if (images[id] == null) {
            ensureImage(id);
        }
        return images[id].getWidth();
    }

    public static int getImageHeight(int id) {
        if (images[id] == null) {
            ensureImage(id);
        }
        return images[id].getHeight();
    }

    /**
     * Ids past the table are ignored; the loaded mask is not changed here.
     */
    private static void releaseImage(int id) {
        if (id >= images.length) {
            return;
        }
        if (images[id] != null) {
            images[id] = null;
        }
    }

    /**
     * Clearing the mask as well makes the next loadLevel treat every image the level wants as new
     * and load it.
     */
    public static void releaseAllImages() {
        for (int i = 0, length = images.length; i < length; ++i) {
            releaseImage(i);
        }
        if (loadedImageMask != null) {
            for (int i = 0; i < loadedImageMask.length; ++i) {
                loadedImageMask[i] = 0L;
            }
        }
    }

    /**
     * Works out which images and animations to free or load by comparing bit masks, then records
     * the level's masks as loaded.
     */
    public final void loadLevel(int level) throws Exception {
        System.out.println(new StringBuffer().append("lenght=").append(levelImageMasks.length).toString());
        System.out.println(new StringBuffer().append("_currentLev=").append(level).toString());
        long[] array = levelImageMasks[level];
        for (int i = 0; i < array.length; ++i) {
            // With 0b0110 loaded and 0b0011 wanted, the changed bits are 0b0101, image 2 is
            // released and image 0 is loaded, while image 1 stays.
            long changed = loadedImageMask[i] ^ array[i];
            long toRelease = changed & loadedImageMask[i];
            long toLoad = changed & array[i];
            for (int j = 0; j < 64; ++j) {
                if ((toRelease & oneBit << j) != 0x0L) {
                    releaseImage(j + i * 64);
                } else if ((toLoad & oneBit << j) != 0x0L) {
                    ensureImage(j + i * 64);
                }
            }
        }
        // Only after the diff is the wanted set copied in as the loaded set.
        System.arraycopy(array, 0, loadedImageMask, 0, loadedImageMask.length);
        array = levelAnimMasks[level];
        // The animation blocks are read in order from one stream. Each block is either skipped by
        // blockSize(i) or consumed by Animation.load, so the stream position stays in step with
        // block i. blockSize is valid here because the table stays loaded until closeBlock at the
        // end.
        InputStream inputStream = openBlock("/anim.bin", 0);
        for (int i = 0; i < 23; ++i) {
            final int word = i / 64;
            final long changed = loadedAnimMask[word] ^ array[word];
            final long toRelease = changed & loadedAnimMask[word];
            final long toLoad = changed & array[word];
            final int size = blockSize(i);
            if ((toRelease & oneBit << i % 64) != 0x0L) {
                inputStream.skip(size);
                releaseAnimation(i);
            } else if ((toLoad & oneBit << i % 64) != 0x0L) {
                if (!loadAnimation(inputStream, i)) {
                    inputStream.skip(size);
                }
            } else {
                inputStream.skip(size);
            }
        }
        System.arraycopy(array, 0, loadedAnimMask, 0, loadedAnimMask.length);
        closeBlock(inputStream);
    }

    /**
     * Empties the scene: records are dropped, every slot goes back to -1 and the whole pool is
     * reset.
     */
    public static void clearScene() {
        sceneData = null;
        if (sceneSlots != null) {
            for (int i = 0; i < sceneSlots.length; i++) {
                sceneSlots[i] = -1;
            }
        }
        resetSprites();
        numSprites = 0;
    }

    /**
     * Dialog texts are loaded first, and closed, because the two loads share the static block
     * table. Layout: one skipped byte, a frame count at offset 1, then frames of a 2-byte size, a
     * 2-byte tick and events. The size counts the tick, so a frame of size 10 at offset 3 has its
     * events at 7 and the next frame at 15.
     */
    private void loadCinema(int cinema) throws Exception {
        loadDialogTexts(cinema);
        InputStream inputStream = openBlock("/cinema.bin", cinema);
        cinemaData = new byte[blockSize(cinema)];
        readBytes(inputStream, cinemaData, 0, cinemaData.length);
        closeBlock(inputStream);
        int offset = 0;
        ++offset;
        cinemaFrameCount = getShort(cinemaData, 1);
        cinemaFrameTicks = new short[cinemaFrameCount];
        cinemaFrameOffsets = new int[cinemaFrameCount];
        offset += 2;
        for (int i = 0; i < cinemaFrameCount; ++i) {
            final int size = getShort(cinemaData, offset);
            offset += 2;
            cinemaFrameTicks[i] = (short) getShort(cinemaData, offset);
            offset += 2;
            cinemaFrameOffsets[i] = offset;
            offset += size - 2;
        }
        GamePlay.startCinema();
    }

    /**
     * A 2-byte count, then strings each carrying DataInputStream's 2-byte length prefix; the
     * wrapper reads the same open stream.
     */
    private void loadDialogTexts(int cinema) throws Exception {
        InputStream inputStream = openBlock("/ctext.bin", cinema);
        int count = readShort(inputStream);
        dialogTexts = new String[count];
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        for (int i = 0; i < count; ++i) {
            dialogTexts[i] = dataInputStream.readUTF();
        }
        closeBlock(inputStream);
    }

    /**
     * While a key wait or dialog is active, the script is paused. Otherwise the cinema tick
     * advances, and the next event frame runs when its tick is reached.
     */
    public final void updateCinema() {
        if (GamePlay.waitingForKey || GamePlay.dialogScrolling || GamePlay.messageShown) {
            if (GamePlay.dialogScrolling || GamePlay.messageShown) {
                // Paging example: with 4 lines per page and 10 lines in all, the scroll goes 0, 4,
                // 8, and at 8 the page end of 12 is not below 10, so the dialog closes.
                final int pageEnd = GamePlay.msgScroll + GamePlay.msgHeight;
                if (isHeld(4)) {
                    // Held state persists across frames, so input is reset to make one press
                    // advance the dialog by exactly one step.
                    resetInput();
                    if (GamePlay.messageShown) {
                        // A first press while text is still appearing reveals it all at once; only
                        // a press after that pages or closes the message.
                        if (this.gamePlay.textScroll == this.gamePlay.textLength
                                && this.gamePlay.textRow == this.gamePlay.textRows) {
                            if (pageEnd < GamePlay.menu.lineCount) {
                                GamePlay.msgScroll += GamePlay.msgHeight;
                            } else {
                                GamePlay.messageShown = false;
                            }
                        } else {
                            this.gamePlay.textScroll = this.gamePlay.textLength;
                            this.gamePlay.textRow = this.gamePlay.textRows;
                        }
                    } else if (this.gamePlay.panelY == GamePlay.dialogHeight >> 1) {
                        if (pageEnd < GamePlay.menu.lineCount) {
                            GamePlay.msgScroll += GamePlay.msgHeight;
                        } else {
                            GamePlay.dialogScrolling = false;
                        }
                    } else {
                        this.gamePlay.panelY = GamePlay.dialogHeight >> 1;
                    }
                }
            } else if (isJustPressed(GamePlay.waitKeyMask)) {
                GamePlay.waitingForKey = false;
            }
        } else {
            if (GamePlay.cinemaFrame == cinemaFrameTicks[GamePlay.cinemaEventIndex]) {
                // A true result means the script ended or jumped, so neither the event index nor
                // the tick advances.
                if (runFrameEvents(GamePlay.cinemaEventIndex)) {
                    return;
                }
                ++GamePlay.cinemaEventIndex;
            }
            ++GamePlay.cinemaFrame;
        }
    }

    // runs the general and sprite events of one cinema frame; true ends the cinema
    private boolean runFrameEvents(final int frame) {
        // General events come first, each a type byte followed by its parameters and read in
        // sequence through pos; then a count of sprite events. Types without a case read no
        // parameter bytes.
        System.out.println(new StringBuffer().append("当前帧Id: ").append(cinemaFrameTicks[frame]).toString());
        int pos = cinemaFrameOffsets[frame];
        final int count = getUnsignedByte(cinemaData, pos);
        ++pos;
        System.out.println(new StringBuffer().append("普通事件数量: ").append(count).toString());
        for (int i = 0; i < count; ++i) {
            final int eventType = getUnsignedByte(cinemaData, pos);
            ++pos;
            System.out.println(new StringBuffer().append("第").append(i).append("个普通事件类型:").append(eventType).toString());
            switch (eventType) {
                case 0: {
                    final int face = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    System.out.println(new StringBuffer().append("对话头像ID:").append(face).toString());
                    final int text = getShort(cinemaData, pos);
                    pos += 2;
                    System.out.println(new StringBuffer().append("对话内容:").append(dialogTexts[text]).toString());
                    this.gamePlay.showMessage(face, dialogTexts[text]);
                    break;
                }
                case 1: {
                    final int id = getShort(cinemaData, pos);
                    pos += 2;
                    System.out.println(new StringBuffer().append("添加精灵ID:").append(id).toString());
                    final int spriteType = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    System.out.println(new StringBuffer().append("精灵类型:").append(spriteType).toString());
                    final int anim = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    System.out.println(new StringBuffer().append("精灵动作:").append(anim).toString());
                    final int x = getShort(cinemaData, pos);
                    pos += 2;
                    System.out.println(new StringBuffer().append("精灵X坐标:").append(x).toString());
                    final int y = getShort(cinemaData, pos);
                    pos += 2;
                    System.out.println(new StringBuffer().append("精灵Y坐标:").append(y).toString());
                    final Sprite spawned;
                    (spawned = spawnSprite(spriteType, anim, x, y, false, 0)).flagBits[3] = true;
                    spawned.type = id;
                    if (spawned.animType == 14) {
                        spawned.boundBox[0] = -55;
                        spawned.boundBox[1] = -20;
                        spawned.boundBox[2] = 55;
                        spawned.boundBox[3] = 20;
                        spawned.hp = 4;
                        spawned.writeHp();
                        spawned.setSide(1);
                    }
                    break;
                }
                case 2: {
                    // four unused parameter bytes
                    ++pos;
                    ++pos;
                    ++pos;
                    ++pos;
                    GamePlay.computeEdgeLayout();
                    break;
                }
                case 4: {
                    // Mode 8 starts a flash with the target value, and mode 9 a blackout; any
                    // other mode clears both and restarts the cinema timer. Five bytes are read,
                    // the last two unused.
                    final int mode = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    final int target = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    final int fadeOut = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    ++pos;
                    ++pos;
                    if (mode == 8) {
                        this.gamePlay.flashing = true;
                        this.gamePlay.spareValue = target;
                    } else if (mode == 9) {
                        this.gamePlay.blackout = true;
                    } else {
                        GamePlay.startTransition(fadeOut == 1);
                        this.gamePlay.blackout = false;
                        this.gamePlay.flashing = false;
                        GamePlay.cinemaTick = 0;
                    }
                    GamePlay.startTransition(fadeOut == 1);
                    break;
                }
                case 5: {
                    final int frames = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    System.out.println(new StringBuffer().append("屏幕抖动帧数: ").append(frames).toString());
                    TileMap.setShake(frames);
                    break;
                }
                case 6: {
                    final int duration = getInt(cinemaData, pos);
                    pos += 4;
                    System.out.println(new StringBuffer().append("手机震动时间: ").append(duration).toString());
                    vibrate(duration);
                    break;
                }
                case 7: {
                    // The sound events only read and log their two bytes, which keeps the
                    // following events aligned.
                    final int sound = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    System.out.println(new StringBuffer().append("播放声音: ").append(sound).toString());
                    final int loops = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    System.out.println(new StringBuffer().append("播放声音循环次数: ").append(loops).toString());
                    break;
                }
                case 8: {
                    final int sound = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    System.out.println(new StringBuffer().append("暂声音: ").append(sound).toString());
                    final int all = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    System.out.println(new StringBuffer().append("是否全部暂停: ").append(all).toString());
                    break;
                }
                case 9: {
                    final int focusX = getShort(cinemaData, pos);
                    pos += 2;
                    System.out.println(new StringBuffer().append("设置焦点X坐标: ").append(focusX).toString());
                    final int focusY = getShort(cinemaData, pos);
                    pos += 2;
                    System.out.println(new StringBuffer().append("设置焦点Y坐标: ").append(focusY).toString());
                    final int direct = getUnsignedByte(cinemaData, pos);
                    ++pos;
                    System.out.println(new StringBuffer().append("是否直达: ").append(direct).toString());
                    final int speed = getShort(cinemaData, pos);
                    pos += 2;
                    System.out.println(new StringBuffer().append("屏幕滚动速度: ").append(speed).toString());
                    // A direct byte of 0 is passed as true to setFocusPosition.
                    TileMap.setFocusPosition(focusX, focusY, direct == 0, speed);
                    break;
                }
                case 10: {
                    final int key = getUnsignedByte(cinemaData, pos);
                    System.out.println(new StringBuffer().append("等待按键---------: ").append(key).toString());
                    // The key byte is a bit number: a key of 2 gives mask 4, the mask that key 5
                    // and FIRE produce.
                    final int mask = 1 << key;
                    ++pos;
                    System.out.println(new StringBuffer().append("等待按键: ").append(mask).toString());
                    GamePlay.waitingForKey = true;
                    GamePlay.waitKeyMask = mask;
                    break;
                }
                case 12: {
                    System.out.println("剧情结束");
                    // Cases that return true stop at once, so any later events of this frame are
                    // not run.
                    final int keep = getUnsignedByte(cinemaData, pos);
                    System.out.println(new StringBuffer().append("保留精灵: ").append(keep).toString());
                    GamePlay.inCinema = false;
                    Sprite.player.wakeUp = true;
                    TileMap.setFocus(Sprite.player, false);
                    GamePlay.cinemaTick = 0;
                    return true;
                }
                case 13: {
                    GamePlay.cinemaTick = 0;
                    final int scene = getShort(cinemaData, pos);
                    System.out.println(new StringBuffer().append("转到场景: ").append(scene).toString());
                    GamePlay.inCinema = false;
                    GamePlay.levelChangeRequested = true;
                    // The change itself happens in paint after the frame, through
                    // levelChangeRequested.
                    GamePlay.pendingLevel = (byte) scene;
                    GamePlay.startTransition(false);
                    return true;
                }
                case 14: {
                    final int cinema = getShort(cinemaData, pos);
                    System.out.println(new StringBuffer().append("转到剧情: ").append(cinema).toString());
                    GamePlay.levelChangeRequested = true;
                    GamePlay.pendingLevel = (byte) cinema;
                    GamePlay.startTransition(false);
                    return true;
                }
                case 15: {
                    final int screen = getShort(cinemaData, pos);
                    System.out.println(new StringBuffer().append("转到界面: ").append(screen).toString());
                    return true;
                }
                case 16: {
                    GamePlay.cinemaTick = 0;
                    System.out.println("返回菜单");
                    this.gamePlay.returnToMenu();
                    this.gamePlay.setMenuState(3);
                    return true;
                }
                case 17: {
                    GamePlay.cinemaTick = 0;
                    GamePlay.inCinema = false;
                    Sprite.player.wakeUp = true;
                    TileMap.setFocus(Sprite.player, false);
                    GamePlay.levelEnded = true;
                    this.gamePlay.onStageClear();
                    this.gamePlay.setMenuState(15);
                    // Clearing a level unlocks the next one if it was not already unlocked.
                    if (this.gamePlay.currentLevel + 1 > this.gamePlay.unlockedIndex) {
                        this.gamePlay.unlockedIndex = this.gamePlay.currentLevel + 1;
                    }
                    return true;
                }
                case 18: {
                    GamePlay.cinemaTick = 0;
                    GamePlay.inCinema = false;
                    Sprite.player.wakeUp = true;
                    TileMap.setFocus(Sprite.player, false);
                    GamePlay.levelEnded = true;
                    this.gamePlay.onStageFail();
                    this.gamePlay.setMenuState(14);
                    return true;
                }
                default:
                    break;
            }
        }
        // Sprite events: a 2-byte sprite id, then a type byte and its parameters; every sprite
        // named here gets flagBits[3] set.
        final int spriteEvents = getUnsignedByte(cinemaData, pos);
        ++pos;
        System.out.println(new StringBuffer().append("精灵事件数量: ").append(spriteEvents).toString());
        for (int i = 0; i < spriteEvents; ++i) {
            final int spriteId = getShort(cinemaData, pos);
            pos += 2;
            System.out.println(new StringBuffer().append("精灵ID: ").append(spriteId).toString());
            final Sprite target;
            if ((target = findSpriteById(spriteId)) == null) {
                System.out.println(new StringBuffer().append("error 精灵ID: ").append(spriteId).toString());
            } else {
                target.flagBits[3] = true;
                int value = getUnsignedByte(cinemaData, pos);
                ++pos;
                System.out.println(new StringBuffer().append("第").append(i).append("个精灵事件类型:").append(value).toString());
                switch (value) {
                    case 0: {
                        final int face = getUnsignedByte(cinemaData, pos);
                        ++pos;
                        System.out.println(new StringBuffer().append("对话头像ID:").append(face).toString());
                        value = getShort(cinemaData, pos);
                        pos += 2;
                        System.out.println(new StringBuffer().append("对话内容:").append(dialogTexts[value]).toString());
                        this.gamePlay.showMessage(face, dialogTexts[value]);
                        break;
                    }
                    case 1: {
                        value = getUnsignedByte(cinemaData, pos);
                        ++pos;
                        System.out.println(new StringBuffer().append("改变动作:").append(value).toString());
                        target.setAnim(value, true);
                        break;
                    }
                    case 2: {
                        final byte flags = cinemaData[pos];
                        System.out.println(new StringBuffer().append("  ").append(flags).toString());
                        ++pos;
                        target.setFlags(flags);
                        break;
                    }
                    case 3: {
                        // Reads one short per entry of the sprite's partData, so the event's
                        // length depends on the sprite.
                        for (int j = 0; j < target.partData.length; ++j) {
                            target.partData[j] = (short) getShort(cinemaData, pos);
                            pos += 2;
                        }
                        break;
                    }
                    case 4: {
                        final int direct = getUnsignedByte(cinemaData, pos);
                        ++pos;
                        System.out.println(new StringBuffer().append("是否直达: ").append(direct).toString());
                        final int speed = getShort(cinemaData, pos);
                        pos += 2;
                        System.out.println(new StringBuffer().append("屏幕滚动速度: ").append(speed).toString());
                        TileMap.setFocusDeadZone(target, direct == 0, speed);
                        break;
                    }
                    case 5: {
                        // One parameter byte is skipped before the sprite is marked dead.
                        ++pos;
                        target.dead = true;
                        break;
                    }
                    case 6: {
                        final int x = getShort(cinemaData, pos);
                        pos += 2;
                        System.out.println(new StringBuffer().append("设置X坐标: ").append(x).toString());
                        final int y = getShort(cinemaData, pos);
                        pos += 2;
                        System.out.println(new StringBuffer().append("设置Y坐标: ").append(y).toString());
                        target.posX = x;
                        target.posY = y;
                        break;
                    }
                    case 7: {
                        // Velocity and acceleration are signed bytes, from -128 to 127.
                        final byte velX = cinemaData[pos];
                        ++pos;
                        System.out.println(new StringBuffer().append("x速度: ").append(velX).toString());
                        final byte accX = cinemaData[pos];
                        ++pos;
                        System.out.println(new StringBuffer().append("x加速度: ").append(accX).toString());
                        target.velX = velX;
                        target.accX = accX;
                        break;
                    }
                    case 8: {
                        final byte velY = cinemaData[pos];
                        ++pos;
                        System.out.println(new StringBuffer().append("y速度: ").append(velY).toString());
                        final byte accY = cinemaData[pos];
                        ++pos;
                        System.out.println(new StringBuffer().append("y加速度: ").append(accY).toString());
                        target.velY = velY;
                        target.accY = accY;
                        break;
                    }
                    case 11: {
                        // Four effects are placed three pixels left, above, right and below the
                        // sprite.
                        target.sparkTimer = 20;
                        this.gamePlay.addEffect(GamePlay.typeAirFire, target.posX - 3, target.posY, 1, 1, Graphics.VCENTER | Graphics.HCENTER, GamePlay.layerFront);
                        this.gamePlay.addEffect(GamePlay.typeAirFire, target.posX, target.posY - 3, 1, 1, Graphics.VCENTER | Graphics.HCENTER, GamePlay.layerFront);
                        this.gamePlay.addEffect(GamePlay.typeAirFire, target.posX + 3, target.posY, 1, 1, Graphics.VCENTER | Graphics.HCENTER, GamePlay.layerFront);
                        this.gamePlay.addEffect(GamePlay.typeAirFire, target.posX, target.posY + 3, 1, 1, Graphics.VCENTER | Graphics.HCENTER, GamePlay.layerFront);
                        break;
                    }
                    case 12: {
                        this.gamePlay.addEffect(GamePlay.typeAirBlow, target.posX, target.posY, 1, 1, Graphics.VCENTER | Graphics.HCENTER, GamePlay.layerFront);
                        break;
                    }
                    case 13: {
                        target.checkContactFlag();
                        // Clears the flag that every sprite event set.
                        target.flagBits[3] = false;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Reads four bytes big-endian. At end of stream each read gives -1, stored as 0xFF, so the
     * result is -1, the same value returned on an exception.
     */
    public static int readInt(InputStream inputStream) {
        try {
            for (int i = 0; i < 4; ++i) {
                readBuffer[i] = (byte) inputStream.read();
            }
            return getInt(readBuffer, 0);
        } catch (Exception e2) {
            return -1;
        }
    }

    /**
     * Reads two bytes big-endian and returns them signed; at end of stream both bytes are 0xFF and
     * the result is -1.
     */
    public static int readShort(InputStream inputStream) {
        try {
            for (int i = 0; i < 2; ++i) {
                readBuffer[i] = (byte) inputStream.read();
            }
            return getShort(readBuffer, 0);
        } catch (Exception e2) {
            return -1;
        }
    }

    public static int readByte(InputStream inputStream) {
        try {
            return inputStream.read();
        } catch (Exception e2) {
            return -1;
        }
    }

    /**
     * Reads one byte at a time; bytes past the end of the stream are stored as 0xFF.
     */
    public static int readBytes(InputStream inputStream, byte[] buffer, int offset, int length) {
        try {
            for (int i = 0; i < length; ++i) {
                buffer[offset + i] = (byte) inputStream.read();
            }
            return length;
        } catch (Exception e2) {
            return -1;
        }
    }

    /**
     * Reads and discards count bytes one at a time; the return value is always -1.
     */
    public static int skipBytes(InputStream inputStream, int count) {
        try {
            for (int i = 0; i < count; ++i) {
                inputStream.read();
            }
        } catch (Exception e2) {
        }
        return -1;
    }

    private static int getUnsignedByte(byte[] data, int offset) {
        return data[offset] & 255;
    }

    /**
     * The high byte keeps its sign and the low byte is corrected to unsigned: 0x01 0xFF gives 256
     * - 1 + 256 = 511, while 0xFF 0x00 gives -256.
     */
    public static final int getShort(byte[] data, int offset) {
        int value = (data[offset++] << 8) + data[offset];
        if (data[offset] < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Shifts in each byte as unsigned: 00 00 01 02 gives 258.
     */
    public static final int getInt(byte[] data, int offset) {
        int value = 0;
        for (int j = 0; j < 4; ++j, ++offset) {
            value <<= 8;
            value += data[offset];
            if (data[offset] < 0) {
                value += 256;
            }
        }
        return value;
    }

    /**
     * Reads a length-prefixed modified UTF-8 string at the offset, or returns "" on failure.
     */
    public static final String readUTF(byte[] data, int offset) {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(new ByteArrayInputStream(data))).skip(offset);
            return stream.readUTF();
        } catch (Exception e2) {
            return "";
        }
    }

    private static long readLong(InputStream inputStream) {
        try {
            readBytes(inputStream, readBuffer, 0, 8);
            return toLong(readBuffer);
        } catch (Exception e2) {
            return -1L;
        }
    }

    /**
     * Big-endian; only the first byte keeps its sign, and the others are masked to unsigned.
     */
    private static long toLong(byte[] data) {
        return ((long) data[0] << 56) + ((long) (data[1] & 255) << 48) + ((long) (data[2] & 255) << 40)
                + ((long) (data[3] & 255) << 32) + ((long) (data[4] & 255) << 24) + ((data[5] & 255) << 16)
                + ((data[6] & 255) << 8) + ((data[7] & 255) << 0);
    }

    /**
     * Packs the flips and rotation into a code from 0 to 7: flipX adds 1, flipY adds 2 and rotate
     * adds 4.
     */
    public static int getTransform(boolean flipX, boolean flipY, boolean rotate) {
        if (!flipX && !flipY) {
            return rotate ? 4 : 0;
        }
        if (flipX && !flipY) {
            return rotate ? 5 : 1;
        }
        if (!flipX && flipY) {
            return rotate ? 6 : 2;
        }
        return rotate ? 7 : 3;
    }

    public static void drawTransformed(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics graphics, int transform) {
        drawTransformedImpl(x, y, width, height, srcX, srcY, image, graphics, transform);
    }

    /**
     * Maps the packed code to MIDP's drawRegion transforms: flipX becomes mirror, flipY mirror
     * with 180-degree rotation, both a 180-degree rotation, and rotate a 90-degree turn. Rotations
     * swap the clip size, so a 16 by 32 region rotated is clipped at 32 by 16. Negative sizes draw
     * nothing.
     */
    private static void drawTransformedImpl(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics graphics, int transform) {
        if (width < 0 || height < 0) {
            return;
        }
        clipW = width;
        clipH = height;
        switch (transform) {
            case 1: {
                transform = 2;
                break;
            }
            case 2: {
                transform = 1;
                break;
            }
            case 3: {
                transform = 3;
                break;
            }
            case 4: {
                clipW = height;
                clipH = width;
                transform = 5;
                break;
            }
            case 5: {
                clipW = height;
                clipH = width;
                transform = 4;
                break;
            }
            case 6: {
                clipW = height;
                clipH = width;
                transform = 7;
                break;
            }
            case 7: {
                clipW = height;
                clipH = width;
                transform = 6;
                break;
            }
        }
        graphics.setClip(x, y, clipW, clipH);
        // Untransformed regions are drawn by shifting the whole image so that (srcX, srcY) lands
        // at (x, y), with the clip cutting it to the region.
        if (transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The clip is reset first because the other draw helpers leave a narrow clip set.
     */
    public static void fillScreen(Graphics graphics, int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws an outlined bar filled in proportion to value/max, shading from red toward green. For
     * a horizontal bar of width 50, the fill spans 48: a value of 30 out of 60 fills 24 pixels
     * with green component 100. Fills are clamped to 0..span, and nothing is drawn when max is 0
     * or less.
     */
    public static final void drawBar(Graphics graphics, int value, int max, int x, int y, int width, int height, boolean horizontal) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (max > 0) {
            graphics.setColor(0);
            graphics.drawRect(x, y, width, height);
            ++x;
            ++y;
            --width;
            --height;
            int innerWidth = width;
            int innerHeight = height;
            if (horizontal) {
                --width;
                int fill;
                if ((fill = value * width / max) > width) {
                    fill = width;
                }
                int clamped = fill < 0 ? 0 : fill;
                graphics.setColor(127, 200 * clamped / width, 0);
                graphics.fillRect(x, y, clamped, innerHeight);
                return;
            }
            --height;
            int fill;
            if ((fill = value * height / max) > height) {
                fill = height;
            }
            int clamped = fill < 0 ? 0 : fill;
            graphics.setColor(127, 200 * clamped / height, 0);
            // Vertical bars fill upward from the bottom edge.
            graphics.fillRect(x, y + height - clamped + 1, innerWidth, clamped);
        }
    }

    /**
     * Shows only the width by height region at (srcX, srcY) of the image at (x, y), by clipping a
     * full-image draw.
     */
    public static void drawClipped(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics graphics) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImageAt(Image image, int x, int y, int anchor, Graphics graphics) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Clip size computed by drawTransformedImpl, swapped for rotated transforms.
     */
    public static int clipW;
    public static int clipH;
    /**
     * End-offset table of the block file opened by openBlock, shared with blockSize and cleared by
     * closeBlock.
     */
    private static byte[] blockTable;
    private static int numBlocks = 0;
}

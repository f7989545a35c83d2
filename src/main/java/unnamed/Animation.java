/*
 * Holds one animated sprite. load reads tile slots, then part sets with their boxes, then
 * sequences of frame/duration pairs, and the playback fields step through those sequences. Each
 * nextFrame call advances a tick counter and moves to the next frame once that frame's duration is
 * reached. At a sequence's end it follows that sequence's follow-on entry; setSequence jumps
 * straight to a sequence. The current frame's first value, tileId, selects a part set in parts,
 * and draw renders that set's parts through GameView's module table and images. load must run
 * before the other methods, and release drops every loaded array.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    /**
     * Index of the part set in parts shown for the current frame, or -1 when getFrameTile rejects
     * the sequence or index.
     */
    public int tileId;
    public int sequence;
    private int nextSequence;
    private int frameIndex;
    /**
     * Ticks spent on the current frame, compared against the frame's duration value; it is a byte.
     */
    private byte frameTick;
    public short[] tileIds;   // image IDs for each spritemap
    public short[] sheetIds;  // sheet ID for each spritemap
    public short[][] frameData; // [sequence][index]: frame / duration pairs
    public byte[] frameCounts; // [sequence]: number of frames
    public byte[] nextSequences; // [sequence]: 7 bytes, byte 4 is the next sequence
    public short[][] parts;   // [frame]: drawing data, 5 values per part
    /**
     * These three box arrays hold four entries per part set, starting at index set << 2, and are
     * read in load right after that set's parts.
     */
    public byte[] hitBoxes;
    public short[] worldBoxes;
    public byte[] boundBoxes;
    
    /**
     * Stream order: a byte tile count with a short tile/sheet pair for each. Then a short part-set
     * count; each set has a byte part count, five shorts per part, 4 hit bytes, 4 world shorts and
     * 4 bound bytes. Then a short sequence count; each sequence has a byte frame count, two shorts
     * per frame and 7 raw bytes. Every array is replaced.
     */
    public final void load(InputStream iStream) throws Exception {
        // Read tile info
        int count = GameView.readByte(iStream);
        tileIds = new short[count];
        sheetIds = new short[count];
        
        for (int i = 0; i < count; i++) {
            tileIds[i] = (short)GameView.readShort(iStream);
            sheetIds[i] = (short)GameView.readShort(iStream);
        }
        
        // Read drawing data
        int partCount = GameView.readShort(iStream);
        hitBoxes = new byte[partCount * 4];
        worldBoxes = new short[partCount * 4];
        boundBoxes = new byte[partCount * 4];
        parts = new short[partCount][];
        
        for (int seq = 0; seq < partCount; seq++) {
            int numParts = GameView.readByte(iStream);
            parts[seq] = new short[numParts * 5];
            
            for (int i = 0; i < numParts * 5; i++) {
                parts[seq][i] = (short)GameView.readShort(iStream);
            }
            
            GameView.readBytes(iStream, hitBoxes, seq << 2, 4);
            for (int i = 0; i < 4; i++) {
                worldBoxes[(seq << 2) + i] = (short)GameView.readShort(iStream);
            }
            
            GameView.readBytes(iStream, boundBoxes, seq << 2, 4);
        }
        
        // Read animation data
        int animCount = GameView.readShort(iStream);
        frameCounts = new byte[animCount];
        frameData = new short[animCount][];
        nextSequences = new byte[animCount * 7];
        
        for (int seq = 0; seq < animCount; seq++) {
            int frameCount = GameView.readByte(iStream);
            int frameBytes = frameCount * 2;
            int transBase = seq * 7;
            frameCounts[seq] = (byte)frameCount;
            frameData[seq] = new short[frameBytes];
            
            for (int i = 0; i < frameBytes; i++) {
                frameData[seq][i] = (short)GameView.readShort(iStream);
            }
            
            for (int i = 0; i < 7; i++) {
                // Raw stream values go straight into a byte, so values above 127 are stored
                // negative and an end-of-stream -1 is stored as -1.
                nextSequences[transBase + i] = (byte)iStream.read();
            }
        }
    }
    
    /**
     * Returns the first value of the frame's pair read unsigned (0..65535), or -1 when sequence or
     * index is out of range; with frameData {12, 3, 13, 5}, index 1 gives 13.
     */
    public final int getFrameTile(int sequence, int index) {
        if (sequence < 0 || sequence >= frameCounts.length) {
            return -1;  // Invalid
        }
        if (index < 0 || index >= frameCounts[sequence]) {
            return -1;
        }
        return frameData[sequence][index << 1] & '\uffff';
    }
    
    public final void nextFrame() {
        // The tick advances even when no sequence is active; it returns to zero only on a frame
        // change or in setSequence.
        frameTick++;

        if (sequence < 0 || frameIndex < 0) {
            return;
        }

        // With a duration of 3 and the tick at 0, the third call reaches 3 and moves to the next
        // frame.
        if (frameTick >= frameData[sequence][(frameIndex << 1) + 1]) {
            frameIndex++;
            if (frameIndex > frameCounts[sequence] - 1) {
                // Byte 4 of the sequence's 7-byte record names the sequence played after its last
                // frame.
                nextSequence = nextSequences[sequence * 7 + 4];
                setSequence(nextSequence, false);
                // Needed when the follow-on is the current sequence: setSequence then returns
                // without resetting, and this restarts the loop at frame 0.
                frameIndex = 0;
            }

            tileId = getFrameTile(sequence, frameIndex);
            frameTick = 0;
        }
    }
    
    /**
     * Returns true and changes nothing when newSeq is already playing and force is false;
     * otherwise restarts newSeq at frame 0 with a zero tick and returns false.
     */
    public final boolean setSequence(int newSeq, boolean force) {
        if (newSeq == sequence && !force) {
            return true;
        }
        
        sequence = newSeq;
        frameIndex = 0;
        frameTick = 0;
        tileId = getFrameTile(sequence, frameIndex);
        return false;
    }
    
    public final void draw(Graphics gfx, int x, int y) {
        // The current tileId is used as the part-set index, with this animation's own tile slots.
        drawParts(gfx, x, y, false, false, tileId, tileIds);
    }
    
    /**
     * Each part is five shorts: tile slot, module index, transform flags in the low byte, x offset
     * and y offset. Parts whose refTiles entry is -1 are skipped. refTiles is indexed by slot, so
     * it needs an entry for every slot the parts use.
     */
    public final void drawParts(Graphics gfx, int x, int y, boolean flipH, boolean flipV,
                                int seq, short[] refTiles) {
        short[] spriteDrawingData = parts[seq];

        for (int i = 0; i < spriteDrawingData.length; i += 5) {
            int sprTile = spriteDrawingData[i] & '\uffff';

            if (refTiles[sprTile] != -1) {
                // Modules hold four values each (x, y, width, height), so the module index is
                // multiplied by 4.
                int sprSrc = (spriteDrawingData[i + 1] & '\uffff') << 2;
                int sprRefFlags = spriteDrawingData[i + 2] & 255;
                
                int spriteX = GameView.modules[sheetIds[sprTile]][sprSrc] & '\uffff';
                int spriteY = GameView.modules[sheetIds[sprTile]][sprSrc + 1] & '\uffff';
                int sprW = GameView.modules[sheetIds[sprTile]][sprSrc + 2] & '\uffff';
                int sprH = GameView.modules[sheetIds[sprTile]][sprSrc + 3] & '\uffff';
                int drawX;
                if (flipH) {
                    // Flipping toggles flag bit 0 and mirrors the part around x: offset 6, width
                    // 10 and x 100 draw it at 84. When flag value 4 is set, height is used in
                    // place of width.
                    sprRefFlags ^= 1;
                    drawX = x - (spriteDrawingData[i + 3] + (isRotated(sprRefFlags) ? sprH : sprW));
                } else {
                    drawX = x + spriteDrawingData[i + 3];
                }

                int drawY;
                if (flipV) {
                    // Vertical flipping toggles bit 1 and mirrors around y the same way, using
                    // width in place of height when flag value 4 is set.
                    sprRefFlags ^= 2;
                    drawY = y - (spriteDrawingData[i + 4] + (isRotated(sprRefFlags) ? sprW : sprH));
                } else {
                    drawY = y + spriteDrawingData[i + 4];
                }
                
                GameView.drawTransformed(drawX, drawY, sprW, sprH, spriteX, spriteY,
                        GameView.getImage(refTiles[sprTile]), gfx, sprRefFlags);
            }
        }
    }
    
    /**
     * Flag value 4 marks a part whose width and height trade places when drawn.
     */
    private static boolean isRotated(int flags) {
        boolean rotated = false;
        if ((flags & 4) != 0) {
            rotated = true;
        }
        return rotated;
    }
    
    /**
     * Returns the tile-slot count read first by load, not the number of frames in a sequence.
     */
    public final int getFrameCount() {
        return tileIds.length;
    }
    
    /**
     * After this, load must run again before any method that reads these arrays.
     */
    public final void release() {
        tileIds = null;
        sheetIds = null;
        frameData = null;
        frameCounts = null;
        nextSequences = null;
        parts = null;
        hitBoxes = null;
        worldBoxes = null;
        boundBoxes = null;
    }

}

/*
 * Draws a tile map through a wrap-around buffer image that holds the visible tiles plus two extra
 * tile columns and rows. Map cell (col, row) sits at buffer tile (col mod pagesAcross, row mod
 * pagesDown), so scrolling only redraws newly exposed columns and rows. paint copies the view out
 * of the buffer in up to four pieces where it wraps. updateScroll moves the view toward a focus
 * sprite or point, with look-ahead offsets, a per-step dead zone, map clamping and a decaying
 * shake. Most state is static and shared: setViewSize builds the buffer, load reads map size and
 * packed cells, and the setFocus methods fill the buffer for the current view.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Tile size in pixels; 20 until load reads the map's own values.
     */
    public static int tileWidth = 20;
    public static int tileHeight = 20;
    
    // Cell size used for attribute lookups
    public static int cellWidth = 20;
    public static int cellHeight = 20;
    /**
     * Image id of the tile palette, -1 until load sets it; createBuffers also sets it back to -1.
     */
    public static int palette = -1;
    /**
     * Palette image width divided by tile width, the number of tile columns in one palette row.
     */
    public static int tilesAcross;
    public static int mapCols;
    public static int mapRows;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * One packed int per cell, row by row: bits 0-7 and 8-15 are the two layer tile indices, bits
     * 16-23 the attribute byte, bits 24-27 the layer flip bits.
     */
    public static int[] mapData;
    public static int layerCols;
    public static int layerRows;
    public static int cellCount;
    /**
     * Vertical shake offset in pixels; updateScroll flips its sign every call and halves it while
     * positive.
     */
    public static int shake;
    
    // View and buffer management
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static Image bufferImage;
    public static Image cellImage;
    public static Graphics bufferGraphics;
    
    // Page-based scrolling state
    private static int pagesAcross;
    private static int pagesDown;
    private static int firstPageCol;
    private static int firstPageRow;
    private static int lastPageCol;
    private static int lastPageRow;
    /**
     * First and last tile column and row covered by the view at the last paint; getAttributeAt
     * also overwrites pageCol and pageRow.
     */
    public static int pageCol;
    public static int pageRow;
    public static int endPageCol;
    public static int endPageRow;
    /**
     * True when the view's span in the buffer does not wrap on that axis, as of the last paint.
     */
    public static boolean fitsX;
    public static boolean fitsY;
    
    /**
     * Look-ahead offsets are where the focus sits on screen: 30% of the view, 70%, or the centre;
     * a 240-pixel width gives 72, 168 and 120. pagesAcross is the visible tile count plus 2, so 14
     * for 240 pixels and 20-pixel tiles. createBuffers builds the images only on the first call.
     */
    public static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        
        pagesAcross = viewWidth / tileWidth + 2;
        pagesDown = viewHeight / tileHeight + 2;
        
        lookAheadX[0] = 3 * viewWidth / 10;
        lookAheadX[1] = viewWidth - lookAheadX[0];
        lookAheadX[2] = viewWidth >> 1;
        
        lookAheadY[0] = 3 * viewHeight / 10;
        lookAheadY[1] = viewHeight - lookAheadY[0];
        lookAheadY[2] = viewHeight >> 1;
        
        offsetX = viewWidth >> 1;
        offsetY = viewHeight >> 1;
        
        createBuffers();
        reset();
    }
    
    private static void createBuffers() {
        if (bufferImage != null) {
            return;
        }
        
        // Wrap-around buffer holding the visible tiles plus a margin
        bufferImage = Image.createImage(pagesAcross * tileWidth, pagesDown * tileHeight);
        bufferGraphics = bufferImage.getGraphics();
        
        cellImage = Image.createImage(tileWidth, tileHeight);
        cellImage.getGraphics();
        palette = -1;
    }
    
    /**
     * After one skipped byte the stream holds short columns, rows, tile width and tile height,
     * then one int per cell row by row. tilesAcross comes from the palette image's width.
     */
    public static void load(InputStream stream, short paletteIndex) {
        // Skip 1 byte
        GameView.skipBytes(stream, 1);
        
        palette = paletteIndex;
        
        // Read map dimensions
        mapCols = GameView.readShort(stream);   // map width in tiles
        mapRows = GameView.readShort(stream);   // map height in tiles
        tileWidth = GameView.readShort(stream);  // tile width
        tileHeight = GameView.readShort(stream); // tile height
        
        // Tiles per row in the palette image
        tilesAcross = GameView.getImageWidth(palette) / tileWidth;
        
        int tileCount = mapCols * mapRows;
        
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        
        // Read map data
        mapData = new int[tileCount];
        for (int index = 0; index < tileCount; index++) {
            mapData[index] = GameView.readInt(stream);
        }
        
        // Set layer properties
        layerCols = mapCols;
        layerRows = mapRows;
        cellWidth = tileWidth;
        cellHeight = tileHeight;
        // Attribute lookups use the same grid as drawing.
        cellCount = layerCols * layerRows;
        
        // Recomputes scroll limits for the new map and clears focus and view position; the buffer
        // is only filled later, by the setFocus methods or paint.
        reset();
    }
    
    /**
     * Scroll limits are map size minus view size; for a map smaller than the view the maximum is
     * negative, and updateScroll then centres the view instead.
     */
    private static void reset() {
        maxScrollX = mapCols * tileWidth - viewWidth;
        minScrollX = 0;
        maxScrollY = mapRows * tileHeight - viewHeight;
        minScrollY = 0;
        viewX = 0;
        viewY = 0;
        shake = 0;
        focus = null;
    }
    
    /**
     * Draws the cells of an inclusive column and row range into the buffer at their wrapped
     * positions, skipping cells outside the map. The loop counters and cell values live in shared
     * static fields.
     */
    private static void drawRegion(int startCol, int startRow, int endCol, int endRow) {
        // Draw tiles in the specified region
        for (row = startRow; row <= endRow; row++) {
            if (row < 0 || row >= mapRows) {
                continue;
            }
            
            for (col = startCol; col <= endCol; col++) {
                if (col < 0 || col >= mapCols) {
                    continue;
                }
                
                tileValue = getTile(col, row);
                drawX = (col % pagesAcross) * tileWidth;
                drawY = (row % pagesDown) * tileHeight;
                
                // Draw each layer in order
                for (int layer = 0; layer < TileFlags.layerMasks.length; layer++) {
                    // A layer whose bits are all set (255 in its byte) is empty, and nothing is
                    // drawn for it.
                    maskedValue = tileValue & TileFlags.layerMasks[layer];
                    
                    if (maskedValue == TileFlags.layerMasks[layer]) {
                        continue; // Empty tile on this layer
                    }
                    
                    // Layer 1 is shifted down by 8 to become a plain tile index.
                    maskedValue >>= TileFlags.layerShifts[layer];
                    
                    // Check flip flags
                    tileFlip = GameView.getTransform(
                        (tileValue & 1 << TileFlags.flipXBits[layer]) != 0,
                        (tileValue & 1 << TileFlags.flipYBits[layer]) != 0,
                        false
                    );
                    
                    // Tile indices run through the palette image row by row; with 8 tiles across
                    // and 20-pixel tiles, index 19 is read from (60, 40).
                    tileSrcX = (maskedValue % tilesAcross) * tileWidth;
                    tileSrcY = (maskedValue / tilesAcross) * tileHeight;
                    
                    // Draw the tile
                    if (tileFlip == 0) {
                        // Only unflipped tiles check for images; a null images array ends the
                        // whole region draw here.
                        if (GameView.images == null) {
                            return; // No images available
                        }
                        GameView.drawTransformed(drawX, drawY, tileWidth, tileHeight,
                                tileSrcX, tileSrcY, GameView.getImage(palette), bufferGraphics, tileFlip);
                    } else {
                        GameView.drawTransformed(drawX, drawY, tileWidth, tileHeight,
                                tileSrcX, tileSrcY, GameView.getImage(palette), bufferGraphics, tileFlip);
                    }
                }
            }
        }
    }
    
    // Copies a region of the buffer to the given graphics
    private static void drawPart(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // Clipping to the destination rectangle and offsetting the whole buffer puts buffer point
        // (srcX, srcY) at (destX, destY) and shows only that piece. The clip stays set on g
        // afterwards, and a null g draws nothing.
        if (g != null) {
            g.setClip(destX, destY, width, height);
            g.drawImage(bufferImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Compares the tile range now under the view with the range recorded at the last paint and
     * draws only the difference, then copies the view out of the buffer.
     */
    private void paintView(Graphics g) {
        scrollX = viewX;
        pageCol = viewX / tileWidth;
        pageRow = viewY / tileHeight;
        endPageCol = (viewX + viewWidth) / tileWidth;
        endPageRow = (viewY + viewHeight) / tileHeight;
        
        if (pageCol != firstPageCol || endPageCol != lastPageCol) {
            // Moving right draws from the old last column (drawn again) to the new end; moving
            // left draws from the new first column to just before the old first. Only rows now in
            // view are drawn.
            if (endPageCol > lastPageCol) {
                drawRegion(lastPageCol, pageRow, endPageCol, endPageRow);
            } else if (pageCol < firstPageCol) {
                drawRegion(pageCol, pageRow, firstPageCol - 1, endPageRow);
            }
            
            firstPageCol = pageCol;
            lastPageCol = endPageCol;
        }
        
        // Same for rows, over the columns now in view; moving down starts one row past the old
        // last row.
        if (pageRow != firstPageRow || endPageRow != lastPageRow) {
            if (endPageRow > lastPageRow) {
                drawRegion(pageCol, lastPageRow + 1, endPageCol, endPageRow);
            } else if (pageRow < firstPageRow) {
                drawRegion(pageCol, pageRow, endPageCol, firstPageRow - 1);
            }
            
            firstPageRow = pageRow;
            lastPageRow = endPageRow;
        }
        
        // Crop values are the view's edges inside the buffer; when the end lands before the start,
        // the view wraps around that buffer edge.
        cropX = viewX % (pagesAcross * tileWidth);
        cropY = viewY % (pagesDown * tileHeight);
        cropEndX = (viewX + viewWidth) % (pagesAcross * tileWidth);
        cropEndY = (viewY + viewHeight) % (pagesDown * tileHeight);
        fitsX = cropX < cropEndX;
        fitsY = cropY < cropEndY;
        
        if (fitsX && fitsY) {
            drawPart(g, cropX, cropY, viewWidth, viewHeight, 0, 0);
        } else if (fitsY) {
            // With a 280-pixel buffer, viewX 200 and width 240: cropX is 200 and cropEndX 160, so
            // 80 pixels from buffer x 200 go to screen x 0 and 160 from buffer x 0 go to screen x
            // 80.
            int wrapWidth = pagesAcross * tileWidth - cropX;             
            drawPart(g, cropX, cropY, wrapWidth, viewHeight, 0, 0);                        
            drawPart(g, 0, cropY, cropEndX, viewHeight, wrapWidth, 0); 
        } else if (fitsX) {
            int wrapHeight = pagesDown * tileHeight - cropY;                         
            drawPart(g, cropX, cropY, viewWidth, wrapHeight, 0, 0);         
            drawPart(g, cropX, 0, viewWidth, cropEndY, 0, wrapHeight);       
        } else {
            // Wrapping on both axes copies four pieces; the view's top-left piece comes from the
            // buffer's bottom-right corner.
            int wrapWidth = pagesAcross * tileWidth - cropX;
            int wrapHeight = pagesDown * tileHeight - cropY;
            drawPart(g, cropX, cropY, wrapWidth, wrapHeight, 0, 0);                       
            drawPart(g, 0, cropY, cropEndX, wrapHeight, wrapWidth, 0);          
            drawPart(g, cropX, 0, wrapWidth, cropEndY, 0, wrapHeight);           
            drawPart(g, 0, 0, cropEndX, cropEndY, wrapWidth, wrapHeight);       
        }
    }
    
    /**
     * Uses the instance crop and scrollX fields, while all map and buffer state is static.
     */
    public final void paint(Graphics g) {
        paintView(g);
    }
    
    /**
     * Returns the packed cell value, or -1 outside the map; inside the map col % mapCols equals
     * col.
     */
    private static int getTile(int col, int row) {
        if (row < 0 || row >= mapRows || col < 0 || col >= mapCols) {
            return -1; // Outside the map
        }
        return mapData[row * mapCols + col % mapCols];
    }
    
    /**
     * Does nothing while GamePlay.scrollFrozen is set. The focus sprite's position, or the fixed
     * focus point when no sprite is set, is placed at the chosen screen offset.
     */
    public static void updateScroll(boolean smooth) {
        if (GamePlay.scrollFrozen) {
            return; // Scrolling frozen
        }
        
        if (focus != null) {
            focusX = focus.posX;
            focusY = focus.posY;
        }
        
        // The centred offset is used while lookAhead is on (its default), while the camera is
        // locked, or when the focus does not move on that axis. Otherwise moving right or down
        // puts the focus at 30% of the view, leaving more room ahead, and moving left or up puts
        // it at 70%.
        if (lookAhead || GamePlay.cameraLocked || focus.velX == 0) {
            offsetX = lookAheadX[2];
        } else {
            int dirX = 0;
            if (focus != null) {
                dirX = focus.velX >= 0 ? 0 : 1;               
            }
            offsetX = lookAheadX[dirX];                        
        }
        
        if (lookAhead || GamePlay.cameraLocked || focus.velY == 0) {
            offsetY = lookAheadY[2];
        } else {
            int dirY = 0;
            if (focus != null) {                                        
                dirY = focus.velY >= 0 ? 0 : 1;                    
            }
            offsetY = lookAheadY[dirY];                        
        }
        
        targetX = focusX - offsetX;
        targetY = focusY - offsetY;                        
        
        // Limit the movement per step to the dead zone
        if (smooth) {
            // With deadZone 32 and viewX 100, a target of 180 becomes 132.
            if (targetX < viewX - deadZone) {
                targetX = viewX - deadZone;
            } else if (targetX > viewX + deadZone) {
                targetX = viewX + deadZone;
            }                                               
            
            if (targetY < viewY - deadZone) {
                targetY = viewY - deadZone;
            } else if (targetY > viewY + deadZone) {
                targetY = viewY + deadZone;
            }                                         
        }
        
        // Clamping after the dead-zone step keeps the target within the scroll limits.
        if (targetX < minScrollX) {
            targetX = minScrollX;
        } else if (targetX > maxScrollX) {
            targetX = maxScrollX;
        }                                                    
        
        if (targetY < minScrollY) {
            targetY = minScrollY;
        } else if (targetY > maxScrollY) {
            targetY = maxScrollY;
        }
        
        // prevX and prevY keep the view position from before this update.
        prevX = viewX;
        prevY = viewY;
        // Shake is added after clamping and flips sign every call; setShake(3) adds -8, 8, -4, 4,
        // -2, 2, -1, 1, then 0 on later calls.
        shake *= -1;
        targetY += shake;           
        
        if (shake > 0) {
            shake >>= 1;                                          
        }
        
        viewX = targetX;             
        viewY = targetY;                    
        
        // A map no wider than the view is centred with a negative viewX: a 200-pixel map in a
        // 240-pixel view gives -20, because the shift applies after the subtraction.
        if (mapPixelWidth <= viewWidth) {
            viewX = mapPixelWidth - viewWidth >> 1;            
        }
        
        if (mapPixelHeight <= viewHeight) {
            viewY = mapPixelHeight - viewHeight >> 1;          
        }
    }
    
    /**
     * Strength is a power of two: 3 gives an 8-pixel shake.
     */
    public static void setShake(int shakeStrength) {
        shake = 1 << shakeStrength;
    }
    
    /**
     * Uses a 32-pixel dead zone; setFocusDeadZone makes the focus change, scrolls and fills the
     * buffer.
     */
    public static void setFocus(Sprite sprite, boolean smooth) {
        setFocusDeadZone(sprite, smooth, 32);
        if (focus == sprite) {
            return;
        }
        
        focus = sprite;
        updateScroll(smooth);
        
        if (sprite != null) {
            firstPageCol = viewX / tileWidth;
        }
        
        firstPageRow = viewY / tileHeight;
        lastPageCol = (viewX + viewWidth) / tileWidth;
        lastPageRow = (viewY + viewHeight) / tileHeight;
        drawRegion(firstPageCol, firstPageRow, lastPageCol, lastPageRow);
    }
    
    /**
     * The dead zone is stored on every call. Only a new focus scrolls and redraws the whole
     * visible tile range. That redraw also sets the page bounds, so the next paint draws no extra
     * region.
     */
    public static void setFocusDeadZone(Sprite sprite, boolean smooth, int deadZone) {
        TileMap.deadZone = deadZone;
        if (focus == sprite) {
            return;
        }
        
        focus = sprite;
        updateScroll(smooth);
        firstPageCol = viewX / tileWidth;
        firstPageRow = viewY / tileHeight;
        lastPageCol = (viewX + viewWidth) / tileWidth;
        lastPageRow = (viewY + viewHeight) / tileHeight;
        drawRegion(firstPageCol, firstPageRow, lastPageCol, lastPageRow);
    }
    
    /**
     * Follows a fixed point instead of a sprite, and always scrolls and redraws the visible range.
     */
    public static void setFocusPosition(int focusX, int focusY, boolean smooth, int deadZone) {
        focus = null;
        TileMap.focusX = focusX;
        TileMap.focusY = focusY;
        TileMap.deadZone = deadZone;
        updateScroll(smooth);
        firstPageCol = viewX / tileWidth;
        firstPageRow = viewY / tileHeight;
        lastPageCol = (viewX + viewWidth) / tileWidth;
        lastPageRow = (viewY + viewHeight) / tileHeight;
        drawRegion(firstPageCol, firstPageRow, lastPageCol, lastPageRow);
    }
    
    // Reads the attribute byte (bits 16-23) of the tile at a world position
    public static int getAttributeAt(int worldX, int worldY) {
        // Writes the shared pageCol, pageRow and tileValue fields as scratch, and range-checks
        // only the flat index. With 20-pixel cells and 50 columns, (45, 30) gives column 2, row 1,
        // index 52, whose bits 16-23 are returned.
        pageCol = worldX / cellWidth;
        pageRow = worldY / cellHeight;
        tileValue = pageRow * layerCols + pageCol % layerCols;
        if (tileValue < 0 || tileValue >= cellCount) {
            return -1;
        }
        return (mapData[tileValue] & 0xFF0000) >> 16;
    }
    
    /**
     * Written by paintView: the view's start and end positions inside the buffer.
     */
    public int cropX;
    public int cropY;
    public int cropEndX;
    public int cropEndY;

    /**
     * Copy of viewX taken at each paint.
     */
    public int scrollX;
    public static int tileValue;
    public static int drawX;
    public static int drawY;
    public static int maskedValue;
    public static int tileFlip;
    public static int tileSrcX;
    public static int tileSrcY;
    public static int col;
    public static int row;
    public static int maxScrollX;
    public static int minScrollX;
    public static int maxScrollY;
    public static int minScrollY;
    public static int targetX;
    public static int targetY;
    /**
     * Largest per-call view movement in pixels when updateScroll is asked to be smooth.
     */
    public static int deadZone;
    public static int prevX;
    public static int prevY;
    public static int offsetX;
    public static int offsetY;
    public static int focusX;
    public static int focusY;
    public static Sprite focus;
    /**
     * Filled by setViewSize: [0] is 30% of the view, [1] 70%, [2] half.
     */
    public static int[] lookAheadX = new int[3];
    public static int[] lookAheadY = new int[3];
    /**
     * While true, updateScroll keeps the focus centred on both axes.
     */
    public static boolean lookAhead = true;
}

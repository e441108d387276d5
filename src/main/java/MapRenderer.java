/*
 * Renders a scrolling tile map, queued sprites and queued shapes onto a MIDP Graphics. Map tiles
 * live in an offscreen buffer that wraps in both directions: setCamera redraws the whole buffer
 * and drawMapRegion repaints world rectangles, while paint blits the buffer in up to four pieces
 * at the camera offset. Sprite images are assembled as PNG bytes from raw pixel data and palettes,
 * then cached per frame set and sprite index. Between frames, addSprite, pushLine and queueEllipse
 * fill one shared short array, paint draws it and clearQueues empties it. allocateArrays and
 * initBuffers must run before any of this.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    
    /**
     * Buffer size in 8-pixel tiles, which is the size passed to initBuffers plus two.
     */
    private int tilesWide; 
    private int tilesHigh;     
    /**
     * Buffer size in pixels, eight per tile; buffer coordinates wrap modulo these.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Offscreen tile buffer whose contents wrap in both axes, so paint must stitch it back
     * together at the camera offset.
     */
    private Image buffer;
        
    
    private Graphics bufferGraphics;
           
    /**
     * World pixel position the buffer is aligned to; drawTiles uses it to decide which map tile
     * belongs in each buffer cell.
     */
    private int scrollX, scrollY;
    
    /**
     * Top-left of the view in world pixels; queued coordinates are world pixels and have these
     * subtracted in paint.
     */
    public int cameraX;
    public int cameraY;
              
    /**
     * Tile sheet with tiles stacked vertically, so a tile's number times 8 is its y position in
     * the sheet.
     */
    public Image mapImage;
    /**
     * Raw sprite bytes indexed [frame set][sprite]. Bytes 0 and 1 are the row width and row count,
     * bytes 2 and 3 the anchor that paint subtracts, and later bytes are copied into built images.
     */
    public byte[][][] spriteData;
    public short [][][] spriteParts;
    public byte [][] palettes;
    /**
     * Map cells in row-major order, mapWidth per row; the low 15 bits pick the tile and bit 15
     * picks the mirrored sheet.
     */
    public short [] tileIndex;

    public int mapWidth;
    public int mapHeight;

    public int levelWidth;
    public int levelHeight;

    /**
     * Horizontally flipped copy of mapImage, built once in initBuffers so mirrored cells need no
     * per-draw transform.
     */
    private Image mirroredTiles; 
    /**
     * Lazily filled image cache indexed [frame set][sprite]; slot 8 receives
     * buildTranslucentImage's output.
     */
    private Image [][] spriteImages;
    
    /**
     * Two stacks share this 1024-short array, five shorts per entry. Sprite entries grow up from
     * 0, with queueCount as the next free slot. Shape entries grow down from 1023, with
     * lineStackTop as the next free slot.
     */
    private short [] drawQueue;

    private int queueCount ;
    private int lineStackTop = 1023;
    
    private GameScreen game;
    
    private byte state = 0;

    private Image swatch;
    
    private final byte[] transparencyHeader = { 0, 0, 0, 16, 0x74,0x52,0x4e,0x53 };
    private final byte[] pngSignature = {(byte)0x89,0x50,0x4e,0x47,0x0d,0x0a,0x1a,0x0a};
    /**
     * buildFrameImage inserts these 13 bytes after the palette. buildTranslucentImage instead
     * writes transparencyHeader plus 16 bytes of its own and computes their CRC.
     */
    private final byte[] transparencyChunk ={0, 0, 0, 1, 0x74,0x52,0x4e,0x53,0x00,0x40,(byte)0xe6,(byte)0xd8,0x66};
    private final byte[] pngIend = {0x00, 0x00, 0x00,0x00,0x49,0x45,0x4e,0x44, (byte) 0xae,0x42,0x60,(byte) 0x82};
    
    /**
     * Position of the last sprite added with frame set 0, read back through getLastX and getLastY.
     */
    private int lastX;
    private int lastY;
    
    private static int [] crcTable = new int[ 256 ];
    /**
     * Fills the lookup table for the reflected CRC in buildTranslucentImage; each entry is one
     * byte value pushed through eight shift-and-xor steps.
     */
    static
    {
    	
    	for ( int x = 0; x < 256; ++ x )
    	{
    		int value = x;
    		for ( int i = 8; --i >= 0; )
    		{
    			if ( ( value & 1 ) != 0 )
    			{
    				value = 0xEDB88320 ^ ( value >>> 1 );
    			}
    			else
    			{
    				value = value >>> 1;
    			}
    		}
    		crcTable[ x ] = value;
    	}
    }
    
    
    /**
     * Sets 0, 1, 3, 4, 5 and 7 are drawn as part lists from spriteParts. Any other set is drawn as
     * one image placed by its own anchor bytes.
     */
    static boolean isMultiPartSet(int frame) 
    {
        if ((frame == 0) || 
        	(frame == 1) ||
            (frame == 3) || 
            (frame == 4) ||
            (frame == 5)||
            (frame == 7))
            return true;
        else
            return false;
    }
    
    public MapRenderer(GameScreen game)
    {
    	
    	try
    	{
    		// An 8x8 image filled with the given ARGB value; if creation fails, swatch stays null.
    		swatch = DirectUtils.createImage(8,8,0x66000000);
    	}catch(Exception e)
    	{
    		
    	}
	  
			
    	
    	this.game = game;
    }
    
    /**
     * Each of the five allocations adds one to loadProgress and repaints, so the loading display
     * advances step by step. Sprite data and image arrays hold 258 sprites per frame set.
     */
    public final void allocateArrays()
    {
		palettes = new byte [11][];
		
		game.loadProgress++;
   	    game.refresh(); 
    			
		spriteData = new byte[258][][];	    	    
		game.loadProgress++;
   	    game.refresh(); 
   	    
		spriteParts = new short [258][11][];
		game.loadProgress++;
   	    game.refresh(); 
   	    
		spriteImages = new Image [11][258];
		game.loadProgress++;
   	    game.refresh(); 
   	    
		drawQueue = new short[1024];
		game.loadProgress++;
   	    game.refresh(); 
    }
    
    /**
     * Needs mapImage set first, and adds five to loadProgress. Example: bufWidth 20 gives
     * tilesWide 22 and viewWidth 176 pixels.
     */
    public final void initBuffers(int bufWidth, int bufHeight)
    {
        tilesWide = bufWidth + 2;
        tilesHigh = bufHeight + 2;
        viewWidth = ((bufWidth + 2) << 3);
        viewHeight = ((bufHeight + 2) << 3);

        game.loadProgress++;
   	    game.refresh(); 
   	   
        // Clearing the old reference first lets a previous image be reclaimed before the new one
        // is allocated.
        buffer = null;
        buffer = Image.createImage(viewWidth, viewHeight);
        game.loadProgress++;
   	    game.refresh();
   	    
        bufferGraphics = null;
        bufferGraphics = buffer.getGraphics();
        game.loadProgress++;
   	    game.refresh();
   	    
        mirroredTiles = null;
        mirroredTiles = Image.createImage(mapImage.getWidth(), mapImage.getHeight());
        game.loadProgress++;
   	    game.refresh();
   	    
        // Drawn once here; drawTiles uses this sheet for cells whose bit 15 is set.
        DirectUtils.getDirectGraphics(mirroredTiles.getGraphics()).drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT,
                DirectGraphics.FLIP_HORIZONTAL);
        game.loadProgress++;
   	    game.refresh();
   	    
    }
    
    /**
     * Fills a rectangle of the wrapping buffer, given in buffer pixels, with the map tiles that
     * belong there for the current scroll. It steps in strips that end on 8-pixel rows and cells
     * that end on 8-pixel columns, so partial tiles at the edges get clipped.
     */
    private void drawTiles(int startX, int startY, int areaWidth, int areaHeight, int checkFlags)
    {
              
        // Buffer column and row holding the tile at the scroll origin. Example: scrollX 200 and
        // tilesWide 22 give origin tile 25, which lands in buffer column 3, so baseTileX is 22.
        int firstTileX = (scrollX >> 3) % tilesWide;
        int firstTileY = (scrollY >> 3) % tilesHigh;
       
        int subX = ((scrollX & 0x07) * tilesHigh) >> 3;
        int subY = ((scrollY & 0x07) * tilesWide) >> 3;
               
        int baseTileX = (scrollX >> 3) - firstTileX;
        int baseTileY = (scrollY >> 3) - firstTileY;
                                
        int stripHeight, cellWidth; 

        for (
            int destY = startY, remainingHeight = areaHeight; 
            remainingHeight > 0; 
            remainingHeight -= stripHeight
            )
        {
         
            // A strip ends at the next multiple of 8 or at the area's end; for example, destY 13
            // gives a 3-row strip.
            if ((stripHeight = 8 - (destY & 0x07)) > remainingHeight)
                stripHeight = remainingHeight;

            
            // The clip keeps each tile draw, made against the whole shifted sheet, to this strip's
            // rows.
            bufferGraphics.setClip(0, destY, viewWidth, stripHeight);

            
            for (
                int destX = startX, remainingWidth = areaWidth; 
                remainingWidth > 0; 
                remainingWidth -= cellWidth
                )
            {
             
                if ((cellWidth = 8 - (destX & 0x07)) > remainingWidth)
                    cellWidth = remainingWidth;
                   
                int tileX = baseTileX + (destX >> 3);
                int tileY = baseTileY + (destY >> 3);
                // Columns at or after firstTileX hold baseTileX plus the column, and earlier
                // columns have wrapped one buffer width on. With the example above, column 5 holds
                // tile 27 and column 2 holds 22 + 2 + 22 = 46, so the columns cover tiles 25 to
                // 46. On the boundary column, the row compared with subX decides.
                if (((destX >> 3) < firstTileX) || (((destX >> 3) == firstTileX) && ((destY >> 3) < subX)))
                    tileX += tilesWide;
                if (((destY >> 3) < firstTileY) || (((destY >> 3) == firstTileY) && ((destX >> 3) < subY)))
                    tileY += tilesHigh;
                int tileIdx = tileX + tileY * mapWidth;
                
                // high bit selects the horizontally mirrored tile sheet
                short mapData;
                // Shifting the sheet up by the tile number times 8 lines that tile up with the
                // cell. The mask keeps the tile number and drops bit 15, even after sign
                // extension: 0x8005 gives offset 40 on the mirrored sheet.
                if (((mapData = tileIndex[tileIdx]) & 0x8000) == 0)
                {
                		bufferGraphics.drawImage(
                		mapImage, 
						destX & ~0x07, 
						(destY & ~0x07) - ((mapData << 3) & 0x3FFF8), 
						Graphics.TOP | Graphics.LEFT
                		);
                		     		
                }
                else
                {
                	bufferGraphics.drawImage(
                	mirroredTiles, 
						destX & ~0x07, 
						(destY & ~0x07) - ((mapData << 3) & 0x3FFF8), 
						Graphics.TOP | Graphics.LEFT
                	);
                    
                }				 

                // Wrapping to 0 lets an area that starts near the right edge continue at the left,
                // matching the buffer's wraparound.
                if ((destX += cellWidth) >= viewWidth)
                    destX -= viewWidth;
            }

            if ((destY += stripHeight) >= viewHeight)
                destY -= viewHeight;
        }
    }

    /**
     * Trims a world-pixel rectangle to the span the buffer covers, from 16 pixels before the
     * camera to one buffer size after it, then redraws that span at its wrapped buffer position.
     * Example: x = cameraX - 20 with w 30 becomes x = cameraX - 16 with w 26. A rectangle entirely
     * outside returns without drawing.
     */
    public final void drawMapRegion(int x, int y, int w, int h)
    {
          
        if (x < cameraX - 16)
        {
            w -= ((cameraX - 16) - x);
            x = cameraX - 16;
        }
        if ((x + w) > (cameraX + viewWidth))
            w = (cameraX + viewWidth) - x; 
        if (w <= 0)
            return;

        if (y < cameraY - 16)
        {
            h -= ((cameraY - 16) - y);
            y = cameraY - 16;
        }
        if ((y + h) > (cameraY + viewHeight))
            h = (cameraY + viewHeight) - y; 
        if (h <= 0)
            return;

        drawTiles(x % viewWidth, y % viewHeight, w, h, 0);
    }

    private static int clamp(int x, int minVal, int maxVal)
    {
        if (x < 0)
            return 0;
        else if (x > maxVal)
            return maxVal;
        return x;
    }

    /**
     * The camera may run 16 pixels past the scroll limit, while the buffer origin trails it by 8
     * and stops at the level edge. Example with levelWidth 800 and viewWidth 176: x 100 gives
     * cameraX 100 and scrollX 92, and x 700 gives cameraX 640 and scrollX 624. Every call redraws
     * the whole buffer.
     */
    public final void setCamera(int x, int y)
    {
            
        this.cameraX = (short) clamp(x, 0, levelWidth - viewWidth + 16);
        this.cameraY = (short) clamp(y, 0, levelHeight - viewHeight + 16); 

        this.scrollX = (short) clamp(x - 8, 0, levelWidth - viewWidth);
        this.scrollY = (short) clamp(y - 8, 0, levelHeight - viewHeight); 

        drawTiles(0, 0, viewWidth, viewHeight, 0);
    }
    
    /**
     * Builds a PNG for a set-0 sprite using palette 0 and its own 16 per-entry values, and stores
     * it in cache slot 8. Returns at once if that slot is already filled.
     */
    public final void buildTranslucentImage(int sprIdx, int tpltIdx)
    {

        if (spriteImages[8][sprIdx] != null)
        	return;

        byte[] src = spriteData[0][sprIdx];
		byte[] palette = palettes[0];       

        // Each row gets one extra byte; for example, width 16 with 4 rows gives 17 * 4 + 15 = 83.
        final int dataLen = (src[0] + 1) * src[1] + 15;
        byte[] dst;
        int idx;

        // The parts are the 8-byte signature, 25 bytes from src, the 780-byte palette, an 8-byte
        // header, 16 values and a 4-byte CRC, then the data, 8 trailing bytes and the 12-byte end
        // chunk; the example above totals 944.
        dst = new byte[8 + 25 + 780 + 8 + 16 + 4 + dataLen + 8 + 12];

       
        for (idx = 0; idx < 8; idx++)
            dst[idx] = pngSignature[idx];

      
        for (idx = 0; idx < 25; idx++)
            dst[8 + idx] = src[4 + idx];

        
        for (idx = 0; idx < 780; idx++)
            dst[21 + 12 + idx] = palette[idx];

      
        for (idx = 0; idx < 8; idx++)
            dst[21 + 780 + 12 + idx] = transparencyHeader[idx];

     
        // The first of the sixteen values is 0 and the other fifteen are 0x44.
        for (idx = 0; idx < 16; idx++)
        {
            if (idx == 0)
                dst[21 + 780 + 12 + 8 + idx] = 0;
            else
                dst[21 + 780 + 12 + 8 + idx] = 0x44;
        }
     
        // CRC over the chunk type and data just written
        int crcBase = 21 + 780 + 12 + 4;
       	int count = 20;
       	int crc = -1;
       	while ( --count >= 0 )
       	{
       		// Table-driven CRC update, one byte per step. It starts from all ones and is inverted
       		// afterwards.
       		crc = crcTable[ ( crc ^ dst[crcBase++] ) & 0xff ] ^ ( crc >>> 8 );
       	}
       	crc = ~crc;
       	long crcUnsigned = crc & 0xFFFFFFFFL;

        // The CRC is stored most significant byte first.
        for (idx = 0; idx < 4; idx++)
        	dst[crcBase++] = ( byte )( crcUnsigned >>> ( ( 3 - idx ) << 3 ) & 0xFFL );
       
        int dstBase = 8 + 25 + 780 + 8 + 16 + 4;

        // These 15 bytes from src[29] to src[43] go ahead of the pixel rows.
        for (idx = 0; idx < 15; idx++)
            dst[idx + dstBase] = src[idx + 29];

       
        int srcBase = 15 + 29;
        // Row y starts at dstBase + 15 + (w + 1) * y. Its first byte stays zero and the w source
        // bytes follow, so with width 16, row 1's pixels begin at dstBase + 33.
        for (int y = 0; y < src[1]; y++)
        {
            for (int x = 0; x < src[0]; x++)
   				dst[x + (src[0] + 1) * y + dstBase + 16] = src[srcBase + x + y * src[0]];
        }
		srcBase += (src[0] * src[1]);

        // copy the trailing 8 source bytes, then append the 12-byte IEND chunk

        dstBase = 8 + 25 + 780 + 8 + 16 + 4 + dataLen;

        for (idx = 0; idx < 8; idx++)
            dst[idx + dstBase] = src[idx + srcBase];

        dstBase += 8;
        for (idx = 0; idx < pngIend.length; idx++)
            dst[idx + dstBase] = pngIend[idx];

        try
        {
     			// If decoding fails the slot stays null, so a later call tries again.
     			spriteImages[8][sprIdx] = Image.createImage(dst, 0, dst.length);		
        }
        catch (Exception err){}
    }
    

    /**
     * Same assembly as buildTranslucentImage, but it uses the set's own palette and the fixed
     * transparencyChunk. Set 7 reuses set 4's pixel data with palette 7. It returns early when
     * there is no data or the image is already cached.
     */
    public final void buildFrameImage(int index, int frameIdx)
    {
        try
        {
            int lookupFrame = frameIdx;
            if (frameIdx == 7)
                lookupFrame = 4;

            byte[] src;
            if((src = spriteData[lookupFrame][index])== null )
                return;        

            if (spriteImages[frameIdx][index] != null)
                return;

            byte[] palette = palettes[frameIdx];
            final int dataLen = (src[0] + 1) * src[1] + 15;
            // Example: width 16 with 4 rows gives 8 + 25 + 780 + 13 + 83 + 8 + 12 = 929 bytes.
            byte[] dst = new byte[8 + 25 + 780 + 13 + dataLen + 8 + 12];
            
            int idx;
            for (idx = 0; idx < 8; idx++)
                dst[idx] = pngSignature[idx];
            for (idx = 0; idx < 25; idx++)
                dst[8 + idx] = src[4 + idx];
            for (idx = 0; idx < 780; idx++)
                dst[8 + 25 + idx] = palette[idx];
            for (idx = 0; idx < 13; idx++)
                dst[8 + 25 + 780 + idx] = transparencyChunk[idx];
            for (idx = 0; idx < 15; idx++)
                dst[8 + 25 + 780 + 13 + idx] = src[idx + 29];

            int srcBase = 15 + 29;
            for (int y = 0; y < src[1]; y++)
            {
                for (int x = 0; x < src[0]; x++)
                    dst[x + (src[0] + 1) * y + 8 + 25 + 780 + 13 + 16] = src[srcBase + x + y * src[0]];
            }
            srcBase += (src[0] * src[1]);

            // copy the trailing 8 source bytes, then append the 12-byte IEND chunk

            int dstBase = 8 + 25 + 780 + 13 + dataLen;
            for (idx = 0; idx < 8; idx++)
                dst[idx + dstBase] = src[idx + srcBase];

            dstBase +=8;
            for (idx = 0; idx < 12; idx++)
                dst[idx + dstBase] = pngIend[idx];

            spriteImages[frameIdx][index] = Image.createImage(dst,0,dst.length);
        }        
        catch(Exception e)
        {
            	
        }
             		
    }


  

    /**
     * Queues one sprite at world position (x, y), or one entry per part for multi-part sets. Sets
     * 7 and 4 share part lists, but each keeps its own set number so paint uses its own images.
     */
    public final synchronized void addSprite(int x, int y, int idx, int frameIdx, int direction)
    {
        try
        {
            // Only set 0 updates the position reported by getLastX and getLastY.
            if (frameIdx == 0)
            {
                lastX = x;
                lastY = y;
            }
            int lookupFrame = frameIdx;
            if (frameIdx == 7)
                lookupFrame = 4;
            if (isMultiPartSet(lookupFrame))
            {
                int xCenter = GameScreen.spriteOriginX[lookupFrame]; 
                int yCenter = GameScreen.spriteOriginY[lookupFrame];
                                    
                // each part is six shorts: image index, x offset, y offset, ...
                final int partCount = spriteParts[lookupFrame][idx].length / 6;
                for (int p = 0; p < partCount; p++)			
                {
                	// Nonzero directions mirror each part's x offset about the origin. Example
                	// with origin 10, part offset 4 and x 100: direction 0 gives 94, a mirrored
                	// direction gives 106, and paint anchors mirrored parts at their right edge.
                	if(direction == 0)
                    	pushDrawCommand(
                    	x  - xCenter + spriteParts[lookupFrame][idx][p * 6 + 1], 
                        y  - yCenter + spriteParts[lookupFrame][idx][p * 6 + 2], 
                        spriteParts[lookupFrame][idx][p * 6 + 0],
                        frameIdx,
                        direction
                        );
                	else
                		pushDrawCommand(
                        x + xCenter - spriteParts[lookupFrame][idx][p * 6 + 1], 
                        y + spriteParts[lookupFrame][idx][p * 6 + 2] - yCenter, 
                        spriteParts[lookupFrame][idx][p * 6 + 0],
                        frameIdx,
                        direction
                        );
                	
                }			
            }
            else
            {
                pushDrawCommand(x,y,idx,frameIdx,direction);
            }
        }
        catch (Exception err)
        {        	
        	System.out.println("Exception in addSprite "+err);
        }
    }

    /**
     * Writes five shorts in the order paint reads them back; values outside the short range wrap.
     */
    private synchronized void pushDrawCommand(int x, int y, int idx, int frameIdx, int direction)
    {     
        drawQueue[queueCount++] = (short) x;
        drawQueue[queueCount++] = (short) y;
        drawQueue[queueCount++] = (short) idx;
        drawQueue[queueCount++] = (short) frameIdx;
        drawQueue[queueCount++] = (short) direction;
    }
    
    /**
     * paint draws entries with a code of 5 or more as filled arcs. The colour is
     * game.colors[colorCode - 5] and the size is packed in x1, so 0x1E1E gives 30 by 30. The box
     * starts 15 up and left of (x2, y2), which centres a 30-pixel arc there. y1 is stored as 360,
     * and that branch does not read it.
     */
    public final synchronized void queueEllipse(int x1, int y1, int x2, int y2, int colorCode)
    {
        pushLine(x1, 360, x2, y2, colorCode);
    }
    

    /**
     * paint reads entries in push order. colorIdx 0 to 4 draws a line, with 3 using the pulse
     * colour; 5 and up draws a filled arc; a negative value draws a box sized by x2 and y2.
     */
    public final synchronized void pushLine(int x1, int y1, int x2, int y2, int colorIdx)
    {
        drawQueue[lineStackTop--] = (short) x1;
        drawQueue[lineStackTop--] = (short) y1;
        drawQueue[lineStackTop--] = (short) x2;
        drawQueue[lineStackTop--] = (short) y2;
        drawQueue[lineStackTop--] = (short) colorIdx;
    }

    /**
     * Stores an entry exactly as pushLine does.
     */
    public final synchronized void pushLineAlt(int x1, int y1, int x2, int y2, int colorIdx)
    {
    
        drawQueue[lineStackTop--] = (short) x1;
        drawQueue[lineStackTop--] = (short) y1;
        drawQueue[lineStackTop--] = (short) x2;
        drawQueue[lineStackTop--] = (short) y2;
        drawQueue[lineStackTop--] = (short) colorIdx;
    }
    
    /**
     * Without this call between frames, entries accumulate and are drawn again.
     */
    public final synchronized void clearQueues()
    {
        queueCount = 0;
        lineStackTop = 1023; 
    }

    final int getLastX()
    {
    	return lastX ;
    }
    
    final int getLastY()
    {
    	return lastY ;
    }

    /**
     * Draws three layers in order: buffer, shapes, then sprites. It is synchronized with the queue
     * methods, so entries cannot be added mid-draw.
     */
    public final synchronized void paint(Graphics graphics,DirectGraphics directGraphics)
    {
              	          	
        // Example: viewHeight 176 and cameraY 200 give a start of -24, so copies go at -24 and
        // 152; the next start, 328, fails the bound.
        for (int sy = -cameraY % viewHeight; 
        	sy < (viewHeight-16); 
        	sy += viewHeight
        	)
        {
            for (int sx = -cameraX % viewWidth; sx < (viewWidth-16); sx += viewWidth)
                graphics.drawImage(buffer, sx, sy, Graphics.TOP | Graphics.LEFT);
        }
     
        // line/shape commands are stored from the top of the queue downwards
        for (int idx = 1023; idx > lineStackTop;)
       	 {    
        	try
        	{
           	 short x1 	= (drawQueue[idx--]);
           	 short y1	= (drawQueue[idx--]);
           	 short x2	= (drawQueue[idx--]);
           	 short y2	= (drawQueue[idx--]);
           	 int colorIdx = (drawQueue[idx--]);
           	 
             
           
             if((colorIdx < 5) && (colorIdx >=0))
             {
             	if(colorIdx == 3)
             		graphics.setColor(game.nextPulseColor());
             	else
             		graphics.setColor(game.colors[colorIdx]);   
             	
             	graphics.drawLine(
          			 x1 - cameraX,
          			 y1 - cameraY,
          			 x2 - cameraX,
          			 y2 - cameraY
          		);
             }
             else if(colorIdx >= 5)
             {
             	colorIdx -=5;           	
             	graphics.setColor(game.colors[colorIdx]); 
                  
             	// x1 packs the arc width in its high byte and height in its low byte
             	graphics.fillArc(x2 - cameraX-15, 
             			y2 - cameraY-15, 
             			(x1>>8), (x1&0xff),
             			0, 360);
             }
             else if(colorIdx < 0)
             {
            	 // x2 and y2 are the rectangle's size; it gets a white frame first.
           	 graphics.setColor(0xffffffff);          
             graphics.drawRect(x1 - cameraX - 1, y1 - cameraY - 1, x2+2 , y2+2);
             graphics.setColor(0,128,0);
             graphics.fillRoundRect(x1 - cameraX , y1 - cameraY , x2 , y2, 2,2);
            	 graphics.setColor(0);
            	 graphics.fillRect(x1 - cameraX,y1 - cameraY,x2,y2);
              }
        	}
        	catch(Exception ie)
        	{
        		System.out.println("Exception here in painting lines "+ie);
        	}
       }
        
       // Sprites draw in the order they were added, so later ones cover earlier ones.
       for (int idx = 0; idx < queueCount;)
       {
         
       	int sprIdx, frameSet;
       	short x = (drawQueue[idx++]);
       	short y  = (drawQueue[idx++]);
       	sprIdx = (drawQueue[idx++]);
       	frameSet = (drawQueue[idx++]);
       	
       	short direction = (drawQueue[idx++]); 
       	try
       	{
       		// This null check runs on the set before the paused remapping below.
       		if(spriteImages[frameSet][sprIdx] == null)       		  			
       			continue;    	
       		
       		int sourceFrame = frameSet; 
       		if(frameSet == 7)
       			sourceFrame = 4;
       		
       		byte [] spriteBytes = spriteData
       		[sourceFrame]
       		[sprIdx];     
       		
       		// When the see-through toggle (paused) is on, frames 0 and 1 are drawn from cache slots 8 and 9.
       		if(GameScreen.paused == true)
       		{
       			if (frameSet == 0 || frameSet == 1)
       				frameSet+=8;
       		}
       		
       		// addSprite already placed the parts, so only the flip matters here; mirrored parts
       		// anchor at the right edge it computed.
       		if (isMultiPartSet(sourceFrame))
	           {
	           	if (direction == 0)
	           	{
	              	graphics.drawImage(spriteImages[frameSet][sprIdx], x - cameraX , y  - cameraY, Graphics.TOP | Graphics.LEFT);
	           	}
	           	else
	           	{
	              	directGraphics.drawImage(spriteImages[frameSet][sprIdx], x - cameraX , y - cameraY , Graphics.TOP | Graphics.RIGHT,
	              			DirectGraphics.FLIP_HORIZONTAL);
	           	}
	           }
	           else
	           {
	           	// Subtracting anchor bytes 2 and 3 puts the anchor point at (x, y).
	           	if(direction == 0)
	           	{
	           		graphics.drawImage(
	           		spriteImages[frameSet][sprIdx], 
	           		x - cameraX - spriteBytes[2], 
	           		y - cameraY - spriteBytes[3], 
	           		Graphics.TOP | Graphics.LEFT);
	           	}
	           	else
	           	{
	           		// Locates the anchor in the transformed image from width (byte 0), height
	           		// (byte 1) and the anchor. Example for direction 2 with width 16, height 8 and
	           		// anchor (4, 2): the offset is (12, 6). Directions outside 1 to 7 draw
	           		// untransformed at the top-left.
	           		int offsetX = 0, offsetY = 0, type = 0; 
	           		switch (direction)
	           			{
	           				case 1: 
	           			offsetX = spriteBytes[1] - spriteBytes[3];
	           			offsetY = spriteBytes[2]; 
	           			type = DirectGraphics.ROTATE_270; 
	           			break;
	           			case 2: 
	           			offsetX = spriteBytes[0] - spriteBytes[2];
	           			offsetY = spriteBytes[1] - spriteBytes[3]; 
	           			type = DirectGraphics.ROTATE_180; 
	           			break;
	           			case 3: 
	           			offsetX = spriteBytes[3]; 
	           			offsetY = spriteBytes[0] - spriteBytes[2]; 
	           			type = DirectGraphics.ROTATE_90; 
	           			break;
	           			case 4: 
	           			offsetX = spriteBytes[0] - spriteBytes[2];
	           			offsetY = spriteBytes[3]; 
	           			type = DirectGraphics.FLIP_HORIZONTAL; 
	           			break;
	           			case 5: 
	           			offsetX = spriteBytes[3]; 
	           			offsetY = spriteBytes[2];
	           			type = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270; 
	           			break;
	           			case 6: 
	           			offsetX = spriteBytes[2];
	           			offsetY = spriteBytes[1] - spriteBytes[3];
	           			type = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180; 
	           			break;
	           			case 7: 
	           			offsetX = spriteBytes[1] - spriteBytes[3];
	           			offsetY = spriteBytes[0] - spriteBytes[2];
	           			type = DirectGraphics.FLIP_HORIZONTAL| DirectGraphics.ROTATE_90; 
	           			break;
	           		}
	           		directGraphics.drawImage(spriteImages
	           				[frameSet]
	           				[sprIdx], x - cameraX - offsetX, y - cameraY - offsetY, Graphics.TOP | Graphics.LEFT, type);
	           	
	      			}
	           }
       	}
	       	catch(Exception sie)
	   		{
	   			System.out.println("Exception in paint "+sie + " " + frameSet + "  "+sprIdx);
	   		}
	      } 
    
       } 
}

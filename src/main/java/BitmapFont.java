import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public static int[] crcTable;

    /**
     * Initialize the CRC table
     */
    static {
        // PNG signature and chunk constants (not used further)
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] ihdrChunkType = {73, 72, 68, 82};
        byte[] plteChunkType = {80, 76, 84, 69};
        byte[] trnsChunkType = {116, 82, 78, 83};
        byte[] idatChunkType = {73, 68, 65, 84};
        byte[] iendChunkType = {73, 69, 78, 68};
        byte[] rgbaHeaderTail = {8, 6, 0, 0, 0};
        byte[] indexedHeaderTail = {8, 3, 0, 0, 0};
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        byte[] zlibHeader = {120, -100, 1};
        // Standard reflected CRC-32 lookup table: entry i is the CRC of the single byte i, built
        // bit by bit with the polynomial 0xEDB88320.
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int j = 8; j > 0; j--) {
                if ((c & 1) == 1)
                    c = 0xedb88320 ^ (c >>> 1);
                else
                    c = c >>> 1;
            }
            crcTable[i] = c;
        }
        mode = 0;
    }

    // Transform lookup for drawRegion
    public static final int[] TRANSFORMS = {
        0, 2, 1, 3, 5, 7, 4, 6
    };

    // Font data arrays
    public byte[] charMap;      // Character to glyph entry mapping
    public int glyphCount;     // Number of glyphs
    public byte[] glyphSrcX;    // Source X in texture atlas (if present)
    public byte[] glyphSrcY;    // Source Y in texture atlas (if present)
    public byte[] glyphWidth;   // Glyph widths
    public byte[] glyphHeight;  // Glyph heights
    public byte[] lineGlyphCount; // Number of glyphs per line
    public short[] lineGlyphStart; // Start index for glyphs of each line
    public byte[] glyphIndex;   // Atlas indices for each glyph
    public byte[] glyphXOffset; // Per-glyph X offset
    public byte[] glyphYOffset; // Per-glyph Y offset
    public byte[] glyphFlags;   // Per-glyph flags
    public byte[] frameCount; // Number of sub-frames per frame
    public short[] frameStart; // Start index for sub-frames
    public byte[] frameLine;    // Tile indices
    public byte[] frameGlyph; // Base glyph indices
    public byte[] frameXOffset; // Per-tile X offset
    public byte[] frameYOffset; // Per-tile Y offset
    public byte[] frameFlags;   // Per-tile flags
    public int lineSpacing;
    public int flags; // Font flags
    public boolean restorePage; // Whether drawBytes saves and restores the page

    // Text wrapping data
    public static short[] wrapBuffer = new short[450]; // Line end and width buffer
    public static int wrapStart = -1; // Current line's first character
    public static int wrapEnd = -1; // Current line's end (exclusive)

    // Page and image data
    public byte[] pageData; // Embedded page data
    public int pageCount; // Number of font pages
    public Image[][] pageImages; // Loaded images [page][glyph]
    public int currentPage; // Active page index

    public int savedPage; // Saved page index for reset
    /**
     * Shared by all instances. Each public draw method stores it first, but drawWrapped does not,
     * so it draws to the last stored context.
     */
    public static Graphics graphics; // Current graphics context

    // Measurement parameters
    public static int mode; // 0=rendering, 1=measuring
    /**
     * drawGlyphImage only widens these; nothing in this class resets them, so they must be set
     * before measuring.
     */
    public static int minX, minY, maxX, maxY; // Bounding box

    /**
     * Loads font data from byte array
     * @param data Source data
     * @param offset Start offset in data
     * @param pages Page selection bitmask
     */
    public final void load(byte[] data, int offset, int pages)
    {
        // Any exception, including reading past the end of a short buffer, is swallowed. Fields
        // assigned before it keep their new values.
        try
        {
            System.gc();
            // All multi-byte counts and flags below are little-endian and unsigned.
            offset += 2; // Skip header
            int i; // Loop index

            // Load flags
            flags = (data[offset++] & 0xff) |
                    ((data[offset++] & 0xff) << 8) |
                    ((data[offset++] & 0xff) << 16) |
                    ((data[offset++] & 0xff) << 24);

            // Load glyph data
            glyphCount = (data[offset++] & 0xff) |
                        ((data[offset++] & 0xff) << 8);
            
            if (glyphCount > 0) {
                // Allocate texture coordinates if needed
                if ((flags & 0x22) != 0) {
                    // Bit 0x20 alone allocates the source arrays, but only bit 2 fills them, so
                    // with 0x20 alone they stay zero.
                    glyphSrcX = new byte[glyphCount];
                    glyphSrcY = new byte[glyphCount];
                }
                
                glyphWidth = new byte[glyphCount];
                glyphHeight = new byte[glyphCount];
                
                for (i = 0; i < glyphCount; i++) {
                    if ((flags & 2) != 0) {
                        glyphSrcX[i] = data[offset++];
                        glyphSrcY[i] = data[offset++];
                    }
                    glyphWidth[i] = data[offset++];
                    glyphHeight[i] = data[offset++];
                }
            }

            // Load character indices
            int charMapCount = (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8);
            if (charMapCount > 0) {
                glyphIndex = new byte[charMapCount];
                glyphXOffset = new byte[charMapCount];
                glyphYOffset = new byte[charMapCount];
                glyphFlags = new byte[charMapCount];
                for (i = 0; i < charMapCount; i++) {
                    glyphIndex[i] = data[offset++];
                    glyphXOffset[i] = data[offset++];
                    glyphYOffset[i] = data[offset++];
                    glyphFlags[i] = data[offset++];
                }
            }

            // Load line data
            int lineCount = (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8);
            if (lineCount > 0) {
                lineGlyphCount = new byte[lineCount];
                lineGlyphStart = new short[lineCount];
                for (i = 0; i < lineCount; i++) {
                    lineGlyphCount[i] = data[offset++];
                    // Line records are 4 bytes: a count, one ignored byte and a 16-bit start
                    // entry.
                    offset++; // Skip unused byte
                    lineGlyphStart[i] = (short)((data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8));
                }
                // Four more bytes per line follow the records and are not kept.
                offset += lineCount << 2; // Skip unused data
            }

            // Load frame/tile data
            int frameDataCount = (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8);
            if (frameDataCount > 0) {
                frameLine = new byte[frameDataCount];
                frameGlyph = new byte[frameDataCount];
                frameXOffset = new byte[frameDataCount];
                frameYOffset = new byte[frameDataCount];
                frameFlags = new byte[frameDataCount];
                for (i = 0; i < frameDataCount; i++) {
                    // Frame records are 5 bytes: a line index, a glyph, signed x/y offsets and
                    // flags.
                    frameLine[i] = data[offset++];
                    frameGlyph[i] = data[offset++];
                    frameXOffset[i] = data[offset++];
                    frameYOffset[i] = data[offset++];
                    frameFlags[i] = data[offset++];
                }
            }

            // Load frame sets
            int frameSetCount = (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8);
            if (frameSetCount > 0) {
                frameCount = new byte[frameSetCount];
                frameStart = new short[frameSetCount];
                for (i = 0; i < frameSetCount; i++) {
                    frameCount[i] = data[offset++];
                    offset++; // Skip unused byte
                    frameStart[i] = (short)((data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8));
                }
            }

            // Load texture pages if embedded
            if ((flags & 0x20000000) != 0) {
                // Read page size and data
                int pageSize = (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8);
                int pagePtr = offset;
                offset += pageSize;

                // Read page info
                pageCount = data[offset++] & 0xff;
                paletteSize = data[offset++] & 0xff;
                // A stored count of 0 means a full 256-entry palette.
                if (paletteSize == 0) paletteSize = 256;

                // Calculate page data size
                int pageDataSize = paletteSize * 3 + 4 + paletteSize + 4;
                
                // Allocate and copy page data
                pageData = new byte[pageCount * pageDataSize];
                System.arraycopy(data, offset, pageData, 0, pageCount * pageDataSize);

                // Load images for selected pages
                pageImages = new Image[pageCount][];
                for (i = 0; i < pageCount; i++) {
                    // Bit i of pages selects page i, and unselected pages stay null. Java takes
                    // shift counts mod 32, so page 32 tests the same bit as page 0.
                    if ((pages & (1 << i)) != 0) {
                        // Each selected page's palette and alpha bytes are written over fixed
                        // positions inside the shared image bytes in data, so the caller's array
                        // is modified.
                        int paletteDataSize = 4 + paletteSize * 3;
                        int alphaDataSize = 4 + paletteSize;
                        
                        // Copy palette data
                        System.arraycopy(pageData, i * (paletteDataSize + alphaDataSize),
                                      data, 41 + pagePtr, paletteDataSize);
                        
                        // Copy alpha data
                        System.arraycopy(pageData, i * (paletteDataSize + alphaDataSize) + paletteDataSize,
                                      data, 41 + paletteDataSize + 8 + pagePtr, alphaDataSize);
                        
                        // Load the page image
                        pageImages[i] = new Image[1];
                        // The image must be decoded before the next page is written over the same
                        // bytes; otherwise every page would decode with the last page's palette.
                        pageImages[i][0] = Image.createImage(data, pagePtr, pageSize);
                    }
                }

                // Clean up
                pageData = null;
            }
            System.gc();
        }
        catch (Exception e) {}
    }

    // ===== Query methods =====

    // Get frame glyph index at position
    public final int getFrameGlyph(int index, int pos) {
        return frameGlyph[frameStart[index] + pos] & 0xff;
    }

    // Get frame tile count
    public final int getFrameCount(int index) {
        return frameCount[index] & 0xff;
    }

    // Get line glyph count
    private int getLineGlyphCount(int lineIndex) {
        return lineGlyphCount[lineIndex] & 0xff;
    }

    // Get glyph width
    public final int getGlyphWidth(int glyphIdx) {
        return glyphWidth[glyphIdx] & 0xff;
    }

    // Get glyph height
    public final int getGlyphHeight(int glyphIdx) {
        return glyphHeight[glyphIdx] & 0xff;
    }

    // Get character width
    public final int getCharWidth(int lineIdx, int charIdx) {
        int glyphIdx = glyphIndex[lineGlyphStart[lineIdx] + charIdx] & 0xff;
        return glyphWidth[glyphIdx] & 0xff;
    }

    // Get character height
    public final int getCharHeight(int lineIdx, int charIdx) {
        int glyphIdx = glyphIndex[lineGlyphStart[lineIdx] + charIdx] & 0xff;
        return glyphHeight[glyphIdx] & 0xff;
    }

    // ===== Drawing methods =====

    // Draw text string
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        graphics = g;
        drawText(text, x, y, anchor);
    }

    // Draw a frame from the font
    public final void drawFrame(Graphics g, int frameIdx, int subFrame, int x, int y, int transform) {
        graphics = g;
        drawFrameTile(frameIdx, subFrame, x, y, transform);
    }

    // Draw a line of glyphs
    public final void drawLine(Graphics g, int lineIdx, int x, int y, int transform) {
        graphics = g;
        drawGlyphs(lineIdx, x, y, transform);
    }

    // Draw a single glyph
    public final void drawSingleGlyph(Graphics g, int glyphIdx, int x, int y, int transform) {
        graphics = g;
        drawGlyphImage(glyphIdx, x, y, transform);
    }

    // Draw a frame tile with transforms and flipping
    private void drawFrameTile(int frameIndex, int subFrameIndex, int baseX, int baseY, int transform) {
        int subFrameOffset = frameStart[frameIndex] + subFrameIndex; // Calculate sub-frame offset
        drawGlyphs(frameLine[subFrameOffset] & 0xFF,  // Get tile index
                   baseX + frameXOffset[subFrameOffset],  // Add X offset
                   baseY + frameYOffset[subFrameOffset],  // Add Y offset
                   transform ^ (frameFlags[subFrameOffset] & 0xF));  // Combine transforms
    }


    // Draw a line of glyphs
    public final void drawGlyphs(int lineIndex, int x, int y, int transform) {
        int numGlyphs = lineGlyphCount[lineIndex] & 0xFF;  // Get glyph count
        for (int i = 0; i < numGlyphs; i++) {  // Draw each glyph
            drawGlyph(lineIndex, i, x, y, transform);
        }
    }

    // Draw a single glyph with transforms
    private void drawGlyph(int lineIndex, int glyphPos, int x, int y, int transform) {
        int glyphOffset = lineGlyphStart[lineIndex] + glyphPos; // Calculate glyph offset
        // The low 4 bits are XORed into the caller's transform, but only bits 0-2 reach
        // TRANSFORMS.
        int flags = glyphFlags[glyphOffset] & 0xFF;  // Get glyph flags
        int glyphId = glyphIndex[glyphOffset] & 0xFF;  // Get glyph ID
        int drawX = x + glyphXOffset[glyphOffset];     // Add X offset
        int drawY = y + glyphYOffset[glyphOffset];     // Add Y offset

        // Handle composite glyphs (flag 0x10)
        if ((flags & 0x10) != 0) {
            // Flag 0x10 makes glyphId a line index, so that whole line is drawn here. A line must
            // not reach itself through such entries, or this recursion never ends.
            drawGlyphs(glyphId, drawX, drawY, transform ^ (flags & 0xF));
        } else {
            // Draw simple glyph
            drawGlyphImage(glyphId, drawX, drawY, transform ^ (flags & 0xF));
        }
    }

    // Draw an actual glyph image
    private void drawGlyphImage(int glyphIndex, int x, int y, int transform) {
        // With no images loaded, nothing is drawn and the bounding box is not updated.
        if (pageImages != null) {  // Check if images loaded
            int width = glyphWidth[glyphIndex] & 0xFF;  // Get width
            int height = glyphHeight[glyphIndex] & 0xFF;  // Get height

            // Skip empty glyphs
            if (width <= 0 || height <= 0) {
                return;
            }

            // Measurement mode
            if (mode == 1) {
                // Update bounding box
                if (x < minX) minX = x;
                if (y < minY) minY = y;
                if (x + width > maxX) maxX = x + width;
                if (y + height > maxY) maxY = y + height;
            } else {
                // Drawing mode
                if ((flags & 0x20000000) != 0) {  // Embedded pages: one atlas image per page
                    // Query clip (values unused)
                    graphics.getClipX();
                    graphics.getClipY();
                    graphics.getClipWidth();
                    graphics.getClipHeight();
                    
                    // TRANSFORMS maps bit 0 to Sprite.TRANS_MIRROR, bit 1 to TRANS_MIRROR_ROT180
                    // and both to TRANS_ROT180, so XOR combines these flips correctly. Anchor 0 is
                    // taken as TOP|LEFT. A source region outside the image makes drawRegion throw.
                    graphics.drawRegion(pageImages[currentPage][0], 
                        glyphSrcX[glyphIndex] & 0xFF,  // Source X
                        glyphSrcY[glyphIndex] & 0xFF,  // Source Y
                        width, height,
                        TRANSFORMS[transform & 7],  // Transform
                        x, y, 0);
                } else {  // Regular font
                    // Without embedded pages, each glyph has its own image in the current page.
                    graphics.drawRegion(pageImages[currentPage][glyphIndex],
                        0, 0,
                        glyphWidth[glyphIndex] & 0xFF,
                        glyphHeight[glyphIndex] & 0xFF,
                        TRANSFORMS[transform & 7],
                        x, y, 0);
                }
            }
        }
    }

    // ===== Text wrapping and layout =====

    // Get line height
    public final int getLineHeight() {
        return glyphHeight[0] & 0xFF;
    }

    // Word wrap text to specified width
    public final short[] wrapText(byte[] text, int maxWidth) {
        // Result layout: [0] = line count, then for line k an end index at [2k+1] and a pixel
        // width at [2k+2]. Two lines give {2, end0, w0, end1, w1}. The buffer is static and
        // reused, so each call overwrites the previous result. 450 slots hold at most 224 lines.
        int length = text.length;
        short lineWidth = 0;      // Current line width
        short bufferPos = 1;     // Current buffer position
        short lastSpacePos = 0;    // Position of last space
        short wordWidth = 0;     // Width of current word
        // Breaks happen only at spaces. A word wider than maxWidth with no space before it on the
        // line stays on one over-long line.
        int canBreak = 0;        // Whether a break opportunity exists

        // Process each character
        for (int i = 0; i < length; i++) {
            int ch = text[i] & 0xff;
            
            // Handle spaces
            if (ch == ' ') {
                lineWidth += (glyphWidth[0] & 0xff) + glyphXOffset[0];
                lastSpacePos = (short)i;
                wordWidth = 0;
                canBreak = 1;
                
                // Check if line is too long
                if (lineWidth > maxWidth) {
                    canBreak = 0;
                    // Remove trailing spaces from the line width
                    int end = lastSpacePos;
                    while (end >= 0 && (text[end] & 0xff) == ' ') {
                        end--;
                        lineWidth -= (glyphWidth[0] & 0xff) + glyphXOffset[0];
                    }
                    
                    // Find next non-space character
                    int start = lastSpacePos;
                    while (start < length && (text[start] & 0xff) == ' ') {
                        start++;
                    }
                    
                    // Resumes at the first non-space, which becomes the next line's start.
                    i = start - 1;
                    lastSpacePos = (short)i;
                    
                    // Store line info
                    wrapBuffer[bufferPos++] = (short)(i + 1);
                    wrapBuffer[bufferPos++] = (short)lineWidth;
                    lineWidth = 0;
                }
                continue;
            }
            // Handle newlines
            else if (ch == '\n') {
                // The end is the newline's own index, so the next line's range starts at the
                // newline. drawWrapped skips it there.
                wrapBuffer[bufferPos++] = (short)i;
                wrapBuffer[bufferPos++] = (short)lineWidth;
                lineWidth = wordWidth = 0;
                canBreak = 0;
                continue;
            }
            // Handle special characters
            else if (ch < ' ') {
                // Byte 1 takes one operand byte (a page in drawBytes) and has no width. Other
                // control bytes also have no width.
                if (ch == 1) {
                    i++;
                    continue;
                }
                if (ch != 2) {
                    continue;
                }
                // Byte 2 takes its next byte as a direct entry index in line 0, bypassing charMap.
                // It must not be the last byte.
                i++;
                ch = text[i] & 0xff;
            }
            else {
                // Map character to glyph
                ch = charMap[ch] & 0xff;
            }

            // Clamp to valid glyph entries
            if (ch >= getLineGlyphCount(0)) {
                // Line 0 is the character table, so entries past its count fall back to entry 0.
                ch = 0;
            }
            // glyphIndex[ch] is used directly. This matches drawGlyph(0, ch, ...) only while line
            // 0 starts at entry 0.
            int glyphIdx = glyphIndex[ch] & 0xff;
            if (glyphIdx >= glyphCount) {
                glyphIdx = ch = 0;
            }
            
            // Calculate character width
            int charWidth = (glyphWidth[glyphIdx] & 0xff) + glyphXOffset[ch] + glyphXOffset[0];
            wordWidth += charWidth;
            lineWidth += charWidth;
            
            // Check if line needs wrapping
            if (lineWidth > maxWidth && canBreak != 0) {
                canBreak = 0;
                // Remove trailing spaces from the line width
                int end = lastSpacePos;
                while (end >= 0 && (text[end] & 0xff) == ' ') {
                    end--;
                    lineWidth -= (glyphWidth[0] & 0xff) + glyphXOffset[0];
                }
                
                // Store line info
                wrapBuffer[bufferPos++] = (short)(lastSpacePos + 1);
                wrapBuffer[bufferPos++] = (short)(lineWidth - wordWidth);
                lineWidth = 0;
                // The loop resumes just after the last space, so the wrapped word is measured
                // again on the new line.
                i = lastSpacePos;
            }
        }
        
        // Store final line
        if (lineWidth != 0) {
            // A text ending in a newline, or with no width at all, adds no final pair. Empty text
            // yields a count of 0.
            wrapBuffer[bufferPos++] = (short)length;
            wrapBuffer[bufferPos++] = (short)lineWidth;
        }
        
        // Store buffer size
        wrapBuffer[0] = (short)(bufferPos >> 1);
        // (1 + 2n) >> 1 = n lines, since each line added two slots after the count slot.
        return wrapBuffer;
    }

    // Draw wrapped text with alignment
    public final void drawWrapped(byte[] buffer, short[] wrapData, int x, int y, int start, int lineCount, int alignment) {
        int startX = x;  // Store original X position
        // Get number of lines
        int numLines = wrapData[0];
        int lineHeight = glyphHeight[0] & 0xFF;  // Get base line height

        // If -1 lines, use all lines
        if (lineCount == -1) {
            // numLines + 1 is above any possible count, so all lines are drawn.
            lineCount = numLines + 1;
        }

        // Calculate total line height with spacing
        int totalLineHeight = lineSpacing + lineHeight;

        // Adjust starting Y position based on alignment
        if ((alignment & 32) != 0) {
            // Bottom alignment
            y -= totalLineHeight * (numLines - 1);
        } else if ((alignment & 2) != 0) {
            // Middle alignment
            y -= (totalLineHeight * (numLines - 1)) >> 1;
        }

        // Store current page
        savedPage = currentPage;
        // Byte 1 with operand 0xff in the text returns to this page. The page is restored again
        // after the last line.
        int drawnLines = 0;  // Lines drawn so far

        // Process each line
        for (int i = start; i < numLines; i++) {
            // Stop after the requested number of lines
            if (drawnLines > lineCount - 1) {
                break;
            }

            // Calculate line text range
            int lineStart = i > 0 ? wrapData[2 * (i - 1) + 1] : 0;
            // Line i runs from the previous line's end to its own end.
            wrapStart = lineStart;
            // Setting the static range makes drawBytes and measureText see only this line until it
            // is reset to -1.
            wrapEnd = wrapData[2 * i + 1];

            // Skip newline if present
            if (wrapStart < buffer.length && buffer[wrapStart] == '\n') {
                wrapStart++;
            }

            // Calculate line X position based on alignment
            int lineX = startX;
            // With height 10 and spacing 2, line 3 is drawn 24 below the first; bottom alignment
            // of 3 lines moves y up by 24 and middle by 12.
            int lineYPos = y + drawnLines * totalLineHeight;

            // Apply alignment if needed
            if ((alignment & 43) != 0) {
                // Alignment bits are the Graphics anchors: HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM
                // 32; 43 is any of them.
                if ((alignment & 8) != 0) {
                    // Right alignment
                    lineX -= wrapData[2 * (i + 1)];
                } else if ((alignment & 1) != 0) {
                    // Center alignment
                    lineX -= wrapData[2 * (i + 1)] >> 1;
                }
                // Per-line vertical adjustment uses glyph 1's height, so the font needs at least
                // two glyphs.
                if ((alignment & 32) != 0) {
                    // Bottom alignment
                    lineYPos -= glyphHeight[1] & 0xFF;
                } else if ((alignment & 2) != 0) {
                    // Middle alignment
                    lineYPos -= (glyphHeight[1] & 0xFF) >> 1;
                }
            }

            // Draw the line
            restorePage = false;
            // Clearing restorePage stops drawBytes from restoring the page, so page switches carry
            // over to later lines. Anchor 0 skips measuring because the width comes from wrapData.
            drawBytes(buffer, lineX, lineYPos, 0);
            drawnLines++;
        }

        // Reset wrap positions and restore page
        wrapStart = wrapEnd = -1;
        // Resetting to -1 lets later drawString calls use the whole text again.
        currentPage = savedPage;
    }

    public static int maxLineWidth;
    public static int totalHeight;

    /**
     * Measures text dimensions
     * @param text Text to measure
     */
    public final void measureText(byte[] text)
    {
        maxLineWidth = 0;
        // Starts at one line height; each newline adds spacing plus height. "ab\ncd" with height
        // 10 and spacing 2 gives 22.
        totalHeight = glyphHeight[0] & 0xff;
        int lineWidth = 0;

        // Get text range
        int start = wrapStart >= 0 ? wrapStart : 0;
        // Honours the range set by drawWrapped, like drawBytes.
        int end = wrapEnd >= 0 ? wrapEnd : text.length;

        for (int i = start; i < end; i++)
        {
            int ch = text[i] & 0xff;
            int charWidth, glyphIdx;

            // Handle regular characters
            if (ch > ' ')
            {
                int mapped = charMap[ch] & 0xff;
                glyphIdx = glyphIndex[mapped] & 0xff;
                charWidth = (glyphWidth[glyphIdx] & 0xff) + glyphXOffset[mapped];
                lineWidth += charWidth + glyphXOffset[0];
            }
            // Handle spaces
            else if (ch == ' ')
            {
                glyphIdx = glyphWidth[0] & 0xff;
                lineWidth += glyphIdx + glyphXOffset[0];
            }
            // Handle newlines
            else if (ch == '\n')
            {
                if (lineWidth > maxLineWidth)
                {
                    maxLineWidth = lineWidth;
                }
                totalHeight += lineSpacing + (glyphHeight[0] & 0xff);
                lineWidth = 0;
            }
            // Handle escape sequences
            else if (ch < ' ')
            {
                // The page operand has no width.
                if (ch == 0x01)
                {
                    i++;
                }
                else if (ch == 0x02)
                {
                    i++;
                    ch = text[i] & 0xff;
                    int mapped = ch;
                    glyphIdx = glyphIndex[mapped] & 0xff;
                    charWidth = (glyphWidth[glyphIdx] & 0xff) + glyphXOffset[mapped];
                    lineWidth += charWidth + glyphXOffset[0];
                }
            }
        }

        if (lineWidth > maxLineWidth)
        {
            maxLineWidth = lineWidth;
        }

        // Adjust width if we have content
        if (maxLineWidth > 0)
        {
            // Drops the tracking after the last character. Widths 5 and 5 with tracking 1 give 6 +
            // 6 = 12, reported as 11.
            maxLineWidth -= glyphXOffset[0];
        }
    }

    /**
     * Prepares text for drawing with alignment
     * @param s Text to draw
     * @param x X position
     * @param y Y position
     * @param anchor Alignment flags
     */
    private void drawText(String s, int x, int y, int anchor)
    {
        // getBytes uses the platform default encoding. Any character that becomes several bytes is
        // drawn as several entries.
        drawBytes(s.getBytes(), x, y, anchor);
    }

    /**
     * Draws text bytes with alignment and formatting
     * @param text Text to draw
     * @param x X position
     * @param y Y position
     * @param anchor Alignment flags
     */
    private void drawBytes(byte[] text, int x, int y, int anchor)
    {

        // Remember whether this call saves and restores the page
        boolean restoreOnExit = restorePage;
        // restoreOnExit decides whether this call restores currentPage at the end, keeping 0x01
        // switches inside one string. The field is left true for later calls.
        restorePage = true;

        // Adjust Y for base offset
        int currentY = y - glyphYOffset[0];

        // Handle alignment if requested
        if ((anchor & 43) != 0)
        {
            // Measuring sets the static maxLineWidth and totalHeight, which are read just below.
            measureText(text);

            // Horizontal alignment
            if ((anchor & 8) != 0)
            {
                x -= maxLineWidth;  // Right align
            }
            else if ((anchor & 1) != 0)
            {
                x -= maxLineWidth >> 1;  // Center align
            }

            // Vertical alignment
            if ((anchor & 32) != 0)
            {
                currentY -= totalHeight;  // Bottom align
            }
            else if ((anchor & 2) != 0)
            {
                currentY -= totalHeight >> 1;  // Middle align
            }
        }

        // Newlines return to this x, so every line shares the aligned left edge.
        int currentX = x;

        // Save page if the flag was set
        if (restoreOnExit)
        {
            savedPage = currentPage;
        }

        // Get text range
        int start = wrapStart >= 0 ? wrapStart : 0;
        int end = wrapEnd >= 0 ? wrapEnd : text.length;

        // Process each character
        for (int i = start; i < end; i++)
        {
            int ch = text[i] & 0xff;
            int charWidth;

            // Handle regular characters
            if (ch > ' ')
            {
                int glyphIdx = charMap[ch] & 0xff;
                int index = glyphIndex[glyphIdx] & 0xff;
                // Entry glyphIdx of line 0 is drawn, so composite entries expand here too.
                drawGlyph(0, glyphIdx, currentX, currentY, 0);
                charWidth = (glyphWidth[index] & 0xff) + glyphXOffset[glyphIdx];
                currentX += charWidth + glyphXOffset[0];
            }
            // Handle spaces
            else if (ch == ' ')
            {
                charWidth = glyphWidth[0] & 0xff;
                currentX += charWidth + glyphXOffset[0];
            }
            // Handle newlines
            else if (ch == '\n')
            {
                currentX = x;
                currentY += lineSpacing + (glyphHeight[0] & 0xff);
            }
            // Handle escape sequences
            else if (ch == 0x01)
            {
                i++;
                int page = text[i] & 0xff;
                // Operand 0xff returns to savedPage. Pages at or above pageCount are ignored.
                if (page == 0xff)
                {
                    currentPage = savedPage;
                }
                else
                {
                    if (page < pageCount)
                    {
                        currentPage = page;
                    }
                }
            }
            else if (ch == 0x02)
            {
                // 0x01 and 0x02 must be followed by their operand; as the last byte of the array,
                // reading it throws.
                i++;
                ch = text[i] & 0xff;
                int glyphIdx = ch;
                int index = glyphIndex[glyphIdx] & 0xff;
                drawGlyph(0, glyphIdx, currentX, currentY, 0);
                charWidth = (glyphWidth[index] & 0xff) + glyphXOffset[glyphIdx];
                currentX += charWidth + glyphXOffset[0];
            }
        }

        // Restore page if it was saved
        if (restoreOnExit)
        {
            currentPage = savedPage;
        }
    }

    /**
     * Sets the current page
     * @param page Page index to set
     */
    public final void setPage(int page)
    {
        // Indices at or above pageCount leave the page unchanged.
        if (page < pageCount)
        {
            currentPage = page;
        }
    }

    public int paletteSize; // Size of color palette
}

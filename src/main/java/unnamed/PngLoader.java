/*
 * Rebuilds images and sprites from a packed resource stream, tracks keypad state as bit masks, and
 * measures and draws text with sprite fonts and inline '#' tags. getInstance creates one shared
 * object, which reads its key codes from the host GameScreen's canvas. Loading is two-phase:
 * loadResource opens a resource and reads its chunk table, then each loadNextChunk call consumes
 * one chunk until it returns true. Image chunks become PNG byte arrays assembled with copyBytes,
 * writeInt and crc32, and flipScanlines with adler32 builds a mirrored copy. frameParams,
 * frameSprites and frameTotal carry state from readFrameParams into the next Sprite.init call, so
 * those two calls must stay paired.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class PngLoader {

    /**
     * Shared GameScreen that supplies the canvas, resource tables, sprites, fonts, text tables and
     * frameBytes used throughout.
     */
    private GameScreen host;
    public Random random = new Random();
    /**
     * CRC lookup table, built on the first crc32 call and reused afterwards.
     */
    private int[] crcTable;

    // Building blocks used to rebuild PNG files from the packed resource chunks.
    public static final byte[] pngSignature = new byte[]{
        -119, 80, 78, 71, 13, 10, 26, 10
    };
    /**
     * Appended unchanged as the last chunk of every rebuilt PNG; flipScanlines uses its length to
     * find the two checksums that sit before it.
     */
    public static final byte[] iendChunk = new byte[]{
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };
    /**
     * The IHDR CRC covers these type bytes plus the 13 header data bytes that follow them.
     */
    public static final byte[] ihdrType = new byte[]{
        73, 72, 68, 82
    };
    public static final byte[] plteType = new byte[]{
        80, 76, 84, 69
    };
    public static final byte[] idatType = new byte[]{
        73, 68, 65, 84
    };
    public static final byte[] trnsType = new byte[]{
        116, 82, 78, 83
    };
    /**
     * Written right after the one-byte bit depth, so width (4) + height (4) + depth (1) + these 4
     * bytes make up the 13 bytes of IHDR data.
     */
    public static final byte[] frameHeader = new byte[]{
        3, 0, 0, 0
    };

    /**
     * One row per chunk of the current resource: [0] is the chunk type switched on in
     * loadNextChunk, [1] is its byte length.
     */
    private int[][] chunkTable;
    private String resourceName;
    public int chunkCount;
    public int chunkIndex;
    /**
     * Next free slot in host.frameBytes for type-2 chunks; loadResource does not reset it, so it
     * keeps counting across resources.
     */
    public int dataIndex = 0;
    public int chunkStart = 0;
    private DataInputStream resourceStream;
    /**
     * Incremented once per processed chunk and never reset in this class.
     */
    public int chunksRead;
    /**
     * Scratch results of readFrameParams, handed to the next Sprite.init and cleared once an image
     * chunk is done.
     */
    private int[][] frameParams;
    private Sprite[] frameSprites;
    private int frameTotal;
    /**
     * Key bit masks in the keyToMask encoding; updateKeys folds pressedBits and previousBits into
     * heldKeys and copies the result to keyStateSnapshot.
     */
    public int pressedBits;
    public int previousBits;
    public int heldKeys;
    public int keyStateSnapshot;
    public int pendingKeys;
    public int currentKey;
    public int repeatFrames;
    public int lastKey;
    public int changedBits;
    public int keyCodeUp;
    public int keyCodeDown;
    public int keyCodeLeft;
    public int keyCodeRight;
    public int keyCodeFire;
    /**
     * Both soft-key pairs use the same codes, so keyToMask maps either soft key to the same mask.
     */
    public int softLeftCode = -6;
    public int softLeftAltCode = -7;
    public int softRightCode = -6;
    public int softRightAltCode = -7;
    public int flags = 0;
    public String statusText = "";
    public int lastKeyCode = -1;
    public int lastCharCode = -1;
    private StringBuffer lineBuffer;
    private StringBuffer wordBuffer;
    private StringBuffer scratchBuffer;
    private StringBuffer[] textLines;
    private int[] textIndices;
    private int textCursor;
    private int resourceIndex;
    private static PngLoader instance;
    public boolean keysActive;

    /**
     * Caches the canvas key codes for the directions and fire, so keyToMask compares against the
     * device's own codes; GameScreen.getInstance must already have a usable canvas.
     */
    private PngLoader() {
        lineBuffer = new StringBuffer(40);
        wordBuffer = new StringBuffer(40);
        scratchBuffer = new StringBuffer(40);
        textLines = new StringBuffer[30];
        textIndices = new int[30];
        textCursor = 0;
        host = GameScreen.getInstance();
        keyCodeUp = host.canvas.getKeyCode(Canvas.UP);
        keyCodeDown = host.canvas.getKeyCode(Canvas.DOWN);
        keyCodeLeft = host.canvas.getKeyCode(Canvas.LEFT);
        keyCodeRight = host.canvas.getKeyCode(Canvas.RIGHT);
        keyCodeFire = host.canvas.getKeyCode(Canvas.FIRE);
        GameScreen screen = host;
    }

    /**
     * The first call constructs the object, so it must come after the GameScreen canvas exists.
     */
    public static PngLoader getInstance() {
        if (instance == null) {
            instance = new PngLoader();
        }
        return instance;
    }

    /**
     * Bits in previousBits that are not pressed again are cleared. For example, pressedBits 0 and
     * previousBits 1 give changedBits 0: bit 1 is removed from heldKeys and previousBits becomes
     * 0. Bits present in both stay held and carry over in previousBits. For example, pressedBits 1
     * and previousBits 1 leave bit 1 in heldKeys and in previousBits.
     */
    public void updateKeys() {
        changedBits = pressedBits & previousBits;
        heldKeys |= pressedBits;
        heldKeys &= ~previousBits;
        heldKeys |= changedBits;
        pressedBits = 0;
        previousBits = changedBits;
        // Repeat handling: a new currentKey drops the old key's bit and restarts the counter. On
        // the next call (repeatFrames 1) the new key's bit is cleared, so a single press is seen
        // for one call only. On the eighth call counting the change, the bit is set again. Masks
        // 65536 (fire), 32 ('1') and 128 ('3') are excluded from that re-set.
        if (keysActive) {
            if (lastKey != currentKey) {
                heldKeys &= ~lastKey;
                repeatFrames = 0;
                lastKey = currentKey;
            }
            if (repeatFrames == 1) {
                heldKeys &= ~lastKey;
            }
            repeatFrames++;
            GameScreen screen = host;
            GameScreen owner = host;
            if (repeatFrames == 8 && lastKey != 65536 && lastKey != 32 && lastKey != 128) {
                heldKeys |= lastKey;
            }
        } else {
            // Clearing lastKey means that when keys become active again, any nonzero currentKey
            // counts as a change and restarts the repeat counter.
            lastKey = 0;
        }
        keyStateSnapshot = heldKeys;
    }

    /**
     * Returns one bit per key, or 0 for an unknown code: directions 1, 2, 4 and 8; digits '0'..'9'
     * are 16 to 8192; '*' is 16384, '#' is 32768 and fire is 65536; the soft keys are 131072 and
     * 262144. The canvas-derived codes are checked first, so they win over a digit or symbol code
     * with the same value.
     */
    public int keyToMask(int keyCode) {
        if (keyCode == keyCodeUp) {
            return 1;
        }
        if (keyCode == keyCodeDown) {
            return 2;
        }
        if (keyCode == keyCodeLeft) {
            return 4;
        }
        if (keyCode == keyCodeRight) {
            return 8;
        }
        if (keyCode == keyCodeFire) {
            return 65536;
        }
        if (keyCode == softLeftCode || keyCode == softRightCode) {
            return 131072;
        }
        if (keyCode == softLeftAltCode || keyCode == softRightAltCode) {
            return 262144;
        }
        
        switch (keyCode) {
            case 48: // '0':
                return 16;

            case 49: // '1':
                return 32;

            case 50: // '2':
                return 64;

            case 51: // '3':
                return 128;

            case 52: // '4':
                return 256;

            case 53: // '5':
                return 512;

            case 54: // '6':
                return 1024;

            case 55: // '7':
                return 2048;

            case 56: // '8':
                return 4096;

            case 57: // '9':
                return 8192;

            case 42: // '*':
                return 16384;

            case 35: // '#':
                return 32768;
        }
        return 0;
    }

    /**
     * Works only when the resource's enabled flag is 1; a null path clears the flag instead. Type
     * 0 opens the named class resource and reads its chunk table. Any other type makes one
     * synthetic chunk of that type with length 0 and reads no table. Any failure sets host.loadOk
     * to false.
     */
    public void loadResource(int index) {
        resourceIndex = index;
        if (host.resourcePaths[resourceIndex] == null) {
            host.enabledFlags[resourceIndex] = 0;
            return;
        }
        String name = host.resourcePaths[resourceIndex];
        int type = host.resourceTypes[resourceIndex];
        if (host.enabledFlags[resourceIndex] != 1) {
            GameScreen screen = host;
            return;
        }
        resourceName = name;
        chunkIndex = 0;
        chunkStart = 0;
        Object released = null;
        // Runs a collection before the table and the chunk buffers are allocated.
        System.gc();
        GameScreen screen = host;
        try {
            Object cleared = null;
            GameScreen owner = host;
            if (type == 0) {
                GameScreen current = host;
                InputStream inputstream = PngLoader.class.getResourceAsStream(name);
                if (inputstream == null) {
                    // A missing resource is turned into an exception so it reaches the catch below
                    // that clears loadOk.
                    throw new IOException();
                }
                resourceStream = new DataInputStream(inputstream);
                // Each table entry is a one-byte type plus a four-byte length, so the leading byte
                // count divided by 5 gives the entry count; for example 15 gives 3 chunks.
                chunkCount = resourceStream.readInt() / 5;
                chunkTable = new int[chunkCount][2];
                for (int j = 0; j < chunkCount; j++) {
                    chunkTable[j][0] = resourceStream.readByte();
                    chunkTable[j][1] = resourceStream.readInt();
                }
            } else {
                chunkCount = 1;
                chunkTable = new int[chunkCount][2];
                chunkTable[0][0] = type;
                chunkTable[0][1] = 0;
                GameScreen current = host;
            }
        } catch (Exception exception) {
            GameScreen owner = host;
            GameScreen current = host;
            host.loadOk = false;
        }
    }

    /**
     * Processes the chunk at chunkIndex. It returns true when the resource is disabled or the last
     * chunk has been consumed, and false when more chunks remain. An exception is swallowed and
     * yields false without advancing chunkIndex.
     */
    public boolean loadNextChunk() {
        if (host.enabledFlags[resourceIndex] == 0) {
            return true;
        }
        try {
            GameScreen screen = host;
            switch (chunkTable[chunkIndex][0]) {
                // Skips one leading byte and keeps the remaining length - 1 bytes. Slots 0 and 1
                // of frameBytes are later copied into images whose flags include 0x20.
                case 2: { // '\002'
                    resourceStream.readUnsignedByte();
                    byte chunkData[] = new byte[chunkTable[chunkIndex][1] - 1];
                    resourceStream.readFully(chunkData);
                    host.frameBytes[dataIndex] = chunkData;
                    dataIndex++;
                    break;
                }

                // The cache is sized by the chunk count on first use, and each raw chunk is stored
                // under its chunk index.
                case 3: { // '\003'
                    if (host.resourceCache == null) {
                        host.resourceCache = new ResourceCache(chunkCount);
                    }
                    byte cacheData[] = new byte[chunkTable[chunkIndex][1]];
                    resourceStream.readFully(cacheData);
                    GameScreen owner = host;
                    host.resourceCache.store(chunkIndex, cacheData);
                    break;
                }

                // Two skipped bytes and a 16-bit line count form 4 header bytes; the rest is text
                // split on byte 13 into StringBuffers in textTable[0]. For example, the bytes
                // "AB", 13, "C" give lines "AB" and "C". Each byte is cast straight to char.
                case 4: { // '\004'
                    byte textData[] = new byte[chunkTable[chunkIndex][1] - 4];
                    resourceStream.readUnsignedByte();
                    resourceStream.readUnsignedByte();
                    int table = 0;
                    int lineCount = resourceStream.readUnsignedShort();
                    GameScreen owner = host;
                    host.textTable[table] = new StringBuffer[lineCount + 1];
                    resourceStream.readFully(textData);
                    int line = 0;
                    host.textTable[table][line] = new StringBuffer();
                    for (int pos = 0; pos < textData.length; pos++) {
                        if (textData[pos] == 13) {
                            host.textTable[table][++line] = new StringBuffer();
                            GameScreen current = host;
                        } else {
                            host.textTable[table][line].append((char) textData[pos]);
                        }
                    }

                    break;
                }

                // Image chunk: a size header describes one grid sheet (layout 0) or a list of
                // sprites cut from one sheet, followed by the image payload.
                case 1: { // '\001'
                    int index = 0;
                    Object released = null;
                    frameParams = (int[][]) null;
                    Image images[] = new Image[2];
                    int column = 0;
                    int row = 0;
                    int table[][] = (int[][]) null;
                    // The leading short plus its own 2 bytes is the header size, so the remainder
                    // is image payload; for example, length 500 with short 20 leaves 478 bytes.
                    int dataLength = chunkTable[chunkIndex][1] - (resourceStream.readShort() + 2);
                    int layout = resourceStream.readUnsignedByte();
                    int spriteId = resourceStream.readUnsignedByte();
                    short imageWidth = resourceStream.readShort();
                    short imageHeight = resourceStream.readShort();
                    frameSprites = null;
                    int shared = 0;
                    int sharedArg = 255;
                    int sharedIds[] = null;
                    int imageFlags;
                    int bitDepth;
                    short paletteLength;
                    int mirrored;
                    // Grid layout: cells are equal slices of the image. For example, a 64x32 image
                    // with 4 columns and 2 rows gives 16x16 cells, and frame 5 starts at x 16, y
                    // 16. A mirrored sheet keeps only one row of frames.
                    if (layout == 0) {
                        int columns = resourceStream.readUnsignedByte();
                        int rows = resourceStream.readUnsignedByte();
                        imageFlags = resourceStream.readUnsignedByte();
                        bitDepth = resourceStream.readUnsignedByte();
                        paletteLength = resourceStream.readShort();
                        int frameFlags = resourceStream.readUnsignedByte();
                        // Mirrored when flag 0x40 or flag 2 is set.
                        mirrored = (imageFlags & 0x40) != 64 && (imageFlags & 2) != 2 ? 0 : 1;
                        int frameCount = mirrored != 0 ? columns : columns * rows;
                        int cellWidth = imageWidth / columns;
                        int cellHeight = imageHeight / rows;
                        int frames[][] = new int[frameCount][8];
                        for (int frame = 0; frame < frameCount; frame++) {
                            frames[frame][0] = (frame % columns) * cellWidth;
                            // Mirror x counts columns from the right: frame 0 of 4 columns with
                            // width 16 gives 48.
                            frames[frame][1] = (columns - 1 - frame) * cellWidth;
                            frames[frame][2] = (frame / columns) * cellHeight;
                            frames[frame][3] = 0;
                            frames[frame][4] = 0;
                            frames[frame][5] = 0;
                            frames[frame][6] = cellWidth;
                            frames[frame][7] = cellHeight;
                        }

                        // The sprite is stored before readFrameParams, which reads more header
                        // bytes and must run before the optional sharing byte, in stream order.
                        host.sprites[spriteId] = new Sprite(images, cellWidth, cellHeight);
                        int frameIds[] = readFrameParams(frameFlags, frameCount, host.sprites, spriteId, host.sprites[spriteId]);
                        if ((frameFlags & 4) == 4) {
                            shared = 1;
                            sharedArg = resourceStream.readUnsignedByte();
                            sharedIds = new int[1];
                            sharedIds[0] = spriteId;
                        }
                        host.sprites[spriteId].init(frameIds, frameTotal, frames, frameSprites, frameParams);
                    } else {
                        // List layout: each sprite has its own size and explicit frame rectangles,
                        // and frames[k][3] is a left offset inside the sprite.
                        int firstId = spriteId;
                        imageFlags = resourceStream.readUnsignedByte();
                        bitDepth = resourceStream.readUnsignedByte();
                        paletteLength = resourceStream.readShort();
                        mirrored = (imageFlags & 0x40) != 64 && (imageFlags & 2) != 2 ? 0 : 1;
                        int spriteCount = resourceStream.readUnsignedByte();
                        // -1 marks sprites that do not share frame data, so the sharing pass below
                        // skips them.
                        sharedIds = new int[spriteCount];
                        for (int s = 0; s < sharedIds.length; s++) {
                            sharedIds[s] = -1;
                        }

                        for (int s = 0; s < spriteCount; s++) {
                            int id = resourceStream.readUnsignedByte();
                            short spriteWidth = resourceStream.readShort();
                            short spriteHeight = resourceStream.readShort();
                            int frameCount = resourceStream.readUnsignedByte();
                            int frames[][] = new int[frameCount][8];
                            for (int frame = 0; frame < frameCount; frame++) {
                                frames[frame][0] = resourceStream.readShort();
                                frames[frame][2] = resourceStream.readShort();
                                frames[frame][3] = resourceStream.readUnsignedByte();
                                for (int k = 5; k < 8; k++) {
                                    frames[frame][k] = resourceStream.readUnsignedByte();
                                }

                                // Slot [4] is the right-side padding and slot [1] the x of the
                                // frame in the mirrored sheet. For example, imageWidth 100, x 10,
                                // width 20, left offset 2 and spriteWidth 30 give [4] = 8 and [1]
                                // = 60. Slot [6] is read in the loop above before these are
                                // computed.
                                frames[frame][1] = imageWidth - (frames[frame][0] + frames[frame][6]) - frames[frame][3] - (spriteWidth - (frames[frame][6] + frames[frame][3]));
                                frames[frame][4] = spriteWidth - (frames[frame][6] + frames[frame][3]);
                            }

                            Sprite sprite = new Sprite(images, spriteWidth, spriteHeight);
                            int frameFlags = resourceStream.readUnsignedByte();
                            int frameIds[] = readFrameParams(frameFlags, frameCount, host.sprites, id, sprite);
                            if ((frameFlags & 4) == 4) {
                                shared = 1;
                                sharedArg = resourceStream.readUnsignedByte();
                                sharedIds[s] = id;
                            }
                            sprite.init(frameIds, frameTotal, frames, frameSprites, frameParams);
                            host.sprites[id] = sprite;
                        }

                    }
                    byte data[];
                    // Without flag 4 the payload is raw image data wrapped here into a PNG; with
                    // flag 4 it is a complete image file used as is.
                    if ((imageFlags & 4) != 4) {
                        // Rebuild a PNG: signature, IHDR, palette chunks, IDAT and IEND.
                        data = new byte[pngSignature.length + 4 + ihdrType.length + 13 + 4 + ((imageFlags & 0x20) == 32 ? host.frameBytes[0].length + host.frameBytes[1].length : 0) + 12 + dataLength + iendChunk.length];
                        int pos = copyBytes(pngSignature, data, 0, 0, pngSignature.length);
                        pos = writeInt(data, pos, 13L, 4);
                        pos = copyBytes(ihdrType, data, 0, pos, ihdrType.length);
                        pos = writeInt(data, pos, imageWidth, 4);
                        pos = writeInt(data, pos, imageHeight, 4);
                        pos = writeInt(data, pos, bitDepth, 1);
                        pos = copyBytes(frameHeader, data, 0, pos, frameHeader.length);
                        // The CRC starts after the signature and length field and spans the type
                        // plus the 13 data bytes.
                        pos = writeInt(data, pos, crc32(data, pngSignature.length + 4, ihdrType.length + 13), 4);
                        if ((imageFlags & 0x20) == 32) {
                            pos = copyBytes(host.frameBytes[0], data, 0, pos, host.frameBytes[0].length);
                            pos = copyBytes(host.frameBytes[1], data, 0, pos, host.frameBytes[1].length);
                        } else {
                            // Without flag 0x20, the first paletteLength payload bytes are copied
                            // verbatim between IHDR and IDAT.
                            resourceStream.readFully(data, pos, paletteLength);
                            pos += paletteLength;
                        }
                        int idatStart = pos;
                        int idatLength = (imageFlags & 0x20) == 32 ? dataLength : dataLength - paletteLength;
                        // The payload is read straight into place, leaving 8 bytes for the length
                        // and type that are written afterwards, because the CRC needs both.
                        resourceStream.readFully(data, idatStart + 4 + 4, idatLength);
                        pos = writeInt(data, pos, idatLength, 4);
                        // Writes the IDAT type, skips past the payload already in place, and
                        // writes the CRC over type plus payload; pos ends where IEND goes.
                        pos = writeInt(data, copyBytes(idatType, data, 0, pos, ihdrType.length) + idatLength, crc32(data, idatStart + 4, idatLength + 4), 4);
                        System.arraycopy(iendChunk, 0, data, pos, iendChunk.length);
                        // A flipped copy is built only when the sheet is mirrored without flag 2;
                        // with flag 2 both image slots share one image (below).
                        if (mirrored != 0 && (imageFlags & 2) != 2) {
                            byte flipped[] = flipScanlines(data, idatStart, imageWidth, imageHeight);
                            GameScreen owner = host;
                            images[1] = Image.createImage(flipped, 0, flipped.length);
                        }
                    } else {
                        data = new byte[dataLength];
                        resourceStream.readFully(data, 0, dataLength);
                    }
                    GameScreen owner = host;
                    images[0] = Image.createImage(data, 0, data.length);
                    if ((imageFlags & 2) == 2) {
                        images[1] = images[0];
                    }
                    GameScreen current = host;
                    Object releasedImage = null;
                    frameParams = (int[][]) null;
                    int frames[][] = (int[][]) null;
                    Object releasedSprite = null;
                    int source = -1;
                    // The first sprite with a valid id loads its frames with sharedArg; every
                    // later one takes that sprite's frameWidth, pixels and loaded state, so they
                    // refer to the same pixels object.
                    if (shared != 0) {
                        for (int s = 0; s < sharedIds.length; s++) {
                            if (source == -1 && sharedIds[s] != -1) {
                                host.sprites[sharedIds[s]].loadFrames(sharedArg);
                                source = s;
                            } else if (source != -1 && sharedIds[s] != -1) {
                                host.sprites[sharedIds[s]].frameWidth = host.sprites[sharedIds[source]].frameWidth;
                                host.sprites[sharedIds[s]].pixels = host.sprites[sharedIds[source]].pixels;
                                host.sprites[sharedIds[s]].loaded = true;
                            }
                        }

                    }
                    break;
                }

                default:
                    break;
            }
            Object released = null;
            chunksRead++;
            System.gc();
            // After the last chunk the stream is closed and the enabled flag cleared, so later
            // calls return true at once.
            if (++chunkIndex != chunkCount) {
                return false;
            }
            GameScreen owner = host;
            resourceStream.close();
            host.enabledFlags[resourceIndex] = 0;
            return true;
        } catch (Exception exception) {
            GameScreen screen = host;
            GameScreen owner = host;
        }
        return false;
    }

    /**
     * Works on a copy. It assumes an uncompressed IDAT with one byte per pixel, each row being a
     * filter byte plus width pixel bytes. Each row's pixels are reversed: width 3 moves bytes
     * r+1..r+3 to r+3..r+1. It then rewrites the Adler-32 and the IDAT CRC. On an exception it
     * returns the copy as far as it got, or null if the copy was never allocated.
     */
    public byte[] flipScanlines(byte data[], int idatStart, int width, int height) {
        byte flipped[] = null;
        try {
            // Raw scanlines start after the IDAT length and type, the zlib header and the stored-block header.
            int dataStart = idatStart + 4 + idatType.length + 7;
            flipped = new byte[data.length];
            System.arraycopy(data, 0, flipped, 0, data.length);
            int rowStart = idatStart + 4 + idatType.length + 7;
            for (int row = 0; row < height; row++) {
                int src = rowStart + 1;
                int dst = rowStart + width;
                while (src <= rowStart + width) {
                    flipped[dst] = data[src];
                    src++;
                    dst--;
                }

                rowStart += width + 1;
            }

            // Checksum span: from the first scanline up to the 4-byte Adler value, the 4-byte CRC
            // and IEND that end the data.
            int length = flipped.length - (dataStart + iendChunk.length + 4 + 4);
            int pos = flipped.length - iendChunk.length - 4 - 4;
            pos = writeInt(flipped, pos, adler32(flipped, dataStart, length), 4);
            // The CRC covers the IDAT type and everything after it up to the CRC itself.
            writeInt(flipped, pos, crc32(flipped, idatStart + 4, flipped.length - idatStart - 4 - iendChunk.length - 4), 4);
        } catch (Exception exception) {
            GameScreen screen = host;
        }
        return flipped;
    }

    /**
     * With bit 1 of frameFlags set, it reads an explicit list: an entry count, frameTotal, then
     * per entry an id byte and, if bit 7 of that byte is clear, an options byte. Option 0x10 sets
     * param 2; option 1 adds two signed offsets. Option 0x20 adds a link byte with optional
     * offsets (0x40) and an extra byte (0x80, otherwise -1). Otherwise ids are 0..count-1 with
     * zero offsets.
     */
    public int[] readFrameParams(int frameFlags, int count, Sprite sprites[], int spriteId, Sprite sprite) {
        int ids[] = null;
        try {
            if ((frameFlags & 1) == 1) {
                int frameCount = resourceStream.readUnsignedByte();
                frameTotal = resourceStream.readUnsignedByte();
                ids = new int[frameCount];
                frameParams = new int[frameCount][6];
                frameSprites = new Sprite[frameCount];
                for (int frame = 0; frame < frameCount; frame++) {
                    int id = resourceStream.readUnsignedByte();
                    // The byte is 0..255, so this tests only bit 7; for example 0x85 reads no
                    // options and is stored as 5.
                    if ((id & 0xfffff80) == 0) {
                        int options = resourceStream.readUnsignedByte();
                        if ((options & 0x10) == 16) {
                            frameParams[frame][2] = 1;
                        } else {
                            frameParams[frame][2] = 0;
                        }
                        if ((options & 1) == 1) {
                            frameParams[frame][0] = resourceStream.readByte();
                            frameParams[frame][1] = resourceStream.readByte();
                        } else {
                            frameParams[frame][0] = 0;
                            frameParams[frame][1] = 0;
                        }
                        if ((options & 0x20) == 32) {
                            int link = resourceStream.readUnsignedByte();
                            if ((options & 0x40) == 64) {
                                frameParams[frame][3] = resourceStream.readByte();
                                frameParams[frame][4] = resourceStream.readByte();
                            } else {
                                frameParams[frame][3] = 0;
                                frameParams[frame][4] = 0;
                            }
                            if ((options & 0x80) == 128) {
                                frameParams[frame][5] = resourceStream.readByte();
                            } else {
                                frameParams[frame][5] = -1;
                            }
                            // A link to the sprite's own id uses the object being built, because
                            // list-layout sprites enter host.sprites only after init.
                            if ((link & 0x7f) == spriteId) {
                                frameSprites[frame] = sprite;
                            } else {
                                frameSprites[frame] = sprites[link & 0x7f];
                            }
                        }
                    }
                    ids[frame] = id & 0xf000007f;
                }

            } else {
                ids = new int[count];
                frameParams = new int[count][2];
                frameSprites = new Sprite[count];
                frameTotal = count;
                for (int frame = 0; frame < ids.length; frame++) {
                    ids[frame] = frame;
                    frameParams[frame][0] = 0;
                    frameParams[frame][1] = 0;
                }

            }
        } catch (Exception exception) {
            GameScreen screen = host;
            GameScreen owner = host;
        }
        return ids;
    }

    /**
     * Sets the colour, clips to the region from the origin and fills it.
     */
    public void prepareClip(int width, int height, int color, Painter painter) {
        painter.setColor(color);
        painter.setClip(0, 0, width, height);
        painter.fillArea(0, 0, width, height);
    }

    public int measureText(Sprite sprite, StringBuffer text, int start, boolean fixedWidth, int spacing) {
        int width = 0;
        int maxWidth = 0;
        int origin = start;
        Sprite baseSprite = sprite;
        if (start == -1) {
            start = 0;
        }
        for (int pos = start; pos < text.length(); pos++) {
            char c = text.charAt(pos);
            if (c == '\n') {
                if (origin != -1) {
                    return maxWidth;
                }
            } else if (c == '#') {
                char tag = text.charAt(pos + 1);
                if (tag == 'P') {
                    int id = parseNumber(text, pos + 2, 3);
                    if (host.sprites[id] != null) {
                        width += host.sprites[id].width;
                    }
                } else if (tag == 'O' || tag == 'I') {
                    int entry = parseNumber(text, pos + 2, 3);
                    int value = host.choiceTables[entry][host.choiceTables[entry][0] + 1];
                    int partWidth = 0;
                    if (tag == 'O') {
                        partWidth = measureText(sprite, host.texts[value], 0, fixedWidth, 0);
                    } else {
                        int spriteIndex = value >> 16 & 0xffff;
                        if (host.sprites[spriteIndex] != null) {
                            partWidth = host.sprites[spriteIndex].width;
                        }
                    }
                    width += partWidth;
                } else if (tag == 'R') {
                    int textIndex = parseNumber(text, pos + 2, 3);
                    width += measureText(sprite, host.texts[textIndex], 0, fixedWidth, 0);
                } else if (tag == 'F') {
                    int fontIndex = host.pngLoader.parseNumber(text, pos + 2, 3);
                    if (fontIndex == 999) {
                        sprite = baseSprite;
                    } else {
                        sprite = host.fonts[fontIndex];
                    }
                }
                // Together with the loop increment this skips the whole 12-character tag.
                pos += 11;
            } else {
                if (fixedWidth) {
                    width += sprite.width;
                } else {
                    // In proportional mode the advance is the glyph's value 6 (character code
                    // minus 32), less spacing.
                    width += 0 + sprite.getValue(6, (c & 0xff) - 32);
                }
                if (!fixedWidth) {
                    width -= spacing;
                }
            }
            if (maxWidth < width) {
                maxWidth = width;
            }
        }

        return maxWidth;
    }

    /**
     * Adds one font height for the first character and one per newline, so "ab\ncd" gives two
     * heights, an empty text gives 0, and a leading newline counts once.
     */
    public int measureHeight(Sprite sprite, StringBuffer text) {
        int height = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '\n' || pos == 0) {
                height += sprite.height;
            }
        }

        return height;
    }

    /**
     * Anchor bit 1 centres on the first line's width, bit 4 right-aligns it, and bit 2 centres
     * vertically on the total height. After a newline x returns to startX and, with bit 1, is
     * re-centred on the next line's width. P tags read id, options and frame fields; option 8
     * advances the frame and writes it back into the text, so the next call draws the next frame.
     * Returns the first line's width measured with spacing 0.
     */
    public int drawText(Painter painter, Sprite sprite, int x, int y, StringBuffer text, int style, int reserved, int anchor, int spacing) {
        Sprite font = sprite;
        int startX = x;
        int width = measureText(font, text, 0, false, 0);
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 4) != 0) {
            x -= width;
        }
        if ((anchor & 2) != 0) {
            y -= measureHeight(font, text) >> 1;
        }
        for (int pos = 0; pos < text.length(); pos++) {
            char c = text.charAt(pos);
            if (c == '\n') {
                y += font.height;
                x = startX;
                if ((anchor & 1) != 0) {
                    x -= measureText(font, text, pos + 1, false, spacing) >> 1;
                }
            } else if (c == '#') {
                char tag = text.charAt(pos + 1);
                if (tag == 'P') {
                    int id = parseNumber(text, pos + 2, 3);
                    int options = parseNumber(text, pos + 5, 2);
                    int frame = parseNumber(text, pos + 7, 2);
                    Sprite icon = host.sprites[id];
                    if (icon != null) {
                        if ((options & 8) == 8) {
                            frame = icon.advance(frame, 1);
                            GameScreen screen = host;
                            writeNumber(text, frame, pos + 7, 2, false);
                        }
                        // The icon is centred vertically on the current font's line height.
                        icon.drawAt(painter, x, y - (icon.height - font.height) / 2, frame, 0, style);
                        x += icon.width;
                    }
                } else if (tag == 'R') {
                    // The inserted text is drawn glyph by glyph in the current font, without tag
                    // handling.
                    int textIndex = host.pngLoader.parseNumber(text, pos + 2, 3);
                    StringBuffer inserted = host.texts[textIndex];
                    for (int k = 0; k < inserted.length(); k++) {
                        int glyph = (inserted.charAt(k) & 0xff) - 32;
                        font.drawPart(painter, x - font.getValue(3, glyph), y, glyph, style);
                        int advance = font.getValue(6, glyph);
                        PngLoader loader = host.pngLoader;
                        x += advance + 0 - spacing;
                    }

                } else if (tag == 'F') {
                    int fontIndex = host.pngLoader.parseNumber(text, pos + 2, 3);
                    if (fontIndex == 999) {
                        font = sprite;
                    } else {
                        font = host.fonts[fontIndex];
                    }
                }
                pos += 11;
            } else {
                int glyph = (c & 0xff) - 32;
                font.drawPart(painter, x - font.getValue(3, glyph), y, glyph, style);
                x += font.getValue(6, glyph) + 0 - spacing;
            }
        }

        return width;
    }

    /**
     * Returns a value from 0 to |bound| - 1. Zero returns early to avoid a division by zero. For
     * example, bound 10 and nextInt -27 give -7, returned as 7.
     */
    public int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        bound = random.nextInt() % bound;
        if (bound < 0) {
            return bound * -1;
        }
        return bound;
    }

    /**
     * Standard table-driven CRC-32 as used by PNG, with the reflected polynomial 0xedb88320, a
     * start value of -1 and a final inversion. Masking after the XOR keeps sign-extended bytes
     * correct.
     */
    public int crc32(byte data[], int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < crcTable.length; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }

                crcTable[n] = c;
            }

        }
        int crc = -1;
        for (int pos = offset; pos < offset + length; pos++) {
            crc = crcTable[(crc ^ data[pos]) & 0xff] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Standard Adler-32 as used by zlib: sums start at 1 and 0 and are reduced modulo 65521 after
     * blocks of at most 5552 bytes. For example, the single byte 97 gives 0x00620062.
     */
    public int adler32(byte data[], int offset, int length) {
        long adler = 1L;
        long low = adler & 0xffffL;
        long high = adler >> 16 & 0xffffL;
        while (length > 0) {
            int block = length >= 5552 ? 5552 : length;
            length -= block;
            do {
                if (--block < 0) {
                    break;
                }
                low += data[offset++] & 0xff;
                high += low;
            } while (true);
            low %= 65521L;
            high %= 65521L;
        }

        return (int) (high << 16 | low);
    }

    /**
     * Returns the offset just past the copied bytes, so calls can be chained.
     */
    public int copyBytes(byte source[], byte target[], int sourceOffset, int targetOffset, int length) {
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
        return targetOffset + length;
    }

    /**
     * Keeps only the low 8 bits of each char.
     */
    public byte[] toBytes(String s) {
        byte bytes[] = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) s.charAt(i);
        }

        return bytes;
    }

    /**
     * Casting a byte to char sign-extends it, so bytes 0x80..0xFF become chars 0xFF80..0xFFFF.
     */
    public String bytesToString(byte bytes[]) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            buffer.append((char) bytes[i]);
        }

        return buffer.toString();
    }

    /**
     * Big-endian, with each byte masked after shifting to undo sign extension; for example, {0x01,
     * 0xFF} with size 2 gives 511.
     */
    public int readInt(byte data[], int offset, int size) {
        int value = 0;
        for (int shift = size - 1; shift >= 0; shift--) {
            value |= data[offset++] << shift * 8 & 255 << shift * 8;
        }

        return value;
    }

    /**
     * Writes the low size bytes big-endian and returns the next offset; for example, 13 with size
     * 4 writes 0, 0, 0, 13.
     */
    public int writeInt(byte data[], int offset, long value, int size) {
        for (int shift = size - 1; shift >= 0; shift--) {
            data[offset++] = (byte) (int) (value >>> shift * 8 & 255L);
        }

        return offset;
    }

    /**
     * With digits 0 the width is the digit count (for example 305 gives 3, and 0 gives 1), and the
     * text length is set to it. A fixed width is zero-padded and drops higher digits: 7 in 2
     * digits is "07", and 123 is "23". With resize, the length becomes offset + digits.
     */
    public void writeNumber(StringBuffer text, int value, int offset, int digits, boolean resize) {
        if (text == null) {
            return;
        }
        int divisor = 1;
        GameScreen screen = host;
        if (digits == 0) {
            int scale = 1;
            if (value != 0) {
                for (int n = 0; n < 10; n++) {
                    if (value / scale == 0) {
                        break;
                    }
                    scale *= 10;
                    digits++;
                }

            } else {
                digits = 1;
            }
            if (text.length() != digits) {
                text.setLength(digits);
            }
        } else if (resize && text.length() != offset + digits) {
            text.setLength(offset + digits);
        }
        for (int n = 0; n < digits; n++) {
            text.setCharAt((offset + digits) - n - 1, (char) ((value / divisor) % 10 + 48));
            divisor *= 10;
        }

    }

    /**
     * Reads right to left with a growing place value; for example, "042" with 3 digits gives 42.
     * pos moves only after a digit, so a non-digit stops any further digits from being counted.
     */
    public int parseNumber(StringBuffer text, int offset, int digits) {
        if (text == null) {
            return 0;
        }
        int value = 0;
        int scale = 1;
        int pos = offset + (digits - 1);
        for (int n = 0; n < digits; n++) {
            if (text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                value += (text.charAt(pos--) - 48) * scale;
            }
            scale *= 10;
        }

        return value;
    }
}

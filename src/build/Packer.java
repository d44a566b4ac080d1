// Packer: builds Jumpmania's data files (res*.dat, placeholder PNGs, silent WAVs) from texts.txt and sprites.txt.
// Usage: java src/build/Packer.java <dataDir> <outDir>. Formats: as read by PngLoader.java.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds every output file in memory first and writes each one whole; any input error goes through
 * fail, which ends the process before later files are written.
 */
public class Packer {

    // The files read by ScreenLayout.java:198-207; a file without chunks gets the 9-byte filler.
    static final String[] FILES = {"res0", "res1", "res8", "res9", "res10", "res2", "res3", "res4", "res5", "res6"};

    // Placeholder pictures: width, height, colour; then the names, in the same order.
    static final int[][] PICTURE_SIZES = {{160, 80, 0x203060}, {240, 400, 0x102040}, {120, 60, 0x404040},
            {120, 60, 0x404040}, {50, 50, 0x808080}, {50, 50, 0xFF4040}};
    /**
     * Paired with PICTURE_SIZES by index, so both arrays must keep the same length and order.
     */
    static final String[] PICTURE_NAMES = {"s0.png", "t.png", "wr.png", "wo.png", "bn0.png", "bp0.png"};

    /**
     * Marks a sprite with no fill colour; it cannot collide with a parsed colour because RRGGBB
     * values are 0..0xFFFFFF.
     */
    static final int TRANSPARENT = -1;

    public static void main(String args[]) throws IOException {
        if (args.length != 2) {
            // fail exits the process, so the code below never runs with the wrong number of
            // arguments.
            fail("usage: java src/build/Packer.java <dataDir> <outDir>");
        }
        File dataDir = new File(args[0]);
        File outDir = new File(args[1]);
        outDir.mkdirs();
        // A LinkedHashMap keeps FILES order, so the files are written in that order; every name
        // starts with an empty chunk list so sprites.txt can only name these files.
        Map<String, List<byte[]>> files = new LinkedHashMap<String, List<byte[]>>();
        for (int i = 0; i < FILES.length; i++) {
            files.put(FILES[i], new ArrayList<byte[]>());
        }
        // The text chunk goes into res0 before any sprite chunk, so it is always the first entry
        // in res0's directory.
        files.get("res0").add(textChunk(new File(dataDir, "texts.txt")));
        readSprites(new File(dataDir, "sprites.txt"), files);
        for (Map.Entry<String, List<byte[]>> file : files.entrySet()) {
            List<byte[]> chunks = file.getValue();
            if (chunks.isEmpty()) {
                // A type-3 chunk with no payload; resourceFile turns it into a 4-byte directory
                // size of 5 plus a 5-byte entry, giving a 9-byte file.
                chunks.add(new byte[]{3});
            }
            write(new File(outDir, file.getKey() + ".dat"), resourceFile(chunks));
        }
        for (int i = 0; i < PICTURE_NAMES.length; i++) {
            int size[] = PICTURE_SIZES[i];
            write(new File(outDir, PICTURE_NAMES[i]), pngFile(size[0], size[1], size[2]));
        }
        write(new File(outDir, "sound0.wav"), silentWav());
        write(new File(outDir, "sound1.wav"), silentWav());
    }

    // Type 4 (PngLoader.java, case 4): u8 0, u8 0, u16 lineCount, the entries joined by byte 13.
    static byte[] textChunk(File file) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so the 32..126 check below sees every
        // byte. The line terminators are dropped, so a blank line in the middle fails the prefix
        // check.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String prefix = String.format("%03d|", i);
            if (!line.startsWith(prefix)) {
                fail(file + ":" + (i + 1) + ": expected an entry starting with " + prefix);
            }
            // Byte 13 separates entries, so it goes before every entry but the first and never
            // after the last.
            if (i > 0) {
                text.write(13);
            }
            for (int pos = prefix.length(); pos < line.length(); pos++) {
                char c = line.charAt(pos);
                // The only escape is backslash-n, which becomes byte 10 inside an entry; a lone
                // backslash at the end of a line is rejected.
                if (c == '\\') {
                    if (pos + 1 >= line.length() || line.charAt(pos + 1) != 'n') {
                        fail(file + ":" + (i + 1) + ": only \\n may follow a backslash");
                    }
                    text.write(10);
                    pos++;
                } else if (c < 32 || c > 126) {
                    fail(file + ":" + (i + 1) + ": character " + (int) c + " is not in 32..126");
                } else {
                    text.write(c);
                }
            }
        }
        // The count is checked only after all lines are scanned, so a bad entry is reported before
        // a short file.
        if (lines.size() < 137) {
            fail(file + ": " + lines.size() + " entries, the game reads entries 0..136");
        }
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(chunk);
        // The leading type byte is not part of the payload; resourceFile moves it into the
        // directory and strips it.
        out.writeByte(4);
        out.writeByte(0);
        out.writeByte(0);
        // Writes the entry count minus one, so the required 137 entries store 136.
        out.writeShort(lines.size() - 1);
        text.writeTo(out);
        return chunk.toByteArray();
    }

    // sprites.txt: file id width height columns rows mirror colour, one sprite a line.
    static void readSprites(File file, Map<String, List<byte[]>> files) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        HashSet<String> seen = new HashSet<String>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String where = file + ":" + (i + 1) + ": ";
            String f[] = line.split("\\s+");
            // The file name must be a key already in the map, so a typo is rejected instead of
            // creating a new output file.
            if (f.length != 8 || !files.containsKey(f[0])) {
                fail(where + "expected: file id width height columns rows mirror colour, file one of res0..res6, res8..res10");
            }
            int v[] = new int[6];
            try {
                for (int k = 0; k < 6; k++) {
                    // Integer.decode accepts decimal and 0x hex, but treats a leading 0 as octal,
                    // so "010" reads as 8 and "08" is a bad number.
                    v[k] = Integer.decode(f[k + 1]);
                }
            } catch (NumberFormatException e) {
                fail(where + "bad number");
            }
            int id = v[0], width = v[1], height = v[2], columns = v[3], rows = v[4], flags = v[5];
            // The width and height limits keep every value writable by writeShort without going
            // negative. Each factor is at most 32767 or 255, so the products cannot overflow an
            // int.
            if (id < 0 || id > 255 || width < 1 || width > 32767 || height < 1 || height > 32767
                    || columns < 1 || columns > 255 || rows < 1 || rows > 255
                    || width * columns > 32767 || height * rows > 32767) {
                fail(where + "value out of range");
            }
            if (flags != 0 && flags != 2) {
                fail(where + "mirror must be 0x00 or 0x02");
            }
            if (flags == 2 && rows != 1) {
                fail(where + "a mirrored sprite keeps only its first row of cells (PngLoader.java:322-323): use rows 1");
            }
            // Uniqueness is per file, so the same id may appear once in each resource file.
            if (!seen.add(f[0] + " " + id)) {
                fail(where + "sprite " + id + " twice in " + f[0]);
            }
            int colour = TRANSPARENT;
            if (!f[7].equals("transparent")) {
                if (!f[7].matches("[0-9A-Fa-f]{6}")) {
                    fail(where + "colour must be RRGGBB or transparent");
                }
                colour = Integer.parseInt(f[7], 16);
            }
            // The chunk receives the whole sheet size, for example width 20 with 4 columns gives
            // 80.
            files.get(f[0]).add(spriteChunk(id, width * columns, height * rows, columns, rows, flags, colour));
        }
    }

    // Type 1, grid layout (PngLoader.java, case 1): s16 H = 13, header, inline PLTE + tRNS, zlib stream.
    static byte[] spriteChunk(int id, int width, int height, int columns, int rows, int flags, int colour) throws IOException {
        byte palette[] = palette(colour);
        byte zlib[] = blankImage(width, height);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(chunk);
        out.writeByte(1);
        // 13 is the byte count of the header fields up to and including frameFlags:
        // 1+1+2+2+1+1+1+1+2+1.
        out.writeShort(13);
        out.writeByte(0);              // layout: grid
        out.writeByte(id);
        out.writeShort(width);
        out.writeShort(height);
        out.writeByte(columns);
        out.writeByte(rows);
        out.writeByte(flags);          // imageFlags
        out.writeByte(8);              // bitDepth
        // With one palette entry this is always 28: a 15-byte PLTE chunk plus a 13-byte tRNS
        // chunk.
        out.writeShort(palette.length);
        out.writeByte(0);              // frameFlags: no frame table, no alpha
        out.write(palette);
        out.write(zlib);
        return chunk.toByteArray();
    }

    // Directory (u32 5*N, N x {u8 type, u32 L}) then the payloads; chunks[i][0] is the type.
    static byte[] resourceFile(List<byte[]> chunks) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // The directory size counts only the 5-byte entries, not this 4-byte field.
        out.writeInt(5 * chunks.size());
        for (byte chunk[] : chunks) {
            out.writeByte(chunk[0]);
            // The stored length excludes the type byte, which is written here instead of with the
            // payload.
            out.writeInt(chunk.length - 1);
        }
        for (byte chunk[] : chunks) {
            out.write(chunk, 1, chunk.length - 1);
        }
        return file.toByteArray();
    }

    // One palette entry: PLTE with the colour, tRNS with alpha 0 (transparent) or 255.
    static byte[] palette(int colour) throws IOException {
        // A transparent entry still needs an RGB triple, so black is used and the tRNS alpha of 0
        // hides it.
        int rgb = colour == TRANSPARENT ? 0 : colour;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(pngChunk("PLTE", new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}));
        out.write(pngChunk("tRNS", new byte[]{(byte) (colour == TRANSPARENT ? 0 : 255)}));
        return out.toByteArray();
    }

    // IDAT payload: every row is filter byte 0 and width zero bytes (palette index 0).
    static byte[] blankImage(int width, int height) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        // A new byte array is all zeros, giving filter byte 0 and palette index 0 on every row.
        // The size is at most 32768 * 32767, which still fits in an int.
        deflater.setInput(new byte[(width + 1) * height]);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[4096];
        while (!deflater.finished()) {
            // deflate may fill the buffer several times; the loop continues until finished reports
            // the zlib stream is complete.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // Frees the Deflater's native memory, which is not tied to garbage collection.
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Wraps data as a PNG chunk: big-endian length, four-letter type, data, then a CRC.
     */
    static byte[] pngChunk(String type, byte data[]) throws IOException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(chunk);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        // Offset 4 skips the length field, and 4 + data.length covers the type and the data, which
        // is the range the PNG CRC covers.
        crc.update(chunk.toByteArray(), 4, 4 + data.length);
        // The cast keeps the low 32 bits of the CRC value.
        out.writeInt((int) crc.getValue());
        return chunk.toByteArray();
    }

    // A plain palette PNG file of one colour.
    static byte[] pngFile(int width, int height, int colour) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(ihdr);
        header.writeInt(width);
        header.writeInt(height);
        // Bit depth 8, colour type 3 (palette), and compression, filter and interlace methods 0,
        // matching the palette and blankImage rows.
        header.write(new byte[]{8, 3, 0, 0, 0});
        out.write(pngChunk("IHDR", ihdr.toByteArray()));
        out.write(palette(colour));
        out.write(pngChunk("IDAT", blankImage(width, height)));
        out.write(pngChunk("IEND", new byte[0]));
        return file.toByteArray();
    }

    // PCM, 8000 Hz, 8-bit, mono, 800 samples of silence (0x80); WAV numbers are little-endian.
    static byte[] silentWav() throws IOException {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(wav);
        out.writeBytes("RIFF");
        // The RIFF size counts everything after these 8 bytes: 36 header bytes plus 800 data
        // bytes, 844 bytes in all.
        out.writeInt(Integer.reverseBytes(36 + 800));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));   // PCM
        out.writeShort(Short.reverseBytes((short) 1));   // mono
        out.writeInt(Integer.reverseBytes(8000));        // samples per second
        out.writeInt(Integer.reverseBytes(8000));        // bytes per second
        out.writeShort(Short.reverseBytes((short) 1));   // bytes per sample
        out.writeShort(Short.reverseBytes((short) 8));   // bits per sample
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(800));
        for (int i = 0; i < 800; i++) {
            // 0x80 is the midpoint of unsigned 8-bit PCM, so 800 such samples at 8000 Hz give 0.1
            // s of silence.
            out.writeByte(0x80);
        }
        return wav.toByteArray();
    }

    static void write(File file, byte data[]) throws IOException {
        // Creates the file or truncates an existing one, so a rerun replaces the old output.
        Files.write(file.toPath(), data);
    }

    static void fail(String message) {
        System.err.println("Packer: " + message);
        // Exits with status 1, so no caller continues after an error and no partly checked file is
        // written.
        System.exit(1);
    }
}

/*
 * Decodes a whole GIF into ARGB bitmaps up front. read buffers the stream into data, decode walks
 * the blocks with pos as a shared cursor, drawFrame paints each image onto a full-size canvas, and
 * decodeLzw expands its color indices. A graphic control extension sets dispose and the
 * transparency fields, which the next image uses and then resets. read must run before the
 * getters, and each call drops the frames of the previous one.
 */
package com.bg.sdk.common.helper;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF decoder: read() decodes every frame; getImage() is the first, nextBitmap() walks them in a loop.
 */
public class BGgifOpenHelper {
    /**
     * Values returned by read; STATUS_OK means at least one frame was decoded.
     */
    private static final int STATUS_OK = 0;
    private static final int STATUS_FORMAT_ERROR = 1;
    private static final int STATUS_OPEN_ERROR = 2;

    /**
     * GIF LZW codes are at most 12 bits wide, so the dictionary never exceeds 4096 entries.
     */
    private static final int MAX_CODES = 4096;

    private final List<Bitmap> frames = new ArrayList<>();
    /**
     * nextBitmap advances before returning, so with three frames it yields 1, 2, 0, 1 and so on.
     */
    private int frameIndex = 0;

    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private int[] globalTable;

    // graphic control extension of the next frame
    private int dispose = 0;
    private boolean transparent = false;
    private int transIndex = 0;

    public int read(InputStream is) {
        frames.clear();
        frameIndex = 0;
        if (is == null) {
            return STATUS_OPEN_ERROR;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            data = out.toByteArray();
            pos = 0;
            return decode();
        } catch (Exception e) {
            // Truncated data makes readByte throw part-way through. Frames finished before that
            // are kept, and the read still counts as OK if any exist.
            return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Bitmap getImage() {
        return frames.isEmpty() ? null : frames.get(0);
    }

    public Bitmap nextBitmap() {
        if (frames.isEmpty()) {
            return null;
        }
        frameIndex = (frameIndex + 1) % frames.size();
        return frames.get(frameIndex);
    }

    private int decode() {
        // Only the "GIF" prefix of the 6-byte header is checked; the version is not. Data shorter
        // than 6 bytes throws here and is reported as a format error by read.
        String id = new String(data, 0, 6);
        if (!id.startsWith("GIF")) {
            return STATUS_FORMAT_ERROR;
        }
        // The logical screen descriptor holds little-endian width and height, then a packed byte.
        // The two bytes after it (background index and aspect) are skipped.
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        readByte();
        readByte();
        if ((packed & 0x80) != 0) {
            // The table holds 2 << n entries, where n is the packed byte's low 3 bits: 7 gives
            // 256, 0 gives 2.
            globalTable = readColorTable(2 << (packed & 7));
        }
        // The canvas keeps the composed picture across frames. A value of 0 is fully transparent.
        int[] canvas = new int[width * height];
        int[] previous = null;
        boolean done = false;
        // Each loop step reads one block introducer.
        while (!done && pos < data.length) {
            int code = readByte();
            switch (code) {
                case 0x2C:
                    int frameDispose = dispose;
                    int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
                    // For disposal 3, the canvas is saved before drawing so it can be put back
                    // afterwards.
                    if (frameDispose == 3) {
                        previous = canvas.clone();
                    }
                    drawFrame(canvas, ix, iy, iw, ih);
                    // Each bitmap copies the whole canvas after drawing, so every frame is a
                    // complete picture, not just its own rectangle.
                    frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                    // Disposal 2 clears the frame's rectangle to transparent and 3 restores the
                    // saved canvas; other values leave the canvas as drawn for the next frame.
                    if (frameDispose == 2) {
                        clear(canvas, ix, iy, iw, ih);
                    } else if (frameDispose == 3 && previous != null) {
                        canvas = previous;
                    }
                    // The control values apply to one image only.
                    dispose = 0;
                    transparent = false;
                    break;
                case 0x21:
                    int label = readByte();
                    // The graphic control block holds a size byte, flags, a 2-byte delay
                    // (skipped), the transparent index and a terminator. Flags 0x09 give disposal
                    // 2 with transparency on.
                    if (label == 0xF9) {
                        readByte();
                        int flags = readByte();
                        dispose = (flags >> 2) & 7;
                        transparent = (flags & 1) != 0;
                        readShort();
                        transIndex = readByte();
                        readByte();
                    } else {
                        // Other extensions are skipped by walking their sub-blocks.
                        skipBlocks();
                    }
                    break;
                case 0x3B:
                    done = true;
                    break;
                // The trailer, or any unknown byte, ends decoding.
                default:
                    done = true;
                    break;
            }
        }
        return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    private void drawFrame(int[] canvas, int ix, int iy, int iw, int ih) {
        // This packed byte follows the four descriptor shorts. A local color table replaces the
        // global one for this image only.
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
        if (table == null) {
            // With no table at all, every index maps to 0, so the image draws as transparent.
            table = new int[256];
        }
        int minCodeSize = readByte();
        // The LZW minimum code size comes first, then the compressed sub-blocks joined into one
        // array.
        byte[] pixels = decodeLzw(minCodeSize, readBlocks(), iw * ih);

        // Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, every 2nd from 1. For ih 10, decode order i maps to rows 0, 8, 4, 2, 6, 1, 3, 5,
        // 7, 9.
        int pass = 0, step = interlace ? 8 : 1, row = 0;
        for (int i = 0; i < ih; i++) {
            int line = i;
            if (interlace) {
                while (row >= ih) {
                    pass++;
                    row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                    step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
                }
                line = row;
                row += step;
            }
            int y = iy + line;
            // Rows below the canvas are skipped, and columns past its right edge end the row.
            if (y >= height) {
                continue;
            }
            for (int x = 0; x < iw; x++) {
                int cx = ix + x;
                if (cx >= width) {
                    break;
                }
                // Pixels are indexed by decode order i, while line gives the row on screen.
                int index = pixels[i * iw + x] & 0xFF;
                // A transparent pixel leaves the canvas untouched, so the previous frame shows
                // through.
                if (transparent && index == transIndex) {
                    continue;
                }
                if (index < table.length) {
                    canvas[y * width + cx] = table[index];
                }
            }
        }
    }

    private void clear(int[] canvas, int ix, int iy, int iw, int ih) {
        // The rectangle is clipped to the canvas, as when drawing.
        for (int y = iy; y < Math.min(iy + ih, height); y++) {
            for (int x = ix; x < Math.min(ix + iw, width); x++) {
                canvas[y * width + x] = 0;
            }
        }
    }

    /**
     * Codes are read least-significant bit first, with a width that grows as the dictionary fills.
     * Each code stands for a string built from a prefix code plus one suffix byte. The string is
     * unwound into the stack in reverse and popped out one pixel at a time. With minCodeSize 2,
     * clear is 4, end is 5, the first new entry is 6, and codes start 3 bits wide.
     */
    private byte[] decodeLzw(int minCodeSize, byte[] block, int npix) {
        byte[] out = new byte[npix];
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int available = clear + 2;
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        for (int c = 0; c < clear; c++) {
            suffix[c] = (byte) c;
        }
        int oldCode = -1, first = 0, top = 0, op = 0;
        int datum = 0, bits = 0, bp = 0;
        while (op < npix) {
            if (top == 0) {
                while (bits < codeSize) {
                    if (bp >= block.length) {
                        // When the data runs out, the pixels not yet written stay 0.
                        return out;
                    }
                    // Whole bytes are shifted in above the bits not yet used until a full code is
                    // available.
                    datum |= (block[bp++] & 0xFF) << bits;
                    bits += 8;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A clear code resets the width and the dictionary; the next code is then written
                // out directly.
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The end code, or a code beyond the next free entry, stops decoding, and the
                // remaining pixels stay 0.
                if (code == end || code > available) {
                    break;
                }
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code equal to the next free entry is not yet defined: it stands for the
                // previous string plus that string's first byte.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                // Codes above clear are dictionary entries; their suffixes are pushed until a root
                // code is reached.
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xFF;
                stack[top++] = (byte) first;
                if (available < MAX_CODES) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // The width grows when the next free entry reaches a power of two. With width
                    // 3 (mask 7), reaching 8 gives width 4 and mask 15. Growth stops at 12 bits.
                    if ((available & codeMask) == 0 && available < MAX_CODES) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            // One pixel is popped per loop step, so a long string is emitted over several steps.
            out[op++] = stack[--top];
        }
        return out;
    }

    private int[] readColorTable(int size) {
        // The array is always 256 long, so any byte index is in range. Entries past size stay 0,
        // which is transparent.
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            int r = readByte(), g = readByte(), b = readByte();
            // Each RGB triple becomes an opaque ARGB int.
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private byte[] readBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        // Sub-blocks are length-prefixed and end with a zero byte. The copy is clipped at the
        // data's end, but pos still advances by the full size, so the next read throws.
        while ((size = readByte()) > 0) {
            out.write(data, pos, Math.min(size, data.length - pos));
            pos += size;
        }
        return out.toByteArray();
    }

    private void skipBlocks() {
        int size;
        while ((size = readByte()) > 0) {
            pos += size;
        }
    }

    private int readByte() {
        if (pos >= data.length) {
            // Running off the end throws, and read catches it to keep the frames decoded so far.
            throw new IllegalStateException("gif data ended");
        }
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        // Little-endian: bytes 0x40, 0x01 give 320.
        return readByte() | (readByte() << 8);
    }
}

package lib.core.graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Numbered entries in the resource /name.bin. Layout, big-endian: u16 n, then n + 1 u32 offsets
 * from the start of the file (entry i is [offset i, offset i+1)), then the entries. An image is a
 * PNG entry. close() drops the file's bytes; they are read again when an entry is next needed, so
 * the archive stays usable.
 */
public final class BinArchive {
    /** The image returned by the last getImage call. */
    public Image image;

    private final String name;
    private byte[] data;
    private Image[] images;
    private Image[][] tinted; // [index][tint 0..6, or 7 for faded]
    private int[] cached; // indices of the decoded images, oldest first from nextSlot
    private int nextSlot;

    /** Blend colours of tints 0..6: flash, two glows, lit, two highlights, warning. */
    private static final int[] TINTS = {0xFFFFFF, 0x00FFFF, 0xFF00FF, 0xFFD700, 0xFFFF00, 0x00FF00, 0xFF0000};

    /** An archive of data entries, read by load(). */
    public BinArchive(String name) {
        this.name = name;
    }

    /** Reads the archive and decodes its first cacheSize images; at most that many are kept decoded. */
    public BinArchive(String name, int count, int cacheSize) throws IOException {
        this.name = name;
        images = new Image[count];
        tinted = new Image[count][];
        cached = new int[cacheSize];
        // Fills cached with -1 (free) before the first getImage. A slot left at 0 would be read as
        // image 0 and evict it.
        releaseImages();
        load();
        prepare();
    }

    /** Reads the whole file into memory (see getData). */
    public void load() throws IOException {
        // For name "ui" this reads /ui.bin from the jar.
        InputStream in = getClass().getResourceAsStream("/" + name + ".bin");
        if (in == null) {
            throw new IOException("missing /" + name + ".bin");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reads until read returns -1 at end of stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        data = out.toByteArray();
    }

    public byte[] getData() {
        return data;
    }

    /** Start of entry i in getData(). */
    public int getOffset(int i) {
        // The offset table starts after the 2-byte count. Entry 3's offset is at bytes 14..17.
        int p = 2 + 4 * i;
        return (data[p] & 0xFF) << 24 | (data[p + 1] & 0xFF) << 16 | (data[p + 2] & 0xFF) << 8 | (data[p + 3] & 0xFF);
    }

    public Image getImage(int i) {
        // A new decode takes the oldest ring slot. With cacheSize 3, the fourth distinct image
        // drops the first one and its tints.
        if (images[i] == null) {
            // -1 marks a slot that holds no image yet.
            if (cached[nextSlot] >= 0) {
                images[cached[nextSlot]] = null;
                tinted[cached[nextSlot]] = null;
            }
            cached[nextSlot] = i;
            nextSlot = (nextSlot + 1) % cached.length;
            int start = start(i);
            // The length is the gap to the next offset, which is why the table holds n + 1
            // offsets.
            images[i] = Image.createImage(data, start, getOffset(i + 1) - start);
        }
        image = images[i];
        return image;
    }

    /** Image i in colour variant tint: -1 the original, 100 faded, 0..6 blended towards TINTS. */
    public Image getImage(int i, byte tint) {
        Image base = getImage(i);
        if (tint == -1) {
            return base;
        }
        // Tint 100 maps to slot 7. Any other value must be 0..6 to fit the 8-slot array.
        int slot = tint == 100 ? 7 : tint;
        if (tinted[i] == null) {
            tinted[i] = new Image[8];
        }
        if (tinted[i][slot] == null) {
            int w = base.getWidth();
            int h = base.getHeight();
            int[] argb = new int[w * h];
            base.getRGB(argb, 0, w, 0, 0, w, h);
            for (int p = 0; p < argb.length; p++) {
                int c = argb[p];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                if (slot == 7) {
                    // Luma weights 30/59/11 per hundred, scaled to 60 %. White gives 25500 * 6 /
                    // 1000 = 153.
                    r = (r * 30 + g * 59 + b * 11) * 6 / 1000; // grey at 60 %
                    g = r;
                    b = r;
                } else {
                    // Each channel is averaged with the tint colour. Red 200 with white gives (200
                    // + 255) >> 1 = 227.
                    r = (r + ((TINTS[slot] >> 16) & 0xFF)) >> 1;
                    g = (g + ((TINTS[slot] >> 8) & 0xFF)) >> 1;
                    b = (b + (TINTS[slot] & 0xFF)) >> 1;
                }
                // The source alpha byte is kept, so transparent pixels stay transparent.
                argb[p] = (c & 0xFF000000) | (r << 16) | (g << 8) | b;
            }
            // processAlpha true keeps that alpha in the new image.
            tinted[i][slot] = Image.createRGBImage(argb, w, h, true);
        }
        image = tinted[i][slot];
        return image;
    }

    public DataInputStream readEntry(int i) {
        int start = start(i);
        return new DataInputStream(new ByteArrayInputStream(data, start, getOffset(i + 1) - start));
    }

    /** Text entry i (UTF-8). */
    public String load(int i) throws IOException {
        // An unsupported encoding is thrown as an IOException.
        int start = start(i);
        return new String(data, start, getOffset(i + 1) - start, "UTF-8");
    }

    /** Drops the file's bytes; decoded images stay. */
    public void close() {
        data = null;
    }

    public void releaseImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
            tinted[i] = null;
        }
        for (int i = 0; i < cached.length; i++) {
            cached[i] = -1;
        }
        nextSlot = 0;
    }

    public void dispose(boolean collect) {
        // Decoded images are dropped first; close then drops the bytes.
        releaseImages();
        close();
        if (collect) {
            System.gc();
        }
    }

    /** Decodes the images the cache holds, from index 0. */
    public void prepare() {
        // Fills the cache with images 0..cacheSize-1, stopping at count if that is smaller.
        for (int i = 0; i < cached.length && i < images.length; i++) {
            getImage(i);
        }
    }

    /** Start of entry i, reading the file again if it was closed. */
    private int start(int i) {
        // Reloading here lets getImage, readEntry and load(i) work after close().
        if (data == null) {
            try {
                load();
            } catch (IOException e) {
                // The IOException is rethrown unchecked, so getImage and readEntry need no throws
                // clause.
                throw new RuntimeException(e.getMessage());
            }
        }
        return getOffset(i);
    }
}

package ja.Yuki.GIFWidget;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a whole GIF87a/GIF89a stream. Each frame is the whole logical screen as it looks at
 * that frame, drawn over the frames before it as their disposal says.
 */
public class GifDecoder
{
    private final List<Bitmap> frames = new ArrayList<Bitmap>();
    private final List<Integer> delays = new ArrayList<Integer>();

    private InputStream in;
    private int width;
    private int height;
    private int[] globalTable;

    // Graphic control extension, for the next image only
    private int delay;
    private int transparent;
    private int disposal;

    // Data sub-blocks of the current image
    private int blockLeft;
    private boolean blocksEnded;

    /**
     * Keeps every frame decoded before the stream ends, is cut short or turns out not to be a GIF.
     */
    public void read(InputStream stream)
    {
        in = new BufferedInputStream(stream);
        try
        {
            String signature = "";
            for(int i = 0; i < 6; i++)
                signature += (char)readByte();
            if(!signature.matches("GIF8[79]a"))
                return;

            width = readShort();
            height = readShort();
            int packed = readByte();
            readByte(); // background colour index
            readByte(); // pixel aspect ratio
            if((packed & 0x80) != 0)
                globalTable = readColorTable(2 << (packed & 7));

            resetControl();
            int[] screen = new int[width * height];
            int[] saved = null;
            int lastDisposal = 0;
            int[] lastRect = null;
            while(true)
            {
                int block = readByte();
                if(block == 0x2C)
                {
                    // Disposal of the frame before this one: 2 clears its rectangle, 3 restores what it covered
                    if(lastDisposal == 2)
                        fill(screen, lastRect, 0);
                    else if(lastDisposal == 3 && saved != null)
                        System.arraycopy(saved, 0, screen, 0, screen.length);
                    saved = disposal == 3 ? screen.clone() : null;

                    lastRect = readImage(screen);
                    frames.add(Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888));
                    delays.add(delay * 10);
                    lastDisposal = disposal;
                    resetControl();
                }
                else if(block == 0x21)
                {
                    int label = readByte();
                    if(label == 0xF9)
                    {
                        readByte(); // block size, 4
                        int flags = readByte();
                        disposal = (flags >> 2) & 7;
                        delay = readShort();
                        int index = readByte();
                        if((flags & 1) != 0)
                            transparent = index;
                    }
                    skipBlocks();
                }
                else
                {
                    // 0x3B is the trailer. Anything else is not GIF data.
                    return;
                }
            }
        }
        catch(IOException | RuntimeException e)
        {
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch(IOException e)
            {
            }
        }
    }

    public int getFrameCount()
    {
        return frames.size();
    }

    /**
     * Frame n's delay in ms, or -1 when there is no frame n.
     */
    public int getDelay(int n)
    {
        return n >= 0 && n < delays.size() ? delays.get(n) : -1;
    }

    /**
     * Frame n, or null when there is no frame n.
     */
    public Bitmap getFrame(int n)
    {
        return n >= 0 && n < frames.size() ? frames.get(n) : null;
    }

    private void resetControl()
    {
        delay = 0;
        transparent = -1;
        disposal = 0;
    }

    /**
     * Draws one image onto screen, and returns its rectangle {left, top, width, height}.
     */
    private int[] readImage(int[] screen) throws IOException
    {
        int left = readShort();
        int top = readShort();
        int w = readShort();
        int h = readShort();
        int packed = readByte();
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
        if(table == null)
            throw new IOException("No colour table");

        byte[] pixels = decodeImageData(w * h);

        // Rows of an interlaced image come in four passes: every 8th from 0, every 8th from 4,
        // every 4th from 2, every 2nd from 1.
        int[] rows = new int[h];
        int r = 0;
        if((packed & 0x40) == 0)
            for(; r < h; r++)
                rows[r] = r;
        else
            for(int pass = 0; pass < 4; pass++)
                for(int y = pass == 0 ? 0 : 8 >> pass; y < h; y += pass == 0 ? 8 : 16 >> pass)
                    rows[r++] = y;

        for(r = 0; r < h; r++)
        {
            int y = top + rows[r];
            if(y >= height)
                continue;
            for(int x = 0; x < w && left + x < width; x++)
            {
                int index = pixels[r * w + x] & 0xFF;
                if(index != transparent && index < table.length)
                    screen[y * width + left + x] = table[index];
            }
        }
        return new int[] {left, top, w, h};
    }

    /**
     * LZW decoding of one image's data sub-blocks into colour indexes.
     */
    private byte[] decodeImageData(int count) throws IOException
    {
        int minSize = readByte();
        int clear = 1 << minSize;
        int end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4096 + 1];
        for(int i = 0; i < clear && i < 4096; i++)
            suffix[i] = (byte)i;

        byte[] pixels = new byte[count];
        int done = 0;
        int codeSize = minSize + 1;
        int next = clear + 2;
        int old = -1;
        byte first = 0;
        int bits = 0;
        int buffer = 0;
        blockLeft = 0;
        blocksEnded = false;
        while(done < count)
        {
            while(bits < codeSize)
            {
                int b = nextDataByte();
                if(b < 0)
                    return pixels;
                buffer |= b << bits;
                bits += 8;
            }
            int code = buffer & ((1 << codeSize) - 1);
            buffer >>>= codeSize;
            bits -= codeSize;

            if(code == clear)
            {
                codeSize = minSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if(code == end)
                break;
            if(old == -1)
            {
                first = suffix[code];
                pixels[done++] = first;
                old = code;
                continue;
            }

            int current = code;
            int top = 0;
            if(code >= next)
            {
                // The code being defined now: the previous string and its own first byte
                stack[top++] = first;
                code = old;
            }
            while(code >= clear)
            {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[top++] = first;

            if(next < 4096)
            {
                prefix[next] = (short)old;
                suffix[next] = first;
                next++;
                if(next == (1 << codeSize) && codeSize < 12)
                    codeSize++;
            }
            old = current;
            while(top > 0 && done < count)
                pixels[done++] = stack[--top];
        }
        // The rest of the data, up to its terminating block
        while(nextDataByte() >= 0)
            ;
        return pixels;
    }

    /**
     * The next byte of the current image's data sub-blocks, or -1 after their terminator.
     */
    private int nextDataByte() throws IOException
    {
        if(blocksEnded)
            return -1;
        if(blockLeft == 0)
        {
            blockLeft = readByte();
            if(blockLeft == 0)
            {
                blocksEnded = true;
                return -1;
            }
        }
        blockLeft--;
        return readByte();
    }

    private int[] readColorTable(int size) throws IOException
    {
        int[] table = new int[size];
        for(int i = 0; i < size; i++)
            table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        return table;
    }

    private void skipBlocks() throws IOException
    {
        int size;
        while((size = readByte()) > 0)
            for(int i = 0; i < size; i++)
                readByte();
    }

    private void fill(int[] screen, int[] rect, int color)
    {
        for(int y = rect[1]; y < rect[1] + rect[3] && y < height; y++)
            for(int x = rect[0]; x < rect[0] + rect[2] && x < width; x++)
                screen[y * width + x] = color;
    }

    private int readShort() throws IOException
    {
        return readByte() | (readByte() << 8);
    }

    private int readByte() throws IOException
    {
        int b = in.read();
        if(b < 0)
            throw new EOFException();
        return b;
    }
}

/*
 * Maps a whole file read-only into memory and reads it as lines: the constructor maps the bytes,
 * getNumLines counts newline bytes once and caches the count, and head or tail hand out
 * MMapIterator objects. Each iterator keeps its own byte offset into the shared buffer, so several
 * can read the same mapping independently.
 */
package inform.general;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a memory mapped ASCII encoded text file. Supports only 32Bit-size
 * maps.
 *
 */
public class MMapFile {
    private final static Logger logger = LogManager.getLogger(MMapFile.class);

    /**
     * Inner class, so every iterator reads the mapping of the MMapFile that created it.
     */
    public class MMapIterator implements Iterator<String> {
        private int offset;

        /**
         * Returns a new iterator with the start offset
         *
         * @param offset byte offset of the first line
         */
        public MMapIterator(int offset) {
            this.offset = offset;
        }

        @Override
        public boolean hasNext() {
            return offset < buffer.limit();
        }

        @Override
        public String next() {
            // Copies bytes up to the next '\n' and drops every '\r' in the line, so Windows and
            // Unix line ends give the same text.
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            if (offset >= buffer.limit())
                throw new NoSuchElementException();
            while (offset < buffer.limit()) {
                byte c = buffer.get(offset);
                if (c == '\n') {
                    ++offset;
                    break;
                }
                if (c != '\r') {
                    line.write(c);
                }
                ++offset;
            }
            try {
                // Decodes with the platform default charset; if that charset is not supported, an
                // empty string is returned instead of throwing.
                return line.toString(Charset.defaultCharset().toString());
            } catch (UnsupportedEncodingException e) {
                Util.logException(logger, e);
                return "";
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private ByteBuffer buffer;
    /**
     * -1 means the line count is not computed yet.
     */
    private long numLines = -1;
    long size;

    public MMapFile(String file) throws IOException {
        try (FileInputStream fis = new FileInputStream(new File(file))) {
            FileChannel fc = fis.getChannel();
            size = fc.size();
            // FileChannel.map accepts at most Integer.MAX_VALUE bytes, which is why larger files
            // are not supported; the mapping stays valid after the channel is closed below.
            buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            fc.close();
        }
    }

    public long getNumLines() {
        // perhaps already known?
        if (numLines != -1)
            return numLines;
        // Counts '\n' bytes, so a last line without a trailing newline is not counted: "a\nb"
        // gives 1.
        long cnt = 0;
        for (int i = 0; i < size; i++) {
            if (buffer.get(i) == '\n')
                ++cnt;
        }
        numLines = cnt;
        return cnt;
    }

    public Iterator<String> tail(long lines) {
        long cnt = 0;
        long i;
        // Scans backward and stops at the (lines+1)-th newline from the end, starting just after
        // it: for "a\nb\nc\n" with lines = 2 it stops at index 1, giving "b" and "c". With too few
        // newlines the loop ends at -1 and the whole file is returned, and without a trailing
        // newline one extra line comes back.
        for (i = size - 1; i >= 0; i--) {
            if (buffer.get((int) i) == '\n') {
                ++cnt;
                if (cnt == lines + 1)
                    break;
            }
        }
        return new MMapIterator((int) i + 1);
    }

    public Iterator<String> head() {
        return new MMapIterator(0);
    }
}

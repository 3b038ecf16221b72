package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the files of a pak resource one after another. A pak is the signature byte given to open,
 * then for each file its length as a big-endian int followed by its bytes, stored as they are.
 */
public final class PakReader {

    private DataInputStream stream = null;

    /**
     * Opens the pak at path through the class c. The byte is taken as the pak's signature: a
     * resource that does not start with it is not a pak and is refused.
     */
    public final void open(String path, byte signature, Class c) throws IOException {
        // Any pak already open is closed first, so one reader serves one pak at a time.
        close();
        InputStream in = c.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(new StringBuffer().append("No resource ").append(path).toString());
        }
        DataInputStream data = new DataInputStream(in);
        // An empty resource reads -1, which no masked signature equals, so it is refused too.
        if (data.read() != (signature & 0xFF)) {
            data.close();
            throw new IOException(new StringBuffer().append("Not a pak: ").append(path).toString());
        }
        stream = data;
    }

    /**
     * Returns the next file's bytes; past the last file it throws EOFException.
     */
    public final byte[] readNext() throws IOException {
        if (stream == null) {
            throw new IOException("No pak open");
        }
        // A negative length makes the allocation throw NegativeArraySizeException rather than an
        // IOException.
        byte[] bytes = new byte[stream.readInt()];
        stream.readFully(bytes);
        return bytes;
    }

    public final void close() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }
}

/*
 * Checks PakReader against a missing pack and a plain text resource, each of which must make open
 * throw IOException, and against a pack holding two files, each beginning with byte 0x89. A third
 * readNext must throw EOFException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class PakReaderTest {

    @Test
    public void refusesWhatIsNotAPakAndReadingPastTheLastFile() throws Exception {
        PakReader reader = new PakReader();
        for (String path : new String[] {"/Res/none.pak", "/Res/Siemens_132x176/resours_Siemens_132x176.txt"}) {
            try {
                reader.open(path, (byte) 26, PakReader.class);
                fail(path);
            } catch (IOException expected) {
            }
        }
        // One reader is reused here after both failed opens, so a failed open must leave it able
        // to open again.
        reader.open("/Res/logo.pak", (byte) 26, PakReader.class);
        for (int file = 0; file < 2; file++) {
            assertEquals((byte) 0x89, reader.readNext()[0]);
        }
        try {
            reader.readNext();
            fail();
        } catch (EOFException expected) {
        }
        reader.close();
    }
}

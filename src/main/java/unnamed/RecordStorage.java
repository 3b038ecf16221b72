/*
 * Each value is packed with a DataOutputStream: an int as four big-endian bytes, a string as a
 * two-byte length followed by its modified UTF-8 bytes. addInt and addString append a new record,
 * while writeInt and writeString replace the record with the given id. readInt and readString
 * unpack the record with that id. Every call goes through the one store opened in the constructor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps ints and strings in a record store, one value a record, opened (and created when absent)
 * under the name given to the constructor. Errors are printed, never thrown.
 */
public final class RecordStorage {

    /**
     * Stays null when the open fails; every later call then throws a NullPointerException, which
     * its own catch prints, so counts and reads fall back to 0 or "".
     */
    private RecordStore store = null;

    public RecordStorage(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Open record store: ").append(e).toString());
        }
    }

    public final int getRecordCount() {
        try {
            return store.getNumRecords();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Count records: ").append(e).toString());
            return 0;
        }
    }

    public final void addInt(int value) {
        // A null text makes toBytes choose the int form.
        add(toBytes(value, null));
    }

    public final void addString(String value) {
        // The 0 is ignored because the text is given; a null value would be stored as the int
        // record 0 instead.
        add(toBytes(0, value));
    }

    public final int readInt(int id) {
        try {
            // Reads the first four bytes as a big-endian int; a record shorter than that throws
            // EOFException, which lands in the catch and gives 0.
            return read(id).readInt();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Read record: ").append(e).toString());
            return 0;
        }
    }

    public final String readString(int id) {
        try {
            // Expects the two-byte length written by writeUTF; a record made by addInt is read as
            // that length plus text, and a short read falls back to "".
            return read(id).readUTF();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Read record: ").append(e).toString());
            return "";
        }
    }

    public final void writeInt(int id, int value) {
        write(id, toBytes(value, null));
    }

    public final void writeString(int id, String value) {
        write(id, toBytes(0, value));
    }

    private void add(byte[] bytes) {
        try {
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Add record: ").append(e).toString());
        }
    }

    private void write(int id, byte[] bytes) {
        try {
            // setRecord only replaces an id that already exists; for any other id it throws, the
            // message is printed and nothing is stored.
            store.setRecord(id, bytes, 0, bytes.length);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Write record: ").append(e).toString());
        }
    }

    private DataInputStream read(int id) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
    }

    /**
     * The record of a string, or of the int when the string is null.
     */
    private static byte[] toBytes(int value, String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            if (text == null) {
                out.writeInt(value);
            } else {
                // A string whose encoding passes 65535 bytes throws, and the bytes written up to
                // then are returned.
                out.writeUTF(text);
            }
            // Closing flushes the data stream into the byte array before toByteArray reads it.
            out.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Pack record: ").append(e).toString());
        }
        return bytes.toByteArray();
    }
}

/*
 * Holds process-wide services: the Display and MIDlet, a name-to-value property table that can be
 * kept as one record in an RMS record store, and resource, sleep and memory helpers. initStore
 * opens the store and loads the table; after that, putProperty rewrites the whole table on each
 * change. Lookups fall back to the MIDlet's app properties when the table has no value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class Platform {

    static Display display = null;
    static MIDlet midlet = null;
    static boolean exitDelay = false;
    static boolean overlayEnabled = false;
    private static RecordStore store = null;
    private static String storeTag = null;
    /**
     * The working copy of stored properties; initStore clears it, so values put before the store
     * opens are lost.
     */
    private static final Hashtable properties = new Hashtable();

    // The value put in the store, else the MIDlet's app property.
    static String getProperty(String name) {
        String value = (String) properties.get(name);
        if (value == null && midlet != null) {
            value = midlet.getAppProperty(name);
        }
        return value;
    }

    static int getIntProperty(String name, int def) {
        String value = getProperty(name);
        if (value == null) {
            return def;
        }
        try {
            // Surrounding spaces are ignored, so " 3 " reads as 3; anything else non-numeric gives
            // def.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            return def;
        }
    }

    static int getIntPropertyValue(String name) {
        // With no usable value the result is Thread.NORM_PRIORITY, which is 5.
        return getIntProperty(name, Thread.NORM_PRIORITY);
    }

    static void putProperty(String name, String value) {
        properties.put(name, value);
        // With no open store the value lives only in memory.
        if (store == null) {
            return;
        }
        // One record: the tag, the count, then each name and value.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(storeTag);
            // The count is written as a short, matching the readShort in initStore.
            out.writeShort(properties.size());
            for (Enumeration e = properties.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) properties.get(key));
            }
            byte[] record = bytes.toByteArray();
            // The first write into an empty store adds the record, which RMS numbers 1; later
            // writes overwrite record 1, the one initStore reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            }
            else {
                store.setRecord(1, record, 0, record.length);
            }
        }
        catch (Exception ignore) {
        }
    }

    static void initStore(String name, boolean create, String tag) throws IOException {
        try {
            store = RecordStore.openRecordStore(name, create);
            storeTag = tag;
            properties.clear();
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // A record written under another tag is skipped, leaving the table empty.
                if (tag.equals(in.readUTF())) {
                    for (int count = in.readShort(); count > 0; count--) {
                        properties.put(in.readUTF(), in.readUTF());
                    }
                }
            }
        }
        catch (RecordStoreException e) {
            // Store failures reach the caller as an IOException carrying the original text.
            throw new IOException(e.toString());
        }
    }

    static void shutdown() {
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (RecordStoreException ignore) {
            }
            store = null;
        }
    }

    static void sleep(long ms) {
        // Zero or negative delays return at once; an interrupt ends the sleep early without an
        // error.
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            }
            catch (InterruptedException ignore) {
            }
        }
    }

    static InputStream openResource(String name) {
        return Platform.class.getResourceAsStream(name);
    }

    static DataInputStream openData(InputStream in) {
        // A missing resource gives null instead of a stream, as Assets.loadFont expects.
        return in == null ? null : new DataInputStream(in);
    }

    static void releaseResources() {
        System.gc();
    }

    /**
     * The preload hooks only request garbage collection.
     */
    static void preloadStart() {
        releaseResources();
    }

    static void preloadBuffers() {
        releaseResources();
    }

    static void preloadData() {
        releaseResources();
    }
}

package stubs;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for an NFC tag (NfcA, MIFARE Ultralight) on the Robolectric host: a shadow of
 * android.nfc.tech.BasicTagTechnology that connects and stores each 0xA2 page write (page
 * number, 4 bytes), or fails the write of a page it is told to fail.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowNfcTag {
    private static final Map<Integer, byte[]> pages = new TreeMap<>();
    private static int failPage = -1;
    private boolean connected;

    /**
     * An NXP tag with NfcA and MIFARE Ultralight, as a reader hands it over.
     */
    public static Tag newTag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        return Tag.createMockTag(new byte[]{0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66},
                new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT}, new Bundle[]{nfcA, new Bundle()}, 0);
    }

    public static synchronized void reset() {
        pages.clear();
        failPage = -1;
    }

    /**
     * The next write of this page fails, as when the tag leaves the field.
     */
    public static synchronized void failNextWriteOf(int page) {
        failPage = page;
    }

    public static synchronized Map<Integer, byte[]> pages() {
        return new TreeMap<>(pages);
    }

    @Implementation
    protected void connect() throws IOException {
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException {
        if (!connected) throw new IOException("not connected");
        synchronized (ShadowNfcTag.class) {
            if ((data[0] & 0xFF) != 0xA2 || data.length != 6) return new byte[]{0x00};
            int page = data[1] & 0xFF;
            if (page == failPage) {
                failPage = -1;
                throw new IOException("Tag was lost.");
            }
            byte[] value = new byte[4];
            System.arraycopy(data, 2, value, 0, 4);
            pages.put(page, value);
            return new byte[]{0x0A};
        }
    }
}

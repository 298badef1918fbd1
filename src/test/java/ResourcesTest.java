/*
 * Checks resource reading: Decoder.entryLength scanning a small archive, packed resources 0 and 1
 * against the strings table, servers and settings loaded from resources, and the string lookups,
 * parameter and index helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void decoderFindsAnEntryOfTheArchive() throws Exception {
        // As the test lays it out, each entry is a tag byte, a 4-byte big-endian length and the
        // data: tag 64 with 2 bytes is skipped, then tag 65 gives length 3, leaving the stream at
        // "abc".
        byte[] archive = { 64, 0, 0, 0, 2, 9, 9, 65, 0, 0, 0, 3, 'a', 'b', 'c' };
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(archive));
        assertEquals(3, Decoder.entryLength(65, dis));
        byte[] data = new byte[3];
        dis.readFully(data);
        assertArrayEquals("abc".getBytes(), data);
        try {
            // A tag absent from the archive runs the scan off the end, which surfaces as
            // EOFException.
            Decoder.entryLength(66, new DataInputStream(new ByteArrayInputStream(archive)));
            throw new AssertionError("no entry 66");
        }
        catch (EOFException expected) {
        }
    }

    @Test
    public void packedArchivesHoldTheStringsPagesSettingsAndServers() throws Exception {
        DataInputStream strings = Page.openResource(0);
        // Resource 0 begins with a short of 127, then holds msgText(0) as UTF.
        assertEquals(127, strings.readShort());
        assertEquals(BrowserController.msgText(0), strings.readUTF());
        DataInputStream pages = Page.openResource(1);
        assertEquals(BrowserController.msgText(65), pages.readUTF());
        assertEquals('t', pages.read());

        ProxyLink.loadServers();
        assertArrayEquals(new String[] { "socket://127.0.0.1:8290", "http://127.0.0.1:8291/" }, BrowserController.servers);
        ProxyLink.loadSettings();
        assertEquals("1.0", BrowserController.clientVersion);
    }

    @Test
    public void stringsTableLooksUpBothWays() {
        assertEquals("Start page", BrowserController.msgText(65));
        assertEquals(65, BrowserController.keyOf("Start page"));
        assertEquals(114, BrowserController.keyOf(BrowserController.stripPrefix(BrowserController.msgText(4))));
        // Unknown text gives -1 and a key beyond the table gives the empty string.
        assertEquals(-1, BrowserController.keyOf("http://127.0.0.1/"));
        assertEquals("", BrowserController.msgText(500));
    }

    @Test
    public void linkParametersAndIndices() {
        assertEquals("bookmarks", BrowserController.paramOf("list=bookmarks", "list"));
        assertEquals("x", BrowserController.paramOf("on=http&b=x", "b"));
        // "ab" does not match "b", so names are matched whole; a null query gives null.
        assertNull(BrowserController.paramOf("ab=1", "b"));
        assertNull(BrowserController.paramOf(null, "b"));
        assertEquals(12, BrowserController.parseIndex("bookmark:12"));
        assertEquals("Back", BrowserController.stripPrefix("nint:Back"));
    }
}

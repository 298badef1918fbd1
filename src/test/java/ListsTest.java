/*
 * Exercises the stored lists, bookmarks, speed dials, search engines and history, by opening
 * dialogs over the main frame and confirming them with message texts. It then checks both the
 * Vectors in BrowserController and the pages built from them. Entries are Object arrays read
 * through entryAt and fieldOf, with slot 0 holding the address. Some tests replace a list outright
 * before opening its page, so their checks start from known content.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ListsTest {
    static final proxy.ProxyServer server = Phone.withProxy();

    /**
     * Address of entry i, taken from slot 0 of its array.
     */
    private static String url(Vector<?> list, int i) {
        return (String) BrowserController.entryAt(list, i)[0];
    }

    /** Opens a dialog over the main frame, as a menu item does, and saves it. */
    private static void saveDialog(int token) {
        Phone.main().navigate("dialog:" + BrowserController.msgText(token), null, null);
        // Message 116's text saves the dialog now on top.
        Phone.top().navigate(BrowserController.msgText(116), null, null);
    }

    @Test
    public void bookmarksAreAddedMovedAndRemoved() throws Exception {
        // A fresh list, so the two saves below give exactly two entries.
        BrowserController.bookmarks = new Vector<>();
        Phone.go(Phone.main(), "ext:" + server.siteUrl("page2.html"));
        saveDialog(101);
        Phone.go(Phone.main(), "ext:" + server.siteUrl("index.html"));
        saveDialog(101);
        Vector<?> list = BrowserController.bookmarks;
        assertEquals(2, list.size());
        // The entry saved first, from page2, sits at index 0 with that page's title.
        assertEquals("Second page", BrowserController.entryAt(list, 0)[1]);

        Page page = Phone.go(Phone.main(), BrowserController.msgText(5));
        // The list page opens focused on its first entry, reported as bookmark:0.
        assertEquals("bookmark:0", page.sourceLink());
        // Message 98's text moves the focused entry: index then comes first, and the page's focus
        // follows to bookmark:1.
        Phone.main().navigate(BrowserController.msgText(98), null, null);
        assertTrue(url(list, 0).endsWith("index.html"));
        Phone.waitFor(() -> "bookmark:1".equals(Phone.main().currentPage.sourceLink()));

        Phone.main().navigate("dialog:" + BrowserController.msgText(99), null, null);
        // Removing the focused entry, now page2 at index 1, leaves only index.
        Phone.top().navigate(BrowserController.msgText(121), null, null);
        assertEquals(1, list.size());
        assertTrue(url(list, 0).endsWith("index.html"));
    }

    @Test
    public void speedDialSlotIsFilledAndEmptied() throws Exception {
        // Link 2 on message 65's page opens dialog 52 for speed-dial index 2.
        Page start = Phone.go(Phone.main(), BrowserController.msgText(65));
        Phone.focus(start, 'a', 2).activate();
        Page dialog = Phone.top().currentPage;
        assertEquals(52, BrowserController.keyOf(dialog.url));
        Phone.focus(dialog, 'f', 0).write(server.siteUrl("page2.html"));
        Phone.focus(dialog, 'f', 1).write("Two");
        // Saving fills index 2, which the start page then lists as entry 3 with its name.
        Phone.top().navigate(BrowserController.msgText(116), null, null);
        assertEquals(server.siteUrl("page2.html"), url(BrowserController.speedDials, 2));
        Phone.waitFor(() -> Phone.text(Phone.main().currentPage).contains("3. Two"));

        Phone.focus(Phone.main().currentPage, 'a', 2);
        Phone.main().navigate("dialog:" + BrowserController.msgText(50), null, null);
        Phone.top().navigate(BrowserController.msgText(121), null, null);
        // Removal empties index 2 in place, so the list keeps all 9 entries.
        assertEquals(9, BrowserController.speedDials.size());
        assertTrue(BrowserController.isEmptyEntry(BrowserController.entryAt(BrowserController.speedDials, 2)));
    }

    @Test
    public void searchWithAnAddedEngineOpensTheEncodedAddress() throws Exception {
        Phone.main().navigate("dialog:" + BrowserController.msgText(47), null, null);
        // Dialog fields are filled through the slots directly: 0 holds the name, 1 the address
        // with %s where the query goes.
        BrowserController.slots[0] = "Echo";
        BrowserController.slots[1] = server.siteUrl("echo?q=%s");
        Phone.top().navigate(BrowserController.msgText(116), null, null);
        Page engines = Phone.main().currentPage;
        assertEquals(109, BrowserController.keyOf(engines.url));
        // The engine list page opens on search:0.
        assertEquals("search:0", engines.sourceLink());
        engines.activate();
        // The typed query is form-encoded into %s, a space becoming + and & becoming %26, and the
        // echo page decodes it back.
        Phone.type("a b&c");
        Phone.waitFor(() -> Phone.main().currentPage.url.equals(server.siteUrl("echo?q=a+b%26c"))
                && Phone.main().currentPage.state == 5);
        assertTrue(Phone.text(Phone.main().currentPage).contains("q=a b&c"));
    }

    @Test
    public void clearingHistoryEmptiesItAndShowsTheStartPage() throws Exception {
        Phone.go(Phone.main(), "ext:" + server.siteUrl("page2.html?history"));
        assertTrue(BrowserController.historyList.size() > 0);
        Phone.main().navigate("dialog:" + BrowserController.msgText(32), null, null);
        Phone.top().navigate(BrowserController.msgText(121), null, null);
        assertEquals(0, BrowserController.historyList.size());
        // The stored h1 records are gone too, and the main frame shows message 65's page.
        assertEquals(0, ProxyLink.readRecords("h1").size());
        assertEquals(BrowserController.msgText(65), Phone.main().currentPage.url);
    }

    @Test
    public void removalDropsNewEntriesAndMarksOthers() throws Exception {
        Vector<Object[]> list = new Vector<>();
        // One entry with mark 97 and one with 0, stored in slot 5 of a new blank item.
        for (int mark : new int[] { 97, 0 }) {
            Object[] item = Page.newItem();
            item[0] = "x" + mark;
            item[5] = mark;
            list.addElement(item);
        }
        BrowserController.bookmarks = list;
        Page page = Phone.go(Phone.main(), BrowserController.msgText(5));
        // Each round removes whichever entry the list page focuses first.
        for (int i = 0; i < 2; i++) {
            Phone.focus(Phone.main().currentPage, 'a', 0);
            Phone.main().navigate("dialog:" + BrowserController.msgText(99), null, null);
            Phone.top().navigate(BrowserController.msgText(121), null, null);
        }
        // Two removals leave one entry, now marked 82 in slot 5 and reported as empty.
        assertEquals(1, list.size());
        assertEquals(82, BrowserController.fieldOf(list.elementAt(0), 5));
        assertTrue(BrowserController.isEmptyEntry(list.elementAt(0)));
    }
}

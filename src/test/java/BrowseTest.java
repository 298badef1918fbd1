/*
 * Drives the browser end to end against a local proxy started once for the class, plus three pure
 * helpers. Each page test opens addresses in the main frame through Phone helpers, built as "ext:"
 * plus the proxy's site address. It then checks scroll position, focus and the history after
 * navigating or pressing keys. The last two tests call scrollStep, clamp and overlaps directly
 * with fixed numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BrowseTest {
    /**
     * Started once when the class loads; every address below is built from its siteUrl.
     */
    static final proxy.ProxyServer server = Phone.withProxy();

    @Test
    public void backShowsTheCachedPageAtItsOldPosition() throws Exception {
        ProxyLink main = Phone.main();
        Page index = Phone.go(main, "ext:" + server.siteUrl("index.html"));
        index.scrollBy(0, 40, false, true);
        Page second = Phone.go(main, "ext:" + server.siteUrl("page2.html"));
        assertNotSame(index, second);
        // A third page, so two back steps are needed to reach index.
        Phone.go(main, "ext:" + server.siteUrl("wide.html?back"));
        // Navigating to message 81's text steps back one page and must give the same cached Page
        // object, not a newly loaded one.
        assertSame(second, Phone.go(main, BrowserController.msgText(81)));
        Page back = Phone.go(main, BrowserController.msgText(81));
        assertSame(index, back);
        // The 40-pixel scroll made before leaving index survives the round trip.
        assertEquals(40, back.getScrollY());
        assertTrue(BrowserController.historyList.size() >= 2);
    }

    @Test
    public void focusMovingPastTheLastVisibleLinkScrolls() throws Exception {
        ProxyLink main = Phone.main();
        Page page = Phone.go(main, "ext:" + server.siteUrl("index.html?scroll"));
        // Up to 12 key presses, stopping once the page has scrolled; tick(true) lets each move
        // take effect before the next check.
        for (int i = 0; i < 12 && page.getScrollY() == 0; i++) {
            main.keyAction(6, 0);
            page.tick(true);
        }
        assertTrue(page.getScrollY() > 0);
        // Either no link stays focused or the cursor lies within the view height.
        assertTrue(page.focus == null || page.cursorY() <= main.viewHeight());
    }

    @Test
    public void overviewGivesAWidePageHorizontalScrolling() throws Exception {
        ProxyLink main = Phone.main();
        Page page = Phone.go(main, "ext:" + server.siteUrl("wide.html"));
        assertTrue(page.autoOverview);
        main.navigate(BrowserController.msgText(117), null, null);
        assertTrue(page.isOverview());
        assertTrue(page.contentWidth() > main.viewWidth);
        main.keyAction('6', 0);
        page.tick(true);
        assertTrue(page.getScrollX() > 0);
        main.keyAction('5', 0);
        assertTrue(!page.isOverview());
    }

    @Test
    public void anchorJumpAndBackKeepPositions() throws Exception {
        ProxyLink main = Phone.main();
        Page page = Phone.go(main, "ext:" + server.siteUrl("index.html#top"));
        assertEquals(0, page.getScrollY());
        Object link = page.focus;
        page.activate();
        Phone.waitFor(() -> main.currentPage.url.endsWith("#end"));
        assertSame(page, main.currentPage);
        assertTrue(page.getScrollY() > 0);
        main.navigate(BrowserController.msgText(81), null, null);
        Phone.waitFor(() -> main.currentPage.url.endsWith("#top"));
        assertEquals(0, page.getScrollY());
        assertSame(link, page.focus);
    }

    @Test
    public void scrollStepEasesToItsTarget() {
        int now = (int) System.currentTimeMillis();
        // Started 300 ms ago, the step from 100 has reached its target 0; started 125 ms ago it is
        // still strictly between; with equal ends it stays at 5 at once.
        assertEquals(0, BrowserController.scrollStep(100, 0, 100, now - 300));
        int mid = BrowserController.scrollStep(100, 0, 100, now - 125);
        assertTrue(mid > 0 && mid < 100);
        assertEquals(5, BrowserController.scrollStep(5, 5, 100, now));
    }

    @Test
    public void clampAndOverlapsAtTheEdges() {
        assertEquals(0, BrowserController.clamp(-3, 0, 10));
        assertEquals(10, BrowserController.clamp(12, 0, 10));
        // With the upper bound below the lower one, the result is the lower bound.
        assertEquals(0, BrowserController.clamp(5, 0, -4));
        assertTrue(BrowserController.overlaps(0, 0, 10, 10, 9, 9, 5, 5));
        // Rectangles that only touch at an edge, x 10 against 0 plus width 10, do not count; a
        // shared pixel at (9, 9) does.
        assertTrue(!BrowserController.overlaps(0, 0, 10, 10, 10, 0, 5, 5));
    }
}

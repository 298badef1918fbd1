import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProxyTest {
    @Test
    public void opensSitePagesThroughTheProxyOnOneSocket() throws Exception {
        Phone.start();
        proxy.ProxyServer server = Phone.proxy();
        Page page = Phone.go(Phone.main(), "ext:" + server.siteUrl("index.html"));
        assertEquals(Phone.text(page), 5, page.state);
        assertTrue(page.title, page.title.length() > 0);
        assertTrue(Phone.text(page), Phone.text(page).contains("Second page"));
        ProxyLink link = BrowserController.currentLink;

        page = Phone.go(Phone.main(), "ext:" + server.siteUrl("page2.html"));
        assertEquals(5, page.state);
        assertTrue(Phone.text(page), Phone.text(page).contains("Send an SMS"));
        // Same object means the second page reused the open link rather than connecting again.
        assertSame(link, BrowserController.currentLink);
    }

    @Test
    public void aSessionWhoseKeySerialNeedsTwoBytesStillOpensPages() throws Exception {
        proxy.ProxyServer server = Phone.withProxy();
        Phone.go(Phone.main(), "ext:" + server.siteUrl("index.html"));
        // the next page on a new session, whose serial is sent in two bytes
        BrowserController.currentLink = null;
        BrowserController.keySerial = 258;
        Page page = Phone.go(Phone.main(), "ext:" + server.siteUrl("page2.html"));
        assertTrue(Phone.text(page), Phone.text(page).contains("Send an SMS"));
    }
}

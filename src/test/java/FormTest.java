/*
 * Fills and submits a test form through the proxy and reads the echoed answer. It covers text
 * fields, a checkbox, single and multiple selects, posting again after the cache is cleared,
 * cookie removal through the proxy and fetching a page title into a dialog slot. A select opens a
 * separate frame in choice mode on top, and the form page reports busy until that frame is left.
 * Controls are picked with Phone.focus by a letter and an index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormTest {
    static final proxy.ProxyServer server = Phone.withProxy();

    /** Opens the choice page of a select and returns its frame. */
    private static ProxyLink choose(Page form, int select) throws Exception {
        // The asserts check that the form is busy while the choice frame is up.
        Phone.focus(form, 's', select).activate();
        assertTrue(form.isBusy());
        assertTrue(Phone.top().currentPage.choiceMode);
        return Phone.top();
    }

    @Test
    public void formPostsItsFieldsToTheEchoPage() throws Exception {
        Page form = Phone.go(Phone.main(), "ext:" + server.siteUrl("form.html"));
        // The editor must be opened on the field before write can type into it.
        Phone.focus(form, 'f', 0).openEditor();
        form.write("Bob Smith");
        Phone.focus(form, 'c', 0).activate();
        // Picking an option by its text closes the choice frame, so the form is no longer busy.
        choose(form, 0).navigate("blue", null, null);
        assertTrue(!form.isBusy());
        Phone.focus(form, 'u', 0);
        form.activate();
        // Waits until a different page is in the main frame and has reached state 5.
        Phone.waitFor(() -> Phone.main().currentPage != form && Phone.main().currentPage.state == 5);
        Page echo = Phone.main().currentPage;
        String text = Phone.text(echo);
        // No news pair may be sent, and both fruit values must arrive as separate pairs.
        assertTrue(text, text.contains("name=Bob Smith") && text.contains("colour=blue") && !text.contains("news="));
        assertTrue(text, text.contains("fruit=apple") && text.contains("fruit=plum"));
    }

    @Test
    public void resubmitPostsTheFormAgainWhenItsAnswerIsAskedForWithoutData() throws Exception {
        Page form = Phone.go(Phone.main(), "ext:" + server.siteUrl("form.html"));
        Phone.focus(form, 'u', 0);
        form.activate();
        Phone.waitFor(() -> Phone.main().currentPage != form && Phone.main().currentPage.state == 5);
        // Clearing the cache forces the echo address to be fetched again, this time without posted
        // data.
        ProxyLink.clearCache(null);
        Page answer = Phone.go(Phone.main(), "ext:" + server.siteUrl("echo"));
        // Fetched this way, the answer offers to post again instead of echoing fields.
        assertTrue(Phone.text(answer), Phone.text(answer).contains("Post again"));
        Phone.focus(answer, 'a', 0).activate();
        Phone.waitFor(() -> Phone.main().currentPage != answer && Phone.main().currentPage.state == 5);
        String text = Phone.text(Phone.main().currentPage);
        // The repost carries the earlier form values, including the name Ann, which this test
        // never typed.
        assertTrue(text, text.contains("POST fields:") && text.contains("name=Ann"));
    }

    @Test
    public void multipleSelectJoinsItsPicksAndBackLeavesIt() throws Exception {
        Page form = Phone.go(Phone.main(), "ext:" + server.siteUrl("form.html?multiple"));
        // Select 1 allows several picks; option 1 is activated, then message 113's text leaves the
        // choice frame.
        ProxyLink choice = choose(form, 1);
        Phone.focus(choice.currentPage, 'a', 1).activate();
        choice.navigate(BrowserController.msgText(113), null, null);
        // The focused control is an Object array whose slot 1 is a String array; its slot 2 holds
        // the picks joined by commas, three here.
        String[] fruit = (String[]) ((Object[]) form.focus)[1];
        assertEquals(3, fruit[2].split(",").length);

        choice = choose(form, 0);
        // Leaving with message 114's text keeps the single select at green and ends choice mode.
        choice.navigate(BrowserController.msgText(114), null, null);
        assertEquals("green", ((String[]) ((Object[]) form.focus)[1])[2]);
        assertTrue(!Phone.top().currentPage.choiceMode && !form.isBusy());
    }

    @Test
    public void deletingCookiesOnTheProxyForgetsThem() throws Exception {
        Phone.go(Phone.main(), "ext:" + server.siteUrl("cookie.html"));
        Page again = Phone.go(Phone.main(), "ext:" + server.siteUrl("cookie.html?again"));
        assertTrue(Phone.text(again), Phone.text(again).contains("received: visit=1"));
        for (int i = 0; i < 2; i++) {
            // the second time too: the proxy's command is not served from the cache
            Phone.go(Phone.main(), "ext:" + server.siteUrl("cookie.html?" + i));
            // Opens dialog 33 over the main frame and confirms it with message 121's text; the
            // wait below expects the main frame to load server:reset.
            Phone.main().navigate("dialog:" + BrowserController.msgText(33), null, null);
            Phone.top().navigate(BrowserController.msgText(121), null, null);
            Phone.waitFor(() -> "server:reset".equals(Phone.main().currentPage.url) && Phone.main().currentPage.state == 5);
            Page after = Phone.go(Phone.main(), "ext:" + server.siteUrl("cookie.html?after" + i));
            // After the reset the site receives no cookie.
            assertTrue(Phone.text(after), Phone.text(after).contains("received: none"));
        }
    }

    @Test
    public void fetchTitleFillsTheTitleSlot() throws Exception {
        Phone.go(Phone.main(), "ext:" + server.siteUrl("page2.html"));
        Phone.main().navigate("dialog:" + BrowserController.msgText(101), null, null);
        ProxyLink dialog = Phone.top();
        // Emptied first, so the wait can succeed only once the fetched title has arrived.
        BrowserController.slots[1] = "";
        dialog.navigate(BrowserController.msgText(53), null, null);
        // Also waits until the dialog shows page 101 again and has finished loading.
        Phone.waitFor(() -> "Second page".equals(BrowserController.slots[1])
                && BrowserController.keyOf(dialog.currentPage.url) == 101 && dialog.currentPage.state == 5);
        // Closes the dialog with message 114's text.
        dialog.navigate(BrowserController.msgText(114), null, null);
    }
}

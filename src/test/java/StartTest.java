/*
 * Starts the MIDlet and checks the first-start hint, a start page listing entries numbered 1 to 9,
 * the initial softkey values, then that key -6 opens a frame flagged 2 on msgText(2) and key -7
 * returns to one frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheStartPageAndTheMenuOpensOnTheLeftSoftkey() throws Exception {
        Phone.start();
        // the first start shows the hint over the start page
        assertEquals(BrowserController.msgText(126), Phone.hint);
        assertEquals(1, BrowserController.screen.frames.size());

        Page page = Phone.main().currentPage;
        assertEquals(BrowserController.msgText(65), page.url);
        String text = Phone.text(page);
        for (int i = 1; i <= 9; i++) {
            assertTrue(text, text.contains(i + ". "));
        }
        BrowserController.screen.updateSoftkeys();
        assertEquals(0, BrowserController.leftSoftkey);
        assertEquals(23, BrowserController.rightSoftkey);

        BrowserController.screen.keyPressed(-6);
        assertTrue(Phone.top().hasFlag(2));
        assertEquals(BrowserController.msgText(2), Phone.top().currentPage.url);
        BrowserController.screen.keyPressed(-7);
        assertEquals(1, BrowserController.screen.frames.size());
    }
}

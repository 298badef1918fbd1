import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class SmsTest {
    /**
     * Waits for an Alert, reads it and puts the browser screen back, waiting until it shows, so
     * the next step starts from the screen.
     */
    private static String alertText() {
        Phone.waitFor(() -> BrowserController.display.getCurrent() instanceof Alert);
        String text = ((Alert) BrowserController.display.getCurrent()).getString();
        BrowserController.display.setCurrent(BrowserController.screen);
        Phone.waitFor(() -> BrowserController.display.getCurrent() == BrowserController.screen);
        return text;
    }

    @Test
    public void smsLinkSendsItsBodyAndABadNumberFails() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        // The stub reads this property on each send, so it must be set before the link is
        // activated.
        System.setProperty("sms.outbox", outbox.getPath());
        Phone.start();
        proxy.ProxyServer server = Phone.proxy();
        Page page = Phone.go(Phone.main(), "ext:" + server.siteUrl("page2.html"));
        Phone.focus(page, 'a', 0).activate();
        assertEquals(BrowserController.msgText(71), alertText());
        assertEquals("+44207946\tHello there\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));

        new SmsSender("no number", "Hello").send();
        assertEquals(BrowserController.msgText(55), alertText());
    }
}

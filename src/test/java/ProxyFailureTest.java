import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ProxyFailureTest {
    /** A loopback port that passes bytes to target, flipping one byte of the first frame when asked. */
    private static int relay(int target, boolean corrupt) throws Exception {
        ServerSocket listener = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try {
                Socket client = listener.accept();
                Socket server = target > 0 ? new Socket("127.0.0.1", target) : null;
                if (server == null) {
                    client.getInputStream().read(new byte[4096]);
                    Thread.sleep(60000);
                }
                pump(client.getInputStream(), server.getOutputStream(), -1);
                // Only the reply stream is corrupted; flip 10 alters the eleventh byte the server
                // sends, since n counts from 0.
                pump(server.getInputStream(), client.getOutputStream(), corrupt ? 10 : -1);
            }
            catch (Exception e) {
                // the test is over
            }
        });
        t.setDaemon(true);
        t.start();
        return listener.getLocalPort();
    }

    private static void pump(InputStream in, OutputStream out, int flip) {
        Thread t = new Thread(() -> {
            try {
                // One byte at a time with a flush each, so bytes pass on at once; read gives -1 at
                // end of stream.
                for (int n = 0, b; (b = in.read()) >= 0; n++) {
                    out.write(n == flip ? b ^ 1 : b);
                    out.flush();
                }
            }
            catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static Page load(String url) throws Exception {
        return Phone.go(Phone.main(), "ext:" + url);
    }

    @Test
    public void expiredKeyBadMacAndTimeoutEndInErrorPages() throws Exception {
        Phone.start();
        proxy.ProxyServer server = Phone.proxy();
        String url = server.siteUrl("page2.html");

        proxy.ProxyServer.expiredKeys = true;
        Page page = load(url);
        assertEquals(6, page.state);
        assertTrue(Phone.text(page), Phone.text(page).contains("expired"));
        proxy.ProxyServer.expiredKeys = false;
        assertEquals(5, load(url).state);

        BrowserController.currentLink = null;
        BrowserController.servers[0] = "socket://127.0.0.1:" + relay(server.getSocketPort(), true);
        // The query keeps the URL different from the last load, since for ext: links go only waits
        // for the page URL to equal the requested one.
        page = load(url + "?mac");
        assertEquals(6, page.state);
        assertTrue(Phone.text(page), Phone.text(page).contains("IOException"));

        BrowserController.currentLink = null;
        BrowserController.servers[0] = "socket://127.0.0.1:" + relay(0, false);
        Page before = Phone.main().currentPage;
        // navigate is called directly, not go, because the page ends only once the timeout fires,
        // which needs the clock turned back below.
        Phone.main().navigate("ext:" + url + "?late", null, null);
        // the link sets its timeout as it connects: only then is the clock turned back
        Phone.waitFor(() -> BrowserController.currentLink != null && BrowserController.currentLink.stateCode == 5);
        // Zero makes the link look idle since the epoch, so its timeout fires now instead of after
        // the real delay.
        BrowserController.currentLink.lastActivity = 0;
        Phone.waitFor(() -> Phone.main().currentPage != before && Phone.main().currentPage.state == 6);
        assertEquals("Timeout|", Phone.text(Phone.main().currentPage));
    }
}

import org.microemu.app.Headless;

/** Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless device. */
final class Phone {
    static synchronized void start() {
        if (BrowserController.screen == null) {
            Thread emulator = new Thread(() -> Headless.main(new String[] { "--logCallLocation", "false",
                    "--appclassloader", "system", "Browser", "--propertiesjad", "stubs/browser.jad" }));
            emulator.setDaemon(true);
            emulator.start();
            waitFor(() -> main() != null && main().currentPage != null && main().currentPage.state == 5
                    && BrowserController.display.getCurrent() == BrowserController.screen);
        }
    }

    /** Starts the proxy stand-in on free loopback ports and points the browser at it. */
    static proxy.ProxyServer proxy() throws java.io.IOException {
        proxy.ProxyServer server = proxy.ProxyServer.start(0, 0, 0);
        BrowserController.servers = new String[] { "socket://127.0.0.1:" + server.getSocketPort(),
                "http://127.0.0.1:" + server.getHttpPort() + "/" };
        return server;
    }

    static ProxyLink main() {
        BrowserController screen = BrowserController.screen;
        return screen == null || screen.frames.isEmpty() ? null : (ProxyLink) screen.frames.elementAt(0);
    }

    static ProxyLink top() {
        return (ProxyLink) BrowserController.screen.frames.lastElement();
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Navigates a frame as a link would and waits until its page is done. */
    static Page go(ProxyLink frame, String link) {
        Page before = frame.currentPage;
        String url = link.substring(link.startsWith("ext:") ? 4 : 0);
        frame.navigate(link, null, null);
        waitFor(() -> frame.pending == null && frame.currentPage.state >= 5
                && (frame.currentPage != before || url.equals(frame.currentPage.url)));
        return frame.currentPage;
    }

    /** Focuses the n-th element of a page with the given tag. */
    static Page focus(Page page, char tag, int n) throws Exception {
        java.lang.reflect.Field f = Page.class.getDeclaredField("elements");
        f.setAccessible(true);
        for (Object e : (java.util.Vector<?>) f.get(page)) {
            if (((Integer) ((Object[]) e)[0]).intValue() == tag && n-- == 0) {
                page.focus = e;
            }
        }
        return page;
    }

    /** The text of a page: its runs in order. */
    static String text(Page page) throws Exception {
        java.lang.reflect.Field f = Page.class.getDeclaredField("runs");
        f.setAccessible(true);
        StringBuilder sb = new StringBuilder();
        for (Object run : (java.util.Vector<?>) f.get(page)) {
            Object s = ((Object[]) run)[1];
            sb.append(s != null ? s : "").append('|');
        }
        return sb.toString();
    }
}

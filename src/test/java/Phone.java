import org.microemu.app.Headless;

/** Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless device. */
final class Phone {
    static String hint;

    static synchronized void start() {
        if (BrowserController.screen == null) {
            Thread emulator = new Thread(() -> Headless.main(new String[] { "--logCallLocation", "false",
                    "--appclassloader", "system", "Browser", "--propertiesjad", "stubs/browser.jad" }));
            emulator.setDaemon(true);
            emulator.start();
            waitFor(() -> main() != null && main().currentPage != null && main().currentPage.state == 5
                    && BrowserController.display.getCurrent() == BrowserController.screen);
            // the first start's hint: noted, then closed for now
            hint = top().currentPage.url;
            top().navigate(BrowserController.msgText(121), null, null);
        }
    }

    /** Starts the MIDlet and the proxy stand-in. */
    static proxy.ProxyServer withProxy() {
        start();
        try {
            return proxy();
        }
        catch (java.io.IOException e) {
            throw new AssertionError(e);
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
                && (url.equals(frame.currentPage.url) || frame.currentPage != before && !link.startsWith("ext:")));
        return frame.currentPage;
    }

    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Types text into the open editor and presses OK. */
    static void type(String text) {
        BrowserController screen = BrowserController.screen;
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) field(screen, "editor");
        box.setString(text);
        screen.commandAction((javax.microedition.lcdui.Command) field(screen, "okCommand"), box);
    }

    /** Focuses the n-th element of a page with the given tag. */
    static Page focus(Page page, char tag, int n) {
        for (Object e : (java.util.Vector<?>) field(page, "elements")) {
            if (((Integer) ((Object[]) e)[0]).intValue() == tag && n-- == 0) {
                page.focus = e;
            }
        }
        return page;
    }

    /** The text of a page: its runs in order. */
    static String text(Page page) {
        StringBuilder sb = new StringBuilder();
        for (Object run : (java.util.Vector<?>) field(page, "runs")) {
            Object s = ((Object[]) run)[1];
            sb.append(s != null ? s : "").append('|');
        }
        return sb.toString();
    }
}

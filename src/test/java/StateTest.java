/*
 * Runs on one started MIDlet in name order: menu and submenu frames, state saved and read back
 * field by field, settings and bookmarks surviving a restart, a record store that cannot be
 * written, and exit saving the history. The tests share BrowserController's static fields, so each
 * puts back values that would disturb later tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes zzExitSavesTheHistory, which calls destroyApp, run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StateTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void menuOpensASubmenuBesideItAndBackClosesBoth() {
        BrowserController.screen.keyPressed(-6);
        ProxyLink menu = Phone.top();
        // The eleventh 'a' element, since n counts from 0, whose link the next line asserts is
        // "menu:Tools".
        Phone.focus(menu.currentPage, 'a', 10);
        assertEquals("menu:Tools", menu.currentPage.sourceLink());
        // Activating the focused link opens the submenu as the new top frame with the menu as its
        // parent.
        menu.keyAction(5, 0);
        ProxyLink tools = Phone.top();
        assertTrue(tools.hasFlag(2) && tools.parent == menu);
        // The submenu is placed to the right of its menu.
        assertTrue(tools.originX > menu.originX);
        // Navigating the submenu to msgText(114) closes both frames, leaving only the main one.
        tools.navigate(BrowserController.msgText(114), null, null);
        assertEquals(1, BrowserController.screen.frames.size());
    }

    @Test
    public void savedStateIsReadBackFieldByField() throws Exception {
        // Every field gets a non-default value, so a field skipped or read into the wrong slot
        // shows up after reading.
        BrowserController.imagesEnabled = true;
        BrowserController.imageQuality = 3;
        BrowserController.fontSetting = 2;
        BrowserController.memoryLimit = 123456789L;
        BrowserController.totalTraffic = 4242L;
        BrowserController.selectedIndex = 4;
        BrowserController.homePage = "home.example";
        BrowserController.connectionType = 2;
        BrowserController.serverIndex = 1;
        BrowserController.probeServers = false;
        BrowserController.sessionId = 987654321012L;
        BrowserController.authCookie = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
        BrowserController.keyId = new byte[] { 2, 'K', 9 };
        BrowserController.serverModulus = new int[] { 7, 8, 9 };
        BrowserController.ssrEnabled = false;
        BrowserController.overviewMode = true;
        BrowserController.fullScreen = true;
        BrowserController.autoComplete = true;
        BrowserController.recentPages.removeAllElements();
        BrowserController.recentPages.addElement("a.example");
        ProxyLink.saveState();

        // Zeroing before the read makes the asserts prove the values came from the store.
        BrowserController.imagesEnabled = BrowserController.probeServers = BrowserController.overviewMode = false;
        BrowserController.fullScreen = BrowserController.autoComplete = false;
        BrowserController.ssrEnabled = true;
        BrowserController.imageQuality = BrowserController.fontSetting = BrowserController.selectedIndex = 0;
        BrowserController.memoryLimit = BrowserController.totalTraffic = BrowserController.sessionId = 0;
        BrowserController.homePage = null;
        BrowserController.recentPages.removeAllElements();
        Method read = BrowserController.class.getDeclaredMethod("readState");
        read.setAccessible(true);
        // readState is private and static, so it is invoked on null; true means the read
        // succeeded.
        assertTrue((Boolean) read.invoke(null));

        assertTrue(BrowserController.imagesEnabled && BrowserController.overviewMode && BrowserController.fullScreen
                && BrowserController.autoComplete && !BrowserController.ssrEnabled && !BrowserController.probeServers);
        assertEquals(3, BrowserController.imageQuality);
        assertEquals(2, BrowserController.fontSetting);
        assertEquals(123456789L, BrowserController.memoryLimit);
        assertEquals(4242L, BrowserController.totalTraffic);
        assertEquals(4, BrowserController.selectedIndex);
        assertEquals("home.example", BrowserController.homePage);
        assertEquals(2, BrowserController.connectionType);
        // serverIndex saved as 1 comes back as activeServer.
        assertEquals(1, BrowserController.activeServer);
        assertEquals(987654321012L, BrowserController.sessionId);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, BrowserController.authCookie);
        assertArrayEquals(new byte[] { 2, 'K', 9 }, BrowserController.keyId);
        assertArrayEquals(new int[] { 7, 8, 9 }, BrowserController.serverModulus);
        assertEquals("a.example", BrowserController.recentPages.elementAt(0));
        // Restores fields that would otherwise carry into later tests through the shared static
        // state.
        BrowserController.fullScreen = false;
        BrowserController.ssrEnabled = true;
        BrowserController.homePage = "";
        BrowserController.serverModulus = null;
    }

    @Test
    public void settingsAndListsSurviveARestart() {
        Page settings = Phone.go(Phone.main(), BrowserController.msgText(73));
        // Writes a home page address into the first 'f' element of the settings page.
        Phone.focus(settings, 'f', 0).write("127.0.0.1:1/home.html");
        Phone.main().navigate(BrowserController.msgText(116), null, null);
        Object[] bookmark = Page.newItem();
        bookmark[0] = "b.example";
        bookmark[1] = "B";
        BrowserController.bookmarks.addElement(bookmark);
        Vector<?> bookmarks = BrowserController.bookmarks;

        BrowserController before = BrowserController.screen;
        // msgText(79) replaces the screen with a new BrowserController, so what follows checks
        // state reloaded from the store: home page, a new bookmarks vector of the same size ending
        // in "B", and nine speed dials.
        Phone.main().navigate(BrowserController.msgText(79), null, null);
        assertNotSame(before, BrowserController.screen);
        assertEquals("127.0.0.1:1/home.html", BrowserController.homePage);
        // The new screen loads its first page in the background, so wait for it before reading its
        // URL.
        Phone.waitFor(() -> Phone.main().currentPage != null);
        assertEquals("127.0.0.1:1/home.html", Phone.main().currentPage.url);
        assertNotSame(bookmarks, BrowserController.bookmarks);
        assertEquals(bookmarks.size(), BrowserController.bookmarks.size());
        assertEquals("B", BrowserController.entryAt(BrowserController.bookmarks, bookmarks.size() - 1)[1]);
        assertEquals(9, BrowserController.speedDials.size());
        BrowserController.homePage = "";
    }

    @Test
    public void aStoreThatCannotBeWrittenWarnsOfMemory() {
        org.microemu.MicroEmulator emulator = org.microemu.MIDletBridge.getMicroEmulator();
        Object failing = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { org.microemu.RecordStoreManager.class }, (p, m, a) -> {
                    throw new javax.microedition.rms.RecordStoreFullException();
                });
        // Wraps the emulator in a proxy that forwards every call except getRecordStoreManager,
        // which returns a manager whose every method throws RecordStoreFullException, so saveState
        // cannot write.
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { org.microemu.MicroEmulator.class },
                (p, m, a) -> m.getName().equals("getRecordStoreManager") ? failing : m.invoke(emulator, a)));
        BrowserController.recentPages.addElement("dropped.example");
        try {
            ProxyLink.saveState();
        }
        finally {
            // Restored in finally so later tests never get the failing store.
            org.microemu.MIDletBridge.setMicroEmulator(emulator);
        }
        Phone.waitFor(() -> BrowserController.display.getCurrent() instanceof Alert);
        assertEquals(BrowserController.msgText(1), ((Alert) BrowserController.display.getCurrent()).getString());
        // After the failed write lowMemory is set and recentPages is emptied, which the just-added
        // entry makes visible.
        assertTrue(BrowserController.lowMemory && BrowserController.recentPages.isEmpty());
        BrowserController.display.setCurrent(BrowserController.screen);
    }

    @Test
    public void zzExitSavesTheHistory() throws Exception {
        Object[] item = Page.newItem();
        item[0] = "visited.example";
        BrowserController.historyList.addElement(item);
        ((Browser) BrowserController.midlet).destroyApp(true);
        // After destroyApp, record store "h1" holds one record per history item.
        assertEquals(BrowserController.historyList.size(), ProxyLink.readRecords("h1").size());
    }
}

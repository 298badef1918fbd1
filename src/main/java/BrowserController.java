/*
 * Runs the browser's single full-screen canvas. It keeps a stack of frames, with index 0 the main
 * page and later entries dialogs drawn over it, and paints them bottom to top under a title bar
 * and a softkey bar. Keys, pointer events and text-editor commands go to the top frame. At
 * construction it measures the screen and fonts, has ProxyLink load settings and servers, reads
 * the saved state record and four saved lists, starts a 60 ms timer task and opens the main frame,
 * so the static display must be set before it is built. Its static fields hold settings and
 * session state shared with ProxyLink and Page, and its static helpers cover string resources,
 * record stores, byte and word packing, Huffman tables, modular exponentiation and drawing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The one screen: the stack of frames, the top and softkey bars, keys and
 * pointer. Also holds the settings and state of the browser and the static
 * helpers that the frames and the proxy connection call.
 */
public final class BrowserController extends Canvas implements CommandListener {
    /**
     * The live canvas, set by the constructor. A new instance made by restart replaces it, and
     * notifyUpdate does nothing while it is null.
     */
    public static BrowserController screen;
    public static MIDlet midlet;
    /**
     * Must be set before the constructor runs. The constructor reads colour and alpha support from
     * it and finally shows the canvas on it.
     */
    public static Display display;
    public static boolean started;
    public static boolean destroyed;
    public static boolean finished;
    public static boolean lowMemory;
    public static int state;

    // settings (resource 64 and the saved state)
    public static String clientVersion = "";
    public static String buildId = "";
    public static String distributor;
    public static String platform;
    public static String vendor;
    public static String productKey;
    public static String provider;
    public static boolean customBuild;
    public static boolean imagesEnabled;
    public static int imageQuality;
    public static boolean landscapeMode;
    public static boolean fitText;
    public static boolean smallHeap;
    public static boolean registered;
    public static boolean autoUpdate;
    public static int fontSetting;
    public static int zoomSetting;
    public static int savedScreenWidth;
    public static int savedScreenHeight;
    public static int startMode;
    public static int layoutMode;
    public static int languageIndex;
    public static String homePage;
    public static boolean showStatus;
    public static boolean termsAccepted;
    public static boolean ssrEnabled = true;
    public static boolean overviewMode;
    public static boolean rotateScreen;
    public static boolean fullScreen;
    public static boolean keyClicks;
    public static boolean autoComplete;
    public static boolean compactMode;
    public static boolean compactHistory;
    public static boolean showHint;
    public static boolean cacheEnabled = true;
    public static boolean scheduleCleanup = true;
    public static boolean useFreeMemory;
    public static boolean fixedMemory;
    public static int maxChunks = 256;
    public static long memoryLimit;
    public static boolean simpleMode;
    public static boolean simpleLayout;
    public static boolean noPrerender;

    // servers and the proxy session
    public static String serverListVersion = "";
    public static String[] servers = new String[0];
    /**
     * Read from the saved state as a signed byte, so -1 stays possible. That is why activeServer
     * is derived from it with a floor of 0.
     */
    public static int serverIndex = -1;
    /**
     * The index into servers that serverUrl uses; readState sets it to max(serverIndex, 0).
     */
    public static int activeServer;
    public static int connectionType;
    public static boolean probeServers = true;
    public static boolean forceHttp;
    public static boolean pingFirst;
    public static boolean disableTimeouts;
    public static int apiLevel;
    public static String userAgent;
    public static ProxyLink currentLink;
    public static ProxyLink pendingLink;
    public static int pendingRequests;
    public static byte[] sessionToken;
    public static long sessionTraffic;
    public static long totalTraffic;
    public static Object[] sentValues = new Object[60];
    public static int[] sentNumbers = new int[60];
    public static long sessionId;
    /**
     * Filled in place by readState's readFully, so its 8-byte length fixes how many bytes are
     * read.
     */
    public static byte[] authCookie = new byte[8];
    public static byte[] deviceSecret = new byte[32];
    /**
     * Replaced on load by an array whose length is the one unsigned byte stored before it.
     */
    public static byte[] keyId = new byte[0];
    /**
     * Null when the saved word count is 0 (see readWords).
     */
    public static int[] serverModulus;
    public static int[] serverSignature;
    public static byte[] encryptedSecret;
    public static int keySerial;
    public static boolean keyReceived;
    // made at start-up: ProxyLink reads the MIDlet's key property when it is first loaded
    public static ProxyLink keyGenerator;
    /**
     * A pool that readState feeds with the 32 saved seed bytes and that seedRandom feeds with
     * time, free memory and a counter.
     */
    public static ProxyLink entropy;
    public static int seedCounter;

    // font metrics for the proxy
    public static byte[] fontMetrics;
    public static ExposedByteStream bitStream;
    public static int bitBuffer;
    public static int bitCount;
    public static int bitWidth;
    public static int escapeCode;
    public static int charsMeasured = -1;
    public static int fontCacheLimit;
    public static boolean colorDisplay;

    // inflater tables
    public static int[] lengthBase = new int[29];
    public static int[] distanceBase = new int[30];

    public static final int[] roundConstants = { 0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b,
            0x59f111f1, 0x923f82a4, 0xab1c5ed5, 0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74,
            0x80deb1fe, 0x9bdc06a7, 0xc19bf174, 0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f,
            0x4a7484aa, 0x5cb0a9dc, 0x76f988da, 0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3,
            0xd5a79147, 0x06ca6351, 0x14292967, 0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354,
            0x766a0abb, 0x81c2c92e, 0x92722c85, 0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819,
            0xd6990624, 0xf40e3585, 0x106aa070, 0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3,
            0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3, 0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa,
            0xa4506ceb, 0xbef9a3f7, 0xc67178f2 };

    // lists, page cache and dialog slots
    public static Vector historyList = new Vector();
    public static Vector bookmarks = new Vector();
    public static Vector speedDials = new Vector();
    public static Vector searchEngines = new Vector();
    public static Vector recentPages = new Vector();
    public static Vector activeList;
    public static int pickedIndex = -1;
    public static int selectedIndex;
    public static Object[] slots = new Object[3];
    public static Object[] lastState;
    public static Hashtable cacheTable;
    public static Object[] cacheKeys;
    public static byte[] resourceIndex;
    /**
     * Filled lazily by msgText from resource file 0. It stays null after a failed load, so the
     * next call tries again.
     */
    private static String[] strings;

    // screen
    public static int screenWidth;
    public static int screenHeight;
    public static int topBarHeight;
    public static int bottomBarHeight;
    public static int scrollBarWidth = 8;
    public static boolean touchScreen;
    public static boolean wideLayout;
    public static boolean animating;
    public static boolean alphaSupported;
    public static boolean noShadow;
    public static Font[] fonts;
    /**
     * One entry per font in fonts.
     */
    public static int[] baselineAdjust = new int[6];
    /**
     * Indexes used in this class: 3 is bar text, 7 and 8 the bar gradient ends, 11 the loading
     * mark and 16 the bar border.
     */
    public static int[] colors = { 0x000000, 0x0000CC, 0x3366FF, 0xFFFFFF, 0xC8D4E8, 0xFFFFFF, 0xF4F7FC,
            0x4A6EA8, 0x1E3C6E, 0x808080, 0xFFFFFF, 0x9FC5FF, 0xFFFFE0, 0, 0, 0, 0x808080, 0, 0, 0, 0, 0xE0E0E0,
            0xEAEAEA, 0xF2F2F2, 0xF8F8F8 };
    public static int[] palette = { 0xFFFFFF, 0xC0C0C0, 0x808080, 0x404040 };
    public static Image shadowTopRight;
    public static Image shadowRight;
    public static Image shadowBottomRight;
    public static Image shadowBottom;
    public static Image shadowBottomLeft;
    public static int leftSoftkey;
    /**
     * 23 is the index pressSoftkey treats as exit, so the right softkey quits until something
     * changes it.
     */
    public static int rightSoftkey = 23;

    /**
     * Only one clip is saved. A second clipRect before resetClip overwrites it, so clips don't
     * nest.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    public Timer timer;
    public boolean zeroPressed;
    /**
     * Index 0 is the main page frame and is never removed. Later entries are dialogs painted over
     * it, and the last one receives input.
     */
    Vector frames = new Vector();
    /**
     * 0 idle, 1 loading, 2 connecting, as set by onLoading, onConnecting and onLoaded and drawn by
     * paint.
     */
    private int loading;
    /**
     * The frame a press went to, kept so that drag and release reach that frame even if the stack
     * changes meanwhile. It is null when the press hit the softkey bar or closed a dialog.
     */
    private ProxyLink pressedFrame;
    private TextBox editor;
    /**
     * 1 address, 2 a page's field, 3 a search query; it decides what commandAction does with the
     * text.
     */
    private int editorMode;
    private Page editedPage;
    private String searchAddress;
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command cancelCommand = new Command("Cancel", Command.BACK, 2);

    /**
     * Order matters here. Fonts come before the bar heights, settings and servers load before
     * userAgent uses clientVersion, the saved state is read before the lists, and the main frame
     * exists before the hint dialog opens over it.
     */
    public BrowserController() {
        screen = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        wideLayout = screenWidth > screenHeight;
        touchScreen = hasPointerEvents();
        colorDisplay = display.isColor();
        alphaSupported = display.numAlphaLevels() > 2;

        fonts = new Font[6];
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
        fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        // Both bars take the small bold font's height plus 4 pixels, and paint draws their text at
        // y + 2.
        topBarHeight = lineHeight(fonts[4]) + 4;
        bottomBarHeight = topBarHeight;

        // Right and bottom edges are 4×1 and 1×4 strips; the three corners are 4×4 tiles.
        shadowRight = shadow(4, 1, 0);
        shadowBottom = shadow(1, 4, 1);
        shadowTopRight = shadow(4, 4, 2);
        shadowBottomRight = shadow(4, 4, 3);
        shadowBottomLeft = shadow(4, 4, 4);

        keyGenerator = new ProxyLink();
        entropy = new ProxyLink(0, 0, 0, 0);
        ProxyLink.clearCache(null);
        ProxyLink.loadSettings();
        ProxyLink.loadServers();
        userAgent = "Browser/" + clientVersion;
        // The hint is shown only when no saved state record of the expected version exists.
        showHint = !readState();
        historyList = readList("h1");
        bookmarks = readList("b1");
        speedDials = readList("d1");
        searchEngines = readList("e1");
        while (speedDials.size() < 9) {
            Object[] item = Page.newItem();
            item[0] = "www.";
            item[1] = "";
            speedDials.addElement(item);
        }
        ProxyLink.collectGarbage();

        timer = new Timer();
        // Task 1 runs first after 60 ms and then every 60 ms until restart cancels the timer.
        timer.schedule(new Task(1), 60, 60);

        ProxyLink main = new ProxyLink(1, null);
        frames.addElement(main);
        // Opens the saved home page through an "ext:" link, or the link held in string 65 when no
        // home page is set.
        main.navigate(homePage != null && homePage.length() > 0 ? "ext:" + homePage : msgText(65), null, null);
        if (showHint) {
            // Flag 4 marks a frame whose page supplies the title bar text, as paint shows.
            open(msgText(126), null, 4, main);
        }
        display.setCurrent(this);
    }

    /** A shadow tile: kind 0 right edge, 1 bottom edge, 2..4 the corners. */
    private static Image shadow(int w, int h, int kind) {
        // Each pixel is black with alpha 0x60 - d * 0x18, where d (0..3) is the distance into the
        // fade. Alpha therefore steps 0x60, 0x48, 0x30, 0x18 and never reaches 0 within a 4-pixel
        // tile.
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Corners fade along two axes at once. For kind 3 (bottom right) at x=1, y=2, d =
                // max(1, 2) = 2, giving alpha 0x30. Kinds 2 and 4 flip y or x so that the fade
                // runs toward the top or the left.
                int d = kind == 0 ? x : kind == 1 ? y : kind == 4 ? Math.max(y, 3 - x) : kind == 2 ? Math.max(x, 3 - y) : Math.max(x, y);
                argb[y * w + x] = (0x60 - d * 0x18) << 24;
            }
        }
        // Processed alpha is kept, so the tiles blend over whatever is drawn beneath them.
        return Image.createRGBImage(argb, w, h, true);
    }

    // ---- saved state

    private static boolean readState() {
        // Only the first record of store "s" is read.
        Vector records = ProxyLink.readRecords("s");
        if (records.size() == 0) {
            return false;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(0)));
            // A first byte other than 9 counts as no state: nothing is set, activeServer is left
            // alone and false is returned.
            if (dis.read() != 9) {
                return false;
            }
            // Values read and dropped here and below keep the stream aligned. Each field is found
            // only by the bytes before it, so reads must not be reordered, removed or resized.
            dis.readUTF();
            dis.readUTF();
            // Only the bit with value 2 of this flag byte is used.
            compactMode = (dis.read() & 2) != 0;
            dis.readBoolean();
            dis.skipBytes(15);
            imagesEnabled = dis.readBoolean();
            imageQuality = dis.readInt();
            landscapeMode = dis.readBoolean();
            registered = dis.readBoolean();
            autoUpdate = dis.readBoolean();
            fitText = dis.readBoolean();
            fontSetting = dis.readInt();
            zoomSetting = dis.readInt();
            savedScreenWidth = dis.readInt();
            savedScreenHeight = dis.readInt();
            memoryLimit = dis.readLong();
            totalTraffic = dis.readLong();
            serverListVersion = dis.readUTF();
            selectedIndex = dis.readInt();
            startMode = dis.readInt();
            layoutMode = dis.readInt();
            dis.readBoolean();
            languageIndex = dis.read();
            homePage = dis.readUTF();
            showStatus = dis.readBoolean();
            connectionType = dis.read();
            serverIndex = dis.readByte();
            probeServers = dis.readBoolean();
            // The 32 saved seed bytes are mixed into the entropy pool rather than kept.
            byte[] seed = new byte[32];
            dis.readFully(seed);
            entropy.update(seed, 0, 32);
            sessionId = dis.readLong();
            dis.readFully(authCookie);
            // keyId is prefixed by one unsigned byte giving its length, so it holds at most 255
            // bytes.
            keyId = new byte[dis.read()];
            dis.readFully(keyId);
            serverModulus = readWords(dis);
            serverSignature = readWords(dis);
            termsAccepted = dis.readBoolean();
            ssrEnabled = dis.readBoolean();
            overviewMode = dis.readBoolean();
            rotateScreen = dis.readBoolean();
            fullScreen = dis.readBoolean();
            keyClicks = dis.readBoolean();
            dis.skipBytes(14);
            dis.readUTF();
            dis.readUTF();
            dis.skipBytes(3);
            recentPages.removeAllElements();
            // A count byte, then that many UTF strings. A -1 at the end of the stream ends the
            // loop at once.
            for (int n = dis.read(); n > 0; n--) {
                recentPages.addElement(dis.readUTF());
            }
            dis.skipBytes(3);
            autoComplete = dis.readBoolean();
        }
        catch (Exception e) {
            // keep what could be read
        }
        // Also reached after a short or damaged record, so true means a record of version 9 was
        // found even if only part of it was read. A serverIndex of -1 maps to server 0.
        activeServer = Math.max(serverIndex, 0);
        return true;
    }

    /**
     * Reads a signed short word count, then 4 bytes per big-endian word. A count of 0 gives null;
     * a count of 2 reads 8 bytes into two ints.
     */
    private static int[] readWords(DataInputStream dis) throws java.io.IOException {
        int n = dis.readShort();
        if (n == 0) {
            return null;
        }
        byte[] b = new byte[n << 2];
        dis.readFully(b);
        return toInts(b, 0, b.length);
    }

    /**
     * Each record becomes a four-slot item from Page.newItem. The first byte is skipped, then come
     * a UTF string, a UTF string, a short-length byte array (left unset when the length is 0 or
     * less) and a UTF string. A damaged record is dropped, so the list can be shorter than the
     * store.
     */
    private static Vector readList(String name) {
        Vector records = ProxyLink.readRecords(name);
        Vector list = new Vector();
        for (int i = 0; i < records.size(); i++) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
                Object[] item = Page.newItem();
                dis.read();
                item[0] = dis.readUTF();
                item[1] = dis.readUTF();
                int n = dis.readShort();
                if (n > 0) {
                    item[2] = new byte[n];
                    dis.readFully((byte[]) item[2]);
                }
                item[3] = dis.readUTF();
                list.addElement(item);
            }
            catch (Exception e) {
                // skip a damaged record
            }
        }
        return list;
    }

    public static void saveList(Vector list) {
        // The store is chosen by object identity, so only the vectors held in these fields map to
        // their own stores. Any other vector, not just searchEngines, is written to "e1".
        ProxyLink.writeBlock(list == historyList ? "h1" : list == bookmarks ? "b1" : list == speedDials ? "d1" : "e1", list);
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {
            // not there
        }
    }

    public static int addRecord(RecordStore rs, byte[] data) throws RecordStoreException {
        return rs.addRecord(data, 0, data.length);
    }

    public static Object[] entryAt(Vector list, int i) {
        return (Object[]) list.elementAt(i);
    }

    /**
     * Gives 0 for any slot that isn't an Integer, including null.
     */
    public static int fieldOf(Object[] item, int n) {
        return item[n] instanceof Integer ? ((Integer) item[n]).intValue() : 0;
    }

    public static boolean isEmptyEntry(Object[] item) {
        return item == null || item[0] == null || "".equals(item[0]) || "www.".equals(item[0]);
    }

    public static Page cachedPage(Object[] item) {
        // With no cache table there is no lookup. A hit is marked fromCache so callers can tell it
        // apart from a fresh load.
        if (cacheTable == null) {
            return null;
        }
        Page page = (Page) cacheTable.get(Page.cacheKey((String) item[0]));
        if (page != null) {
            page.fromCache = true;
        }
        return page;
    }

    public static void restart() {
        // The state and all four lists are stored first, so the new instance, whose constructor
        // reads them back, starts from the same data. The old timer is cancelled so that two tasks
        // don't run at once.
        ProxyLink.saveState();
        for (int i = 0; i < 4; i++) {
            saveList(i == 0 ? historyList : i == 1 ? bookmarks : i == 2 ? speedDials : searchEngines);
        }
        screen.timer.cancel();
        new BrowserController();
    }

    // ---- strings and resources

    public static void loadResourceIndex() throws java.io.IOException {
        // Runs only once, and the whole "/t" archive then stays in memory as resourceIndex.
        if (resourceIndex != null) {
            return;
        }
        InputStream is = ProxyLink.resourceStream("/t");
        ExposedByteStream out = new ExposedByteStream(4096);
        byte[] buf = new byte[1024];
        // Stops at the end of the stream (-1), and also on a read of 0 bytes.
        for (int n; (n = is.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        is.close();
        resourceIndex = out.toByteArray();
    }

    public static String msgText(int i) {
        // File 0 is a short count followed by that many UTF strings. On any failure "" is returned
        // and strings stays null, so a later call retries.
        if (strings == null) {
            try {
                DataInputStream dis = Page.openResource(0);
                String[] table = new String[dis.readShort()];
                for (int n = 0; n < table.length; n++) {
                    table[n] = dis.readUTF();
                }
                strings = table;
            }
            catch (Exception e) {
                return "";
            }
        }
        // Out-of-range indexes, negative ones included, give "" rather than throwing.
        return i >= 0 && i < strings.length ? strings[i] : "";
    }

    public static int keyOf(String s) {
        // Called only to force the table to load.
        msgText(0);
        // A linear scan that returns the first match. It gives -1 for null input, a failed load or
        // no match.
        for (int i = 0; s != null && strings != null && i < strings.length; i++) {
            if (strings[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasPrefix(String link, String prefix) {
        return link != null && link.startsWith(prefix);
    }

    public static String stripPrefix(String link) {
        // Returns everything after the first colon, so "ext:page" gives "page". With no colon,
        // indexOf gives -1 and the whole string comes back.
        return link.substring(link.indexOf(':') + 1);
    }

    public static int parseIndex(String link) {
        // Throws NumberFormatException when the text after the colon isn't a decimal integer.
        return Integer.parseInt(stripPrefix(link));
    }

    /** The value of name in "a=1&b=2", or null. */
    public static String paramOf(String params, String name) {
        if (params == null) {
            return null;
        }
        // Prefixing "&" lets the first pair match like the others and stops "b" matching inside
        // "ab=". For "a=1&b=2" and "b", s is "&a=1&b=2" and the match is at 4. The value starts at
        // 4 + 1 + 2 = 7 and runs to the end, giving "2".
        String s = "&" + params;
        int i = s.indexOf("&" + name + "=");
        if (i < 0) {
            return null;
        }
        i += name.length() + 2;
        int end = s.indexOf('&', i);
        // The value is returned as it stands, without decoding.
        return s.substring(i, end < 0 ? s.length() : end);
    }

    public static String getProperty(String name) {
        return midlet != null ? midlet.getAppProperty(name) : null;
    }

    public static String urlEncode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] b;
        try {
            // The platform's default charset is used only if UTF-8 is refused.
            b = s.getBytes("UTF-8");
        }
        catch (Exception e) {
            b = s.getBytes();
        }
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            // Letters, digits and -_.* pass through, a space becomes +, and every other byte
            // becomes %XX in upper case. "é" is C3 A9 in UTF-8 and becomes "%C3%A9".
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
                sb.append((char) c);
            }
            else if (c == ' ') {
                sb.append('+');
            }
            else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    public static String deviceInfo(int kind) {
        // Kind 0 is the platform property, kind 1 the client version and build joined by "/", and
        // any other kind the locale. A missing property gives "", or "en" for kind 2.
        String s = kind == 0 ? System.getProperty("microedition.platform")
                : kind == 1 ? clientVersion + "/" + buildId : System.getProperty("microedition.locale");
        return s != null ? s : kind == 2 ? "en" : "";
    }

    public static String serverUrl() {
        // activeServer must be within servers; an empty list gives "".
        return servers.length > 0 ? servers[activeServer] : "";
    }

    public static boolean keyExpired() {
        // Compares the clock in milliseconds against sessionId, so the value stored there acts as
        // an expiry time.
        return System.currentTimeMillis() >= sessionId;
    }

    public static void startThread(Runnable r) {
        new Thread(r).start();
    }

    // ---- bytes, words and the crypto helpers

    public static byte[] fromHex(String hex) {
        // Takes two hex digits per byte, in either case: "0aFF" gives {0x0A, 0xFF}. An odd last
        // digit is ignored, and a non-hex pair throws NumberFormatException.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static int[] toInts(byte[] b, int off, int len) {
        // Reads big-endian words. len >> 2 drops any 1 to 3 trailing bytes.
        int[] w = new int[len >> 2];
        for (int i = 0; i < w.length; i++) {
            w[i] = readInt(b, off + 4 * i);
        }
        return w;
    }

    public static byte[] toBytes(int[] w) {
        byte[] b = new byte[w.length << 2];
        for (int i = 0; i < w.length; i++) {
            putInt(w[i], b, 4 * i);
        }
        return b;
    }

    public static void putInt(int v, byte[] b, int off) {
        // Most significant byte first, matching readInt and DataOutputStream.
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    public static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    public static int readShort(byte[] b, int off) {
        // Unsigned, giving 0..65535.
        return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

    public static String readUtf(byte[] b, int off) {
        try {
            // Reads a 2-byte length and modified UTF-8 starting at off. Bad or short data gives
            // "".
            return new DataInputStream(new ByteArrayInputStream(b, off, b.length - off)).readUTF();
        }
        catch (Exception e) {
            return "";
        }
    }

    public static int utfLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += c >= 1 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        return n;
    }

    public static boolean sameBytes(byte[] a, byte[] b) {
        // Neither array may be null.
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static int sigmaCh(int e, int f, int g) {
        // The sum of two parts: e rotated right by 6, 11 and 25 (XORed), and the choice of f where
        // e has 1 bits and g where it has 0 bits. All arithmetic wraps at 32 bits.
        return ((e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7)) + (e & f ^ ~e & g);
    }

    public static int sigmaMaj(int a, int b, int c) {
        // The sum of a rotated right by 2, 13 and 22 (XORed) and the majority bit of a, b and c in
        // each position.
        return ((a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10)) + (a & b ^ a & c ^ b & c);
    }

    /** Feeds time, free memory and a counter into the entropy pool. */
    public static void seedRandom(int counter) {
        // Each value goes in as a big-endian int, and the time is cut to its low 32 bits.
        entropy.writeIntBE((int) System.currentTimeMillis());
        entropy.writeIntBE((int) Runtime.getRuntime().freeMemory());
        entropy.writeIntBE(counter);
    }

    /**
     * Canonical Huffman code as a tree of child pairs: a value >= 0 is the
     * offset of the next pair, a leaf is negative with its symbol in the low
     * 12 bits.
     */
    public static void buildHuffman(byte[] lengths, int count, short[] table) {
        // next first counts codes per length (lengths up to 16), then holds the first canonical
        // code of each length. Zero lengths are counted and then cleared, so they take no codes.
        int[] next = new int[17];
        for (int i = 0; i < count; i++) {
            next[lengths[i]]++;
        }
        next[0] = 0;
        int code = 0;
        // With lengths {2, 1, 3, 3} there is one code of length 1, one of length 2 and two of
        // length 3. The first codes become 0, 2 (binary 10) and 6 (110), so symbol 1 gets 0,
        // symbol 0 gets 10, and symbols 2 and 3 get 110 and 111.
        for (int bits = 1; bits <= 16; bits++) {
            int n = next[bits];
            next[bits] = code;
            code = (code + n) << 1;
        }
        // The table is cleared because 0 marks an unused child slot. No child ever points back to
        // the root pair at 0, so 0 is free to mean empty.
        for (int i = 0; i < table.length; i++) {
            table[i] = 0;
        }
        // Pairs are handed out from offset 2, since the root pair takes offsets 0 and 1.
        int free = 2;
        for (int symbol = 0; symbol < count; symbol++) {
            int len = lengths[symbol];
            if (len == 0) {
                continue;
            }
            int c = next[len]++;
            int node = 0;
            // Walks the code from its top bit down, creating a pair for each missing inner node;
            // the last bit picks the leaf slot. A length-1 code skips the loop and sits directly
            // in the root pair.
            for (int bit = len - 1; bit > 0; bit--) {
                int slot = node + (c >> bit & 1);
                if (table[slot] == 0 && free < table.length) {
                    table[slot] = (short) free;
                    free += 2;
                }
                node = table[slot];
            }
            // The 0x8000 bit makes the short negative, which tells a leaf apart from a pair
            // offset.
            table[node + (c & 1)] = (short) (0x8000 | symbol);
        }
    }

    /** msg^65537 mod modulus on big-endian words (Montgomery multiplication). */
    public static int[] rsa(int[] msg, int[] modulus) {
        // Words are turned around into little-endian longs, each holding 32 unsigned bits. A
        // message with fewer words than the modulus is padded with zeros at the top.
        int n = modulus.length;
        long[] m = new long[n];
        long[] a = new long[n];
        for (int i = 0; i < n; i++) {
            m[i] = modulus[n - 1 - i] & 0xffffffffL;
            a[i] = i < msg.length ? msg[msg.length - 1 - i] & 0xffffffffL : 0;
        }
        // Newton steps find the inverse of the lowest modulus word mod 2^32. An odd value is its
        // own inverse to 3 bits and each step doubles the correct bits, so 5 steps give 96, more
        // than 32. The modulus must be odd.
        int inv = (int) m[0];
        for (int i = 0; i < 5; i++) {
            inv *= 2 - (int) m[0] * inv;
        }
        // m0 = -m^-1 mod 2^32, the factor that makes each reduction step clear the lowest word.
        long m0 = -inv & 0xffffffffL;

        // R^2 mod m by doubling
        long[] r2 = new long[n];
        r2[0] = 1;
        // 64n doublings of 1 give 2^(64n) = R^2 mod m, with R = 2^(32n). A carry out of the top
        // word means the value passed 2^(32n), and subtracting m with its own borrow dropped still
        // gives the right residue.
        for (int i = 0; i < 64 * n; i++) {
            long carry = 0;
            for (int j = 0; j < n; j++) {
                long v = (r2[j] << 1) | carry;
                carry = v >>> 32;
                r2[j] = v & 0xffffffffL;
            }
            if (carry != 0 || compare(r2, m) >= 0) {
                subtract(r2, m);
            }
        }
        // A Montgomery product with R^2 moves the message into Montgomery form, a·R mod m.
        long[] x = montgomery(a, r2, m, m0);
        long[] base = x;
        // Sixteen squarings give a^(2^16)·R, and one more product with a·R gives a^65537·R, since
        // 65537 = 2^16 + 1.
        for (int i = 0; i < 16; i++) {
            x = montgomery(x, x, m, m0);
        }
        x = montgomery(x, base, m, m0);
        long[] one = new long[n];
        one[0] = 1;
        // A product with plain 1 divides by R, leaving a^65537 mod m in normal form.
        x = montgomery(x, one, m, m0);
        int[] out = new int[n];
        // Converts back to big-endian int words, as many as the modulus has.
        for (int i = 0; i < n; i++) {
            out[n - 1 - i] = (int) x[i];
        }
        return out;
    }

    private static long[] montgomery(long[] a, long[] b, long[] m, long m0) {
        // Computes a·b·R^-1 mod m word by word. Each outer step adds a·b[i], then adds q·m with q
        // chosen so the lowest word becomes zero, and shifts everything down one word.
        int n = m.length;
        long[] t = new long[n + 2];
        for (int i = 0; i < n; i++) {
            long c = 0;
            for (int j = 0; j < n; j++) {
                // at most (2^32-1)^2 + 2 (2^32-1): fits 64 bits unsigned
                long v = t[j] + a[j] * b[i] + c;
                c = v >>> 32;
                t[j] = v & 0xffffffffL;
            }
            // The top two words take the carry, so t never needs more than n + 2 words.
            long v = t[n] + c;
            t[n] = v & 0xffffffffL;
            t[n + 1] = v >>> 32;
            // q = t[0]·m0 mod 2^32 makes t[0] + q·m[0] divisible by 2^32, so that word is dropped
            // rather than stored.
            long q = t[0] * m0 & 0xffffffffL;
            v = t[0] + q * m[0];
            c = v >>> 32;
            for (int j = 1; j < n; j++) {
                v = t[j] + q * m[j] + c;
                c = v >>> 32;
                t[j - 1] = v & 0xffffffffL;
            }
            v = t[n] + c;
            t[n - 1] = v & 0xffffffffL;
            t[n] = t[n + 1] + (v >>> 32);
        }
        long[] r = new long[n];
        System.arraycopy(t, 0, r, 0, n);
        // One conditional subtraction ends the reduction. A nonzero t[n] means the value passed
        // 2^(32n), so it is reduced as well.
        if (t[n] != 0 || compare(r, m) >= 0) {
            subtract(r, m);
        }
        return r;
    }

    private static int compare(long[] a, long[] b) {
        // Compares from the highest index, which holds the most significant word. Words are below
        // 2^32, so signed long comparison is correct.
        for (int i = a.length - 1; i >= 0; i--) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static void subtract(long[] a, long[] b) {
        // Computes a - b in place over 32-bit words. A final borrow is dropped, so the result
        // wraps mod 2^(32n), as rsa's carry case needs.
        long borrow = 0;
        for (int i = 0; i < a.length; i++) {
            long v = a[i] - b[i] - borrow;
            borrow = v < 0 ? 1 : 0;
            a[i] = v & 0xffffffffL;
        }
    }

    // ---- drawing helpers

    public static int clamp(int v, int min, int max) {
        // When max < min the range is empty and min wins: clamp(5, 0, -1) gives max(0, -1) = 0.
        return v < min ? min : v > max ? Math.max(min, max) : v;
    }

    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are exclusive, so rectangles that only touch, or have zero width or height, don't
        // overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Narrows the clip; resetClip restores the clip from before the last call. */
    public static void clipRect(Graphics g, int x, int y, int w, int h) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        // Each channel is interpolated on its own across the rows. From 0x000000 to 0x0000FF over
        // 5 rows, row 2 has blue 0 + 255·2/4 = 127. A height of 1 divides by 1 and draws the top
        // colour, and any alpha byte is dropped.
        for (int i = 0; i < h; i++) {
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = top >> shift & 0xff;
                color |= (a + ((bottom >> shift & 0xff) - a) * i / Math.max(h - 1, 1)) << shift;
            }
            g.setColor(color);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** Blends argb over the area; rounded leaves the corners out. */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb, boolean rounded) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // One row buffer is reused. drawRGB with processed alpha blends it, and the 0 pixels at
        // the corners leave the background as it was.
        int[] row = new int[w];
        for (int j = 0; j < h; j++) {
            // The inset is 3, 2 and 1 pixels on the first three and last three rows and 0 between.
            // Rows 0..9 of a 10-row area get 3, 2, 1, 0, 0, 0, 0, 1, 2, 3.
            int inset = rounded ? Math.max(0, 3 - Math.min(j, h - 1 - j)) : 0;
            for (int i = 0; i < w; i++) {
                row[i] = i < inset || i >= w - inset ? 0 : argb;
            }
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    public static void drawBar(Graphics g, int x, int y, int w, int h) {
        // The gradient sits inside the 1-pixel border drawn by drawRect.
        fillGradient(g, x + 1, y + 1, w - 1, h - 1, colors[7], colors[8]);
        g.setColor(colors[16]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static Font fontFor(int style) {
        return fonts[style];
    }

    public static int lineHeight(Font font) {
        return font.getHeight();
    }

    /** Eases from start to target over 250 ms; keeps animating set while it moves. */
    public static int scrollStep(int current, int target, int start, int startTime) {
        // Both times are cut to int, so the difference stays right when the millisecond count
        // wraps.
        int t = (int) System.currentTimeMillis() - startTime;
        if (t >= 250 || current == target) {
            return target;
        }
        animating = true;
        int left = 250 - t;
        // A quadratic ease-out: the distance still to go is (start - target)·left²/250², and 62500
        // is 250². Going from 0 to 100 at t = 125, left is 125 and the result is 100 -
        // 100·15625/62500 = 75.
        return target + (int) ((long) (start - target) * left * left / 62500);
    }

    // ---- the screen

    public boolean hasTopBar() {
        return !fullScreen;
    }

    public boolean hasBottomBar() {
        return !fullScreen;
    }

    private ProxyLink top() {
        // The stack is never empty, because index 0 is added in the constructor and neither
        // popPage nor go removes it.
        return (ProxyLink) frames.lastElement();
    }

    public void open(String link, String sep, int flags, ProxyLink parent) {
        // The new frame goes on top, so it gets input and is painted last.
        ProxyLink frame = new ProxyLink(flags, parent);
        frames.addElement(frame);
        frame.navigate(link, null, sep);
        notifyUpdate();
    }

    public void popPage(ProxyLink frame) {
        int i = frames.indexOf(frame);
        // Index 0, the main frame, is ignored, and so are frames not on the stack.
        if (i <= 0) {
            return;
        }
        // Truncates the stack at this frame, removing it and every dialog above it.
        frames.setSize(i);
        if (frame.parent != null && frame.parent.currentPage != null) {
            // The parent's page stops being busy once its dialog closes. The main frame is marked
            // for a full redraw because the area under the dialog is uncovered.
            frame.parent.currentPage.setBusy(false);
        }
        ((ProxyLink) frames.elementAt(0)).needsRedraw = true;
        notifyUpdate();
    }

    public void go(String link) {
        // Closes every dialog and reuses the main frame.
        frames.setSize(1);
        ProxyLink main = (ProxyLink) frames.elementAt(0);
        main.needsRedraw = true;
        main.navigate(link, null, null);
        notifyUpdate();
    }

    public void setFullScreen(boolean on) {
        fullScreen = on;
        notifyUpdate();
    }

    public static void notifyUpdate() {
        // Calls that arrive before the canvas exists are ignored.
        if (screen == null) {
            return;
        }
        // Every frame is laid out again and its page refreshed, bottom to top. Only then does the
        // top frame set the softkeys and a repaint get requested.
        for (int i = 0; i < screen.frames.size(); i++) {
            ProxyLink frame = (ProxyLink) screen.frames.elementAt(i);
            frame.layout();
            if (frame.currentPage != null) {
                frame.currentPage.refresh();
            }
        }
        screen.updateSoftkeys();
    }

    public static void onPageDone() {
        notifyUpdate();
    }

    public void updateSoftkeys() {
        if (frames.size() > 0) {
            top().updateSoftkeys();
        }
        repaint();
    }

    public void onLoading() {
        loading = 1;
        repaint();
    }

    public void onConnecting() {
        loading = 2;
        repaint();
    }

    public void onLoaded() {
        loading = 0;
        repaint();
    }

    public void alert(String title, String text) {
        Alert a = new Alert(title, text, null, AlertType.INFO);
        // Stays until dismissed, then returns to this canvas.
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a, this);
    }

    public void showMemoryWarning(int text) {
        lowMemory = true;
        alert("", msgText(text));
    }

    public void openUrl(String text) {
        // Opens the address editor (mode 1). Each recent page is added as a command labelled with
        // its address, and commandAction takes that label as the text when it is chosen.
        edit(1, msgText(80), text, TextField.URL, null);
        for (int i = 0; i < recentPages.size(); i++) {
            // Priorities start at 3 so these commands follow OK and Cancel.
            editor.addCommand(new Command((String) recentPages.elementAt(i), Command.SCREEN, 3 + i));
        }
    }

    /** Asks for a query and opens the engine's address with it in place of %s. */
    public static void search(String address, String query, int from, boolean now) {
        // Works in two passes. The first keeps the address and opens the query editor, and that
        // editor's OK comes back through commandAction with now set.
        if (!now) {
            screen.searchAddress = address;
            screen.edit(3, "Search", query, TextField.ANY, null);
            return;
        }
        // Only the first "%s" at or after from is replaced; with none, the encoded query is
        // appended. For "x?q=%s" and "a b" the link becomes "ext:x?q=a+b".
        int i = address.indexOf("%s", from);
        screen.go("ext:" + (i < 0 ? address + urlEncode(query)
                : address.substring(0, i) + urlEncode(query) + address.substring(i + 2)));
    }

    /** The text editor: mode 1 address, 2 a page's field, 3 a search query. */
    public void edit(int mode, String title, String text, int constraints, Page page) {
        editorMode = mode;
        editedPage = page;
        // Allows text up to 1024 characters. The editor field stays set so commandAction can read
        // it.
        editor = new TextBox(title, text, 1024, constraints);
        editor.addCommand(okCommand);
        editor.addCommand(cancelCommand);
        editor.setCommandListener(this);
        display.setCurrent(editor);
    }

    public void commandAction(Command c, Displayable d) {
        // The canvas is shown again first, whatever the command.
        display.setCurrent(this);
        // OK takes the edited text. Any other command gives its label, which for a recent-page
        // command is the address.
        String text = c == okCommand ? editor.getString() : c.getLabel();
        if (editorMode == 2) {
            // A page field is released on Cancel too, but only OK writes the text back.
            editedPage.setBusy(false);
            if (c == okCommand) {
                editedPage.write(text);
            }
        }
        else if (c != cancelCommand && editorMode == 3) {
            search(searchAddress, text, 0, true);
        }
        else if (c != cancelCommand) {
            // Moving the address to the front keeps the recent list free of duplicates, newest
            // first, with at most 8 entries.
            recentPages.removeElement(text);
            recentPages.insertElementAt(text, 0);
            if (recentPages.size() > 8) {
                recentPages.setSize(8);
            }
            go("ext:" + text);
        }
        repaint();
    }

    protected void sizeChanged(int w, int h) {
        // Layout depends on the new size, so every frame is laid out again.
        screenWidth = w;
        screenHeight = h;
        wideLayout = w > h;
        notifyUpdate();
    }

    protected void paint(Graphics g) {
        // The clip is reset before each frame because a frame's painting may narrow it.
        g.setClip(0, 0, screenWidth, screenHeight);
        fillRect(g, 0, 0, screenWidth, screenHeight, 0xFFFFFF);
        // Frames are painted bottom to top so that dialogs cover the main page.
        for (int i = 0; i < frames.size(); i++) {
            g.setClip(0, 0, screenWidth, screenHeight);
            try {
                ((ProxyLink) frames.elementAt(i)).paintContent(g);
            }
            catch (RuntimeException e) {
                // a page that is changing underneath is painted again next time
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        Font font = fonts[4];
        g.setFont(font);
        if (hasTopBar()) {
            fillGradient(g, 0, 0, screenWidth, topBarHeight, colors[7], colors[8]);
            // the title of the top page or dialog
            Page page = null;
            // Looks down from the top frame for the first one with flag 4, or the main frame, and
            // uses its page. The title falls back to the page's url.
            for (int i = frames.size() - 1; page == null; i--) {
                ProxyLink frame = (ProxyLink) frames.elementAt(i);
                page = i == 0 || frame.hasFlag(4) ? frame.currentPage : null;
                if (i == 0) {
                    break;
                }
            }
            String title = page == null ? "" : page.title != null ? page.title : page.url;
            // While a loading mark is shown, the title clip leaves a square of bar height free at
            // the right.
            int w = loading > 0 ? topBarHeight : 0;
            g.setColor(colors[3]);
            g.setClip(0, 0, screenWidth - w - 2, topBarHeight);
            g.drawString(title, 2, 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (loading > 0) {
                // turning loading mark: connecting is drawn hollow
                int phase = (int) (System.currentTimeMillis() / 120 % 8);
                int cx = screenWidth - w / 2 - 2;
                int cy = topBarHeight / 2;
                g.setColor(colors[11]);
                for (int k = 0; k < 8; k++) {
                    int dx = new int[] { 0, 3, 4, 3, 0, -3, -4, -3 }[k];
                    int dy = new int[] { -4, -3, 0, 3, 4, 3, 0, -3 }[k];
                    // While loading, all eight points are filled. While connecting, only the point
                    // at the current phase is filled, so the lit point circles.
                    if (k == phase || loading == 1) {
                        g.fillRect(cx + dx - 1, cy + dy - 1, 3, 3);
                    }
                    else {
                        g.drawRect(cx + dx - 1, cy + dy - 1, 2, 2);
                    }
                }
            }
        }
        if (hasBottomBar()) {
            int y = screenHeight - bottomBarHeight;
            fillGradient(g, 0, y, screenWidth, bottomBarHeight, colors[7], colors[8]);
            g.setColor(colors[3]);
            // Each softkey label is the part of that softkey's string after its first colon.
            g.drawString(stripPrefix(msgText(leftSoftkey)), 2, y + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(stripPrefix(msgText(rightSoftkey)), screenWidth - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void pressSoftkey(int softkey) {
        // Index 23 quits, running the MIDlet's destroyApp before notifyDestroyed. Any other index
        // navigates the top frame to that string.
        if (softkey == 23) {
            ((Browser) midlet).destroyApp(true);
            midlet.notifyDestroyed();
            return;
        }
        top().navigate(msgText(softkey), null, null);
    }

    protected void keyPressed(int code) {
        try {
            // Codes -6 and -7 pick the left and right softkey. Digits go to the frame as their
            // character codes (48..57), which can't clash with the game action values passed in
            // the other branch.
            if (code == -6 || code == -7) {
                pressSoftkey(code == -6 ? leftSoftkey : rightSoftkey);
            }
            else if (code >= '0' && code <= '9') {
                top().keyAction(code, 0);
            }
            else {
                int action = getGameAction(code);
                if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
                    top().keyAction(action, 0);
                }
            }
        }
        catch (RuntimeException e) {
            // a command that does not apply here
        }
        // Softkeys are refreshed even when the key's action threw.
        updateSoftkeys();
    }

    protected void keyRepeated(int code) {
        // Only direction keys repeat; FIRE, digits and softkeys act once per press.
        int action = getGameAction(code);
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            keyPressed(code);
        }
    }

    protected void pointerPressed(int x, int y) {
        pressedFrame = null;
        // A press on the bottom bar picks the softkey by screen half.
        if (hasBottomBar() && y >= screenHeight - bottomBarHeight) {
            pressSoftkey(x < screenWidth / 2 ? leftSoftkey : rightSoftkey);
            return;
        }
        ProxyLink frame = top();
        // A press outside a dialog closes it. The main frame alone on the stack takes every press.
        if (!frame.contains(x, y) && frames.size() > 1) {
            popPage(frame);
            return;
        }
        pressedFrame = frame;
        frame.pointerDown(x, y);
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        // Drags go to the frame that got the press, even after the stack changes.
        if (pressedFrame != null) {
            pressedFrame.dragTo(x, y);
            pressedFrame.pointerMoved(x, y);
            repaint();
        }
    }

    protected void pointerReleased(int x, int y) {
        if (pressedFrame != null) {
            pressedFrame.pointerRelease();
            pressedFrame = null;
        }
        updateSoftkeys();
    }
}

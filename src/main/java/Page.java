/*
 * Shows one page of a frame: its elements come either from bundled resource 1, when
 * BrowserController.keyOf knows the address, or from ProxyLink.connect on a thread of its own, and
 * read() parses either source into element arrays. finishLoad then takes the title and softkeys,
 * calls layout() to turn elements into positioned runs with a bounding box per element, and
 * restores a saved scroll and focus through applyOptions. Painting, smooth scrolling (scrollBy
 * then tick), keyboard and pointer focus, and activate() all work on those boxes. The elements and
 * runs vectors are replaced whole and read under the page's lock by read, layout and paintContent.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One document of a frame: loads an internal page or a page from the proxy,
 * keeps its elements, lays them out, paints them and handles focus, forms
 * and scrolling.
 */
public final class Page implements Runnable {
    /**
     * Gap in pixels kept at the left, top and right of the laid-out content, and left around a box
     * when focus scrolls to it.
     */
    private static final int MARGIN = 3;
    /**
     * Run kinds, stored in slot 7 of a run's geometry; paintContent chooses how to draw a run by
     * this value.
     */
    private static final int TEXT = 0;
    private static final int FIELD = 1;
    private static final int CHECKBOX = 2;
    private static final int SELECT = 3;
    private static final int BUTTON = 4;
    private static final int IMAGE = 5;

    /**
     * The address as navigated, with any #anchor; cache and key lookups use cacheKey(url) instead.
     */
    public String url;
    public String title;
    public byte[] params;
    public String postData;
    /**
     * Set only through setState: 1 when loading starts, 2 before reading, 3 at the first element,
     * 4 then 5 after a load, 4 then 6 after a failure, 7 when stopped before reaching 5.
     */
    public int state;
    public boolean reload;
    public boolean loadImages;
    public boolean temporary;
    public boolean fromCache;
    public boolean choiceMode;
    /**
     * Option values picked on a select's list, each stored as its own key and value; seeded from
     * the select's current values while empty.
     */
    public Hashtable selection = new Hashtable();
    /**
     * One of the arrays in elements, or null; compared by identity through indexOf and contains.
     */
    public Object focus;
    public boolean autoOverview;
    /**
     * Six ints as item() builds them: focus x and y, scroll x and y, overview as 1 or 0, focus
     * index (-1 for none).
     */
    public int[] options;
    public int pageWidth;
    public int pageHeight;
    /**
     * -1 means no softkey; both are set from a 'k' element in finishLoad.
     */
    public int leftSoftkey = -1;
    public int rightSoftkey = -1;
    /**
     * Written by prepareRepaint; a width and height of 0 mean nothing changed.
     */
    public int dirtyX;
    public int dirtyY;
    public int dirtyWidth;
    public int dirtyHeight;

    private final ProxyLink frame;
    /**
     * Slot 3 of the item when it is a String; handed back by target() and searched for parameters
     * such as "b" and "list".
     */
    private String sep;
    /**
     * Key of the address from BrowserController.keyOf; -1 means the page comes over the
     * connection, 0 or more means a bundled page whose key chooses dialog behaviour.
     */
    private int token = -1;
    // element: { Integer tag, String[] parts, Image, int[] box }
    private Vector elements = new Vector();
    // run: { int[] { x, y, w, h, font, color, element, kind }, String }
    private Vector runs = new Vector();
    /**
     * Total width used by the last layout, -1 until the first; refresh and setItem test it.
     */
    private int layoutWidth = -1;
    private int scrollX;
    private int scrollY;
    /**
     * Where scrolling is heading; scrollX and scrollY move toward it in tick.
     */
    private int targetX;
    private int targetY;
    /**
     * Position and time at which the current smooth scroll began, passed to scrollStep.
     */
    private int startX;
    private int startY;
    private int startTime;
    private boolean overview;
    private boolean busy;
    /**
     * Set by stop and after the gettitle request; run then drops a late stream or error silently.
     */
    private boolean stopped;
    private ConnectionInputStream stream;
    /**
     * The element last changed by a checkbox toggle or write; prepareRepaint turns its box into
     * the dirty area and clears it.
     */
    private Object[] changed;
    private Object pressed;
    private int pressX;
    private int pressY;
    private int pointerX;
    private int pointerY;
    /**
     * Scroll position at the press; a drag is measured from it, not from the last move.
     */
    private int pressScrollX;
    private int pressScrollY;
    private boolean dragged;

    public Page(ProxyLink frame) {
        this.frame = frame;
    }

    /**
     * Slots this class uses: 0 address, 1 title, 2 params, 3 target, 5 an Integer set by
     * storeInto, 7 the options ints, 8 the page itself.
     */
    public static Object[] newItem() {
        return new Object[9];
    }

    public static DataInputStream openResource(int id) {
        return new DataInputStream(new ByteArrayInputStream(ProxyLink.loadResource(id)));
    }

    /** The address without its #anchor. */
    public static String cacheKey(String url) {
        // Example: "a.html#top" gives "a.html"; without a '#' the same string comes back.
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    /**
     * Copies the address, params and target; a null title keeps the current one.
     */
    public void setItem(Object[] item) {
        url = (String) item[0];
        if (item[1] != null) {
            title = (String) item[1];
        }
        params = (byte[]) item[2];
        sep = item[3] instanceof String ? (String) item[3] : null;
        // Saved options are copied, six ints at least; they are applied now only if a layout
        // exists, otherwise finishLoad applies them after loading.
        if (item.length > 7 && item[7] instanceof int[]) {
            options = new int[6];
            System.arraycopy(item[7], 0, options, 0, 6);
            if (layoutWidth >= 0) {
                applyOptions();
            }
        }
        else if (layoutWidth >= 0) {
            // a cached page opened afresh starts at its top
            options = new int[] { 0, 0, 0, 0, overview ? 1 : 0, -1 };
            applyOptions();
        }
    }

    /**
     * Snapshot from which setItem can bring the page back at the same place.
     */
    public Object[] item() {
        Object[] item = newItem();
        item[0] = url;
        item[1] = title;
        item[2] = params;
        item[3] = sep;
        int[] box = focusBox();
        // With no focus, slots 0 and 1 hold the scroll position; the focus index is -1 as elements
        // never holds null.
        item[7] = new int[] { box != null ? box[0] : scrollX, box != null ? box[1] : scrollY, scrollX, scrollY,
                overview ? 1 : 0, elements.indexOf(focus) };
        item[8] = this;
        return item;
    }

    public String target() {
        return sep;
    }

    /**
     * Jumps without animation; a stored focus index out of range gives no focus, and scrollBy
     * clamps to the current page size and refocuses if the restored focus is out of view.
     */
    private void applyOptions() {
        scrollX = targetX = options[2];
        scrollY = targetY = options[3];
        focus = options[5] >= 0 && options[5] < elements.size() ? elements.elementAt(options[5]) : null;
        scrollBy(0, 0, false, true);
    }

    // ---- loading

    public void load(String post, boolean keepScroll) {
        // Unless keepScroll, options reset to the top with no focus but keep the overview flag.
        postData = post;
        if (!keepScroll && options != null) {
            options = new int[] { 0, 0, 0, 0, options[4], -1 };
        }
        // Pages of a frame without flag 1 are marked temporary.
        temporary = !frame.hasFlag(1);
        token = BrowserController.keyOf(cacheKey(url));
        // Unknown addresses load on a thread running run(); this method then returns before
        // anything is read.
        if (token < 0) {
            BrowserController.startThread(this);
            return;
        }
        fromCache = true;
        setState(1);
        try {
            // Resource 1 holds pages one after another: a UTF address, then tagged UTF entries up
            // to a tag byte of 0 or less.
            DataInputStream dis = openResource(1);
            while (!dis.readUTF().equals(url)) {
                // Skips the entries of a page whose address differs; a missing address ends in
                // EOFException, caught below.
                while (dis.read() > 0) {
                    dis.readUTF();
                }
            }
            // "keep" re-shows a dialog without refilling the slots, so values already entered
            // stay; run's gettitle branch relies on this.
            if (!"keep".equals(post)) {
                prepareSlots();
            }
            read(dis);
        }
        catch (IOException e) {
            // no such page: it stays empty
        }
        // Runs also after a read error, so an unknown page still ends laid out, empty, at state 5.
        finishLoad();
    }

    /** Fills the dialog slots from what the dialog is about. */
    private void prepareSlots() {
        // The slots are shared with other pages; valueOf and write read and fill them by field
        // name.
        Object[] slots = BrowserController.slots;
        String source = openerLink();
        // The opener's link prefix chooses the list: speeddial: or search:, otherwise bookmarks.
        Vector list = BrowserController.hasPrefix(source, "speeddial:") ? BrowserController.speedDials
                : BrowserController.hasPrefix(source, "search:") ? BrowserController.searchEngines : BrowserController.bookmarks;
        if (token == 100 || token == 101 || token == 89 || token == 52 || token == 47) {
            // These keys start without a picked speed dial; cases 100, 44 and 45 may set one
            // below.
            BrowserController.pickedIndex = -1;
        }
        switch (token) {
            case 101:
            case 89: {
                Object[] last = BrowserController.lastState != null ? BrowserController.lastState : newItem();
                // With a "b" parameter in the target the slots take that link with an empty title;
                // otherwise the last saved state fills them.
                String link = BrowserController.paramOf(sep, "b");
                slots[0] = link != null ? link : last[0];
                slots[1] = link != null ? "" : last[1];
                slots[2] = link != null ? null : last[2];
                break;
            }
            case 100:
            case 44:
            case 45: {
                // The index parsed from the opener's link selects the entry, whose first three
                // fields fill the slots.
                Object[] item = BrowserController.entryAt(list, BrowserController.parseIndex(source));
                System.arraycopy(item, 0, slots, 0, 3);
                if (list == BrowserController.speedDials) {
                    BrowserController.pickedIndex = BrowserController.parseIndex(source);
                }
                break;
            }
            case 52:
            case 47:
                slots[0] = token == 52 ? "www." : "";
                slots[1] = "";
                slots[2] = null;
                break;
            case 54: {
                // The "list" parameter chooses which list a key-54 page shows; anything else shows
                // bookmarks.
                String name = BrowserController.paramOf(sep, "list");
                BrowserController.activeList = "history".equals(name) ? BrowserController.historyList
                        : "speeddials".equals(name) ? BrowserController.speedDials : BrowserController.bookmarks;
                break;
            }
            default:
                break;
        }
    }

    public void run() {
        // Up to nine connections: attempts 0 to 7 may retry, attempt 8 may not.
        for (int attempt = 0;; attempt++) {
            Object[] values = new Object[60];
            int[] numbers = new int[60];
            // Request fields: slot 1 the address without anchor, slot 2 the post data, number 3
            // the view width, number 4 whether to send images.
            values[1] = cacheKey(url);
            values[2] = postData;
            numbers[3] = frame.viewWidth;
            numbers[4] = BrowserController.imagesEnabled || loadImages ? 1 : 0;
            ConnectionInputStream in = null;
            try {
                in = ProxyLink.connect(values, numbers);
                if (in == null) {
                    throw new IOException();
                }
                // Kept so stop() can abort it; stopped is checked after, as stop may have run
                // during connect.
                stream = in;
                if (stopped) {
                    in.abort(true);
                    return;
                }
                setState(1);
                read(new DataInputStream(in));
                // the end tag is read: the proxy may stop sending on this stream
                in.close();
                // A gettitle request produces no page of its own: its 't' element fills title slot
                // 1, the last one winning.
                if (url.startsWith("server:gettitle")) {
                    // the title goes into the dialog's title slot, and the dialog is shown again
                    for (int i = 0; i < elements.size(); i++) {
                        if (tagOf(elements.elementAt(i)) == 't') {
                            BrowserController.slots[1] = partsOf(elements.elementAt(i))[0];
                        }
                    }
                    stopped = true;
                    // "keep" makes load skip prepareSlots, so the title just set survives the
                    // re-show.
                    frame.navigate(frame.currentPage.url, "keep", frame.currentPage.target());
                    return;
                }
                finishLoad();
                // the proxy's own commands (server:...) are asked again each time
                if (BrowserController.cacheTable != null && postData == null && !url.startsWith("server:")) {
                    addToCache();
                }
                return;
            }
            catch (Exception e) {
                if (stopped) {
                    return;
                }
                // a new server key, or the next server to try
                if (in != null && attempt < 8
                        && ((in.statusFlags() & 8) != 0 || BrowserController.probeServers && BrowserController.serverIndex >= 0)) {
                    continue;
                }
                String message = in != null ? in.errorMessage() : null;
                // Locked because layout and paint read elements; the message replaces the whole
                // page.
                synchronized (this) {
                    elements.removeAllElements();
                    elements.addElement(element('x', message != null ? message : "No connection"));
                    temporary = true;
                    layout();
                }
                // 4 then 6 marks the load as ended in failure.
                setState(4);
                setState(6);
                return;
            }
        }
    }

    /** Keeps this page in the cache, in place of an older copy; the oldest goes when the cache is full. */
    private void addToCache() {
        String key = cacheKey(url);
        Object[] keys = BrowserController.cacheKeys;
        ProxyLink.clearCache(key);
        int n = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null) {
                keys[n++] = keys[i];
            }
        }
        if (n == keys.length) {
            BrowserController.cacheTable.remove(keys[0]);
            System.arraycopy(keys, 1, keys, 0, --n);
        }
        for (int i = n; i < keys.length; i++) {
            keys[i] = null;
        }
        keys[n] = key;
        BrowserController.cacheTable.put(key, this);
    }

    private void read(DataInputStream dis) throws IOException {
        // Parsed into a new vector and swapped in at the end, so paint never sees a half-read
        // list.
        Vector list = new Vector();
        if (state < 2) {
            setState(2);
        }
        // A tag byte of 0 ends the list, and so does the end of the stream (-1).
        for (int tag = dis.read(); tag > 0; tag = dis.read()) {
            if (state < 3) {
                setState(3);
            }
            Object[] e = element(tag, dis.readUTF());
            if (tag == 'i') {
                // An 'i' entry carries an int length and that many image bytes after its text.
                byte[] png = new byte[dis.readInt()];
                dis.readFully(png);
                try {
                    // Empty or undecodable data leaves no image; the element is then drawn as a
                    // box with its alt text.
                    e[2] = png.length > 0 ? Image.createImage(png, 0, png.length) : null;
                }
                catch (RuntimeException bad) {
                    // drawn as its alt text
                }
            }
            // Bundled pages pass through addInternal, which can expand, rewrite or drop entries.
            if (token >= 0) {
                addInternal(list, e);
            }
            else {
                list.addElement(e);
            }
        }
        synchronized (this) {
            elements = list;
        }
    }

    /**
     * Example: "url\0label" gives parts {"url", "label"}; "" gives {""}, so part 0 always exists.
     * The image and box slots start null.
     */
    private static Object[] element(int tag, String s) {
        Vector parts = new Vector();
        int start = 0;
        for (int i; (i = s.indexOf('\0', start)) >= 0; start = i + 1) {
            parts.addElement(s.substring(start, i));
        }
        parts.addElement(s.substring(start));
        String[] p = new String[parts.size()];
        parts.copyInto(p);
        return new Object[] { new Integer(tag), p, null, null };
    }

    private static int tagOf(Object e) {
        return ((Integer) ((Object[]) e)[0]).intValue();
    }

    private static String[] partsOf(Object e) {
        return (String[]) ((Object[]) e)[1];
    }

    /** Internal pages: lists, the opener's link in place of $, links shown only on=prefix. */
    private void addInternal(Vector list, Object[] e) {
        // Source is the opener's focused link, or null with no opener.
        String[] p = partsOf(e);
        String source = openerLink();
        int tag = tagOf(e);
        if (tag == 'l') {
            addList(list, p[0]);
            return;
        }
        // A link with an "on" parameter in part 2 is kept only when the opener's link starts with
        // that value.
        if (tag == 'a' && p.length > 2) {
            String on = BrowserController.paramOf(p[2], "on");
            if (on != null && !BrowserController.hasPrefix(source, on)) {
                return;
            }
            // Only parts 0 and 2 are rewritten, and only the first '$' in each: with source "s",
            // "x$y" becomes "xsy".
            for (int i = 0; source != null && i < 3; i += 2) {
                int at = p[i].indexOf('$');
                if (at >= 0) {
                    p[i] = p[i].substring(0, at) + source + p[i].substring(at + 1);
                }
            }
        }
        // The field named home shows the stored home page, or empty.
        if (tag == 'f' && "home".equals(p[0])) {
            p[1] = BrowserController.homePage != null ? BrowserController.homePage : "";
        }
        list.addElement(e);
    }

    private void addList(Vector out, String kind) {
        // An unknown kind shows the active list chosen by a key-54 page.
        Vector list = "bookmarks".equals(kind) ? BrowserController.bookmarks
                : "speeddials".equals(kind) ? BrowserController.speedDials
                : "history".equals(kind) ? BrowserController.historyList
                : "searchengines".equals(kind) ? BrowserController.searchEngines : BrowserController.activeList;
        String prefix = "bookmarks".equals(kind) ? "bookmark:" : "speeddials".equals(kind) ? "speeddial:"
                : "history".equals(kind) ? "history:" : "searchengines".equals(kind) ? "search:" : "";
        // "active" on any page but key 54 lists the options of the opener's focused select, not a
        // stored list.
        boolean selectOptions = "active".equals(kind) && token != 54;
        if (selectOptions) {
            // the opener's focused select: value, label pairs from part 3 on
            String[] p = partsOf(frame.parent.currentPage.focus);
            list = new Vector();
            for (int i = 3; i + 1 < p.length; i += 2) {
                list.addElement(new Object[] { p[i], p[i + 1] });
            }
            if (selection.isEmpty() && p[2].length() > 0) {
                // Example: "a,b" becomes "a,b,", giving "a" then "b"; the rest is then empty and
                // the loop ends.
                for (String rest = p[2] + ","; rest.length() > 0; rest = rest.substring(rest.indexOf(',') + 1)) {
                    String v = rest.substring(0, rest.indexOf(','));
                    selection.put(v, v);
                }
            }
        }
        boolean dials = list == BrowserController.speedDials;
        boolean multiple = selectOptions && "1".equals(partsOf(frame.parent.currentPage.focus)[1]);
        for (int n = 0; list != null && n < list.size(); n++) {
            // The history list is shown last entry first.
            int i = list == BrowserController.historyList ? list.size() - 1 - n : n;
            Object[] item = (Object[]) list.elementAt(i);
            boolean empty = !selectOptions && BrowserController.isEmptyEntry(item);
            // Empty entries are left out, except speed dials, which keep their numbered slot.
            if (empty && !dials) {
                continue;
            }
            // a search engine is named by its first field, other entries by their title
            String label = item[1] != null && ((String) item[1]).length() > 0 && list != BrowserController.searchEngines
                    ? (String) item[1] : (String) item[0];
            if (dials) {
                // Speed dials are numbered from 1: the third entry shows "3. " and its label.
                label = (i + 1) + ". " + (empty ? "" : label);
            }
            else if (multiple) {
                label = (selection.containsKey(item[0]) ? "[x] " : "[ ] ") + label;
            }
            // Select options link to their value; key 54 links to the bare number (from 1 for
            // speed dials); other lists to prefix and index, as "bookmark:3".
            String href = selectOptions ? (String) item[0] : token == 54 ? String.valueOf(dials ? i + 1 : i) : prefix + i;
            Object[] link = element('a', href + "\0" + label);
            out.addElement(link);
            // A 'b' element after each link puts every entry on its own line.
            out.addElement(element('b', ""));
            if (list == BrowserController.searchEngines && i == BrowserController.selectedIndex) {
                focus = link;
            }
        }
    }

    private void finishLoad() {
        synchronized (this) {
            // Pages with keys 54 and 7 are choice lists.
            choiceMode = token == 54 || token == 7;
            for (int i = 0; i < elements.size(); i++) {
                String[] p = partsOf(elements.elementAt(i));
                switch (tagOf(elements.elementAt(i))) {
                    case 't':
                        // The last 't' element wins.
                        title = p[0];
                        break;
                    case 'k':
                        // An empty softkey part gives -1; a non-numeric part throws
                        // NumberFormatException.
                        leftSoftkey = p[0].length() > 0 ? Integer.parseInt(p[0]) : -1;
                        rightSoftkey = p.length > 1 && p[1].length() > 0 ? Integer.parseInt(p[1]) : -1;
                        break;
                    default:
                        break;
                }
            }
            // Layout comes before applyOptions, which needs the element boxes and the new page
            // size.
            layout();
            if (options != null) {
                applyOptions();
            }
        }
        setState(4);
        setState(5);
    }

    private void setState(int s) {
        state = s;
        frame.onStateChange(this);
    }

    public void stop() {
        // Flag first, so run drops a stream that arrives after this.
        stopped = true;
        try {
            if (stream != null) {
                stream.abort(true);
            }
        }
        catch (IOException e) {
            // already closed
        }
        // A finished page keeps its state.
        if (state < 5) {
            setState(7);
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isDialog() {
        return frame.hasFlag(4);
    }

    // ---- layout

    private int viewWidth() {
        // Falls back to the screen width less the scroll bar when the frame has no width.
        return frame.viewWidth > 0 ? frame.viewWidth : BrowserController.screenWidth - BrowserController.scrollBarWidth;
    }

    private int viewHeight() {
        return frame.viewHeight();
    }

    private int wantedWidth() {
        // Flag 2 frames (menus) take the screen less 16 pixels; flag 8 frames take nine tenths
        // less the scroll bar.
        if (frame.hasFlag(2)) {
            return BrowserController.screenWidth - 16;
        }
        if (frame.hasFlag(8)) {
            return BrowserController.screenWidth * 9 / 10 - BrowserController.scrollBarWidth;
        }
        // Overview, or small-screen rendering off, lays out at twice the view: a 176 pixel view
        // gives 352.
        return overview || !BrowserController.ssrEnabled ? viewWidth() * 2 : viewWidth();
    }

    public void refresh() {
        // Layout is redone only when the width would change; a scroll clamp and redraw follow in
        // any case.
        if (layoutWidth != wantedWidth()) {
            layout();
        }
        scrollBy(0, 0, false, true);
        frame.needsRedraw = true;
    }

    private synchronized void layout() {
        // lines end a margin short of the width
        int width = wantedWidth() - MARGIN;
        boolean menu = frame.hasFlag(2);
        boolean dark = frame.hasFlag(8);
        // Font index offset: overview uses the fonts three steps on; links add 2 more.
        int small = overview ? 3 : 0;
        layoutWidth = width + MARGIN;
        runs = new Vector();
        int x = MARGIN;
        int y = MARGIN;
        int lineHeight = 0;
        int maxX = 0;
        // content that does not fit the line: a broken word or a wide box
        boolean wide = false;
        for (int k = 0; k < elements.size(); k++) {
            Object[] e = (Object[]) elements.elementAt(k);
            String[] p = (String[]) e[1];
            int tag = tagOf(e);
            int first = runs.size();
            // A 'b' element breaks the line; in a menu frame every element after the first on a
            // line starts a new one.
            if (menu && x > MARGIN || tag == 'b') {
                // On an empty line the font's height is used, so breaks in a row leave blank
                // lines.
                y += lineHeight > 0 ? lineHeight : BrowserController.lineHeight(BrowserController.fontFor(small));
                x = MARGIN;
                lineHeight = 0;
            }
            Font font = BrowserController.fontFor(tag == 'a' ? small + 2 : small);
            // Colour 1 for links, 0 for other text; dark frames use the colours ten places on.
            int color = BrowserController.colors[(tag == 'a' ? 1 : 0) + (dark ? 10 : 0)];
            int h = BrowserController.lineHeight(font);
            int w = -1;
            int kind = TEXT;
            String text = null;
            switch (tag) {
                case 'x':
                case 'a':
                    // A link shows its label, part 1, when present, otherwise its address.
                    text = tag == 'a' ? p.length > 1 ? p[1] : p[0] : p[0];
                    if (tag == 'a' && BrowserController.hasPrefix(p[0], "menu:") && menu) {
                        text += " >";
                    }
                    break;
                case 'c':
                    // A checkbox is a square as wide as the line is high, followed by its label
                    // from part 2.
                    w = h;
                    kind = CHECKBOX;
                    text = p.length > 2 ? " " + p[2] : "";
                    break;
                case 'f':
                case 's':
                case 'u':
                    kind = tag == 'f' ? FIELD : tag == 's' ? SELECT : BUTTON;
                    // A button is its text plus 10 pixels; a field or select is 120 pixels, or
                    // less on narrow lines: width 173 gives min(170, 120) = 120.
                    w = tag == 'u' ? font.stringWidth(p.length > 1 ? p[1] : p[0]) + 10 : Math.min(width - MARGIN, 120);
                    h += 4;
                    break;
                case 'i': {
                    Image image = (Image) e[2];
                    kind = IMAGE;
                    // Without a decoded image, parts 1 and 2 give the size, at least the alt text
                    // plus 4 and one line high; bad numbers count as 0.
                    w = image != null ? image.getWidth() : Math.max(parse(p, 1), font.stringWidth(p[0]) + 4);
                    h = image != null ? image.getHeight() : Math.max(parse(p, 2), h);
                    break;
                }
                case 'n':
                    // An anchor takes no space; its position is kept for # jumps.
                    e[3] = new int[] { x, y, 0, 0 };
                    continue;
                default:
                    // Other tags, such as 't', 'k' and 'l', produce no runs.
                    continue;
            }
            if (w >= 0) {
                wide |= w > width - MARGIN;
                // A box that does not fit wraps, unless it already starts the line.
                if (x + w > width && x > MARGIN) {
                    y += lineHeight;
                    x = MARGIN;
                    lineHeight = 0;
                }
                runs.addElement(new Object[] { new int[] { x, y, w, h, small, color, k, kind }, null });
                // Two pixels follow a box, none after a checkbox so its label sits beside it.
                x += w + (kind == CHECKBOX ? 0 : 2);
                lineHeight = Math.max(lineHeight, h);
            }
            // text flows word by word; with small-screen rendering a long word is broken
            for (int i = 0; text != null && i < text.length();) {
                // Each word includes its trailing space; the last runs to the end of the text.
                // "Hello world" gives "Hello " then "world".
                int end = text.indexOf(' ', i) + 1;
                if (end == 0) {
                    end = text.length();
                }
                int ww = font.substringWidth(text, i, end - i);
                if (x + ww > width && x > MARGIN) {
                    y += lineHeight;
                    x = MARGIN;
                    lineHeight = 0;
                }
                // With small-screen rendering a word too wide for the rest of the line loses
                // characters until it fits, keeping at least one; the next pass starts where it
                // was cut.
                while (ww > width - x && end - i > 1 && BrowserController.ssrEnabled) {
                    wide = true;
                    end--;
                    ww = font.substringWidth(text, i, end - i);
                }
                Object[] last = runs.size() > first ? (Object[]) runs.lastElement() : null;
                int[] g = last != null ? (int[]) last[0] : null;
                // A word next to the previous text run of the same element on the same line is
                // added to it, so a line of text becomes one run.
                if (g != null && g[7] == TEXT && g[1] == y && g[0] + g[2] == x) {
                    last[1] = (String) last[1] + text.substring(i, end);
                    g[2] += ww;
                }
                else {
                    runs.addElement(new Object[] { new int[] { x, y, ww, h, tag == 'a' ? small + 2 : small, color, k, TEXT },
                            text.substring(i, end) });
                }
                x += ww;
                maxX = Math.max(maxX, x);
                lineHeight = Math.max(lineHeight, h);
                i = end;
            }
            maxX = Math.max(maxX, x);
            // bounding box of the element's runs
            int[] box = null;
            // Example: runs at (3, 3, 50, 12) and (3, 15, 20, 12) give the box (3, 3, 50, 24); an
            // element without runs keeps null and cannot be focused.
            for (int r = first; r < runs.size(); r++) {
                int[] g = (int[]) ((Object[]) runs.elementAt(r))[0];
                if (box == null) {
                    box = new int[] { g[0], g[1], g[2], g[3] };
                }
                else {
                    int x2 = Math.max(box[0] + box[2], g[0] + g[2]);
                    int y2 = Math.max(box[1] + box[3], g[1] + g[3]);
                    box[0] = Math.min(box[0], g[0]);
                    box[1] = Math.min(box[1], g[1]);
                    box[2] = x2 - box[0];
                    box[3] = y2 - box[1];
                }
            }
            e[3] = box;
        }
        pageHeight = y + lineHeight + MARGIN;
        pageWidth = maxX + MARGIN;
        // For ordinary frames autoOverview is worked out only in the normal layout, so the
        // overview layout does not reset it; the page is at least as wide as the view.
        if (!menu && !dark) {
            if (!overview) {
                autoOverview = wide || pageWidth > viewWidth();
            }
            pageWidth = Math.max(pageWidth, viewWidth());
        }
        // A focus no longer in elements is dropped; scrollBy then focuses the first visible
        // focusable element.
        if (focus != null && !elements.contains(focus) || focus == null) {
            focus = null;
            scrollBy(0, 0, false, true);
        }
        frame.needsRedraw = true;
    }

    /**
     * A missing part or one that is not a number gives 0.
     */
    private static int parse(String[] p, int i) {
        try {
            return Integer.parseInt(p[i]);
        }
        catch (RuntimeException e) {
            return 0;
        }
    }

    public int contentWidth() {
        return pageWidth;
    }

    public int contentHeight() {
        return pageHeight;
    }

    public boolean isOverview() {
        return overview;
    }

    /** Overview lays a wide page out smaller and wider; narrow pages stay as they are. */
    public void setOverview(boolean on) {
        // Overview only applies to pages marked autoOverview, and never in menu or flag 8 frames;
        // a frame with flag 1 also stores the choice globally.
        on = on && autoOverview && !frame.hasFlag(2) && !frame.hasFlag(8);
        if (frame.hasFlag(1) && autoOverview) {
            BrowserController.overviewMode = on;
        }
        if (on != overview) {
            overview = on;
            layout();
            scrollBy(0, 0, false, true);
        }
    }

    // ---- painting

    public synchronized void paintContent(Graphics g, int ox, int oy) {
        // The original clip is kept, as field text narrows the clip and restores it afterwards.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int r = 0; r < runs.size(); r++) {
            Object[] run = (Object[]) runs.elementAt(r);
            int[] b = (int[]) run[0];
            // ox and oy put page coordinates on screen; paintFrame passes the frame position minus
            // the scroll.
            int x = ox + b[0];
            int y = oy + b[1];
            if (!BrowserController.overlaps(x, y, b[2], b[3], cx, cy, cw, ch)) {
                continue;
            }
            Object[] e = (Object[]) elements.elementAt(b[6]);
            String[] p = (String[]) e[1];
            Font font = BrowserController.fontFor(b[4]);
            g.setFont(font);
            switch (b[7]) {
                case TEXT:
                    g.setColor(b[5]);
                    g.drawString((String) run[1], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case CHECKBOX:
                    g.setColor(BrowserController.colors[9]);
                    g.drawRect(x + 1, y + 2, b[2] - 4, b[3] - 4);
                    // Part 3 of "1" draws a tick as two lines.
                    if (p.length > 3 && "1".equals(p[3])) {
                        g.setColor(BrowserController.colors[0]);
                        g.drawLine(x + 3, y + b[3] / 2, x + b[2] / 2 - 1, y + b[3] - 4);
                        g.drawLine(x + b[2] / 2 - 1, y + b[3] - 4, x + b[2] - 4, y + 3);
                    }
                    break;
                case IMAGE:
                    if (e[2] != null) {
                        g.drawImage((Image) e[2], x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    // fall through: the alt text in a box
                default: {
                    // The box text: alt text for an image, a button's label, otherwise the field
                    // or select value from valueOf.
                    String text = b[7] == IMAGE ? p[0] : b[7] == BUTTON ? p.length > 1 ? p[1] : p[0] : valueOf(e);
                    if (b[7] == BUTTON) {
                        BrowserController.fillGradient(g, x, y, b[2], b[3], BrowserController.colors[6], BrowserController.colors[4]);
                    }
                    g.setColor(BrowserController.colors[9]);
                    g.drawRect(x, y, b[2] - 1, b[3] - 1);
                    if (b[7] == SELECT) {
                        int ax = x + b[2] - 9;
                        int ay = y + b[3] / 2 - 2;
                        // Four lines, each a pixel shorter on both ends, form a small triangle
                        // pointing down.
                        for (int i = 0; i < 4; i++) {
                            g.drawLine(ax + i, ay + i, ax + 6 - i, ay + i);
                        }
                    }
                    // The text is clipped to the inside of its box, 14 pixels short for a select
                    // so it clears the arrow, then cut to the original clip.
                    g.setClip(x + 2, y, b[2] - (b[7] == SELECT ? 14 : 4), b[3]);
                    g.clipRect(cx, cy, cw, ch);
                    g.setColor(BrowserController.colors[0]);
                    g.drawString(text, x + (b[7] == BUTTON ? 5 : 2), y + 2, Graphics.TOP | Graphics.LEFT);
                    g.setClip(cx, cy, cw, ch);
                    break;
                }
            }
        }
    }

    /** The focus frame, drawn over the frame's buffer. */
    public void paintOverlay(Graphics g, int ox, int oy) {
        int[] box = focusBox();
        if (box != null) {
            g.setColor(BrowserController.colors[2]);
            // Drawn slightly outside the element's box so it does not cover the content.
            g.drawRect(ox + box[0] - 2, oy + box[1] - 1, box[2] + 3, box[3] + 1);
        }
    }

    public void paintFrame(Graphics g, int x, int y) {
        paintContent(g, x - scrollX, y - scrollY);
        paintOverlay(g, x - scrollX, y - scrollY);
    }

    /** The area changed since the last paint, moved by the offset, in dirtyX..dirtyHeight. */
    public void prepareRepaint(int ox, int oy) {
        // Example: box {10, 20, 30, 12} at offset (0, -5) gives dirty 8, 13, 34, 16.
        int[] box = changed != null ? (int[]) changed[3] : null;
        dirtyWidth = 0;
        dirtyHeight = 0;
        if (box != null) {
            dirtyX = box[0] + ox - 2;
            dirtyY = box[1] + oy - 2;
            dirtyWidth = box[2] + 4;
            dirtyHeight = box[3] + 4;
        }
        changed = null;
    }

    public void tick(boolean finish) {
        if (scrollX != targetX || scrollY != targetY) {
            // finish jumps to the target; otherwise scrollStep moves part of the way and animating
            // asks for another tick.
            scrollX = finish ? targetX : BrowserController.scrollStep(scrollX, targetX, startX, startTime);
            scrollY = finish ? targetY : BrowserController.scrollStep(scrollY, targetY, startY, startTime);
            BrowserController.animating |= !finish;
        }
    }

    public void handleKey(int key) {
        // leaving the page: end the pointer gesture and any scrolling
        pressed = null;
        tick(true);
    }

    // ---- scrolling and focus

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public int pageStepX() {
        // Example: a 176 pixel view steps 132 pixels sideways.
        return viewWidth() * 3 / 4;
    }

    public int pageStepY() {
        // One view less one line of the base font, so a line stays in sight, and at least 8
        // pixels.
        return Math.max(viewHeight() - BrowserController.lineHeight(BrowserController.fontFor(0)), 8);
    }

    /** Scrolls, smoothly when asked; refocus puts the focus on a visible element if it has left the view. */
    public void scrollBy(int dx, int dy, boolean smooth, boolean refocus) {
        // Moves relative to the target, not the current position, so several smooth steps add up
        // before the animation ends.
        int x = BrowserController.clamp(targetX + dx, 0, pageWidth - viewWidth());
        int y = BrowserController.clamp(targetY + dy, 0, pageHeight - viewHeight());
        startX = scrollX;
        startY = scrollY;
        startTime = (int) System.currentTimeMillis();
        targetX = x;
        targetY = y;
        if (!smooth) {
            scrollX = x;
            scrollY = y;
        }
        // The new focus is the first focusable element, in document order, that is fully in view
        // vertically.
        if (refocus && (focus == null || !visible(focus, x, y))) {
            focus = null;
            for (int i = 0; i < elements.size() && focus == null; i++) {
                if (focusable(elements.elementAt(i)) && visible(elements.elementAt(i), x, y)) {
                    focus = elements.elementAt(i);
                }
            }
        }
    }

    private boolean visible(Object e, int x, int y) {
        int[] box = (int[]) ((Object[]) e)[3];
        // Horizontally partial overlap is enough; vertically the whole box must be in the view.
        return box != null && BrowserController.overlaps(box[0], box[1], box[2], box[3], x, y, viewWidth(), viewHeight())
                && box[1] >= y && box[1] + box[3] <= y + viewHeight();
    }

    private static boolean focusable(Object e) {
        // Links, fields, checkboxes, selects and buttons, once laid out.
        return ((Object[]) e)[3] != null && "afcsu".indexOf(tagOf(e)) >= 0;
    }

    public void moveFocus(int dx, int dy, int n) {
        // n repeats the step, at least once.
        for (int k = Math.max(n, 1); k > 0; k--) {
            boolean wide = pageWidth > viewWidth();
            // Sideways on a wide page: to the neighbour on the same line top if it is in view,
            // otherwise a page step sideways.
            if (dx != 0 && wide) {
                Object next = neighbour(dx);
                int[] now = focusBox();
                if (next != null && now != null && ((int[]) ((Object[]) next)[3])[1] == now[1] && visible(next, targetX, targetY)) {
                    focus = next;
                }
                else {
                    scrollBy(dx * pageStepX(), 0, true, true);
                }
                continue;
            }
            int d = dy != 0 ? dy : dx;
            Object next = focus != null && visible(focus, targetX, targetY) ? neighbour(d) : null;
            // A focus out of view is replaced by a visible one first; finding one uses up this
            // step.
            if (focus == null || !visible(focus, targetX, targetY)) {
                scrollBy(0, 0, false, true);
                if (focus != null) {
                    continue;
                }
            }
            int[] box = next != null ? (int[]) ((Object[]) next)[3] : null;
            // The neighbour is taken if it lies within a page step above or below the view;
            // otherwise the page scrolls one step.
            if (box != null && box[1] + box[3] > targetY - pageStepY() && box[1] < targetY + viewHeight() + pageStepY()) {
                focus = next;
                // Scrolls only as far as needed: box top 500, height 12, target 200, view 300
                // gives 500 + 12 + 3 - 300 = 215.
                int y = box[1] < targetY ? box[1] - MARGIN : box[1] + box[3] > targetY + viewHeight() ? box[1] + box[3] + MARGIN - viewHeight() : targetY;
                int x = box[0] < targetX || box[0] + box[2] > targetX + viewWidth() ? box[0] - MARGIN : targetX;
                scrollBy(x - targetX, y - targetY, true, false);
            }
            else {
                scrollBy(0, d * pageStepY(), true, true);
            }
        }
    }

    private Object neighbour(int d) {
        // With no focus the index is -1, so moving forward starts at the first element and moving
        // back finds nothing.
        int i = elements.indexOf(focus);
        for (i += d; i >= 0 && i < elements.size(); i += d) {
            if (focusable(elements.elementAt(i))) {
                return elements.elementAt(i);
            }
        }
        return null;
    }

    public int cursorX() {
        int[] box = focusBox();
        // Left edge of the focused box in view coordinates, or 0 without focus.
        return box != null ? box[0] - scrollX : 0;
    }

    public int cursorY() {
        int[] box = focusBox();
        // Bottom edge of the focused box in view coordinates, so an editor can open beneath it.
        return box != null ? box[1] + box[3] - scrollY : 0;
    }

    public void pointerPressed(int x, int y) {
        pressX = pointerX = x;
        pressY = pointerY = y;
        pressScrollX = scrollX;
        pressScrollY = scrollY;
        dragged = false;
        pressed = null;
        // Hit test in page coordinates; with overlapping boxes the last element wins.
        for (int i = 0; i < elements.size(); i++) {
            Object e = elements.elementAt(i);
            int[] box = (int[]) ((Object[]) e)[3];
            if (focusable(e) && box[0] <= x + scrollX && x + scrollX < box[0] + box[2] && box[1] <= y + scrollY
                    && y + scrollY < box[1] + box[3]) {
                pressed = focus = e;
            }
        }
    }

    public void dragTo(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    /** Drags the page with the pointer once it has moved more than a few pixels. */
    public void pointerDragged() {
        // More than 4 pixels of combined x and y movement counts as a drag; from then on the page
        // follows the pointer.
        if (Math.abs(pointerX - pressX) + Math.abs(pointerY - pressY) > 4) {
            dragged = true;
        }
        if (dragged) {
            // The target is reset to the scroll at the press, so the offset applies from there and
            // does not add up.
            targetX = pressScrollX;
            targetY = pressScrollY;
            scrollBy(pressX - pointerX, pressY - pointerY, false, false);
        }
    }

    public void pointerReleased() {
        // A tap activates only if it ended on the element it started on without dragging; after a
        // drag focus moves to a visible element.
        if (!dragged && pressed != null && pressed == focus) {
            activate();
        }
        else if (dragged) {
            scrollBy(0, 0, false, true);
        }
        pressed = null;
    }

    public void dragVertical(int offset, int range) {
        // Maps a scroll bar offset to a position: offset 50 of range 100 on a 1000 pixel page in a
        // 200 pixel view gives 400; subtracting targetY turns it into the relative step scrollBy
        // wants.
        scrollBy(0, offset * Math.max(pageHeight - viewHeight(), 0) / Math.max(range, 1) - targetY, false, true);
    }

    public void dragHorizontal(int offset, int range) {
        scrollBy(offset * Math.max(pageWidth - viewWidth(), 0) / Math.max(range, 1) - targetX, 0, false, true);
    }

    // ---- acting on elements

    /** The focused link of the page under this frame, or null. */
    private String openerLink() {
        // Empty string when the opener has no focused link.
        return frame.parent != null && frame.parent.currentPage != null ? frame.parent.currentPage.sourceLink() : null;
    }

    /** The dialog slot an internal page's field named 0, 1 or 2 stands for, or -1. */
    private int slotOf(String[] p) {
        // Only bundled pages map fields named "0", "1" or "2" to slots.
        return token >= 0 && p[0].length() == 1 ? "012".indexOf(p[0]) : -1;
    }

    private int[] focusBox() {
        return focus != null ? (int[]) ((Object[]) focus)[3] : null;
    }

    /** The focused link: on a list page, the entry it stands for. */
    public String sourceLink() {
        return focus != null && tagOf(focus) == 'a' ? partsOf(focus)[0] : "";
    }

    private String valueOf(Object[] e) {
        String[] p = (String[]) e[1];
        int slot = slotOf(p);
        if (slot >= 0) {
            Object v = BrowserController.slots[slot];
            // A slot not holding a String shows as empty.
            return v instanceof String ? (String) v : "";
        }
        if (tagOf(e) == 's') {
            // the labels of the selected values
            StringBuffer sb = new StringBuffer();
            // Commas around each value keep "a" from matching "ab": "a,c" becomes ",a,c,".
            String selected = "," + p[2] + ",";
            for (int i = 3; i + 1 < p.length; i += 2) {
                if (selected.indexOf("," + p[i] + ",") >= 0) {
                    sb.append(sb.length() > 0 ? ", " : "").append(p[i + 1]);
                }
            }
            return sb.toString();
        }
        return p.length > 1 ? p[1] : "";
    }

    public void activate() {
        Object e = focus;
        if (e == null) {
            return;
        }
        String[] p = partsOf(e);
        switch (tagOf(e)) {
            case 'a': {
                String href = p[0];
                // On a key-7 page for a multiple select, links toggle picks; the four-character
                // "[x] " or "[ ] " prefix is replaced and the page laid out again.
                if (token == 7 && "1".equals(partsOf(frame.parent.currentPage.focus)[1])) {
                    // a multiple select collects its picks until OK
                    if (selection.remove(href) == null) {
                        selection.put(href, href);
                    }
                    p[1] = (selection.containsKey(href) ? "[x] " : "[ ] ") + p[1].substring(4);
                    layout();
                    return;
                }
                // A "#name" link jumps to the anchor element of that name; without one nothing
                // happens.
                if (href.startsWith("#")) {
                    for (int i = 0; i < elements.size(); i++) {
                        Object[] anchor = (Object[]) elements.elementAt(i);
                        if (tagOf(anchor) == 'n' && href.substring(1).equals(partsOf(anchor)[0])) {
                            int[] box = (int[]) anchor[3];
                            frame.jumpToAnchor(box[0], box[1], href.substring(1));
                            return;
                        }
                    }
                    return;
                }
                if (href.startsWith("sms:")) {
                    // The number lies between "sms:" and any '?', the text in the body parameter.
                    int q = href.indexOf('?');
                    new SmsSender(href.substring(4, q < 0 ? href.length() : q),
                            q < 0 ? "" : BrowserController.paramOf(href.substring(q + 1), "body")).send();
                    return;
                }
                // Part 2, when present, is passed to navigate as the target.
                frame.navigate(href, null, p.length > 2 ? p[2] : null);
                return;
            }
            case 'f':
                openEditor();
                return;
            case 'c':
                // Toggles between "1" and "0"; changed limits the next repaint to this box.
                p[3] = "1".equals(p[3]) ? "0" : "1";
                changed = (Object[]) e;
                return;
            case 's':
                // The page stays busy while the option picker is open over this frame.
                setBusy(true);
                BrowserController.screen.open(BrowserController.msgText(7), null, 4, frame);
                return;
            case 'u':
                // A button posts the form to its part 0.
                frame.navigate(p[0], formData(), null);
                return;
            default:
                return;
        }
    }

    /** The page's fields as name=value&... */
    private String formData() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.size(); i++) {
            Object[] e = (Object[]) elements.elementAt(i);
            String[] p = (String[]) e[1];
            int tag = tagOf(e);
            // Fields send their value, checked checkboxes their part 1, and each selected select
            // value its own pair.
            if (tag == 'f' || tag == 'c' && "1".equals(p[3])) {
                addField(sb, p[0], tag == 'f' ? valueOf(e) : p[1]);
            }
            // A select with no values gives "," whose length of 1 stops the loop, so no empty pair
            // is sent.
            for (String rest = tag == 's' ? p[2] + "," : ""; rest.length() > 1; rest = rest.substring(rest.indexOf(',') + 1)) {
                addField(sb, p[0], rest.substring(0, rest.indexOf(',')));
            }
        }
        return sb.toString();
    }

    private static void addField(StringBuffer sb, String name, String value) {
        // Pairs are joined by '&' with names and values url-encoded: "q=a+b&x=1".
        sb.append(sb.length() > 0 ? "&" : "").append(BrowserController.urlEncode(name)).append('=')
                .append(BrowserController.urlEncode(value));
    }

    public void openEditor() {
        // Only fields open the editor; the page stays busy until write.
        if (focus != null && tagOf(focus) == 'f') {
            setBusy(true);
            BrowserController.screen.edit(2, title != null ? title : "", valueOf((Object[]) focus), TextField.ANY, this);
        }
    }

    /** Writes a value into the focused field or select (several values joined by \0). */
    public void write(String value) {
        Object[] e = (Object[]) focus;
        setBusy(false);
        if (e == null) {
            return;
        }
        String[] p = (String[]) e[1];
        int slot = slotOf(p);
        if (slot >= 0) {
            BrowserController.slots[slot] = value;
        }
        else {
            // Joined values are stored with commas, the form valueOf and formData read.
            p[tagOf(e) == 's' ? 2 : 1] = value.replace('\0', ',');
        }
        changed = e;
        frame.needsRedraw = true;
    }

    /** The settings page: stores its fields. */
    public void commit() {
        // Only the field named home is stored.
        for (int i = 0; i < elements.size(); i++) {
            Object e = elements.elementAt(i);
            if (tagOf(e) == 'f' && "home".equals(partsOf(e)[0])) {
                BrowserController.homePage = partsOf(e)[1];
            }
        }
        ProxyLink.saveState();
    }

    /** Writes the dialog slots into the entry the dialog is about, or a new one. */
    public void storeInto(Vector list) {
        // A speed dial picked in prepareSlots is overwritten; keys 101, 47 and 89 always add a new
        // entry; others take the parent frame's index, -1 meaning a new one.
        int i = list == BrowserController.speedDials && BrowserController.pickedIndex >= 0 ? BrowserController.pickedIndex
                : token == 101 || token == 47 || token == 89 ? -1 : frame.parent.bookmarkIndex();
        Object[] item;
        if (i < 0) {
            item = newItem();
            item[5] = new Integer(97);
            list.addElement(item);
        }
        else {
            item = BrowserController.entryAt(list, i);
        }
        System.arraycopy(BrowserController.slots, 0, item, 0, 3);
        if (item[0] == null || ((String) item[0]).length() == 0) {
            item[0] = list == BrowserController.speedDials ? "www." : "";
        }
        BrowserController.saveList(list);
    }

    public void expand() {
        // Only links starting with menu: are opened this way.
        if (focus != null && BrowserController.hasPrefix(sourceLink(), "menu:")) {
            activate();
        }
    }

    /** Key 1: the link menu at the focus, or the overlay page when nothing is focused. */
    public void quickAction(boolean fromPointer) {
        // Opens a menu: address with message 123 when something is focused, otherwise an overlay:
        // address with message 76.
        frame.navigate((focus != null ? "menu:" : "overlay:") + BrowserController.msgText(focus != null ? 123 : 76), null, null);
    }
}

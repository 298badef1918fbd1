/*
 * Runs one browser frame or one proxy-server link, and supplies the SHA-256, HMAC, RC4, keyed
 * random generator and DEFLATE inflater the link needs, each built by a different constructor of
 * this class. A frame keeps Object[] history items and an index. navigate routes links to popups,
 * list edits, history moves or openPage, and a pending Page comes back through onStateChange to
 * switchTo. A link fills outBuf in sendRequest, signs and encrypts its records, then on its own
 * thread writes them in connectAndSend and reads frames in receive. receive checks each frame's
 * MAC and feeds readers kept in the same history Vector. Static helpers persist state in record
 * stores and measure fonts.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Browser view frame and proxy server connection in one class. Each
 * constructor selects a role: page view with history, server connection,
 * SHA-256 digest, HMAC, RC4 cipher, inflater, or background closer/pinger.
 * The fields are shared between these roles.
 */
public final class ProxyLink implements Runnable {
    public Page stream;
    public Page currentPage;
    public boolean needsRedraw;
    public ProxyLink parent;
    /**
     * In a frame, this holds Object[] history items: slot 0 is the address, slot 7 the int[]
     * scroll position and slot 8 the loaded Page. In a link it holds the open
     * ConnectionInputStream readers, which findStream searches by streamId and abortAll empties.
     */
    public Vector history;
    /**
     * Page being loaded for this frame. onStateChange makes it current at state 4 and drops it at
     * states 5 to 7. activePage falls back to it once the shown page is past state 4.
     */
    public Page pending;
    /**
     * Frame position on screen. In a hash instance originX, originY and width are three of the
     * eight state words. In an inflater originX is the match length still to copy and originY the
     * bytes consumed by the current inflate call.
     */
    public int originX;
    public int originY;
    /**
     * On a link, the HMAC that checks incoming frames and the handshake reply. On a link, parent
     * is replaced by the HMAC that signs outgoing records.
     */
    public ProxyLink linked;
    /**
     * Width the page may scroll within. The hash uses it as its message byte count, and the
     * inflater as its bit buffer.
     */
    public int scrollRange;
    /**
     * Frame height. The hash uses it as the fill of its 4-byte window, and the inflater as its
     * read position in the compressed input.
     */
    public int height;
    public int scrollY;
    public int width;
    public ProxyLink next;
    /**
     * Width left for content beside the vertical scrollbar. The hash uses it as the number of
     * words in wordBuf, and the inflater as the end of its compressed input.
     */
    public int viewWidth;
    /**
     * Bits tested by hasFlag. navigate opens menu:, dialog: and overlay: links with the values 2,
     * 4 and 8. Bit 1 allows history moves and an offscreen buffer, 2 places the frame at its
     * parent's cursor, and 8 centres it. In an inflater the field instead counts the bits left in
     * scrollRange.
     */
    public int flags;
    /**
     * History position of the shown page, -1 while the history is empty. savedIndex is the
     * position asked for by goRelative. When the two are equal, switchTo treats the page as new
     * and appends it; otherwise it revisits savedIndex.
     */
    public int index;
    public int savedIndex;
    /**
     * Offscreen copy of the visible page, used by paintContent as a ring that wraps in both
     * directions. It is null when bit 1 is off or the image could not be created, and the page is
     * then painted straight to the screen.
     */
    private Image buffer;
    /**
     * Horizontal scroll as last painted; lastY is the vertical one. paintContent compares them
     * with the page's scroll to learn how far to shift the ring buffer.
     */
    private int scrollX;
    private int lastY;
    /**
     * Offset of the page slide animation in pixels. switchTo sets it to plus or minus the buffer
     * width, and tick eases it back to zero.
     */
    private int scrollDelta;
    /**
     * Ring buffer column shown at the frame's left edge; scrollY is the matching row.
     */
    private int bufferX;
    public byte[] keyBytes;
    /**
     * Modulus against which restoreSession checks the server key signature. It comes from the
     * "key" application property when that is set, otherwise from the built-in hex, converted from
     * 160 bytes starting at offset 0.
     */
    public static int[] keyTable = BrowserController.toInts(BrowserController.fromHex(BrowserController.getProperty("key") != null ? BrowserController.getProperty("key")
            : "87e582b417a4bf188a8ae01c5d5f799f24ca0e65dc75a31d5f58b15baa97e96dd88001351ac2dacfce4c5bfafd13b657dcc9faa7027e83642c5931fb51153e1888dc4e897de0fa44848b86eb97e3dfcbb89e4cbe14d302b4f83b2c698b0ad772fc7b0d619f1acaf3e2cab3d20e2957953883384397a77206992189cefa6bf1b25b08663adb683bdb4ad8d9870a3be1b483d091242f0996b99b847980ac63b81b"),
            0, 160);
    /**
     * oldInput, oldOutput and oldConnection hold the streams that a closer instance (mode 1) shuts
     * in run, on a thread apart from the one that dropped them.
     */
    public Object oldInput;
    /**
     * On a link, sendRequest sets this when apiLevel is at least 160. It adds deviceInfo(1) to the
     * handshake, lets receive store a session token and keeps release from closing the link. In a
     * frame it makes the next switchTo repaint instead of sliding.
     */
    public boolean sendPending;
    /**
     * Reused by role: the write phase kept for error reports, the starting slide amount in a
     * frame, a SHA-256 state word, and the inflater's match source position.
     */
    public int lastWritten;
    /**
     * Reused by role: the receive phase kept for error reports, the slide start time, a SHA-256
     * state word, and the inflater's write position in keyBytes.
     */
    public int startTime;
    /**
     * Reused by role: the connection step, the zone hit by a pointer press, a SHA-256 state word,
     * the RC4 index j, and the size of the inflater window.
     */
    public int stateCode;
    /**
     * Reused by role: the idle limit in milliseconds, the grab offset inside a scrollbar thumb,
     * the first SHA-256 word, the RC4 index i, and the inflater block state.
     */
    public int timeout;
    /**
     * Value 2 marks a link and 1 a closer; a frame uses -1. In run, any value other than 1 or 2
     * leads to ping.
     */
    public int mode;
    /**
     * In a link, the inflater for compressed frames, handed between links through release and
     * BrowserController.pendingLink. In the random generator, the HMAC that produces its output.
     */
    public ProxyLink cipherState;
    public Object oldOutput;
    /**
     * Scratch buffer that differs by role: the 64-byte key block of the generator, the 32-byte
     * inner result of an HMAC, or the compressed input that an inflater reads through readByte.
     */
    public byte[] digest;
    public short[] huffLit;
    public int[] wordBuf;
    public short[] distanceCodes;
    public byte[] window;
    public Object oldConnection;
    public Connection connection;
    public DataInputStream inputStream;
    public DataOutputStream outputStream;
    /**
     * Request bytes waiting for flush. While it is non-null no further request may be built on
     * this link, and initBuffer waits for it to clear.
     */
    public ExposedByteStream outBuf;
    /**
     * Time of the last setTimeout call. checkTimeout fails a reader once more than timeout
     * milliseconds have passed since then.
     */
    public long lastActivity;
    /**
     * Message for a failed connection. connectAndSend sets it once, from its step codes or from a
     * server message.
     */
    public String errorReport;
    /**
     * RC4 states for outgoing and incoming bytes, derived for each session in sendRequest.
     */
    public ProxyLink sendCipher;
    public ProxyLink receiveCipher;

    /**
     * Acts on a link chosen in this frame. Prefixes, and the numeric keys keyOf gives for the link
     * (command) and for the shown page's address (token), choose between popups, list edits,
     * history moves and loading. sep becomes slot 3 of a new item. url reaches openPage as post
     * data, so a non-null url never uses the cache. The method is synchronized, and its recursive
     * calls on the same frame re-enter that lock.
     */
    public final synchronized void navigate(String link, String url, String sep) {
        if (link.length() == 0)
            return;

        // Stores the shown page's scroll position in its history entry, so a later move back can
        // restore it.
        if (currentPage != null && index >= 0)
            ((Object[]) history.elementAt(index))[7] = currentPage.item()[7];

        boolean trans = true;
        int command = BrowserController.keyOf(link);
        // token stays -1 when no page is shown, which matches none of the page keys tested below.
        int token = -1;

        if (currentPage != null)
            token = BrowserController.keyOf(currentPage.url);

        // menu: links are handled before the menu check below, so a menu can open a submenu
        // without closing itself.
        if (BrowserController.hasPrefix(link, "menu:")) {
            BrowserController.screen.open(BrowserController.stripPrefix(link), sep, 2, this);
            return;
        }

        // Inside a menu, 115 acts on the focused entry; any other link closes the menu and is
        // passed up. 114 goes up only when the parent is also a menu, so one 114 closes a whole
        // chain of nested menus and stops at the first frame that is not a menu.
        if (currentPage != null && hasFlag(2)) {
            if (command == 115) {
                currentPage.activate();
                return;
            }

            BrowserController.screen.popPage(this);

            // poor man's parent-child communication
            if (command != 114 || parent.hasFlag(2)) {
                parent.navigate(link, url, sep);
            }

            return;
        }

        // An overlay showing a page whose key is 76 closes on any link and forwards every link
        // except 114 to its parent.
        if (currentPage != null && hasFlag(8) && token == 76) {
            BrowserController.screen.popPage(this);

            if (command != 114) {
                parent.navigate(link, url, sep);
            }

            return;
        }

        // nint: links are dropped while the page is busy. Otherwise the prefix is removed and the
        // rest is handled as usual.
        if (BrowserController.hasPrefix(link, "nint:")) {
            if (currentPage != null && currentPage.isBusy())
                return;

            link = BrowserController.stripPrefix(link);
            command = BrowserController.keyOf(link);
        }

        if (BrowserController.hasPrefix(link, "dialog:")) {
            BrowserController.screen.open(BrowserController.stripPrefix(link), sep, 4, this);
            return;
        }

        if (BrowserController.hasPrefix(link, "overlay:")) {
            BrowserController.screen.open(BrowserController.stripPrefix(link), sep, 8, this);
            return;
        }

        // toggle small screen rendering
        boolean inlineImages = false;
        // Clearing trans makes a following reload command (83) reload without keeping the scroll
        // position.
        if (BrowserController.hasPrefix(link, "tssr:")) {
            BrowserController.ssrEnabled = !BrowserController.ssrEnabled;
            link = BrowserController.stripPrefix(link);
            command = BrowserController.keyOf(link);
            trans = false;
        }

        // toggle inline image download
        if (BrowserController.hasPrefix(link, "timg:")) {
            // inlineImages reaches openPage as its images argument, which sets loadImages on the
            // new Page.
            inlineImages = true;
            link = BrowserController.stripPrefix(link);
            command = BrowserController.keyOf(link);
            trans = false;
        }

        // choice list: pass the selection to the parent page
        if (currentPage != null && currentPage.choiceMode) {
            // 115 only clears the busy state and keeps the list open.
            if (command == 115) {
                currentPage.setBusy(false);
                return;
            }
            // 113 joins every selected value with NUL characters, so two choices x and y become
            // x\0y. Hashtable enumeration order is not defined, so the joined order need not
            // follow the order of selection.
            if (command == 113) {
                Page destPage = parent.currentPage;
                Hashtable hash = currentPage.selection;
                StringBuffer linkBuf = new StringBuffer();
                Enumeration e = hash.elements();

                while (e.hasMoreElements()) {
                    if (linkBuf.length() != 0)
                        linkBuf.append("\0");

                    linkBuf.append((String) e.nextElement());
                }
                destPage.write(linkBuf.toString());
            }
            else if (command != 114) {
                // Token 54 lists carry a number. For the bookmark or history list, the chosen
                // entry's first three fields go to the slots and the parent reloads with postData
                // "keep". For any other list, pickedIndex gets the number minus one.
                if (token == 54) {
                    int selected = Integer.parseInt(link);

                    if (BrowserController.activeList != BrowserController.bookmarks
                            && BrowserController.activeList != BrowserController.historyList) {
                        BrowserController.pickedIndex = selected - 1;
                    }
                    else {
                        Object[] item = (Object[]) BrowserController.activeList
                                .elementAt(selected);

                        for (int i = 0; i < 3; i++) {
                            BrowserController.slots[i] = item[i];
                        }

                        parent.currentPage.postData = "keep";
                        parent.reloadPage();
                    }
                }
                else {
                    // Any other link text is written into the parent page as the chosen value.
                    parent.currentPage.write(link);
                }
            }

            // Every path except 115 ends by closing the list.
            BrowserController.screen.popPage(this);

            return;
        }

        // In simple mode, 115 activates the focused item directly instead of reaching the switch.
        if (BrowserController.simpleMode && command == 115 && currentPage != null) {
            currentPage.activate();
            return;
        }

        switch (command) {
            case 39:
                BrowserController.screen.setFullScreen(!BrowserController.fullScreen);
                return;

            case 41:
                moveEntry(BrowserController.searchEngines, -1);
                return;

            case 42:
                moveEntry(BrowserController.searchEngines, 1);
                return;

            case 53:
                // An optional b parameter in sep replaces slot 0. The address is then sent,
                // URL-encoded, through a recursive navigate to the server's gettitle request.
                if (BrowserController.paramOf(sep, "b") != null) {
                    BrowserController.slots[0] = BrowserController.paramOf(sep, "b");
                }
                navigate(new StringBuffer().append("server:gettitle?u=")
                        .append(BrowserController.urlEncode((String) BrowserController.slots[0])).toString(),
                        null, null);
                return;

            case 79:
                BrowserController.restart();
                return;

            case 80:
                currentPage.focus = null;
                BrowserController.screen.openUrl("www.");
                return;

            case 81:
                goRelative(-1, 0);
                return;

            case 82:
                goRelative(1, 0);
                return;

            case 83:
                // trans and inlineImages carry the tssr: and timg: toggles into the reload.
                reloadCurrent(trans, inlineImages);
                return;

            case 92:
            case 93:
            case 96:
                // Marks the selection with s=1 and resubmits the page to its own address. The
                // address also goes as post data, so the cache is skipped.
                currentPage.selection.put("s", "1");
                navigate(currentPage.url, currentPage.url, currentPage.target());
                return;

            case 97:
                moveEntry(BrowserController.bookmarks, -1);
                return;

            case 98:
                moveEntry(BrowserController.bookmarks, 1);
                return;

            case 110:
                stopLoading();
                return;

            case 113:
                BrowserController.screen.popPage(this);
                return;

            case 114:
                // 114 closes a frame that lacks bit 1. Otherwise it goes back one entry, or
                // reopens the same entry when the shown page is temporary. Message 65 is shown
                // when there is no such entry.
                if (!hasFlag(1)) {
                    BrowserController.screen.popPage(this);
                    return;
                }
                goRelative(currentPage != null && currentPage.temporary ? 0 : -1, 65);
                return;

            case 116: {
                // 116 saves the page being edited. Token 73 commits and goes back, and 47 adds a
                // search engine and selects it. Tokens 44, 45, 52, 89, 100 and 101 close the
                // editor and store into a list. Any other token leaves the switch with no action.
                if (token == 73) {
                    currentPage.commit();
                    goRelative(currentPage != null && currentPage.temporary ? 0 : -1, 0);
                    return;
                }

                if (token != 101 && token != 100 && token != 45 && token != 44 && token != 52 && token != 89) {
                    if (token == 47) {
                        currentPage.storeInto(BrowserController.searchEngines);
                        BrowserController.selectedIndex = BrowserController.searchEngines.size() - 1;
                        BrowserController.screen.go(BrowserController.msgText(109));
                        return;
                    }
                    break;
                }

                BrowserController.screen.popPage(this);

                Vector target;
                // Choice of list: 52 gives speed dials, other tokens above 47 (101) give
                // bookmarks, and 44 and 45 give search engines. 100 and 89 use speed dials when a
                // slot was picked, otherwise bookmarks.
                if (token != 100 && token != 89) {
                    target = token == 52 ? BrowserController.speedDials
                            : token > 47 ? BrowserController.bookmarks : BrowserController.searchEngines;
                }
                else if (BrowserController.pickedIndex >= 0) {
                    target = BrowserController.speedDials;
                }
                else {
                    target = BrowserController.bookmarks;
                }
                currentPage.storeInto(target);

                // Except for 89, the parent reloads in place. sendPending there makes switchTo
                // repaint instead of sliding.
                if (token != 89) {
                    parent.sendPending = true;
                    parent.reloadCurrent(true, false);
                    return;
                }
                break;
            }

            case 117:
                currentPage.setOverview(true);
                return;

            case 119:
                currentPage.openEditor();
                return;

            case 120:
                BrowserController.screen.updateSoftkeys();
                return;

            case 121: // clear data
                switch (token) {
                    // Token 32 wipes recent pages and the global history, deletes the h1 store and
                    // saves settings before confirming with message 65.
                    case 32:
                        BrowserController.recentPages.removeAllElements();
                        BrowserController.historyList.removeAllElements();
                        BrowserController.deleteStore("h1");
                        saveState();
                        BrowserController.screen.popPage(this);
                        BrowserController.screen.go(BrowserController.msgText(65));
                        return;

                    case 33:
                        BrowserController.screen.popPage(this);
                        BrowserController.screen.go("server:reset");
                        return;

                    case 43:
                    case 50:
                    case 99: { // remove bookmark, speed dial or search engine
                        Vector list = token == 99 ? BrowserController.bookmarks
                                : token == 50 ? BrowserController.speedDials : BrowserController.searchEngines;
                        // The entry position comes from the parent page's source link, as
                        // bookmarkIndex parses it.
                        int position = parent.bookmarkIndex();

                        if (list != null) {
                            Object[] item = BrowserController.entryAt(list, position);
                            item[1] = "";
                            item[0] = list == BrowserController.speedDials ? "www." : "";
                            item[2] = null;

                            // speed dials keep their empty slot in place
                            if (BrowserController.fieldOf(item, 5) == 97) {
                                if (list != BrowserController.speedDials) {
                                    list.removeElementAt(position);
                                }
                                else {
                                    item[5] = new Integer(83);
                                }
                            }
                            else {
                                // Entries whose field 5 is not 97 stay in the list and are marked
                                // 82.
                                item[5] = new Integer(82);
                            }

                            // saveList stores the whole list after the change.
                            BrowserController.saveList(list);
                        }

                        BrowserController.screen.popPage(this);
                        parent.sendPending = true;
                        parent.reloadCurrent(true, false);
                        return;
                    }

                    case 126:
                        BrowserController.screen.popPage(this);
                        parent.reloadPage();
                        return;

                    default:
                        return;
                }

            case 122:
                // Closes the frame; token 126 also turns the hint off.
                BrowserController.screen.popPage(this);

                if (token == 126) {
                    BrowserController.showHint = false;
                    return;
                }
                break;

            default: {
                // bookmark: hands the entry's stored address (slot 0) to screen.go as an ext:
                // link.
                if (BrowserController.hasPrefix(link, "bookmark:")) {
                    BrowserController.screen.go(new StringBuffer().append("ext:")
                            .append((String) BrowserController.entryAt(BrowserController.bookmarks,
                                    BrowserController.parseIndex(link))[0])
                            .toString());
                    return;
                }

                // search: selects the engine by its index and starts a search with an empty query
                // through the engine's slot 1.
                if (BrowserController.hasPrefix(link, "search:")) {
                    BrowserController.selectedIndex = BrowserController.parseIndex(link);
                    BrowserController.search((String) BrowserController.entryAt(BrowserController.searchEngines,
                            BrowserController.selectedIndex)[1], "", 0, false);
                    return;
                }

                if (BrowserController.hasPrefix(link, "speeddial:")) {
                    if (BrowserController.isEmptyEntry(BrowserController.entryAt(BrowserController.speedDials,
                            BrowserController.parseIndex(link)))) {
                        BrowserController.screen.go(new StringBuffer().append("dialog:")
                                .append(BrowserController.msgText(52)).toString());
                        return;
                    }

                    String address = (String) BrowserController.entryAt(BrowserController.speedDials,
                            BrowserController.parseIndex(link))[0];
                    if (!address.equals("www.")) {
                        BrowserController.screen.go(new StringBuffer().append("ext:").append(address).toString());
                        return;
                    }
                    break;
                }

                Object[] item;
                // history: reuses the stored global history item unchanged.
                if (BrowserController.hasPrefix(link, "history:")) {
                    item = (Object[]) BrowserController.historyList.elementAt(BrowserController.parseIndex(link));
                }
                else {
                    // ext: is stripped off, and the link is ignored if nothing is left.
                    if (BrowserController.hasPrefix(link, "ext:")
                            && (link = BrowserController.stripPrefix(link)).length() == 0) {
                        return;
                    }

                    item = new Object[4];
                    item[0] = link;
                    item[3] = sep;
                }

                // Loads with reload off, so a cached copy is used when url is null.
                openPage(item, url, false, inlineImages, false, false);
                break;
            }
        }
    }

    /**
     * Moves the shown page to a fragment. Any # part of the address is replaced by anchor, the old
     * position is kept in the history entry, and the shared position array is shifted by the
     * pointer offset. For example, with position {10, 20, 0, 100, ...} and x 10, y 50, slots 0 and
     * 1 become 10 and 50 and slot 3 grows by 30 to 130.
     */
    public final void jumpToAnchor(int x, int y, String anchor) {
        Object[] item = currentPage.item();
        int hash = ((String) item[0]).indexOf('#');

        if (hash >= 0) {
            item[0] = ((String) item[0]).substring(0, hash);
        }
        item[0] = new StringBuffer().append((String) item[0]).append("#").append(anchor).toString();

        // keep the old position for the history entry
        int[] position = (int[]) item[7];
        // Copies the first six ints of the current position into the array of the history entry at
        // index, before the position is changed below. This needs index to name a valid entry.
        System.arraycopy(position, 0, ((Object[]) history.elementAt(index))[7], 0, 6);

        position[2] += x - position[0];
        position[3] += y - position[1];
        position[0] = x;
        position[1] = y;

        openPage(item, null, false, false, false, false);
    }

    /**
     * Shows item after stopping any loading in this frame. A cached Page is switched in at once
     * unless reload or post data forces a fetch. Otherwise a pending Page starts loading and
     * reaches the screen through onStateChange. back is used only on the cached path, where
     * switchTo reads it; keepScroll goes to Page.load.
     */
    private void openPage(Object[] item, String post, boolean reload, boolean images,
            boolean keepScroll, boolean back) {
        stopLoading();

        Page cached = BrowserController.cachedPage(item);
        if (!reload && post == null && cached != null) {
            cached.setItem(item);
            switchTo(cached, back);
            // Reports the cached page's state, so a finished page updates the status and clears
            // pending.
            onStateChange(cached);
            return;
        }

        pending = new Page(this);
        pending.reload = reload;
        pending.setItem(item);
        pending.loadImages = images;
        pending.load(post, keepScroll);
    }

    /**
     * Starts a new request buffer of size bytes. It waits in 10 ms steps, up to 3000 of them
     * (about 30 seconds), for flush to release the previous request. If that never happens it
     * throws IOException.
     */
    private void initBuffer(int size) throws IOException {
        // a request not yet sent on this link goes out first, and is never overwritten
        for (int i = 0; outBuf != null && i < 3000; i++) {
            waitOn(this, 10);
        }
        if (outBuf != null) {
            throw new IOException();
        }
        outBuf = new ExposedByteStream(size);
    }

    /**
     * Restarts the idle clock with a new limit in milliseconds, which checkTimeout reads.
     */
    private void setTimeout(int timeout) {
        lastActivity = System.currentTimeMillis();
        this.timeout = timeout;
    }

    /**
     * Link constructor; mode 2 makes run connect and send. The 1024-byte window holds one frame.
     * receive accepts at most 6 + 1014 = 1020 bytes and computes the expected MAC into the last
     * four.
     */
    private ProxyLink(int a, int b, int c, int d, int e) {
        this.mode = 2;
        this.window = new byte[1024];
        this.history = new Vector(1);
    }

    /**
     * Limits drawing to the content area, above any horizontal scrollbar, before the page draws
     * its frame.
     */
    public final void paint(Graphics g) {
        BrowserController.clipRect(g, originX, originY, viewWidth, viewHeight());

        currentPage.paintFrame(g, originX, originY);
    }

    /**
     * Edges are inclusive, so the test covers an area of width + 1 by height + 1 pixels.
     */
    public final boolean contains(int x, int y) {
        return (x >= originX && x <= originX + width && y >= originY && y <= originY
                + height);
    }

    /**
     * Reloads the shown page with its stored post data; reload true skips the cache. The second
     * argument becomes openPage's images flag.
     */
    private void reloadCurrent(boolean keepScroll, boolean noBar) {
        if (currentPage == null) {
            return;
        }

        openPage(currentPage.item(), currentPage.postData, true, noBar,
                keepScroll, false);
    }

    /**
     * With the cache on, null empties it by replacing the table and the 20-slot key array, and a
     * key removes that entry from both. With the cache off, both are dropped.
     */
    public static void clearCache(String c) {
        if (BrowserController.cacheEnabled) {
            if (c == null) {
                BrowserController.cacheTable = new Hashtable(20);
                BrowserController.cacheKeys = new Object[20];
                return;
            }

            // remove single element
            BrowserController.cacheTable.remove(c);

            for (int i = 0; i < 20; i++) {
                if (c == null || c.equals(BrowserController.cacheKeys[i]))
                    BrowserController.cacheKeys[i] = null;
            }
            return;
        }

        BrowserController.cacheTable = null;
        BrowserController.cacheKeys = null;
    }

    /**
     * Synchronized on the class like connect and resetKeys, so currentLink cannot be replaced
     * between the test and the clear.
     */
    private static synchronized void clearIfCurrent(ProxyLink target) {
        if (BrowserController.currentLink == target) {
            BrowserController.currentLink = null;
        }
    }

    /**
     * Frame constructor. mode -1 marks a frame, and index and savedIndex at -1 mean an empty
     * history. layout runs at once, so the screen must exist. For a menu (bit 2) the parent must
     * already show a page, because cursorX reads it.
     */
    public ProxyLink(int flags, ProxyLink parent) {
        this.mode = -1;
        this.history = new Vector(30);
        this.index = -1;
        this.savedIndex = -1;
        this.flags = flags;
        this.parent = parent;
        layout();
    }

    /**
     * Resize content if softkeys appear or disappear
     */
    public final void layout() {
        // Starts from the full screen between the top and bottom bars; bits 2 and 8 then shrink
        // and place the frame.
        originX = 0;
        originY = BrowserController.screen.hasTopBar() ? BrowserController.topBarHeight : 0;
        width = BrowserController.screenWidth;
        height = BrowserController.screenHeight
                - (BrowserController.screen.hasBottomBar() ? BrowserController.bottomBarHeight
                        : 0) - originY;

        // The page area leaves one scrollbar column on the right, and scrollRange starts equal to
        // it.
        scrollRange = viewWidth = width - BrowserController.scrollBarWidth;

        int pageW = 0;
        int pageH = 0;

        if (currentPage != null) {
            pageW = currentPage.pageWidth;
            pageH = currentPage.pageHeight;
        }

        // A menu is sized to its page, at most one screen high.
        if (hasFlag(2)) {
            int softkeys = BrowserController.simpleLayout ? 0
                    : BrowserController.bottomBarHeight;

            scrollRange = width;
            viewWidth = pageW;
            width = pageW;
            height = Math.min(pageH, BrowserController.screenHeight);

            // Default anchor: the parent's cursor in screen coordinates.
            int x1 = parent.originX + parent.cursorX();
            int y1 = parent.originY + parent.cursorY();

            if (parent.hasFlag(2)) {
                // submenu next to its parent menu
                x1 = parent.originX + parent.width - 6;

                if ((x1 + width) > BrowserController.screenWidth
                        && (parent.originX - width + 6) >= 0)
                    x1 = parent.originX - width + 6;

                // The submenu aligns 14 px above the cursor row and is lifted by height - 28 if it
                // would reach the softkey bar. Example: cursor row 230, height 100, screen 320,
                // bar 20. y1 becomes 216, and 316 > 300, so y1 becomes 216 + 28 - 100 = 144.
                y1 = y1 - 14;
                if ((y1 + height) > (BrowserController.screenHeight - softkeys))
                    y1 = y1 + (28 - height);
            }
            else if (currentPage == null
                    || BrowserController.keyOf(currentPage.url) != 123) {
                // A menu opened from a page whose key is not 123 goes to the right edge under the
                // top bar in wide layouts. Otherwise it goes to the bottom-left, where the clamp
                // below pulls it up onto the softkey bar.
                x1 = (BrowserController.wideLayout ? BrowserController.screenWidth - width
                        : 0);
                if (BrowserController.wideLayout) {
                    y1 = BrowserController.topBarHeight;
                }
                else {
                    y1 = BrowserController.screenHeight;
                }
            }

            // Keeps the menu fully on screen and no higher than the top bar row worked out
            // earlier.
            originX = BrowserController.clamp(x1, 0, BrowserController.screenWidth - width);
            originY = BrowserController.clamp(Math.max(y1, originY), 0,
                    BrowserController.screenHeight - softkeys - height);
        }

        // An overlay takes at most 90% of the width and 80% of the height and is centred. On a 240
        // by 320 screen with a 300 by 400 page, it is 216 wide, plus a scrollbar because 400 >
        // 256, and 256 high.
        if (hasFlag(8)) {
            scrollRange = BrowserController.screenWidth * 9 / 10;

            width = viewWidth = Math.min(pageW, scrollRange);
            height = Math.min(pageH, (BrowserController.screenHeight << 3) / 10);

            if (pageH > height)
                width += BrowserController.scrollBarWidth;

            originX = (BrowserController.screenWidth - width) >> 1;
            originY = (BrowserController.screenHeight - height) >> 1;
        }

        // The buffer is rebuilt only when its size no longer matches. If creation fails, buffer
        // stays null and paintContent draws without it.
        if (hasFlag(1) && (buffer == null
                || viewWidth != buffer.getWidth()
                || height != buffer.getHeight())) {
            buffer = null;

            try {
                buffer = Image.createImage(viewWidth, height);
                needsRedraw = true;
            }
            catch (Throwable t) {
                // no offscreen buffer, draw directly
            }
        }

        if (currentPage != null)
            currentPage.scrollBy(0, 0, false, false);
    }

    /**
     * Makes page the shown page and records it. First the old page is pre-rendered into the buffer
     * so the slide can start from it. Then the page's overview mode is chosen, the global history
     * is updated, and the frame history either advances or moves to savedIndex.
     */
    private void switchTo(Page page, boolean back) {
        if (currentPage != page) {
            if (currentPage != null) {
                if (buffer != null) {
                    Graphics ig = buffer.getGraphics();

                    bufferX = 0;
                    scrollY = 0;
                    BrowserController.fillRect(ig, 0, 0, buffer.getWidth(), buffer
                            .getHeight(), 0xFFFFFF);
                    if (!BrowserController.noPrerender) {
                        currentPage.paintContent(ig, -currentPage.getScrollX(),
                                -currentPage.getScrollY());
                    }
                    // A pending in-place reload (sendPending) repaints without a slide and uses up
                    // the flag.
                    if (sendPending) {
                        needsRedraw = true;
                        sendPending = false;
                    }
                    else {
                        // slide the new page in from the side
                        BrowserController.animating = true;

                        // Forward moves and reloads slide one way, and back moves (savedIndex
                        // below index) the other. A temporary shown page always takes the back
                        // direction.
                        scrollDelta = savedIndex >= index && (index < 0 || !currentPage.temporary)
                                ? buffer.getWidth() : -buffer.getWidth();

                        lastWritten = scrollDelta;
                        startTime = (int) System.currentTimeMillis();
                    }
                }
                dispatch(0);

                // Overview mode is off when disabled globally. It is on for auto-overview pages
                // reached forward when enabled, taken from option 4 for reloads, and otherwise
                // kept as the page had it. The very first page starts in overview unless it was
                // reached by a back move.
                if (!BrowserController.overviewMode) {
                    page.setOverview(false);
                }
                else if (page.autoOverview && !back && BrowserController.overviewMode && !page.reload) {
                    page.setOverview(true);
                }
                else if (page.reload) {
                    page.setOverview(page.options != null && page.options[4] == 1);
                }
                else
                    page.setOverview(page.isOverview());

                page.refresh();

                scrollX = page.getScrollX();
                lastY = page.getScrollY();

                currentPage.item();
            }
            else if (!back)
                page.setOverview(true);

            page.refresh();

            currentPage = page;

            BrowserController.notifyUpdate();
        }

        Object[] item = currentPage.item();
        Page loaded = (Page) item[8];
        // newly loaded pages go to the global history
        if (loaded != null && !loaded.fromCache) {
            // Each address appears once in the global history: an older copy is removed and the
            // item is appended. At 30 entries, the oldest is removed first.
            for (int i = 0; i < BrowserController.historyList.size(); i++) {
                if (item[0].equals(((Object[]) BrowserController.historyList
                        .elementAt(i))[0])) {
                    BrowserController.historyList.removeElementAt(i);
                    break;
                }
            }

            if (BrowserController.historyList.size() >= 30) {
                BrowserController.historyList.removeElementAt(0);
            }

            BrowserController.historyList.addElement(item);
        }

        // Temporary pages are left out of lastState and the frame history.
        if (!currentPage.temporary) {
            if (!currentPage.isBusy()) {
                // lastState records the address, title and params of the last page that is not
                // busy.
                BrowserController.lastState = Page.newItem();
                BrowserController.lastState[1] = currentPage.title;
                BrowserController.lastState[0] = currentPage.url;
                BrowserController.lastState[2] = currentPage.params;
            }

            // dispose of unvisited branches
            if (savedIndex == index) {
                // refresh is set when the shown page is still loading the address of the current
                // entry. That entry is then replaced instead of a new one being added.
                boolean refresh = false;

                if (index > -1) {
                    Object[] entry = (Object[]) history.elementAt(index);

                    if (currentPage.isBusy()
                            && entry != null && item != null && entry.length > 0
                            && item.length > 0 && item[0] != null && item[0]
                            .equals(entry[0])) {
                        refresh = true;
                    }
                }

                // A new page advances index and cuts off later entries. With index 3 in six
                // entries, index becomes 4, entries 5 onward are dropped, and slot 4 is then
                // overwritten.
                if (!currentPage.reload && !refresh) {
                    index++;
                    history.setSize(index + 1);
                }

                // limit number of remembered pages
                if (index > 30) {
                    history.removeElementAt(0);
                    index--;
                }

                savedIndex = index;
            }

            // For history moves, goRelative already set savedIndex, so the item lands on the
            // revisited entry.
            index = savedIndex;
            history.setElementAt(item, index);
        }
    }

    /**
     * Advances the frame once per timer step. The page ticks, then scrollStep eases scrollDelta
     * toward zero from its start value lastWritten and start time startTime. scrollX moves by the
     * same amount, so scrollX - scrollDelta, the offset at which the page is painted, stays the
     * same.
     */
    public final void tick(boolean forceClear) {
        if (currentPage != null)
            currentPage.tick(forceClear);

        // page slide animation
        scrollX -= scrollDelta;
        scrollDelta = BrowserController.scrollStep(scrollDelta, 0, lastWritten, startTime);
        scrollX += scrollDelta;
    }

    /**
     * Thread body chosen by mode: 2 connects and sends the prepared request, 1 closes the streams
     * handed over by closeConnection, and any other value pings the server.
     */
    public final void run() {
        if (mode != 2) {
            if (mode != 1) {
                ping();
                return;
            }

            closeQuietly(oldOutput);
            closeQuietly(oldInput);
            closeQuietly(oldConnection);
            return;
        }

        connectAndSend();
    }

    /**
     * Skips exactly count bytes, or throws at the end of the stream. When skip returns 0, one byte
     * is read instead: -1 means the end, and otherwise that byte counts as skipped, so count 10
     * falls to 9.
     */
    public static void skipFully(InputStream is, long count) throws IOException {
        while (count > 0L) {
            long skipped = is.skip(count);
            // skip may give 0 before the end too: a read tells the end apart
            if (skipped == 0L && is.read() < 0) {
                throw new IOException();
            }
            count -= skipped == 0L ? 1L : skipped;
        }
    }

    public static void collectGarbage() {
        System.gc();

        // memoryLimit is a fixed 1,000,000 in simple mode, a share of free memory when
        // useFreeMemory is set, and the existing value when fixedMemory is set and positive.
        // Otherwise it comes from the probe below.
        if (BrowserController.simpleMode) {
            BrowserController.memoryLimit = 1000000L;
            return;
        }

        if (BrowserController.useFreeMemory) {
            BrowserController.memoryLimit = Runtime.getRuntime().freeMemory() * 8 / 10; // 80%
            return;
        }

        if (BrowserController.fixedMemory && BrowserController.memoryLimit > 0L) {
            return;
        }

        // The probe holds 8 KB chunks until allocation fails or maxChunks + 1 are held. The limit
        // is count × 8192 + 4, so 50 chunks give 409,604.
        Vector v = new Vector(BrowserController.maxChunks);
        int count = 0;

        try {
            System.gc();

            // allocate memory chunk by chunk until we get an out of memory error
            while (v.size() <= BrowserController.maxChunks) {
                v.addElement(new byte[8192]);
                count++;
            }
        }
        catch (Throwable t) {
            System.gc();
            BrowserController.memoryLimit = (count << 13) + 4;

            return;
        }

        System.gc();
        BrowserController.memoryLimit = (count << 13) + 4;
    }

    /**
     * True when this frame's top-left and bottom-right corners both lie inside o, using the
     * inclusive edges of contains.
     */
    public final boolean overlaps(ProxyLink o) {
        return o.contains(originX, originY)
                && o.contains(originX + width, originY + height);
    }

    /**
     * Stops the loading page unless it is in state 5 or busy. activePage may return the pending
     * page or null.
     */
    private void stopLoading() {
        Page sink = activePage();
        if (sink != null && sink.state != 5
                && !sink.isBusy()) {
            sink.stop();
        }
    }

    /**
     * Called as a page's load state changes. States 1 and 2 update the status display, and 4 swaps
     * the pending page in. States 5 to 7 end the load: they clear pending, report completion when
     * the page is not busy, and may schedule task 12 four seconds later.
     */
    public final synchronized void onStateChange(Page source) {
        // ignore pages that are neither shown nor loading
        if (source != currentPage && source != pending)
            return;

        switch (source.state) {
            case 1:
                BrowserController.screen.onLoading();
                return;

            case 2:
                BrowserController.screen.onConnecting();
                return;

            case 3:
                return;

            case 4:
                switchTo(pending, false);
                pending = null;
                return;

            case 5:
            case 6:
            case 7:
                pending = null;

                if (!source.isBusy()) {
                    BrowserController.screen.onLoaded();
                }

                BrowserController.onPageDone();
                if (BrowserController.scheduleCleanup) {
                    Task task = new Task(12);
                    BrowserController.screen.timer.schedule(task, 4000);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Catches Throwable, so linkage errors also give false.
     */
    public static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * The name is resolved as Class.getResourceAsStream does relative to this class; the result is
     * null when the resource is missing.
     */
    public static InputStream resourceStream(String filename) {
        return ProxyLink.class.getResourceAsStream(filename);
    }

    /**
     * The shown page while its state is 4 or lower, otherwise the pending page, which may be null.
     */
    public final Page activePage() {
        if (currentPage != null && currentPage.state <= 4) {
            return currentPage;
        }
        return pending;
    }

    /**
     * Builds a fresh inflater with a 32,768-byte output window. receive makes one for frame type
     * 17, which restarts the compression state.
     */
    private ProxyLink(int kind) {
        this(new byte[32768]);
    }

    /**
     * Feeds a sequence number into the inner hash as four big-endian bytes, so each record's MAC
     * depends on its position in the stream.
     */
    private void forwardInt(int num) {
        parent.writeIntBE(num);
    }

    public final void dispatch(int key) {
        if (currentPage != null)
            currentPage.handleKey(key);
    }

    /**
     * Ends use of this link. The inflater is offered to the next link through pendingLink. Unless
     * sendPending is set, the connection closes, and both the offered inflater and the session
     * token are dropped.
     */
    public final void release() {
        BrowserController.pendingLink = cipherState;

        if (!sendPending) {
            closeConnection();

            BrowserController.sessionToken = null;
            BrowserController.pendingLink = null;
        }
    }

    public final boolean hasFlag(int flag) {
        return (flag & flags) != 0;
    }

    public final boolean isOverlay() {
        return hasFlag(8);
    }

    /**
     * Position of the entry the shown page was opened from. It is -1 when the page's source link
     * is not a bookmark:, speeddial: or search: link.
     */
    public final int bookmarkIndex() {
        String link = currentPage.sourceLink();
        if (!BrowserController.hasPrefix(link, "bookmark:")
                && !BrowserController.hasPrefix(link, "speeddial:")
                && !BrowserController.hasPrefix(link, "search:"))
            return -1;

        return BrowserController.parseIndex(link);
    }

    /**
     * True when a horizontal scrollbar takes rows from the frame.
     */
    public final boolean isScrollable() {
        return viewHeight() != height;
    }

    /**
     * Height left for content. A horizontal bar appears only when a vertical bar column is
     * reserved (width differs from viewWidth) and the content is wider than the view. The bar then
     * takes scrollBarWidth rows, or one row fewer in the case tested next.
     */
    public final int viewHeight() {
        if (width != viewWidth && currentPage != null && currentPage.contentWidth() > viewWidth) {
            if (hasFlag(5) && originX + height < BrowserController.screenHeight) {
                return height - BrowserController.scrollBarWidth + 1;
            }
            return height - BrowserController.scrollBarWidth;
        }
        return height;
    }

    public final void reloadPage() {
        reloadCurrent(false, false);
    }

    /**
     * Whether index + offset names a valid history entry. For a temporary page, -1 becomes 0, as
     * in goRelative.
     */
    public final boolean hasPageAt(int offset) {
        if (offset == -1 && currentPage != null && currentPage.temporary)
            offset = 0;

        return (index + offset >= 0 && index + offset < history.size());
    }

    /**
     * Thumb offset is the scroll times the free track length, divided by the scrollable width.
     * With viewWidth 200 and content 400 the thumb is 100 wide, so scrollX 100 gives 100 × 100 /
     * 200 = 50. The inner max with 1 prevents division by zero when nothing scrolls.
     */
    private int horizontalThumbPos() {
        return scrollX
                * (viewWidth - horizontalThumbSize())
                / Math.max(
                        Math.max(currentPage.contentWidth(), viewWidth) - viewWidth,
                        1);
    }

    /**
     * Opens the history entry at offset i. savedIndex is set first, so switchTo sees it differ
     * from index and revisits instead of appending. A positive warning is the message shown when
     * there is no entry.
     */
    private void goRelative(int i, int warning) {
        if (i == -1 && currentPage != null && currentPage.temporary) {
            i = 0;
        }

        if (!hasPageAt(i)) {
            if (warning > 0)
                BrowserController.screen.go(BrowserController.msgText(warning));
            return;
        }

        savedIndex = index + i;
        // back is true for negative offsets, which selects the cached-page slide direction and
        // overview rules.
        openPage((Object[]) history.elementAt(savedIndex), null, false, false, false,
                i < 0);
    }

    /**
     * Thumb width follows the visible share of the content and is at least 5 px.
     */
    private int horizontalThumbSize() {
        return Math.max(viewWidth * viewWidth /
                Math.max(currentPage.contentWidth(), viewWidth),
                5);
    }

    /**
     * Swaps the entry the shown page came from with its neighbour delta places away, then saves
     * the list. Focus moves the same way, and the page reloads in place without a slide.
     */
    public final void moveEntry(Vector list, int delta) {
        int itemIndex = bookmarkIndex();

        int newIndex = itemIndex + delta;

        if (list != null) {
            Object moved = list.elementAt(itemIndex);
            Object other = list.elementAt(newIndex);

            list.setElementAt(moved, newIndex);
            list.setElementAt(other, itemIndex);

            BrowserController.saveList(list);
        }

        keyAction(delta > 0 ? 6 : 1, 0); // follow the moved entry
        sendPending = true;
        reloadCurrent(true, false);
    }

    /**
     * Maps an action code to page movement. 1 and 6 move focus vertically, and 2 and 5
     * horizontally; 2 closes a menu and 5 expands a menu entry. 8 activates. 50, 52, 54 and 56
     * scroll one page step up, left, right and down, and 53 toggles overview. 48 records a zero
     * press, 49 runs the quick action, and other codes are ignored.
     */
    public final void keyAction(int action, int n) {
        int offset = currentPage.pageStepX();
        int offset2 = currentPage.pageStepY();

        switch (action) {
            case 1:
                currentPage.moveFocus(0, -1, n);
                return;
            case 2:
                if (hasFlag(2)) {
                    BrowserController.screen.popPage(this);
                    return;
                }
                currentPage.moveFocus(-1, 0, n);
                return;
            case 5:
                if (hasFlag(2)) {
                    currentPage.expand();
                    return;
                }
                currentPage.moveFocus(1, 0, n);
                return;
            case 6:
                currentPage.moveFocus(0, 1, n);
                return;
            case 8:
                currentPage.activate();
                return;
            case 48:
                BrowserController.screen.zeroPressed = true;
                return;
            case 49:
                currentPage.quickAction(false);
                break;
            case 50:
                currentPage.scrollBy(0, -offset2, true, true);
                return;
            case 52:
                currentPage.scrollBy(-offset, 0, true, true);
                return;
            case 53:
                currentPage.setOverview(!currentPage.isOverview());
                return;
            case 54:
                currentPage.scrollBy(offset, 0, true, true);
                return;
            case 56:
                currentPage.scrollBy(0, offset2, true, true);
                return;
            default:
                break;
        }
    }

    /**
     * Continues a press. stateCode is the zone pointerDown hit, and timeout the grab offset inside
     * the thumb, which is subtracted from the pointer before the track length is passed on.
     * Presses on content (0) become page drags; presses on bar arrows do nothing while dragging.
     */
    public final void dragTo(int x, int y) {
        x -= originX;
        y -= originY;
        if (stateCode == 2) {
            currentPage.dragVertical(y - timeout, viewHeight() - verticalThumbSize());
            return;
        }
        if (stateCode == 5) {
            currentPage.dragHorizontal(x - timeout, viewWidth - horizontalThumbSize());
            return;
        }
        if (stateCode == 0) {
            currentPage.dragTo(x, y);
        }
    }

    /**
     * Finds what a press hit and records it in stateCode. 1 to 3 are the vertical bar above, on
     * and below the thumb; 4 to 6 the horizontal bar left of, on and right of it; 0 the content;
     * -1 no page. Arrow zones scroll one page step at once. A thumb press stores the grab offset
     * in timeout for dragTo.
     */
    public final void pointerDown(int x, int y) {
        if (this.currentPage == null) {
            stateCode = -1;
            return;
        }

        x -= originX;
        y -= originY;

        if (x >= viewWidth) { // vertical scrollbar
            if (y < verticalThumbPos()) {
                stateCode = 1; // up
                currentPage.scrollBy(0, -currentPage.pageStepY(), false, true);
                return;
            }
            if (y < verticalThumbPos() + verticalThumbSize()) {
                stateCode = 2; // thumb
                timeout = y - verticalThumbPos();
                return;
            }
            stateCode = 3; // down
            currentPage.scrollBy(0, currentPage.pageStepY(), false, true);
            return;
        }

        if (y >= viewHeight()) { // horizontal scrollbar
            if (x < horizontalThumbPos()) {
                stateCode = 4; // left
                currentPage.scrollBy(-currentPage.pageStepX(), 0, true, true);
                return;
            }
            if (x < horizontalThumbPos() + horizontalThumbSize()) {
                stateCode = 5; // thumb
                timeout = x - horizontalThumbPos();
                return;
            }
            stateCode = 6; // right
            currentPage.scrollBy(currentPage.pageStepX(), 0, true, true);
            return;
        }

        stateCode = 0;

        currentPage.pointerPressed(x, y);
    }

    public final void pointerRelease() {
        // Release and move reach the page only when the press began on content.
        if (stateCode == 0) {
            currentPage.pointerReleased();
        }
    }

    public final void pointerMoved(int x, int y) {
        if (stateCode == 0) {
            currentPage.pointerDragged();
        }
    }

    public final int cursorX() {
        // Cursor clamped to the visible content, so a menu anchored on it starts inside this
        // frame.
        return BrowserController.clamp(currentPage.cursorX(), 0, viewWidth - 1);
    }

    public final int cursorY() {
        return BrowserController.clamp(currentPage.cursorY(), 0,
                viewHeight() - 1);
    }

    private void resetDigest() {
        // Resets the SHA-256 state. scrollRange is the message byte count, height the bytes held
        // in window, and viewWidth the words in wordBuf. timeout, stateCode, startTime,
        // lastWritten, scrollY, originX, originY and width are the eight hash words.
        scrollRange = 0;
        height = 0;
        for (int i = 0; i < window.length; i++)
            window[i] = 0;

        viewWidth = 0;
        for (int i = 0; i < wordBuf.length; i++)
            wordBuf[i] = 0;

        // SHA-256 initial hash values
        timeout = 0x6a09e667;
        stateCode = 0xbb67ae85;
        startTime = 0x3c6ef372;
        lastWritten = 0xa54ff53a;
        scrollY = 0x510e527f;
        originX = 0x9b05688c;
        originY = 0x1f83d9ab;
        width = 0x5be0cd19;
    }

    public final void updateSoftkeys() {
        // The right softkey is 4 when a back move is possible, else 23. Dialogs use 12 in overview
        // mode, or 4 when the previous entry shows the same page. Non-negative page values
        // override both softkeys.
        BrowserController.leftSoftkey = 0;

        BrowserController.rightSoftkey = hasPageAt(-1) ? 4 : 23;

        if (currentPage != null) {
            if (currentPage.isDialog()) {
                if (BrowserController.overviewMode) {
                    BrowserController.rightSoftkey = 12;
                }
                else if (index > 0 && ((Object[]) history.elementAt(index - 1))[8] == currentPage) {
                    BrowserController.rightSoftkey = 4;
                }
            }
            if (currentPage.leftSoftkey >= 0) {
                BrowserController.leftSoftkey = currentPage.leftSoftkey;
            }

            if (currentPage.rightSoftkey >= 0) {
                BrowserController.rightSoftkey = currentPage.rightSoftkey;
            }
        }
    }

    /**
     * Saves a list of items as store type, one record each, and replaces the old store. A record
     * holds the index as one byte, the address, and the title, or the address again when there is
     * none. Then come a short-prefixed data blob and slot 3, as text or, for b1, as a series of
     * fields. Returns whether writing succeeded.
     */
    public static boolean writeBlock(String type, Vector list) {
        if (type == null || list == null)
            return false;

        boolean success = false;
        boolean retry = false;
        int pass = 0;
        Vector records = new Vector(list.size());
        DataOutputStream dos;
        ByteArrayOutputStream baos;
        Object[] item;

        // A failed pass allows one more. After a failure retry becomes true and pass 1 < 2 runs
        // again; a second failure ends with pass 2 and false.
        while (retry ? pass < 2 : pass < 1) {
            try {
                records.removeAllElements();
                for (int i = 0; i < list.size(); i++) {
                    baos = new ExposedByteStream();
                    dos = new DataOutputStream(baos);
                    item = (Object[]) list.elementAt(i);

                    dos.write(i);
                    dos.writeUTF((String) item[0]);
                    dos.writeUTF(item[1] != null ? (String) item[1]
                            : (String) item[0]);

                    byte[] zip = (byte[]) item[2];
                    // With compactHistory, the h1 store keeps blobs only for its last three
                    // entries; the others get length 0.
                    if (zip != null
                            && (!BrowserController.compactHistory
                                    || !"h1".equals(type)
                                    || i >= list.size() - 3)) {
                        dos.writeShort(zip.length);
                        dos.write(zip);
                    }
                    else {
                        dos.writeShort(0);
                    }

                    // Slot 3 may be null (written as empty text), a String, or a number read
                    // through fieldOf. In b1 the number is written with bit 3 set, followed by 2,
                    // fields 5 and 6, and the byte arrays in slots 7 and 8.
                    if (item[3] == null)
                        dos.writeUTF("");
                    else if (item[3] instanceof String)
                        dos.writeUTF((String) item[3]);
                    else if (type.equals("b1")) {
                        dos.write(BrowserController.fieldOf(item, 3) | 8);
                        dos.write(2);

                        dos.write(BrowserController.fieldOf(item, 5));
                        dos.write(BrowserController.fieldOf(item, 6));

                        dos.write((byte[]) item[7]);
                        dos.write((byte[]) item[8]);
                    }
                    else {
                        dos.write(BrowserController.fieldOf(item, 3));
                    }

                    records.addElement(baos.toByteArray());
                }

                success = writeRecords(type, null, records);
                // Every failed write warns about memory before the next pass.
                if (!success)
                    BrowserController.screen.showMemoryWarning(1);

                retry = !success;
            }
            catch (IOException ioe) {
                retry = true;
            }

            pass++;
        }

        return success;
    }

    public final void paintContent(Graphics g) {
        // Draws the frame. A menu (flags exactly 2) gets a border, a gradient and a shadow. An
        // unloaded page gets a white box. A loaded page gets its scrollbars and content, through
        // the ring buffer when there is one, while holding the page's lock.
        if (flags == 2) {
            g.setColor(BrowserController.palette[3]);
            g.drawRect(originX, originY, width - 1, height - 1);

            BrowserController.fillGradient(g, originX + 3, originY + 2, width - 6, height - 3,
                    BrowserController.colors[6], BrowserController.colors[4]);

            g.setColor(BrowserController.colors[4]);
            g.drawRect(originX + 1, originY + 1, width - 3, height - 3);

            g.setColor(BrowserController.colors[5]);
            g.drawLine(originX + 2, originY + 2, originX + 2, originY + height - 2);
            g.drawLine(originX + width - 3, originY + 2, originX + width - 3, originY + height - 2);

            // drop shadow
            if (BrowserController.alphaSupported
                    && !BrowserController.noShadow) {
                int x1 = originX + width;
                g.drawImage(BrowserController.shadowTopRight, x1, originY, 0);

                int y1 = originY + height;
                // The shadow starts 4 px in from the corner along both edges.
                for (int y2 = originY + 4; y2 < y1; y2++) {
                    g.drawImage(BrowserController.shadowRight, x1, y2, 0);
                }
                g.drawImage(BrowserController.shadowBottomRight, x1, y1, 0);

                for (int x2 = originX + 4; x2 < x1; x2++) {
                    g.drawImage(BrowserController.shadowBottom, x2, y1, 0);
                }

                g.drawImage(BrowserController.shadowBottomLeft, originX, y1, 0);
            }
        }

        // Until the page reaches state 4, only white is painted.
        if (currentPage == null
                || currentPage.state < 4) {
            BrowserController.fillRect(g, originX, originY, width, height, 0xFFFFFF);
            return;
        }

        synchronized (currentPage) {
            // x and y are how far the page scrolled since the last paint; scrollX and lastY are
            // brought up to date at once.
            int x = currentPage.getScrollX() - scrollX;
            int y = currentPage.getScrollY() - lastY;

            scrollX += x;
            lastY += y;

            BrowserController.clipRect(g, originX, originY, width, height);

            int barX = viewWidth;
            int viewHeight = viewHeight();

            // Vertical scrollbar
            if (barX != width) {
                g.setColor(BrowserController.colors[16]);
                g.drawLine(originX + barX, originY, originX + barX,
                        originY + viewHeight - 1);

                g.drawLine(originX + width - 1, originY, originX + width - 1,
                        originY + height - 1);

                g.setColor(BrowserController.colors[21]);
                g.drawLine(originX + barX + 1, originY, originX + barX + 1,
                        originY + viewHeight);

                g.setColor(BrowserController.colors[22]);
                g.drawLine(originX + barX + 2, originY, originX + barX + 2,
                        originY + viewHeight + 1);

                g.setColor(BrowserController.colors[23]);
                g.drawLine(originX + barX + 3, originY, originX + barX + 3,
                        originY + viewHeight + 2);

                BrowserController.fillRect(g, originX + barX + 4, originY,
                        BrowserController.scrollBarWidth - 5, viewHeight + 4, BrowserController.colors[24]);

                BrowserController.drawBar(g, originX + barX, originY + verticalThumbPos(),
                        BrowserController.scrollBarWidth - 1, verticalThumbSize());
            }

            // Horizontal scrollbar
            if (viewHeight != height) {
                g.setColor(BrowserController.colors[16]);
                g.drawLine(originX, originY + viewHeight, originX + barX,
                        originY + viewHeight);

                g.drawLine(originX, originY + height - 1, originX + width,
                        originY + height - 1);

                g.setColor(BrowserController.colors[21]);
                g.drawLine(originX, originY + viewHeight + 1, originX + barX
                        + 1, originY + viewHeight + 1);

                g.setColor(BrowserController.colors[22]);
                g.drawLine(originX, originY + viewHeight + 2, originX + barX
                        + 2, originY + viewHeight + 2);

                g.setColor(BrowserController.colors[23]);
                g.drawLine(originX, originY + viewHeight + 3, originX + barX
                        + 3, originY + viewHeight + 3);

                BrowserController.fillRect(g, originX, originY + viewHeight + 4,
                        width - 1, BrowserController.scrollBarWidth - 5, BrowserController.colors[24]);

                BrowserController.drawBar(g, originX + horizontalThumbPos(), originY + viewHeight,
                        horizontalThumbSize(), BrowserController.scrollBarWidth - 1);
            }

            BrowserController.resetClip(g);

            // Clips to the content area, excluding both bars.
            BrowserController.clipRect(g, originX, originY, viewWidth, viewHeight());

            if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
                if (buffer != null) {
                    // the buffer is used as a ring in both directions
                    Graphics ig = buffer.getGraphics();

                    // The ring origin moves with the scroll and wraps both ways. Java's % keeps
                    // the sign, so the width is added back to negatives: (0 - 30) % 200 is -30,
                    // which becomes 170.
                    bufferX = (bufferX + x) % buffer.getWidth();
                    if (bufferX < 0)
                        bufferX += buffer.getWidth();

                    scrollY = (scrollY + y) % buffer.getHeight();
                    if (scrollY < 0)
                        scrollY += buffer.getHeight();

                    // A partial redraw needs at most one scrolled axis, and on the other axis the
                    // ring must not be split. Anything else, or a pending full redraw, repaints
                    // everything.
                    if (!needsRedraw && (x == 0 || y == 0) && (y == 0 || bufferX == 0)
                            && (x == 0 || scrollY == 0)) {
                        // Partial redraw
                        currentPage.prepareRepaint(scrollDelta - scrollX, -lastY);

                        // Newly exposed strip in view coordinates: scrolling right by 30 in a
                        // 200-wide buffer exposes x 170 to 200, and scrolling left exposes x 0 to
                        // 30. With no scroll width1 is 0, and the page's dirty rectangle is used
                        // instead.
                        int x1 = (x > 0 ? buffer.getWidth() - x : 0);
                        int y1 = (y > 0 ? buffer.getHeight() - y : 0);
                        int width1 = (y == 0 ? Math.abs(x) : buffer.getWidth());
                        int height1 = (x == 0 ? Math.abs(y) : buffer.getHeight());

                        if (0 == width1) {
                            x1 = currentPage.dirtyX;
                            y1 = currentPage.dirtyY;
                            width1 = currentPage.dirtyWidth;
                            height1 = currentPage.dirtyHeight;
                        }
                        else if (currentPage.dirtyWidth > 0 && currentPage.dirtyHeight > 0
                                && BrowserController.overlaps(currentPage.dirtyX, currentPage.dirtyY,
                                        currentPage.dirtyWidth, currentPage.dirtyHeight, 0, 0,
                                        buffer.getWidth(), buffer.getHeight())) {
                            // Otherwise a dirty rectangle that overlaps the buffer is merged with
                            // the strip into their bounding box.
                            if (currentPage.dirtyX < x1) {
                                width1 += x1 - currentPage.dirtyX;
                                x1 = currentPage.dirtyX;
                            }

                            width1 = Math.max(x1 + width1, currentPage.dirtyX
                                    + currentPage.dirtyWidth)
                                    - x1;

                            if (currentPage.dirtyY < y1) {
                                height1 += y1 - currentPage.dirtyY;
                                y1 = currentPage.dirtyY;
                            }

                            height1 = Math.max(y1 + height1, currentPage.dirtyY
                                    + currentPage.dirtyHeight)
                                    - y1;
                        }

                        // The seam sits at view column width - bufferX, or row height - scrollY,
                        // where the ring wraps. A region crossing it would need two paints, so a
                        // full redraw is forced.
                        if (x1 < (buffer.getWidth() - bufferX) && (x1 + width1) > (buffer.getWidth() - bufferX)
                                || (y1 < (buffer.getHeight() - scrollY) && (y1 + height1) > (buffer.getHeight() - scrollY))) {
                            // area crosses the ring seam
                            needsRedraw = true;
                        }
                        else {
                            if (x1 < 0) {
                                width1 += x1;
                                x1 = 0;
                            }

                            if (y1 < 0) {
                                height1 += y1;
                                y1 = 0;
                            }

                            // View coordinates become ring coordinates by adding the origin and
                            // wrapping. Example: width 200, bufferX 30 after scrolling right by
                            // 30, strip at x1 170. x2 = 200 wraps to 0 and x3 = -170. The page is
                            // painted 170 px further left, so its new columns land in ring columns
                            // 0 to 29.
                            int x2 = x1 + bufferX, y2 = y1 + scrollY, x3 = bufferX, y3 = scrollY;

                            if (x2 >= buffer.getWidth()) {
                                x2 -= buffer.getWidth();
                                x3 -= buffer.getWidth();
                                width1 = Math.min(x2 + width1, bufferX) - x2;
                            }

                            if (y2 >= buffer.getHeight()) {
                                y2 -= buffer.getHeight();
                                y3 -= buffer.getHeight();
                                height1 = Math.min(y2 + height1, scrollY) - y2;
                            }

                            // The clip starts no earlier than -scrollDelta, which is above zero
                            // only while a negative slide is running.
                            ig.setClip(Math.max(x2, -scrollDelta), y2, width1, height1);

                            if (ig.getClipWidth() > 0 && ig.getClipHeight() > 0) {
                                // fillRect is limited by the clip, so only the region is cleared
                                // before the page repaints it.
                                BrowserController.fillRect(ig, 0, 0, buffer.getWidth(), buffer.getHeight(), 0xFFFFFF);
                                currentPage.paintContent(ig, scrollDelta + x3 - scrollX, y3 - lastY);
                            }
                        }
                    }
                    else {
                        // Full redraw
                        needsRedraw = true;
                    }

                    // A full redraw restarts the ring with scrollY 0 and bufferX at the slide
                    // position, which builds the slide offset into the ring's origin. The part the
                    // slide uncovers is left out of the clip.
                    if (needsRedraw) {
                        needsRedraw = false;

                        if (scrollDelta > 0) {
                            bufferX = buffer.getWidth() - scrollDelta;
                        }
                        else {
                            bufferX = -scrollDelta;
                        }

                        scrollY = 0;

                        ig.setClip(Math.max(0, -scrollDelta), 0, Math.min(buffer
                                .getWidth(), buffer.getWidth()
                                - scrollDelta), buffer.getHeight());

                        BrowserController.fillRect(ig, 0, 0, buffer.getWidth(), buffer.getHeight(), 0xFFFFFF);
                        currentPage.paintContent(ig, -scrollX, -lastY);
                    }

                    // The ring is drawn twice. With a horizontal origin, the left part is drawn
                    // first, then the wrapped rest, clipped to bufferX columns at the right;
                    // otherwise the same is done vertically. After every paint, at least one of
                    // bufferX and scrollY is zero, so one axis at most is split.
                    if (bufferX != 0) {
                        g.drawImage(buffer, originX - bufferX, originY,
                                Graphics.LEFT | Graphics.TOP);
                        BrowserController.clipRect(g, originX + buffer.getWidth()
                                - bufferX, originY, bufferX, viewHeight());
                        g.drawImage(buffer, originX + buffer.getWidth() - bufferX,
                                originY, Graphics.LEFT | Graphics.TOP);
                        BrowserController.resetClip(g);
                    }
                    else {
                        g.drawImage(buffer, originX, originY - scrollY,
                                Graphics.LEFT | Graphics.TOP);
                        BrowserController.clipRect(g, originX, originY + buffer.getHeight()
                                - scrollY, viewWidth, scrollY);
                        g.drawImage(buffer, originX, originY + buffer.getHeight()
                                - scrollY, Graphics.LEFT | Graphics.TOP);
                        BrowserController.resetClip(g);
                    }
                }
                else {
                    // Without a buffer there is no slide. Frames with bit 1 or 4 are cleared,
                    // overlays get a dark backdrop, and the page paints directly.
                    scrollDelta = 0;

                    if (hasFlag(1) || hasFlag(4)) {
                        BrowserController.fillRect(g, g.getClipX(), g.getClipY(),
                                g.getClipWidth(), g.getClipHeight(), 0xFFFFFF);
                    }

                    if (hasFlag(8)) {
                        if (BrowserController.alphaSupported) {
                            BrowserController.fillAlpha(g, originX, originY, viewWidth, height, 0xD9000000, true);
                        }
                        else { // dark box with rounded ends
                            int x1 = originX, y1 = originY, width1 = viewWidth, height1 = height;

                            BrowserController.clipRect(g, x1, y1, width1, height1);
                            BrowserController.fillRect(g, x1, y1 + 5, width1, height1 - 10, 0x2F2F2F);
                            int j = 20;

                            // The five top and bottom rows are inset by 5, 3, 2, 1 and 1 px as j
                            // runs 11, 6, 4, 3, 2, which rounds the corners.
                            for (int i = 0; i < 5; i++) {
                                j = (j >> 1) + 1;
                                g.drawLine(x1 + (j >> 1), y1 + i, x1 + width1 - (j >> 1) - 1, y1 + i);
                                g.drawLine(x1 + (j >> 1), y1 + height1 - i - 1, x1 + width1 - (j >> 1) - 1,
                                        y1 + height1 - i - 1);
                            }
                            BrowserController.resetClip(g);
                        }
                    }

                    currentPage.paintContent(g, originX - scrollX, originY - lastY);
                }

                // The page overlay is drawn with the same slide and scroll offsets as the content.
                currentPage.paintOverlay(g, originX + scrollDelta - scrollX, originY - lastY);
            }

            BrowserController.resetClip(g);
        }
    }

    /**
     * Pinger constructor: mode stays 0, so run calls ping.
     */
    private ProxyLink(ProxyLink owner) {
    }

    private int verticalThumbPos() {
        // Vertical counterpart of horizontalThumbPos, using lastY. The track is one pixel shorter
        // when there is no horizontal bar.
        return lastY
                * (viewHeight() - verticalThumbSize() - (isScrollable() ? 0 : 1))
                / Math.max(Math.max(currentPage.contentHeight(), viewHeight())
                        - viewHeight(), 1);
    }

    private int verticalThumbSize() {
        // Thumb height follows the visible share of the content. The minimum is 5 px, or an eighth
        // of the view height on touch screens.
        return Math.max(
                (viewHeight() * viewHeight() - (isScrollable() ? 0 : 1)) /
                        Math.max(currentPage.contentHeight(),
                                viewHeight()), (BrowserController.touchScreen ? Math.max(viewHeight() >> 3, 5) : 5));
    }

    public ProxyLink() {
        // Random generator: digest is the 64-byte key block and keyBytes the 32-byte running
        // value. createCipher sets up cipherState before the first use.
        this.digest = new byte[64];
        this.keyBytes = new byte[32];
    }

    private void setCipher(byte[] key, int offs) {
        // Makes cipherState an HMAC keyed with the 32 bytes of key starting at offs.
        cipherState = new ProxyLink(key, offs, 0);
    }

    private void keySetup(byte[] key, int length) {
        // Rekeys from up to 64 bytes of input. digest becomes the input padded with zeros, and
        // keyBytes becomes the HMAC of that block. For the two-byte serial seed in sendRequest,
        // bytes 2 to 63 are zero.
        for (int i = length; i < 64; i++) {
            digest[i] = 0;
        }

        System.arraycopy(key, 0, digest, 0, Math.min(64, length));
        cipherState.macUpdate(digest, 0, 64);
        cipherState.finish(keyBytes, 0, 32);
    }

    public static void saveState() {
        // Writes all settings to the single record of store s, with version byte 9 first. The
        // field order is the stored layout, so a field inserted anywhere but the end shifts
        // everything after it. A failed write is retried once, after recent pages and the h1 store
        // are deleted to free space.
        boolean retry = false;
        DataOutputStream dos;
        ByteArrayOutputStream baos;

        for (int pass = 0; retry ? pass < 2 : pass < 1; pass++) {
            baos = new ExposedByteStream();

            try {
                dos = new DataOutputStream(baos);
                dos.write(9);

                dos.writeUTF(BrowserController.deviceInfo(1));
                dos.writeUTF(BrowserController.serverUrl());
                dos.write((BrowserController.compactMode ? 1 : 0) << 1);

                dos.writeBoolean(BrowserController.apiLevel >= 160);
                dos.write(new byte[14]);
                dos.write('5');

                dos.writeBoolean(BrowserController.imagesEnabled);
                dos.writeInt(BrowserController.imageQuality);
                dos.writeBoolean(BrowserController.landscapeMode);
                dos.writeBoolean(BrowserController.registered);
                dos.writeBoolean(BrowserController.autoUpdate);
                dos.writeBoolean(BrowserController.fitText);
                dos.writeInt(BrowserController.fontSetting);
                dos.writeInt(BrowserController.zoomSetting);
                dos.writeInt(BrowserController.savedScreenWidth);
                dos.writeInt(BrowserController.savedScreenHeight);

                dos.writeLong(BrowserController.memoryLimit);
                dos.writeLong(BrowserController.totalTraffic);
                dos.writeUTF(BrowserController.serverListVersion);
                dos.writeInt(BrowserController.selectedIndex);
                dos.writeInt(BrowserController.startMode);
                dos.writeInt(BrowserController.layoutMode);
                dos.writeBoolean(false);

                dos.write(BrowserController.languageIndex);

                String defUrl = (BrowserController.homePage == null ? ""
                        : BrowserController.homePage);
                dos.writeUTF(defUrl);

                dos.writeBoolean(BrowserController.showStatus);
                dos.write(BrowserController.connectionType);
                dos.write(BrowserController.serverIndex);
                dos.writeBoolean(BrowserController.probeServers);

                // A fresh 32-byte seed is drawn from the entropy pool, fed back into it and
                // stored, so the pool changes with every save.
                byte[] seed = new byte[32];

                BrowserController.entropy.digestFinal(seed);
                BrowserController.entropy.update(seed, 0, 32);
                dos.write(seed);

                dos.writeLong(BrowserController.sessionId);
                dos.write(BrowserController.authCookie);

                dos.write(BrowserController.keyId.length);
                dos.write(BrowserController.keyId);

                // Key ints are stored as bytes after a short count of ints, or the count 0 alone
                // when absent.
                if (BrowserController.serverModulus != null) {
                    dos.writeShort(BrowserController.serverModulus.length);
                    dos.write(BrowserController.toBytes(BrowserController.serverModulus));
                }
                else {
                    dos.writeShort(0);
                }

                if (BrowserController.serverSignature != null) {
                    dos.writeShort(BrowserController.serverSignature.length);
                    dos.write(BrowserController.toBytes(BrowserController.serverSignature));
                }
                else {
                    dos.writeShort(0);
                }

                dos.writeBoolean(BrowserController.termsAccepted);
                dos.writeBoolean(BrowserController.ssrEnabled);
                dos.writeBoolean(BrowserController.overviewMode);
                dos.writeBoolean(BrowserController.rotateScreen);

                dos.writeBoolean(BrowserController.fullScreen);
                dos.writeBoolean(BrowserController.keyClicks);

                dos.writeInt(0);
                dos.writeInt(1);
                dos.writeInt(0);
                dos.writeShort(0);

                dos.writeUTF("");
                dos.writeUTF("");

                dos.writeBoolean(true);
                dos.writeBoolean(false);
                dos.writeBoolean(false);

                int size = BrowserController.recentPages.size();
                dos.write(size);
                for (int i = 0; i < size; i++) {
                    dos.writeUTF((String) BrowserController.recentPages.elementAt(i));
                }

                dos.writeBoolean(false);
                dos.writeBoolean(false);
                dos.writeBoolean(false);
                dos.writeBoolean(BrowserController.autoComplete);
                dos.writeBoolean(false);
            }
            catch (IOException ioe) {
                // store what has been written so far
            }

            // writeRecords deletes the old store first, so a failure leaves no saved settings
            // until the retry.
            if (!writeRecords("s", baos.toByteArray(), null)) {
                retry = true;

                // 'No memory for ...' warning
                BrowserController.screen.showMemoryWarning(1);

                BrowserController.recentPages.removeAllElements();
                BrowserController.deleteStore("h1");
            }
        }
    }

    private static synchronized void restoreSession() {
        // Prepares keys for a new session. A server key whose signature is still unchecked is
        // verified once against keyTable, and any mismatch forgets it. If no secret was sent yet,
        // a new 32-byte secret is made, seeds keyGenerator, and is RSA-encrypted under the server
        // modulus. An expired or missing key resets everything.
        if (!BrowserController.keyExpired() && BrowserController.serverModulus != null) {
            if (BrowserController.serverSignature != null) {
                ProxyLink hash = new ProxyLink(0, 0, 0, 0);

                // verify the server key signature
                byte[] block = BrowserController.toBytes(BrowserController.rsa(BrowserController.serverSignature,
                        keyTable));
                // The decoded block must start with 00 01, have 00 at index length - 33, and 0xFF
                // from 2 up to length - 35; its last 32 bytes hold the hash. For a 128-byte block
                // the 00 is at 95 and the hash at 96 to 127.
                if (block[0] != 0 || block[1] != 1 || block[block.length - 32 - 1] != 0) {
                    resetKeys();
                    return;
                }

                // check padding
                for (int i = 2; i < block.length - 32 - 2; i++) {
                    if (block[i] != -1) {
                        resetKeys();
                        return;
                    }
                }

                // Expected hash: SHA-256 of the session id as eight big-endian bytes, followed by
                // the modulus bytes (length in ints × 4). It is written over the first 32 bytes of
                // block and compared with the last 32.
                hash.writeIntBE((int) (BrowserController.sessionId >> 32));
                hash.writeIntBE((int) BrowserController.sessionId);
                hash.update(BrowserController.toBytes(BrowserController.serverModulus), 0,
                        BrowserController.serverModulus.length << 2);
                hash.digestFinal(block);

                for (int i = 0; i < 32; i++) {
                    if (block[i] != block[i + block.length - 32]) {
                        resetKeys();
                        return;
                    }
                }

                // Clearing the signature marks the key as checked.
                BrowserController.serverSignature = null;
            }

            if (BrowserController.encryptedSecret == null) {
                ProxyLink generator = createCipher(BrowserController.deviceSecret);

                // random non-zero padding around a fresh 32-byte secret
                byte[] block = new byte[BrowserController.serverModulus.length << 2];

                // nextBytes writes 32 bytes from i onward, so most later positions are already
                // filled and only zero bytes call it again. Each draw ends inside the block,
                // because i stops 33 bytes before the end.
                for (int i = 2; i < block.length - 32; i++) {
                    while (block[i] == 0) {
                        generator.nextBytes(block, i);
                    }
                }

                // The 00 02 header and the 00 before the secret are set after the random fill,
                // which may have written over them.
                block[0] = 0;
                block[1] = 2;
                block[block.length - 32 - 1] = 0;
                generator.nextBytes(block, block.length - 32);

                // Both the shared keyGenerator and this generator take the secret as their HMAC
                // key. keySerial restarts at 0 for the new secret.
                BrowserController.keyGenerator.setCipher(block, block.length - 32);
                generator.setCipher(block, block.length - 32);

                BrowserController.encryptedSecret = BrowserController.toBytes(BrowserController.rsa(
                        BrowserController.toInts(block, 0, block.length), BrowserController.serverModulus));

                BrowserController.keySerial = 0;
            }

            return;
        }

        resetKeys();
    }

    public static void writeQuad(DataOutputStream dos, int a, int b, int c,
            int d) throws IOException {
        // Ten bytes in all: a short, a 24-bit value, a short and another 24-bit value.
        dos.writeShort(a);
        writeCounter(dos, b);
        dos.writeShort(c);
        writeCounter(dos, d);
    }

    public static synchronized ConnectionInputStream connect(Object[] data, int[] flags)
            throws IOException {
        // reuse connection
        ProxyLink conn = BrowserController.currentLink;
        if (BrowserController.probeServers) {
            if (conn != null) {
                conn.closeConnection();
                conn = null;
            }

            // try one by one
            if (BrowserController.forceHttp)
                BrowserController.connectionType = 2;

            int type;
            do {
                BrowserController.serverIndex++;
                if (BrowserController.serverIndex >= BrowserController.servers.length) {
                    // -1 makes the next probe start again at the first server.
                    BrowserController.serverIndex = -1;
                    return null;
                }
                type = BrowserController.connectionType;
            }
            while (BrowserController.servers[BrowserController.serverIndex].startsWith("socket://")
                    ? type == 2
                    : type == 1);

            BrowserController.activeServer = BrowserController.serverIndex;
            BrowserController.sessionToken = null;
            BrowserController.pendingLink = null;

            resetKeys();
            saveState();
        }

        if (conn == null) {
            conn = new ProxyLink(0, 0, 0, 0, 0);

            // socket connections stay open for later requests
            if (BrowserController.servers[BrowserController.activeServer].startsWith("socket://")) {
                BrowserController.currentLink = conn;
            }
        }

        return conn.sendRequest(data, flags);
    }

    private void nextBytes(byte[] out, int pos) {
        // Emits 32 bytes: the HMAC of keyBytes and the key block goes to out. keyBytes is then
        // replaced by the HMAC of its old value, so the next call differs.
        cipherState.macUpdate(keyBytes, 0, 32);
        cipherState.macUpdate(digest, 0, 64);
        cipherState.finish(out, pos, 32);
        cipherState.macUpdate(keyBytes, 0, 32);
        cipherState.finish(keyBytes, 0, 32);
    }

    public static synchronized boolean writeRecords(String name, byte[] data,
            Vector records) {
        // Replaces store name with one record (data) or several (records), and returns false if
        // any step failed, including the close. When opening fails rs is null, and the close
        // throws, which also gives false.
        boolean success = true;
        RecordStore rs = null;
        try {
            BrowserController.deleteStore(name);

            rs = RecordStore.openRecordStore(name, true);
            if (data != null) {
                BrowserController.addRecord(rs, data);
            }
            else if (records != null) {
                for (int i = 0; i < records.size(); i++)
                    BrowserController.addRecord(rs, (byte[]) records.elementAt(i));
            }
        }
        catch (Throwable t) {
            success = false;
        }

        try {
            rs.closeRecordStore();
        }
        catch (Throwable t) {
            success = false;
        }

        return success;
    }

    public static void loadSettings() {
        DataInputStream dis = null;
        try {
            // Reads the bundled settings resource 64 in a fixed order; two booleans are read and
            // dropped to keep the position. Any failure leaves the values read so far.
            dis = Page.openResource(64);

            BrowserController.clientVersion = dis.readUTF();
            BrowserController.buildId = dis.readUTF();
            BrowserController.distributor = dis.readUTF();
            BrowserController.platform = dis.readUTF();
            BrowserController.vendor = dis.readUTF();
            BrowserController.productKey = dis.readUTF();
            BrowserController.provider = dis.readUTF();

            // customBuild is true when keyOf does not know the product key.
            BrowserController.customBuild = BrowserController.keyOf(BrowserController.productKey) == -1;
            BrowserController.imagesEnabled = dis.readBoolean();
            BrowserController.imageQuality = dis.readInt();
            dis.readBoolean();

            BrowserController.landscapeMode = dis.readBoolean();
            dis.readBoolean();

            BrowserController.fitText = dis.readBoolean();
            BrowserController.smallHeap = dis.readBoolean();
        }
        catch (Throwable t) {
        }
        finally {
            closeQuietly(dis);
        }
    }

    public static synchronized int writeRecord(int attempts, byte[] data, String name) {
        // Replaces store name with one record and returns its id from addRecord, or -1 on failure.
        BrowserController.deleteStore(name);

        int rv;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(name, true);
            rv = BrowserController.addRecord(rs, data);
        }
        catch (Throwable t) {
            closeQuietly(rs);
            return -1;
        }

        closeQuietly(rs);

        return rv;
    }

    public void ping() {
        // Opens servers[1] over HTTP. notifyOn wakes connectAndSend as soon as the connection
        // object exists, before the read, and every failure is ignored.
        try {
            HttpConnection hc = (HttpConnection) Connector.open(BrowserController.servers[1], Connector.READ_WRITE, true);
            ProxyLink.notifyOn(this);

            hc.openDataInputStream().close();
            hc.close();
        }
        catch (Throwable t) {
        }
    }

    public ProxyLink(int a, int b, int i, int j) {
        // SHA-256 engine: the 4-byte window collects one big-endian word at a time, and wordBuf
        // holds the 64-word message schedule.
        this.window = new byte[4];
        this.wordBuf = new int[64];

        resetDigest();
    }

    /**
     * 24-bit big-endian value
     */
    public static void writeCounter(DataOutputStream stream, int i)
            throws IOException {
        // Writes the high 16 of the 24 bits, then the low byte, so 0x123456 gives 12 34 56.
        stream.writeShort(i >> 8);
        stream.write(i);
    }

    public static void loadServers() {
        DataInputStream dis = null;
        // Reads server list resource 65, format version 1 only. The stored count includes one
        // string that is skipped, so a count of 4 gives three servers.
        try {
            dis = Page.openResource(65);
            if (dis.readByte() != 1)
                return;

            BrowserController.serverListVersion = dis.readUTF();

            BrowserController.servers = new String[dis.readShort() - 1];
            dis.readUTF();

            for (int i = 0; i < BrowserController.servers.length; i++) {
                BrowserController.servers[i] = dis.readUTF();
            }
        }
        catch (IOException ioe) {
        }
        finally {
            closeQuietly(dis);
        }
    }

    public static void notifyOn(Object obj) {
        // Both this and waitOn lock obj, as notifyAll and wait require.
        synchronized (obj) {
            obj.notifyAll();
        }
    }

    /**
     * Measures the fonts and hashes the result; with all set, also encodes
     * every character width of every font as a delta bit stream.
     */
    public static void buildFontCache(boolean all) throws IOException {
        // The cached 32-byte font hash is reused unless the full table is requested.
        if (!all && BrowserController.fontMetrics != null
                && BrowserController.fontMetrics.length == 32) {
            return;
        }

        ProxyLink hash = new ProxyLink(0, 0, 0, 0);

        char[] alphabet = { ' ', 'm', 'i', '0', '\u00e5', '\u0627', '\u05df', '\u03a8', '\u3041', '\u4e00', '\u330f' };
        BrowserController.bitStream = new ExposedByteStream(32);
        BrowserController.fontCacheLimit = BrowserController.smallHeap ? 165743 : 220991;

        // Each of the six fonts adds three things to the hash: c (line height less the part below
        // the adjusted baseline), its line height, and the widths of eleven sample characters.
        for (int a = 0; a < 6; a++) {
            int b = Math.max(0, BrowserController.lineHeight(BrowserController.fontFor(a))
                    - BrowserController.fonts[a].getBaselinePosition() - BrowserController.baselineAdjust[a]);
            int c = BrowserController.lineHeight(BrowserController.fontFor(a)) - b;

            BrowserController.bitStream.write(c);
            BrowserController.bitStream.write(BrowserController.lineHeight(BrowserController.fontFor(a)));

            for (int k = 0; k < alphabet.length; k++)
                BrowserController.bitStream.write(BrowserController.fonts[a].charWidth(alphabet[k]));

            hash.update(BrowserController.bitStream.getBuffer(), 0, BrowserController.bitStream.size());

            BrowserController.bitStream.reset();
        }
        // The first 32 bytes of the result are the hash, and the full table follows them when
        // requested.
        BrowserController.bitStream.setSize(32);
        hash.digestFinal(BrowserController.bitStream.getBuffer());

        if (all) {
            // For each font the table holds its id, the parts above and below the baseline, and
            // the width deltas of every character from 1 to 65535, as a bit stream starting with
            // 4-bit tokens.
            for (int a = 0; a < 6; a++) {
                int b = Math.max(0, BrowserController.lineHeight(BrowserController.fontFor(a))
                        - BrowserController.fonts[a].getBaselinePosition() - BrowserController.baselineAdjust[a]);
                int c = BrowserController.lineHeight(BrowserController.fontFor(a)) - b;

                BrowserController.bitStream.write(a);
                BrowserController.bitStream.write(c);
                BrowserController.bitStream.write(b);

                Font font = BrowserController.fonts[a];
                int j = 1;

                BrowserController.bitCount = 0;
                BrowserController.bitWidth = 4;
                BrowserController.escapeCode = 1 << (BrowserController.bitWidth - 1);

                int x = 0; // previous width
                int l = Integer.MAX_VALUE; // previous difference
                int q = 0; // repeat count

                // character ranges: first and last of each, pairs of skipped ranges
                int[] m = { 1, 31, 2043, 2303, 7037, 7423, 12353, 12543, 13312, 19903, 19968, 40895, 42183, 42751,
                        55296, 64255, 65536 };
                // m holds pairs of (last measured, last skipped): after char 1, chars 2 to 31 are
                // skipped, and after 2043, chars 2044 to 2303. A skip is sent as one 0 delta plus
                // a run of m[k+1] - m[k] - 1 more, so 1 + 29 = 30 for chars 2 to 31, and a reader
                // repeats the last width.
                int k = 0;

                while (j <= 65535) {
                    int w = font.charWidth((char) j++);

                    BrowserController.charsMeasured++;
                    int t = w - x;
                    x = w;

                    int s = Math.abs(t);

                    // An unchanged delta only extends the run, except at a range end, which must
                    // be written so the skip logic runs.
                    if (t == l && j - 1 != m[k]) {
                        q++;
                        continue;
                    }

                    // Runs under 4 are written as plain tokens. A longer run is written as the
                    // escape plus a count in twice the token width when it fits (up to 2^(2w-1));
                    // otherwise as the escape, 2 and a 16-bit count. Since a count after the
                    // escape is at least 4, the values 1 to 3 act as commands: 1 widen, 2 long
                    // run, 3 end.
                    if (q > 0) {
                        if (q < 4) {
                            for (int v = 0; v < q; v++) {
                                writeBits(l, BrowserController.bitWidth);
                            }

                            q = 0;
                        }
                        else {
                            writeBits(BrowserController.escapeCode, BrowserController.bitWidth);

                            if (q <= 1 << ((BrowserController.bitWidth << 1) - 1)) {
                                writeBits(q, BrowserController.bitWidth << 1);
                                q = 0;
                            }
                            else {
                                writeBits(2, BrowserController.bitWidth << 1);
                                writeBits(q, 16);
                                q = 0;
                            }
                        }
                    }

                    // widen the token if the difference does not fit
                    while ((s >>> (BrowserController.bitWidth - 1)) != 0) {
                        // A w-bit token holds -(2^(w-1) - 1) to 2^(w-1) - 1, because 2^(w-1) is
                        // the escape. With w 4, a delta of 9 needs one widening to 5 bits.
                        writeBits(BrowserController.escapeCode, BrowserController.bitWidth);
                        writeBits(1, BrowserController.bitWidth << 1);
                        BrowserController.bitWidth++;
                        BrowserController.escapeCode = 1 << (BrowserController.bitWidth - 1);
                    }

                    writeBits(t, BrowserController.bitWidth);

                    if (j - 1 == m[k]) {
                        t = 0;
                        writeBits(0, BrowserController.bitWidth);

                        q = m[k + 1] - m[k] - 1;
                        j = m[k + 1] + 1;
                        k += 2;
                    }

                    l = t;
                }

                // A run still open at the end goes out in the long form.
                if (q > 0) {
                    writeBits(BrowserController.escapeCode, BrowserController.bitWidth);
                    writeBits(2, BrowserController.bitWidth << 1);
                    writeBits(q, 16);
                }

                // Command 3 ends the font; leftover bits are padded with zeros on the right to a
                // whole byte.
                writeBits(BrowserController.escapeCode, BrowserController.bitWidth);
                writeBits(3, BrowserController.bitWidth << 1);

                if (BrowserController.bitCount != 0)
                    BrowserController.bitStream.write(BrowserController.bitBuffer << (8 - BrowserController.bitCount));

                BrowserController.bitStream.toByteArray();
            }
        }

        // charsMeasured at -1 marks measuring as done.
        BrowserController.fontMetrics = BrowserController.bitStream.toByteArray();
        BrowserController.bitStream = null;
        BrowserController.charsMeasured = -1;
    }

    public static void writeBits(int value, int count) {
        // Appends the low count bits of value, most significant first, and emits whole bytes as
        // they fill; writeBits(-3, 4) appends 1101.
        BrowserController.bitBuffer <<= count;
        BrowserController.bitBuffer |= value & ((1 << count) - 1);
        BrowserController.bitCount += count;

        while (BrowserController.bitCount >= 8) {
            BrowserController.bitCount -= 8;
            BrowserController.bitStream.write(BrowserController.bitBuffer >> BrowserController.bitCount);
        }
    }

    // RC4 keystream
    private void crypt(byte[] bs, int pos, int len) {
        // timeout is i, stateCode is j and window is the permutation. XOR means the same call
        // encrypts and decrypts, and both ends must process the bytes in the same order.
        for (int n = 0; n < len; n++) {
            timeout = ((timeout + 1) & 0xff);
            stateCode = ((window[timeout] + stateCode) & 0xff);

            byte swap = window[timeout];
            window[timeout] = window[stateCode];
            window[stateCode] = swap;

            bs[n + pos] ^= window[(window[timeout] + window[stateCode])
                    & 0xff];
        }
    }

    private void processBlock(byte[] bs, int pos) {
        // Packs four bytes into the next word; the 16th word triggers compress.
        wordBuf[viewWidth++] = (bs[pos] & 0xff) << 24
                | (bs[pos + 1] & 0xff) << 16 | (bs[pos + 2] & 0xff) << 8
                | (bs[pos + 3] & 0xff);

        if (viewWidth == 16) {
            compress();
        }
    }

    private ProxyLink(byte[] key, int variant) {
        // RC4 key schedule over a 32-byte key repeated for 256 steps. The indices i and j start at
        // 0 because the fields default to 0.
        window = new byte[256];
        for (int n = 0; n < 256; n++) {
            window[n] = (byte) n;
        }

        int k = 0;
        int j = 0;
        for (int n = 0; n < 256; n++) {
            j = key[k] + window[n] + j & 0xff;

            byte swap = window[n];
            window[n] = window[j];
            window[j] = swap;

            k = (k + 1) % 32;
        }
    }

    // inflater: flags counts the bits left in the bit buffer scrollRange
    private int decodeSymbol(short[] table) throws IOException {
        // Walks the tree one bit at a time, least significant first. table[node] and table[node +
        // 1] are the children for bits 0 and 1, and a negative entry is a leaf whose low 12 bits
        // are the symbol.
        short node = 0;
        while (node >= 0) {
            if (flags == 0) {
                scrollRange = readByte();
                flags = 8;
            }
            node = table[node + (scrollRange & 1)];
            scrollRange >>>= 1;
            flags--;
        }
        return node & 0xfff;
    }

    private void closeConnection() {
        // Shuts the link. outBuf is dropped so initBuffer can go ahead, and currentLink is cleared
        // if it is this link. The streams close on a separate thread, and every reader is closed
        // with no status bits added.
        outBuf = null;
        clearIfCurrent(this);

        // close the streams in the background
        DataOutputStream out = outputStream;
        DataInputStream in = inputStream;
        Connection conn = connection;
        BrowserController.startThread(new ProxyLink(out, in, conn));

        outputStream = null;
        inputStream = null;
        connection = null;

        abortAll(0);
    }

    private int readBits(int count) throws IOException {
        // Reads count bits, least significant first: with bit buffer 0b110 and count 2, the result
        // is 0b10 and the buffer keeps 0b1.
        int value = 0;
        for (int n = 0; n < count; n++) {
            if (flags == 0) {
                scrollRange = readByte();
                flags = 8;
            }
            value |= (scrollRange & 1) << n;
            scrollRange >>>= 1;
            flags--;
        }
        return value;
    }

    private int readByte() throws IOException {
        // pull more frames from the connection until input is available
        while (height >= viewWidth) {
            next.receive(true);
        }
        // originY counts the bytes consumed during the current inflate call; receive adds it to
        // the reader's received total.
        originY++;
        return digest[height++] & 0xff;
    }

    public void setInput(byte[] data, int offset, int length) {
        // Points the inflater at data[offset, offset + length) as its next compressed input.
        digest = data;
        height = offset;
        viewWidth = offset + length;
    }

    public void digestFinal(byte[] out) {
        // Pads and finishes the hash into 32 bytes of out, then resets. The bit count is taken
        // before padding. The 0x80 byte and zeros fill the current word, words up to 14 are
        // already zero because compress and resetDigest clear wordBuf, and the count goes in word
        // 15. For 3 bytes: 24 bits in one word, so a single compress.
        int bits = scrollRange << 3;

        updateByte(-128);
        while (height != 0) {
            updateByte(0);
        }

        // More than 14 words leaves no room for the length, so this block is compressed first and
        // the length goes into an empty one.
        if (viewWidth > 14) {
            compress();
        }
        wordBuf[15] = bits;
        compress();

        BrowserController.putInt(timeout, out, 0);
        BrowserController.putInt(stateCode, out, 4);
        BrowserController.putInt(startTime, out, 8);
        BrowserController.putInt(lastWritten, out, 12);
        BrowserController.putInt(scrollY, out, 16);
        BrowserController.putInt(originX, out, 20);
        BrowserController.putInt(originY, out, 24);
        BrowserController.putInt(width, out, 28);

        resetDigest();
    }

    public static void closeQuietly(Object closeable) {
        // Closes whatever kind of object is given; null matches no type and does nothing, and
        // errors are swallowed.
        try {
            if (closeable instanceof RecordStore) {
                ((RecordStore) closeable).closeRecordStore();
            }
            if (closeable instanceof OutputStream) {
                ((OutputStream) closeable).close();
            }
            if (closeable instanceof InputStream) {
                ((InputStream) closeable).close();
            }
            if (closeable instanceof Connection) {
                ((Connection) closeable).close();
            }
        }
        catch (Throwable t) {
        }
    }

    public static synchronized ProxyLink createCipher(byte[] key) {
        // Creates a generator and overwrites key. The seed counter is mixed into the entropy pool,
        // 32 bytes are drawn into key and fed back, and a generator is keyed with them, then
        // rekeyed with keyId. Its first output replaces key, so createCipher(deviceSecret) gives a
        // new device secret each time.
        BrowserController.seedRandom(BrowserController.seedCounter++);

        BrowserController.entropy.digestFinal(key);
        BrowserController.entropy.update(key, 0, 32);

        ProxyLink result = new ProxyLink();
        result.setCipher(key, 0);
        result.keySetup(BrowserController.keyId, BrowserController.keyId.length);
        result.nextBytes(key, 0);

        return result;
    }

    public static void waitOn(Object obj, int timeout) {
        synchronized (obj) {
            try {
                obj.wait(timeout);
            }
            catch (InterruptedException ie) {
            }
        }
    }

    private void writeRecordHeader(int type, int streamId, int length) throws IOException {
        // room for the MAC, filled in by signAndEncrypt
        outBuf.setSize(outBuf.size() + 4);
        outBuf.write(length + 2 >> 8);
        outBuf.write(length + 2);
        outBuf.write(type);
        outBuf.write(streamId);
    }

    public static synchronized Vector readRecords(String name) {
        // Returns every readable record of store name in id order, or an empty Vector if the store
        // can't be opened. Ids without a record (RecordStoreException) are skipped, and other
        // errors end the read.
        RecordStore rs = null;
        Vector records = new Vector();
        int count;

        try {
            rs = RecordStore.openRecordStore(name, false);
            rs.getSizeAvailable();
            count = rs.getNumRecords();
        }
        catch (Throwable t) {
            closeQuietly(rs);
            return records;
        }

        for (int id = 1; id <= count; id++) {
            try {
                records.addElement(rs.getRecord(id));
            }
            catch (RecordStoreException e) {
            }
            catch (Throwable t) {
                break;
            }
        }

        closeQuietly(rs);
        return records;
    }

    private void updateByte(int b) {
        // Adds one byte to the hash; a full 4-byte window becomes a word.
        window[height++] = (byte) b;
        if (height == window.length) {
            processBlock(window, 0);
            height = 0;
        }
        scrollRange++;
    }

    public static Image loadImage(String name) {
        // Returns the image at name or null; the stream lookup only checks that the resource
        // exists.
        try {
            InputStream is = name.getClass().getResourceAsStream(name);
            if (is == null) {
                return null;
            }
            closeQuietly(is);
            return Image.createImage(name);
        }
        catch (Throwable t) {
            return null;
        }
    }

    public void writeIntBE(int value) {
        updateByte((byte) (value >>> 24));
        updateByte((byte) (value >>> 16));
        updateByte((byte) (value >>> 8));
        updateByte((byte) value);
    }

    /**
     * Loads bundled file fileId. Without bit 0x40 it is cut from the index table, whose offsets
     * are measured from 8 bytes past their own entry. The file starts at fd + offset + 8 and the
     * next at fd + 4 + next + 8, hence length = next + 4 - offset. With bit 0x40, Decoder finds it
     * in resource /v. Returns null on any error.
     */
    public static byte[] loadResource(int fileId) {
        DataInputStream dis = null;

        try {
            byte[] data;
            if ((fileId & 0x40) == 0) {
                BrowserController.loadResourceIndex();

                // read file descriptor from the index table
                int fd = 4 * (fileId & 0x3f);
                int offset = BrowserController.readInt(BrowserController.resourceIndex, fd);
                int length = BrowserController.readInt(BrowserController.resourceIndex, fd + 4) + 4 - offset;
                data = new byte[length];
                System.arraycopy(BrowserController.resourceIndex, fd + offset + 8, data, 0, length);
            }
            else {
                dis = new DataInputStream(resourceStream("/v"));

                int length = Decoder.entryLength(fileId, dis);
                data = new byte[length];
                dis.readFully(data, 0, length);
            }
            return data;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            closeQuietly(dis);
        }
    }

    public ProxyLink(byte[] outputWindow) {
        // Inflater over an output window the caller supplies (keyBytes); stateCode is its size, at
        // which positions wrap. timeout 6 makes the first inflate read a block header. Tree arrays
        // hold 2n - 2 entries for n symbols: 574 for 288 and 62 for 32.
        this.timeout = 6;

        this.huffLit = new short[574];
        this.distanceCodes = new short[62];
        this.window = new byte[288];

        this.keyBytes = outputWindow;
        this.stateCode = outputWindow.length; // output window is passed from outside

        // The shared length and distance tables are built once, the first time distanceBase[0] is
        // still 0.
        if (BrowserController.distanceBase[0] == 0) {
            BrowserController.distanceBase[0] = 1;
            BrowserController.distanceBase[1] = 2;

            // Distance bases are 1, 2, then 2^(n>>1) + 2^((n-1)>>1) + 1, giving 3, 4, 5, 7, 9, 13
            // and so on.
            for (int n = 1; n < 29; n++) {
                BrowserController.distanceBase[n + 1] = (1 << (n >> 1)) + (1 << ((n - 1) >> 1)) + 1;
            }

            int offs1 = 3;
            // Length bases start at 3 and grow by 1 for the first eight codes, then by
            // 2^((n-4)>>2): 3 to 10, then 11, 13, 15, 17, 19, 23 and so on. Code 28 is fixed at
            // 258.
            for (int n = 0; n < 28; n++) {
                BrowserController.lengthBase[n] = offs1;
                offs1 += (n < 8 ? 1
                        : (1 << ((n - 4) >> 2)));
            }
            BrowserController.lengthBase[28] = 258;
        }
    }

    private ProxyLink(Object out, Object in, Object conn) {
        // Closer: mode 1 makes run close these three objects on its own thread.
        this.mode = 1;
        this.oldOutput = out;
        this.oldInput = in;
        this.oldConnection = conn;
    }

    private void finish(byte[] out, int pos, int len) {
        // Completes an HMAC into out[pos, pos + len). The inner hash is finished, then the outer
        // hash runs over the outer pad (window) and that result. len takes a prefix: 4 for
        // records, 16 for the handshake, 32 for random bytes.
        parent.digestFinal(digest);
        parent.update(window, 0, 64);
        parent.update(digest, 0, 32);
        parent.digestFinal(digest);
        System.arraycopy(digest, 0, out, pos, len);

        // restart the inner hash for the next message
        parent.update(keyBytes, 0, 64);
    }

    private byte[] readCodeLengths(short[] table, int count) throws IOException {
        // Reads count code lengths. Symbol 16 repeats the previous length 3 to 6 times (2 extra
        // bits), 17 writes 3 to 10 zeros (3 bits), and 18 writes 11 to 138 zeros (7 bits).
        byte[] lengths = new byte[count];
        int n = 0;
        while (n < count) {
            int symbol = decodeSymbol(table);
            if (symbol < 16) {
                lengths[n++] = (byte) symbol;
                continue;
            }

            int repeat = readBits(symbol == 18 ? 7 : symbol - 14) + 3;
            if (symbol == 18) {
                repeat += 8;
            }

            byte value;
            if (symbol > 16) {
                value = 0;
            }
            else {
                value = lengths[n - 1];
            }

            while (repeat-- > 0) {
                lengths[n++] = value;
            }
        }
        return lengths;
    }

    private boolean copyMatch() {
        // Copies the rest of a match, originX bytes, from lastWritten to startTime, wrapping the
        // source at the window end. It returns true when startTime reaches scrollY, the end of the
        // caller's request, and leaves the remainder in originX for the next call.
        while (originX-- > 0) {
            keyBytes[startTime++] = keyBytes[lastWritten++];
            if (lastWritten == stateCode) {
                lastWritten = 0;
            }
            if (scrollY == startTime) {
                return true;
            }
        }
        return false;
    }

    private boolean inflateBlock() throws IOException {
        // Decodes symbols until the end of block (256), after first finishing any match cut short
        // earlier. Literals go straight to the window; 257 and up give a length and then a
        // distance. Returns true when the request is filled and false at the block end.
        if (originX > 0 && copyMatch()) {
            return true;
        }

        int symbol;
        while ((symbol = decodeSymbol(huffLit)) != 256) {
            if (symbol > 256) {
                int code = symbol - 257;
                originX = BrowserController.lengthBase[code];
                // Codes 8 to 27 add (code >> 2) - 1 extra bits: symbol 265 (code 8) adds one bit
                // to base 11, giving 11 or 12.
                if (code > 7 && code != 28) {
                    originX += readBits((code >> 2) - 1);
                }

                int distCode = decodeSymbol(distanceCodes);
                int distance = BrowserController.distanceBase[distCode];
                // Distance codes above 3 add (distCode >> 1) - 1 bits: code 4 adds one bit to base
                // 5.
                if (distCode > 3) {
                    distance += readBits((distCode >> 1) - 1);
                }

                // The source lies distance bytes back, wrapping to the window end when that falls
                // before 0.
                lastWritten = startTime - distance;
                if (lastWritten < 0) {
                    lastWritten = stateCode + lastWritten;
                }

                if (copyMatch()) {
                    return true;
                }
            }
            else {
                keyBytes[startTime++] = (byte) symbol;
            }

            if (scrollY == startTime) {
                return true;
            }
        }
        return false;
    }

    public int inflate(byte[] out, int offset, int length) throws IOException {
        // Fills up to length bytes of out, or discards them when out is null, and returns how many
        // were made; it returns 0 once the final block is done. timeout keeps the block state
        // between calls: 6 start, 0 and 3 stored, 1 and 4 fixed codes, 2 and 5 dynamic codes, 7
        // finished.
        originY = 0;
        // The write position wraps only here. Capping count to room keeps one call inside the
        // window, so copies never pass its end.
        if (this.startTime == stateCode) {
            this.startTime = 0;
        }

        int room = stateCode - this.startTime;
        int count = length < room ? length : room;
        scrollY = this.startTime + count;
        int start = this.startTime;

        // Runs until the request is filled or the current input is used up.
        inflating: while (scrollY != this.startTime && height < viewWidth) {
            switch (timeout) {
                case 0: { // stored block
                    // Stored blocks start on a byte boundary, so leftover bits are dropped. LEN is
                    // read, and its complement is skipped.
                    flags = 0;
                    originX = readBits(16);
                    readBits(16);
                    timeout = 3;
                }
                // Setup cases fall through into their data states, which later calls resume
                // directly.
                case 3:
                    while (originX > 0) {
                        originX--;
                        keyBytes[this.startTime++] = (byte) readByte();
                        if (scrollY == this.startTime) {
                            break inflating;
                        }
                    }
                    break;
                case 1: { // fixed Huffman codes
                    int n;
                    for (n = 0; n < 144; n++) {
                        window[n] = 8;
                    }
                    for (; n < 256; n++) {
                        window[n] = 9;
                    }
                    for (; n < 280; n++) {
                        window[n] = 7;
                    }
                    for (; n < 288; n++) {
                        window[n] = 8;
                    }
                    BrowserController.buildHuffman(window, 288, huffLit);

                    for (int k = 0; k < 32; k++) {
                        window[k] = 5;
                    }
                    BrowserController.buildHuffman(window, 32, distanceCodes);
                    timeout = 4;
                }
                case 4:
                    if (inflateBlock()) {
                        break inflating;
                    }
                    break;
                case 2: { // dynamic Huffman codes
                    int litCount = readBits(5) + 257;
                    int distCount = readBits(5) + 1;
                    int codeCount = readBits(4) + 4;

                    // Code length code lengths arrive in a fixed order. n 0 to 2 go to 16, 17 and
                    // 18, n 3 goes to 0, and then alternately 8, 7, 9, 6, 10, 5 and so on up to
                    // 15. Absent ones are 0.
                    for (int n = 0; n < 19; n++) {
                        int slot;
                        if (n < 3) {
                            slot = n + 16;
                        }
                        else if (n == 3) {
                            slot = 0;
                        }
                        else if ((n & 1) == 1) {
                            slot = 7 - (n - 5 >>> 1);
                        }
                        else {
                            slot = 8 + (n - 4 >>> 1);
                        }
                        window[slot] = n < codeCount ? (byte) readBits(3) : (byte) 0;
                    }

                    // 36 entries are the 2 × 19 - 2 tree slots for the 19 code length symbols.
                    short[] codeTable = new short[36];
                    BrowserController.buildHuffman(window, 19, codeTable);
                    BrowserController.buildHuffman(readCodeLengths(codeTable, litCount), litCount, huffLit);
                    BrowserController.buildHuffman(readCodeLengths(codeTable, distCount), distCount, distanceCodes);
                    timeout = 5;
                }
                case 5:
                    if (!inflateBlock()) {
                        break;
                    }
                    break inflating;
                case 7:
                    return 0;
                default:
                    break;
            }

            // width holds the final block flag
            if (width == 1) {
                timeout = 7;
                break;
            }

            // Next block header: the final flag, then the two-bit type that becomes the state (0
            // stored, 1 fixed, 2 dynamic).
            width = readBits(1);
            timeout = readBits(2);
        }

        if (out != null) {
            System.arraycopy(keyBytes, start, out, offset, this.startTime - start);
        }
        return this.startTime - start;
    }

    public void update(byte[] data, int offset, int length) {
        // Hashes length bytes of data. It first tops up a partly filled word, then takes whole
        // words straight from data while more than four bytes remain, then buffers the tail.
        // scrollRange counts every byte for the final length.
        for (; height != 0 && length > 0; length--) {
            updateByte(data[offset]);
            offset++;
        }

        while (length > window.length) {
            processBlock(data, offset);
            offset += window.length;
            length -= window.length;
            scrollRange += window.length;
        }

        for (; length > 0; length--) {
            updateByte(data[offset]);
            offset++;
        }
    }

    // SHA-256 compression of one 64-byte block
    private void compress() {
        // Expands the 16 message words to 64 with the SHA-256 σ functions.
        for (int n = 16; n <= 63; n++) {
            int w2 = wordBuf[n - 2];
            int w15 = wordBuf[n - 15];

            wordBuf[n] = ((w2 >>> 17 | w2 << 15) ^ (w2 >>> 19 | w2 << 13) ^ w2 >>> 10)
                    + wordBuf[n - 7] + ((w15 >>> 7 | w15 << 25) ^ (w15 >>> 18 | w15 << 14) ^ w15 >>> 3)
                    + wordBuf[n - 16];
        }

        int a = this.timeout;
        int b = this.stateCode;
        int c = this.startTime;
        int d = this.lastWritten;
        int e = this.scrollY;
        int f = originX;
        int g = originY;
        int h = width;
        int t = 0;

        // eight rounds per pass, variables rotated by renaming
        for (int n = 0; n < 8; n++) {
            int s1 = h + (BrowserController.sigmaCh(e, f, g) + BrowserController.roundConstants[t] + wordBuf[t++]);
            int e1 = d + s1;
            int a1 = s1 + BrowserController.sigmaMaj(a, b, c);
            int s2 = g + (BrowserController.sigmaCh(e1, e, f) + BrowserController.roundConstants[t] + wordBuf[t++]);
            int e2 = c + s2;
            int a2 = s2 + BrowserController.sigmaMaj(a1, a, b);
            int s3 = f + (BrowserController.sigmaCh(e2, e1, e) + BrowserController.roundConstants[t] + wordBuf[t++]);
            int e3 = b + s3;
            int a3 = s3 + BrowserController.sigmaMaj(a2, a1, a);
            int s4 = e + (BrowserController.sigmaCh(e3, e2, e1) + BrowserController.roundConstants[t] + wordBuf[t++]);
            int e4 = a + s4;
            int a4 = s4 + BrowserController.sigmaMaj(a3, a2, a1);
            int s5 = e1 + (BrowserController.sigmaCh(e4, e3, e2) + BrowserController.roundConstants[t] + wordBuf[t++]);
            h = a1 + s5;
            d = s5 + BrowserController.sigmaMaj(a4, a3, a2);
            int s6 = e2 + (BrowserController.sigmaCh(h, e4, e3) + BrowserController.roundConstants[t] + wordBuf[t++]);
            g = a2 + s6;
            c = s6 + BrowserController.sigmaMaj(d, a4, a3);
            int s7 = e3 + (BrowserController.sigmaCh(g, h, e4) + BrowserController.roundConstants[t] + wordBuf[t++]);
            f = a3 + s7;
            b = s7 + BrowserController.sigmaMaj(c, d, a4);
            int s8 = e4 + (BrowserController.sigmaCh(f, g, h) + BrowserController.roundConstants[t] + wordBuf[t++]);
            e = a4 + s8;
            a = s8 + BrowserController.sigmaMaj(b, c, d);
        }

        // Adds this block's result to the running hash, then clears the word count and the first
        // 16 words, which digestFinal relies on being zero.
        this.timeout += a;
        this.stateCode += b;
        this.startTime += c;
        this.lastWritten += d;
        this.scrollY += e;
        originX += f;
        originY += g;
        width += h;

        viewWidth = 0;
        for (int n = 0; n < 16; n++) {
            wordBuf[n] = 0;
        }
    }

    // reads, authenticates and dispatches server frames
    private void receive(boolean once) throws IOException {
        // Reads frames until an error, or with once set, until the next compressed frame. Each
        // frame is 4 MAC bytes, a 2-byte length, then type, stream id and data. Only the 6-byte
        // head is decrypted first, to learn the length, and lengths over 1014 are refused.
        // startTime records the phase for error reports.
        frames: while (true) {
            startTime = 1;
            readFully(0, 6);
            startTime = 2;
            setTimeout(240000);
            receiveCipher.crypt(window, 0, 6);

            int length = BrowserController.readShort(window, 4);
            if (length > 1014) {
                throw new IOException();
            }

            startTime = 3;
            readFully(6, length);
            startTime = 4;
            receiveCipher.crypt(window, 6, length);

            // scrollY is the receive sequence number, one per frame. The MAC covers it, the length
            // and the body, and its first four bytes must equal the frame's.
            linked.forwardInt(scrollY++);
            linked.macUpdate(window, 4, length + 2);
            linked.finish(window, 1020, 4);

            if (window[1020] != window[0] || window[1021] != window[1] || window[1022] != window[2]
                    || window[1023] != window[3]) {
                throw new IOException();
            }

            byte type = window[6];
            byte streamId = window[7];
            length -= 2;

            // 4 closes everything with status 1, 6 cancels a stream, 7 drops one, and 9 completes
            // a request and refreshes the font hash. 12 shows server text, 15 carries a session
            // token, and 17 restarts compression. 10 and 11 carry data, and unknown types are
            // skipped.
            switch (type) {
                case 4:
                    abortAll(1);
                    closeConnection();
                    continue;
                case 6:
                    cancel(streamId, 7);
                    continue;
                case 7:
                    removeStreamFor(streamId);
                    continue;
                case 9:
                    BrowserController.pendingRequests = Math.max(BrowserController.pendingRequests - 1, 0);
                    buildFontCache(false);
                    continue;
                case 10: // plain data
                    break;
                case 11: // compressed data
                    // The inflater reads straight from window at offset 8, and through readByte
                    // calls back into this link when it needs more.
                    cipherState.next = this;
                    cipherState.setInput(window, 8, length);
                    if (once) {
                        return;
                    }
                    break;
                case 12: {
                    String text = BrowserController.readUtf(window, 8);
                    BrowserController.screen.alert("Server says", text);
                    continue;
                }
                case 15:
                    // A token is taken only when sendPending is set. If one already exists it is
                    // overwritten, and open readers are closed with status 4.
                    if (sendPending) {
                        if (BrowserController.sessionToken != null) {
                            System.arraycopy(window, 8, BrowserController.sessionToken, 0, 8);
                            abortAll(4);
                            continue;
                        }
                        BrowserController.sessionToken = new byte[8];
                        System.arraycopy(window, 8, BrowserController.sessionToken, 0, 8);
                    }
                    continue;
                case 17:
                    cipherState = new ProxyLink(0);
                    continue;
                default:
                    continue;
            }

            // Data goes to the reader with this stream id, one reader buffer at a time. The reader
            // posts target.buffer and waits, and notifyOn wakes it after the buffer is filled.
            ConnectionInputStream target = findStream(streamId);
            int pos = 8;
            boolean finished = false;

            while (true) {
                if (target == null) {
                    // nobody reads this stream, drain the inflater
                    if (type == 11) {
                        // The frame is consumed even without a reader, so the inflater stays in
                        // step with the sender.
                        while (cipherState.inflate(null, 0, 1024) > 0) {
                        }
                    }
                    break;
                }

                while (true) {
                    if (target.buffer == null) {
                        if (!target.closed) {
                            waitOn(target, 1000);
                            continue;
                        }
                        target = null;
                    }
                    else {
                        // Plain data copies as much as fits and is finished when all of it fits.
                        // Compressed data inflates into the buffer and is finished when the
                        // inflater returns 0.
                        int count = Math.min(target.length, length);
                        if (type == 10) {
                            System.arraycopy(window, pos, target.buffer, target.offset, count);
                            finished = count == length;
                            target.received += count;
                        }
                        else {
                            count = cipherState.inflate(target.buffer, target.offset, target.length);
                            finished = count == 0;
                            target.received += cipherState.originY;
                        }

                        target.length = count;
                        target.buffer = null;
                        notifyOn(target);

                        pos += count;
                        length -= count;
                    }

                    if (finished) {
                        continue frames;
                    }
                    break;
                }
            }
        }
    }

    public static synchronized void resetKeys() {
        // Forgets the server key, its signature and the encrypted secret, and resets authCookie to
        // the first 8 bytes of deviceSecret. The next request therefore asks for a key.
        BrowserController.serverModulus = null;
        BrowserController.serverSignature = null;
        BrowserController.encryptedSecret = null;

        System.arraycopy(BrowserController.deviceSecret, 0, BrowserController.authCookie, 0, 8);
    }

    private void connectAndSend() {
        // Writes the prepared request and, on a new connection, reads the reply. stateCode records
        // the connection step (1 to 5 socket, 9 to 13 HTTP), and startTime and lastWritten the
        // read and write phases. On failure they form errorReport's hex code: stateCode 13,
        // startTime 3 and lastWritten 3 give (13 << 8) + (3 << 4) + 3 = 0xd33.
        Throwable failure;

        try {
            // Before the first connection a ping runs twice, each time waiting up to 30 s for its
            // notify and 5 s more.
            if (BrowserController.pingFirst) {
                BrowserController.pingFirst = false;

                ProxyLink pinger = new ProxyLink(this);
                BrowserController.startThread(pinger);
                waitOn(pinger, 30000);
                waitOn(pinger, 5000);
                BrowserController.startThread(pinger);
                waitOn(pinger, 30000);
                waitOn(pinger, 5000);
            }

            String url = BrowserController.servers[BrowserController.activeServer];
            setTimeout(BrowserController.probeServers ? 30000 : 240000);
            boolean reused = connection != null;

            // A socket is opened once and kept open; later requests only write, under a 10 s
            // limit.
            if (url.startsWith("socket://")) {
                if (outputStream == null) {
                    stateCode = 1;
                    SocketConnection sc = (SocketConnection) Connector.open(url, Connector.READ_WRITE, !BrowserController.disableTimeouts);
                    connection = sc;
                    stateCode = 2;
                    sc.setSocketOption(SocketConnection.LINGER, 0);
                    stateCode = 3;
                    outputStream = sc.openDataOutputStream();
                    stateCode = 4;
                    inputStream = sc.openDataInputStream();
                    stateCode = 5;
                }
                else {
                    setTimeout(10000);
                }
                flush();
            }
            else {
                // HTTP sends the request as a POST body, closes the output, then opens the input
                // for the reply.
                stateCode = 9;
                HttpConnection hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE, !BrowserController.disableTimeouts);
                connection = hc;
                stateCode = 10;
                hc.setRequestMethod("POST");
                hc.setRequestProperty("Content-Type", "application/xml");
                if (BrowserController.userAgent != null) {
                    hc.setRequestProperty("User-Agent", BrowserController.userAgent);
                }
                hc.setRequestProperty("X-Online-Host", "gateway.example:80");
                stateCode = 11;
                outputStream = hc.openDataOutputStream();
                flush();
                outputStream.close();
                outputStream = null;
                stateCode = 12;
                inputStream = hc.openDataInputStream();
                stateCode = 13;
                hc.getResponseCode();
            }

            // an open socket already has a reader
            if (reused) {
                return;
            }

            // Reply head: one type byte and four more bytes.
            readFully(0, 5);
            switch (window[0]) {
                case 2: { // new server key
                    resetKeys();

                    // window[1] gives the modulus size in 4-byte steps above 128, so 0 means 128
                    // bytes; window[2] gives the key id length. Then come 160 signature bytes, the
                    // modulus and an 8-byte session id: 3 + id + 160 + modulus + 8 in all, less
                    // the 5 bytes already read.
                    int modulusLength = ((window[1] & 0xff) << 2) + 128;
                    int idLength = window[2] & 0xff;
                    readFully(5, 166 + idLength + modulusLength);

                    // keyId keeps the length byte together with the id.
                    BrowserController.keyId = new byte[idLength + 1];
                    System.arraycopy(window, 2, BrowserController.keyId, 0, idLength + 1);

                    int[] signature = BrowserController.toInts(window, 3 + idLength, 160);
                    int[] modulus = BrowserController.toInts(window, 163 + idLength, modulusLength);

                    int pos = 163 + idLength + modulusLength;
                    BrowserController.sessionId = (long) BrowserController.readInt(window, pos) << 32
                            | BrowserController.readInt(window, pos + 4) & 0xffffffffL;

                    BrowserController.serverSignature = signature;
                    BrowserController.serverModulus = modulus;
                    BrowserController.keyReceived = true;
                    BrowserController.connectionType = BrowserController.serverUrl().startsWith("socket://") ? 1 : 2;
                    BrowserController.probeServers = false;
                    BrowserController.registered = true;
                    saveState();

                    // An expired key is dropped with message 87; otherwise waiting readers get
                    // status 8.
                    if (BrowserController.keyExpired()) {
                        resetKeys();
                        errorReport = BrowserController.msgText(87);
                    }
                    else {
                        abortAll(8);
                    }

                    closeConnection();
                    return;
                }
                case 3: // session accepted
                    // Bytes 1 to 4 must equal the first four bytes of the receive MAC over the
                    // handshake. This thread then stays in receive for as long as the connection
                    // lasts.
                    receiveCipher.crypt(window, 1, 4);
                    linked.finish(window, 5, 4);

                    if (window[1] == window[5] && window[2] == window[6] && window[3] == window[7]
                            && window[4] == window[8]) {
                        receive(false);
                        break;
                    }

                    closeConnection();
                    return;
                default:
                    closeConnection();
                    return;
            }
            return;
        }
        catch (Throwable t) {
            failure = t;
        }

        // Only the first error is kept.
        if (errorReport == null) {
            errorReport = new StringBuffer().append(Integer.toString((stateCode << 8) + (startTime << 4) + lastWritten, 16))
                    .append('\n').append(failure.getClass().getName()).append(": ").append(failure.getMessage())
                    .toString();
        }

        closeConnection();
    }

    // HMAC-SHA-256 keyed with 32 bytes of key
    private ProxyLink(byte[] key, int pos, int reserved) {
        // parent is the inner SHA-256. window gets the key XOR 0x5C and keyBytes the key XOR 0x36,
        // each as 32 key bytes followed by 32 pad bytes. The inner hash starts with its pad.
        parent = new ProxyLink(0, 0, 0, 0);

        window = new byte[64];
        keyBytes = new byte[64];
        digest = new byte[32];

        System.arraycopy(key, pos, window, 0, 32);
        System.arraycopy(key, pos, keyBytes, 0, 32);

        for (int n = 0; n < 64; n++) {
            keyBytes[n] ^= 0x36;
            window[n] ^= 0x5C;
        }

        parent.update(keyBytes, 0, 64);
    }

    private void macUpdate(byte[] array, int pos, int length) {
        parent.update(array, pos, length);
    }

    private synchronized ConnectionInputStream sendRequest(Object[] values, int[] numbers) throws IOException {
        // Builds a request in outBuf, starts this link's thread to send it and returns the new
        // reader. needsRedraw means the session handshake was already sent. values and numbers
        // hold 60 fields; only those that changed since the copies in sentValues and sentNumbers
        // are encoded.
        sendPending = BrowserController.apiLevel >= 160;
        restoreSession();
        setTimeout(240000);

        int extra = 0;
        short serial = 0;

        int streamId;
        // Stream ids take the lowest free number from 1.
        for (streamId = 1; findStream(streamId) != null; streamId++) {
        }

        ConnectionInputStream fs = new ConnectionInputStream();
        history.addElement(fs);
        fs.link = this;
        fs.streamId = streamId;

        // first request on this connection: set up the session keys
        if (!needsRedraw) {
            if (BrowserController.encryptedSecret == null) {
                serial = -1;
            }
            else {
                // Four session keys come from keyGenerator rekeyed with the two-byte key serial:
                // send MAC, receive MAC, send RC4 and receive RC4. Each RC4 state runs over 1024
                // bytes before use, and both MACs start with authCookie.
                byte[] seed = window;
                seed[0] = (byte) (BrowserController.keySerial >> 8);
                seed[1] = (byte) (BrowserController.keySerial & 0xff);
                BrowserController.keyGenerator.keySetup(seed, 2);

                BrowserController.keyGenerator.nextBytes(seed, 0);
                parent = new ProxyLink(seed, 0, 0);
                parent.macUpdate(BrowserController.authCookie, 0, 8);

                BrowserController.keyGenerator.nextBytes(seed, 0);
                linked = new ProxyLink(seed, 0, 0);
                linked.macUpdate(BrowserController.authCookie, 0, 8);

                BrowserController.keyGenerator.nextBytes(seed, 0);
                sendCipher = new ProxyLink(seed, 0);
                sendCipher.crypt(seed, 0, 1024);

                BrowserController.keyGenerator.nextBytes(seed, 0);
                receiveCipher = new ProxyLink(seed, 0);
                receiveCipher.crypt(seed, 0, 1024);

                serial = (short) BrowserController.keySerial++;
            }

            if (serial < 0) {
                // ask the server for its key
                initBuffer(11);
                outBuf.write(1);
                outBuf.write(1);
                outBuf.write(0);
                createCipher(BrowserController.deviceSecret);
                System.arraycopy(BrowserController.deviceSecret, 0, BrowserController.authCookie, 0, 8);
                outBuf.write(BrowserController.authCookie);
                BrowserController.startThread(this);
                return fs;
            }

            // Handshake size: 3 tag bytes, 8 secret bytes, 2 serial, 2 UTF length, 16 MAC and an
            // 8-byte record header make 39. The id strings, keyId, the optional deviceInfo(1) and
            // the encrypted secret are added.
            extra = 39 + new StringBuffer().append(BrowserController.deviceInfo(0)).append("\0")
                    .append(BrowserController.clientVersion).append("\0").toString().getBytes().length
                    + BrowserController.keyId.length
                    + (sendPending ? BrowserController.deviceInfo(1).length() : 0)
                    + BrowserController.encryptedSecret.length;

            // The inflater offered by release is reused unless requests were left unanswered.
            // Without a session token it is dropped too, and the sent-field copies are cleared, so
            // every field is sent again.
            cipherState = BrowserController.pendingLink;
            BrowserController.pendingLink = null;

            if (BrowserController.pendingRequests > 0) {
                BrowserController.sessionToken = null;
                cipherState = null;
                BrowserController.pendingRequests = 0;
            }

            if (BrowserController.sessionToken != null) {
                extra += 8 + BrowserController.sessionToken.length;
            }
            else {
                for (int i = 0; i < 60; i++) {
                    BrowserController.sentValues[i] = null;
                    BrowserController.sentNumbers[i] = 0;
                }
                cipherState = null;
            }

            // An empty type 16 record, 8 bytes, is sent when there is no inflater to reuse.
            if (cipherState == null) {
                extra += 8;
            }
        }

        // Fields 0, 6, 32, 33 and 40 are set here for every request.
        numbers[0] = 6;
        values[40] = BrowserController.deviceInfo(0);
        values[33] = BrowserController.deviceInfo(2);

        if (BrowserController.fontMetrics == null) {
            buildFontCache(false);
        }
        values[6] = BrowserController.fontMetrics;
        numbers[32] = BrowserController.colorDisplay ? 0 : 5;

        // size of the fields that changed since the last request
        int payload = 4;
        for (int i = 0; i < 60; i++) {
            if (values[i] != null) {
                // Sizes of changed fields: byte arrays take 5 + length, strings 2 + length up to
                // 254 bytes and 5 + length above, and numbers 2 up to 254 and 5 above. Unchanged
                // fields take nothing.
                if (values[i] instanceof byte[]
                        && (!(BrowserController.sentValues[i] instanceof byte[])
                                || !BrowserController.sameBytes((byte[]) values[i], (byte[]) BrowserController.sentValues[i]))) {
                    payload += 5 + ((byte[]) values[i]).length;
                }
                else if ((BrowserController.sentValues[i] == null || !values[i].equals(BrowserController.sentValues[i]))
                        && values[i] instanceof String) {
                    int len = BrowserController.utfLength((String) values[i]);
                    payload += len + (len <= 254 ? 2 : 5);
                }
            }
            else if (BrowserController.sentNumbers[i] != numbers[i] || BrowserController.sentValues[i] != null) {
                if (numbers[i] <= 254) {
                    payload += 2;
                }
                else {
                    payload += 5;
                }
            }
        }

        // Two 8-byte headers plus the payload, and 8 more bytes for each extra record when the
        // payload exceeds 65,529 bytes.
        int total = extra + (16 + payload + 8 * (payload / 65529));
        initBuffer(total);

        DataOutputStream dos = new DataOutputStream(outBuf);
        int encryptFrom = 0;

        // The handshake part is MACed with both keys, and 16 bytes of the send MAC are appended.
        // It is encrypted from after the clear id fields. Records start after it, at encryptFrom.
        if (!needsRedraw) {
            dos.write(1);
            dos.write(1);
            dos.write(1);
            dos.write(BrowserController.deviceSecret, 0, 8);
            dos.write(BrowserController.keyId);
            dos.writeShort(serial);
            dos.write(BrowserController.encryptedSecret);

            int start = outBuf.size();
            dos.writeUTF(sendPending ? BrowserController.deviceInfo(1) : "");

            parent.macUpdate(outBuf.getBuffer(), 2, outBuf.size() - 2);
            linked.macUpdate(outBuf.getBuffer(), 2, outBuf.size() - 2);
            parent.finish(outBuf.getBuffer(), outBuf.size(), 16);
            outBuf.setSize(outBuf.size() + 16);
            sendCipher.crypt(outBuf.getBuffer(), start, outBuf.size() - start);

            encryptFrom = outBuf.size();

            byte[] bytes = new StringBuffer().append(BrowserController.deviceInfo(0)).append("\0")
                    .append(BrowserController.clientVersion).append("\0").toString().getBytes();
            // A type 128 record on stream 2 carries the device info and client version.
            writeRecordHeader(128, 2, bytes.length);
            dos.write(bytes);

            if (BrowserController.sessionToken != null) {
                writeRecordHeader(15, 0, 8);
                dos.write(BrowserController.sessionToken);
            }

            if (cipherState == null) {
                writeRecordHeader(16, 0, 0);
            }
        }

        BrowserController.pendingRequests++;
        writeRecordHeader(5, streamId, 0);
        writeRecordHeader(8, streamId, Math.min(payload, 65529));
        // The payload starts with its own length, less these 4 bytes.
        dos.writeInt(payload - 4);

        for (int i = 0; i < 60; i++) {
            if (values[i] != null) {
                if (values[i] instanceof byte[]
                        && (!(BrowserController.sentValues[i] instanceof byte[])
                                || !BrowserController.sameBytes((byte[]) values[i], (byte[]) BrowserController.sentValues[i]))) {
                    dos.write(0x40 | i);
                    dos.writeInt(((byte[]) values[i]).length);
                    dos.write((byte[]) values[i]);
                }
                else if ((BrowserController.sentValues[i] == null || !values[i].equals(BrowserController.sentValues[i]))
                        && values[i] instanceof String) {
                    // Short strings use writeUTF with the field id put over the high length byte,
                    // which is always 0 up to 254 bytes.
                    if (BrowserController.utfLength((String) values[i]) <= 254) {
                        // the field id replaces the high length byte
                        int pos = outBuf.size();
                        dos.writeUTF((String) values[i]);
                        outBuf.getBuffer()[pos] = (byte) i;
                    }
                    else {
                        // Long strings use the byte array tag: writeShort(0) and writeUTF's length
                        // together read as the same 4-byte length the byte array form uses.
                        dos.write(0x40 | i);
                        dos.writeShort(0);
                        dos.writeUTF((String) values[i]);
                    }
                }
            }
            else if (BrowserController.sentNumbers[i] != numbers[i] || BrowserController.sentValues[i] != null) {
                // Numbers are tagged 0x80 with one byte up to 254, else 0xC0 with four bytes.
                int number = numbers[i];
                if (number <= 254) {
                    dos.write(0x80 | i);
                    dos.write(number);
                }
                else {
                    dos.write(0xc0 | i);
                    dos.writeInt(number);
                }
            }

            // The sent copies are updated for every field, whether it was encoded or not.
            BrowserController.sentValues[i] = values[i];
            BrowserController.sentNumbers[i] = numbers[i];
        }

        // split large payloads into several records
        int chunk = outBuf.size() - payload;
        while (payload > 65529) {
            // Each pass opens an 8-byte gap after 65,529 payload bytes and writes the next header
            // there. A 70,000-byte payload becomes records of 65,529 and 4,471 bytes.
            System.arraycopy(outBuf.getBuffer(), chunk + 65529, outBuf.getBuffer(), chunk + 65529 + 8, payload - 65529);
            chunk += 65537;
            payload -= 65529;
            outBuf.setSize(chunk - 8);
            writeRecordHeader(8, streamId, Math.min(payload, 65529));
        }

        // The buffer is set to the precomputed total, which the bytes written must match.
        outBuf.setSize(total);
        signAndEncrypt(encryptFrom);
        // Marks the handshake as sent for later requests on this link.
        needsRedraw = true;
        BrowserController.startThread(this);
        return fs;
    }

    // signs every record from pos on and encrypts them
    private void signAndEncrypt(int pos) throws IOException {
        int length;
        // Each record's 4 MAC bytes are the send MAC over the sequence number originX, the length
        // field and the body. A length field L moves to the next record at L + 6.
        for (int i = pos; i < outBuf.size(); i += length + 6) {
            length = BrowserController.readShort(outBuf.getBuffer(), i + 4);
            parent.forwardInt(originX++);
            parent.macUpdate(outBuf.getBuffer(), i + 4, length + 2);
            parent.finish(outBuf.getBuffer(), i, 4);
        }
        sendCipher.crypt(outBuf.getBuffer(), pos, outBuf.size() - pos);
    }

    private void flush() throws IOException {
        // Writes the whole request. lastWritten is 1 before the write, 2 after it and 3 after the
        // flush, for error reports; only sockets are flushed explicitly.
        byte[] data = outBuf.getBuffer();

        this.lastWritten = 1;
        outputStream.write(data);
        // written: the next request may be built, and is written after this one
        outBuf = null;
        this.lastWritten = 2;

        BrowserController.sessionTraffic += data.length;
        BrowserController.totalTraffic += data.length;

        if (connection instanceof SocketConnection) {
            outputStream.flush();
        }
        this.lastWritten = 3;
    }

    private void readFully(int pos, int len) throws IOException {
        // Fills window from pos, or throws EOFException; every read adds to both traffic totals.
        inputStream.readFully(window, pos, len);
        BrowserController.sessionTraffic += len;
        BrowserController.totalTraffic += len;
    }

    public final synchronized void cancel(int streamId, int type) {
        // Cancels reader streamId once: it is closed and marked cancelled, and type 7 also removes
        // it. On links that are not HTTP, an empty record of this type goes to the server, and a
        // failed send closes the link.
        ConnectionInputStream fs = findStream(streamId);

        if (fs != null && !fs.cancelled) {
            if (type == 7)
                removeStreamFor(streamId);

            fs.closed = true;
            fs.cancelled = true;

            if (!(connection instanceof HttpConnection)) {
                try {
                    initBuffer(8);
                    writeRecordHeader(type, streamId, 0);

                    signAndEncrypt(0);
                    flush();
                    return;
                }
                catch (Throwable t) {
                    closeConnection();
                }
            }
            return;
        }
    }

    private synchronized void abortAll(int status) {
        // Closes every reader with the status bits added, then empties the list.
        for (int i = 0; i < history.size(); i++) {
            ConnectionInputStream is = (ConnectionInputStream) history.elementAt(i);

            is.status |= status;
            is.closed = true;
        }

        history.removeAllElements();
    }

    private synchronized void removeStreamFor(int streamId) {
        ConnectionInputStream fs = findStream(streamId);

        if (fs != null)
            history.removeElement(fs);
    }

    private synchronized ConnectionInputStream findStream(int streamId) {
        for (int i = 0; i < history.size(); i++) {
            ConnectionInputStream fs = (ConnectionInputStream) history.elementAt(i);

            if (fs.streamId == streamId) {
                return fs;
            }
        }
        return null;
    }

    public final void checkTimeout(ConnectionInputStream fs)
            throws IOException {
        // Fails fs and closes the link once timeout ms have passed since lastActivity. Status 2
        // marks the 10 s limit of a reused socket, and 0 any other limit.
        int limit = this.timeout;
        if (lastActivity + limit - System.currentTimeMillis() < 0L) {
            fs.status = limit == 10000 ? 2 : 0;
            fs.timedOut = true;

            closeConnection();
            throw new IOException();
        }
    }
}

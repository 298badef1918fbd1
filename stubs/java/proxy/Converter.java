// Stand-in for the proxy's page transcoder: fetches loopback pages and turns a small HTML subset into page elements.
package proxy;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;

/**
 * Page: elements [tag][UTF, parts joined by \0], then a 0 byte. 't' title, 'x' text, 'b' break, 'a' href\0label,
 * 'n' name, 'f' name\0value, 'c' name\0value\0label\0checked, 's' name\0multiple\0selected\0value\0label...,
 * 'u' action\0label, 'i' alt\0width\0height followed by int n and n PNG bytes.
 */
final class Converter {
	private static final Pattern TOKEN = Pattern.compile(
			"<!--.*?-->|<[!?][^>]*>|<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:\"[^\"]*\"|'[^']*'|[^'\">])*)>|[^<]+|<", Pattern.DOTALL);
	private static final Pattern ATTR = Pattern.compile("([-\\w:.]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");
	private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");
	private static final List<String> NAMES = Arrays.asList("amp", "lt", "gt", "quot", "nbsp", "apos", "copy");
	private static final String BLOCKS = " p div h1 h2 h3 h4 h5 h6 li ul ol tr table form blockquote pre hr dt dd ";

	private final Map<String, String> jar;
	private final boolean images;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);
	private final StringBuilder text = new StringBuilder();
	private StringBuilder capture; // text of the open title, link or option
	private URL base;
	private String title, href, action = "", option; // option: value of the open option ("\0": its label)
	private boolean lineStart = true, optionSelected;
	private String[] box; // checkbox name, value, checked: waits for its label text
	private List<String> select; // name, multiple, selected, then value and label of each option
	private StringBuilder selected;

	private Converter(Map<String, String> jar, boolean images) {
		this.jar = jar;
		this.images = images;
	}

	/**
	 * The page answering one request: address, post data (null for GET), images wanted. The data last posted to an address
	 * is kept in posts: asked for again without data, the address answers a page offering Resubmit, whose request (the
	 * address as its own post data) posts the kept data again.
	 */
	static byte[] answer(Map<String, String> jar, Map<String, String> posts, String address, String post, boolean images) throws IOException {
		if (address.equals(post)) post = posts.get(address);
		Converter c = new Converter(jar, images && !address.startsWith("server:"));
		String note = null;
		try {
			if (address.startsWith("server:gettitle?u=")) { // a page holding just the title of the given address
				c.convert(fetch(jar, URLDecoder.decode(address.substring(18), "UTF-8"), null));
				c.bytes.reset();
				note = c.title;
			} else if (address.startsWith("server:")) {
				boolean reset = address.equals("server:reset"), hello = address.equals("server:hello");
				if (reset) jar.clear();
				c.title = reset ? "Cookies deleted" : hello ? "Hello" : "Unknown server page";
				note = reset ? "All cookies kept for you by the proxy have been deleted." : hello ? "The proxy stand-in sent a server message." : address;
			} else if (post == null && posts.containsKey(address)) {
				c.title = "Form answer";
				c.item('x', "This page was the answer to a form.");
				c.element('b');
				c.item('a', "Resubmit", "Post again");
			} else {
				if (post != null) posts.put(address, post);
				c.convert(fetch(jar, address, post));
			}
		} catch (Exception e) {
			c = new Converter(jar, false);
			c.title = e instanceof UnknownHostException ? "Not allowed" : "Cannot load page";
			note = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		if (note != null) c.item('x', note);
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(page);
		d.write('t');
		d.writeUTF(c.title != null ? c.title : address);
		c.bytes.writeTo(page);
		d.write(0);
		return page.toByteArray();
	}

	/** GET or POST on loopback only, redirects followed by hand, cookies from and into the jar: {url, type, body}. */
	static Object[] fetch(Map<String, String> jar, String url, String post) throws IOException {
		if (url.indexOf("://") < 0) url = "http://" + url;
		for (int hop = 0;; hop++) {
			URL u = new URL(url);
			if (!u.getProtocol().equals("http") || !u.getHost().matches("127\\.0\\.0\\.1|(?i)localhost"))
				throw new UnknownHostException("This stand-in proxy only fetches http pages on 127.0.0.1 or localhost, not " + url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
			c.setInstanceFollowRedirects(false);
			StringBuilder cookies = new StringBuilder();
			synchronized (jar) {
				for (Map.Entry<String, String> e : jar.entrySet()) cookies.append("; ").append(e.getKey()).append('=').append(e.getValue());
			}
			if (cookies.length() > 0) c.setRequestProperty("Cookie", cookies.substring(2));
			if (post != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.getOutputStream().write(post.getBytes("UTF-8"));
			}
			int code = c.getResponseCode();
			for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
				String v = c.getHeaderField(i).split(";")[0];
				if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie") && v.indexOf('=') > 0)
					jar.put(v.substring(0, v.indexOf('=')).trim(), v.substring(v.indexOf('=') + 1).trim());
			}
			String location = c.getHeaderField("Location");
			if (code / 100 == 3 && location != null && hop < 5) {
				url = new URL(u, location).toString();
				post = null;
				continue;
			}
			byte[] body = ProxyServer.readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
			return new Object[] {url, c.getContentType() == null ? "" : c.getContentType().toLowerCase(), body};
		}
	}

	private void convert(Object[] f) throws IOException {
		base = new URL((String) f[0]);
		String type = (String) f[1], html = new String((byte[]) f[2], "UTF-8");
		if (type.startsWith("image/")) {
			title = base.getPath().substring(base.getPath().lastIndexOf('/') + 1);
			image(title, null, null, (byte[]) f[2]);
			return;
		}
		for (Matcher m = TOKEN.matcher(html); m.find();) {
			String tag = m.group(2) == null ? null : m.group(2).toLowerCase();
			if (tag == null) {
				if (!m.group().matches("(?s)<[!?].*")) text(m.group());
				continue;
			}
			Map<String, String> a = new HashMap<String, String>();
			for (Matcher t = ATTR.matcher(m.group(3)); t.find();) {
				String v = t.group(2) != null ? t.group(2) : t.group(3) != null ? t.group(3) : t.group(4);
				a.put(t.group(1).toLowerCase(), v == null ? "" : decode(v));
			}
			boolean close = m.group(1).length() > 0;
			if (!close && tag.matches("script|style|textarea")) { // raw content up to the closing tag
				Matcher end = Pattern.compile("</" + tag, Pattern.CASE_INSENSITIVE).matcher(html);
				int stop = end.find(m.end()) ? end.start() : html.length();
				if (tag.equals("textarea")) item('f', a.getOrDefault("name", ""), decode(html.substring(m.end(), stop)));
				m.region(stop, html.length());
			} else {
				tag(tag, close, a);
			}
		}
		tag("", true, a0);
		trimEnd();
		flush();
	}

	private static final Map<String, String> a0 = Collections.emptyMap();

	private void tag(String tag, boolean close, Map<String, String> a) throws IOException {
		if (box != null) checkbox(""); // no label text followed
		if (!close && a.containsKey("id")) anchor(a.get("id"));
		if (BLOCKS.contains(" " + tag + " ")) breakLine(false);
		if (tag.equals("br") && !close) breakLine(true);
		if (option != null && (tag.matches("option|select|") || close)) { // end the open option
			String label = capture.toString().trim(), value = option.equals("\0") ? label : option;
			select.add(value);
			select.add(label);
			if (optionSelected) selected.append(selected.length() > 0 ? "," : "").append(value);
			option = null;
			capture = null;
		}
		if (close && tag.equals("title") && capture != null) {
			title = capture.toString().trim();
			capture = null;
		} else if (close && href != null && tag.matches("a|")) {
			String label = capture.toString().trim();
			item('a', href, label.length() > 0 ? label : href);
			href = null;
			capture = null;
		} else if (select != null && tag.matches("select|")) { // end of the select
			if (selected.length() == 0 && select.get(1).equals("0") && select.size() > 3) selected.append(select.get(3));
			select.set(2, selected.toString());
			String[] s = select.toArray(new String[0]);
			select = null;
			item('s', s);
		} else if (close) {
			return;
		} else if (tag.equals("title")) {
			capture = new StringBuilder();
		} else if (tag.equals("a")) {
			if (a.containsKey("name")) anchor(a.get("name"));
			if (href != null) tag("a", true, a0);
			if (a.containsKey("href")) {
				flush();
				href = resolve(a.get("href"));
				capture = new StringBuilder();
			}
		} else if (tag.equals("form")) {
			action = resolve(a.getOrDefault("action", ""));
		} else if (tag.equals("input")) {
			String type = a.getOrDefault("type", "text").toLowerCase(), value = a.getOrDefault("value", "");
			if (type.equals("checkbox")) {
				flush();
				box = new String[] {a.getOrDefault("name", ""), value.length() > 0 ? value : "on", a.containsKey("checked") ? "1" : "0"};
			} else if (type.equals("submit")) {
				item('u', action, value.length() > 0 ? value : "Submit");
			} else if (!type.matches("hidden|radio|image|button|reset|file")) {
				item('f', a.getOrDefault("name", ""), value);
			}
		} else if (tag.equals("select")) {
			select = new ArrayList<String>(Arrays.asList(a.getOrDefault("name", ""), a.containsKey("multiple") ? "1" : "0", ""));
			selected = new StringBuilder();
		} else if (tag.equals("option") && select != null) {
			option = a.getOrDefault("value", "\0");
			optionSelected = a.containsKey("selected");
			capture = new StringBuilder();
		} else if (tag.equals("img")) {
			String alt = a.getOrDefault("alt", "");
			if (href != null) { // inside a link the picture gives the label
				capture.append(alt);
				return;
			}
			byte[] data = null;
			try {
				Object[] f = images && a.containsKey("src") ? fetch(jar, resolve(a.get("src")), null) : null;
				if (f != null && ((String) f[1]).startsWith("image/")) data = (byte[]) f[2];
			} catch (IOException e) {
				// shown without picture data
			}
			image(alt, a.get("width"), a.get("height"), data);
		}
	}

	private void text(String raw) throws IOException {
		String t = decode(raw.replaceAll("[ \t\r\n\f]+", " "));
		if (box != null) {
			if (t.trim().length() > 0) checkbox(t.trim());
		} else if (capture != null) {
			capture.append(t);
		} else if (select == null && (t = lineStart ? t.replaceAll("^ +", "") : t).length() > 0) {
			text.append(t);
			lineStart = false;
		}
	}

	private void checkbox(String label) throws IOException {
		String[] b = box;
		box = null;
		item('c', b[0], b[1], label, b[2]);
	}

	private void image(String alt, String width, String height, byte[] data) throws IOException {
		if (data != null && data.length > 24 && new String(data, 1, 3, "ISO-8859-1").equals("PNG")) { // size from the IHDR chunk
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(data, 16, 8));
			width = "" + d.readInt();
			height = "" + d.readInt();
		}
		item('i', alt, width == null ? "0" : width, height == null ? "0" : height);
		out.writeInt(data == null ? 0 : data.length);
		if (data != null) out.write(data);
	}

	private void breakLine(boolean always) throws IOException {
		trimEnd();
		flush();
		if (always || !lineStart) element('b');
		lineStart = true;
	}

	private void trimEnd() {
		int n = text.length();
		while (n > 0 && text.charAt(n - 1) == ' ') n--;
		text.setLength(n);
	}

	private void anchor(String name) throws IOException {
		flush();
		element('n', name);
	}

	private void item(char tag, String... parts) throws IOException {
		flush();
		element(tag, parts);
		lineStart = false;
	}

	private void flush() throws IOException {
		for (int p = 0; p < text.length(); p += 8000) element('x', text.substring(p, Math.min(text.length(), p + 8000)));
		text.setLength(0);
	}

	private void element(char tag, String... parts) throws IOException {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < parts.length; i++) s.append(i > 0 ? "\0" : "").append(parts[i]);
		out.write(tag);
		out.writeUTF(s.toString());
	}

	/** Absolute http address; #name and other schemes (sms:, mailto:) stay as written. */
	private String resolve(String h) {
		h = h.trim();
		if (h.startsWith("#") || h.matches("(?i)[a-z][a-z0-9+.-]*:.*") && !h.matches("(?i)https?:.*")) return h;
		try {
			return new URL(base, h).toString();
		} catch (MalformedURLException e) {
			return h;
		}
	}

	private static String decode(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String e = m.group(1), r = m.group();
			int i = NAMES.indexOf(e);
			try {
				if (e.charAt(0) == '#') r = new String(Character.toChars(e.matches("#[xX].*")
						? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			} catch (RuntimeException x) {
				// kept as written
			}
			m.appendReplacement(b, Matcher.quoteReplacement(i >= 0 ? "&<>\"\u00a0'\u00a9".substring(i, i + 1) : r));
		}
		return m.appendTail(b).toString();
	}
}

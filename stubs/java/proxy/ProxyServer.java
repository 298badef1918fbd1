// Stand-in for the browser's proxy server (socket and HTTP transports) plus a tiny local web site, loopback only.
package proxy;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.util.*;

/** Socket transport, HTTP transport and site server on 127.0.0.1 (defaults 8290, 8291, 8292). */
public final class ProxyServer {
	/** When set, key requests get a key that expired an hour ago (the client's message 87). */
	public static volatile boolean expiredKeys;

	static final int MOD = 160; // bytes of both 1280-bit stand-in keys; public exponent 65537
	/** Stand-in signing key {n, d}: n is the "key" property of stubs/browser.jad. */
	static final BigInteger[] SIGN = key("f7ddeb29d2cfed0ac7e4b1d05d95202111977488e3d05defb7501ddc0d86949f86d51c1b79a13b76a9d7a5f0ea66ee5d6f302745d28a06bf8f74945c4b3d66e6e162b4c46643ec84c2f2fe2e9511b9e9",
			"d0f017a822ecc64c8deb5dca88520be66add96e344479d59ed7fff04654fe4ca53564176fcc60082ff3baa7e1773b7b1d6249a1468d54b51431e03fff4b5f596d9fbc183b1fb3a5e52ed70ba0b15e92b");
	/** Stand-in server key {n, d}: the client encrypts its session secret with n. */
	static final BigInteger[] KEY = key("e5b86a2411aaba935edfb818e6608a88cef75c561cab72ac22d568218954cc22bc6d0a982258b726049acdf9adb16b0fb7014aaf4c2ad6fe34e395bf1658f2577416d9d1f171496aaf1c27ad148e7f23",
			"a40c957d53e62c8869346b4cbebb80d60437319f6de9b5cbee3e8ba008473ed63fd2c789ef29b89ef389a0a1bac0e6c649cf824370dcbb7f4869e651a86e1b2217ae4804522be9820f09242f384184ef");

	final File siteDir;
	private final ServerSocket[] listeners = new ServerSocket[3];
	private final Thread[] acceptors = new Thread[3];
	private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
	private final Map<String, Map<String, String>> jars = new HashMap<String, Map<String, String>>();

	/** Args or -Dproxy.socketPort/httpPort/sitePort override the ports, -Dproxy.site the site folder. */
	public static void main(String[] args) throws Exception {
		String[] p = {"socketPort", "httpPort", "sitePort"};
		for (int i = 0; i < 3; i++) p[i] = args.length > i ? args[i] : System.getProperty("proxy." + p[i], "" + (8290 + i));
		ProxyServer s = start(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		System.out.println("Proxy stand-in: socket://127.0.0.1:" + s.getSocketPort() + " http://127.0.0.1:" + s.getHttpPort()
				+ "/ site http://127.0.0.1:" + s.getSitePort() + "/ (files " + s.siteDir + ")");
		synchronized (s) {
			while (true) s.wait();
		}
	}

	/** Starts the three servers, 0 picking a free port; site files from -Dproxy.site, default stubs/site. */
	public static ProxyServer start(int socketPort, int httpPort, int sitePort) throws IOException {
		return start(socketPort, httpPort, sitePort, new File(System.getProperty("proxy.site", "stubs/site")));
	}

	public static ProxyServer start(int socketPort, int httpPort, int sitePort, File siteDir) throws IOException {
		return new ProxyServer(new int[] {socketPort, httpPort, sitePort}, siteDir);
	}

	private ProxyServer(int[] ports, File siteDir) throws IOException {
		this.siteDir = siteDir;
		try {
			for (int i = 0; i < 3; i++) listeners[i] = new ServerSocket(ports[i], 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			stop();
			throw e;
		}
		for (int i = 0; i < 3; i++) {
			int kind = i;
			acceptors[i] = daemon(() -> accept(kind));
		}
	}

	public int getSocketPort() { return listeners[0].getLocalPort(); }
	public int getHttpPort() { return listeners[1].getLocalPort(); }
	public int getSitePort() { return listeners[2].getLocalPort(); }
	/** Address of a site page, e.g. http://127.0.0.1:8292/index.html */
	public String siteUrl(String page) { return "http://127.0.0.1:" + getSitePort() + "/" + page; }

	/** Closes the listeners and every open connection, so later connections are refused and the ports are free. */
	public void stop() {
		for (ServerSocket l : listeners) close(l);
		for (Thread t : acceptors) {
			try {
				if (t != null) t.join(2000); // the listening socket is released when its accept() ends
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (open) {
			for (Socket s : open) close(s);
			open.clear();
		}
	}

	/** A map kept for one client (named by its key request's cookie): its cookie jar, or its posts. */
	Map<String, String> jar(String client) {
		synchronized (jars) {
			if (!jars.containsKey(client)) jars.put(client, Collections.synchronizedMap(new LinkedHashMap<String, String>()));
			return jars.get(client);
		}
	}

	private static BigInteger[] key(String p, String q) {
		BigInteger a = new BigInteger(p, 16), b = new BigInteger(q, 16), one = BigInteger.ONE;
		return new BigInteger[] {a.multiply(b), BigInteger.valueOf(65537).modInverse(a.subtract(one).multiply(b.subtract(one)))};
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "proxy-stand-in");
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void accept(int kind) {
		while (true) {
			Socket s;
			try {
				s = listeners[kind].accept();
			} catch (IOException e) {
				return;
			}
			open.add(s);
			daemon(() -> {
				try {
					s.setTcpNoDelay(true);
					if (kind == 0) new Link(this, new BufferedInputStream(s.getInputStream()), s.getOutputStream()).serve();
					else http(kind, new BufferedInputStream(s.getInputStream()), s.getOutputStream());
				} catch (Exception e) {
					// a broken or rejected connection is just closed
				} finally {
					close(s);
					open.remove(s);
				}
			});
		}
	}

	/** One HTTP request per connection: a POST to the proxy carries client bytes, a GET there is a ping. */
	private void http(int kind, InputStream in, OutputStream out) throws Exception {
		String[] line = readLine(in).split(" ");
		Map<String, String> h = new HashMap<String, String>();
		for (String l; (l = readLine(in)).length() > 0;)
			if (l.indexOf(':') > 0) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
			for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) body.write(readN(in, n));
		} else if (h.containsKey("content-length")) {
			body.write(readN(in, Integer.parseInt(h.get("content-length"))));
		}
		String status = "200 OK", headers = "", type = "text/html; charset=utf-8";
		byte[] b = new byte[0];
		if (kind == 1) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			try {
				if (line[0].equals("POST")) new Link(this, new ByteArrayInputStream(body.toByteArray()), o).serve();
			} catch (Exception e) {
				// bad MAC or unknown key: nothing more is answered
			}
			type = "application/octet-stream";
			b = o.toByteArray();
		} else { // the site: files, plus cookie.html, echo and redirect made per request
			int q = line[1].indexOf('?');
			String path = q < 0 ? line[1] : line[1].substring(0, q), cookie = null, page = null;
			File f = new File(siteDir, path.equals("/") ? "index.html" : path.substring(1));
			if (path.equals("/redirect")) {
				status = "302 Found";
				headers = "Location: /page2.html\r\n";
			} else if (path.equals("/cookie.html")) {
				for (String c : h.containsKey("cookie") ? h.get("cookie").split(";") : new String[0])
					if (c.trim().matches("visit=\\d{1,9}")) cookie = c.trim();
				int n = cookie == null ? 1 : Integer.parseInt(cookie.substring(6)) + 1;
				headers = "Set-Cookie: visit=" + n + "\r\n";
				page = html("Cookie test", "<p>Cookie received: " + (cookie == null ? "none" : cookie) + "<p>Cookie set now: visit=" + n
						+ "<p><a href=\"cookie.html\">Load again</a> <a href=\"index.html\">Home</a>");
			} else if (path.equals("/echo")) {
				StringBuilder s = new StringBuilder("<p>" + line[0] + " fields:");
				for (String field : (line[0].equals("POST") ? body.toString("UTF-8") : q < 0 ? "" : line[1].substring(q + 1)).split("&"))
					if (field.length() > 0) s.append("<br>").append(URLDecoder.decode(field, "UTF-8").replace("&", "&amp;").replace("<", "&lt;"));
				page = html("Echo", s + "<p><a href=\"form.html\">Back to the form</a>");
			} else if (path.contains("..") || !f.isFile()) {
				status = "404 Not Found";
				page = html("Not found", "<p>No such page here. <a href=\"/index.html\">Home</a>");
			} else {
				type = f.getName().endsWith(".png") ? "image/png" : type;
				try (InputStream fi = new FileInputStream(f)) {
					b = readAll(fi);
				}
			}
			b = page != null ? page.getBytes("UTF-8") : b;
		}
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length + "\r\n" + headers
				+ "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(b);
		out.flush();
	}

	private static String html(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.append((char) c);
		if (c < 0 && b.length() == 0) throw new EOFException();
		return b.toString();
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		new DataInputStream(in).readFully(b);
		return b;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; in != null && (n = in.read(b)) > 0;) o.write(b, 0, n);
		return o.toByteArray();
	}
}

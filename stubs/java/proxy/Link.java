// Stand-in for the proxy server's side of the encrypted link: mirrors ProxyLink's key request, session and records.
package proxy;

import java.io.*;
import java.math.BigInteger;
import java.util.*;
import java.util.zip.Deflater;
import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

/** One client connection: a socket, or the body of one HTTP POST. */
final class Link {
	private static final int MOD = ProxyServer.MOD;
	private final ProxyServer server;
	private final DataInputStream in;
	private final OutputStream out;
	private Mac macIn, macOut; // HMAC-SHA-256 client->server, server->client
	private Cipher rcIn, rcOut; // RC4 both ways
	private int countIn, countOut;
	private Map<String, String> jar, posts; // the client's cookies, and the data it last posted to each address
	private final Object[] slots = new Object[60]; // request fields, merged over the connection
	private final Map<Integer, ByteArrayOutputStream> requests = new HashMap<Integer, ByteArrayOutputStream>();

	Link(ProxyServer server, InputStream in, OutputStream out) {
		this.server = server;
		this.in = new DataInputStream(in);
		this.out = out;
	}

	void serve() throws Exception {
		byte[] head = read(3);
		if (head[0] != 1 || head[1] != 1 || (head[2] & 0xff) > 1) return;
		if (head[2] == 0) { // key request: [1,1,0, cookie(8)]
			out.write(keyReply(read(8)));
			out.flush();
			return;
		}
		// session request: [1,1,1, deviceSecret(8), keyId(idLength, id), serial(2), encryptedSecret, RC4(UTF, MAC(16))]
		byte[] a = read(9), b = read((a[8] & 0xff) + 2 + MOD); // a: deviceSecret, idLength; b: id, serial, secret
		int serial = (short) (((b[b.length - MOD - 2] & 0xff) << 8) | (b[b.length - MOD - 1] & 0xff));
		if (a[8] != 9 || b[0] != 'K') return; // unknown key: id is 'K' and the key request's cookie
		byte[] cookie = Arrays.copyOfRange(b, 1, 9);
		byte[] block = fixed(new BigInteger(1, Arrays.copyOfRange(b, b.length - MOD, b.length)).modPow(ProxyServer.KEY[1], ProxyServer.KEY[0]), MOD);
		if (block[0] != 0 || block[1] != 2 || block[MOD - 33] != 0) return;
		// the client's keyGenerator: keySetup(seed, 2), then four nextBytes
		Mac gen = mac(Arrays.copyOfRange(block, MOD - 32, MOD));
		byte[] seed = new byte[64], state;
		byte[][] k = new byte[4][];
		seed[0] = (byte) (serial >> 8);
		seed[1] = (byte) (serial & 0xff);
		state = gen.doFinal(seed);
		for (int i = 0; i < 4; i++) {
			gen.update(state);
			k[i] = gen.doFinal(seed);
			state = gen.doFinal(state);
		}
		macIn = mac(k[0]);
		macOut = mac(k[1]);
		rcIn = rc4(k[2]);
		rcOut = rc4(k[3]);
		byte[] utfLength = crypt(rcIn, read(2)), utf = crypt(rcIn, read(((utfLength[0] & 0xff) << 8) | (utfLength[1] & 0xff)));
		for (Mac m : new Mac[] {macIn, macOut}) { // both MACs: authCookie, then outBuf from index 2 to the UTF's end
			m.update(cookie);
			m.update(head, 2, 1);
			m.update(a);
			m.update(b);
			m.update(utfLength);
			m.update(utf);
		}
		if (!same(macIn.doFinal(), crypt(rcIn, read(16)), 16)) return;
		byte[] ack = new byte[5];
		ack[0] = 3;
		System.arraycopy(macOut.doFinal(), 0, ack, 1, 4);
		rcOut.update(ack, 1, 4, ack, 1);
		out.write(ack);
		out.flush();
		String client = new BigInteger(1, cookie).toString(16);
		jar = server.jar(client);
		posts = server.jar(client + " posts");
		// records: [MAC 4][length 2][type][stream][payload], MAC over the counter, then length to payload end
		while (true) {
			try {
				head = crypt(rcIn, read(6));
			} catch (EOFException e) {
				return;
			}
			byte[] body = crypt(rcIn, read(((head[4] & 0xff) << 8) | (head[5] & 0xff)));
			macIn.update(int4(countIn++));
			macIn.update(head, 4, 2);
			if (body.length < 2 || !same(macIn.doFinal(body), head, 4)) return;
			record(body[0] & 0xff, body[1] & 0xff, body);
		}
	}

	private void record(int type, int stream, byte[] body) throws Exception {
		ByteArrayOutputStream r = requests.get(stream);
		if (type == 16) Arrays.fill(slots, null); // fresh session
		if (type == 5) requests.put(stream, new ByteArrayOutputStream());
		if (type == 6 || type == 7) requests.remove(stream);
		if (type != 8 || r == null) return; // 128 (platform, version) and 15 (session token) need nothing
		r.write(body, 2, body.length - 2);
		DataInputStream f = new DataInputStream(new ByteArrayInputStream(r.toByteArray()));
		if (r.size() < 4 || r.size() < 4 + f.readInt()) return; // more records follow
		requests.remove(stream);
		// changed slots: [i][len][utf], [0x40|i][int n][n bytes], [0x80|i][byte], [0xC0|i][int]
		while (f.available() > 0) {
			int tag = f.readUnsignedByte(), i = tag & 0x3f, n = tag < 0x40 ? f.readUnsignedByte() : tag < 0x80 ? f.readInt() : 0;
			slots[i] = tag < 0x40 ? new String(read(f, n), "UTF-8") : tag < 0x80 ? read(f, n) : tag < 0xC0 ? f.readUnsignedByte() : f.readInt();
		}
		String address = text(slots[1], "");
		if (address.equals("server:hello")) {
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			new DataOutputStream(m).writeUTF("Hello from the proxy stand-in.");
			frames(12, 0, m.toByteArray());
		}
		byte[] page = Converter.answer(jar, posts, address, text(slots[2], null), Integer.valueOf(1).equals(slots[4]));
		if (page.length < 100) {
			frames(10, stream, page);
		} else {
			Deflater d = new Deflater(9, true);
			d.setInput(page);
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!d.finished()) z.write(buf, 0, d.deflate(buf));
			d.end();
			frames(17, stream, new byte[0]);
			frames(11, stream, z.toByteArray());
		}
		frames(9, stream, new byte[0]);
		frames(7, stream, new byte[0]);
		out.flush();
	}

	/** Frames [MAC 4][length+2][type][stream][at most 1012 bytes]; an empty frame when data is empty. */
	private void frames(int type, int stream, byte[] data) throws Exception {
		for (int p = 0; p == 0 || p < data.length; p += 1012) {
			int len = Math.min(1012, data.length - p);
			byte[] f = new byte[8 + len];
			f[4] = (byte) ((len + 2) >> 8);
			f[5] = (byte) (len + 2);
			f[6] = (byte) type;
			f[7] = (byte) stream;
			System.arraycopy(data, p, f, 8, len);
			macOut.update(int4(countOut++));
			macOut.update(f, 4, len + 4);
			System.arraycopy(macOut.doFinal(), 0, f, 0, 4);
			out.write(crypt(rcOut, f));
		}
	}

	/** [2, (modulusBytes-128)/4, idLength 9, 'K', cookie(8), signature(160), modulus, expiry(8)] */
	static byte[] keyReply(byte[] cookie) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		long expiry = System.currentTimeMillis() + (ProxyServer.expiredKeys ? -3600000L : 86400000L);
		d.writeLong(expiry);
		d.write(fixed(ProxyServer.KEY[0], MOD));
		byte[] block = new byte[160]; // [0, 1, 0xFF..., 0, SHA-256(expiry, modulus)]
		Arrays.fill(block, 2, 127, (byte) -1);
		block[1] = 1;
		System.arraycopy(java.security.MessageDigest.getInstance("SHA-256").digest(o.toByteArray()), 0, block, 128, 32);
		o.reset();
		d.write(new byte[] {2, (MOD - 128) / 4, 9, 'K'});
		d.write(cookie);
		d.write(fixed(new BigInteger(1, block).modPow(ProxyServer.SIGN[1], ProxyServer.SIGN[0]), 160));
		d.write(fixed(ProxyServer.KEY[0], MOD));
		d.writeLong(expiry);
		return o.toByteArray();
	}

	static byte[] fixed(BigInteger n, int len) {
		byte[] b = n.toByteArray(), r = new byte[len];
		int c = Math.min(len, b.length);
		System.arraycopy(b, b.length - c, r, len - c, c);
		return r;
	}

	private static Mac mac(byte[] key) throws Exception {
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec(key, 0, 32, "HmacSHA256"));
		return m;
	}

	/** RC4 with a 32-byte key, the first 1024 keystream bytes dropped. */
	private static Cipher rc4(byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "ARCFOUR"));
		c.update(new byte[1024]);
		return c;
	}

	private static byte[] crypt(Cipher c, byte[] b) throws Exception {
		c.update(b, 0, b.length, b, 0);
		return b;
	}

	private static byte[] int4(int n) {
		return new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
	}

	private static boolean same(byte[] a, byte[] b, int n) {
		return Arrays.equals(Arrays.copyOf(a, n), Arrays.copyOf(b, n));
	}

	private static String text(Object o, String otherwise) throws IOException {
		return o instanceof byte[] ? new String((byte[]) o, "UTF-8") : o instanceof String ? (String) o : otherwise;
	}

	private byte[] read(int n) throws IOException {
		return read(in, n);
	}

	private static byte[] read(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}
}

/*
 * Checks ProxyLink's own SHA-256, HMAC-SHA256, RC4 and raw-deflate inflater, and
 * BrowserController.rsa, against the JDK's implementations on inputs from a seeded generator. Each
 * role of ProxyLink comes from a different constructor signature, and its private methods are
 * reached by reflection through create and call. Every test compares whole outputs byte for byte,
 * so any difference in padding, key schedule, block handling or carry-over between calls fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** ProxyLink's digest, MAC, cipher and inflater, and the screen's rsa, against the JDK. */
public class ProtocolRulesTest {
    /**
     * The fixed seed gives every run the same inputs, so a failure reproduces.
     */
    private final Random random = new Random(7);

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /**
     * Takes the first declared ProxyLink method matching name and argument count, so overloads
     * that differ only in parameter types are not told apart; invoke unboxes Integer arguments for
     * int parameters.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : ProxyLink.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The parameter types pick which ProxyLink constructor, and so which role, is built;
     * setAccessible lets non-public constructors be used.
     */
    private static ProxyLink create(Class<?>[] types, Object... args) throws Exception {
        Constructor<ProxyLink> c = ProxyLink.class.getDeclaredConstructor(types);
        c.setAccessible(true);
        return c.newInstance(args);
    }

    @Test
    public void sha256() throws Exception {
        // Lengths sit around SHA-256 padding: 55 bytes is the longest message whose padding fits
        // one 64-byte block, 56 needs a second block, and 0 and 64 are the empty and
        // exactly-one-block cases.
        for (int n : new int[] { 0, 3, 55, 56, 64, 1000 }) {
            byte[] data = bytes(n);
            ProxyLink hash = new ProxyLink(0, 0, 0, 0);
            hash.update(data, 0, n);
            byte[] out = new byte[32];
            hash.digestFinal(out);
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), out);
        }
    }

    @Test
    public void hmacRestartsAfterEachMessage() throws Exception {
        byte[] key = bytes(32);
        ProxyLink mac = create(new Class<?>[] { byte[].class, int.class, int.class }, key, 0, 0);
        Mac jdk = Mac.getInstance("HmacSHA256");
        jdk.init(new SecretKeySpec(key, "HmacSHA256"));
        // Both messages go through the same object, so the second result matches only if finish
        // puts the MAC back to its keyed start; 300 bytes spans several 64-byte blocks.
        for (int n : new int[] { 8, 300 }) {
            byte[] data = bytes(n);
            call(mac, "macUpdate", data, 0, n);
            byte[] out = new byte[32];
            call(mac, "finish", out, 0, 32);
            assertArrayEquals(jdk.doFinal(data), out);
        }
    }

    @Test
    public void rc4() throws Exception {
        byte[] key = bytes(32);
        byte[] data = bytes(2000);
        byte[] mine = data.clone();
        ProxyLink cipher = create(new Class<?>[] { byte[].class, int.class }, key, 0);
        // Two calls of 1000 bytes check that the keystream carries on across calls, while the JDK
        // encrypts all 2000 bytes at once.
        call(cipher, "crypt", mine, 0, 1000);
        call(cipher, "crypt", mine, 1000, 1000);
        Cipher jdk = Cipher.getInstance("ARCFOUR");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        assertArrayEquals(jdk.doFinal(data), mine);
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; text.length() < 40000; i++) {
            text.append("word").append(i % 97).append(i % 3 == 0 ? ". " : " ");
        }
        byte[] big = text.toString().getBytes();
        // Level 0 gives a stored block, the short repetitive input a fixed-Huffman block and the
        // 40000-byte text a dynamic one, as the block-type check asserts for k = 0, 1 and 2.
        byte[][] inputs = { bytes(3000), "abcabcabcabc".getBytes(), big };
        int[] levels = { 0, 9, 9 };
        for (int k = 0; k < 3; k++) {
            Deflater deflater = new Deflater(levels[k], true);
            deflater.setInput(inputs[k]);
            deflater.finish();
            byte[] packed = new byte[70000];
            int n = deflater.deflate(packed);
            // With nowrap set there is no zlib header, so bits 1 and 2 of the first byte are the
            // first block's type.
            assertEquals("block type", k, (packed[0] >> 1) & 3);

            // 32768 bytes is the largest back-reference distance deflate allows.
            ProxyLink inflater = new ProxyLink(new byte[32768]);
            inflater.setInput(packed, 0, n);
            byte[] out = new byte[inputs[k].length];
            int done = 0;
            // At most 1000 bytes a call, so the output crosses many calls; the loop stops when
            // inflate returns 0 or less.
            for (int got; (got = inflater.inflate(out, done, Math.min(1000, out.length - done))) > 0;) {
                done += got;
            }
            assertEquals(inputs[k].length, done);
            assertArrayEquals(inputs[k], out);
        }
    }

    @Test
    public void rsaMatchesBigInteger() {
        // Bit 1279 makes the modulus exactly 1280 bits, 160 bytes, and bit 0 makes it odd; the
        // 1270-bit message stays below it.
        BigInteger modulus = new BigInteger(1280, random).setBit(1279).setBit(0);
        BigInteger message = new BigInteger(1270, random);
        int[] result = BrowserController.rsa(BrowserController.toInts(fixed(message), 0, 160),
                BrowserController.toInts(fixed(modulus), 0, 160));
        assertEquals(message.modPow(BigInteger.valueOf(65537), modulus), new BigInteger(1, BrowserController.toBytes(result)));
    }

    /**
     * Left-pads to 160 big-endian bytes; toByteArray adds a zero sign byte when the top bit is
     * set, so a 1280-bit modulus gives 161 bytes and copying the last 160 from index 1 drops it.
     */
    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[160];
        int n = Math.min(b.length, 160);
        System.arraycopy(b, b.length - n, out, 160 - n, n);
        return out;
    }
}

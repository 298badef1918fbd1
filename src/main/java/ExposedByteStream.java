/*
 * ByteArrayOutputStream that exposes its internal array and lets callers set the valid byte count
 * directly.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream {
	public final void setSize(int length) {
		count = length;
	}

	public ExposedByteStream(int initialSize) {
		super(initialSize);
	}

	public ExposedByteStream() {
	}

	public final byte[] getBuffer() {
		return buf;
	}
}

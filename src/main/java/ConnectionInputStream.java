/*
 * Blocking input stream over one proxied stream. A read publishes the caller's array, offset and
 * length in public fields, notifies the proxy link, then waits in one-second steps, checking for
 * timeout, until served. It returns whatever length the link left. Closing asks the link to cancel
 * the stream.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ConnectionInputStream extends InputStream {
	public int streamId;
	public ProxyLink link;
	public int status;
	private byte[] singleByte = new byte[1];
	public boolean cancelled;
	public boolean closed;
	public int received;
	public byte[] buffer;
	public int offset;
	public int length;
	public boolean timedOut;

	public final void close() throws IOException {
		this.link.cancel(this.streamId, 6);
	}

	public final void shutdown() throws IOException {
		this.close();
		this.status = 32;
		ProxyLink.buildFontCache(true);
	}

	public final int read() throws IOException {
		// A read can be served with no bytes (an inflated frame ran out); ask again.
		while (this.read(this.singleByte, 0, 1) == 0) {
		}
		return this.singleByte[0] & 0xFF;
	}

	public final int read(byte[] target, int start, int amount) throws IOException {
		this.offset = start;
		this.length = amount;
		this.buffer = target;
		ProxyLink.notifyOn(this);
		// The proxy clears the buffer once the request has been served.
		while (true) {
			// A stream aborted while its request is still outstanding fails the read instead of
			// waiting on.
			if (this.closed && this.buffer != null) {
				throw new IOException();
			}
			if (this.buffer == null) {
				break;
			}
			this.link.checkTimeout(this);
			ProxyLink.waitOn(this, 1000);
		}
		return this.length;
	}

	public final void abort(boolean shouldClose) throws IOException {
		this.closed = true;
		if (shouldClose) {
			this.close();
		}
	}

	public final void flush() {
		this.link.release();
	}

	/**
	 * Adds bit 0x10 when the controller reports low memory; for example status 32 becomes 48.
	 */
	public final int statusFlags() {
		int flags = this.status;
		if (BrowserController.lowMemory) {
			flags |= 0x10;
		}
		return flags;
	}

	public final String errorMessage() {
		return this.timedOut ? "Timeout" : this.link.errorReport;
	}

	public final boolean isReady() {
		return this.link.sendPending;
	}
}

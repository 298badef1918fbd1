// Stand-in SMS connection for the emulator: "sms://ADDRESS" sends to the file in -Dsms.outbox, else to stdout.
package org.microemu.cldc.sms;

import java.io.*;
import javax.wireless.messaging.*;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private String address = "";

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		Connection conn = new Connection();
		if (name.startsWith("sms://")) {
			conn.address = name.substring(6);
		}
		return conn;
	}

	public Message newMessage(String type) {
		// Only "text" yields a message here; the Wireless Messaging API also accepts "binary" and
		// builds a binary message.
		if (!"text".equals(type)) {
			throw new IllegalArgumentException(type);
		}
		return new Text();
	}

	public void send(Message msg) throws IOException {
		if (!address.matches("\\+?[0-9]+")) {
			throw new IOException("cannot send to: " + address);
		}
		String line = address + "\t" + ((Text) msg).text;
		String outbox = System.getProperty("sms.outbox");
		if (outbox == null) {
			System.out.println(line);
			return;
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
		try {
			out.write(line + "\n");
		} finally {
			out.close();
		}
	}

	public void close() {
	}

	static class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) {
			text = data;
		}
	}
}

/*
 * Sends one text message on a background thread through the wireless messaging API, then shows a
 * success or failure alert.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
	private String address = null;
	private String text = null;

	public SmsSender(String rawAddress, String message) {
		StringBuffer accumulator = new StringBuffer();
		if (rawAddress != null) {
			for (int i = 0; i < rawAddress.length(); ++i) {
				// Keeps digits, and a plus only as the very first character; for example "+12
				// 34-5" becomes "+12345", while " +1" drops the plus.
				if (Character.isDigit(rawAddress.charAt(i)) || rawAddress.charAt(i) == '+' && i == 0) {
					accumulator.append(rawAddress.charAt(i));
				}
			}
		}
		this.address = "sms://" + accumulator.toString();
		this.text = message;
	}

	public final void send() {
		BrowserController.startThread(this);
	}

	@Override
	public final void run() {
		MessageConnection conn = null;
		try {
			// Any failure from opening through sending lands in the catch below and shows the
			// failure alert.
			conn = (MessageConnection) Connector.open(this.address);
			TextMessage txt = (TextMessage) conn.newMessage("text");
			txt.setPayloadText(this.text);
			conn.send(txt);
			BrowserController.screen.alert("SMS", BrowserController.msgText(71));
		} catch (Exception ignored) {
			BrowserController.screen.alert("SMS", BrowserController.msgText(55));
		} finally {
			ProxyLink.closeQuietly(conn);
		}
	}
}

// Stand-in for the Wireless Messaging API (JSR 120), holding only the members the browser calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}

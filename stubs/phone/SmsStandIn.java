/*
 * Stand-in for the phone's SMS sending (Wireless Messaging API), which MicroEmulator leaves empty.
 * Not part of the MIDlet suite. The emulator creates it with "--impl phone.SmsStandIn"; then it
 * answers every Connector.open("sms://...").
 * - send appends one line, the address and the text, to the outbox file (system property
 *   sms.outbox, default sms-outbox.txt); a send that cannot write it throws that IOException.
 * - -Dsms.refuse=true stands for the user refusing the phone's permission prompt: open throws
 *   SecurityException.
 */
package phone;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsStandIn extends ConnectorAdapter implements
		ImplementationInitialization, InvocationHandler {

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) {
		if (Boolean.getBoolean("sms.refuse")) {
			throw new SecurityException("the user refused to send SMS");
		}
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MessageConnection.class }, this);
	}

	/**
	 * The connection's calls: newMessage, send and close.
	 */
	public Object invoke(Object connection, Method method, Object[] args)
			throws IOException {
		String name = method.getName();
		if (name.equals("newMessage")) {
			return Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { TextMessage.class }, new MessageFields());
		} else if (name.equals("send")) {
			TextMessage msg = (TextMessage) args[0];
			Writer outbox = new FileWriter(System.getProperty("sms.outbox",
					"sms-outbox.txt"), true);
			try {
				outbox.write(msg.getAddress() + " " + msg.getPayloadText() + "\n");
			} finally {
				outbox.close();
			}
		} else if (!name.equals("close")) {
			throw new UnsupportedOperationException(name);
		}
		return null;
	}

	/**
	 * A text message keeps what its setters are given: setAddress, then getAddress.
	 */
	private static class MessageFields implements InvocationHandler {
		private Map fields = new HashMap();

		public Object invoke(Object message, Method method, Object[] args) {
			String field = method.getName().substring(3);
			if (method.getName().startsWith("set")) {
				fields.put(field, args[0]);
			}
			return fields.get(field);
		}
	}
}

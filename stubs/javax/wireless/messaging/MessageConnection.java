/*
 * Stand-in for the phone's SMS API (WMA, JSR 120), which MicroEmulator lacks: the members SafeTxT
 * calls. The network behind it is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    void send(Message message) throws IOException;

    Message receive() throws IOException;
}

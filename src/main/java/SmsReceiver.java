import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Background thread that receives on the port opened below. Each message is either handed to
 * handleLocal or stored in the service as a received message.
 */
class SmsReceiver implements Runnable {
    private final SecureStore service;
    MessageConnection connection;
    Message message;
    SmsMessage smsMessage;
    boolean running;
    
    SmsReceiver(SecureStore service) {
        this.service = service;
        running = true;

        // A URL with no host opens a server connection that listens for incoming SMS on port 6789.
        String connectionURL = "sms://:6789";

        if(connection == null) {
            try {
                // If opening fails, connection stays null. The first receive in run then throws,
                // and that ends the thread.
                connection = (MessageConnection)Connector.open(connectionURL);
            }
            catch (Exception e) {
            }
        }

        (new Thread(this)).start();
    }

    /**
     * An exception from receive, as after stop closes the connection, leaves the loop for good.
     * Nothing restarts it. A message that fails to decode or to reach the listener is passed over.
     */
    public void run() {
        try {
            while(running) {
                 // Blocks until a message arrives.
                 message = connection.receive();

                 // Create a SMS Message object to save this message in
                 smsMessage = new SmsMessage();

                 if(message != null) {
                     // Set the mobile sender number for this incoming SMS
                     if(message.getAddress() != null) {
                         smsMessage.setAddress(message.getAddress());
                     }
                     else {
                         // Address is never left null, since SmsMessage.toBytes writes it with
                         // writeUTF.
                         smsMessage.setAddress("");
                     }

                     // Did we receive a binarymessage?
                     if(message instanceof BinaryMessage) {
                         byte[] bin = ((BinaryMessage) message).getPayloadData();

                         // Can't be a SecurityText message if too short
                         if(bin.length < 20) {
                             // Short binary payloads are dropped entirely. They are not stored as
                             // plain messages either.
                             continue;
                         }

                         // If the header says its one of my messages process it
                         // as such
                         if(bin[0] == (byte)0x00 && bin[1] == (byte)0x00
                                 && bin[2] == (byte)0x00) {
                             // set the data for this message
                             byte[] data = new byte[bin.length - 4];
                             // Framed layout: three zero bytes, a status byte at index 3, and the
                             // payload from index 4. With the 20-byte minimum, data is at least 16
                             // bytes.
                             System.arraycopy(bin, 4, data, 0, bin.length - 4);
                             smsMessage.setData(data);
                             // The byte is sign-extended, so 0x80 to 0xFF arrive as negative
                             // statuses (0xFF becomes -1).
                             smsMessage.setStatus(bin[3]);

                             // The message is consumed only when handleLocal returns true.
                             // Otherwise it falls through and is stored with the header already
                             // stripped.
                             if(service.handleLocal(smsMessage)) {
                                 // After dispatch went through, don't process
                                 // as an incoming SMS
                                 continue;
                             }
                         }
                         // else just set the byte data to the incoming SMS.
                         else {
                             smsMessage.setData(bin);
                         }
                     }
                     else {
                         // Textmessage received so no need to get the bytes and
                         // create object, just use as is.
                         try {
                             smsMessage.setData(service.decodeText(
                                     ((TextMessage)message).getPayloadText()));
                         }
                         catch (Exception e) {
                             // Not the text form of a message: dropped like a short binary payload.
                             continue;
                         }
                     }

                     // Mark as a received message
                     smsMessage.setType(1);

                     // Set a timestamp on this message
                     if(message.getTimestamp() != null) {
                         // Uses the network timestamp when present and the local receive time
                         // otherwise.
                         smsMessage.setTimestamp(
                                 message.getTimestamp().getTime());
                     }
                     else {
                         smsMessage.setTimestamp(System.currentTimeMillis());
                     }

                     // The message is stored before the listener is told, so it is already in the
                     // store when onMessage runs.
                     service.addMessage(smsMessage);

                     // Notify the listener that a new message is here
                     if(service.listener != null) {
                         // onMessage runs on this receiver thread. A slow listener delays the next
                         // receive; an exception from it is passed over.
                         try {
                             service.listener.onMessage(smsMessage);
                         }
                         catch (Exception e) {
                         }
                     }
                 }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Closing the connection makes a blocked receive return by exception, which ends run.
     */
    public void stop() {
        running = false;

        if(connection != null) {
            try {
                connection.close();
            }
            catch(IOException ioe) {
            }
        }
    }
}

/*
 * Stand-in for the phone's SMS network, which MicroEmulator lacks: its Connector opens "sms://"
 * URLs through this class. Phones on one machine share a folder (system property sms.folder,
 * default "sms" in the temporary directory); each phone has its own number (system property
 * sms.number, default 5550100). A message for NUMBER on PORT is a file in FOLDER/NUMBER/PORT, one
 * sent with no port lands in FOLDER/NUMBER/inbox. The file's name holds the send time and the
 * sender's number; it holds the text (.txt) or the bytes (.bin).
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static final String INBOX = "inbox";
    private String url;
    private String port;
    private volatile boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        url = name;
        port = portOf(name);
        return this;
    }

    private static String portOf(String url) {
        int colon = url.indexOf(':', "sms://".length());
        return colon < 0 ? INBOX : url.substring(colon + 1);
    }

    private static String numberOf(String url) {
        String rest = url.substring("sms://".length());
        int colon = rest.indexOf(':');
        return colon < 0 ? rest : rest.substring(0, colon);
    }

    private static File folder(String number, String port) {
        File root = new File(System.getProperty("sms.folder",
                new File(System.getProperty("java.io.tmpdir"), "sms").getPath()));
        return new File(new File(root, number), port);
    }

    private static String ownNumber() {
        return System.getProperty("sms.number", "5550100");
    }

    /**
     * An unknown type gives a binary message in this stub, whereas the WMA API throws
     * IllegalArgumentException for any type other than text or binary.
     */
    public Message newMessage(String type) {
        Sms message = TEXT_MESSAGE.equals(type) ? (Sms) new Text() : new Binary();
        message.setAddress(url);
        return message;
    }

    /**
     * Sending still works after close() in this stub, whereas WMA throws an IOException on a
     * closed connection.
     */
    public void send(Message message) throws IOException {
        File folder = folder(numberOf(message.getAddress()), portOf(message.getAddress()));
        folder.mkdirs();
        File part = File.createTempFile(System.currentTimeMillis() + "-" + ownNumber() + "-", ".part", folder);
        boolean text = message instanceof TextMessage;
        Files.write(part.toPath(), text ? ((TextMessage) message).getPayloadText().getBytes("UTF-8")
                : ((BinaryMessage) message).getPayloadData());
        String name = part.getName();
        part.renameTo(new File(folder, name.substring(0, name.length() - 5) + (text ? ".txt" : ".bin")));
    }

    /** Blocks until a message for this phone on this connection's port is there; takes the oldest. */
    public Message receive() throws IOException {
        File folder = folder(ownNumber(), port);
        while (!closed) {
            String[] names = folder.list();
            if (names != null) {
                Arrays.sort(names);
                for (int i = 0; i < names.length; i++) {
                    String name = names[i];
                    File file = new File(folder, name);
                    if (name.endsWith(".part")) {
                        continue;
                    }
                    byte[] data = Files.readAllBytes(file.toPath());
                    if (!file.delete()) {
                        continue;
                    }
                    Sms message;
                    if (name.endsWith(".txt")) {
                        message = new Text();
                        ((Text) message).setPayloadText(new String(data, "UTF-8"));
                    } else {
                        message = new Binary();
                        ((Binary) message).setPayloadData(data);
                    }
                    int first = name.indexOf('-');
                    message.setAddress("sms://" + name.substring(first + 1, name.lastIndexOf('-')));
                    message.timestamp = new Date(Long.parseLong(name.substring(0, first)));
                    return message;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new InterruptedIOException("connection closed");
    }

    public void close() {
        closed = true;
    }

    abstract static class Sms implements Message {
        private String address;
        Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }
    }

    static class Text extends Sms implements TextMessage {
        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static class Binary extends Sms implements BinaryMessage {
        private byte[] data;

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}

/*
 * Holds one message with its type, status, timestamp, other party's address, recipient strings and
 * raw data bytes, and converts it to and from bytes. toBytes writes the fields in a fixed order
 * with data last, and the byte-array constructor depends on that because it takes every remaining
 * byte as data. compareByTimestamp supplies the order SortableVector uses for messages.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Message record. Its byte form holds type, status, timestamp, address, recipients and trailing
 * data; text, password and contact are not serialized.
 */
public class SmsMessage {
    private long timestamp;
    private int type;
    /**
     * Starts empty, so toBytes writes no trailing bytes when setData was never called.
     */
    private byte[] data = new byte[0];
    /**
     * Holds String elements, which toBytes and getRecipient cast.
     */
    private Vector recipients = new Vector();
    private int status;

    private String address = ""; // The number of the other party
    private String text = "";
    private String password = "";
    private Contact2 contact; // The contact the phone number belongs to

    public SmsMessage() {
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Reads the toBytes layout. data has no length prefix, so everything after the recipients is
     * taken as data. On failure the stack trace is printed and fields keep whatever was read.
     */
    public SmsMessage(byte[] in) {
        ByteArrayInputStream bais = new ByteArrayInputStream(in);
        DataInputStream dis = new DataInputStream(bais);

        try {
            this.type = dis.readInt();
            this.status = dis.readInt();
            this.timestamp = dis.readLong();
            this.address = dis.readUTF();

            int recipientCount = dis.readInt();

            for(int i = 0; i < recipientCount; i++) {
                recipients.addElement(dis.readUTF());
            }

            // Read the data left in the stream
            byte[] buffer = new byte[in.length];
            // A ByteArrayInputStream hands over all remaining bytes in one read, and in.length is
            // an upper bound on them. If nothing follows the recipients, read returns -1, the
            // array allocation throws and data stays the empty array.
            int bytesRead = dis.read(buffer);
            data = new byte[bytesRead];
            System.arraycopy(buffer, 0, data, 0, bytesRead);
            buffer = null;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Address and data stay empty until set.
     */
    public SmsMessage(int type, String text, Vector recipients) {
        this.type = type;
        this.timestamp = System.currentTimeMillis();
        this.text = text;
        this.recipients = recipients;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeInt(type);
            dos.writeInt(status);
            dos.writeLong(timestamp);
           
            // writeUTF adds a two-byte length prefix. A string whose encoding exceeds 65535 bytes
            // throws, and the catch then returns only the bytes written so far.
            dos.writeUTF(address);

            dos.writeInt(recipients.size());

            for(int i = 0; i < recipients.size(); i++) {
               dos.writeUTF((String)recipients.elementAt(i));
            }
            
            dos.write(data);

            dos.flush();
        }
        catch(IOException ioe) {
        }

        return baos.toByteArray();
    }

    public String getAddress() {
        return address;
    }

    public String getRecipient(int index) {
        return (String)recipients.elementAt(index);
    }

    public int getRecipientCount() {
        return recipients.size();
    }

    public long getTimestamp() {
        return timestamp;
    }
    
    public int getType() {
        return type;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRecipients(Vector recipients) {
        this.recipients = recipients;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setContact(Contact2 contact) {
        this.contact = contact;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public byte[] getData() {
        return data;
    }

    public String getText() {
        return text;
    }

    public String getPassword() {
        return password;
    }

    public Contact2 getContact() {
        return contact;
    }

    public int getStatus() {
        return status;
    }
    
    /**
     * Never returns 0: equal timestamps give -1. With two messages both stamped 100, each reports
     * itself as the earlier one.
     */
    public int compareByTimestamp(SmsMessage b) {
        if(this.timestamp > b.getTimestamp()) {
            return 1;
        }
        else {
            return -1;
        }
    }
}

/*
 * Holds a contact's names, phone numbers, timestamp and a flag, and converts it to and from bytes.
 * toBytes writes the timestamp, both names, a phone count and then each PhoneNumber's own bytes.
 * The byte-array constructor reads them back in that same order, so the two must change together.
 * The flag is not written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Contact2 {
    private boolean flagged;
    private long timestamp;
    private String firstName;
    private String lastName;
    /**
     * Holds PhoneNumber elements. The byte-array constructor appends to this empty Vector, while
     * the other constructor and setPhones store the caller's Vector in its place.
     */
    private Vector phones = new Vector();

    public Contact2(boolean flagged, String firstname, String lastname,
                   Vector phones) {
        this.flagged = flagged;
        this.firstName = firstname;
        this.lastName = lastname;
        this.phones = phones;
        updateTimestamp();
    }

    public Contact2(byte[] in) {
        ByteArrayInputStream bais = new ByteArrayInputStream(in);
        DataInputStream dis = new DataInputStream(bais);

        try {
            // If the array ends early, the exception is swallowed and later fields keep their
            // defaults, such as null names or fewer phones.
            timestamp = dis.readLong(); 
            firstName = dis.readUTF();
            lastName = dis.readUTF();

            int phoneCount = dis.readInt();
           
            for(int i = 0; i < phoneCount; i++) {
                // Reads the layout PhoneNumber.toBytes writes: an int type, then a UTF number.
                // Java evaluates arguments left to right, so the int is read first.
                phones.addElement(new PhoneNumber(dis.readInt(), dis.readUTF()));
            }
        }
        catch(Exception e) {
        }
    }

    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeLong(timestamp);
            dos.writeUTF(firstName);
            dos.writeUTF(lastName);

            dos.writeInt(phones.size());
            for(int i = 0; i < phones.size(); i++) {
               dos.write(((PhoneNumber)phones.elementAt(i)).toBytes());
            }

            dos.flush();
        }
        catch(IOException ioe) {
        }

        return baos.toByteArray();
    }

    public Vector getPhones() {
        return phones;
    }

    public PhoneNumber getPhone(int index) {
        return (PhoneNumber)phones.elementAt(index);
    }

    public void setFirstName(String name) {
        this.firstName= name;
    }

    public void setLastName(String name) {
        this.lastName = name;
    }

    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    public void setPhones(Vector phones) {
        this.phones = phones;
    }

    public String getFullName() {
       return  firstName + " " + lastName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int compareByName(Contact2 c) {
        // Compares the argument's full name against this one's, so the result is negative when the
        // argument sorts first. For this "Bob Lee" and c "Ann Ray", "Ann Ray".compareTo("Bob Lee")
        // is negative.
        return c.getFullName().compareTo(getFullName());
    }
}

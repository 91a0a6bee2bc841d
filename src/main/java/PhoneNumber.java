/*
 * Pairs a numeric type with a number string and maps the type to a display label. It serializes
 * both as an int followed by a UTF string, the layout Contact2's byte-array constructor reads
 * back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class PhoneNumber {
    private int type;
    private String number;
    
    public PhoneNumber(int type, String number) {
        this.type = type;
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        switch(type) {
            case 0:
                return "Home";

            case 1:
                return "Work";

            case 2:
                return "Home Mobile";

            case 3:
                return "Work Mobile";

           // Any type outside 0 to 3 gets the same label as type 0.
           default:
               return "Home";
        }
    }

    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeInt(type);
            dos.writeUTF(number);

            dos.flush();
        }
        catch(Exception e) {
        }

        return baos.toByteArray();
    }

}

/*
 * Stand-in for the phone's address book (PIM, JSR 75), which MicroEmulator lacks: the members
 * SafeTxT calls. The contacts come from the plain text file named by the system property
 * pim.contacts, one contact a line: family name, given name and numbers, separated by ";".
 * No file: an empty phone book.
 */
package javax.microedition.pim;

public class Contact {
    public static final int NAME = 106;
    public static final int TEL = 115;
    private final String[] fields;

    /** fields: family name, given name, then the numbers. */
    Contact(String[] fields) {
        this.fields = fields;
    }

    /** A line whose two names are empty is a contact with no name. */
    public int countValues(int field) {
        if (field == TEL) {
            return Math.max(0, fields.length - 2);
        }
        return (fields[0] + (fields.length > 1 ? fields[1] : "")).trim().length() > 0 ? 1 : 0;
    }

    public String getString(int field, int index) {
        return fields[2 + index].trim();
    }

    public String[] getStringArray(int field, int index) {
        if (index >= countValues(field)) {
            throw new IndexOutOfBoundsException("no value " + index);
        }
        return new String[] {fields[0].trim(), fields.length > 1 ? fields[1].trim() : null};
    }
}

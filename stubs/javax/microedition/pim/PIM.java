/*
 * Stand-in for the phone's address book (PIM, JSR 75), which MicroEmulator lacks: the members
 * SafeTxT calls. The contacts come from the plain text file named by the system property
 * pim.contacts, one contact a line: family name, given name and numbers, separated by ";".
 * No file: an empty phone book.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new PIM();
    }

    public ContactList openPIMList(int listType, int mode) throws IOException {
        ContactList list = new ContactList();
        String file = System.getProperty("pim.contacts");
        if (file == null || !new java.io.File(file).exists()) {
            return list;
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().length() > 0) {
                    list.contacts.addElement(new Contact(line.split(";")));
                }
            }
        } finally {
            reader.close();
        }
        return list;
    }
}

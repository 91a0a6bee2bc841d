/*
 * Stand-in for the phone's address book (PIM, JSR 75), which MicroEmulator lacks: the members
 * SafeTxT calls. The contacts come from the plain text file named by the system property
 * pim.contacts, one contact a line: family name, given name and numbers, separated by ";".
 * No file: an empty phone book.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class ContactList {
    final Vector contacts = new Vector();

    public Enumeration items() {
        return contacts.elements();
    }

    public void close() {
    }
}

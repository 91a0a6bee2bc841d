/*
 * Checks the data rules without a running phone. SmsMessage and Contact2 must survive a round trip
 * through their byte forms. SortableVector must order messages newest first and contacts by name.
 * Util.split must keep empty parts. SecureStore must decrypt only with the password it encrypted
 * with.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

/** The rules SafeTxT rests on: byte forms, order, splitting, encryption. */
public class RulesTest {
    @Test
    public void smsMessageBytesKeepEveryStoredFieldAndTheTrailingData() {
        Vector recipients = new Vector();
        recipients.addElement("555");
        recipients.addElement("777");
        // The text given here is not expected to survive the round trip: the copy's text comes
        // back empty.
        SmsMessage message = new SmsMessage(4, "not stored", recipients);
        message.setStatus(2);
        message.setAddress("sms://555:6789");
        message.setData(new byte[] {1, 0, -1});
        SmsMessage copy = new SmsMessage(message.toBytes());
        assertEquals(4, copy.getType());
        assertEquals(2, copy.getStatus());
        assertEquals(message.getTimestamp(), copy.getTimestamp());
        assertEquals("sms://555:6789", copy.getAddress());
        // Reading recipient 1 checks that the second of the two recipients is kept, and kept in
        // order.
        assertEquals("777", copy.getRecipient(1));
        assertArrayEquals(new byte[] {1, 0, -1}, copy.getData());
        assertEquals("", copy.getText());

        // A message with no data set must come back with an empty array, not null.
        assertEquals(0, new SmsMessage(new SmsMessage(1, "", new Vector()).toBytes()).getData().length);
    }

    @Test
    public void contactBytesKeepNamesTimestampAndTypedPhones() {
        Vector phones = new Vector();
        phones.addElement(new PhoneNumber(3, "5551"));
        phones.addElement(new PhoneNumber(1, "5552"));
        // The two phones have different types, 3 and 1, to show that each phone keeps its own type
        // and number in order.
        Contact2 contact = new Contact2(true, "Ann", "Ray", phones);
        Contact2 copy = new Contact2(contact.toBytes());
        assertEquals(contact.getTimestamp(), copy.getTimestamp());
        assertEquals("Ann Ray", copy.getFullName());
        assertEquals(2, copy.getPhones().size());
        assertEquals(3, copy.getPhone(0).getType());
        assertEquals("5552", copy.getPhone(1).getNumber());
    }

    private static SmsMessage at(long timestamp) {
        SmsMessage message = new SmsMessage();
        message.setTimestamp(timestamp);
        return message;
    }

    @Test
    public void messagesSortNewestFirstAndContactsByName() {
        // All ten timestamps are distinct, so strict descent can be checked; a repeated value
        // would fail the > check even when sorted.
        long[] times = {5, 1, 9, 3, 12, 7, 2, 11, 4, 8};
        SortableVector messages = new SortableVector();
        for (long time : times) {
            messages.addElement(at(time));
        }
        messages.sort();
        // Each neighbouring pair must strictly decrease, so these times must come out as 12, 11,
        // 9, 8, 7, 5, 4, 3, 2, 1.
        for (int i = 1; i < messages.size(); i++) {
            long newer = ((SmsMessage) messages.elementAt(i - 1)).getTimestamp();
            assertEquals(true, newer > ((SmsMessage) messages.elementAt(i)).getTimestamp());
        }

        SortableVector contacts = new SortableVector();
        String[] names = {"Cy", "Al", "Bo"};
        for (String name : names) {
            // Every last name is X, so the order rests on the first name alone: Al, Bo, Cy.
            contacts.addElement(new Contact2(false, name, "X", new Vector()));
        }
        contacts.sort();
        assertEquals("Al X", ((Contact2) contacts.elementAt(0)).getFullName());
        assertEquals("Cy X", ((Contact2) contacts.elementAt(2)).getFullName());
    }

    @Test
    public void splitKeepsEmptyPartsBetweenAndAfterSplitters() {
        // "a;;b;" has three splitters and gives four parts: a, an empty part between the two
        // splitters, b, and an empty part after the last one. Empty input gives one empty part,
        // not none.
        assertArrayEquals(new String[] {"a", "", "b", ""}, Util.split("a;;b;", ';'));
        assertArrayEquals(new String[] {""}, Util.split("", ';'));
        assertArrayEquals(new String[] {"555"}, Util.split("555", ';'));
    }

    @Test
    public void encryptedTextAndContactsOpenOnlyWithTheirPassword() throws Exception {
        byte[] data = SecureStore.encrypt("secret text", "pw");
        // The decrypted text is compared after trim(), so trailing whitespace from decryption is
        // allowed.
        assertEquals("secret text", SecureStore.decrypt(data, "pw").trim());
        try {
            SecureStore.decrypt(data, "pw2");
            fail("wrong password opened the text");
        } catch (Exception e) {
            assertEquals("Incorrect password", e.getMessage());
        }
        try {
            // decryptBytes must reject a wrong password in the same way, with the same message.
            SecureStore.decryptBytes(data, "p");
            fail("wrong password opened the bytes");
        } catch (Exception e) {
            assertEquals("Incorrect password", e.getMessage());
        }
        // A password with a non-ASCII character must still work for both encryption and
        // decryption.
        assertEquals("text", SecureStore.decrypt(SecureStore.encrypt("text", "p\u00e4ss"), "p\u00e4ss").trim());
    }
}

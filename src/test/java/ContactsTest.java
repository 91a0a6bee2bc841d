/*
 * Drives the SafeContacts screens of one app instance, started and signed in once for the class
 * with an empty phone book. The emulator's messages are collected in requests, where a dial shows
 * up as text ending in the tel: URI. All tests share one store, so contacts added by one test
 * remain for the others, and rows are found by name with Phone.row rather than by position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** SafeContacts, Call, Send Message, Send SafeContact. */
public class ContactsTest {
    /**
     * Filled by the listener that start registers. The Call test waits for an entry ending in
     * "tel:" and the number.
     */
    static final java.util.List<String> requests = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        Phone.startSignedIn("");
        Message.addListener((level, title, text, error) -> requests.add(text));
    }

    private static ContactsForm contacts() {
        Phone.open(1);
        ContactsForm contacts = Phone.await(ContactsForm.class);
        // Lets queued events, such as contacts added through Phone.addContact, be handled before
        // any row is read.
        Phone.settle();
        return contacts;
    }

    private static ContactsForm select(String name) {
        ContactsForm contacts = contacts();
        contacts.setSelectedIndex(Phone.row(contacts, name), true);
        return contacts;
    }

    @Test
    public void contactsAreKeptEncryptedSortedByNameAndOpenChangeAndDelete() throws Exception {
        // Abe comes through the event queue before the list opens, and Zed through the form. The
        // order check then shows the list is sorted by name, not by when each contact was added.
        Phone.addContact("Abe", "Young", "5551003");
        ContactsForm contacts = contacts();
        Phone.press(contacts, "New Contact");
        ContactForm form = Phone.await(ContactForm.class);
        form.firstNameField.setString("Zed");
        form.lastNameField.setString("Young");
        ((TextField) form.valueFields.elementAt(0)).setString("5551001");
        // Adding a detail creates a second value field at index 1, which receives the second
        // number.
        form.commandAction(form.addDetailCommand, form.addDetailItem);
        ((TextField) form.valueFields.elementAt(1)).setString("5551002");
        Phone.press(form, "Save");
        Phone.settle();
        assertTrue(Phone.row(contacts, "Abe Young") < Phone.row(contacts, "Zed Young"));
        Contact2 zed = null;
        // Each record's raw bytes, read as ISO-8859-1 with one character per byte, must not
        // contain the last name. Decrypting a record with the sign-in password must rebuild the
        // contact, and zed ends up as the one named Zed.
        for (Object index : SecureStore.contactIndex.values()) {
            byte[] record = SecureStore.store.getRecord((Integer) index);
            assertFalse(new String(record, "ISO-8859-1").contains("Young"));
            Contact2 contact = new Contact2(SecureStore.decryptBytes(record, Phone.PASSWORD));
            zed = contact.getFirstName().equals("Zed") ? contact : zed;
        }
        assertEquals("5551002", zed.getPhone(1).getNumber());

        // Opening the row shows the contact in a ContactForm. After Update, the row is found by
        // its new name.
        Phone.select(contacts, Phone.row(contacts, "Zed Young"));
        form = Phone.await(ContactForm.class);
        form.lastNameField.setString("Zulu");
        Phone.press(form, "Update");
        Phone.settle();
        contacts.setSelectedIndex(Phone.row(contacts, "Zed Zulu"), true);
        Phone.press(contacts, "Delete");
        Phone.settle();
        // After Delete, no stored contact is named Zed.
        assertFalse(SafeText.loadSafeContacts().stream().anyMatch(c -> ((Contact2) c).getFirstName().equals("Zed")));
    }

    @Test
    public void callDialsOneNumberAtOnceAndLetsYouChooseFromSeveral() throws Exception {
        // Cal One has one number, so Call dials it at once. Cal Two has two numbers, so a
        // RecipientList appears, and row 1 dials the second number.
        Phone.addContact("Cal", "One", "5552001");
        Phone.addContact("Cal", "Two", "5552002", "5552003");
        Phone.press(select("Cal One"), "Call");
        Phone.await(() -> requests.stream().anyMatch(text -> text.endsWith("tel:5552001")));
        Phone.press(select("Cal Two"), "Call");
        Phone.select(Phone.await(RecipientList.class), 1);
        Phone.await(() -> requests.stream().anyMatch(text -> text.endsWith("tel:5552003")));
    }

    @Test
    public void sendMessageOpensANewMessageToTheContactsNumber() throws Exception {
        Phone.addContact("Sue", "Send", "5553001");
        Phone.press(select("Sue Send"), "Send Message");
        assertEquals("5553001", Phone.await(MessageForm.class).phoneField.getString());
    }

    @Test
    public void aSentSafeContactOpensOnTheReceivingPhoneWithItsPasswordAndSaves() throws Exception {
        Phone.addContact("Sam", "Shared", "5554001");
        Phone.press(select("Sam Shared"), "Send SafeContact");
        SafeContactForm form = Phone.await(SafeContactForm.class);
        // Sends to this phone's own number, so the SMS comes back to this same app.
        form.phoneField.setString(Phone.NUMBER);
        Phone.press(form, "Send");
        Phone.enter("pw");
        // Waits until a received message (type 1) has status 2, and only then counts the contacts.
        Phone.await(() -> Phone.messages(1).stream().anyMatch(m -> m.getStatus() == 2));
        int count = SafeText.countSafeContacts();

        Phone.open(2);
        MessageListForm inbox = Phone.await(MessageListForm.class);
        // Row 0 shows the contacts icon, which marks the newest inbox entry as a SafeContact.
        assertSame(SafeText.contactsIcon, inbox.getImage(0));
        Phone.select(inbox, 0);
        // The password given at Send is the one that opens the received contact.
        Phone.enter("pw");
        SafeContactForm received = Phone.await(SafeContactForm.class);
        assertEquals("Shared", received.lastNameField.getString());
        Phone.press(received, "Save");
        Phone.settle();
        // Saving the received contact adds exactly one to the count.
        assertEquals(count + 1, SafeText.countSafeContacts());
    }
}

/*
 * Exercises the messaging screens of one app instance, which every test in the class shares.
 * Outgoing SMS files in the temporary folder are decrypted with decryptText to check what left the
 * phone. Phone.messages reads the store by message type. Because every test adds to the same
 * lists, rows are found by their text, and counts are taken as differences from before each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** New message, Add SafeContact, Drafts, receive, Inbox, Sent and Outbox, Delete. */
public class MessagingTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startSignedIn("");
    }

    /**
     * A text SMS body is the Base64 of the encrypted bytes followed by SecureStore.readSuffix.
     * This removes the suffix, decodes, and decrypts with the password. trim removes trailing
     * characters up to a space, such as padding.
     */
    private static String decryptText(File sms, String password) throws Exception {
        String text = new String(Files.readAllBytes(sms.toPath()), "UTF-8");
        assertTrue(text.endsWith(SecureStore.readSuffix));
        byte[] data = Codec.decode(text.substring(0, text.length() - SecureStore.readSuffix.length()));
        return SecureStore.decrypt(data, password).trim();
    }

    private static MessageListForm list(int screen) {
        Phone.open(screen);
        return Phone.await(MessageListForm.class);
    }

    /** Opens the list row that holds this text with the password. */
    private static MessageForm openRow(int screen, String text, String password) {
        MessageListForm list = list(screen);
        Phone.select(list, Phone.row(list, text));
        Phone.enter(password);
        return Phone.await(MessageForm.class);
    }

    @Test
    public void newMessageGoesEncryptedToEachNumberAndIsListedInSent() throws Exception {
        // The numbers are separated by ';'. Each one gets its own SMS on port 6789, and each SMS
        // decrypts to the text.
        Phone.send("5550200;5550300", "hello", "pw");
        for (String number : new String[] {"5550200", "5550300"}) {
            File[] sms = Phone.sms(number, "6789");
            assertEquals(1, sms.length);
            assertEquals("hello", decryptText(sms[0], "pw"));
        }
        // The Sent record (type 4) is found by its first recipient. It holds both numbers in the
        // order they were typed.
        SmsMessage sent = Phone.messages(4).stream().filter(m -> m.getRecipient(0).equals("5550200")).findAny().get();
        assertEquals("5550300", sent.getRecipient(1));
        assertEquals("hello", SecureStore.decrypt(sent.getData(), "pw").trim());
    }

    @Test
    public void addSafeContactPutsTheChosenNumberInTheNumberField() throws Exception {
        // Ann has two numbers. Picking row 1 of the RecipientList puts the second number into the
        // number field.
        Phone.addContact("Ann", "Ray", "5550201", "5550202");
        Phone.open(0);
        MessageForm form = Phone.await(MessageForm.class);
        Phone.press(form, "Add SafeContact");
        ContactsForm picker = Phone.await(ContactsForm.class);
        Phone.settle();
        Phone.select(picker, Phone.row(picker, "Ann Ray"));
        RecipientList numbers = Phone.await(RecipientList.class);
        Phone.select(numbers, 1);
        assertEquals("5550202", Phone.await(MessageForm.class).phoneField.getString());
    }

    /** Fills in a new message, presses Back and answers "Save To Drafts?" with this reply. */
    private static void leaveFilled(String number, String text, Command reply) {
        Phone.open(0);
        MessageForm form = Phone.await(MessageForm.class);
        form.phoneField.setString(number);
        form.messageField.setString(text);
        Phone.press(form, "Back");
        Phone.fire(Phone.await(ConfirmDialog.class), reply);
    }

    @Test
    public void backFromAFilledMessageSavesItEncryptedToDraftsWhichOpensAndSends() throws Exception {
        // Answering No discards the message, so drafts (type 5) stay empty.
        leaveFilled("5550400", "draft text", SafeText.noCommand);
        Phone.await(MainMenuForm.class);
        Phone.settle();
        assertEquals(0, Phone.messages(5).size());

        // Yes, then Cancel at the password: Send still sends.
        leaveFilled("5550450", "not a draft", SafeText.yesCommand);
        // Cancelling the password prompt returns to the filled form, and Send still sends from
        // there.
        Phone.press(Phone.await(PasswordForm.class), "Cancel");
        Phone.press(Phone.await(MessageForm.class), "Send");
        Phone.enter("pw");
        Phone.await(MainMenuForm.class);
        Phone.settle();
        assertEquals("not a draft", decryptText(Phone.sms("5550450", "6789")[0], "pw"));
        assertEquals(0, Phone.messages(5).size());

        // Answering Yes and giving a password stores a type 5 record that decrypts with that
        // password.
        leaveFilled("5550400", "draft text", SafeText.yesCommand);
        Phone.enter("pw");
        Phone.await(MainMenuForm.class);
        Phone.settle();
        assertEquals("draft text", SecureStore.decrypt(Phone.messages(5).get(0).getData(), "pw").trim());

        // Screen numbers and types differ: screen 3 lists drafts (type 5). The draft opens with
        // its own password, and Send then asks for a new one, pw2, which is the one the SMS is
        // encrypted with.
        MessageForm draft = openRow(3, "5550400", "pw");
        assertEquals("draft text", draft.messageField.getString());
        Phone.press(draft, "Send");
        Phone.enter("pw2");
        Phone.await(MainMenuForm.class);
        Phone.settle();
        assertEquals("draft text", decryptText(Phone.sms("5550400", "6789")[0], "pw2"));
    }

    @Test
    public void aReceivedMessageIsStoredUnreadAndShowsAtOnceByItsSendersName() throws Exception {
        // The contact's number is this phone's own number with a +1 prefix, and the inbox row must
        // still show the contact's name.
        Phone.addContact("Sam", "Self", "+1" + Phone.NUMBER);
        MessageListForm inbox = list(2);
        int unread = Phone.messages(1).size();
        // The inbox lists both unread (type 1) and read (type 2) messages.
        int rows = unread + Phone.messages(2).size();
        // Builds a text SMS in the same format that decryptText reads, as another phone would send
        // it.
        Phone.arrive(Codec.encode(SecureStore.encrypt("hi there", "pw")) + SecureStore.readSuffix);
        // The inbox already on display must refresh itself to one more row, stay on display, and
        // still offer Open.
        Phone.await(() -> inbox.size() == rows + 1 && Phone.current() == inbox
                && Phone.command(inbox, "Open") != null);
        assertTrue(inbox.getString(0).startsWith("Sam Self\n"));
        assertEquals(unread + 1, Phone.messages(1).size());
        // While an unread message exists, menu row 2 shows the new-message icon.
        assertSame(SafeText.newIcon, Phone.menu().getImage(2));
    }

    @Test
    public void anInboxMessageOpensWithItsPasswordIsMarkedReadAndRepliesOrForwards() throws Exception {
        int unread = Phone.messages(1).size();
        Phone.arrive(Codec.encode(SecureStore.encrypt("open me", "pw")) + SecureStore.readSuffix);
        Phone.await(() -> Phone.messages(1).size() > unread);
        // The newest received timestamp identifies this message again once it is read.
        long received = Phone.messages(1).stream().mapToLong(SmsMessage::getTimestamp).max().getAsLong();
        MessageListForm inbox = list(2);
        Phone.select(inbox, 0);
        // A wrong password brings up the "Please Try Again" alert, and dismissing it brings back
        // the prompt.
        Phone.enter("wrong");
        assertEquals("Please Try Again", Phone.dismiss());
        Phone.enter("pw");
        MessageForm message = Phone.await(MessageForm.class);
        assertEquals("open me", message.messageField.getString());
        Phone.settle();
        // Opening the message marks it as read: the record with the same timestamp is now type 2.
        assertTrue(Phone.messages(2).stream().anyMatch(read -> read.getTimestamp() == received));

        Phone.press(message, "Forward");
        // Forward clears the number and keeps the text.
        assertEquals("", message.phoneField.getString());
        assertEquals("open me", message.messageField.getString());

        Phone.select(list(2), 0);
        Phone.enter("pw");
        message = Phone.await(MessageForm.class);
        // Reply puts in the sender's number and clears the text.
        Phone.press(message, "Reply");
        assertEquals(Phone.NUMBER, message.phoneField.getString());
        assertEquals("", message.messageField.getString());
        // Sent back to this phone, the copy could arrive stamped in the millisecond that keys the
        // sent record and replace it, so the reply goes on to another number.
        message.phoneField.setString("5550800");
        message.messageField.setString("thanks");
        Phone.press(message, "Send");
        Phone.enter("pw");
        Phone.await(MainMenuForm.class);
        Phone.settle();
        assertTrue(Phone.messages(4).stream().anyMatch(sent -> sent.getRecipient(0).equals("5550800")));
    }

    @Test
    public void sentAndOutboxListAndOpenWithThePasswordAndSentForwards() throws Exception {
        Phone.send("5550500", "sent text", "pw");
        MessageForm sent = openRow(4, "5550500", "pw");
        assertEquals("sent text", sent.messageField.getString());
        // A sent message offers no Reply.
        assertNull(Phone.command(sent, "Reply"));
        Phone.press(sent, "Forward");
        assertEquals("", sent.phoneField.getString());

        Vector recipients = new Vector();
        recipients.addElement("5550501");
        // Builds an outbox message (type 3) and stores it through an event of type 4. Screen 5
        // lists the outbox.
        SmsMessage queued = new SmsMessage(3, "queued", recipients);
        queued.setData(SecureStore.encrypt("queued", "pw"));
        SafeText.postMessage(new AppEvent(4, queued));
        assertEquals("queued", openRow(5, "5550501", "pw").messageField.getString());
    }

    @Test
    public void deleteRemovesTheMessageAndRefreshesTheList() {
        Phone.send("5550700", "to delete", "pw");
        MessageListForm sent = list(4);
        int rows = sent.size();
        // The row is found by its number, since earlier tests leave other sent messages in the
        // list.
        sent.setSelectedIndex(Phone.row(sent, "5550700"), true);
        Phone.press(sent, "Delete");
        Phone.settle();
        // The list already on display shrinks by one row without being opened again.
        assertEquals(rows - 1, sent.size());
        assertTrue(Phone.messages(4).stream().noneMatch(m -> m.getRecipient(0).equals("5550700")));
    }
}

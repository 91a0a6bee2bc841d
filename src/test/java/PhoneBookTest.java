import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 21 and 5: the phone book's contacts name the senders in the Inbox. */
public class PhoneBookTest {
    @Test
    public void aPhoneBookContactNamesTheSender() throws Exception {
        Phone.startSignedIn("Doe;Jane;0044 " + Phone.NUMBER + "\nRoe;Rick;5559999\n");
        Phone.arrive(Codec.encode(SecureStore.encrypt("hello", "pw")) + SecureStore.readSuffix);
        Phone.await(() -> Phone.messages(1).size() == 1);
        Phone.open(2);
        MessageListForm inbox = Phone.await(MessageListForm.class);
        assertTrue(inbox.getString(0).startsWith("Jane Doe\n"));
    }
}

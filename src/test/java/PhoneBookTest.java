import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu shows a new message at once; the phone book names its sender. */
public class PhoneBookTest {
    @Test
    public void aPhoneBookContactNamesTheSender() throws Exception {
        // A contact with no name comes first; those after it are read all the same.
        Phone.startSignedIn(";;5551111\nDoe;Jane;0044 " + Phone.NUMBER + "\nRoe;Rick;5559999\n");
        MainMenuForm menu = Phone.await(MainMenuForm.class);
        assertSame(SafeText.incomingIcon, menu.getImage(2));
        Phone.arrive(Codec.encode(SecureStore.encrypt("hello", "pw")) + SecureStore.readSuffix);
        Phone.await(() -> menu.getImage(2) == SafeText.newIcon);
        Phone.open(2);
        MessageListForm inbox = Phone.await(MessageListForm.class);
        assertTrue(inbox.getString(0).startsWith("Jane Doe\n"));
    }
}

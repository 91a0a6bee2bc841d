/*
 * Covers the three settings actions that change the password or wipe data. Class setup starts one
 * phone with an empty phone book. Before each test the store is reset, a new password is set, and
 * one note and one SafeContact are added, so every test starts from the same data. The remote
 * reset is sent to the phone's own number, so the one phone is both sender and target.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Change Password, Reset Application, Reset Remote Application. */
public class ResetTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("");
    }

    /** Each test begins signed in to a store that holds one SafeContact and one note. */
    @Before
    public void signIn() throws Exception {
        SafeText.resetStore();
        SafeText.showMainScreen();
        Phone.signInNew(Phone.PASSWORD);
        // The note goes into folder 6, which the remote-reset test later checks still holds one
        // message after a refused reset.
        SmsMessage note = new SmsMessage(6, "", new Vector());
        note.setData(SecureStore.encrypt("kept", "pw"));
        SafeText.postMessage(new AppEvent(4, note));
        Phone.addContact("Kim", "Kept", "5558001");
        Phone.settle();
    }

    /**
     * Opens menu item 7 and waits for the settings form, where each test starts its action.
     */
    private static SettingsForm settings() {
        Phone.open(7);
        return Phone.await(SettingsForm.class);
    }

    @Test
    public void changePasswordReencryptsSafeContactsAndTheNextStartTakesTheNewOne() throws Exception {
        Phone.press(settings(), "Change Password");
        Phone.enter("fresh");
        assertEquals("SafeTxT password changed", Phone.dismiss());
        // Showing the main screen again asks for the password. The old password must now fail and
        // the new one must open the menu. The SafeContact must still read back afterwards.
        SafeText.showMainScreen();
        Phone.enter(Phone.PASSWORD);
        assertEquals("Please Try Again", Phone.dismiss());
        Phone.enter("fresh");
        Phone.await(MainMenuForm.class);
        assertEquals("Kept", ((Contact2) SafeText.loadSafeContacts().elementAt(0)).getLastName());
    }

    @Test
    public void resetApplicationWipesTheStoreWhenThePasswordCheckPasses() {
        Phone.press(settings(), "Reset Application");
        Phone.enter("wrong");
        assertEquals("Please Try Again", Phone.dismiss());
        // A second wrong entry is refused the same way, so one failed try does not end the check.
        Phone.enter("a12345");
        assertEquals("Please Try Again", Phone.dismiss());
        Phone.enter(Phone.PASSWORD);
        // After the wipe the app asks for a new password, as it does on a first start.
        Phone.await(() -> Phone.current() instanceof PasswordForm && ((PasswordForm) Phone.current()).isNewPassword);
        assertEquals(0, SafeText.listMessages().size());
        assertEquals(0, SafeText.countSafeContacts());
    }

    /**
     * Sends a remote reset with the given password to this same phone. It then waits for the
     * settings form and lets the phone settle, so the incoming request is handled before the
     * caller checks the store.
     */
    private static void resetRemote(String password) {
        Phone.press(settings(), "Reset Remote Application");
        ResetPhoneForm form = Phone.await(ResetPhoneForm.class);
        form.phoneField.setString(Phone.NUMBER);
        form.passwordField.setString(password);
        Phone.press(form, "Send");
        Phone.await(SettingsForm.class);
        Phone.settle();
    }

    @Test
    public void resetRemoteWipesThatPhoneOnlyWithItsOwnPassword() throws Exception {
        // Pressing Send with both fields empty must show a dialog instead of sending.
        Phone.press(settings(), "Reset Remote Application");
        Phone.press(Phone.await(ResetPhoneForm.class), "Send");
        assertEquals("You must enter a phone number and a password", Phone.dismiss());

        resetRemote("wrong");
        // After a reset with the wrong password, a new message still arrives in folder 1, the note
        // stays in folder 6, and record 3 still holds data.
        Phone.arrive(Codec.encode(SecureStore.encrypt("after", "pw")) + SecureStore.readSuffix);
        Phone.await(() -> Phone.messages(1).size() == 1);
        assertEquals(1, Phone.messages(6).size());
        assertTrue(SecureStore.store.getRecord(3).length > 0);

        resetRemote(Phone.PASSWORD);
        // With the right password, the messages and SafeContacts are gone, and record 3 is either
        // absent or empty.
        Phone.await(() -> SafeText.listMessages().isEmpty());
        assertEquals(0, SafeText.countSafeContacts());
        assertFalse(SecureStore.store.getRecord(3) != null && SecureStore.store.getRecord(3).length > 0);
    }
}

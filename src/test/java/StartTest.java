/*
 * Walks one phone through a first start and then a restart. The new-password form refuses an empty
 * entry, then a confirmation that does not match, before it accepts. The main menu then shows the
 * incoming icon. A later start checks the stored password and refuses a wrong one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksForANewPasswordTwiceAndLaterStartsCheckIt() throws Exception {
        Phone.start("");
        PasswordForm form = Phone.await(PasswordForm.class);
        assertTrue(form.isNewPassword);
        Phone.fire(form, form.okCommand);
        assertEquals("You must enter a password", Phone.dismiss());
        form.passwordField.setString("secret");
        form.confirmField.setString("secrets");
        Phone.fire(form, form.okCommand);
        assertEquals("Password does not match", Phone.dismiss());
        form.confirmField.setString("secret");
        Phone.fire(form, form.okCommand);
        MainMenuForm menu = Phone.await(MainMenuForm.class);
        assertSame(SafeText.incomingIcon, menu.getImage(2));
        Phone.select(menu, 0);
        // Right after the first start, the message form has no Add SafeContact command.
        assertNull(Phone.command(Phone.await(MessageForm.class), "Add SafeContact"));
        Phone.open(1);
        ContactsForm contacts = Phone.await(ContactsForm.class);
        Phone.select(contacts, 0); // "No Safe Contacts" opens nothing
        assertNull(contacts.contactEditor);

        // Showing the main screen again works as a restart: a password is now set, so the form
        // checks it instead of asking for a new one.
        SafeText.showMainScreen();
        form = Phone.await(PasswordForm.class);
        assertFalse(form.isNewPassword);
        Phone.enter("wrong");
        assertEquals("Please Try Again", Phone.dismiss());
        Phone.enter("secret");
        Phone.await(MainMenuForm.class);
    }
}

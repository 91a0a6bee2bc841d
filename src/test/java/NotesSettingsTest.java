/*
 * Covers notes (screen 6, type 6), the SMS mode setting (screen 7), Recommend (screen 8), and the
 * Help and About alerts (rows 9 and 10), all on one app instance signed in once. note() reads the
 * first type 6 record. The checks after each save pass only if that record holds the latest text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Notes, the download URL setting, Recommend, Help and About. */
public class NotesSettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startSignedIn("");
    }

    private static String note() throws Exception {
        return SecureStore.decrypt(Phone.messages(6).get(0).getData(), "pw").trim();
    }

    /** Types the text, presses Save and gives the password; the list is refreshed through the event queue. */
    private static void save(NoteEditorForm editor, String text) {
        // Save asks for a password, and the tests always use "pw".
        editor.setString(text);
        Phone.press(editor, "Save");
        Phone.enter("pw");
        Phone.settle();
    }

    /** Opens the first row of the Notes list on display with the password. */
    private static NoteEditorForm open(MessageListForm notes) {
        Phone.select(notes, 0);
        Phone.enter("pw");
        return Phone.await(NoteEditorForm.class);
    }

    @Test
    public void aNoteIsSavedEncryptedListedAtOnceAndOpensWithItsPasswordForChanges() throws Exception {
        Phone.open(6);
        MessageListForm notes = Phone.await(MessageListForm.class);
        Phone.press(notes, "New Note");
        save(Phone.await(NoteEditorForm.class), "my note");
        assertEquals("my note", note());

        // Reopening needs the password again, and the editor shows the decrypted text.
        NoteEditorForm editor = open(notes);
        assertEquals("my note", editor.getString());
        save(editor, "changed note");
        assertEquals("changed note", note());
        editor = open(notes);
        assertEquals("changed note", editor.getString());

        // Encrypted, the text is padded past the 50 characters the box holds.
        String full = "a note that fills all fifty characters of its box.";
        save(editor, full);
        // Saved at full length, the text reopens with nothing cut off.
        assertEquals(full, open(notes).getString());
    }

    private static void chooseUrl(boolean add) {
        Phone.open(7);
        SettingsForm settings = Phone.await(SettingsForm.class);
        // Selects by the indexes the form exposes, not by fixed positions.
        settings.urlChoice.setSelectedIndex(add ? settings.addUrlIndex : settings.noUrlIndex, true);
        Phone.press(settings, "Save Settings");
        Phone.await(MainMenuForm.class);
        Phone.settle();
    }

    @Test
    public void noUrlIsKeptAndSendsBinaryAddUrlSendsText() throws Exception {
        chooseUrl(false);
        // "No URL" stores mode 0. In that mode a sent SMS is a .bin file whose raw bytes decrypt
        // directly, with no Base64 or suffix.
        assertEquals(0, SafeText.getSmsMode());
        Phone.open(7);
        SettingsForm settings = Phone.await(SettingsForm.class);
        assertEquals(settings.noUrlIndex, settings.urlChoice.getSelectedIndex());
        Phone.press(settings, "Back");
        Phone.send("5556001", "binary", "pw");
        File sms = Phone.sms("5556001", "6789")[0];
        assertTrue(sms.getName().endsWith(".bin"));
        assertEquals("binary", SecureStore.decrypt(Files.readAllBytes(sms.toPath()), "pw").trim());

        chooseUrl(true);
        // "Add URL" stores mode 1, and messages then go out as .txt files.
        assertEquals(1, SafeText.getSmsMode());
        Phone.send("5556002", "text", "pw");
        assertTrue(Phone.sms("5556002", "6789")[0].getName().endsWith(".txt"));
    }

    @Test
    public void recommendSendsThePlainTextWithTheDownloadFooter() throws Exception {
        chooseUrl(true);
        // Recommend asks for no password. Each number gets the plain text followed by
        // SecureStore.downloadFooter, in the "inbox" folder used for SMS with no port.
        Phone.open(8);
        MessageForm form = Phone.await(MessageForm.class);
        form.phoneField.setString("5557001;5557002");
        form.messageField.setString("try SafeTxT");
        Phone.press(form, "Send");
        Phone.await(MainMenuForm.class);
        Phone.settle();
        for (String number : Arrays.asList("5557001", "5557002")) {
            File sms = Phone.sms(number, "inbox")[0];
            assertEquals("try SafeTxT" + SecureStore.downloadFooter, new String(Files.readAllBytes(sms.toPath()), "UTF-8"));
        }
    }

    @Test
    public void helpAndAboutOpenAndReturn() {
        // Selecting row 9 or 10 shows an alert over the menu. After it is dismissed, the same menu
        // object is on display again.
        for (int screen : new int[] {9, 10}) {
            MainMenuForm menu = Phone.menu();
            Phone.select(menu, screen);
            Phone.dismiss();
            assertSame(menu, Phone.await(MainMenuForm.class));
        }
    }
}

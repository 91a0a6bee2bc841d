import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 13, 14, 18 and 19: Notes, the download URL setting, Recommend, Help and About. */
public class NotesSettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startSignedIn("");
    }

    private static String note() throws Exception {
        return SecureStore.decrypt(Phone.messages(6).get(0).getData(), "pw").trim();
    }

    @Test
    public void aNoteIsSavedEncryptedAndOpensWithItsPasswordForChanges() throws Exception {
        Phone.open(6);
        MessageListForm notes = Phone.await(MessageListForm.class);
        Phone.press(notes, "New Note");
        NoteEditorForm editor = Phone.await(NoteEditorForm.class);
        editor.setString("my note");
        Phone.press(editor, "Save");
        Phone.enter("pw");
        Phone.await(MessageListForm.class);
        Phone.settle();
        assertEquals("my note", note());

        Phone.open(6);
        Phone.select(Phone.await(MessageListForm.class), 0);
        Phone.enter("pw");
        editor = Phone.await(NoteEditorForm.class);
        assertEquals("my note", editor.getString().trim());
        editor.setString("changed note");
        Phone.press(editor, "Save");
        Phone.enter("pw");
        Phone.await(MessageListForm.class);
        Phone.settle();
        assertEquals("changed note", note());
    }

    private static void chooseUrl(boolean add) {
        Phone.open(7);
        SettingsForm settings = Phone.await(SettingsForm.class);
        settings.urlChoice.setSelectedIndex(add ? settings.addUrlIndex : settings.noUrlIndex, true);
        Phone.press(settings, "Save Settings");
        Phone.await(MainMenuForm.class);
        Phone.settle();
    }

    @Test
    public void noUrlIsKeptAndSendsBinaryAddUrlSendsText() throws Exception {
        chooseUrl(false);
        assertEquals(0, SafeText.getSelectedIndex());
        Phone.open(7);
        SettingsForm settings = Phone.await(SettingsForm.class);
        assertEquals(settings.noUrlIndex, settings.urlChoice.getSelectedIndex());
        Phone.press(settings, "Back");
        Phone.send("5556001", "binary", "pw");
        File sms = Phone.sms("5556001", "6789")[0];
        assertTrue(sms.getName().endsWith(".bin"));
        assertEquals("binary", SecureStore.decrypt(Files.readAllBytes(sms.toPath()), "pw").trim());

        chooseUrl(true);
        assertEquals(1, SafeText.getSelectedIndex());
        Phone.send("5556002", "text", "pw");
        assertTrue(Phone.sms("5556002", "6789")[0].getName().endsWith(".txt"));
    }

    @Test
    public void recommendSendsThePlainTextWithTheDownloadFooter() throws Exception {
        chooseUrl(true);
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
        for (int screen : new int[] {9, 10}) {
            MainMenuForm menu = Phone.menu();
            Phone.select(menu, screen);
            Phone.dismiss();
            assertSame(menu, Phone.await(MainMenuForm.class));
        }
    }
}

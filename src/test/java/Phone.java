import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.io.Connector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SafeTxT in MicroEmulator, headless with its records in memory, the SMS folder and the
 * phone book in a temporary folder, and drives its screens as a user does.
 */
class Phone {
    static final String NUMBER = "5550100";
    static final String PASSWORD = "secret";
    static File folder;

    static void start(String phoneBook) throws Exception {
        folder = Files.createTempDirectory("safetxt").toFile();
        File book = new File(folder, "phonebook.txt");
        Files.write(book.toPath(), phoneBook.getBytes("UTF-8"));
        System.setProperty("java.awt.headless", "true");
        System.setProperty("sms.folder", new File(folder, "sms").getPath());
        System.setProperty("sms.number", NUMBER);
        System.setProperty("pim.contacts", book.getPath());
        System.setProperty("microedition.pim.version", "1.0");
        Headless.main(new String[] {"--appclassloader", "system", "SafeText"});
        await(PasswordForm.class);
    }

    static void startSignedIn(String phoneBook) throws Exception {
        start(phoneBook);
        signInNew(PASSWORD);
    }

    /** A new SafeTxT password, typed twice. */
    static void signInNew(String password) {
        PasswordForm form = await(PasswordForm.class);
        form.confirmField.setString(password);
        enter(password);
        await(MainMenuForm.class);
    }

    /** Adds a SafeContact as Save does; its timestamp is its key, so none shares a millisecond. */
    static void addContact(String first, String last, String... numbers) throws Exception {
        Thread.sleep(2);
        Vector phones = new Vector();
        for (String number : numbers) {
            phones.addElement(new PhoneNumber(0, number));
        }
        SafeText.postMessage(new AppEvent(11, new Contact2(true, first, last, phones)));
    }

    /** Waits until every event posted so far has been handled. */
    static void settle() {
        final boolean[] done = {false};
        EventListener probe = event -> done[0] |= event.getPayload() == done;
        SafeText.addListener(probe);
        SafeText.postMessage(new AppEvent(99, done));
        await(() -> done[0]);
        SafeText.removeListener(probe);
    }

    /** Presses the screen's command with this label; fails where the screen doesn't offer it. */
    static void press(Displayable screen, String label) {
        Command command = command(screen, label);
        assertNotNull(label, command);
        fire(screen, command);
    }

    static Command command(Displayable screen, String label) {
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object command : (Vector) commands.invoke(screen)) {
                if (label.equals(((Command) command).getLabel())) {
                    return (Command) command;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends a new message as a user does: number(s), text, Send, its password. */
    static void send(String numbers, String text, String password) {
        open(0);
        MessageForm form = await(MessageForm.class);
        form.phoneField.setString(numbers);
        form.messageField.setString(text);
        press(form, "Send");
        enter(password);
        await(MainMenuForm.class);
        settle();
    }

    /** Another phone sends this phone an SMS on port 6789: text for a String, else binary. */
    static void arrive(Object payload) throws Exception {
        MessageConnection connection = (MessageConnection) Connector.open("sms://" + NUMBER + ":6789");
        Message message;
        if (payload instanceof String) {
            message = connection.newMessage(MessageConnection.TEXT_MESSAGE);
            ((TextMessage) message).setPayloadText((String) payload);
        } else {
            message = connection.newMessage(MessageConnection.BINARY_MESSAGE);
            ((BinaryMessage) message).setPayloadData((byte[]) payload);
        }
        connection.send(message);
        connection.close();
    }

    /** The SMS files waiting for a number on a port ("inbox" for none). */
    static File[] sms(String number, String port) {
        File[] files = new File(folder, "sms/" + number + "/" + port).listFiles();
        return files == null ? new File[0] : files;
    }

    /** The stored messages of one type (1 received, 2 read, 3 outbox, 4 sent, 5 draft, 6 note). */
    static java.util.List<SmsMessage> messages(int type) {
        java.util.List<SmsMessage> found = new ArrayList<>();
        for (Object message : SafeText.listMessages()) {
            if (((SmsMessage) message).getType() == type) {
                found.add((SmsMessage) message);
            }
        }
        return found;
    }

    /** The row of a list that holds this text. */
    static int row(List list, String text) {
        String rows = "";
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).indexOf(text) > -1) {
                return i;
            }
            rows += "|" + list.getString(i);
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out on " + current(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static <T> T await(Class<T> screen) {
        await(() -> screen.isInstance(current()));
        return screen.cast(current());
    }

    /** Presses a command of the screen: its own command listener gets it. */
    static void fire(Displayable screen, Command command) {
        try {
            Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            listener.setAccessible(true);
            ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses Done on the alert on display, waits until the queued next screen replaced it, and returns its text. */
    static String dismiss() {
        Alert alert = await(Alert.class);
        fire(alert, Alert.DISMISS_COMMAND);
        await(() -> current() != alert);
        return alert.getString();
    }

    /** Types the password into the password prompt on display and presses Ok. */
    static void enter(String password) {
        PasswordForm form = await(PasswordForm.class);
        form.passwordField.setString(password);
        fire(form, form.okCommand);
    }

    /** Opens a row of the main menu: its number is the screen's. */
    static void open(int row) {
        select(menu(), row);
        settle();
    }

    /** Shows a new main menu and waits until it, not an older one, is on display. */
    static MainMenuForm menu() {
        Displayable before = current();
        SafeText.showScreen(11);
        await(() -> current() instanceof MainMenuForm && current() != before);
        return (MainMenuForm) current();
    }

    static void select(List list, int row) {
        list.setSelectedIndex(row, true);
        fire(list, List.SELECT_COMMAND);
    }
}

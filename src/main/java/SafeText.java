/*
 * Starts the application and links its screens. At start it loads the list icons, creates the
 * store and registers it as the first event listener, starts the event dispatcher with this
 * MIDlet, and then asks for the password. Most static methods below use the display, store and
 * instance fields that startApp sets, so they cannot run before it. Screens reach the store
 * through these static methods, and events go to the listeners through the shared queue.
 * showDisplayable keeps the store's callback aimed at whichever screen is on display.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: opens the store, starts the event dispatcher and joins the screens.
 */
public class SafeText extends MIDlet implements PasswordListener {
    /**
     * Set in startApp. Any icon that fails to load stays null.
     */
    public static Image newDocIcon, contactsIcon, incomingIcon, newIcon, docIcon, menuClosedIcon,
            outgoingIcon, settingsIcon, spamIcon, helpIcon, appIcon, closedIcon, openIcon;
    /**
     * Shared commands. The tests answer the Save To Drafts dialog by firing these same objects.
     */
    public static Command yesCommand = new Command("Yes", Command.OK, 1);
    public static Command noCommand = new Command("No", Command.CANCEL, 1);
    /**
     * Read once when the class loads, so the property must be set before then. The tests set it
     * before they start the emulator.
     */
    public static boolean pimSupported = System.getProperty("microedition.pim.version") != null;
    static MessageQueue messageQueue = new MessageQueue();
    /**
     * startApp adds the store here first. addListener and removeListener change the vector later,
     * as Phone.settle does with its probe.
     */
    static Vector listeners = new Vector();
    private static SafeText instance;
    private static Display display;
    private static SecureStore store;

    protected void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        // The sizes the display prefers for list row images. Either one may be 0, which loadIcon
        // handles.
        int width = display.getBestImageWidth(Display.LIST_ELEMENT);
        int height = display.getBestImageHeight(Display.LIST_ELEMENT);
        newDocIcon = loadIcon("newDoc", width, height);
        contactsIcon = loadIcon("contacts", width, height);
        incomingIcon = loadIcon("incoming", width, height);
        newIcon = loadIcon("new", width, height);
        docIcon = loadIcon("doc", width, height);
        menuClosedIcon = loadIcon("menuClosed", width, height);
        outgoingIcon = loadIcon("outgoing", width, height);
        settingsIcon = loadIcon("settings", width, height);
        spamIcon = loadIcon("spam", width, height);
        helpIcon = loadIcon("help", width, height);
        appIcon = loadIcon("app", width, height);
        closedIcon = loadIcon("closed", width, height);
        openIcon = loadIcon("open", width, height);

        // Created before the password form is shown, because the form's answer is checked against
        // this store.
        store = new SecureStore();
        listeners.addElement(store);
        new EventDispatcher(this);
        showMainScreen();
    }

    private static Image loadIcon(String name, int width, int height) {
        try {
            Image icon = Image.createImage("/" + name + ".png");
            // A display that names no size (0) takes the icon as it is.
            return width > 0 && height > 0 ? Util.scaleImage(icon, width, height) : icon;
        } catch (Exception e) {
            // Any failure, such as a missing image, gives a null icon instead of stopping startup.
            return null;
        }
    }

    protected void pauseApp() {
    }

    /**
     * Closes the store before posting the event of type 2. ExitTest expects the receiver and
     * dispatcher threads to end after Exit, and the store to be closed.
     */
    protected void destroyApp(boolean unconditional) {
        store.close();
        postMessage(new AppEvent(2, null));
    }

    /**
     * Calls destroyApp itself because notifyDestroyed does not call it, then tells the platform
     * that the MIDlet has finished.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void showMainScreen() {
        // The first argument is true while no password is stored, so the form asks for a new one,
        // which the tests type twice.
        showDisplayable(new PasswordForm(!store.hasPassword(), 0, instance));
    }

    /**
     * On the first run, any entered password becomes the store password. Later, a wrong one shows
     * an alert over the form and returns, and a right one opens the main menu (screen 11).
     */
    public void onPasswordEntered(int mode, String password) {
        if (!store.hasPassword()) {
            store.setPassword(password);
        } else if (!store.checkPassword(password)) {
            showAlert("Incorrect Password", "Please Try Again");
            return;
        }
        showScreen(11);
    }

    public void onPasswordCancel() {
        exitApp();
    }

    /**
     * Maps a screen number to what is shown: 0 and 8 open a message form (8 is Recommend in the
     * tests), 1 SafeContacts, 7 settings, 9 and 10 alerts over the current screen, 11 the main
     * menu. Any other number, such as 2 to 6, opens a message list for that number.
     */
    public static void showScreen(int screen) {
        switch (screen) {
        case 0:
        case 8:
            showDisplayable(new MessageForm(screen));
            break;
        case 1:
            showDisplayable(new ContactsForm());
            break;
        case 7:
            showDisplayable(new SettingsForm());
            break;
        case 9:
            // Passing the current screen as next makes dismissing the alert return to it, as
            // helpAndAboutOpenAndReturn checks with the same menu.
            showAlert("Help", "SafeTxT keeps your messages, notes and SafeContacts encrypted"
                    + " under passwords. Each message is sent encrypted with its own password;"
                    + " give that password to the recipient.", display.getCurrent());
            break;
        case 10:
            showAlert("About", "SafeTxT 1.0: secure text messages, notes and contacts.",
                    display.getCurrent());
            break;
        case 11:
            showDisplayable(new MainMenuForm());
            break;
        default:
            showDisplayable(new MessageListForm(screen));
        }
    }

    public static void showDisplayable(Displayable displayable) {
        display.setCurrent(displayable);
        // Only a screen that implements Callback receives store messages. Any other screen clears
        // the listener, so a screen that has been replaced gets none.
        store.setListener(displayable instanceof Callback ? (Callback) displayable : null);
    }

    public static void showAlert(String title, String text) {
        showAlert(title, text, display.getCurrent());
    }

    public static void showAlert(String title, String text, Displayable next) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        // FOREVER keeps the alert up until the user dismisses it. Then next is shown.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, next);
    }

    public static void postMessage(AppEvent event) {
        messageQueue.put(event);
    }

    public static void addListener(EventListener listener) {
        listeners.addElement(listener);
    }

    public static void removeListener(EventListener listener) {
        listeners.removeElement(listener);
    }

    public static SortableVector listMessages() {
        return store.listMessages();
    }

    /**
     * Unlike the methods around it, this calls a static store method and passes its exception on.
     */
    public static SortableVector loadSafeContacts() throws Exception {
        return SecureStore.loadSafeContacts();
    }

    public static int countSafeContacts() {
        return store.countContacts();
    }

    public static void deleteMessage(long timestamp) {
        store.deleteMessage(timestamp);
    }

    public static void deleteSafeContact(long timestamp) {
        store.deleteContact(timestamp);
    }

    public static int getSmsMode() {
        return store.loadMode();
    }

    public static void setSmsMode(int mode) {
        store.setMode(mode);
    }

    public static void rekeySafeContacts(String password) {
        store.rekeyContacts(password);
    }

    public static void setPassword(String password) {
        store.setPassword(password);
    }

    public static boolean checkPassword(String password) {
        return store.checkPassword(password);
    }

    public static void resetStore() {
        store.reset();
    }

    public static void dialNumber(String number) {
        try {
            // Asks the platform to dial through a tel: URI. If the request throws, an alert names
            // the number.
            instance.platformRequest("tel:" + number);
        } catch (Exception e) {
            showAlert("Call", "Can't call " + number);
        }
    }
}

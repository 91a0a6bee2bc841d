/*
 * Shows stored safe contacts in one of two roles. With no callback it browses, offering open,
 * call, message, delete and send-as-SafeContact; with a callback it picks, handing a phone number
 * to that callback. refreshList fills the rows when onEvent sees event type 5, which buildMenu
 * posts at construction and onContactAction posts after edits. Child screens report back through
 * the listener methods, which return the display here. Sending a contact takes two steps:
 * sendContact stashes the number and contact, then onPasswordEntered in mode 3 wraps them in a
 * message posted as event type 10.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

public class ContactsForm extends List implements CommandListener,
        ContactListener, AddressListener, EventListener, PasswordListener {
    Command backCommand = new Command("Back", Command.BACK, 1);
    Command openCommand = new Command("Open", Command.ITEM, 1);
    Command callCommand = new Command("Call", Command.ITEM, 2);
    Command sendMessageCommand = new Command("Send Message", Command.ITEM, 2);
    Command newContactCommand = new Command("New Contact", Command.ITEM, 3);
    Command deleteCommand = new Command("Delete", Command.ITEM, 4);
    Command sendSafeContactCommand = new Command("Send SafeContact",
            Command.ITEM, 5);
    Command selectCommand = new Command("Select", Command.OK, 1);
    Command cancelSelectCommand = new Command("Back", Command.BACK, 1);
    /**
     * Kept in sorted row order, so getSelectedIndex indexes it directly; the "No Safe Contacts"
     * row has no matching entry.
     */
    SortableVector contacts = new SortableVector();
    PasswordForm passwordDialog = null;
    String enteredPassword = null;
    /**
     * pendingNumber and pendingContact hold what sendContact received until the password arrives
     * in onPasswordEntered with mode 3.
     */
    String pendingNumber = null;
    private Contact2 pendingContact;
    ContactForm contactEditor = null;
    SafeContactForm sendForm = null;
    RecipientList recipientList = null;
    /**
     * Non-null puts the form in picker role; buildMenu and refreshList read it to choose which
     * commands to add, and commandAction routes Select to addSafeContact.
     */
    AddressListener callback = null;

    public ContactsForm() {
        super("Contacts", List.IMPLICIT);
        SafeText.addListener(this);
        try {
            buildMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ContactsForm(AddressListener callback) {
        super("Contacts", List.IMPLICIT);
        // Assigned before buildMenu runs, because buildMenu checks it to leave out Back and New
        // Contact.
        this.callback = callback;
        SafeText.addListener(this);
        try {
            buildMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds rows and commands from storage: shows a wait alert, reloads and sorts the contacts,
     * appends one name per contact, then replaces the alert with this list.
     */
    private void refreshList() {
        Alert waitAlert = new Alert("Please wait", "Scanning...", null,
                AlertType.INFO);
        waitAlert.setTimeout(Alert.FOREVER);
        try {
            waitAlert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE,
                    Gauge.CONTINUOUS_RUNNING));
        } catch (IllegalArgumentException e) {
            // MicroEmulator refuses every gauge here; the alert then shows without it, as in
            // MessageListForm.
        }
        SafeText.showDisplayable(waitAlert);

        deleteAll();
        try {
            // If loading throws, contacts keeps its previous vector and the rows below are rebuilt
            // from that.
            contacts = SafeText.loadSafeContacts();
        } catch (Exception e) {
        }
        contacts.sort();
        Enumeration contactEnum = contacts.elements();
        Contact2 temp = null;
        while (contactEnum.hasMoreElements()) {
            temp = (Contact2) contactEnum.nextElement();
            append(temp.getFullName(), null);
        }
        // Per-item commands are removed first so they disappear once the last contact is gone, and
        // are added back only while at least one contact exists.
        removeCommand(openCommand);
        removeCommand(deleteCommand);
        removeCommand(callCommand);
        removeCommand(sendMessageCommand);
        removeCommand(sendSafeContactCommand);
        if (SafeText.countSafeContacts() > 0) {
            if (callback == null) {
                addCommand(openCommand);
                addCommand(callCommand);
                addCommand(deleteCommand);
                addCommand(sendMessageCommand);
                addCommand(sendSafeContactCommand);
            } else {
                addCommand(selectCommand);
                addCommand(cancelSelectCommand);
            }
        } else {
            append("No Safe Contacts", null);
        }
        SafeText.showDisplayable(this);
        waitAlert = null;
    }

    private void buildMenu() throws Exception {
        setCommandListener(this);

        this.setFitPolicy(List.TEXT_WRAP_ON);
        addCommand(new Command("Exit", Command.EXIT, 1));
        if (callback == null) {
            addCommand(backCommand);
            addCommand(newContactCommand);
        }

        // Rows are not filled here; onEvent answers type 5 by calling refreshList.
        SafeText.postMessage(new AppEvent(5, null));
    }

    /**
     * Branch order matters: Exit wins, and Select on the placeholder row does nothing. The third
     * test groups as (not Open and not Select) or picker role, so in browse role Open and the
     * implicit Select fall to the final else and open the editor, e.g. on contacts.elementAt(2)
     * for row 2, while in picker role Select reaches addSafeContact.
     */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.EXIT) {
            SafeText.removeListener(this);
            SafeText.exitApp();
        } else if (c == List.SELECT_COMMAND && contacts.isEmpty()) {
            // The "No Safe Contacts" row stands for no contact.
        } else if (c != openCommand && c != List.SELECT_COMMAND
                || callback != null) {
            if (c == newContactCommand) {
                contactEditor = new ContactForm(null, this);
                SafeText.showDisplayable(contactEditor);
            } else if (c == backCommand) {
                SafeText.removeListener(this);
                SafeText.showScreen(11);
            } else if (c == callCommand) {
                callContact();
            } else if (c == sendMessageCommand) {
                sendMessageTo();
            } else if (c == deleteCommand) {
                deleteContact();
            } else if (c == sendSafeContactCommand) {
                openSendForm();
            } else if (c == cancelSelectCommand) {
                callback.onCancel();
            } else if ((c == selectCommand || c == List.SELECT_COMMAND)
                    && callback != null) {
                addSafeContact();
            }
        } else {
            contactEditor = new ContactForm((Contact2) contacts
                    .elementAt(getSelectedIndex()), this);
            SafeText.showDisplayable(contactEditor);
        }
    }

    /**
     * With several numbers, a RecipientList in mode 4 reports straight to the outer callback,
     * bypassing this form; a single number goes to the callback at once as mode 0 with the first
     * phone.
     */
    private void addSafeContact() {
        Contact2 temp = (Contact2) contacts.elementAt(getSelectedIndex());
        if (temp.getPhones().size() > 1) {
            recipientList = new RecipientList(4,
                    temp, callback, "Add SafeContact");
            SafeText.showDisplayable(recipientList);
        } else {
            callback.onAddressSelected(0, temp.getPhone(0));
        }
    }

    private void openSendForm() {
        Contact2 temp = (Contact2) contacts.elementAt(getSelectedIndex());
        sendForm = new SafeContactForm(null, temp, this);
        SafeText.showDisplayable(sendForm);
    }

    /**
     * Contacts are deleted by their timestamp, then the list is rebuilt directly rather than
     * through an event.
     */
    private void deleteContact() {
        Contact2 temp = (Contact2) contacts.elementAt(getSelectedIndex());
        SafeText.deleteSafeContact(temp.getTimestamp());
        refreshList();
    }

    /**
     * With several numbers a RecipientList in mode 2 lets the user choose and onAddressSelected
     * opens the message form; otherwise the only number is used directly.
     */
    private void sendMessageTo() {
        Contact2 temp = (Contact2) contacts.elementAt(getSelectedIndex());
        if (temp.getPhones().size() > 1) {
            recipientList = new RecipientList(2, temp,
                    this, "Send Message");
            SafeText.showDisplayable(recipientList);
        } else {
            SafeText.showDisplayable(new MessageForm(temp.getPhone(0), this));
        }
    }

    private void callContact() {
        Contact2 temp = (Contact2) contacts.elementAt(getSelectedIndex());
        if (temp.getPhones().size() > 1) {
            recipientList = new RecipientList(1, temp,
                    this, "Call");
            SafeText.showDisplayable(recipientList);
        } else {
            SafeText.dialNumber(temp.getPhone(0).getNumber());
        }
    }

    public void onEvent(AppEvent e) {
        if (e.getType() == 5) {
            refreshList();
        }
    }

    public void onPasswordCancel() {
        SafeText.showScreen(11);
    }

    /**
     * Mode 3 is the only mode this form opens a dialog with for sending: it builds a message for
     * the single pending number carrying the contact and password, with status 2, the status
     * MessageListForm decrypts as contact bytes, and posts it as event type 10. Every mode stores
     * the password and returns to this list.
     */
    public void onPasswordEntered(int mode, String pw) {
        if( mode == 3) {
           SmsMessage m = new SmsMessage();
           m.setContact(this.pendingContact);
           Vector v = new Vector();
           v.addElement(pendingNumber);
           m.setRecipients(v);
           m.setPassword(pw);
           m.setStatus(2);
           SafeText.postMessage(new AppEvent(10, m));
        }
        enteredPassword = pw;
        SafeText.showDisplayable(this);
        passwordDialog = null;
    }

    /**
     * Shared cancel for the editor, number chooser and send form; clearing the references drops
     * whichever child screen was open.
     */
    public void onCancel() {
        SafeText.showDisplayable(this);
        contactEditor = null;
        recipientList = null;
        sendForm = null;
    }

    /**
     * Action 1 becomes event type 11 and any other action type 12, carrying the contact; the type
     * 5 event that follows makes onEvent rebuild the list.
     */
    public void onContactAction(int action, Contact2 c) {
        SafeText.showDisplayable(this);
        contactEditor = null;
        sendForm = null;
        SafeText.postMessage(new AppEvent(action == 1 ? 11
                : 12, c));
        SafeText.postMessage(new AppEvent(5, null));
    }

    /**
     * Modes 1 and 2 come from this form's own RecipientLists; mode 4 is forwarded to the outer
     * callback as mode 0; any other mode only clears recipientList.
     */
    public void onAddressSelected(int mode, PhoneNumber pn) {
        recipientList = null;
        switch (mode) {
        case 4:
            callback.onAddressSelected(0, pn);
            break;
        case 1:
            SafeText.dialNumber(pn.getNumber());
            break;
        case 2:
            SafeText.showDisplayable(new MessageForm(pn, this));
            break;
        }
    }

    public void sendContact(String number, Contact2 contact) {

        passwordDialog = new PasswordForm(3, this);
        SafeText.showDisplayable(passwordDialog);
        pendingContact = contact;
        pendingNumber = number;
    }

}

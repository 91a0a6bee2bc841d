/*
 * Shows one message folder, chosen by the constructor's code (2 Inbox, 3 Drafts, 4 Sent, 5 Outbox,
 * 6 Notes), as list rows kept parallel to the messages vector. refresh, called on event type 5 and
 * on each onMessage, reloads and sorts every stored message and keeps those addMessageRow accepts
 * for the folder. Opening a row asks for a password with the folder as mode; onPasswordEntered
 * decrypts the selected message, as contact bytes when its status is 2 and as text otherwise, then
 * opens a note editor, SafeContactForm or MessageForm with this list as listener.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

public class MessageListForm extends List implements ContactListener,
        CommandListener, Callback, PasswordListener, EventListener {
    Command backCommand = new Command("Back", Command.BACK, 1);
    Command openCommand = new Command("Open", Command.ITEM, 1);
    Command deleteCommand = new Command("Delete", Command.ITEM, 2);
    Command aboutCommand = new Command("About", Command.ITEM, 4);
    Command newNoteCommand = new Command("New Note", Command.ITEM, 3);
    /**
     * One alert reused by every refresh; buildUi gives it an endless timeout and a running gauge.
     */
    Alert waitAlert = new Alert("Please wait", "Scanning...", null,
            AlertType.INFO);
    PasswordForm passwordDialog = null;
    /**
     * Holds exactly the messages behind the rows, in row order, so getSelectedIndex indexes it;
     * placeholder rows add nothing, leaving it empty.
     */
    private Vector messages = new Vector();
    private int folder = 0;

    public MessageListForm(int folder) {
        super("", List.IMPLICIT);

        this.folder = folder;
        SafeText.addListener(this);
        switch (folder) {
        case 2:
            setTitle("Inbox");
            break;
        case 3:
            setTitle("Drafts");
            break;
        case 4:
            setTitle("Sent");
            break;
        case 5:
            setTitle("Outbox");
            break;

        case 6:
            setTitle("Notes");
            addCommand(newNoteCommand);
            break;
        }
        try {
            buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildUi() throws Exception {
        setCommandListener(this);

        addCommand(backCommand);
        addCommand(openCommand);
        addCommand(deleteCommand);
        addCommand(aboutCommand);
        addCommand(new Command("Exit", Command.EXIT, 1));

        // The first fill comes through onEvent type 5. The indicator is set last, so if
        // setIndicator throws, the constructor's catch still leaves the commands, listener and
        // timeout in place.
        SafeText.postMessage(new AppEvent(5, null));
        waitAlert.setTimeout(Alert.FOREVER);
        waitAlert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE,
                Gauge.CONTINUOUS_RUNNING));
    }

    public void refresh() {
        try {
            SafeText.showDisplayable(waitAlert);
            // Rows and messages are cleared together before refilling so the two stay aligned.
            deleteAll();
            messages = new Vector();
            SortableVector temp = SafeText.listMessages();
            temp.sort();
            // Known contacts are loaded only when missing and only outside Notes, the one folder
            // whose rows never go through displayName.
            if (!SecureStore.hasKnownContacts() && folder != 6) {
                SecureStore.loadKnownContacts();
            }
            for (int i = 0; i < temp.size(); i++) {
                addMessageRow((SmsMessage) temp.elementAt(i));
            }
            // Open and Delete come back only when real rows exist, so neither acts on the
            // placeholder row.
            removeCommand(openCommand);
            removeCommand(deleteCommand);
            if (size() == 0) {
                if (folder == 6) {
                    append("No notes", null);
                } else {
                    append("No messages", null);
                }
            } else {
                addCommand(openCommand);
                addCommand(deleteCommand);
            }
            Thread.sleep(100);
            SafeText.showDisplayable(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getFolder() {
        return folder;
    }

    /**
     * Builds day/month/year hour:minute in the default time zone; only the minute is zero-padded,
     * so 9 hours 7 minutes prints as 9:07.
     */
    private String formatTime(SmsMessage msg) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(msg.getTimestamp()));
        StringBuffer sb = new StringBuffer();
        sb.append(cal.get(Calendar.DAY_OF_MONTH));
        sb.append("/");
        // Calendar months are zero-based
        sb.append(cal.get(Calendar.MONTH) + 1);
        sb.append("/");
        sb.append(cal.get(Calendar.YEAR));
        sb.append(" ");
        sb.append(cal.get(Calendar.HOUR_OF_DAY));
        sb.append(":");
        if (cal.get(Calendar.MINUTE) < 10) {
            sb.append("0");
        }
        sb.append(cal.get(Calendar.MINUTE));
        return sb.toString();
    }

    private String displayName(String origAddress) {
        String address = origAddress;
        int portIndex = address.indexOf("sms://");
        if (portIndex == 0) {
            address = address.substring("sms://".length());
        }
        portIndex = address.indexOf(":");
        if (portIndex > -1) {
            address = address.substring(0, portIndex);
        }
        String name = SecureStore.findNameByNumber(address);
        return name == null ? address : name;
    }

    /**
     * Appends a row only when the message fits this folder, adding to messages in the same step so
     * indices match. Inbox takes type 1 and type 2 messages with status 0, drawn with closed and
     * open icons, plus any message with status 2, drawn with the contacts icon.
     */
    private void addMessageRow(SmsMessage msg) {
        String address = msg.getAddress();
        switch (folder) {
        case 6:
            if (msg.getType() == 6) {
                append(formatTime(msg), SafeText.docIcon);
                messages.addElement(msg);
            }
            break;
        case 2:
            if (msg.getType() == 1
                    && msg.getStatus() == 0) {
                append(displayName(address) + "\n" + formatTime(msg),
                        SafeText.closedIcon);
                messages.addElement(msg);
            } else if (msg.getType() == 2
                    && msg.getStatus() == 0) {
                append(displayName(address) + "\n" + formatTime(msg),
                        SafeText.openIcon);
                messages.addElement(msg);
            } else if (msg.getStatus() == 2) {
                append(displayName(address) + "\n" + formatTime(msg),
                        SafeText.contactsIcon);
                messages.addElement(msg);
            }
            break;
        case 3:
            // A draft may have no recipient yet; the row then shows the full Date text instead of
            // a name.
            if (msg.getType() == 5) {
                String p = msg.getRecipient(0);
                if (p != null && p.length() > 0) {
                    append(displayName(p) + "\n" + formatTime(msg),
                            SafeText.closedIcon);
                } else {
                    append(new Date(msg.getTimestamp()).toString(),
                            SafeText.closedIcon);
                }
                messages.addElement(msg);
            }
            break;
        case 4:
            if (msg.getType() == 4) {
                String phone = displayName(msg.getRecipient(0));
                append(phone + "\n" + formatTime(msg), SafeText.closedIcon);
                messages.addElement(msg);
            }
            break;
        case 5:
            if (msg.getType() == 3) {
                String recp = msg.getRecipient(0);
                append(displayName(recp) + "\n" + formatTime(msg),
                        SafeText.closedIcon);
                messages.addElement(msg);
            }
            break;
        }
    }

    /**
     * Back and Exit both call releaseAlert first so this list stops receiving events. Open runs
     * only when real messages exist and passes the folder code as the password dialog's mode.
     */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.EXIT) {
            releaseAlert();
            SafeText.exitApp();
        } else if (c.getCommandType() == Command.BACK) {
            releaseAlert();
            SafeText.showScreen(11);
        } else if ((c == List.SELECT_COMMAND || c == openCommand) && !messages.isEmpty()) {
            passwordDialog = new PasswordForm(folder, this);
            SafeText.showDisplayable(passwordDialog);
        } else if (c == deleteCommand) {
            // Deletes by timestamp and posts type 5, so the rows are rebuilt through onEvent.
            SmsMessage m = (SmsMessage) messages.elementAt(getSelectedIndex());
            SafeText.deleteMessage(m.getTimestamp());
            SafeText.postMessage(new AppEvent(5, null));
        } else if (c == newNoteCommand) {
            SafeText.showDisplayable(new NoteEditorForm(this));
        } else if (c == aboutCommand) {
            SafeText.showScreen(10);
        }

    }

    private void releaseAlert() {
        SafeText.removeListener(this);
        waitAlert = null;
    }

    public void onMessage(SmsMessage m) {
        refresh();
    }

    public void onCancel() {
        SafeText.showDisplayable(this);
    }

    public void onPasswordCancel() {
        this.passwordDialog = null;
        SafeText.showDisplayable(this);
    }

    /**
     * Decrypts the selected message with the typed password; on any failure it shows an alert and
     * returns without opening anything, with passwordDialog still set.
     */
    public void onPasswordEntered(int mode, String pw) {
        SmsMessage temp = (SmsMessage) messages.elementAt(this
                .getSelectedIndex());
        if (temp.getStatus() == 2) {
            try {
                byte[] bytes = SecureStore.decryptBytes(temp.getData(), pw);
                temp.setContact(new Contact2(bytes));
            } catch (Exception e) {
                SafeText.showAlert("Incorrect Password", "Please Try Again");
                return;
            }
        } else {
            try {
                String txt = SecureStore.decrypt(temp.getData(), pw);
                temp.setText(txt);
            } catch (Exception e) {
                SafeText.showAlert("Incorrect Password", "Please Try Again");
                return;
            }
        }
        // Outside Notes a type 1 message becomes type 2, which addMessageRow draws with the open
        // icon, and the message is posted as event type 9.
        if (mode != 6) {
            if (temp.getType() == 1) {
                temp.setType(2);
            }
            SafeText.postMessage(new AppEvent(9, temp));
        }
        passwordDialog = null;
        // Mode equals the folder code, so mode 6 means the Notes folder and opens the note editor.
        if (mode == 6) {
            SafeText.showDisplayable(new NoteEditorForm(temp, this));
        } else {
            if (temp.getStatus() == 2) {
                SafeText.showDisplayable(new SafeContactForm(
                        temp.getAddress(), temp.getContact(), this));
            } else {
                SafeText.showDisplayable(new MessageForm(temp, this));
            }
        }

    }

    public void onEvent(AppEvent e) {
        if (e.getType() == 5) {
            refresh();
        }
    }

    public void sendContact(String n, Contact2 c) {

    }

    /**
     * Every action is posted as event type 11, whereas ContactsForm maps actions other than 1 to
     * type 12.
     */
    public void onContactAction(int action, Contact2 n) {
        SafeText.postMessage(new AppEvent(11, n));
        SafeText.showDisplayable(this);
    }
}

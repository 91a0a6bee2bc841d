/*
 * Top-level menu of eleven rows whose command handler opens SafeText screen i for row i, so row
 * order and screen numbers move together. The Inbox row's icon marks unread mail: buildMenu picks
 * it from hasUnread's scan of stored messages, and onMessage switches it when a type 1 message
 * arrives.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenuForm extends List implements CommandListener, Callback {

    /**
     * Index that append returned for the Inbox row, kept so onMessage can replace that row in
     * place.
     */
    private int inboxIndex = 0;

    Command openCommand = new Command("Open", Command.ITEM, 1);

    public MainMenuForm() {
        super("SafeTxT", List.IMPLICIT);
        try {
            buildMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildMenu() throws Exception {

        append("New message", SafeText.newDocIcon);
        append("Contacts", SafeText.contactsIcon);
        // hasUnread returns 0 or 1, so any unread message selects newIcon.
        if( hasUnread() == 0) {
           inboxIndex =  append("Inbox", SafeText.incomingIcon);
        }
        else {
           inboxIndex =  append("Inbox", SafeText.newIcon);
        }
        append("Drafts", SafeText.docIcon);
        append("Sent", SafeText.menuClosedIcon);
        append("Outbox", SafeText.outgoingIcon);
        append("Notes", SafeText.docIcon);
        append("Settings", SafeText.settingsIcon);
        append("Recommend", SafeText.spamIcon);
        append("Help", SafeText.helpIcon);
        append("About", SafeText.appIcon);
        setFitPolicy(List.TEXT_WRAP_OFF);

        setCommandListener(this);
        addCommand(openCommand);
        addCommand(new Command("Exit", Command.EXIT, 1));
    }

    /**
     * Returns 1 at the first message of type 1 whose status is not 1, which also ends the loop; an
     * empty store or no match gives 0.
     */
    private int hasUnread() {
    	Vector records = SafeText.listMessages();
    	SmsMessage msg = null;
    	boolean hasNew = false;
    	for (int i = 0; i < records.size() && !hasNew; i++) {
    		msg = (SmsMessage) records.elementAt(i);
    		if (msg.getType() == 1 && msg.getStatus() != 1) {
                hasNew = true;
            }
    	}
    	msg = null;
    	records = null;
    	return hasNew ? 1 : 0;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND || c == openCommand) {
            // Each case passes its row index unchanged; the folder codes 2 to 6 in MessageListForm
            // match the Inbox to Notes rows.
            switch (this.getSelectedIndex()) {
            case 0:
                SafeText.showScreen(0);
                break;
            case 1:
                SafeText.showScreen(1);
                break;
            case 2:
                SafeText.showScreen(2);
                break;
            case 3:
                SafeText.showScreen(3);
                break;
            case 4:
                SafeText.showScreen(4);
                break;
            case 5:
                SafeText.showScreen(5);
                break;
            case 6:
                SafeText.showScreen(6);
                break;
            case 7:
                SafeText.showScreen(7);
                break;
            case 8:
                SafeText.showScreen(8);
                break;
            case 9:
                SafeText.showScreen(9);
                break;
            case 10:
                SafeText.showScreen(10);
                break;
            }
        } else if (c.getCommandType() == Command.EXIT) {
            SafeText.exitApp();
        }

    }

    /**
     * Only the Inbox row's icon changes; its text and position stay the same.
     */
    public void onMessage(SmsMessage m) {
        if (m.getType() == 1) {
           set(inboxIndex, "Inbox", SafeText.newIcon);
        }
    }
}

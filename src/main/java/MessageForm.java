/*
 * Composes, shows and stores SMS messages, and acts as the listener for its own commands, the
 * password form and the contact picker. Three constructors set up a new message, a message to a
 * picked number, or a stored message whose folder decides whether Reply, Forward or Send is
 * offered. Send in mode 0, and a confirmed draft save in any mode, go through a PasswordForm.
 * After that, onPasswordEntered posts either a draft or an outbound message event; other modes
 * post at once without a password. Back and the No reply return to the message list, the contact
 * picker or screen 11, in that order of preference.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class MessageForm extends Form implements CommandListener, PasswordListener, AddressListener {
	
	TextField phoneField = new TextField("Phone Number", "", 500, TextField.PHONENUMBER);
	TextField messageField = new TextField("Message", "", 5000, TextField.ANY);
	TextField footerField = new TextField("Footer", SecureStore.downloadFooter.trim(), 500, TextField.UNEDITABLE);
	
	Command sendCommand = new Command("Send", Command.SCREEN, 1);
	Command backCommand = new Command("Back", Command.BACK, 1);
	Command replyCommand = new Command("Reply", Command.ITEM, 1);
	Command forwardCommand = new Command("Forward", Command.ITEM, 1);
	Command addContactCommand = new Command("Add SafeContact", Command.ITEM, 1);
	
	ConfirmDialog saveDialog = null;
	
	int phoneItemIndex = 0;
	PasswordForm passwordForm = null;
	MessageListForm messageList = null;
	ContactsForm contactPicker = null;
	
	SmsMessage openedMessage = null;
	private boolean savingDraft = false;
	
	/**
	 * Zero for a plain new message; any other value sends without a password, and 8 also shows the
	 * footer. The other two constructors leave it at zero.
	 */
	private int mode = 0;
	
	public MessageForm(int mode) {
		super(mode == 0 ? "New Message" : "Recommendation Message");
		this.mode = mode;
		
		try {
			buildForm();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (SafeText.countSafeContacts() > 0) {
		    this.addCommand(addContactCommand);
		}
		
		addCommand(sendCommand);
	}
	
	public MessageForm(PhoneNumber phone, ContactsForm picker) {
		super("New Message");
		mode = 0;
		phoneField.setString(phone.getNumber());
		contactPicker = picker;
		
		try {
			buildForm();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		addCommand(sendCommand);
	}
	
	public MessageForm(SmsMessage openedMessage, MessageListForm messageList) {
		super("Message");
		this.messageList = messageList;
		this.openedMessage = openedMessage;
		
		try {
			buildForm();
			
			// The number comes from the first recipient when there is one, otherwise from the
			// sender address; either way normalizeNumber trims it to the bare number.
			if (openedMessage.getRecipientCount() > 0) {
				phoneField.setString(normalizeNumber(openedMessage.getRecipient(0)));
			}
			else if (openedMessage.getAddress().length() > 0) {
				phoneField.setString(normalizeNumber(openedMessage.getAddress()));
			}
			messageField.setString(openedMessage.getText().trim());
			
			// Folder 2 allows Reply and Forward, folder 4 only Forward, and folder 3 gets Send;
			// any other folder leaves only Exit and Back.
			if (messageList.getFolder() == 2) {
				addCommand(replyCommand);
				addCommand(forwardCommand);
			}
			else if (messageList.getFolder() == 4) {
				addCommand(forwardCommand);
			}
			else if (messageList.getFolder() == 3) {
				addCommand(sendCommand);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// strips a leading "sms://" and anything from the first ':' on
	private String normalizeNumber(String number) {
		int pos = -1;
		
		if ((pos = number.indexOf("sms://")) == 0) {
			number = number.substring("sms://".length());
		}
		if ((pos = number.indexOf(":")) > -1) {
			number = number.substring(0, pos);
		}
		
		return number;
	}
	
	private void buildForm() throws Exception {
		this.setCommandListener(this);
		
		addCommand(new Command("Exit", Command.EXIT, 1));
		phoneItemIndex = append(phoneField);
		messageField.setLayout(TextField.LAYOUT_NEWLINE_BEFORE + TextField.LAYOUT_VEXPAND);
		append(messageField);
		
		// mode is set before buildForm runs, so this check sees the caller's value.
		if (mode == 8) {
			append(footerField);
		}
		
		addCommand(backCommand);
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.EXIT) {
			SafeText.exitApp();
		}
		else if (command == sendCommand) {
			if (mode == 0) {
				passwordForm = new PasswordForm(mode, this);
				SafeText.showDisplayable(passwordForm);
			}
			else {
				Vector destinations = new Vector();
				// Each piece returned by Util.split for ';' becomes a separate destination, so
				// several numbers can be entered in one field.
				String[] addresses = Util.split(phoneField.getString(), ';');
				
				for(int i=0; i < addresses.length; i++) {
					destinations.addElement(addresses[i]);
				}
				
				SafeText.postMessage(new AppEvent(7, 
						                          new SmsMessage(3, messageField.getString(), destinations)));
				SafeText.showScreen(11);
			}
		}
		else if (command == backCommand) {
			// Save is offered only when both fields have text and the form did not open a stored
			// message. savingDraft lets the yes and no replies be recognised and makes the password
			// step store instead of send.
			if (messageField.getString().length() > 0 && phoneField.getString().length() > 0 && openedMessage == null) {
				saveDialog = new ConfirmDialog("Save Message", "Save To Drafts?", SafeText.yesCommand, SafeText.noCommand, this);
				SafeText.showDisplayable(saveDialog);
				savingDraft = true;
			}
			else {
				if (messageList != null) {
					messageList.refresh();
					SafeText.showDisplayable(messageList);
				}
				else if (contactPicker != null) {
					SafeText.showDisplayable(contactPicker);
				}
				else {
					SafeText.showScreen(11);
				}
			}
		}
		else if (command == replyCommand) {
			clearMessage();
		}
		else if (command == forwardCommand) {
			clearPhone();
		}
		else if (command == addContactCommand) {
			openContactPicker();
		}
		else if (savingDraft && command == SafeText.yesCommand) {
			// Yes asks for a password; with savingDraft still set, onPasswordEntered stores the
			// message as a draft.
			passwordForm = new PasswordForm(mode, this);
			SafeText.showDisplayable(passwordForm);
			saveDialog = null;
		}
		else if (savingDraft && command == SafeText.noCommand) {
			// Return target order is the same as for Back: list, then picker, then screen 11.
			if (messageList != null) {
				messageList.refresh();
				SafeText.showDisplayable(messageList);
			}
			else if (contactPicker != null) {
				SafeText.showDisplayable(contactPicker);
			}
			else {
				SafeText.showScreen(11);
			}
			saveDialog = null;
		}
	}
	
	private void openContactPicker() {
	    contactPicker = new ContactsForm(this);
	    SafeText.showDisplayable(contactPicker);
	}
	
	/**
	 * Reply keeps the number and clears the text. Clearing openedMessage lets Back offer to save
	 * the new text.
	 */
	private void clearMessage() {
		this.removeCommand(replyCommand);
		this.removeCommand(forwardCommand);
		this.messageField.setString("");
		this.addCommand(sendCommand);
		openedMessage = null;
	}
	
	private void clearPhone() {
		this.removeCommand(forwardCommand);
		this.removeCommand(replyCommand);
		this.phoneField.setString("");
		this.addCommand(sendCommand);
		openedMessage = null;
	}

	/**
	 * Clearing savingDraft here means a later Send in mode 0 is treated as an outbound message
	 * again.
	 */
	public void onPasswordCancel() {
		passwordForm = null;
		savingDraft = false;
		SafeText.showDisplayable(this);
	}

	/**
	 * The mode argument is the PasswordForm's slot; the branch below is chosen by savingDraft
	 * alone. This form is shown again first, then replaced by the picker or screen 11 once the
	 * event is posted.
	 */
	public void onPasswordEntered(int mode, String password) {
		passwordForm = null;
		SafeText.showDisplayable(this);
		
		SmsMessage msg = null;
		Vector destinations = new Vector();
		String[] addresses = Util.split(phoneField.getString(), ';');
		
		for(int i=0; i < addresses.length; i++) {
			destinations.addElement(addresses[i]);
		}
		
		// A draft stores the text encrypted with the password. An outbound message carries the
		// password with it.
		if (savingDraft) {
			msg = new SmsMessage(5, messageField.getString(), destinations);
			msg.setData(SecureStore.encrypt(messageField.getString(), password));
			SafeText.postMessage(new AppEvent(4, msg));
			SafeText.showAlert(null, "Saved to drafts");
		}
		else { // configure for the outbound msg
			msg = new SmsMessage(3, messageField.getString(), destinations);
			msg.setPassword(password);
			SafeText.postMessage(new AppEvent(1, msg));
		}
		
		// Goes back to the picker only while a picker reference is still held, otherwise to screen
		// 11.
		if (contactPicker != null) {
		    SafeText.showDisplayable(contactPicker);
		}
		else {
		    SafeText.showScreen(11);
		}
	}
	
	/**
	 * The picked number replaces whatever was in the phone field. Deleting and re-inserting at
	 * phoneItemIndex keeps the field at the position it was appended at, and dropping the picker
	 * reference stops Back and the post-send step from returning to it.
	 */
	public void onAddressSelected(int useType, PhoneNumber address) {
	    SafeText.showDisplayable(this);
	    contactPicker = null;
	    this.setCommandListener(this);
	    
	    this.delete(phoneItemIndex);
	    this.phoneField.setString(address.getNumber());
	    this.insert(phoneItemIndex, this.phoneField);
	}
	
	/**
	 * Leaves the phone field as it was.
	 */
	public void onCancel() {
	    SafeText.showDisplayable(this);
	    contactPicker = null;
	}
}

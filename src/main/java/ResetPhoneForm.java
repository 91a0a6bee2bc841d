/*
 * Collects a phone number and a password and checks that both are non-empty. It then posts the
 * request as an application event and returns to the screen passed to the constructor. Back
 * returns to that same screen without posting anything.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Sends a reset request to one phone. The password travels with the message and the body is empty.
 */
public class ResetPhoneForm extends Form implements CommandListener {

	TextField phoneField = new TextField("Phone Number", "", 500, TextField.PHONENUMBER);
	TextField passwordField = new TextField("Password", "", 500, TextField.PASSWORD);
	Command sendCommand = new Command("Send", Command.SCREEN, 1);
	Command backCommand = new Command("Back", Command.BACK, 1);
	/**
	 * Screen shown after a successful Send or after Back; the caller supplies it.
	 */
	Displayable returnScreen = null;
	
	public ResetPhoneForm(Displayable returnScreen) {
		super("Reset Remote Phone");
		this.returnScreen = returnScreen;
		
		try {
			buildForm();
		} catch (Exception e) {}
	}
	
	private void buildForm() throws Exception {
		this.setCommandListener(this);
		
		this.append(phoneField);
		this.append(passwordField);
		
		addCommand(new Command("Exit", Command.EXIT, 1));
		addCommand(sendCommand);
		addCommand(backCommand);
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.EXIT) {
			SafeText.exitApp();
		}
		else if (command == sendCommand) {
		    // Either field being empty raises an alert and leaves the form up with nothing posted.
		    if (passwordField.getString().length() == 0 || phoneField.getString().length() == 0) {
		        SafeText.showAlert("Reset Remote Phone", "You must enter a phone number and a password");
		        return;
		    }
			Vector destinations = new Vector();
			// The whole field becomes one destination; unlike MessageForm, it is not split on ';'.
			destinations.addElement(phoneField.getString());
			SmsMessage msg = new SmsMessage(3, "", destinations);
			msg.setStatus(1);
			msg.setPassword(passwordField.getString());
			SafeText.postMessage(new AppEvent(13, msg));
			SafeText.showDisplayable(returnScreen);
		}
		else if (command == backCommand) {
			SafeText.showDisplayable(returnScreen);
		}
	}
}

/*
 * Reuses the contact editor with an extra phone number field inserted at the top, either to send a
 * contact to a number or to save one received from an address. With no address it offers Send,
 * which writes the edited fields back into the given contact and passes it, with the entered
 * number, to the listener's sendContact. With an address it shows that address as a bare number
 * and offers Save, which builds a new contact from the form. The Add Detail button still works
 * through the inherited item listener, since only the screen command handler is overridden.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class SafeContactForm extends ContactForm {

	TextField phoneField = new TextField("Phone Number", "", 500, TextField.PHONENUMBER);
	Command sendCommand = new Command("Send", Command.SCREEN, 1);
	
	public SafeContactForm(String address, Contact2 contact, ContactListener controller) {
		super(contact, controller);
		this.setTitle("SafeContact");
		this.insert(0, phoneField);
		
		// Update is removed in both cases, so the form offers either Send or Save, never the base
		// form's Update.
		if (address == null) {
			removeCommand(saveCommand);
			removeCommand(updateCommand);
			addCommand(sendCommand);
		}
		else {
			phoneField.setString(this.normalizeNumber(address));
			removeCommand(updateCommand);
			addCommand(saveCommand);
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
	
	public void commandAction(Command command, Displayable displayable) {
		if (command == this.exitCommand) {
			SafeText.exitApp();
		}
		else if (command == this.backCommand) {
			if (controller != null) {
				controller.onCancel();
			}
		}
		else if (command == this.sendCommand) {
			if (controller != null && contact != null) {
				Vector phones = new Vector();
				ChoiceGroup group = null;
				TextField field = null;
				
				for(int i=0; i < typeGroups.size(); i++) {
					group = (ChoiceGroup)typeGroups.elementAt(i);
					field = (TextField)valueFields.elementAt(i);
					phones.addElement(new PhoneNumber(group.getSelectedIndex(), field.getString()));
				}
				
				contact.setPhones(phones);
                contact.setFirstName(firstNameField.getString());
                contact.setLastName(lastNameField.getString());
				controller.sendContact(phoneField.getString(), contact);
			}
		}
		else if (command == this.saveCommand) {
			// Unlike the base form's Save, this one runs only when a contact was passed in.
			if (controller != null && contact != null) {
				Vector phones = new Vector();
				ChoiceGroup group = null;
				TextField field = null;
				
				for(int i=0; i < typeGroups.size(); i++) {
					group = (ChoiceGroup)typeGroups.elementAt(i);
					field = (TextField)valueFields.elementAt(i);
					phones.addElement(new PhoneNumber(group.getSelectedIndex(), field.getString()));
				}
				
				controller.onContactAction(1, 
						                   new Contact2(true,
						                                 firstNameField.getString(),
						                                 lastNameField.getString(),
						                                 phones));
			}
		}
	}
}

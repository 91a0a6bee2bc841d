/*
 * Edits a contact's first name, last name and a growing list of phone details, each detail being a
 * type popup plus a number field. With no contact it starts with one empty detail and offers Save.
 * With a contact it loads that contact's phones and offers Update. Save and Update both read the
 * parallel vectors back into PhoneNumber objects and hand the result to the listener, with action
 * code 1 for a new contact and 2 for the edited one. The Add Detail button stays last on the form
 * because it is removed and re-appended after each new detail.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ContactForm extends Form implements CommandListener, ItemCommandListener {

	Contact2 contact = null;
	TextField firstNameField = new TextField("First Name",  "", 50, TextField.ANY);
	TextField lastNameField = new TextField("Last Name",  "", 50, TextField.ANY);
	/**
	 * Parallel to typeGroups: entry i of each belongs to the same detail, and the save loops read
	 * both by the same index.
	 */
	Vector valueFields = new Vector();
	Vector typeGroups = new Vector();
	StringItem addDetailItem = new StringItem("", "Add Detail", StringItem.BUTTON);
    Command addDetailCommand = new Command("", Command.ITEM, 1);
	/**
	 * Form index of the Add Detail button, as returned by append; kept so the button can be
	 * deleted and appended again.
	 */
	int detailItemIndex = 0;
	Command exitCommand = new Command("Exit", Command.EXIT, 1);
	Command backCommand = new Command("Back", Command.BACK, 1);
	Command saveCommand = new Command("Save", Command.ITEM, 1);
	Command updateCommand = new Command("Update", Command.ITEM, 2);
	

	ContactListener controller = null;
	
	
	public ContactForm(Contact2 contact, ContactListener controller) {
		super("Contact");
		this.contact = contact;
		this.controller = controller;
		try {
			buildForm();
		} catch (Exception e) {}
	}
	
	
	private void addEmptyDetail() {
		addDetail(null, -1);
	}
	
	/**
	 * The popup indices 0 to 3 double as the phone type values, so typeIndex must lie in that
	 * range when value is non-null. With a null value the popup keeps its default selection.
	 */
	private void addDetail(String value, int typeIndex) {
		TextField field = new TextField("",  "", 50, TextField.PHONENUMBER);
		ChoiceGroup group = new ChoiceGroup("", ChoiceGroup.POPUP);
		group.append("Home", null);
		group.append("Work", null);
		group.append("Home Mobile", null);
		group.append("Work Mobile", null);
		if (value != null) {
			field.setString(value);
			group.setSelectedIndex(typeIndex, true);
		}
		valueFields.addElement(field);
		typeGroups.addElement(group);
		this.append(group);
		this.append(field);
	}
	
	
	private void buildForm() throws Exception {
		this.setCommandListener(this);
		this.addCommand(exitCommand);
		this.addCommand(backCommand);
		
		if (this.contact != null) {
			firstNameField.setString(contact.getFirstName());
			lastNameField.setString(contact.getLastName());
			this.addCommand(updateCommand);
		}
		else {
			this.addCommand(saveCommand);
		}

		append(firstNameField);
		append(lastNameField);

		if (this.contact == null) {
			addEmptyDetail();
		}
		else {
			Enumeration enumer = contact.getPhones().elements();
			PhoneNumber phone = null;

			while (enumer.hasMoreElements()) {
				phone = (PhoneNumber)enumer.nextElement();
				addDetail(phone.getNumber(), phone.getType());
			}
		}

		addDetailItem.setItemCommandListener(this);
		addDetailItem.setDefaultCommand(addDetailCommand);
		addDetailItem.setLayout(Item.LAYOUT_CENTER);
		detailItemIndex = append(addDetailItem);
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
		else if (command == this.saveCommand) {
			if (controller != null && contact == null) {
				Vector phones = new Vector();
				ChoiceGroup group = null;
				TextField field = null;
				
				// Builds one PhoneNumber per detail from the selected popup index and the field
				// text; details with an empty number are still included.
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
		else if (command == this.updateCommand) {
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
				controller.onContactAction(2, 
						                   contact);
			}
		}
	}

	public void commandAction(Command command, Item item) {
		if (command == addDetailCommand) {
			addEmptyDetail();
			// Example: the names sit at 0 and 1, one detail at 2 and 3, and the button at 4. The
			// new detail lands at 5 and 6, deleting 4 shifts it to 4 and 5, and re-appending puts
			// the button at 6.
			delete(detailItemIndex);
			detailItemIndex = append(addDetailItem);
		}
	}

}

/*
 * Asks for a password, or for a new password entered twice, and reports the result to a
 * PasswordListener together with the slot number it was built with. The form does not navigate by
 * itself on Ok or Cancel; the listener decides what to show next, while failed checks only raise
 * an alert and leave the form up.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class PasswordForm extends Form implements CommandListener {

	TextField passwordField = new TextField("Password", "", 50, TextField.PASSWORD);
	TextField confirmField = new TextField("Re-Enter Password",  "", 50,  TextField.PASSWORD);
	Command okCommand = new Command("Ok", Command.SCREEN, 1);
	Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	PasswordListener listener = null;
	int slot = 0;
	/**
	 * When true, a confirmation field is added and Ok also requires both entries to match.
	 */
	boolean isNewPassword = false;
	
	public PasswordForm(int slot, PasswordListener listener) {
		super("Please Enter Password");
		this.slot = slot;
		this.listener = listener;
		
		try {
			buildForm();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public PasswordForm(boolean isNewPassword, int slot, PasswordListener listener) {
        super(isNewPassword ? "Please Enter New Password" : "Please Enter Password");
        this.slot = slot;
        this.listener = listener;
        this.isNewPassword = isNewPassword;
        
        try {
            buildForm();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
	
	private void buildForm() throws Exception {
		this.setCommandListener(this);
		
		this.append(this.passwordField);
		
		if (isNewPassword) {
		  this.append(this.confirmField);
		}
		
		this.addCommand(new Command("Exit", Command.EXIT, 1));
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		

	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.EXIT) {
			SafeText.exitApp();
		}
		else if (command == this.okCommand) {
			// Example for a new password: "abc" with an empty confirmation falls to the last
			// branch and gets the "must enter" alert, while "abc" and "abd" get the mismatch
			// alert.
			if (!isNewPassword && passwordField.getString().length() > 0) {
				// The slot goes back exactly as it was given to the constructor.
				listener.onPasswordEntered(slot, passwordField.getString());
			}
			else if (isNewPassword && passwordField.getString().length() > 0  && confirmField.getString().length() > 0) {
			    if (passwordField.getString().equals(confirmField.getString()) == false) {
			        SafeText.showAlert("Password Entry", "Password does not match"); 
			    }
			    else {
			        listener.onPasswordEntered(slot, passwordField.getString());
			    }
			}
			else {
				SafeText.showAlert("Password Entry", "You must enter a password");
			}
		}
		else if (command == this.cancelCommand) {
			listener.onPasswordCancel();
		}
	}

}

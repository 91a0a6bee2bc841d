/*
 * Settings screen with a two-choice toggle for adding a download URL, stored as the lowest bit
 * (mask 1) of SafeText's SMS mode, plus commands to reset, reset remotely and change the password.
 * Save posts event type 6, which onEvent answers with applyUrlChoice; that flips the bit only when
 * the choice changed, then leaves the screen. Reset and password change go through a PasswordForm
 * whose mode, 0 or 1, picks the branch in onPasswordEntered.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SettingsForm extends Form implements CommandListener,
        PasswordListener, EventListener {

    ChoiceGroup urlChoice = new ChoiceGroup("Add Dowload URL",
    Choice.EXCLUSIVE);
    Command backCommand = new Command("Back", Command.BACK, 1);
    Command saveCommand = new Command("Save Settings", Command.OK, 1);
    Command resetCommand = new Command("Reset Application", Command.ITEM, 1);
    Command resetRemoteCommand = new Command("Reset Remote Application",
            Command.ITEM, 2);
    Command changePasswordCommand = new Command("Change Password",
            Command.ITEM, 3);
    private final int modeNone = 0;
    /**
     * modeAdd is the bit mask for the URL flag inside the SMS mode value.
     */
    private final int modeAdd = 1;
    int noUrlIndex = 0;
    int addUrlIndex = 0;
    int savedIndex = 0;

    PasswordForm passwordDialog = null;
    /**
     * Whether the flag was set when the form was built; applyUrlChoice compares the current choice
     * with it to detect a change.
     */
    boolean addUrlSelected = false;

    public SettingsForm() {
        super("Settings");
        SafeText.addListener(this);

        try {
            buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildUi() throws Exception {
        setCommandListener(this);
        append(urlChoice);

            noUrlIndex = urlChoice.append("No URL", null);
            addUrlIndex = urlChoice.append("Add URL", null);
            // Masking tests only the lowest bit: a mode of 3 selects Add URL, a mode of 2 selects
            // No URL.
            if ((SafeText.getSmsMode() & modeAdd) == modeAdd) {
               addUrlSelected = true;
               urlChoice.setSelectedIndex(addUrlIndex, true);
            }
            else {
               urlChoice.setSelectedIndex(noUrlIndex, true);
            }
        addCommand(resetCommand);
        addCommand(resetRemoteCommand);
        addCommand(saveCommand);
        addCommand(changePasswordCommand);
        addCommand(backCommand);
        addCommand(new Command("Exit", Command.EXIT, 1));
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.EXIT) {
            SafeText.removeListener(this);
            SafeText.exitApp();
        } else if ( c.getCommandType() == Command.BACK) {
           SafeText.removeListener(this);
           SafeText.showScreen(11);
        }
        else if (c.getCommandType() == Command.OK) {
           SafeText.postMessage(new AppEvent(6, null));
        }
        else if (c == resetCommand) {
            passwordDialog = new PasswordForm(0, this);
            SafeText.showDisplayable(passwordDialog);
        } else if (c == resetRemoteCommand) {
            SafeText.showDisplayable(new ResetPhoneForm(this));
        } else if (c == changePasswordCommand) {
            passwordDialog = new PasswordForm(1, this);
            SafeText.showDisplayable(passwordDialog);
        }
    }

    /**
     * XOR with modeAdd flips only the lowest bit and keeps the rest. Example: mode 2 with the flag
     * off and Add URL chosen gives 2 ^ 1 = 3; mode 3 with No URL chosen gives 3 ^ 1 = 2; an
     * unchanged choice leaves the mode alone.
     */
    private void applyUrlChoice() {

        if( urlChoice.getSelectedIndex() == addUrlIndex) {
           if ((addUrlSelected == false) ) { // URL newly selected: toggle the flag
              int temp = SafeText.getSmsMode() ^ modeAdd;
              SafeText.setSmsMode(temp);
           }
        }
        // URL deselected: toggle the flag back
        else if (  addUrlSelected == true ) {
           int temp = SafeText.getSmsMode() ^ modeAdd;
           SafeText.setSmsMode(temp);
         }

        // The screen then leaves and unregisters, so a later type 6 event no longer reaches it.
        SafeText.showScreen(11);
        SafeText.removeListener(this);
    }

    public void onPasswordCancel() {
        passwordDialog = null;
        SafeText.showDisplayable(this);
    }

    public void onPasswordEntered(int mode, String pwd) {
        // Mode 1 takes the typed value as the new password and hands it to rekeySafeContacts
        // before setPassword.
        if (mode == 1) {
            SafeText.rekeySafeContacts(pwd);
            SafeText.setPassword(pwd);
            SafeText.showAlert("Password Changed", "SafeTxT password changed",
                    this);
        } else {
            // Any other mode, here the reset dialog opened with mode 0, resets only after
            // checkPassword accepts; the listener is removed before resetStore so this form no
            // longer handles events.
            if (SafeText.checkPassword(pwd)) {
                passwordDialog = null;
                SafeText.removeListener(this);
                SafeText.showDisplayable(this);
                SafeText.resetStore();
                SafeText.showMainScreen();
            } else {
                SafeText.showAlert("Incorrect Password",
                        "Please Try Again");
            }
        }
    }

    public void onEvent(AppEvent e) {
        if (e.getType() == 6) {
            applyUrlChoice();
        }
    }
}

/*
 * Text box for a note of at most 50 characters, saved only after a password prompt whose password
 * encrypts the text. A new note becomes a type 6 message posted as event type 4; an edited note is
 * re-encrypted and posted as event type 9. In both cases event type 5 follows and the parent list
 * is shown again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NoteEditorForm extends TextBox implements CommandListener,
        PasswordListener {
    /**
     * Passed as the dialog mode and compared in onPasswordEntered to choose between editing and
     * creating.
     */
    final private int modeEdit = 0;
    final private int modeNew = 1;

    private MessageListForm parent = null;
    private SmsMessage note = null;
    private PasswordForm passwordDialog = null;
    private Command saveCommand = new Command("Save", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * A separate Save command: whichever of the two constructors added it decides the dialog mode.
     */
    private Command saveExistingCommand = new Command("Save", Command.OK, 1);

    public NoteEditorForm(MessageListForm parent) {
        super("New Note", "", 50, TextField.ANY);

        this.parent = parent;
        this.addCommand(saveCommand);
        try {
            buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public NoteEditorForm(SmsMessage privateNote, MessageListForm parent) {
        super("Note", "", 50, TextField.ANY);

        this.parent = parent;
        this.note = privateNote;
        // The decrypted text is trimmed before display.
        this.setString(privateNote.getText().trim());
        addCommand(saveExistingCommand);
        try {
            buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildUi() throws Exception {
        this.setCommandListener(this);
        addCommand(new Command("Exit", Command.EXIT, 1));
        addCommand(backCommand);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            passwordDialog = new PasswordForm(modeNew, this);
            SafeText.showDisplayable(passwordDialog);
        } else if (c == backCommand) {
            // Back refreshes the parent directly before showing it, with no event posted.
            parent.refresh();
            SafeText.showDisplayable(parent);
        } else if (c.getCommandType() == Command.EXIT) {
            SafeText.exitApp();
        } else if (c == saveExistingCommand) {
            passwordDialog = new PasswordForm(modeEdit,
                    this);
            SafeText.showDisplayable(passwordDialog);
        }
    }

    public void onPasswordCancel() {
        passwordDialog = null;
        SafeText.showDisplayable(this);
    }

    public void onPasswordEntered(int mode, String pwd) {
        passwordDialog = null;
        if (mode == modeEdit) {
            // The edited text is set first so the stored text and the data encrypted from getText
            // match.
            note.setText(this.getString());
            note.setData(SecureStore.encrypt(note.getText(), pwd));
            SafeText.postMessage(new AppEvent(9, note));
        } else {
            // Type 6 is the type the Notes folder of MessageListForm lists.
            note = new SmsMessage(6, this.getString(),
                    new Vector());
            note.setData(SecureStore.encrypt(note.getText(), pwd));
            SafeText.postMessage(new AppEvent(4, note));
        }
        SafeText.postMessage(new AppEvent(5, null));
        SafeText.showDisplayable(parent);
    }
}

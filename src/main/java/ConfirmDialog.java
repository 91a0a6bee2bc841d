/*
 * Builds a form that shows one centred message with up to two commands, each added only when
 * non-null. The supplied listener receives both commands, so callers tell the replies apart by
 * identity.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class ConfirmDialog extends Form {

	StringItem messageItem = new StringItem("", "");
	
	public ConfirmDialog(String title, String message, Command positiveBtn, Command negativeBtn, CommandListener listener) {
		super(title);
		
		messageItem.setText(message);
		messageItem.setLayout(Item.LAYOUT_VCENTER + Item.LAYOUT_CENTER);
		append(messageItem);
		
		if (positiveBtn != null) {
		    addCommand(positiveBtn);
		}
		
		if (negativeBtn != null) {
		    addCommand(negativeBtn);
		}
		
		this.setCommandListener(listener);
	}
}

/*
 * Lets the user pick one of a contact's phone numbers, each shown as label and number on two
 * lines. The chosen PhoneNumber goes to the callback with the mode given at construction, which
 * this list only passes through; Cancel calls the callback's onCancel and Exit quits.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class RecipientList extends List implements CommandListener {
   
   Contact2 contact = null;
   AddressListener callback = null;
   /**
    * Same order as the rows, so getSelectedIndex picks the matching PhoneNumber.
    */
   Vector addresses = new Vector();
   /**
    * Not interpreted here; callers such as ContactsForm use it to tell what the pick is for.
    */
   int mode = 0;
   public RecipientList( int mode, Contact2 c, AddressListener callback, String title) {
      super(title, List.IMPLICIT);
      this.contact = c;
      this.callback = callback;
      this.mode = mode;
      
      try {
         buildItems();
      }
      catch( Exception e) {
         e.printStackTrace();
      }
   }
   
   private void buildItems() throws Exception {
      
      
      setCommandListener(this);
      this.setFitPolicy(List.TEXT_WRAP_ON);
      
      
      Enumeration addrEnum = contact.getPhones().elements();
      PhoneNumber pn = null;
      while( addrEnum.hasMoreElements()) {
         pn = (PhoneNumber) addrEnum.nextElement();
         append(pn.getLabel()+"\n"+pn.getNumber(), null);
         addresses.addElement(pn);
      }
      
      addCommand(new Command("Ok", Command.OK, 1));
      addCommand(new Command("Cancel", Command.CANCEL, 1));
      addCommand(new Command("Exit", Command.EXIT, 1));
   }
  
  public void commandAction(Command c, Displayable d) {
     if (c.getCommandType() == Command.EXIT) {
        SafeText.exitApp();
     } else if ( c == List.SELECT_COMMAND || c.getCommandType() == Command.OK) {
        PhoneNumber pn = ((PhoneNumber) addresses.elementAt(this.getSelectedIndex()));
        callback.onAddressSelected(mode, pn);
     } else if (c.getCommandType() == Command.CANCEL) {
        callback.onCancel();
     }
  } 
}

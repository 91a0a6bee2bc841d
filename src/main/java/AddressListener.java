/**
 * Callback for a chosen phone number, with a caller-defined mode, or a cancellation.
 */
public interface AddressListener {
   public void onAddressSelected( int mode, PhoneNumber pn);
   public void onCancel();
}

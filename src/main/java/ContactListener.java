/**
 * Callback from contact screens: an action on a contact, a send request, or a cancellation.
 */
public interface ContactListener {
    public void onContactAction(int action, Contact2 n);
    public void sendContact(String number, Contact2 contact);
    public void onCancel(); 
}

public interface ContactListener {
    public void onContactAction(int action, Contact2 n);
    public void beginNewContact(String n, Contact2 ct);
    public void onCancel(); 
}

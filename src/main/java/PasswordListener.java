/**
 * Callbacks report either an entered password with an int mode, or cancellation.
 */
public interface PasswordListener {
   public void onPasswordEntered(int mode, String pwd);
   public void onPasswordCancel();
}

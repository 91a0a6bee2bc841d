/**
 * Lets the screen on display receive messages that the store passes on.
 */
public interface Callback {
    public void onMessage(SmsMessage message);
}

/**
 * Holds an integer event type and an untyped payload, both fixed at construction and handed to
 * SafeText.postMessage.
 */
public class AppEvent {
    private int type;
    private Object payload;

    public AppEvent(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public int getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }

}

/**
 * Single callback contract: implementers handle each AppEvent delivered through onEvent.
 */
public interface EventListener {
    public void onEvent(AppEvent event); 

}

/**
 * Starts its own thread in the constructor. It takes events from safeText.messageQueue until one
 * of type 2 arrives.
 */
class EventDispatcher implements Runnable {
    private final SafeText safeText;

    EventDispatcher(SafeText safeText) {
        this.safeText = safeText;

        // Thread to wait and trigger the events
        new Thread(this).start();
    }

    public void run() {
        while(true) {
           // Take next message off the queue
           AppEvent event = (AppEvent)safeText.messageQueue.take();

           // A type 2 event stops the thread and is not passed to any listener.
           if(event.getType() == 2) {
               // exit signal
               break;
           }
           
           // Dispatch the event to every listener in order
           for(int i = 0; i < safeText.listeners.size(); i++) {
                ((EventListener)safeText.listeners.elementAt(i)).onEvent(event);
           }
        }
    }
}

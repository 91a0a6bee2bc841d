/*
 * Blocking first-in first-out handoff: put appends and wakes one waiter, take waits while empty,
 * then returns the oldest item.
 */
import java.util.Vector;

/**
 * A very simple single consumer implementation of a queue
 */
public class MessageQueue {
   Vector items = null;
   
   public MessageQueue() {
      items = new Vector();
   }
   
   public synchronized void put( Object o) {
      items.addElement(o);
      notify();
   }
   
   public synchronized Object take() {
      
      try {
         while( items.isEmpty()) {
            wait();
         }
         return items.firstElement();
      }
      catch( Exception e) {
         
      }
      finally {
         // Runs after the return value is read, removing that head under the same lock.
         items.removeElementAt(0);
      }
      return null;      
   }
}

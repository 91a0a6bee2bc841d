/*
 * Checks that Exit on the inbox stops the SMS receiver and the event dispatcher threads and closes
 * the record store.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

/** Exit closes SafeTxT cleanly. */
public class ExitTest {
    /**
     * True while any live thread has a run frame in a class with exactly this name.
     */
    private static boolean running(String method) {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().equals("run") && frame.getClassName().equals(method)));
    }

    @Test
    public void exitClosesTheStoreAndStopsTheReceiverAndTheDispatcher() throws Exception {
        Phone.startSignedIn("");
        Phone.open(2);
        assertTrue(running("SmsReceiver") && running("EventDispatcher"));
        Phone.press(Phone.await(MessageListForm.class), "Exit");
        Phone.await(() -> !running("SmsReceiver") && !running("EventDispatcher"));
        try {
            // A call on a closed store throws RecordStoreNotOpenException. Reaching fail means the
            // store is still open.
            SecureStore.store.getNumRecords();
            fail("store still open");
        } catch (RecordStoreNotOpenException e) {
        }
    }
}

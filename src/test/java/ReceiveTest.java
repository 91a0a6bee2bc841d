/*
 * Drives one signed-in phone through the receive path while its Inbox is open and empty. Six
 * payloads of different forms arrive from the phone's own number. The test expects exactly three
 * of them to be stored in folder 1, each holding the same encrypted bytes and the sender's sms
 * address. It then opens the newest one with its password.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The receive path: text, binary, framed (local command or SafeContact), too short and foreign payloads. */
public class ReceiveTest {
    /**
     * Builds a payload with a four-byte header whose last byte carries the status, and leaves
     * bytes 0 to 2 at zero. For status 2 and five data bytes, the result is 9 bytes: 0, 0, 0, 2,
     * then the data.
     */
    private static byte[] framed(int status, byte[] data) {
        byte[] payload = new byte[data.length + 4];
        payload[3] = (byte) status;
        System.arraycopy(data, 0, payload, 4, data.length);
        return payload;
    }

    @Test
    public void eachPayloadKindIsStoredOrDroppedAsItsFormSays() throws Exception {
        Phone.startSignedIn("");
        Phone.open(2);
        MessageListForm inbox = Phone.await(MessageListForm.class);
        Phone.select(inbox, 0); // "No messages" opens nothing
        assertNull(inbox.passwordDialog);
        byte[] encrypted = SecureStore.encrypt("hello", "pw");
        Phone.arrive("hello");
        Phone.arrive(new byte[] {1, 2, 3});
        Phone.arrive(framed(1, encrypted));
        Phone.arrive(encrypted);
        // The 2 ms pauses give the stored messages distinct timestamps, so the sort below puts
        // them back in arrival order and the statuses can be checked by position.
        Thread.sleep(2);
        Phone.arrive(framed(2, encrypted));
        Thread.sleep(2);
        Phone.arrive(Codec.encode(encrypted) + SecureStore.readSuffix);
        Phone.await(() -> Phone.messages(1).size() == 3);
        List<SmsMessage> received = Phone.messages(1);
        received.sort((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));
        for (SmsMessage message : received) {
            assertArrayEquals(encrypted, message.getData());
            assertEquals("sms://" + Phone.NUMBER, message.getAddress());
        }
        assertEquals(Arrays.asList(0, 2, 0), Arrays.asList(received.get(0).getStatus(),
                received.get(1).getStatus(), received.get(2).getStatus()));

        // The Inbox, open and empty when they came, lists them alone, newest first, and opens them.
        Phone.await(() -> inbox.size() == 3 && Phone.current() == inbox);
        // Index 0 is the newest message, because the Inbox lists newest first.
        inbox.setSelectedIndex(0, true);
        Phone.press(inbox, "Open");
        Phone.enter("pw");
        assertEquals("hello", Phone.await(MessageForm.class).messageField.getString());
    }
}

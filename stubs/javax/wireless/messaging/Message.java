/*
 * Stand-in for the phone's SMS API (WMA, JSR 120), which MicroEmulator lacks: the members SafeTxT
 * calls. The network behind it is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.util.Date;

public interface Message {
    String getAddress();

    void setAddress(String address);

    Date getTimestamp();
}

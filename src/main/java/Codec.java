import org.bouncycastle.util.encoders.Base64;

/**
 * Text form of the encrypted bytes of a message sent as a text SMS.
 */
public class Codec {
    public static String encode(byte[] data) {
        return Base64.toBase64String(data);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text);
    }
}

import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Rijndael with a 256-bit key, taken from the start of the key array, one block per call.
 */
public class RijndaelCipher {
    private final RijndaelEngine encryptor;
    private final RijndaelEngine decryptor;

    public RijndaelCipher(byte[] key, int blockSize) {
        KeyParameter keyParameter = new KeyParameter(key, 0, 32);
        encryptor = new RijndaelEngine(blockSize * 8);
        encryptor.init(true, keyParameter);
        decryptor = new RijndaelEngine(blockSize * 8);
        decryptor.init(false, keyParameter);
    }

    public void encryptBlock(byte[] in, byte[] out) {
        encryptor.processBlock(in, 0, out, 0);
    }

    public void decryptBlock(byte[] in, byte[] out) {
        decryptor.processBlock(in, 0, out, 0);
    }
}

/**
 * Calculates the SHA-1 digest of a byte array.
 */

public final class Sha1 {
    /**
     * Chaining value of five 32-bit words, carried from one 64-byte block to the next and turned
     * into the digest by finish. Every field is static, so all calls to hash share them.
     */
    private static int[] state = new int[5];
    /**
     * Counts bits, since updateByte adds 8 per byte. finish reads it before padding, which gives
     * the message length in bits.
     */
    private static long byteCount = 0;
    /**
     * reset allocates a fresh array, so an array returned by an earlier hash call is not
     * overwritten by the next one.
     */
    public static byte[] digestBytes = new byte[20];
    public static boolean finished = false;
    /**
     * Sixteen-word block buffer. updateByte fills it with message bytes, and from round 16 on
     * expandSchedule overwrites it in place as a ring of schedule words.
     */
    private static int[] words = new int[16];
    private static int wordIndex;
    private static int[] workState = new int[5];

    private static void reset() {
        // Initial hash values defined by SHA-1. reset must run before any bytes are fed in, and
        // hash calls it first.
        state[0] = 0x67452301;
        state[1] = 0xEFCDAB89;
        state[2] = 0x98BADCFE;
        state[3] = 0x10325476;
        state[4] = 0xC3D2E1F0;
        byteCount = 0;
        digestBytes = new byte[20];
        words = new int[16];
        finished = false;
        wordIndex = 0;
    }

    public static byte[] hash(byte[] toHash) {
        reset();
        update(toHash);
        finish();

        return digestBytes;
    }

    private static synchronized void updateRange(byte[] input, int begin,
            int length) {
        for(int counter = 0; counter < length; counter++) {
            updateByte(input[counter + begin]);
        }
    }

    private static synchronized void update(byte[] input) {
        updateRange(input, 0, input.length);
    }

    private static final int rotateLeft(int value, int bits) {
        return (value << bits) | (value >>> (32 - bits));
    }

    /**
     * Reverses the byte order of words[index] in place, turning updateByte's low-byte-first
     * packing into a big-endian word: 0x44332211 becomes 0x11223344. Only the first 16 rounds call
     * it, so each word is swapped once per block.
     */
    private static final int byteSwapWord(int index) {
        words[index] = ((rotateLeft(words[index], 24)) & (~0x00ff00ff)) |
            ((rotateLeft(words[index], 8)) & 0x00ff00ff);

        return words[index];
    }

    private static final int expandSchedule(int op) {
        // Computes W[t] = rotl1(W[t-3] ^ W[t-8] ^ W[t-14] ^ W[t-16]) in the 16-word ring. Offsets
        // 13, 8 and 2 modulo 16 are t-3, t-8 and t-14, and op & 0xf is t-16, which is overwritten.
        words[op & 0xf] = rotateLeft(words[(op + 13) & 0xf] ^
            words[(op + 8) & 0xf] ^ words[(op + 2) & 0xf] ^ words[op & 0xf], 1);

        return words[op & 0xf];
    }

    private static final void roundIfA(int[] box, int a, int b, int c, int d,
            int e, int ops) {
        // ((c ^ d) & b) ^ d is the SHA-1 choose function: it takes bits of c where b is set and
        // bits of d elsewhere. Rounds 0 to 15 use the message words directly.
        box[e] += (((box[c] ^ box[d]) & box[b]) ^ box[d]) + byteSwapWord(ops) +
            0x5a827999 + rotateLeft(box[a], 5);
        box[b] = rotateLeft(box[b], 30);
    }

    private static final void roundIfB(int[] box, int a, int b, int c, int d,
            int e, int ops) {
        // Uses the same function as roundIfA for rounds 16 to 19, but with schedule words from
        // expandSchedule. By round 16 all 16 words have already been byte-swapped.
        box[e] += (((box[c] ^ box[d]) & box[b]) ^ box[d]) +
            expandSchedule(ops) + 0x5a827999 + rotateLeft(box[a], 5);
        box[b] = rotateLeft(box[b], 30);
    }

    private static final void roundParity(int[] box, int a, int b, int c, int d,
            int e, int ops) {
        box[e] += (box[b] ^ box[c] ^ box[d]) + expandSchedule(ops) +
            0x6ed9eba1 + rotateLeft(box[a], 5);
        box[b] = rotateLeft(box[b], 30);
    }

    private static final void roundMajority(int[] box, int a, int b, int c,
            int d, int e, int ops) {
        // ((b | c) & d) | (b & c) sets each bit that is set in at least two of b, c and d, the
        // majority function.
        box[e] += (((box[b] | box[c]) & box[d]) | (box[b] & box[c])) +
            expandSchedule(ops) + 0x8f1bbcdc + rotateLeft(box[a], 5);
        box[b] = rotateLeft(box[b], 30);
    }

    private static final void roundParityFinal(int[] box, int a, int b, int c,
            int d, int e, int ops) {     
        box[e] += (box[b] ^ box[c] ^ box[d]) + expandSchedule(ops) + 0xca62c1d6 +
            rotateLeft(box[a], 5);
        box[b] = rotateLeft(box[b], 30);
    }

    private static void transformBlock() {
        workState[0] = state[0];
        workState[1] = state[1];
        workState[2] = state[2];
        workState[3] = state[3];
        workState[4] = state[4];

        // The index arguments rotate instead of the five values being shifted after each round.
        // The slot updated as e becomes a in the next call, and the pattern repeats every five
        // rounds.
        roundIfA(workState, 0, 1, 2, 3, 4, 0);
        roundIfA(workState, 4, 0, 1, 2, 3, 1);
        roundIfA(workState, 3, 4, 0, 1, 2, 2);
        roundIfA(workState, 2, 3, 4, 0, 1, 3);
        roundIfA(workState, 1, 2, 3, 4, 0, 4);
        roundIfA(workState, 0, 1, 2, 3, 4, 5);
        roundIfA(workState, 4, 0, 1, 2, 3, 6);
        roundIfA(workState, 3, 4, 0, 1, 2, 7);
        roundIfA(workState, 2, 3, 4, 0, 1, 8);
        roundIfA(workState, 1, 2, 3, 4, 0, 9);
        roundIfA(workState, 0, 1, 2, 3, 4, 10);
        roundIfA(workState, 4, 0, 1, 2, 3, 11);
        roundIfA(workState, 3, 4, 0, 1, 2, 12);
        roundIfA(workState, 2, 3, 4, 0, 1, 13);
        roundIfA(workState, 1, 2, 3, 4, 0, 14);
        roundIfA(workState, 0, 1, 2, 3, 4, 15);
        roundIfB(workState, 4, 0, 1, 2, 3, 16);
        roundIfB(workState, 3, 4, 0, 1, 2, 17);
        roundIfB(workState, 2, 3, 4, 0, 1, 18);
        roundIfB(workState, 1, 2, 3, 4, 0, 19);
        roundParity(workState, 0, 1, 2, 3, 4, 20);
        roundParity(workState, 4, 0, 1, 2, 3, 21);
        roundParity(workState, 3, 4, 0, 1, 2, 22);
        roundParity(workState, 2, 3, 4, 0, 1, 23);
        roundParity(workState, 1, 2, 3, 4, 0, 24);
        roundParity(workState, 0, 1, 2, 3, 4, 25);
        roundParity(workState, 4, 0, 1, 2, 3, 26);
        roundParity(workState, 3, 4, 0, 1, 2, 27);
        roundParity(workState, 2, 3, 4, 0, 1, 28);
        roundParity(workState, 1, 2, 3, 4, 0, 29);
        roundParity(workState, 0, 1, 2, 3, 4, 30);
        roundParity(workState, 4, 0, 1, 2, 3, 31);
        roundParity(workState, 3, 4, 0, 1, 2, 32);
        roundParity(workState, 2, 3, 4, 0, 1, 33);
        roundParity(workState, 1, 2, 3, 4, 0, 34);
        roundParity(workState, 0, 1, 2, 3, 4, 35);
        roundParity(workState, 4, 0, 1, 2, 3, 36);
        roundParity(workState, 3, 4, 0, 1, 2, 37);
        roundParity(workState, 2, 3, 4, 0, 1, 38);
        roundParity(workState, 1, 2, 3, 4, 0, 39);
        roundMajority(workState, 0, 1, 2, 3, 4, 40);
        roundMajority(workState, 4, 0, 1, 2, 3, 41);
        roundMajority(workState, 3, 4, 0, 1, 2, 42);
        roundMajority(workState, 2, 3, 4, 0, 1, 43);
        roundMajority(workState, 1, 2, 3, 4, 0, 44);
        roundMajority(workState, 0, 1, 2, 3, 4, 45);
        roundMajority(workState, 4, 0, 1, 2, 3, 46);
        roundMajority(workState, 3, 4, 0, 1, 2, 47);
        roundMajority(workState, 2, 3, 4, 0, 1, 48);
        roundMajority(workState, 1, 2, 3, 4, 0, 49);
        roundMajority(workState, 0, 1, 2, 3, 4, 50);
        roundMajority(workState, 4, 0, 1, 2, 3, 51);
        roundMajority(workState, 3, 4, 0, 1, 2, 52);
        roundMajority(workState, 2, 3, 4, 0, 1, 53);
        roundMajority(workState, 1, 2, 3, 4, 0, 54);
        roundMajority(workState, 0, 1, 2, 3, 4, 55);
        roundMajority(workState, 4, 0, 1, 2, 3, 56);
        roundMajority(workState, 3, 4, 0, 1, 2, 57);
        roundMajority(workState, 2, 3, 4, 0, 1, 58);
        roundMajority(workState, 1, 2, 3, 4, 0, 59);
        roundParityFinal(workState, 0, 1, 2, 3, 4, 60);
        roundParityFinal(workState, 4, 0, 1, 2, 3, 61);
        roundParityFinal(workState, 3, 4, 0, 1, 2, 62);
        roundParityFinal(workState, 2, 3, 4, 0, 1, 63);
        roundParityFinal(workState, 1, 2, 3, 4, 0, 64);
        roundParityFinal(workState, 0, 1, 2, 3, 4, 65);
        roundParityFinal(workState, 4, 0, 1, 2, 3, 66);
        roundParityFinal(workState, 3, 4, 0, 1, 2, 67);
        roundParityFinal(workState, 2, 3, 4, 0, 1, 68);
        roundParityFinal(workState, 1, 2, 3, 4, 0, 69);
        roundParityFinal(workState, 0, 1, 2, 3, 4, 70);
        roundParityFinal(workState, 4, 0, 1, 2, 3, 71);
        roundParityFinal(workState, 3, 4, 0, 1, 2, 72);
        roundParityFinal(workState, 2, 3, 4, 0, 1, 73);
        roundParityFinal(workState, 1, 2, 3, 4, 0, 74);
        roundParityFinal(workState, 0, 1, 2, 3, 4, 75);
        roundParityFinal(workState, 4, 0, 1, 2, 3, 76);
        roundParityFinal(workState, 3, 4, 0, 1, 2, 77);
        roundParityFinal(workState, 2, 3, 4, 0, 1, 78);
        roundParityFinal(workState, 1, 2, 3, 4, 0, 79);

        state[0] += workState[0];
        state[1] += workState[1];
        state[2] += workState[2];
        state[3] += workState[3];
        state[4] += workState[4];        
    }

    private static synchronized void updateByte(byte input) {
        // Byte k of a word lands in bits 8k to 8k+7, so wordIndex 5 goes to words[1] with shift 8.
        // Clearing first is needed because words still holds schedule values from the previous
        // block.
        int shift = 8 * (wordIndex & 3);
        byteCount += 8;
        words[wordIndex >> 2] &= ~(0xff << shift);
        words[wordIndex >> 2] |= ((int) input & 0xff) << shift;
        wordIndex++;

        if (wordIndex == 64) {
            transformBlock();
            wordIndex = 0;
        }
    }

    private static void finish() {
        byte[] bits = new byte[8];

        for (int i = 0; i < 8; i++) {
            bits[i] = (byte)((byteCount >>> ((7 - i)*8)) & 0xFF);
        }

        updateByte((byte)0x80);

        // If the 0x80 byte leaves wordIndex past 56, the zeros run to 64, trigger a transform and
        // continue from 0 in a new block. For empty input this is 0x80 followed by 55 zeros.
        while (wordIndex != 56) {
            updateByte((byte)0x00);
        }

        // The eight length bytes bring wordIndex to 64, which triggers the last transform.
        update(bits);

        for (int i = 0; i < 20; i++) {
            // Writes each state word big-endian. Digest byte i comes from state[i >> 2] shifted by
            // (3 - (i & 3)) * 8, so byte 0 is the top byte of state[0].
            digestBytes[i] = (byte)((state[i>>2] >> ((3-(i & 3)) * 8)) &
                0x000000FF);
        }

        finished = true;
    }
}

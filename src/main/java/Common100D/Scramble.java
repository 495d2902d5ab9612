package Common100D;

/**
 * Scrambles a payload with a keystream made from a 4-byte key. XOR with the keystream makes the
 * same call scramble and unscramble.
 */
public class Scramble {

	public Scramble() {
	}

	public void scramble(byte[] key, byte[] buf, int off, int len) {
		// the keystream generator is seeded with all four key bytes
		int seed = (key[0] & 0xff) | ((key[1] & 0xff) << 8) | ((key[2] & 0xff) << 16) | ((key[3] & 0xff) << 24);
		for (int i = 0; i < len; i++) {
			seed = seed * 1103515245 + 12345;
			buf[off + i] ^= (byte) (seed >>> 24);
		}
	}
}

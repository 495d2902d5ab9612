package Common100D;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes HDLC frames: 0x7E, the stuffed frame, two check bytes 0x00 0x00, 0x7E. A frame is 14
 * header bytes (header1[3..0], header2[9..0]) and the payload, scrambled with
 * key[i] = header2[i] ^ ID[i].
 */
public class HdlcOutputStream {

	private OutputStream out;

	public HdlcOutputStream(OutputStream out, Configuration configuration) {
		this.out = out;
	}

	public void write(byte[] header1, byte[] header2, byte[] ID, byte[] data, int off, int len) throws IOException {
		byte[] frame = new byte[14 + len];
		for (int i = 0; i < 4; i++) {
			frame[i] = header1[3 - i];
		}
		for (int i = 0; i < 10; i++) {
			frame[4 + i] = header2[9 - i];
		}
		System.arraycopy(data, off, frame, 14, len);
		byte[] key = new byte[4];
		for (int i = 0; i < 4; i++) {
			key[i] = (byte) (frame[13 - i] ^ ID[i]);
		}
		new Scramble().scramble(key, frame, 14, len);

		byte[] wire = new byte[2 * frame.length + 4];
		int wptr = 0;
		wire[wptr++] = 0x7E;
		for (byte b : frame) {
			if (b == 0x7E || b == 0x7D) {
				wire[wptr++] = 0x7D;
				wire[wptr++] = (byte) (b ^ 0x20);
			} else {
				wire[wptr++] = b;
			}
		}
		wire[wptr++] = 0x00; // check bytes, not checked by any reader
		wire[wptr++] = 0x00;
		wire[wptr++] = 0x7E;
		out.write(wire, 0, wptr);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}

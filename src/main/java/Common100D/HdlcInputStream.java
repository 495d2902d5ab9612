package Common100D;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads HDLC frames as HdlcOutputStream writes them. read returns the next frame in wire order
 * (flags, stuffing and check bytes removed, payload unscrambled with configuration.ID) and sets
 * header1 and header2. A partial frame is kept between calls. Unless blocking is set, it takes
 * only the bytes that in.available() offers.
 */
public class HdlcInputStream {

	public byte[] header1 = new byte[4];
	public byte[] header2 = new byte[10];

	private InputStream in;
	private Configuration configuration;
	private boolean blocking;

	private byte[] inBuf = new byte[4096];
	private int inBufRptr = 0;
	private int inBufLength = 0;
	private byte[] frame;
	private int frameLength = 0;
	private boolean inFrame = false;
	private boolean byteStuffingFlag = false;

	public HdlcInputStream(InputStream in, Configuration configuration, boolean blocking) {
		this.in = in;
		this.configuration = configuration;
		this.blocking = blocking;
		frame = new byte[2 * configuration.hdlcMaxFrameSize];
	}

	/**
	 * Returns the frame length (header included, check bytes not), 0 when bytes were taken but no
	 * frame is complete yet or a frame shorter than 14 bytes (or longer than buf) was dropped, -1
	 * when nothing is available or at the end of the stream.
	 */
	public int read(byte[] buf) {
		boolean taken = false;
		try {
			while (true) {
				if (inBufRptr >= inBufLength) {
					int n = blocking ? inBuf.length : Math.min(in.available(), inBuf.length);
					if (n > 0) {
						n = in.read(inBuf, 0, n);
					}
					if (n <= 0) {
						return taken ? 0 : -1;
					}
					inBufRptr = 0;
					inBufLength = n;
				}
				taken = true;
				byte c = inBuf[inBufRptr++];
				if (c == 0x7E) {
					if (inFrame && frameLength > 0) {
						inFrame = false;
						return endOfFrame(buf);
					}
					inFrame = true; // opening flag
					frameLength = 0;
					byteStuffingFlag = false;
				} else if (inFrame) {
					if (c == 0x7D) {
						byteStuffingFlag = true;
					} else {
						if (byteStuffingFlag) {
							c ^= 0x20;
							byteStuffingFlag = false;
						}
						if (frameLength == frame.length) {
							frame = Arrays.copyOf(frame, 2 * frame.length);
						}
						frame[frameLength++] = c;
					}
				}
			}
		} catch (IOException e) {
			return taken ? 0 : -1;
		}
	}

	private int endOfFrame(byte[] buf) {
		int len = frameLength - 2; // check bytes
		if (len < 14 || len > buf.length) {
			return 0;
		}
		System.arraycopy(frame, 0, buf, 0, len);
		for (int j = 0; j < 4; j++) {
			header1[j] = buf[3 - j];
		}
		for (int j = 0; j < 10; j++) {
			header2[j] = buf[13 - j];
		}
		byte[] key = new byte[4];
		for (int i = 0; i < 4; i++) {
			key[i] = (byte) (header2[i] ^ configuration.ID[i]);
		}
		new Scramble().scramble(key, buf, 14, len - 14);
		return len;
	}

	public void close() throws IOException {
		in.close();
	}
}

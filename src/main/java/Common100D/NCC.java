package Common100D;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * A network control centre: its address, UDP port and ID (8 bytes, least significant first).
 */
public class NCC implements Serializable {

	public InetAddress inetAddress = null;
	public int IPport = 0;
	public byte[] ID = new byte[8];
}

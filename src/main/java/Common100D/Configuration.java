package Common100D;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The settings of the program, with working defaults. Configuration_management loads and saves
 * them as Configuration.ini.
 */
public class Configuration implements Serializable {

	public byte[] ID = new byte[8]; // least significant byte first; random until saved
	public int IPportGUI = 7001; // TCP port the player listens on; IPportGUI + 1 is the UDP backdoor
	public int datagramMaxSize = 534;
	public int hdlcMaxFrameSize = 1024;
	public int ZDPmaxFrameSize = 16384;
	public int txPacketSpacing = 1; // ms
	public int HeartbeatTimeout = 60000; // ms
	public int logFilter = 0;
	public String logFilename = "Log.txt";
	public String fileListFilename = "List.ini";
	public String defaultFilePath = "Files";
	public String workFilePath = "Work";
	public ArrayList<NCC> nccArray = new ArrayList<NCC>();
	public int nccDefaultIndex = 0;
	public float occupiedSpaceRatioQuota = 0.8f;
	public long previewDataFieldSize = 500000;
	public boolean trustedContentProvider = false;
	public int OS = 0; // 1 Windows, 2 Mac, 3 Linux

	public Configuration() {
		for (int i = 0; i < ID.length; i++) {
			ID[i] = (byte) (Math.random() * 256);
		}
		NCC ncc = new NCC();
		ncc.inetAddress = InetAddress.getLoopbackAddress();
		ncc.IPport = 7100;
		ncc.ID[0] = 1;
		nccArray.add(ncc);
		if (isWindows()) {
			OS = 1;
		} else if (isMac()) {
			OS = 2;
		} else if (isLinux()) {
			OS = 3;
		}
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}
}

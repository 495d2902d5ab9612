/*
 * Moves the one Configuration held in configuration to and from a properties file in the working
 * directory. loadConfiguration reads every key and falls back to the value the object already
 * holds, so an absent key keeps the default or an earlier setting. If the file cannot be read, it
 * writes the defaults instead and returns. saveConfiguration always writes every key again. id2Hex
 * and hex2ID are inverses, so an ID makes the round trip unchanged. Call loadConfiguration before
 * other code reads the settings.
 */
package Common100D;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Loads and saves the Configuration as Configuration.ini in the working directory
 * (java.util.Properties, one key per field of Configuration). ID is written as 16 hex digits, most
 * significant first; nccArray as host:port:IDhex entries separated by commas.
 */
public class Configuration_management {

	/**
	 * Starts with the defaults and a random ID. Loading overwrites the fields of this same object,
	 * but ID and nccArray are replaced by new objects, so a reference to the old array or list
	 * taken earlier no longer follows them.
	 */
	public Configuration configuration = new Configuration();
	private final String filename = "Configuration.ini";

	public void loadConfiguration() {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(filename)) {
			p.load(in);
		} catch (IOException e) {
			// no settings yet: keep the defaults and the new ID
			saveConfiguration();
			return;
		}
		Configuration c = configuration;
		// When the key is absent, the current ID goes through id2Hex and back through hex2ID and
		// comes out as the same eight bytes.
		c.ID = hex2ID(p.getProperty("ID", id2Hex(c.ID)));
		// A value that is not a number throws NumberFormatException out of this method, and it is
		// not caught here. The fields set before it keep their new values.
		c.IPportGUI = Integer.parseInt(p.getProperty("IPportGUI", "" + c.IPportGUI));
		c.datagramMaxSize = Integer.parseInt(p.getProperty("datagramMaxSize", "" + c.datagramMaxSize));
		c.hdlcMaxFrameSize = Integer.parseInt(p.getProperty("hdlcMaxFrameSize", "" + c.hdlcMaxFrameSize));
		c.ZDPmaxFrameSize = Integer.parseInt(p.getProperty("ZDPmaxFrameSize", "" + c.ZDPmaxFrameSize));
		c.txPacketSpacing = Integer.parseInt(p.getProperty("txPacketSpacing", "" + c.txPacketSpacing));
		c.HeartbeatTimeout = Integer.parseInt(p.getProperty("HeartbeatTimeout", "" + c.HeartbeatTimeout));
		c.logFilter = Integer.parseInt(p.getProperty("logFilter", "" + c.logFilter));
		c.logFilename = p.getProperty("logFilename", c.logFilename);
		c.fileListFilename = p.getProperty("fileListFilename", c.fileListFilename);
		c.defaultFilePath = p.getProperty("defaultFilePath", c.defaultFilePath);
		c.workFilePath = p.getProperty("workFilePath", c.workFilePath);
		c.nccDefaultIndex = Integer.parseInt(p.getProperty("nccDefaultIndex", "" + c.nccDefaultIndex));
		c.occupiedSpaceRatioQuota = Float.parseFloat(p.getProperty("occupiedSpaceRatioQuota", "" + c.occupiedSpaceRatioQuota));
		c.previewDataFieldSize = Long.parseLong(p.getProperty("previewDataFieldSize", "" + c.previewDataFieldSize));
		// parseBoolean gives true only for "true" in any letter case. Any other text gives false.
		c.trustedContentProvider = Boolean.parseBoolean(p.getProperty("trustedContentProvider", "" + c.trustedContentProvider));
		// With no nccArray key the default list stays. With the key present, the whole list is
		// replaced, and an empty value yields an empty list because the single empty entry fails
		// the three-field test.
		String nccs = p.getProperty("nccArray");
		if (nccs != null) {
			c.nccArray = new ArrayList<NCC>();
			for (String entry : nccs.split(",")) {
				String[] f = entry.trim().split(":");
				if (f.length != 3) {
					continue;
				}
				NCC ncc = new NCC();
				try {
					// getByName may need a name lookup. An unknown host raises
					// UnknownHostException, an IOException, so only that entry is dropped.
					ncc.inetAddress = InetAddress.getByName(f[0]);
				} catch (IOException e) {
					System.err.println(e);
					continue;
				}
				ncc.IPport = Integer.parseInt(f[1]);
				ncc.ID = hex2ID(f[2]);
				c.nccArray.add(ncc);
			}
		}
	}

	public void saveConfiguration() {
		Configuration c = configuration;
		Properties p = new Properties();
		p.setProperty("ID", id2Hex(c.ID));
		p.setProperty("IPportGUI", "" + c.IPportGUI);
		p.setProperty("datagramMaxSize", "" + c.datagramMaxSize);
		p.setProperty("hdlcMaxFrameSize", "" + c.hdlcMaxFrameSize);
		p.setProperty("ZDPmaxFrameSize", "" + c.ZDPmaxFrameSize);
		p.setProperty("txPacketSpacing", "" + c.txPacketSpacing);
		p.setProperty("HeartbeatTimeout", "" + c.HeartbeatTimeout);
		p.setProperty("logFilter", "" + c.logFilter);
		p.setProperty("logFilename", c.logFilename);
		p.setProperty("fileListFilename", c.fileListFilename);
		p.setProperty("defaultFilePath", c.defaultFilePath);
		p.setProperty("workFilePath", c.workFilePath);
		p.setProperty("nccDefaultIndex", "" + c.nccDefaultIndex);
		p.setProperty("occupiedSpaceRatioQuota", "" + c.occupiedSpaceRatioQuota);
		p.setProperty("previewDataFieldSize", "" + c.previewDataFieldSize);
		p.setProperty("trustedContentProvider", "" + c.trustedContentProvider);
		// Entries are joined with commas and no trailing comma. An empty list writes an empty
		// value, and load reads that back as an empty list.
		String nccs = "";
		for (NCC ncc : c.nccArray) {
			if (nccs.length() > 0) {
				nccs += ",";
			}
			// getHostAddress writes the numeric address, so reloading needs no name lookup.
			nccs += ncc.inetAddress.getHostAddress() + ":" + ncc.IPport + ":" + id2Hex(ncc.ID);
		}
		p.setProperty("nccArray", nccs);
		try (FileOutputStream out = new FileOutputStream(filename)) {
			p.store(out, "settings");
		} catch (IOException e) {
			// A write failure is only printed. The caller gets no exception and no result.
			System.err.println("Could not save " + filename);
		}
	}

	private static String id2Hex(byte[] ID) {
		// Digits run from the last byte to the first. For example, ID {1,0,0,0,0,0,0,0} gives
		// "0000000000000001".
		return Util.ByteArray2HexStringMSBfirst(ID, 0, ID.length).toUpperCase();
	}

	private static byte[] hex2ID(String s) {
		byte[] ID = new byte[8];
		for (int i = 0; i < 8; i++) {
			// The i-th digit pair from the left lands in ID[7 - i], which undoes id2Hex. For
			// example, in "0000000000000001" the pair at i = 7 sets ID[0] = 1. "FF" parses to 255,
			// and the cast stores -1. A string shorter than 16 characters throws, and extra
			// characters are ignored.
			ID[7 - i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return ID;
	}
}

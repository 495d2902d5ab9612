package Common100D;

import java.io.File;
import java.nio.charset.StandardCharsets;

import RalvoTec.FileListManagement;

/**
 * Static helpers shared by the program's classes.
 */
public class Util {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** hex digits of b[off..off+len) in array order */
	public static String ByteArray2HexString(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(2 * Math.max(len, 0));
		for (int i = off; i < off + len; i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0f]).append(HEX[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/** hex digits of b[off..off+len) from the last byte to the first */
	public static String ByteArray2HexStringMSBfirst(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(2 * Math.max(len, 0));
		for (int i = off + len - 1; i >= off; i--) {
			sb.append(HEX[(b[i] >> 4) & 0x0f]).append(HEX[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/** big-endian int at b[off], as in MP4 atoms */
	public static int ByteArray2int(byte[] b, int off) {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	/** big-endian long at b[off] */
	public static long ByteArray2long(byte[] b, int off) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	/** writes the UTF-8 bytes of s at buf[wptr] and returns the new write pointer */
	public static int append(byte[] buf, int wptr, String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, buf, wptr, bytes.length);
		return wptr + bytes.length;
	}

	/** the 48-bit file ID as 6 bytes, least significant first */
	public static byte[] convertFileIDtoByteArray(long fileID) {
		byte[] b = new byte[6];
		for (int i = 0; i < 6; i++) {
			b[i] = (byte) ((fileID >> (8 * i)) & 0xff);
		}
		return b;
	}

	/** the 6 bytes of a file ID, least significant first, as an unsigned 48-bit number; null gives 0 */
	public static long convertFileIDtoLong(byte[] fileID) {
		long v = 0;
		if (fileID == null) {
			return 0;
		}
		for (int i = 5; i >= 0; i--) {
			v = (v << 8) | (fileID[i] & 0xff);
		}
		return v;
	}

	/** deletes a folder with everything in it */
	public static boolean deleteDir(File dir, Log log) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!deleteDir(child, log)) {
					return false;
				}
			}
		}
		boolean deleted = dir.delete();
		if (!deleted && log != null) {
			log.logEvent("could not delete " + dir);
		}
		return deleted;
	}

	/** usable bytes on the disk where defaultFilePath lies */
	public static long getAvailableDiskSpace(Configuration configuration) {
		return new File(configuration.defaultFilePath).getAbsoluteFile().getUsableSpace();
	}

	/** true while the stored files take less than occupiedSpaceRatioQuota of the available space */
	public static boolean isOccupiedDiskSpaceOK(FileListManagement flm, Configuration configuration) {
		float occupiedSpaceRatio = ((float) flm.getOccupiedDiskSpace()) / ((float) getAvailableDiskSpace(configuration));
		return occupiedSpaceRatio < configuration.occupiedSpaceRatioQuota;
	}
}

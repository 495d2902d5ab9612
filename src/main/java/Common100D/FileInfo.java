/*
 * Holds the state of one stored file. The next field chains records into a singly linked list.
 * fileID is six bytes, least significant first.
 */
package Common100D;

import java.io.File;
import java.io.Serializable;

/**
 * A stored file: a node of RalvoTec.FileList, saved with it in the file list file.
 */
public class FileInfo implements Serializable {

	public FileInfo next = null;
	public byte[] fileID = new byte[6];
	public File file = null;
	public long expire = Long.MAX_VALUE; // never, unless the description says
	public boolean downloadComplete = false;
	public boolean userRequest = false;
	public int presentation = 0;
	public int duration = 0;
	public int userRating = 0;
	public int rxBitRate = 0;
	public long lastValidByteIndex_DataField = 0;
	public long lastValidByteIndex_File = 0;
	public long decodedFileSize = 0;
	public long cumulativePlaytime = 0;
	public long lastPlayTime = 0;
	public long startTime = 0;
	public long completeTime = 0;
	public long checksum = 0;
	public byte[] originatorID = null;
	public String title = "";
	public String description = "";
	public String picture = "";
	public String link = null;
	public String keywords = null;

	/**
	 * This is the unsigned 48-bit value of fileID. For example, {1,2,0,0,0,0} gives 0x0201 = 513.
	 */
	public long fileIDinLong() {
		return Util.convertFileIDtoLong(fileID);
	}
}

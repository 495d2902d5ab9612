package Common100D;

/**
 * One entry of a container's table of contents.
 */
public class FileInfoTOC {

	public String name = null;
	public long decodedFileSize = 0;
	public long checksum = 0;
	public byte[] fileID = new byte[6];
}

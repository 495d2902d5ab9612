package RalvoTec;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.Log;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Surveys the stored files once at start, one file list entry per proceed(): an entry whose file
 * is gone leaves the list, an existing one gets its size on disk. state is 5 once finished.
 */
public class Survey {

	public int state = 0;
	private Configuration configuration = null;
	private FileListManagement flm = null;
	private Log log = null;
	private int index = 0;

	public Survey(Configuration configuration, FileListManagement flm, Log log) {
		this.configuration = configuration;
		this.flm = flm;
		this.log = log;
	}

	public void proceed() {
		if (state == 5) {
			return;
		}
		FileInfo fi = flm.fileList.get(index);
		if (fi == null) {
			state = 5;
			log.logEvent("survey finished: " + flm.fileList.size() + " files");
			return;
		}
		if (fi.file != null && !fi.file.exists()) {
			log.logEvent("survey: " + fi.file + " is gone");
			flm.fileList.remove(fi);
			flm.saveFileListRequested = true;
			return;
		}
		if (fi.file != null) {
			getLastValidByteIndex_File(fi, configuration);
		}
		index++;
	}

	/**
	 * Reads a content description, <FILE> with TITLE, DESCRIPTION, DURATION (seconds), SIZE
	 * (decoded media bytes), PICTURE (thumbnail file name, stored as folderName + name) and the
	 * optional LINK, KEYWORDS and EXPIRE (ms since 1970), into fi. False when the file cannot be read
	 * as that XML.
	 */
	public static boolean getFileInfoList(File xmlFile, FileInfo fi, String folderName) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // a malformed file is reported by the return value
			Document doc = builder.parse(xmlFile);
			Element root = doc.getDocumentElement();
			if (!root.getTagName().equalsIgnoreCase("FILE")) {
				return false;
			}
			String title = text(root, "TITLE");
			String description = text(root, "DESCRIPTION");
			String duration = text(root, "DURATION");
			String size = text(root, "SIZE");
			String picture = text(root, "PICTURE");
			String link = text(root, "LINK");
			String keywords = text(root, "KEYWORDS");
			String expire = text(root, "EXPIRE");
			if (title == null || description == null || duration == null || size == null || picture == null) {
				return false;
			}
			int durationValue = Integer.parseInt(duration);
			long sizeValue = Long.parseLong(size);
			long expireValue = (expire == null || expire.isEmpty()) ? fi.expire : Long.parseLong(expire);

			fi.title = title;
			fi.description = description;
			fi.duration = durationValue;
			fi.decodedFileSize = sizeValue;
			fi.picture = folderName + picture;
			fi.expire = expireValue;
			if (link != null) {
				fi.link = link;
			}
			if (keywords != null) {
				fi.keywords = keywords;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String text(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		return nodes.item(0).getTextContent().trim();
	}

	/** sets fi.lastValidByteIndex_File to the bytes of fi.file on disk */
	public static void getLastValidByteIndex_File(FileInfo fi, Configuration configuration) {
		fi.lastValidByteIndex_File = fi.file.length();
	}
}

/*
 * Builds an installer container file from an executable, a media file, a thumbnail and an XML
 * description through Format, then reads it back frame by frame with HdlcInputStream to total the
 * payload size. The constructor does all the work and main only instantiates it. Counted frames
 * must carry the same six-byte file ID given to Format and consecutive segment numbers from zero;
 * either failure returns early without printing a size. The total is printed for the XML <SIZE>
 * field, then the program waits ten seconds and exits.
 */
package RalvoTec;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.HdlcInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class GenerateHdlcExeDistribution {
	
	public Configuration configuration = new Configuration();
	
	public GenerateHdlcExeDistribution() {
		// The same array is given to Format and later compared with the ID embedded in each
		// counted frame.
		byte[] fileID = new byte[6];
		fileID[0] = 31;
		
		Format formatter = new Format(fileID, configuration);
		
		String FilesFolderName = "C:\\Program Files\\100Dimensions\\Files\\installer\\";
		
		String containerFilename = FilesFolderName + "\\installer.hdlc";
		String exeFile1 = FilesFolderName + "100Dimensions_windows_0_9_7.exe";
		String mainMediaFile = FilesFolderName + "100Dintro.mp4";
		String thumbnailFile = FilesFolderName + "100Dintro.jpg";
		String XMLdescriptionFile = FilesFolderName + "100Dintro.xml";
		
		int res;
		FileInfo fileInfo = new FileInfo();
		
		// A result of -1 means an input file is missing; any other negative result is a generation
		// failure.
		res = formatter.GenerateInstallerContainerFile (exeFile1, mainMediaFile, thumbnailFile, XMLdescriptionFile, configuration.ID, containerFilename, fileInfo);
		
		if (res == -1) {
			System.err.println ("missing at least one input file" + res);
			return;
		}
		else if (res < 0) {
			System.err.println ("could not generate Container file" + res);
			return;
		}
		
		FileInputStream fileIS = null;
		HdlcInputStream hdlcIn = null;
		int nBytesRead = 0;
		int segNo = 0;
		int nextSegNo = 0;
		long decodedMediaSize = 0;
		
		byte[] readBuffer = new byte[configuration.hdlcMaxFrameSize];
		
		try {
			fileIS = new FileInputStream (containerFilename);
			hdlcIn = new HdlcInputStream (fileIS, configuration, false); 
			while ((nBytesRead = hdlcIn.read(readBuffer)) > 0) {
				System.out.print("+");
				byte[] localfileID;

				if (Arrays.equals(hdlcIn.header1, new byte[]{(byte) 0x08, 0x00, 0x00, 0x00})) {
					localfileID = new byte[6];
					for (int i=0; i<6; i++) {
						localfileID[i] = hdlcIn.header2[4+i];
					}
					if (!Arrays.equals(localfileID, fileID)) {
						res = -3;
						System.err.println ("embedded fileID and XML fileID don't match" + res);
						return;
					}
					// The segment number is read little-endian from header2[0..3]: for example
					// {0x02, 0x01, 0x00, 0x00} gives 0x0102 = 258.
					segNo = hdlcIn.header2[3];
					segNo = (segNo<<8) & 0xFFFFFF00 | hdlcIn.header2[2] & 0xFF;
					segNo = (segNo<<8) & 0xFFFFFF00 | hdlcIn.header2[1] & 0xFF;
					segNo = (segNo<<8) & 0xFFFFFF00 | hdlcIn.header2[0] & 0xFF;
					
					if (segNo != nextSegNo) {
						res = -4;
						System.err.println ("discontinuity in the hdlc frame sequence numbering" + res);
						return;
					}
					nextSegNo++;
					// The read count includes 14 header bytes, which are not counted as payload.
					decodedMediaSize += nBytesRead-14;
				}
			}
		}
		catch (FileNotFoundException ex) {
			System.err.println(ex);
		}
		
		System.out.println("decodedMediaSize = " + decodedMediaSize);
		System.out.println("Enter this value in the <SIZE> field of XMLdescriptionFile.xml  (10s before program stops)"); 
		
		try {
			Thread.sleep(10000);
		}
		catch (InterruptedException ex) {};

		System.exit(0);
	}

	
	public static void main(String[] args) {
		new GenerateHdlcExeDistribution();
	}

}

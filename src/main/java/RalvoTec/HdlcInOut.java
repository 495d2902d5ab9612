/*
 * Streams the frames of a container file to an OutputStream, starting at an offset measured in
 * decoded payload bytes, and rescrambles each payload from the local ID key to the destClientID
 * key. The constructor reads the first frame as a table of contents, finds the contained file and
 * frame number that hold startByte, and picks a positioning mode. The caller then calls xfer
 * repeatedly. Each call reads more raw bytes into inBuf, which keeps partial frames between calls,
 * and extracts at most one frame. It returns the frame length sent, 0 to call again, or a negative
 * code.
 */
package RalvoTec;

import Common100D.Configuration;
import Common100D.FileInfoTOC;
import Common100D.HdlcInputStream;
import Common100D.Log;
import Common100D.Scramble;
import Common100D.Util;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

class HdlcInOut {

	private File fileIn = null;
	private RandomAccessFile RAfileIn = null;
	private long fileInSize = 0;
	private long fileInRptr = 0;
	private long startByte = 0;
	private long currentByte = 0;
	private Configuration configuration;
	private OutputStream out = null;
	private byte destClientID[] = null;

	/**
	 * Sized at twice a frame plus 20 because byte stuffing can at most double a frame's length;
	 * inBufWptr counts the valid bytes from index 0.
	 */
	private byte inBuf[];
	private int  inBufWptr;
	private byte outBuf[];
	private int  outBufWptr;
	/**
	 * When scanSkipnMethod is false, the next xfer call seeks to startByte once. When searchSOF is
	 * true, xfer picks the target frame by file ID and frame number instead of by counted bytes.
	 */
	public  boolean scanSkipnMethod;
	public  boolean searchSOF;   //search for SOF instead
	public byte b[] = null;
	public int bwptr = 0;
	private Log log = null;
	private ArrayList<FileInfoTOC> containerFileList = new ArrayList<FileInfoTOC>();
	private int state = 0;
	private byte[] startFileID = new byte[6];
	private int startFrameNo = 0;
	
	public HdlcInOut(File fileIn, long startByte, OutputStream out, Configuration configuration, byte[] destClientID, Log log) {
		this.fileIn = fileIn;
		this.startByte = startByte;
		this.configuration = configuration;
		this.out = out;
		this.destClientID = destClientID;
		this.log = log;

		inBuf =  new byte[2 * configuration.hdlcMaxFrameSize + 20];
		outBuf = new byte[2 * configuration.hdlcMaxFrameSize + 20];
		inBufWptr = 0;
		b = new byte[configuration.hdlcMaxFrameSize];

		int TOCsize = getTOC();
		long currentFileStartByte = 0;
		long currentFileEndByte = 0;
		
		if (TOCsize>0) {
			currentFileEndByte = TOCsize;
		}
		// Files lie one after another in decoded byte space, after the table of contents. Example:
		// take a 200-byte table, hdlcMaxFrameSize 1016 (1000 payload bytes after 14 header and 2
		// CRC bytes) and files of 5000 and 3000 bytes. Then startByte 6700 falls in the second
		// file (5200 to 8200) at frame (6700-5200)/1000 = 1.
		for (int i=0; i<containerFileList.size(); i++) {
			FileInfoTOC currentFileInfoTOC = containerFileList.get(i);
			currentFileStartByte = currentFileEndByte;
			currentFileEndByte += currentFileInfoTOC.decodedFileSize;
			
			if (startByte>=currentFileStartByte) {
				if (startByte<currentFileEndByte) {
					for (int j=0; j<6; j++) {
						startFileID[j] = currentFileInfoTOC.fileID[j];
					}
					startFrameNo = (int) ((startByte - currentFileStartByte) / (configuration.hdlcMaxFrameSize-16));
					break;
				}
			}
		}
		

	    // Offsets within two maximum frames are reached by scanning from the start of the file.
	    // Larger ones seek the raw file to startByte and resynchronise on the next frame boundary.
	    if (startByte <= 2 * configuration.hdlcMaxFrameSize ) {
	    	scanSkipnMethod = true;
	    	searchSOF = false;
		}
	    else {
	    	scanSkipnMethod = false;
	    	searchSOF = true;
	    }
	}

	
   /**
    * Return codes are -1 for an open or read error, -2 for startByte past the file length, -3 for
    * a seek failure, -4 for end of data, -5 for no frame start in the buffer, -6 for a frame too
    * short, -7 for a write failure, -8 when the target frame was passed and -9 when startByte lies
    * inside a frame. A positive result is the frame length with its 14 header bytes and without
    * the CRC.
    */
   public int xfer() {

		int inBufBytesRead = 0;

		if (RAfileIn == null) {
			try {
				RAfileIn = new RandomAccessFile (fileIn, "r");
				fileInSize = RAfileIn.length();
				if (startByte > fileInSize)
				{
					close();
					return -2;
				}
			}
			catch (FileNotFoundException ex4) {
				close();
				return -1;
			}
			catch (IOException ex4) {
				close();
				return -1;
			}
		}

	    
		if (!scanSkipnMethod) {
			try {
				RAfileIn.seek (startByte);
				fileInRptr = startByte;
				scanSkipnMethod = true;
			}
			catch (IOException ex1) {
				close();
				return -3;
			}
		}
		
		try {
			// Reads as much as fits both the rest of the file and the free part of inBuf; with
			// nothing left to read and nothing buffered, the transfer is over.
			int inBufBytesReadRequest = Math.min((int) (fileInSize-fileInRptr), inBuf.length - inBufWptr);
			if (inBufBytesReadRequest == 0 && inBufWptr == 0) {
				close();
				return -4;
			}

			inBufBytesRead = RAfileIn.read(inBuf, inBufWptr, inBufBytesReadRequest); //attempt to read at least one byte
		}
		catch (EOFException ex2) {
			close();
			return -4;
		}
		catch (IOException ex3) {
			return -1;
		}
			
		
		if (inBufBytesRead > 0) {
			inBufWptr += inBufBytesRead;
			fileInRptr += inBufBytesRead;
		}
		else if (inBufBytesRead == -1)	{	//end of file
			close();
			return -4;
		}

		int frameStart = -1;
		int frameEnd = -1;
		int i;
			
		// Frames are separated by two flags, the closing 0x7E of one and the opening 0x7E of the
		// next, so a start is a 0x7E preceded by 0x7E. After the shift at the end of a frame, the
		// buffer begins with a lone opening flag, which this test catches. Example: 7E 7E 41 42 7E
		// starts at index 1 and ends at index 4.
		if (inBuf[0] == 0x7E && inBufWptr > 1 && inBuf[1] != 0x7E) {
			frameStart = 0;
		}

		for (i=1; i<inBufWptr; i++) {
			if (inBuf[i] == 0x7E) {
				if (frameStart < 0) {
					if (inBuf[i-1] == 0x7E) {
						frameStart = i;
					}
				}
				else if (frameEnd < 0)
				{
					if (inBuf[i-1] != 0x7E)
					{
						frameEnd = i;
						break;
					}
				}
			}
		}

		if (frameStart < 0)	{
			close();
			return -5;
		}

		// Keeps the incomplete frame from its opening flag, moved to index 0, so the next call
		// appends to it.
		if (frameEnd < 0) {
			for (i=frameStart; i<inBuf.length; i++) inBuf[i-frameStart] = inBuf[i];
			inBufWptr = inBufWptr - frameStart;
			return 0;
		}
		
		b = new byte[configuration.hdlcMaxFrameSize];
		bwptr = 0;
		boolean byteStuffingFlag = false;

		// A 0x7D marks the next byte as XORed with 0x20, so 7D 5E decodes to 7E.
		for (i=frameStart+1; i<frameEnd; i++) {
			if (inBuf[i] == 0x7D) {
				byteStuffingFlag = true;
			}
			else {
				byte c = inBuf[i];
				if (byteStuffingFlag) {
					c ^= 0x20;
					byteStuffingFlag = false;
				}
				if (bwptr >= b.length) break;
				b[bwptr++] = c;
			}
		}

		// The last two bytes are the CRC, dropped without checking; bytes after the closing flag
		// move to the front for the next call.
		if (bwptr>2) {
			bwptr -= 2;		//drop packet CRC
			if (frameEnd+1 != inBuf.length) {
				for (i=frameEnd+1; i<inBuf.length; i++)	inBuf[i-frameEnd-1] = inBuf[i];
				inBufWptr -= frameEnd+1;
			}
			else inBufWptr = 0;
			
			// currentByte becomes the decoded offset just after this frame's payload, with the
			// table of contents frame included.
			currentByte += (bwptr-14);
			
		    int frameNo;
	
			if (bwptr >= 14) {
				byte[] key = new byte[4];
				Scramble scrambler;
				
				// The payload is scrambled with header bytes 13 down to 10 XORed with the local
				// ID, then again with the same bytes XORed with destClientID; the header is sent
				// unchanged.
				for (i=0; i<4; i++) {
					key[i] = b[13-i];
					key[i] ^= configuration.ID[i];
				}
				scrambler = new Scramble();
				scrambler.scramble(key, b, 14, bwptr-14);

				for (i=0; i<4; i++) {
					key[i] = b[13-i];
					key[i] ^= destClientID[i];
				}
				scrambler = new Scramble();
				scrambler.scramble(key, b, 14, bwptr-14);


				if (!searchSOF) {
					// The frame starts at currentByte minus its payload. Example with 1000-byte
					// payloads and startByte 2000: the frames ending at 1000 and 2000 are skipped,
					// and the one spanning 2000 to 3000 and all later ones are sent.
					if (startByte != currentByte-bwptr+14) {
		
						if (startByte >= currentByte) {
							return 0;			//do not send this frame if it doesn't match
						}
						else {
							if (startByte > currentByte-bwptr+14 && startByte < currentByte) return -9;
							//start byte is between beginning and end of current frame
						}
					}
				}
				else {	//searchSOF
					// The frame number is big-endian from b[10..13]; the file ID is compared in
					// reverse order, from b[9] down to b[4].
					frameNo =      b[10] & 0xff;
					frameNo = (frameNo << 8) & 0xffffff00 | (b[11] & 0xff);
					frameNo = (frameNo << 8) & 0xffffff00 | (b[12] & 0xff);
					frameNo = (frameNo << 8) & 0xffffff00 | (b[13] & 0xff);
					
					
					if (!Arrays.equals(startFileID, new byte[] {b[9], b[8], b[7], b[6], b[5], b[4]})) {
						//frame belongs to another file
						return 0;
					}
					// A higher number means the wanted frame was passed; a lower one is skipped.
					if (frameNo != startFrameNo) {
						if (frameNo > startFrameNo) {
							close();
							return -8;		//frameNo never found
						}
						else {
							return 0;	//skip frame
						}
					}
					searchSOF = false;
					// Counting resumes from startByte, so later frames fall through the check
					// above and are sent.
					currentByte = startByte + bwptr - 14;
				}
				
				//we can send this frame

				outBuf[0] = 0x7E;
				outBufWptr = 1;
				for (i=0; i<bwptr; i++) {
					if (b[i] == 0x7E || b[i] == 0x7D) {
						outBuf[outBufWptr++] = 0x7D;
						outBuf[outBufWptr] = b[i];
						outBuf[outBufWptr++] ^= 0x20;
					}
					else {
						outBuf[outBufWptr++] = b[i];
					}
				}
				outBuf[outBufWptr++] = 0x00;
				outBuf[outBufWptr++] = 0x00;   //empty CRC bytes
				outBuf[outBufWptr++] = 0x7E;

				
				if ( out != null)
				{
					try {
						out.write (outBuf, 0, outBufWptr);
					}
					catch (IOException ex5) {
						return -7;	//send error
					} 
				}
				return bwptr;
			}
			else {close(); return -6;} //incoming hdlc frame too small
		}
		else {close(); return -6;} //incoming hdlc frame size == 0, 1 or 2
   };

   void close() {
      try {
         if (RAfileIn != null) RAfileIn.close();
         RAfileIn = null;
      }
      catch (IOException ex4) {}
   }
  
   /**
    * Reads the first frame into b and parses it as a table of contents. It returns the payload
    * length, which is -14 when the file is missing or nothing was read, so the constructor then
    * starts file offsets at 0.
    */
   private int getTOC() {

		FileInputStream fileIS = null;
		HdlcInputStream hdlcIn = null;
		int nBytesRead = 0;
			
		if (fileIn.exists()) {	
			try {
				fileIS = new FileInputStream (fileIn);
				hdlcIn = new HdlcInputStream (fileIS, configuration, false); 
				nBytesRead = hdlcIn.read(b);
				if (nBytesRead > 0)
					extractTableOfContents (hdlcIn.header1, hdlcIn.header2, b, nBytesRead, false);
				hdlcIn.close();
				fileIS.close();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return nBytesRead-14;
   }

	
	/**
	 * Parses only when header1 is 04 00 00 00. Tags are matched case-insensitively, with values
	 * taken from the original text, for example <size>1234</size> gives 1234. Each <FILE> block
	 * becomes one entry, added at its closing tag. A line outside a block sets state -18, and a
	 * missing closing tag or a bad number sets -8; both stop parsing and keep the entries so far.
	 */
	private void extractTableOfContents(byte[] header1, byte[] header2, byte[] b, int nBytesRead, boolean decrypt) {
		try {
			if (!Arrays.equals(header1, new byte[]{(byte) 0x04, 0x00, 0x00, 0x00})) return;

			if (decrypt) {
				byte key[] = new byte[4];
				Scramble scrambler;
				for (int i=0; i<4; i++) {key[i] = b[13-i]; key[i] ^= configuration.ID[i];};
				scrambler = new Scramble();
				scrambler.scramble(key, b, 14, nBytesRead-14);
			}

			
			String encoding = "UTF-8";
			String buffer = null;
			
			try {
				buffer = new String(b, 14, nBytesRead-14, encoding);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			boolean inFileTag = false;
			FileInfoTOC fi = null;
			int endIndexLine = 0;
			int startIndexLine = 0;
			
			StringTokenizer st2 = new StringTokenizer(buffer, "\r\n");
			
			while (st2.hasMoreTokens()) {
				String line = st2.nextToken();
				
				if (line != null) {
					if (line.toUpperCase().indexOf("<ORIGINATORID>") < 0) {
						if (line.toUpperCase().indexOf("<FILE>") >= 0) {
							fi = new FileInfoTOC();
							inFileTag = true;
						}
						else if (line.toUpperCase().indexOf("</FILE>") >= 0) {
							if (inFileTag) containerFileList.add (fi);
							inFileTag = false;
							fi = null;
						}
						else if (!inFileTag) {
							// error; file must be in <file> tag
							state = -18;
							return;  
						}
						else try {
							if (line.toUpperCase().indexOf("<NAME>") >= 0) {
								startIndexLine = line.toUpperCase().indexOf("<NAME>");
								endIndexLine   = line.toUpperCase().indexOf("</NAME>");
								if (endIndexLine > 0) {
									fi.name = line.substring(startIndexLine + 6, endIndexLine);
								}
								else {
									state = -8;		//malformed <name> tag
									return;
								}
							}
							else if (line.toUpperCase().indexOf("<SIZE>") >= 0) {
								startIndexLine = line.toUpperCase().indexOf("<SIZE>");
								endIndexLine   = line.toUpperCase().indexOf("</SIZE>");
								if (endIndexLine > 0) {
									fi.decodedFileSize = Long.parseLong(line.substring(startIndexLine + 6, endIndexLine));
								}
								else {
									state = -8;		//malformed <size> tag
									return;
								}
							}
							else if (line.toUpperCase().indexOf("<FILEID>") >= 0) {
								startIndexLine = line.toUpperCase().indexOf("<FILEID>");
								endIndexLine   = line.toUpperCase().indexOf("</FILEID>");
								long fileIDL = 0;
								if (endIndexLine > 0) {
									fileIDL = Long.parseLong(line.substring(startIndexLine + 8, endIndexLine));
									fi.fileID = Util. convertFileIDtoByteArray(fileIDL);
								}
								else {
									state = -8;		//malformed <fileid> tag
									return;
								}
							}
						} catch(NumberFormatException ex2){
							state = -8;
							return;
						} catch(Exception ex1){
							state = -8;
							return;
						}
					}
				}
			}
		}
		catch (Exception ex) {System.err.println(ex);}
	}
}

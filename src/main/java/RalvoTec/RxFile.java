/*
 * Receives one file transfer over UDP, writes it to disk as a stream of HDLC frames and unpacks
 * the embedded files it carries into a directory. The constructor parses the opening 0x10 request
 * and reads the table of contents of any partly received file. It then creates a ZDPsocket and
 * sends a first 0x112 status message. The caller then calls proceed() repeatedly and forwards
 * incoming 0x111 and 0x113 messages to the matching methods. The state field moves from 1 (init)
 * through 2 (negotiate) and 3 (receiving) to 4 (complete) and 5 (done), and negative values mark
 * errors. When the transfer completes, the decoded size and the summed checksums are checked
 * against the table of contents.
 */
package RalvoTec;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.FileInfoTOC;
import Common100D.HdlcInputStream;
import Common100D.Log;
import Common100D.Scramble;
import Common100D.Util;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class RxFile {
	private Configuration configuration = null;
	private FileListManagement flm = null;
	private Log log = null;
	public ZDPsocket ZDPsocket = null;
	private InetSocketAddress srcSocketAddress = null;
	/**
	 * Holds bytes 10..13 of the 0x10 message in reverse order; incoming 0x111 messages whose
	 * number differs are ignored, and sendMessage0x112 writes it back in wire order.
	 */
	public byte[] transactionNo = new byte[4];
	/**
	 * timerExpiration1 is the 3000 ms deadline for leaving states 1 and 2, counted from
	 * construction; timerExpiration2 spaces resends of 0x112 by 200 ms.
	 */
	private long timerExpiration1;
	private long timerExpiration2;
	/**
	 * timerExpiration3 is rearmed by minDataRateTimer after each received block, and
	 * timerExpiration4 requests a file list save every timer4 milliseconds while receiving.
	 */
	private long timerExpiration3 = 0;
	private long timerExpiration4 = 0;
	private final long timer1 = 3000;
	private final long timer2 = 200;
	private final long minDataRateTimer = 400000;
	private final long timer4 = 30000;
	/**
	 * Bytes 4..9 of the 0x10 message in reverse order; used to look up a partly received file and
	 * as the ID of a new FileInfo.
	 */
	public byte primaryFileID[] = new byte[6];
	/**
	 * lastFileID and currentFileID are compared on every data frame to see where one embedded file
	 * ends and the next begins.
	 */
	private byte lastFileID[] = new byte[6];
	private byte currentFileID[] = new byte[6];
	public int state = 0;		// 0 nothing, 1 init, 2 negotiate, 3 receiving, 4 complete, 5 done; negative values are errors
	/**
	 * Status byte from the sender's last matching 0x111: 1 keeps negotiating, 2 or 3 starts
	 * receiving, and a negative value ends the transfer with -7.
	 */
	private int txState = 0;
	private DatagramSocket datagramSocket;
	/**
	 * Bytes 36..43 of the 0x10 message in reverse order; its first four bytes are XORed into the
	 * scramble key of every 0x112.
	 */
	private byte[] txClientID = new byte[8];
	/**
	 * Holds byte 44 of the 0x10 message only while no FileInfo exists yet; receivedMessage0x111
	 * copies it into the new FileInfo.
	 */
	private int presentation = 0;
	/**
	 * Block buffer of ZDPmaxFrameSize bytes that ZDPsocket fills and proceed splits into frames.
	 */
	private byte[] rxPayloadData = null;
	public FileInfo currentFileInfo = null;
	private int currentTOCfileIndex = 0;
	public RandomAccessFile fileOut = null;
	private FileOutputStream tempFileOS = null;
	private File tempFile = null;
	/**
	 * Directory, ending in a separator, into which embedded files are written; set in
	 * receivedMessage0x111 and required by extractEmbeddedFiles.
	 */
	private String clipDir = null;
	/**
	 * Entries parsed from the table of contents, in the order they appear; their sizes give both
	 * the resume position and the expected decoded size.
	 */
	private ArrayList<FileInfoTOC> containerFileList = new ArrayList<FileInfoTOC>();
	private int nBytesRead = 0; 
	/**
	 * Requested data-field range; each is read big-endian from eight bytes of the 0x10 message, at
	 * offsets 14 and 22.
	 */
	public long startByte = 0;
	public long stopByte = 0;
	private long totalBytesRead = 0;
	/**
	 * File offset just past the frame that gotoStartByte found; becomes lastValidByteIndex_File on
	 * resume.
	 */
	private long startByteIndex_File = 0;
	/**
	 * Payload size of the table-of-contents frame; negative when no table of contents is known.
	 */
	private int TOCsize = -1;
	public byte originatorID[];

	public RxFile(	byte[] rxBuf,
					DatagramSocket datagramSocket,
					Configuration configuration,
					FileListManagement flm,
					Log log) {

		this.datagramSocket = datagramSocket;
		this.configuration = configuration;
		this.log = log;
		this.flm = flm;

		// Parsing must come first: it sets currentFileInfo, which getTOC needs, and the addresses
		// and IDs that ZDPsocket and sendMessage0x112 need.
		receivedMessage0x10(rxBuf);
		if (state < 0) {
			//receivedMessage0x10 failed, return
        	return;
		}
		// Reading the held table of contents here fills containerFileList before
		// receivedMessage0x111 uses it to find the resume frame.
		TOCsize = getTOC();
		
		ZDPsocket = new ZDPsocket(transactionNo, txClientID, datagramSocket, configuration.ZDPmaxFrameSize, configuration, log);
		rxPayloadData = new byte[configuration.ZDPmaxFrameSize];
		ZDPsocket.start_receiving(rxPayloadData, srcSocketAddress);
		timerExpiration2 = System.currentTimeMillis() + timer2;
		timerExpiration1 = System.currentTimeMillis() + timer1;
		try {
			// First status report to the sender; proceed resends it every timer2 until a 0x111
			// reply moves the state past 2.
			sendMessage0x112();
		} catch (IOException ex) {
			state = -1;  // in the instanciation of the RxFile
			return;
		}
		if ((configuration.logFilter & 0x04) == 0x04) log.logEvent("RxFile -> state" + state);
	}

	public void proceed() {

        // Aborts with -15 when bit 0x10 of DataMover.status1 is set, bit 0x02 of status4 is clear,
        // and either bit 0x01 of status4 is set or bit 0x04 is clear.
        if ((DataMover.status1 & 0x10) != 0  && (DataMover.status4 & 0x02) == 0  && ((DataMover.status4 & 0x01) != 0  || (DataMover.status4 & 0x04) == 0 )){
            state = -15;
        	return;
        }
		if (	(state == 1 || state == 2) &&
				System.currentTimeMillis() > timerExpiration1) {
			state = -3;
        	return;
		}
		// Each call takes at most one step: after a resend it returns without polling for data.
		if (	(state == 1 || state == 2) &&
				System.currentTimeMillis() > timerExpiration2) {
			// resend the message 0x112
			try {
				sendMessage0x112();
			} catch (IOException ex) {
				state = -1; // in RxFile.proceed()
	        	return;
			}
			timerExpiration2 = System.currentTimeMillis() + timer2;
			return;
		}
		if (state == 3) { // receiving
			
			// Lets ZDPsocket collect datagrams; rxState 3 below means a whole block of
			// expectedRxPayloadDataLength bytes sits in rxPayloadData.
			ZDPsocket.proceed_rx();
			
			if (timerExpiration4 < System.currentTimeMillis()) {
				flm.saveFileListRequested = true;
				timerExpiration4 = System.currentTimeMillis() + timer4;
			}
			
			// No block within minDataRateTimer ends the transfer as complete; state 4 then gives
			// -9 if fewer than stopByte bytes arrived.
			if (timerExpiration3 < System.currentTimeMillis()) {
				// minimum data rate timer expired: no data received in time
				state = 4;
				return;
			}

			if (ZDPsocket.rxState < 0) {
				state = -20; //Rx File
	        	return;
			}
			
			if (ZDPsocket.rxState == 3 ) { // more data to decode
			nBytesRead = ZDPsocket.expectedRxPayloadDataLength;
			if ((configuration.logFilter & 0x04) == 0x04) log.logEvent("State3 rx "+ nBytesRead );

			// Splits the block into frames of at most hdlcMaxFrameSize - 2 bytes, leaving room for
			// the two check bytes; with hdlcMaxFrameSize 1024 and 2500 bytes read, (2499 / 1022) +
			// 1 = 3 frames of 1022, 1022 and 456 bytes.
			int nHDLCframes = (nBytesRead - 1) / (configuration.hdlcMaxFrameSize - 2) + 1;
			for ( int iHDLCframe = 0; iHDLCframe < nHDLCframes; iHDLCframe++) {

				//convert a block bytes read from the ZD protocol into HDLC frames
				int rptr = iHDLCframe * (configuration.hdlcMaxFrameSize - 2);
				int HDLCframeSize = Math.min(configuration.hdlcMaxFrameSize - 2, nBytesRead - rptr);
				byte[] header1 = new byte[4];
				byte[] header2 = new byte[10];
				// header1 holds bytes 0..3 reversed and header2 holds bytes 4..13 reversed, so
				// header2[4..9] are the frame bytes 9 down to 4, the file ID order gotoStartByte
				// also uses.
				for ( int i = 0; i < header1.length; i++) header1[3 - i] = rxPayloadData[rptr + i];
				for ( int i = 0; i < header2.length; i++) header2[9 - i] = rxPayloadData[rptr + 4 + i];

				// Worst case, every byte is stuffed into two, plus flags and check bytes, so twice
				// the frame size plus 20 is enough.
				byte[] outBuf = new byte[2 * configuration.hdlcMaxFrameSize + 20];
				int outBufWptr = 0;
				outBuf[outBufWptr++] = 0x7e; //  sentinel
				for ( int i = 0; i < HDLCframeSize; i++) {
					// Byte stuffing: 0x7e becomes 0x7d 0x5e and 0x7d becomes 0x7d 0x5d, so a flag
					// byte only ever marks a frame boundary.
					if (	(rxPayloadData[rptr + i] == 0x7e) ||
							(rxPayloadData[rptr + i] == 0x7d)) {
						outBuf[outBufWptr++] = 0x7d;
						outBuf[outBufWptr] = rxPayloadData[rptr + i];
						outBuf[outBufWptr++] ^= 0x20;
					}
					else {
						outBuf[outBufWptr++] = rxPayloadData[rptr + i];
					}
				}
				// appending two Frame Check Sequence bytes
				outBuf[outBufWptr++] = 0x00;
				// The check bytes are written as zero; gotoStartByte drops these two bytes when
				// reading frames back.
				outBuf[outBufWptr++] = 0x00;

				outBuf[outBufWptr++] = 0x7e; //  sentinel

				try {
					// The frame is written before its payload is unscrambled below, so the held
					// file keeps the payload as received.
					fileOut.write(outBuf, 0, outBufWptr);
				} catch (IOException ex1) {
					state = -4;
					return;
				}
				// Header value 4 marks a table-of-contents frame, value 9 a data frame of an
				// embedded file.
				if (Arrays.equals(header1, new byte[] {0x04,0,0,0})) {
					extractTableOfContents(header1, header2, rxPayloadData, rptr, HDLCframeSize, true);
					// Recomputed from the received frame, replacing the value getTOC found, so
					// getDecodedFileSize counts this frame's payload.
					TOCsize = HDLCframeSize - 14; // minus 10 bytes address field and 4 bytes payload data block #
					currentFileInfo.originatorID = originatorID; //copy originatorID to fileInfo 
					flm.saveFileList();
				}
				else {
					if (Arrays.equals(header1, new byte[] {0x09,0,0,0})) {
						extractEmbeddedFiles(header1, header2, rxPayloadData, rptr, HDLCframeSize);
						if (state < 0) {
							return;
						}
					}
				}
				// Only payload counts toward the data-field index, while the file index advances
				// by the full encoded length so it points just past the last written frame.
				totalBytesRead += (HDLCframeSize - 14);	// minus 10 bytes address field and 4 bytes payload data block #
				currentFileInfo.lastValidByteIndex_DataField += (HDLCframeSize - 14); // minus 10 bytes address field and 4 bytes payload data block #
				currentFileInfo.lastValidByteIndex_File += outBufWptr;
				if ((configuration.logFilter & 0x04) == 0x04) log.logEvent("DF/F:" + currentFileInfo.lastValidByteIndex_DataField + "/" + currentFileInfo.lastValidByteIndex_File);
				// Reaching stopByte ends the transfer even if the block holds more frames; later
				// frames of this block are not written.
				if (currentFileInfo.lastValidByteIndex_DataField >= stopByte) {
					state = 4;
					if ((configuration.logFilter & 0x04) == 0x04) log.logEvent("RxFile -> state" + state + "  Transfer Stopped: Received allotted amount");
					// A shortfall or overshoot is only logged, and not at all when the range
					// equals the preview size.
					if (	(currentFileInfo.lastValidByteIndex_DataField != stopByte) &&
							(stopByte != configuration.previewDataFieldSize)) {
						log.logEvent("AB_NORMAL_0006 receive EOF reported/actual don't match" + currentFileInfo.lastValidByteIndex_DataField + " vs " + stopByte);
					}
					flm.saveFileListRequested = true;
					return;
				}
			}
			// Rearms ZDPsocket for the next block and restarts the minimum data rate timer.
			ZDPsocket.start_receiving(rxPayloadData, srcSocketAddress);
			flm.saveFileListRequested = true;
			timerExpiration3 = System.currentTimeMillis() + minDataRateTimer ;
			return;
		}
		}
		else if (state == 4) { // close/complete
			// Closes the output streams first so the size and checksum checks read finished files.
			terminateReceive();
			if (currentFileInfo.lastValidByteIndex_DataField < stopByte) {
				state = -9;
				return;
			}

			// A match means the whole container arrived, so only then is the checksum checked and
			// the file marked complete; a partial range still ends in state 5 without
			// downloadComplete.
			if (getDecodedFileSize() == stopByte) {
				int iret = integrityCheck1();
				if (iret < 0) {
					log.logEvent("AB_NORMAL_0017 Bad checksum in Rx File");
					state = -10;
					return;
				}
				currentFileInfo.downloadComplete = true;
				currentFileInfo.completeTime = System.currentTimeMillis();
			}
			else {
				if ((configuration.logFilter & 0x04) == 0x04)
					log.logEvent("RxFile getDecodedFileSize()=" + getDecodedFileSize() + "/StopByte = " + stopByte);
			}
		
			// 8000 times bytes per millisecond gives bits per second; 1,000,000 bytes in 4000 ms
			// gives 2,000,000.
			currentFileInfo.rxBitRate = (int) (8000 * (stopByte - startByte) / (System.currentTimeMillis() - currentFileInfo.startTime)); //bits per second
			state = 5;
			if ((configuration.logFilter & 0x04) == 0x04) log.logEvent("RxFile -> state" + state + "  Transfer Completed Successfully");
			flm.saveFileListRequested = true;
			return;
		}
	}
	
	public void receivedMessage0x10(byte[] rxBuf) {
        // Only the first call, from state 0, parses the message; repeats are ignored.
        if (state != 0) {
        	return;
        }
		try {
			for ( int i = 10; i < 14; i++) {
				transactionNo[13 - i] = rxBuf[i];
			}
		    startByte = 0L;
		    stopByte = 0L;
			for ( int i = 0; i < 8; i++) {
				// Big-endian assembly: eight bytes 00 00 00 00 00 00 01 00 give 256.
				startByte = ( (startByte << 8) & ~0xff) | (rxBuf[14 + i] & 0xff);
				stopByte = ( (stopByte << 8) & ~0xff) | (rxBuf[22 + i] & 0xff);
			}
			for ( int i = 0; i < 6; i++) {
				primaryFileID[5 - i] = (rxBuf[4 + i]);
			}
			if (flm.fileList != null) currentFileInfo = flm.fileList.searchByFileID(primaryFileID);
			if (currentFileInfo != null) {
				// An existing, complete file must not be received again, so the transfer ends with
				// -1.
				if (currentFileInfo.file.exists()) {
					if (currentFileInfo.downloadComplete) {
						log.logEvent("AB_NORMAL_0001 Should never happen: received 0x10 message for an already complete file");
						state = -1;	//setting state to error
			        	return;
					}
				}
			}
			InetAddress srcIP = InetAddress.getByAddress(new byte[] {rxBuf[30], rxBuf[31], rxBuf[32], rxBuf[33]});
			// Port is big-endian in bytes 34..35; 0x1F 0x90 gives 8080. The masks keep sign
			// extension of the bytes out of the result.
			int srcPort = ((rxBuf[34] << 8) & 0x0000FF00) | (rxBuf[35] & 0x000000FF);
	        srcSocketAddress = new InetSocketAddress(srcIP, srcPort);
			for ( int i = 0; i < 8; i++) {
				txClientID[7 - i]  = (rxBuf[36 + i]);
			}
			if (currentFileInfo == null) {
				presentation = rxBuf[44];
			}
			else {
				currentFileInfo.presentation = rxBuf[44];
			}
			state = 1;
		} catch (IOException ex) {
	        log.logEvent("AB_NORMAL_0002 Should never happen:: received malformed 0x10 message");
	        state = -2;
			return;
		}
		if ((configuration.logFilter & 0x04) == 0x04) log.logEvent("RxFile -> state" + state + "  totalBytesIncoming: " +(stopByte - startByte) + "  Downloading...");
	}

	public void receivedMessage0x111(byte[] rxBuf, DatagramPacket rxDatagramPacket) {

		byte[] receivedTransactionNo = new byte[4];

		for ( int i = 10; i < 14; i++) {
			receivedTransactionNo[13 - i] = rxBuf[i];
		}
		// A message for another transaction is dropped without changing any state.
		if (!Arrays.equals(transactionNo, receivedTransactionNo)) {
			return;
		}
		txState = rxBuf[14];

		if (txState < 0){
			state = -7;  //rxFile.receive0x111
			return;
		}
		// The first reply replaces the 0x10 address with the packet's actual source, so later
		// 0x112 messages and ZDPsocket frames go to where the sender really is.
		if (state == 1) {
	        InetAddress srcIP = rxDatagramPacket.getAddress();
	        int srcPort = rxDatagramPacket.getPort();
	        srcSocketAddress = new InetSocketAddress(srcIP, srcPort);
			ZDPsocket.destSocketAddress = srcSocketAddress;
			// A new transfer gets a FileInfo registered in the file list before any data is
			// written.
			if (currentFileInfo == null) {
				currentFileInfo = new FileInfo();
				for ( int i = 0; i < 6; i++) {
					currentFileInfo.fileID[ i] = primaryFileID[ i];
				}
				currentFileInfo.presentation = presentation;
				flm.fileList.add(currentFileInfo);
			}
			if (currentFileInfo.file == null) {
				// File does not exist. Create new directory incl. new file
				long clipNo = (long) (Math.random() * 0x7fffffff);
				if (Configuration.isLinux()) {
					clipDir = configuration.defaultFilePath + "/" + clipNo + "/";
				}
				else if (Configuration.isWindows()) {
					clipDir = configuration.defaultFilePath + "\\" + clipNo + "\\";
				}
				File rootdir = new File(clipDir);
				while (rootdir.exists()) {
					clipNo++;
					if (Configuration.isLinux()) {
						clipDir = configuration.defaultFilePath + "/" + clipNo + "/";
					}
					else if (Configuration.isWindows()) {
						clipDir = configuration.defaultFilePath + "\\" + clipNo + "\\";
					}
					rootdir = new File(clipDir);
				}
				rootdir.mkdirs();
				currentFileInfo.file = new File(clipDir + clipNo + ".hdlc");
			}
			else {
				// On resume, embedded files are written beside the held file.
				clipDir = currentFileInfo.file.getParent() + File.separator; // resuming: embedded files go beside the held file
			}
			long fl;
			try {
				// Opened in "rw" mode, which keeps existing content, so held frames survive and
				// gotoStartByte can scan them.
				fileOut = new RandomAccessFile(currentFileInfo.file, "rw");
				fl = fileOut.length();
			} catch (FileNotFoundException ex1) {
				state = -8;
				return;
			} catch (IOException ex1) {
				state = -8;
				return;
			}
			// Resuming requires the file to be at least as long as recorded and the requested
			// start to equal the data-field index reached last time.
			if (startByte > 0) {
				if (fl < currentFileInfo.lastValidByteIndex_File) {
					log.logEvent("AB_NORMAL_0003: RxFile -> ERROR lastValidByteIndex_File > actual file size");
					state = -12;
					return;
				}
				if (currentFileInfo.lastValidByteIndex_DataField != startByte) {
					// Last time we didn't transmit Till the end... as requested
					log.logEvent("AB_NORMAL_0004: RxFile -> ERROR start not aligned with last stop position");
					state = -13;
					return;
				}
				byte[] b4startFileID = new byte[6];
				int b4startFrameNo = 0;
				long currentFileStartByte = 0;
				long currentFileEndByte = 0;
				if (TOCsize > 0) currentFileEndByte += TOCsize;
				// Finds the embedded file holding byte startByte - 1, the last byte already held,
				// counting the table of contents first; with hdlcMaxFrameSize 1024 each frame
				// carries 1008 payload bytes, so with TOCsize 200, a 5000-byte file and startByte
				// 2216, byte 2215 is offset 2015 in that file and lies in frame 1.
				for (int i = 0; i < containerFileList.size(); i++) {
					FileInfoTOC currentFileInfoTOC = containerFileList.get(i);
					currentFileStartByte = currentFileEndByte;
					currentFileEndByte += currentFileInfoTOC.decodedFileSize;
					if (	(startByte - 1 >= currentFileStartByte) &&
							(startByte - 1 < currentFileEndByte)) {
						for ( int j = 0; j < 6; j++) {
							b4startFileID[ j] = currentFileInfoTOC.fileID[ j];
						}
						b4startFrameNo = (int) ((startByte - 1 - currentFileStartByte) / (configuration.hdlcMaxFrameSize - 16)); // Frame numbers within each file start at 0
						break ;
					}
					
				}

				// On success fileOut sits just after the frame ending at startByte, so new frames
				// overwrite anything after it.
				if (gotoStartByte(fileOut, startByte, b4startFileID, b4startFrameNo) < 0) {
					state = -13; // no frame of the held file ends at the start byte
					return;
				}
				currentFileInfo.lastValidByteIndex_File = startByteIndex_File;
				if ((configuration.logFilter & 0x04) == 0x04) log.logEvent("fileSeek. waiting for data from tx client..." + startByteIndex_File);
			}
			else {
				currentFileInfo.lastValidByteIndex_File = 0;
			}
		}
		// From state 1 or 2, txState 1 keeps negotiating and 2 or 3 starts receiving; other values
		// leave the state unchanged.
		if (state == 1 || state == 2) {
			if (txState ==  1) {
				state = 2; // negotiating
			}
			else
			if (txState == 2 || txState == 3 ) {
				state = 3; // receiving
				currentFileInfo.startTime = System.currentTimeMillis();
				timerExpiration3 = System.currentTimeMillis() + minDataRateTimer;
				if ((configuration.logFilter & 0x04) == 0x04) log.logEvent("Connected to Tx Client: " + srcSocketAddress);
			}
		}
		else if (state == 3) {
			// While receiving, each matching 0x111 is answered with a status message.
			try {
				sendMessage0x112();
			} catch (IOException ex) {
				state = -1;
		    	return;
			}
		}
	}

	public void receivedMessage0x113(byte[] rxBuf, DatagramPacket rxDatagramPacket) {
		// A 0x113 during negotiation also starts receiving; the message is passed on to ZDPsocket
		// in every state once it exists.
		if (state == 2) {
			state = 3; // receiving
			currentFileInfo.startTime = System.currentTimeMillis();
			timerExpiration3 = System.currentTimeMillis() + minDataRateTimer;
			if ((configuration.logFilter & 0x04) == 0x04) log.logEvent("Connected to Tx Client: " + srcSocketAddress);
		}
		if (ZDPsocket != null) {
			ZDPsocket.receivedMessage0x113(rxBuf, rxDatagramPacket);
		}
	}

	/**
	 * Fields are set to null after closing, so a second call skips them.
	 */
	public void terminateReceive() {
		try {
			if (fileOut != null) {
				fileOut.close();
				fileOut = null;
			}
			if (tempFileOS != null) {
				tempFileOS.flush();
				tempFileOS.close();
				tempFileOS = null;
			}
			tempFile = null;
		} catch (IOException ex) {
			System.err.println(ex);
		}
		// request saving the file list
		flm.saveFileListRequested = true;
	}

	private void extractEmbeddedFiles(	byte[] header1,
										byte[] header2,
										byte[] readBuffer,
										int offset,
										int nBytesRead) {
		if (!Arrays.equals(header1, new byte[] {0x09,0,0,0})) {
			return;
		}
		// Key is the frame bytes 13 down to 10, which gotoStartByte reads as the frame number,
		// XORed with the first four bytes of configuration.ID; the payload is unscrambled in
		// place.
		byte[] key = new byte[4];
		for (int i = 0; i < 4; i++) {
			key[i] = readBuffer[offset + 13 - i];
			key[i] ^= configuration.ID[i];
		}
		Scramble s = new Scramble();
		s.scramble(key, readBuffer, offset + 14, nBytesRead - 14);

		// Data frames can only be unpacked when a table of contents and a target directory exist;
		// otherwise the download is abandoned below.
		if (	(containerFileList.size() != 0) &&
				(clipDir != null)) {
			lastFileID = currentFileID;
			currentFileID = new byte[] {header2[4], header2[5], header2[6], header2[7], header2[8], header2[9]};
			// A change of file ID starts a new embedded file, which must be listed in the table of
			// contents or the transfer ends with -11.
			if (!Arrays.equals(lastFileID, currentFileID)) {
				currentTOCfileIndex = -1;
				for (int i = 0; i < containerFileList.size(); i++) {
					if (Arrays.equals(containerFileList.get(i).fileID, currentFileID)) {
						currentTOCfileIndex = i;
						break;
					}
				}
				if (currentTOCfileIndex < 0) {
					log.logEvent("AB_NORMAL_0007 no TOC found for file to be extracted");
					state = -11;
        			return;
				}
				try {
					if (tempFileOS != null) {
						tempFileOS.flush();
						tempFileOS.close();
						tempFileOS = null;
					}
					// The name comes from the received table of contents, so the path is checked
					// to stay inside clipDir before anything is written.
					tempFile = new File(clipDir + containerFileList.get(currentTOCfileIndex).name);
					if (!isWithinDir(new File(clipDir), tempFile)) {
						tempFile = null;
						state = -11;
						return;
					}
					// FileOutputStream truncates, so each new embedded file starts empty.
					tempFileOS = new FileOutputStream(tempFile);
					tempFileOS.write(readBuffer, offset + 14, nBytesRead - 14);
					// The entry with this ID is closed right after its first frame and parsed by
					// Survey.getFileInfoList; a parse failure is only logged.
					if (Arrays.equals(currentFileID, new byte[] {0x02,0,0,(byte) 0xff,(byte) 0xff,(byte) 0xff})) {
						tempFileOS.flush();
						tempFileOS.close();
						tempFileOS = null;
						boolean XMLValid = Survey.getFileInfoList(tempFile, currentFileInfo, this.clipDir);
						if (!XMLValid) {
							log.logEvent("AB_NORMAL_0020 rxFile: detected wrong XML format when extracting embedded XML file");
						}
					}
				} catch (FileNotFoundException ex) {
					System.err.println(ex);
					state = -11;
					return;
				} catch (IOException ex) {
					System.err.println(ex);
					state = -11;
					return;
				}
			}
			else {
				// A frame continuing a file whose stream is not open cannot be placed, so the
				// transfer ends with -11.
				if (tempFileOS == null) {
					// we entered the tread in the middle of receiving a file, should never happen
					// the only thing we can do is abort this transfer
					state = -11;
        			return;
				}
				try {
					tempFileOS.write(readBuffer, offset + 14, nBytesRead - 14);
				} catch (IOException ex) {
					System.err.println(ex);
					state = -11;
					return;
				}
			}
			// Closes the stream only when this one frame's payload equals the whole decoded size;
			// otherwise it stays open until the file ID changes or terminateReceive runs.
			if (nBytesRead - 14 == containerFileList.get(currentTOCfileIndex).decodedFileSize) {
				try {
					if (tempFileOS != null) {
						tempFileOS.flush();
						tempFileOS.close();
						tempFileOS = null;
					}
				} catch (IOException ex) {
					System.err.println(ex);
					state = -11;
					return;
				}
				tempFile = null;
			}
		}
		else {
			// Clip file not detected. We have to abort. Quit download
			if (currentFileInfo.file != null) {
				try {
					fileOut.close();
					fileOut = null;
				} catch (IOException ex) {
					System.out.println(ex);
				}
				File parentFolder = new File(currentFileInfo.file.getParent());
				// trying to delete the original folder even though it's not empty
				if (	parentFolder.isDirectory()) {
					Util.deleteDir(parentFolder, log);
				}
			}
			flm.fileList.removeByFileID(currentFileInfo.fileID);
			state = -14;	// no TOC or clip directory: clip file not detected
        	return;
		}
	}
	
	/**
	 * Compares canonical paths with a trailing separator, so "/data/clip" accepts
	 * "/data/clip/a.txt" but rejects "/data/clip2/a.txt" and paths that climb out with "..".
	 */
	private static boolean isWithinDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	private void extractTableOfContents(byte[] header1,
										byte[] header2,
										byte[] readBuffer,
										int offset,
										int nBytesRead,
										boolean decrypt) {
		try {
			if (!Arrays.equals(header1, new byte[] {0x04,0,0,0})) {
				return;
			}
			// Only frames just received are unscrambled here; getTOC passes false for the held
			// file.
			if (decrypt) {
				byte[] key = new byte[4];
				for (int i = 0; i < 4; i++) {
					key[i] = readBuffer[offset + 13 - i];
					key[i] ^= configuration.ID[i];
				}
				Scramble s = new Scramble();
				s.scramble(key, readBuffer, offset + 14, nBytesRead - 14);
			}
			String buffer = null;
			try {
				buffer = new String(readBuffer, offset + 14, nBytesRead - 14, "UTF-8");
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			FileInfoTOC fi = null;
			boolean inFileTag = false;
			int endIndexLine = 0;
			int startIndexLine = 0;
			// Reads the payload line by line, matching tags without regard to case.
			StringTokenizer st2 = new StringTokenizer(buffer, "\r\n");
			while (st2.hasMoreTokens()) {
				String line = st2.nextToken();
				if (line != null) {
					if (line.toUpperCase().indexOf("<ORIGINATORID>") >= 0) {
						startIndexLine = line.toUpperCase().indexOf("<ORIGINATORID>");
						endIndexLine = line.toUpperCase().indexOf("</ORIGINATORID>");
						if (endIndexLine > 0) {
							// The decimal ID is stored as eight bytes, low byte first: 258 gives
							// 02 01 00 00 00 00 00 00.
							long originatorIDL = Long.parseLong(line.substring(startIndexLine + "<ORIGINATORID>".length(), endIndexLine));
							originatorID = new byte[8];
							originatorID[0] = (byte) (originatorIDL & 0xFF);
							originatorID[1] = (byte) ((originatorIDL >> 8) & 0xFF);
							originatorID[2] = (byte) ((originatorIDL >> 16) & 0xFF);
							originatorID[3] = (byte) ((originatorIDL >> 24) & 0xFF);
							originatorID[4] = (byte) ((originatorIDL >> 32) & 0xFF);
							originatorID[5] = (byte) ((originatorIDL >> 40) & 0xFF);
							originatorID[6] = (byte) ((originatorIDL >> 48) & 0xFF);
							originatorID[7] = (byte) ((originatorIDL >> 56) & 0xFF);
						}			
					}
					else if (line.toUpperCase().indexOf("<FILE>") >= 0) {
						// A FILE block collects one entry, which is appended to containerFileList
						// only at its closing tag.
						fi = new FileInfoTOC();
						inFileTag = true;
					}
					else if (line.toUpperCase().indexOf("</FILE>") >= 0) {
						if (inFileTag) {
							containerFileList.add(fi);
						}
						inFileTag = false;
						fi = null;
					}
					else if (!inFileTag) {
						state = -18;
						return;
					}
					else {
						try {
							// Each tag inside a FILE block must close on the same line, and its
							// number must parse, or parsing stops with -8.
							if (line.toUpperCase().indexOf("<NAME>") >= 0) {
								startIndexLine = line.toUpperCase().indexOf("<NAME>");
								endIndexLine = line.toUpperCase().indexOf("</NAME>");
								if (endIndexLine > 0) {
									fi.name  = line.substring(startIndexLine + "<NAME>".length(), endIndexLine);
								}
								else {
									state = -8;
									return;
								}
							}
							else if (line.toUpperCase().indexOf("<SIZE>") >= 0) {
								startIndexLine = line.toUpperCase().indexOf("<SIZE>");
								endIndexLine = line.toUpperCase().indexOf("</SIZE>");
								if (endIndexLine > 0) {
									fi.decodedFileSize = Long.parseLong(line.substring(startIndexLine + "<SIZE>".length(), endIndexLine));
								}
								else {
									state = -8;
									return;
								}
							}
							else if (line.toUpperCase().indexOf("<CHECKSUM>") >= 0) {
								startIndexLine = line.toUpperCase().indexOf("<CHECKSUM>");
								endIndexLine = line.toUpperCase().indexOf("</CHECKSUM>");
								if (endIndexLine > 0) {
									fi.checksum = Long.parseLong(line.substring(startIndexLine + "<CHECKSUM>".length(), endIndexLine));
								}
								else {
									state = -8;
									return;
								}
							}
							else if (line.toUpperCase().indexOf("<FILEID>") >= 0) {
								startIndexLine = line.toUpperCase().indexOf("<FILEID>");
								endIndexLine = line.toUpperCase().indexOf("</FILEID>");
								long fileIDL = 0;      
								if (endIndexLine > 0) {
									fileIDL = Long.parseLong(line.substring(startIndexLine + "<FILEID>".length(), endIndexLine));
									fi.fileID = Util.convertFileIDtoByteArray(fileIDL);
								}
								else {
									state = -8;
									return;
								}
							}
						}
						catch (NumberFormatException ex) {
							state = -8;
							return;
						}
						catch (Exception ex) {
							state = -8;
							return;
						}
					}
				}
		    }
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}
	
	/**
	 * Scans the held frames for the one whose payload ends exactly at data byte startByte; returns
	 * 1 and stores the file offset after it in startByteIndex_File, 0 for startByte 0, and a
	 * negative code otherwise.
	 */
	private int gotoStartByte(RandomAccessFile RAfileIn, long startByte, byte[] b4startFileID, int b4startFrameNo) {
		long fileInRptr = 0;
		long currentByte = 0;
		try {
			// reset readers
			RAfileIn.seek(0);
		} catch (IOException ex4) {
			return -1;
		}
		if (startByte == 0) {
			return 0;
		}
		byte[] inBuf = new byte[2 * configuration.hdlcMaxFrameSize + 20];
		int inBufWptr = 0;
		boolean scanSkipnMethod, searchSOF;
		// Near the start, frames are counted from offset 0; further in, the frame is searched by
		// file ID and frame number after a seek, since a frame ending at data byte startByte ends
		// at a file offset no smaller than startByte.
		if (startByte <= 2 * configuration.hdlcMaxFrameSize) {
			// startByte lies within the first two frames: no initial seek possible
			scanSkipnMethod = true;
			searchSOF = false;
		}
		else {
			scanSkipnMethod = false;
			searchSOF = true;
		}
		while (true) {
			if (!scanSkipnMethod) {
				// skip/seek an initial distance to start searching, minus two frames (since frames are not byte-aligned, we cannot seek directly to position startByte)
				try {
					RAfileIn.seek(startByte - 2 * configuration.hdlcMaxFrameSize);
					fileInRptr = startByte - 2 * configuration.hdlcMaxFrameSize;
					scanSkipnMethod = true;	// real scan-skip-n only once
				} catch (IOException ex1) {
					return -3;
				}
			}
			int inBufBytesRead = 0;
		    try {
		    	// Fills the buffer up to its size or the end of the file; an empty buffer at the
		    	// end of the file gives -4.
		    	int inBufBytesReadRequest = Math.min((int) (RAfileIn.length() - fileInRptr), inBuf.length - inBufWptr);
				if (inBufBytesReadRequest == 0 && inBufWptr == 0) {
					return -4;
				}
		    	inBufBytesRead = RAfileIn.read(inBuf, inBufWptr, inBufBytesReadRequest);
			} catch (EOFException ex2) {
	    		return -4;
			} catch (IOException ex3) {
			    return -1;
			}
			if (inBufBytesRead > 0) {
				inBufWptr += inBufBytesRead;
				fileInRptr += inBufBytesRead;
			}
			else {
				if (inBufBytesRead == -1) {
					return -4;
				}
			}
			int frameStart = -1;
			int frameEnd = -1;
			// A frame starts at a 0x7e preceded by another 0x7e, since each written frame has its
			// own opening and closing flag, or at buffer index 0 when the next byte is not a flag.
			if (	(inBuf[0] == 0x7e) && 
					(inBufWptr > 1) &&
					(inBuf[1] != 0x7e)) {
				frameStart = 0;
			}
			for ( int i = 1; i < inBufWptr; i++) {
				if (inBuf[i] == 0x7e) {
					if (frameStart < 0) {
						if (	(inBuf[i - 1] == 0x7e)) {
							frameStart = i;
						}
					}
					else {
						if (	(frameEnd < 0) && 
								(inBuf[i - 1] != 0x7e)) {
							frameEnd = i;
							break;
						}
					}
				}
			}
			if (frameStart < 0) {
				return -5;
			}
			// Without a closing flag, the partial frame is shifted to the buffer start and more is
			// read.
			if (frameEnd < 0) {
				if (inBufBytesRead <= 0) {
					return -4; // nothing more to read: the file ends in an incomplete frame
				}
				for ( int i = frameStart; i < inBuf.length; i++) {
					inBuf[i - frameStart] = inBuf[i];
				}
				inBufWptr -= frameStart;
				continue;
			}
			// sufficient data received: extract the HDLC frame
			byte[] b = new byte[configuration.hdlcMaxFrameSize];
			int bwptr = 0;
			boolean byteStuffingFlag = false;
			// Reverses the byte stuffing: 0x7d is dropped and the following byte is XORed with
			// 0x20.
			for ( int i = frameStart + 1; i < frameEnd; i++) {
				if (inBuf[i] == 0x7d) {
					byteStuffingFlag = true;
				}
				else {
					byte c = inBuf[i];
					if (byteStuffingFlag) {
						c ^= 0x20; 
						byteStuffingFlag = false;
					}
					if (bwptr >= b.length) {
						break;
					}
					b[bwptr++] = c;
				}
			}
			if (bwptr <= 2) {
				return -6;
			}
			bwptr -= 2; // exclude Frame Check Sequence (2 bytes)
			
			// Moves the bytes after the closing flag to the buffer start for the next pass.
			if (frameEnd + 1 != inBuf.length) {
				for ( int i = frameEnd + 1; i < inBuf.length; i++) {
					inBuf[i - frameEnd - 1] = inBuf[i];
				}
				inBufWptr -= frameEnd + 1;
			}
			else {
				inBufWptr = 0;
			}
			currentByte += bwptr - 14; // exclude address field and payload data block #
			// When counting, frames are skipped until the running total equals startByte; a start
			// falling inside a frame gives -9, e.g. with 1008 payload bytes per frame, startByte
			// 1500 lies between totals 1008 and 2016.
			if (!searchSOF && (startByte != currentByte)) {
				if (	(startByte != currentByte - bwptr + 14) &&
						(startByte < currentByte)) {
					if (	(startByte > currentByte - bwptr + 14) &&
							(startByte < currentByte)) {
						return -9;
					}
				}
				continue;
			}
			// Frame number is big-endian in frame bytes 10..13.
			int frameNo = 0x000000ff & ((int) b[10]);
			frameNo = ( (frameNo << 8) & ~0x000000ff) | (0x000000ff & ((int) b[11]));
			frameNo = ( (frameNo << 8) & ~0x000000ff) | (0x000000ff & ((int) b[12]));
			frameNo = ( (frameNo << 8) & ~0x000000ff) | (0x000000ff & ((int) b[13]));
			// counting from the start, the frame ending at the start byte is the one; searching, the one with that file ID and frame number
			if (!searchSOF || Arrays.equals(b4startFileID, new byte[] {b[9], b[8], b[7], b[6], b[5], b[4]})) {
				if (!searchSOF || (frameNo == b4startFrameNo)) {
					// position the reader at the start of the frame following the found one
					fileInRptr -= inBufWptr;
					try {
						RAfileIn.seek(fileInRptr);
						startByteIndex_File = fileInRptr;
						return 1;
					} catch (IOException ex) {
						return -1;
					}
				}
				// Passing the wanted frame number within the right file means it is not held,
				// giving -8.
				if (frameNo > b4startFrameNo) {
					return -8;
				}
			}
		}
	}
	
	private void sendMessage0x112()  throws IOException {
		// Fifteen bytes: 00 00 01 12, six random bytes, the transaction number in wire order and
		// the current state as the last byte.
		byte[] message = new byte[15];
		message[0] = 0;
		message[1] = 0;
		message[2] = 1;
		message[3] = 0x12;
		for ( int i = 4; i < 10; i++) {
			message[i] = (byte) (Math.random() * 0x100);
		}
		message[10] = transactionNo[3];
		message[11] = transactionNo[2];
		message[12] = transactionNo[1];
		message[13] = transactionNo[0];
		message[14] = (byte) (state & 0xFF);

		if ((configuration.logFilter & 0x04) == 0x04) log.logEvent("tx" + Util.ByteArray2HexString(message, 0, message.length));
		// Key is bytes 13 down to 10 XORed with txClientID; only the state byte at offset 14 is
		// scrambled, after logging the plain message.
		byte key[] = new byte[4];
		for ( int i = 0; i < 4; i++) {
			key[ i] = message[13 - i];
			key[ i] ^= txClientID[ i];
		}
    	Scramble s = new Scramble();
		s.scramble(key, message, 14, message.length - 14);
		DatagramPacket txDatagramPacket = new DatagramPacket(	message,
				message.length,
				srcSocketAddress);	
		
		datagramSocket.send(txDatagramPacket);
		
		try {
			// Pauses txPacketSpacing milliseconds after each send, which also delays the caller.
			Thread.sleep(configuration.txPacketSpacing);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// reads the table of contents of an existing file; returns its data size
	private int getTOC()
	{
		FileInputStream fileIS = null;
		HdlcInputStream hdlcIn = null;
	    int nBytesRead = 0;

	    // With no held file or nothing read, nBytesRead stays 0 and the result is -14, which
	    // callers treat as no table of contents; the first frame's payload size is returned
	    // whether or not it is one.
	    if (state < 0) return -1;
		if(	currentFileInfo != null &&
			currentFileInfo.file.exists()) 
		{
			try {
				fileIS = new FileInputStream(currentFileInfo.file);
				hdlcIn = new HdlcInputStream(fileIS, configuration, false);
				byte[] readBuffer = new byte[configuration.hdlcMaxFrameSize];

            	nBytesRead = hdlcIn.read(readBuffer);
				if (nBytesRead > 0) {
					if (Arrays.equals(hdlcIn.header1, new byte[] {0x04,0,0,0})) {
						extractTableOfContents(hdlcIn.header1, hdlcIn.header2, readBuffer, 0, nBytesRead, false);
					}
				}
            
			} catch (FileNotFoundException ex) {
				System.err.println(ex);
			} 

		}

		try 
		{
			if (hdlcIn != null)
			{
				hdlcIn.close();
				hdlcIn = null;
			}
			if (fileIS != null)
			{
				fileIS.close();
				fileIS = null;
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
    
		return nBytesRead-14;
	}
	
	// for file size check
	private int getDecodedFileSize()
	{
		// Table of contents payload plus all listed sizes: 200 + 5000 + 3000 gives 8200; -1 when
		// no table of contents is known.
		if (TOCsize < 0) return -1;
		int decodedFileSize = 0;
		decodedFileSize += TOCsize;
		for (int i = 0; i < containerFileList.size(); i++) 
		{
			FileInfoTOC currentFileInfoTOC = containerFileList.get(i);
			decodedFileSize += currentFileInfoTOC.decodedFileSize;
		}
		return decodedFileSize;
	}
	
	// for file checksum check
	int integrityCheck1() {
	
		FileInputStream fileIS = null;
		HdlcInputStream hdlcIn = null;
	    long checksum = 0; 
	    int ret = 0;
		try {
			fileIS = new FileInputStream(currentFileInfo.file);
			hdlcIn = new HdlcInputStream(fileIS, configuration, false);
			byte[] readBuffer = new byte[configuration.hdlcMaxFrameSize];

        	while ((nBytesRead = hdlcIn.read(readBuffer)) > 0)
        	{
        		if (!Arrays.equals(hdlcIn.header1, new byte[] {0x04,0,0,0})) {
            		// Java bytes are signed, so a payload byte 0xFF adds -1 to the sum.
            		for (int i = 14; i < nBytesRead; i++) checksum += readBuffer[i];
                }
        	}   			

        	long checksum0 = 0;
    		for (int i = 0; i < containerFileList.size(); i++) 
    		{
    			FileInfoTOC currentFileInfoTOC = containerFileList.get(i);
    			checksum0 += currentFileInfoTOC.checksum;
    		} 			
    		
    		if (checksum == checksum0) 
    			ret = 0;
    		else 
    			ret = -1;

		} 
		catch (FileNotFoundException e) 
		{
				ret = -1;
		}

		try 
		{
			if (hdlcIn != null)
			{
				hdlcIn.close();
				hdlcIn = null;
			}
			if (fileIS != null)
			{
				fileIS.close();
				fileIS = null;
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return ret;
	}

	
}

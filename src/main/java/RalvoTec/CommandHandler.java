package RalvoTec;

import Common100D.Configuration;
import Common100D.Configuration_management;
import Common100D.FileInfo;
import Common100D.Log;
import Common100D.NCC;
import Common100D.Scramble;
import Common100D.UserActivity;
import Common100D.Util;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class CommandHandler implements Runnable {
	public Configuration_management cm = null;
	public Configuration configuration = null;

	public FileListManagement flm = null;
	public Survey survey = null;

	public PlayerInterface pi = null;

	private DeformatThread deformatThreadRunnable = null;
	private Thread deformatThread = null;

	public UserActivity ua = new UserActivity();
	public long nextHeartbeatTime = 0;
	public long lastHeartbeatTime = 0;
	public DatagramSocket GPSocket = null;
	private DatagramSocket backdoorSocket = null;

	private byte[] rxtxmessage;
	private int rxtxmessageLength = 0;
	public Log log = null;

	public DatagramPacket rxDatagramPacket = null;
	public byte[] rxBuf = null;

	public ArrayList<RxFile> downloadList = new ArrayList<RxFile>(0);
	public ArrayList<TxFile> uploadList = new ArrayList<TxFile>(0);
	public GarbageCollection garbageCollection;

	public long lastNCCresponse = 0L;
	public final long timer1 = 60L * 1000L * 60L + 100000L;

	private long startPlaytime;

	public ArrayList URLrequestList = new ArrayList();

	public PowerManagement pm = null;
	private long nextPMcheck = 0, PMcheckTimeout = 55000;

	private final int maxNumberSimultaneousDownloads = 1;
	private FileInfo fileCurrentlyPlaying = null;

	public long message0x02SentTimer, message0x12SentTimer;
	public long message0x12checkTimer = 0; /*
											 * check every minute if disk space needs to be updated with NCC
											 */
	private boolean startedBrowserOnce = false;

	public final String URLDIMENSIONS = "http://www.vendor.example/intl/en/home.html";

	public CommandHandler(Configuration_management cm, DatagramSocket backdoorSocket, Log log) {
		this.configuration = cm.configuration;
		this.cm = cm;
		this.backdoorSocket = backdoorSocket;
		this.log = log;
		rxtxmessage = new byte[configuration.hdlcMaxFrameSize];
		try {
			GPSocket = new DatagramSocket();
			GPSocket.setReceiveBufferSize((int) (configuration.hdlcMaxFrameSize * 1.04));
			GPSocket.setSendBufferSize((int) (configuration.hdlcMaxFrameSize * 1.04));
			GPSocket.setSoTimeout(1); // setting Timeout to 1ms
		} catch (Exception e) {
			System.err.println(e);
		}
		rxBuf = new byte[configuration.datagramMaxSize];
		rxDatagramPacket = new DatagramPacket(rxBuf, rxBuf.length);
		try {
			while (true) {
				GPSocket.receive(rxDatagramPacket);
				log.logEvent("AB_NORMAL_0013 detected leftover messages in GPsocket");
			}
		} catch (IOException e) {
			// will bring up error when GPSocket.receive times out: thats what
			// we want here.

			flm = new FileListManagement(configuration);
			garbageCollection = new GarbageCollection(configuration, flm, log);
			survey = new Survey(configuration, flm, log);
			nextHeartbeatTime = System.currentTimeMillis() + 2000;
			if (Configuration.isWindows()) {
				pm = new PowerManagement();
			}
		}
		// spawn PlayerInterface
		pi = new PlayerInterface(configuration);
	}

	public void run() {
		boolean playerStarted = pi.connect();
		if (playerStarted) {
			DataMover.status1 |= 1;
		}

		while (true) {
			long currentTimeMillis = System.currentTimeMillis();
			if (pi.hdlcInputStream != null) {
				rxtxmessageLength = pi.hdlcInputStream.read(rxtxmessage);

				if (rxtxmessageLength > 0) {
					/*
					 * Log what just got received
					 */
					if ((configuration.logFilter & 8) != 0) {
						log.logEvent("RX" + Util.ByteArray2HexString(rxtxmessage, 0, rxtxmessageLength));
					}
					if (Arrays.equals(pi.hdlcInputStream.header1, new byte[] { 0x01, 0, 0, 0 })) {
						receivedMessage0x01();

					} else if (Arrays.equals(pi.hdlcInputStream.header1, new byte[] { 0x03, 0, 0, 0 })) {
						/*
						 * Message type 0x03 FILE LIST REQUEST FROM PLAYER
						 */
						receivedMessage0x03(currentTimeMillis);

					} else if (Arrays.equals(pi.hdlcInputStream.header1, new byte[] { 0x05, 0, 0, 0 })) {
						/*
						 * Message type 0x05 SOUND VOLUME FROM PLAYER
						 */
						receivedMessage0x05();

					} else if (Arrays.equals(pi.hdlcInputStream.header1, new byte[] { 0x06, 0, 0, 0 })) {
						/*
						 * Message type 0x06 PLAY FILE REQUEST FROM PLAYER
						 */
						fileCurrentlyPlaying = receivedMessage0x06();
						// let the playing file also have higher priority for download
						immediateFileRequest(fileCurrentlyPlaying);

					} else if (Arrays.equals(pi.hdlcInputStream.header1, new byte[] { 0x07, 0, 0, 0 })) {
						/*
						 * Message type 0x07 STOP PLAYING THE FILE OR TERMINATE DATAMOVER REQUEST FROM PLAYER
						 */
						if (receivedMessage0x07()) {
							return;
						}

					} else if (Arrays.equals(pi.hdlcInputStream.header1, new byte[] { 0x0D, 0, 0, 0 })) {
						/*
						 * Message type 0x0D PLAYBACK FINISHED
						 */
						DataMover.status1 &= ~2; // reset bit
						if (deformatThread != null) {
							if (deformatThread.isAlive()) {
								long cumulativePlaytime = currentTimeMillis - startPlaytime;
								FileInfo fi = null;
								if (flm.fileList != null) {
									fi = flm.fileList.searchByFileID(deformatThreadRunnable.fileID);
								}
								if (fi != null) {
									fi.cumulativePlaytime += cumulativePlaytime;
									if ((configuration.logFilter & 0x40) != 0) {
										log.logEvent("cumulative playtime: " + fi.cumulativePlaytime);
									}
								}
								deformatThreadRunnable.interruptFileTransferFlag = true; // trigger
								// thread
								// death
							}
						}

						fileCurrentlyPlaying = null;

					} else if (Arrays.equals(pi.hdlcInputStream.header1, new byte[] { 0x15, 0, 0, 0 })) {
						/*
						 * Message type 0x15 create a container file from media, thumbnail and XML files
						 */
						generateHDLCcontainerFile();

					} else if (Arrays.equals(pi.hdlcInputStream.header1, new byte[] { 0x19, 0, 0, 0 })) {
						/*
						 * Message type 0x19 filename to request from NCC
						 */
						forwardMessage2NCC();

					} else if (Arrays.equals(pi.hdlcInputStream.header1, new byte[] { 0x1B, 0, 0, 0 })) {
						/*
						 * Message type 0x1B delete file request
						 */
						receivedMessage0x1B();

					} else if (Arrays.equals(pi.hdlcInputStream.header1, new byte[] { 0x1E, 0, 0, 0 })) {
						/*
						 * Message type 0x1E request to NCC either for "CP Register" or for "Send URL" forward the frame to the NCC
						 */
						forwardMessage2NCC();

					}
					continue; // there may be more than 1 message received
					// in a row buffered in the input stream
				}

			} else {
				DataMover.status1 &= ~1; // reset bit
			}

			/**
			 * The following are timed events:
			 */

			/*
			 * heartbeat message goes to all NCCs if no reply has been received for more than timer1, otherwise to the default NCC
			 */
			if (survey == null) {
				if ((currentTimeMillis - lastNCCresponse) > timer1) {
					pageAllNCCs();
					message0x12SentTimer = 0; // reset timer for Disk Space Report again
					message0x12checkTimer = 0;
				} else {
					sendMessage0x0C(configuration.nccDefaultIndex, true, false);
					sendMessage0x12(); // check at same time if disk space needs to be
					// updated
				}
			} else {
				survey.proceed(); // drives the state machine of survey completion
			}

			/*
			 * garbage collection runs once the survey is finished
			 */
			if (survey == null) {
				garbageCollection.proceed();
			} else if ((survey.state == 5) || (survey.state < 0)) {
				survey = null;
			}

			/*
			 * save the file list if requested
			 */
			if (flm.saveFileListRequested) {
				flm.saveFileList();
			}

			/*
			 * schedule a fileID for download, prioritize file currently playing
			 */
			immediateFileRequest(fileCurrentlyPlaying);

			/*
			 * set ExecutionState of PowerManagement if needed
			 */
			if (pm != null) {
				PMcheck();
			}

			/**
			 * The following will unblock after a timeout of DatagramSocket.setSoTimeout (1 msec)
			 */
			try {
				GPSocket.receive(rxDatagramPacket);
				int senderNCCindex = -1; // the first NCC with the sender's address
				for (int k = 0; k < configuration.nccArray.size(); k++) {
					if (Arrays.equals(configuration.nccArray.get(k).inetAddress.getAddress(), rxDatagramPacket.getAddress().getAddress())) {
						senderNCCindex = k;
						break;
					}
				}
				if ((senderNCCindex < 0) && (rxBuf[2] == 0)) {
					continue; // NCC messages (types below 0x100) are accepted from the NCCs alone; ZDP messages come from peers
				}

				/*
				 * Check out which NCC had most recently responded
				 */
				if (((currentTimeMillis - lastNCCresponse) > timer1) && (senderNCCindex >= 0)) {
					configuration.nccDefaultIndex = senderNCCindex;
					cm.saveConfiguration();
					if ((configuration.logFilter & 0x10) == 0x10) {
						log.logEvent("New default NCC" + senderNCCindex);
					}
				}

				lastNCCresponse = currentTimeMillis;

				byte[] key = new byte[4];
				for (int i = 0; i < 4; i++) {
					key[i] = rxBuf[13 - i];
					key[i] ^= configuration.ID[i];
				}
				Scramble s = new Scramble();
				s.scramble(key, rxBuf, 14, rxDatagramPacket.getLength() - 14); // payload starts at byte 14

				byte[] msgType = new byte[4];
				for (int i = 0; i < 4; i++) {
					msgType[3 - i] = rxBuf[i];
				}

				if (Arrays.equals(msgType, new byte[] { 0x14, 0x01, 0, 0 }) || Arrays.equals(msgType, new byte[] { 0x15, 0x01, 0, 0 })) {
					if ((configuration.logFilter & 0x100) != 0) {
						log.logEvent("rx" + Util.ByteArray2HexString(rxBuf, 0, Math.min(18, rxDatagramPacket.getLength())) + "...");
					}
				} else {
					if ((configuration.logFilter & 1) != 0) {
						log.logEvent("rx" + Util.ByteArray2HexString(rxBuf, 0, rxDatagramPacket.getLength()));
					}
				}

				if (Arrays.equals(msgType, new byte[] { 0x0F, 0, 0, 0 })) {
					/*
					 * Message type 0x0F: receive content request from NCC
					 */
					TxFile txFile = new TxFile(rxBuf, GPSocket, configuration, flm, log);
					uploadList.add(txFile);
					DataMover.status1 |= 8; // set bit

				} else if (Arrays.equals(msgType, new byte[] { 0x10, 0, 0, 0 })) {
					/*
					 * Message type 0x10: file content from NCC
					 */
					RxFile rxFile = new RxFile(rxBuf, GPSocket, configuration, flm, log);
					downloadList.add(rxFile);
					DataMover.status1 |= 4; // set bit

				} else if (Arrays.equals(msgType, new byte[] { 0x11, 0, 0, 0 })) {
					/*
					 * Message type 0x11: presentation change or expiry of a file
					 */
					receivedMessage0x11();

				} else if (Arrays.equals(msgType, new byte[] { 0x13, 0, 0, 0 })) {
					/*
					 * Message type 0x13: NCC file list request
					 */
					if (survey != null) {
						continue; // ignore request if Survey is in progress
					}
					receivedMessage0x13();

				} else if (Arrays.equals(msgType, new byte[] { 0x18, 0, 0, 0 })) {
					/*
					 * Message type 0x18: CP status confirmation
					 */
					CPstatusConfirm();

				} else if (Arrays.equals(msgType, new byte[] { 0x1A, 0, 0, 0 })) {
					/*
					 * Message type 0x1A: Ping
					 */
					sendMessage0x1A();

				} else if (Arrays.equals(msgType, new byte[] { 0x1F, 0, 0, 0 })) {
					/*
					 * Message type 0x1F URL Request
					 */
					sendMessage0x1F();

				} else if (Arrays.equals(msgType, new byte[] { 0x11, 0x01, 0, 0 })) {
					/*
					 * Message type 0x111: Upgrade Request
					 */
					for (int i = 0; i < downloadList.size(); i++) {
						RxFile rxFile = downloadList.get(i);
						if (rxFile != null) {
							rxFile.receivedMessage0x111(rxBuf, rxDatagramPacket); // will dispatch it to the appropriate ZDP socket object
						}
					}

				} else if (Arrays.equals(msgType, new byte[] { 0x12, 0x01, 0, 0 })) {
					/*
					 * Message type 0x112: Upgrade Request
					 */
					for (int m = 0; m < uploadList.size(); m++) {
						TxFile txFile = uploadList.get(m);
						if (txFile != null) {
							txFile.receivedMessage0x112(rxBuf, rxDatagramPacket); // will dispatch it to the appropriate ZDP socket object
						}
					}

				} else if (Arrays.equals(msgType, new byte[] { 0x13, 0x01, 0, 0 })) {
					/*
					 * Message type 0x113: ACK
					 */
					for (int i = 0; i < downloadList.size(); i++) {
						RxFile rxFile = downloadList.get(i);
						if (rxFile != null) {
							rxFile.receivedMessage0x113(rxBuf, rxDatagramPacket); // will dispatch it to the appropriate ZDP socket object
						}
					}

				} else if (Arrays.equals(msgType, new byte[] { 0x14, 0x01, 0, 0 })) {
					/*
					 * Message type 0x114: Last Ctrl Pkt
					 */
					for (int i = 0; i < downloadList.size(); i++) {
						RxFile rxFile = downloadList.get(i);
						ZDPsocket zdpSocket = rxFile.ZDPsocket;
						if (zdpSocket != null) {
							zdpSocket.receivedMessage0x114(rxBuf, rxDatagramPacket); // dispatch it to the appropriate ZDP socket object
						}
					}

				} else if (Arrays.equals(msgType, new byte[] { 0x15, 0x01, 0, 0 })) {
					/*
					 * Message type 0x115: COMPLETE
					 */
					for (int i = 0; i < uploadList.size(); i++) {
						TxFile txFile = uploadList.get(i);
						ZDPsocket zdpSocket = txFile.ZDPsocket;
						if (zdpSocket != null) {
							zdpSocket.receivedMessage0x115(rxBuf, rxDatagramPacket); // dispatch it to the appropriate ZDP socket object
						}
					}

				} else if (Arrays.equals(msgType, new byte[] { 0x16, 0x01, 0, 0 })) {
					/*
					 * Message type 0x116: ABORT
					 */
					for (int i = 0; i < uploadList.size(); i++) {
						TxFile txFile = uploadList.get(i);
						ZDPsocket zdpSocket = txFile.ZDPsocket;
						if (zdpSocket != null) {
							zdpSocket.receivedMessage0x116(rxBuf, rxDatagramPacket); // dispatch it to the appropriate ZDP socket object
						}
					}
				}
				continue; // there may be more than 1 message received in a row

			} catch (IOException e) {
				/*
				 * 1. deregister finished jobs from downloadList and uploadList
				 */
				cleanUploadList();
				cleanDownloadList();

				/*
				 * 2. check the backdoor socket for local requests
				 */
				try {
					backdoorSocket.receive(rxDatagramPacket);
					if (!rxDatagramPacket.getAddress().isLoopbackAddress()) {
						continue; // only loopback senders are accepted
					}

					/*
					 * Decrypt the rest of the message
					 */
					byte[] key = new byte[4];
					for (int i = 0; i < 4; i++) {
						key[i] = rxBuf[13 - i];
						key[i] ^= configuration.ID[i];
					}
					Scramble s = new Scramble();
					s.scramble(key, rxBuf, 14, rxDatagramPacket.getLength() - 14); // payload starts at byte 14

					/*
					 * Log what just got received
					 */
					if ((configuration.logFilter & 1) != 0) {
						log.logEvent("rx" + Util.ByteArray2HexString(rxBuf, 0, rxDatagramPacket.getLength()));
					}

					/*
					 * Parse backdoor events
					 */
					byte[] msgType = new byte[4];
					for (int i = 0; i < 4; i++) {
						msgType[3 - i] = rxBuf[i];
					}

					if (Arrays.equals(msgType, new byte[] { 0x1C, 0, 0, 0 })) {
						/*
						 * Message type 0x1C restart request from C-Panel
						 */
						receivedMessage0x1C(currentTimeMillis);

					} else if (Arrays.equals(msgType, new byte[] { 0x1D, 0, 0, 0 })) {
						/*
						 * Message type 0x1D URL request
						 */
						receivedMessage0x1D();

					} else if (Arrays.equals(msgType, new byte[] { 0x23, 0, 0, 0 })) {
						/*
						 * Message type 0x23 DATAMOVER SHUTDOWN REQUEST FROM C-PANEL
						 */
						if (receivedMessage0x23()) {
							return;
						}
					}
				} catch (IOException e1) {
					/*
					 * does nothing when timeout
					 */
				}

				/*
				 * Proceed to the download/upload jobs currently maintained
				 */
				ua.proceed(currentTimeMillis); // inactivity timer
				if (ua.howLongInactive(currentTimeMillis) < configuration.HeartbeatTimeout) {
					DataMover.status1 |= 0x10;
				} else {
					DataMover.status1 &= ~0x10; // reset bit
				}

				for (int m = 0; m < uploadList.size(); m++) {
					TxFile txFile = uploadList.get(m);
					txFile.proceed();
				}

				for (int m = 0; m < downloadList.size(); m++) {
					RxFile rxFile = downloadList.get(m);
					rxFile.proceed();
				}

				if (uploadList.size() > 0) {
					/*
					 * uploads in progress, rerun main loop without pause
					 */
					continue;
				}
			}

			/*
			 * mark browser start once the player is up and an NCC has responded
			 */
			startBrowserOnce(currentTimeMillis);

			try {
				Thread.sleep(100);
			} catch (Exception e) {
				System.err.println(e);
			}

		} // end of main loop
	}

	public void receivedMessage0x03(long currentTimeMillis) {
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];
		int wptr = 0;
		header1[0] = (byte) 0x04;
		header1[1] = 0;
		header1[2] = 0;
		header1[3] = 0;
		for (int i = 0; i < 10; i++) {
			header2[i] = (byte) 0x00;
		}

		/*
		 * Compile XML file listing files of interest to the player
		 */
		StringWriter sw = new StringWriter();
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			// ROOT
			Element root = doc.createElement("FILELIST");
			doc.appendChild(root);

			for (int i = 0; i < flm.fileList.size(); i++) {
				FileInfo fi = flm.fileList.get(i);
				if ((fi.expire >= currentTimeMillis) && (fi.file != null)
						&& ((fi.presentation == 1) || (fi.presentation == 2) || (fi.presentation == 5)
								|| (fi.presentation == 6) || (fi.presentation == 8) || fi.presentation == 61 || fi.presentation == 62)
						&& ((fi.presentation != 6 && fi.presentation != 61 && fi.presentation != 62) || fi.downloadComplete)
						&& ((fi.presentation != 6) || Configuration.isWindows()) 
						&& ((fi.presentation != 61) || Configuration.isMac()) 
						&& ((fi.presentation != 62) || Configuration.isLinux()) 
						&& (((fi.presentation != 1) && (fi.presentation != 2))
								|| (fi.lastValidByteIndex_DataField >= configuration.previewDataFieldSize) || (fi.downloadComplete))) {

					// FILE
					Element fileEle = doc.createElement("FILE");
					root.appendChild(fileEle);

					// the 6 bytes of FILEID are displayed as one number
					Element fileIDEle = doc.createElement("FILEID");
					fileEle.appendChild(fileIDEle);
					long fileIDL = (long) fi.fileID[5];
					fileIDL = (fileIDL << 8) | (fi.fileID[4] & 0xff);
					fileIDL = (fileIDL << 8) | (fi.fileID[3] & 0xff);
					fileIDL = (fileIDL << 8) | (fi.fileID[2] & 0xff);
					fileIDL = (fileIDL << 8) | (fi.fileID[1] & 0xff);
					fileIDL = (fileIDL << 8) | (fi.fileID[0] & 0xff);
					Text fileIDText = doc.createTextNode(Long.toString(fileIDL));
					fileIDEle.appendChild(fileIDText);

					Element pathEle = doc.createElement("PATH");
					fileEle.appendChild(pathEle);
					Text pathText = doc.createTextNode(fi.file.getAbsolutePath());
					pathEle.appendChild(pathText);

					Element titleEle = doc.createElement("TITLE");
					fileEle.appendChild(titleEle);
					Text titleText = doc.createTextNode(fi.title);
					titleEle.appendChild(titleText);

					Element descriptionEle = doc.createElement("DESCRIPTION");
					fileEle.appendChild(descriptionEle);
					Text descriptionText = doc.createTextNode(fi.description);
					descriptionEle.appendChild(descriptionText);

					Element durationEle = doc.createElement("DURATION");
					fileEle.appendChild(durationEle);
					Text durationText = doc.createTextNode(Integer.toString(fi.duration));
					durationEle.appendChild(durationText);

					// SIZE displays the decoded file size
					Element sizeEle = doc.createElement("SIZE");
					fileEle.appendChild(sizeEle);
					Text sizeText = doc.createTextNode(Long.toString(fi.decodedFileSize));
					sizeEle.appendChild(sizeText);

					Element linkEle = doc.createElement("LINK");
					fileEle.appendChild(linkEle);
					if (fi.link != null) {
						Text linkText = doc.createTextNode(fi.link);
						linkEle.appendChild(linkText);
					}

					Element pictureEle = doc.createElement("PICTURE");
					fileEle.appendChild(pictureEle);
					Text pictureText = doc.createTextNode(fi.picture);
					pictureEle.appendChild(pictureText);

					Element keywordsEle = doc.createElement("KEYWORDS");
					fileEle.appendChild(keywordsEle);
					if (fi.keywords != null) {
						Text keywordsText = doc.createTextNode(fi.keywords);
						keywordsEle.appendChild(keywordsText);
					}

					Element presentationEle = doc.createElement("PRESENTATION");
					fileEle.appendChild(presentationEle);
					Text presentationText = null;
					if ((fi.presentation == 2) && (!fi.downloadComplete)) {
						presentationText = doc.createTextNode("1"); // displays as 1, not 2
					} else if (fi.presentation == 8) {
						presentationText = doc.createTextNode("2"); // also for presentation=8, displays as 2
					} else {
						presentationText = doc.createTextNode(Integer.toString(fi.presentation));
					}
					presentationEle.appendChild(presentationText);

					Element userRatingEle = doc.createElement("UR");
					fileEle.appendChild(userRatingEle);
					Text userRatingText = doc.createTextNode(Integer.toString(fi.userRating));
					userRatingEle.appendChild(userRatingText);
				}
			}

			// make the document nice to look at
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			Result result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] txMessageBytes = null;
		try {
			txMessageBytes = sw.toString().getBytes("utf-8"); // this is what you want on the payload
			wptr = txMessageBytes.length;
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if ((configuration.logFilter & 8) != 0) {
			log.logEvent("TX" + Util.ByteArray2HexStringMSBfirst(header1, 0, 4)
					+ Util.ByteArray2HexStringMSBfirst(header2, 0, 10) + Util.ByteArray2HexString(txMessageBytes, 0, wptr));
		}

		try {
			pi.hdlcOutputStream.write(header1, header2, configuration.ID, txMessageBytes, 0, wptr);
		} catch (Exception e) {
			System.err.println(e);
		}

	}

	/*
	 * Sends the file list selected by filterOptions and fileIDorRange to the default NCC
	 */
	public void sendMessage0x14(FileListManagement flm, byte filterOptions, byte[] fileIDorRange, ArrayList downloadList) {
		byte[] nccFileListBuf = new byte[1430];
		int nBytesWrote = 0;

		// Address of the default NCC
		try {
			int destIPport = configuration.nccArray.get(configuration.nccDefaultIndex).IPport;
			InetAddress destIP = configuration.nccArray.get(configuration.nccDefaultIndex).inetAddress;

			nBytesWrote = flm.createFileList4NCC(filterOptions, fileIDorRange, downloadList, nccFileListBuf);

			byte[] message;
			if (nBytesWrote > 0) {
				message = new byte[22 + nBytesWrote];
			} else {
				message = new byte[22];
			}
			message[0] = 0;
			message[1] = 0;
			message[2] = 0;
			message[3] = 20; // 0x0014
			for (int i = 4; i < 14; i++) {
				message[i] = (byte) (Math.random() * 256.);
			}
			for (int i = 0; i < 8; i++) {
				message[14 + i] = configuration.ID[7 - i];
			}
			if (nBytesWrote > 0) {
				for (int i = 0; i < nBytesWrote; i++) {
					if (22 + i >= configuration.datagramMaxSize) {
						log.logEvent("sendFileListToNCC: list greater than datagram max size (534B) " + i);
						return;
					}
					message[22 + i] = nccFileListBuf[i];
				}
			}

			/*
			 * Log the unencrypted message
			 */
			if ((configuration.logFilter & 1) != 0) {
				log.logEvent("tx" + Util.ByteArray2HexString(message, 0, message.length));
			}

			/*
			 * scramble
			 */
			byte[] key = new byte[4];
			for (int i = 0; i < 4; i++) {
				key[i] = message[13 - i];
				key[i] ^= configuration.nccArray.get(configuration.nccDefaultIndex).ID[i];
			}
			Scramble s = new Scramble();
			s.scramble(key, message, 14, message.length - 14); // payload starts at byte 14

			/*
			 * Send the message and wait
			 */
			DatagramPacket txDatagramPacket = new DatagramPacket(message, message.length, destIP, destIPport);
			GPSocket.send(txDatagramPacket);
			Thread.sleep(configuration.txPacketSpacing);
		} catch (java.net.NoRouteToHostException e) {
			System.err.println(e);
			System.out.println("No route to host: Datagram send failed");
		} catch (java.io.IOException ex) {
			System.err.println(ex);
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	public void pageAllNCCs() {
		int ret = 0;
		for (int i = 0; i < configuration.nccArray.size(); i++) {
			ret |= sendMessage0x0C(i, false, true);
		}
		if (ret > 0) {
			nextHeartbeatTime = System.currentTimeMillis() + 1000L;
		}
	}

	public int sendMessage0x0C(int NCCindex, boolean rearmTimer, boolean appendOptionalLocalIP) {
		int ret = 0;
		try {
			if (System.currentTimeMillis() > nextHeartbeatTime) {
				byte[] message;

				// Address of the NCC
				int destIPport = configuration.nccArray.get(NCCindex).IPport;
				InetAddress destIP = configuration.nccArray.get(NCCindex).inetAddress;
				message = new byte[34];
				message[0] = 0;
				message[1] = 0;
				message[2] = 0;
				message[3] = 12; // 0x000C

				for (int i = 4; i < 14; i++) {
					message[i] = (byte) (Math.random() * 256.);
				}
				for (int i = 0; i < 8; i++) {
					message[14 + i] = configuration.ID[7 - i];
				}
				if (configuration.trustedContentProvider) {
					DataMover.status1 |= 0x20; // set bit
				} else {
					DataMover.status1 &= ~0x20; // reset bit
				}
				message[22] = DataMover.status1; // bitField: bit0 player enabled, bit1 playing, bit2 active download job, bit3
				// active upload job, bit4 user activity, bit5 trusted content provider
				message[23] = DataMover.status2; // bitField: LSB(0) updatedFileListAvailable
				message[24] = DataMover.status3; // reserved?
				message[25] = DataMover.status4; // 3 LSBs: sound volume
				if (uploadList.size() < 256) {
					message[26] = (byte) (uploadList.size() & 0xff);
				} else {
					message[26] = (byte) 0xff;
				}

				int messageLength; // not all messages should be that long

				if (appendOptionalLocalIP) {
					byte[] localIPaddress = null;
					int localIPport = 0;

					try {
						localIPaddress = getLocalHost().getAddress();
						localIPport = GPSocket.getLocalPort(); // port tied to the socket 'GPSocket'
						// port chosen by the OS when 'GPSocket' was created with 'new DatagramSocket()'
					} catch (RuntimeException e) {
						return ret; // NCCs won't be informed about Datamover's GPS socket until next time
					}
					for (int i = 0; i < 4; i++) {
						message[27 + i] = localIPaddress[i];
					}
					message[31] = (byte) ((localIPport >> 8) & 0xff);
					message[32] = (byte) (localIPport & 0xff);
					message[33] = (byte) (configuration.OS & 0xff); // operating system

					messageLength = message.length;
				} else {
					messageLength = 27;
				}

				/*
				 * Log the unencrypted message
				 */
				if ((configuration.logFilter & 1) != 0) {
					log.logEvent("tx" + Util.ByteArray2HexString(message, 0, messageLength));
				}

				/*
				 * scramble
				 */
				byte[] key = new byte[4];
				for (int i = 0; i < 4; i++) {
					key[i] = message[13 - i];
					key[i] ^= configuration.nccArray.get(NCCindex).ID[i];
				}
				Scramble s = new Scramble();
				s.scramble(key, message, 14, messageLength - 14); // payload starts at byte 14

				/*
				 * Send the message and wait
				 */
				DatagramPacket txDatagramPacket = new DatagramPacket(message, messageLength, destIP, destIPport);
				try {
					GPSocket.send(txDatagramPacket);
					Thread.sleep(configuration.txPacketSpacing);
					ret = 1;
				} catch (java.net.NoRouteToHostException e) {
					// Try next time
				}
				lastHeartbeatTime = System.currentTimeMillis();
				if (rearmTimer) {
					nextHeartbeatTime = lastHeartbeatTime + configuration.HeartbeatTimeout;
				}
			}

			return ret;
		} catch (Exception e) {
			System.err.println(e);
			return ret;
		}

	}

	public void terminate() {
		/*
		 * register the fact that the program is exiting: Used to make sure the play operation in progress can finish
		 */
		if (deformatThread != null) {
			if (deformatThread.isAlive()) {
				deformatThreadRunnable.interruptFileTransferFlag = true; // trigger
				// thread
				// death
			}
		}

		if (log != null) {
			log.closeLogFlag = true;
		}
		long timer = System.currentTimeMillis() + 10 * 1000L;
		/*
		 * wait up to 10 s for the deformat thread to finish
		 */
		do {
			try {
				Thread.sleep(500);
			} catch (Exception e) {}
		} while ((timer >= System.currentTimeMillis()) && (deformatThread != null) && deformatThread.isAlive());
		System.exit(0);
	}

	/*
	 * Function to create a container file from files named by the media player
	 */
	private void generateHDLCcontainerFile() {
		/*
		 * hdlc links with player
		 */
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		/*
		 * Payload: sequence of fields with zero byte separator: folder name, thumbnail filename, XML filename, media filename
		 */
		byte[] fileID = new byte[6];
		int eof1 = 0, eof2 = 0, eof3 = 0, eof4 = 0;
		String folderName = null, thumbnailFilename = null, XMLFilename = null, mediaFilename = null;
		boolean valid_query = true;

		/*
		 * create FileInfo entry corresponding to the generated file
		 */
		FileInfo fi = new FileInfo();
		fi.startTime = System.currentTimeMillis();

		/*
		 * copy file ID, also into the reply header
		 */
		for (int i = 0; i < 6; i++) {
			fileID[i] = pi.hdlcInputStream.header2[i + 4];
			fi.fileID[i] = fileID[i];
			header2[i + 4] = pi.hdlcInputStream.header2[i + 4]; // for the reply
		}
		if (!configuration.trustedContentProvider) {
			valid_query = false;
		}

		/*
		 * handle the buffer received from the player: make sure null characters are accounted for. convert to string
		 */
		String rxmessageString = null;
		try {
			rxmessageString = new String(rxtxmessage, 14, rxtxmessageLength - 14, "UTF-8"); // consider only payload - skip header
			// part
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		/*
		 * parse string
		 */
		if (valid_query) {
			eof1 = rxmessageString.indexOf(0, 0);
			if (eof1 <= 0) {
				valid_query = false;
			}
		}
		if (valid_query) {
			folderName = rxmessageString.substring(0, eof1);
			eof2 = rxmessageString.indexOf(0, eof1 + 1);
			if (eof2 <= 0) {
				valid_query = false;
			}
		}
		if (valid_query) {
			thumbnailFilename = rxmessageString.substring(eof1 + 1, eof2);
			eof3 = rxmessageString.indexOf(0, eof2 + 1);
			if (eof3 <= 0) {
				valid_query = false;
			}
		}
		if (valid_query) {
			XMLFilename = rxmessageString.substring(eof2 + 1, eof3);
			eof4 = rxmessageString.indexOf(0, eof3 + 1);
			if (eof4 <= 0) {
				valid_query = false;
			}
		}
		if (valid_query) {
			mediaFilename = rxmessageString.substring(eof3 + 1, eof4);

			Format fm = new Format(fileID, configuration);

			int res = fm.FastStart(mediaFilename, folderName + "FastStart.tmp");
			if (res == 1) {
				res = fm.GenerateContainerFile(folderName + "FastStart.tmp", folderName + thumbnailFilename, folderName
						+ XMLFilename, configuration.ID, folderName + "mediaFile.hdlc", fi);
			} else {
				res = fm.GenerateContainerFile(mediaFilename, folderName + thumbnailFilename, folderName + XMLFilename, configuration.ID, folderName + "mediaFile.hdlc", fi);
			}
			File f = new File(folderName + "FastStart.tmp");
			if (f.exists())
				f.delete();

			if (res < 0) {
				valid_query = false;
			}
		}

		if (valid_query) {
			File XMLfile = new File(folderName + XMLFilename);
			fi.file = new File(folderName + "mediaFile.hdlc");
			boolean XMLvalid = Survey.getFileInfoList(XMLfile, fi, folderName);
			if (!XMLvalid) {
				log.logEvent("AB_NORMAL_0022 generateHDLCcontainerFile: detected wrong XML format from Player");
			}

			// This should forcibly fill up the remaining fields of fi
			fi.downloadComplete = true;
			fi.completeTime = System.currentTimeMillis();
			Survey.getLastValidByteIndex_File(fi, configuration);

			fi.originatorID = configuration.ID;
			fi.presentation = 5;
			flm.fileList.add(fi);
			flm.saveFileListRequested = true;
		}

		/*
		 * "header": source/destination are set to the default ones as configured
		 */
		header1[0] = (byte) 0x16;
		header1[1] = 0;
		header1[2] = 0;
		header1[3] = 0;
		for (int i = 0; i < 3; i++) {
			header2[i] = (byte) (Math.random() * 256.);
		}

		/*
		 * Send back reply
		 */
		if (valid_query) {
			rxtxmessage[0] = (byte) 0x01;
		} else {
			rxtxmessage[0] = (byte) 0x00;
		}

		if ((configuration.logFilter & 8) != 0) {
			log.logEvent("TX" + Util.ByteArray2HexStringMSBfirst(header1, 0, 4) + Util.ByteArray2HexStringMSBfirst(header2, 0, 10)
					+ Util.ByteArray2HexStringMSBfirst(rxtxmessage, 0, 1));
		}
		try {
			pi.hdlcOutputStream.write(header1, header2, configuration.ID, rxtxmessage, 0, 1);
		} catch (Exception e) {}
	}

	/*
	 * Function to forward from Player through DataMover to NCC a 0x19 message
	 */
	private void forwardMessage2NCC() {
		/*
		 * hdlc header will be ignored - it has been already written in the payload
		 */
		if (!configuration.trustedContentProvider)
			return;

		/*
		 * Address of the NCC to either register the CP or send a message on its behalf
		 */
		int destIPport = configuration.nccArray.get(configuration.nccDefaultIndex).IPport;
		InetAddress destIP = configuration.nccArray.get(configuration.nccDefaultIndex).inetAddress;

		/*
		 * Overwrite the ID with random no
		 */
		for (int i = 4; i < 14; i++) {
			rxtxmessage[i] = (byte) (Math.random() * 256.);
		}
		if ((configuration.logFilter & 1) != 0) {
			log.logEvent("tx" + Util.ByteArray2HexString(rxtxmessage, 0, rxtxmessageLength));
		}

		/*
		 * scramble
		 */
		byte[] key = new byte[4];
		for (int i = 0; i < 4; i++) {
			key[i] = rxtxmessage[13 - i];
			key[i] ^= configuration.nccArray.get(configuration.nccDefaultIndex).ID[i];
		}
		Scramble s = new Scramble();
		s.scramble(key, rxtxmessage, 14, rxtxmessageLength - 14); // payload starts at byte 14

		/*
		 * Send the message and wait (synchronous call)
		 */
		try {
			DatagramPacket txDatagramPacket = new DatagramPacket(rxtxmessage, rxtxmessageLength, destIP, destIPport);
			GPSocket.send(txDatagramPacket);
			Thread.sleep(configuration.txPacketSpacing);
		} catch (java.net.NoRouteToHostException e) {
			/* i.e. Network cable is unplugged */
			System.err.println(e);
			System.out.println("No route to host: Datagram send failed");
		} catch (java.io.IOException ex) {
			System.err.println(ex);
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	private void sendMessage0x1A() {
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		if (!configuration.trustedContentProvider)
			return;

		/*
		 * "header": source/destination are set to the default ones as configured
		 */
		header1[0] = (byte) 0x1A;
		header1[1] = 0;
		header1[2] = 0;
		header1[3] = 0;

		// copy bytes 4..9 of the NCC message back into the header
		for (int i = 0; i < 6; i++) {
			header2[9 - i] = rxBuf[4 + i];
		}
		for (int i = 0; i < 4; i++) {
			header2[i] = (byte) (Math.random() * 256.);
		}

		if ((configuration.logFilter & 8) != 0) {
			log.logEvent("TX" + Util.ByteArray2HexStringMSBfirst(header1, 0, 4) + Util.ByteArray2HexStringMSBfirst(header2, 0, 10)
					+ Util.ByteArray2HexStringMSBfirst(rxtxmessage, 0, 0));
		}
		try {
			pi.hdlcOutputStream.write(header1, header2, configuration.ID, rxtxmessage, 0, 0);
		} catch (Exception e) {}

	}

	public void CPstatusConfirm() {
		/*
		 * message has been decrypted already:
		 */
		if ((rxBuf[14] == 0) && configuration.trustedContentProvider) {
			configuration.trustedContentProvider = false;
			if ((DataMover.status1 & 1) != 0) {
				sendMessage0x18();
			} else {
				cm.saveConfiguration();
			}
		} else if ((rxBuf[14] == 1) && !configuration.trustedContentProvider) {
			configuration.trustedContentProvider = true;
			if ((DataMover.status1 & 1) != 0) {
				sendMessage0x18();
			} else {
				cm.saveConfiguration();
			}
		}
	}

	private void sendMessage0x18() {
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		/*
		 * "header": source/destination are set to the default ones as configured
		 */
		header1[0] = (byte) 0x18;
		header1[1] = 0;
		header1[2] = 0;
		header1[3] = 0;
		for (int i = 0; i < 10; i++) {
			header2[i] = (byte) (Math.random() * 256.);
		}
		rxtxmessage[0] = rxBuf[14];

		if ((configuration.logFilter & 8) != 0) {
			log.logEvent("TX" + Util.ByteArray2HexStringMSBfirst(header1, 0, 4) + Util.ByteArray2HexStringMSBfirst(header2, 0, 10)
					+ Util.ByteArray2HexStringMSBfirst(rxtxmessage, 0, 1));
		}
		try {
			pi.hdlcOutputStream.write(header1, header2, configuration.ID, rxtxmessage, 0, 1);
		} catch (Exception e) {
		} // end reply message0x18
	}

	/*
	 * Deletes the parent folder of the file
	 */
	public void deleteFile(FileInfo fi) {
		if (fi.file == null) {
			return; // the folder is already gone
		}
		File parentFolder = new File(fi.file.getParent());
		if (parentFolder.isDirectory()) {
			Util.deleteDir(parentFolder, log);
		}
	}

	private void receivedMessage0x01() {
		byte[] fileID = new byte[6];

		for (int i = 0; i < 6; i++) {
			fileID[i] = pi.hdlcInputStream.header2[i + 4];
		}
		int userRating = rxtxmessage[14];

		/*
		 * look up the file
		 */
		FileInfo fi = null;
		if (flm.fileList != null)
			fi = flm.fileList.searchByFileID(fileID);
		if (fi != null) {
			fi.userRating = userRating;
			flm.saveFileListRequested = true;
		}
		return;
	}

	private void receivedMessage0x05() {
		// indicate volume
		DataMover.status4 &= 0xF8; // clear 3 LSBs
		DataMover.status4 |= (rxtxmessage[14] & 0x07);
	}

	private FileInfo receivedMessage0x06() {
		/*
		 * decode message received from payload: UTF-8 string
		 */
		String rxmessageString = null;
		try {
			rxmessageString = new String(rxtxmessage, 18, rxtxmessageLength - 18, "UTF-8"); // skip 14 header bytes and 4 key bytes
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		/*
		 * decode fileID
		 */
		byte[] fileID = new byte[6];
		for (int i = 0; i < 6; i++) {
			fileID[i] = pi.hdlcInputStream.header2[i + 4];
		}

		/*
		 * extract KEY from message
		 */
		byte[] key = new byte[4];
		for (int i = 0; i < 4; i++) {
			key[3 - i] = rxtxmessage[i + 14]; // MSB goes first
		}

		/*
		 * find the destination filename
		 */
		int eof1 = rxmessageString.indexOf(0, 0);
		if (eof1 <= 0) {
			return null;
		}

		/*
		 * save intended full pathname
		 */
		String toFilename = rxmessageString.substring(0, eof1);

		/*
		 * save old file path for deformatting
		 */
		String fromFilename = null;
		FileInfo fi = null;
		if (flm.fileList != null) {
			fi = flm.fileList.searchByFileID(fileID);
		}
		if (fi != null) {
			fromFilename = fi.file.getPath();
			/*
			 * if .mp4 file, just rename and return
			 */
			if (fromFilename.endsWith(".mp4")) {
				File ff = new File(fromFilename);
				if (ff.renameTo(new File(toFilename))) {
					fi.file = new File(toFilename); // the entry follows its renamed file
				}
				return null;
			} else if (deformatThread != null) {
				if (deformatThread.isAlive()) {
					deformatThreadRunnable.interruptFileTransferFlag = true; // trigger thread death for the being played file
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {}
				}
			}
		} else {
			fromFilename = null; // trigger player error
			return null;
		}
		/*
		 * create the deformat thread
		 */
		deformatThreadRunnable = new DeformatThread(configuration, fileID, fromFilename, toFilename, key, log);
		deformatThread = new Thread(deformatThreadRunnable);
		/*
		 * launch immediately
		 */
		deformatThread.start();

		/*
		 * indicate that a file is playing
		 */
		DataMover.status1 |= 2;
		/*
		 * Update total / max playtime
		 */
		startPlaytime = System.currentTimeMillis();
		fi.lastPlayTime = startPlaytime;
		log.logEvent("deformatting starts");

		return fi;
	}

	private boolean receivedMessage0x07() {
		DataMover.status1 &= ~3; // reset bits as no file is playing
		if (rxtxmessage[14] == 1) {
			terminate();
			return true;
		} else if (rxtxmessage[14] == 0) {
			if (deformatThread != null) {
				if (deformatThread.isAlive()) {
					deformatThreadRunnable.interruptFileTransferFlag = true; // trigger thread death for the being played file
				}
			}
			pi.disconnect();
		}
		return false;
	}

	private boolean receivedMessage0x23() {
		if (rxBuf[14] == 1) {
			terminate();
			return true;
		}
		return false;
	}

	private void receivedMessage0x11() {
		/*
		 * decode fileID
		 */
		byte[] fileID = new byte[6];
		for (int i = 0; i < 6; i++) {
			fileID[5 - i] = rxBuf[4 + i];
		}

		if (flm.fileList == null) {
			return;
		}
		/*
		 * look up fileID
		 */
		FileInfo fi = flm.fileList.searchByFileID(fileID);

		if (fi == null) {
			sendMessage0x0A(fileID); // acknowledgement of failure (wrong / missing fileID)
			return;
		}

		if (rxBuf[14] == 7) {
			/*
			 * Expire. Wipe out the file that has been downloaded
			 */
			if (Arrays.equals(configuration.ID, fi.originatorID)) { // can't delete any file which is originally from that buffer!!!
				return;
			}
			deleteFile(fi);
			flm.fileList.remove(fi);
			sendMessage0x0A(fileID); // tell about removal
		} else {
			/*
			 * change presentation setting to what is in message
			 */
			fi.presentation = rxBuf[14];
		}
		flm.saveFileListRequested = true;
		return;
	}

	public void receivedMessage0x13() {
		byte filterOptions = rxBuf[14];
		byte[] requestedFileIDorRange = new byte[6];
		int startIndex, stopIndex;

		/*
		 * decode payload and send filelist to NCC
		 */
		if (((filterOptions & 0x20) == 0x20) || ((filterOptions & 0x10) == 0x10)) {
			for (int i = 0; i < 6; i++) {
				requestedFileIDorRange[5 - i] = rxBuf[15 + i];
			}
		}
		if ((filterOptions & 0x20) == 0x20) {
			startIndex = requestedFileIDorRange[5];
			startIndex = ((startIndex << 8) | ((int) requestedFileIDorRange[4] & 0xff));
			startIndex = ((startIndex << 8) | ((int) requestedFileIDorRange[3] & 0xff));
			stopIndex = requestedFileIDorRange[2];
			stopIndex = ((stopIndex << 8) | ((int) requestedFileIDorRange[1] & 0xff));
			stopIndex = ((stopIndex << 8) | ((int) requestedFileIDorRange[0] & 0xff));
			if ((startIndex == 0) && (flm.fileListChangeReportState == 1)) {
				flm.fileListChangeReportState = 2;
			}
			if ((stopIndex > flm.fileList.size()) && (flm.fileListChangeReportState == 2)) {
				flm.fileListChangeReportState = 0;
				DataMover.status2 &= ~1;
			}
		}
		sendMessage0x14(flm, filterOptions, requestedFileIDorRange, downloadList);
	}

	/*
	 * delete file request from player
	 */
	private void receivedMessage0x1B() {
		/*
		 * decode fileID
		 */
		byte[] fileID = new byte[6];
		for (int i = 0; i < 6; i++) {
			fileID[i] = pi.hdlcInputStream.header2[i + 4];
		}
		if (flm.fileList == null) {
			return;
		}
		/*
		 * find originator of fileID
		 */
		FileInfo fi = flm.fileList.searchByFileID(fileID);

		if (fi == null) {
			return;
		}
		/*
		 * when trustedContentProvider == true, DataMover is allowed to erase its own file
		 */
		if (configuration.trustedContentProvider && Arrays.equals(configuration.ID, fi.originatorID)) {
			deleteFile(fi);
			flm.fileList.remove(fi);
			flm.saveFileListRequested = true;
		} else {
			/*
			 * when disk space is fine only hide the file, otherwise delete it
			 */
			if (Util.isOccupiedDiskSpaceOK(flm, configuration)) {
				if ((fi.presentation == 2)
						|| (fi.presentation == 6)
						|| (fi.presentation == 61)
						|| (fi.presentation == 62) 
						|| (fi.presentation == 1)) {
					fi.presentation = 0;
				}
			} else if ((DataMover.status1 & 2) == 0) { // don't disrupt the file currently playing just for this
				deleteFile(fi);
				fi.file = null; // set to null pointer for internal file
			} else {
				return;
			}
			flm.saveFileListRequested = true;
		}
		return;
	}

	private void receivedMessage0x1C(long currentTimeMillis) {
		/*
		 * reconnect to the player
		 */
		boolean playerStarted = pi.connect();
		if (playerStarted) {
			DataMover.status1 |= 1;
		}
	}

	private void receivedMessage0x1D() {
		/*
		 * Decode the URL request
		 */
		String rxmessageString = null;
		try {
			rxmessageString = new String(rxBuf, 14, rxDatagramPacket.getLength() - 14, "UTF-8");
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int eof1 = rxmessageString.indexOf(0, 0);
		if (eof1 <= 0) {
			return;
		}

		String arg0 = rxmessageString.substring(0, eof1);
		int eof2 = rxmessageString.indexOf(0, eof1 + 1);
		if (eof2 <= 0) {
			return;
		}
		String arg1 = rxmessageString.substring(eof1 + 1, eof2);
		log.logEvent(arg0 + "." + arg1 + ".");
		String[] args = new String[] { arg0, arg1 };
		URLrequestListManagement(args);
		return;
	}

	public synchronized void URLrequestListManagement(String[] args) {
		/*
		 * queue the URL request
		 */
		URLrequestList.add(args);
		return;
	}

	private void sendMessage0x1F() {
		/*
		 * forward payload to the player, unmodified
		 */
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		if (!configuration.trustedContentProvider)
			return;
		/*
		 * "header": source/destination are set to the default ones as configured
		 */
		header1[0] = (byte) 0x1F;
		header1[1] = 0;
		header1[2] = 0;
		header1[3] = 0;

		for (int i = 0; i < 10; i++) {
			header2[i] = (byte) (Math.random() * 256.);
		}

		if ((configuration.logFilter & 8) != 0) {
			log.logEvent("TX" + Util.ByteArray2HexStringMSBfirst(header1, 0, 4) + Util.ByteArray2HexStringMSBfirst(header2, 0, 10)
					+ Util.ByteArray2HexStringMSBfirst(rxBuf, 14, rxDatagramPacket.getLength() - 14));
		}
		try {
			pi.hdlcOutputStream.write(header1, header2, configuration.ID, rxBuf, 14, rxDatagramPacket.getLength() - 14);
		} catch (Exception e) {}
	}

	private void cleanDownloadList() {
		RxFile currentRxFile;

		/*
		 * Remove finished downloads from download list and report them to the NCC
		 */
		for (int i = downloadList.size() - 1; i >= 0; i--) {
			currentRxFile = downloadList.get(i);
			if (currentRxFile.state < 0) {
				currentRxFile.terminateReceive();
			}
			if ((currentRxFile.state < 0) || (currentRxFile.state >= 5)) {
				sendMessage0x0E(currentRxFile);
				if ((currentRxFile.currentFileInfo != null) && (currentRxFile.currentFileInfo.file == null)) {
					flm.fileList.remove(currentRxFile.currentFileInfo);
				}
				downloadList.remove(i);
				if (downloadList.size() == 0) {
					DataMover.status1 &= ~4; // reset bit
				}
			}
		}
	}

	private void cleanUploadList() {
		TxFile currentTxFile;

		for (int m = uploadList.size() - 1; m >= 0; m--) {
			currentTxFile = uploadList.get(m);
			if ((currentTxFile.state < 0) || (currentTxFile.state >= 5)) {
				uploadList.remove(m);
				if (uploadList.size() == 0) {
					DataMover.status1 &= ~8; // reset bit
				}
			}
		}
	}

	private void PMcheck() {
		if (System.currentTimeMillis() > nextPMcheck) {
			/*
			 * Re-arm a sufficiently long time to allow Windows to intervene thread execution state if needed
			 */
			try {
				boolean ACpower = pm.callNtPowerInformation1(); // returns true if plugged to AC power
				int remainingBatteryTime = pm.callNtPowerInformation2();
				remainingBatteryTime = 0;
				if ((DataMover.status1 & 2) != 0) {
					if ((ACpower == false) && (remainingBatteryTime > 0) && (remainingBatteryTime < 120))
						pm.setThreadExecutionState(0); // sleep if less than 2 minutes
					else
						pm.setThreadExecutionState(0x80000003); // to maintain screen energized
				} else if (System.currentTimeMillis() - lastNCCresponse < timer1) {
					if ((ACpower == false) && (remainingBatteryTime > 0) && (remainingBatteryTime < 3600))
						pm.setThreadExecutionState(0); // sleep if less than 1 hour worth or energy left
					else
						pm.setThreadExecutionState(0x80000001); // to maintain screen off
				} else {
					pm.setThreadExecutionState(0); // allow sleep when no NCC has responded
				}
			} catch (Exception | UnsatisfiedLinkError ex) {
				System.out.println(ex);
			}
			nextPMcheck = System.currentTimeMillis() + PMcheckTimeout;
		}
	}

	private void sendMessage0x0E(RxFile rxFile) {
		int destIPport = 0;
		InetAddress destIP;

		try {
			destIPport = configuration.nccArray.get(configuration.nccDefaultIndex).IPport;
			destIP = configuration.nccArray.get(configuration.nccDefaultIndex).inetAddress;

			byte[] message = new byte[43];
			message[0] = 0;
			message[1] = 0;
			message[2] = 0;
			message[3] = 14; // 0x000E

			/*
			 * Use same fileID and transaction number as the download
			 */
			for (int i = 0; i < 6; i++) {
				message[4 + i] = rxFile.primaryFileID[5 - i];
			}
			for (int i = 0; i < 4; i++) {
				message[10 + i] = rxFile.transactionNo[3 - i];
			}

			/*
			 * ID
			 */
			for (int i = 0; i < 8; i++) {
				message[14 + i] = configuration.ID[7 - i];
			}

			/*
			 * load start and stop bytes
			 */
			long startByte = 0L;
			if (rxFile.currentFileInfo != null)
				startByte = rxFile.startByte;
			message[22] = (byte) ((startByte >> 56) & 0xff); // long startByte
			message[23] = (byte) ((startByte >> 48) & 0xff); // long startByte
			message[24] = (byte) ((startByte >> 40) & 0xff); // long startByte
			message[25] = (byte) ((startByte >> 32) & 0xff); // long startByte
			message[26] = (byte) ((startByte >> 24) & 0xff); // long startByte
			message[27] = (byte) ((startByte >> 16) & 0xff); // long startByte
			message[28] = (byte) ((startByte >> 8) & 0xff); // long startByte
			message[29] = (byte) (startByte & 0xff); // long startByte
			long stopByte = 0L;
			if (rxFile.currentFileInfo != null)
				stopByte = rxFile.currentFileInfo.lastValidByteIndex_DataField;
			message[30] = (byte) ((stopByte >> 56) & 0xff); // long stopByte
			message[31] = (byte) ((stopByte >> 48) & 0xff); // long stopByte
			message[32] = (byte) ((stopByte >> 40) & 0xff); // long stopByte
			message[33] = (byte) ((stopByte >> 32) & 0xff); // long stopByte
			message[34] = (byte) ((stopByte >> 24) & 0xff); // long stopByte
			message[35] = (byte) ((stopByte >> 16) & 0xff); // long stopByte
			message[36] = (byte) ((stopByte >> 8) & 0xff); // long stopByte
			message[37] = (byte) (stopByte & 0xff); // long stopByte

			switch (rxFile.state) {
				case -9:
					message[38] = (byte) 2;
					break;
				case -3:
					message[38] = (byte) 1;
					break;
				case 5:
					message[38] = (byte) 3;
					break;
				default:
					return;
			}

			int rxBitRate = 0;
			if (rxFile.currentFileInfo != null)
				rxBitRate = rxFile.currentFileInfo.rxBitRate;
			message[39] = (byte) ((rxBitRate >> 24) & 0xff); // int rxBITrate
			message[40] = (byte) ((rxBitRate >> 16) & 0xff); // int rxBITrate
			message[41] = (byte) ((rxBitRate >> 8) & 0xff); // int rxBITrate
			message[42] = (byte) (rxBitRate & 0xff); // int rxBITrate

			/*
			 * Log the unencrypted message
			 */
			if ((configuration.logFilter & 1) != 0) {
				log.logEvent("tx" + Util.ByteArray2HexString(message, 0, message.length));
			}

			/*
			 * scramble
			 */
			byte[] key = new byte[4];
			for (int i = 0; i < 4; i++) {
				key[i] = message[13 - i];
				key[i] ^= configuration.nccArray.get(configuration.nccDefaultIndex).ID[i];
			}
			Scramble s = new Scramble();
			s.scramble(key, message, 14, message.length - 14); // payload starts at byte 14

			/*
			 * Send the message and wait (synchronous call)
			 */
			DatagramPacket txDatagramPacket = new DatagramPacket(message, message.length, destIP, destIPport);
			GPSocket.send(txDatagramPacket);
			Thread.sleep(configuration.txPacketSpacing);
		} catch (java.net.NoRouteToHostException e) {
			/* i.e. Network cable is unplugged */
			System.err.println(e);
			System.out.println("No route to host: Datagram send failed");
		} catch (java.io.IOException ex) {
			System.err.println(ex);
		} catch (Exception e) {
			System.err.println(e);
		}

	}

	private void immediateFileRequest(FileInfo fi) {
		/*
		 * schedule a fileID for download, prioritize file currently playing
		 */
		if (fi == null)
			return;
		if (fi.downloadComplete)
			return; // no need to schedule
		for (int i = 0; i < downloadList.size(); i++) {
			RxFile rxFile = downloadList.get(i);
			if (Arrays.equals(fi.fileID, rxFile.primaryFileID)) {
				return; // found a match, is in the process of being downloaded
			}
		}
		if (downloadList.size() >= maxNumberSimultaneousDownloads) {
			RxFile rxFile = downloadList.get(0);
			rxFile.state = -30;
			return;
		}
		if (System.currentTimeMillis() < message0x02SentTimer + 10000L)
			return;

		/*
		 * send the message instead
		 */
		sendMessage0x02(fi);
	}

	private void sendMessage0x02(FileInfo fi) {
		int destIPport = 0;
		InetAddress destIP;

		try {
			destIPport = configuration.nccArray.get(configuration.nccDefaultIndex).IPport;
			destIP = configuration.nccArray.get(configuration.nccDefaultIndex).inetAddress;
			message0x02SentTimer = System.currentTimeMillis();

			byte[] message = new byte[38];
			message[0] = 0;
			message[1] = 0;
			message[2] = 0;
			message[3] = 2; // 0x0002

			/*
			 * use same fileID as the one inquired
			 */
			for (int i = 0; i < 6; i++) {
				message[4 + i] = fi.fileID[5 - i];
			}

			/*
			 * use random number as ID
			 */
			for (int i = 10; i < 14; i++) {
				message[i] = (byte) (Math.random() * 256.);
			}
			for (int i = 0; i < 8; i++) {
				message[14 + i] = configuration.ID[7 - i];
			}

			/*
			 * load startByte with fileInfo.lastValidIndexByte
			 */
			long startByte = fi.lastValidByteIndex_DataField;
			message[22] = (byte) ((startByte >> 56) & 0xff); // long startByte
			message[23] = (byte) ((startByte >> 48) & 0xff); // long startByte
			message[24] = (byte) ((startByte >> 40) & 0xff); // long startByte
			message[25] = (byte) ((startByte >> 32) & 0xff); // long startByte
			message[26] = (byte) ((startByte >> 24) & 0xff); // long startByte
			message[27] = (byte) ((startByte >> 16) & 0xff); // long startByte
			message[28] = (byte) ((startByte >> 8) & 0xff); // long startByte
			message[29] = (byte) (startByte & 0xff); // long startByte

			/*
			 * Log the unencrypted message
			 */
			if ((configuration.logFilter & 1) != 0) {
				log.logEvent("tx" + Util.ByteArray2HexString(message, 0, message.length));
			}

			/*
			 * scramble
			 */
			byte[] key = new byte[4];
			for (int i = 0; i < 4; i++) {
				key[i] = message[13 - i];
				key[i] ^= configuration.nccArray.get(configuration.nccDefaultIndex).ID[i];
			}
			Scramble s = new Scramble();
			s.scramble(key, message, 14, message.length - 14); // payload starts at byte 14

			/*
			 * Send the message and wait (synchronous call)
			 */
			DatagramPacket txDatagramPacket = new DatagramPacket(message, message.length, destIP, destIPport);
			GPSocket.send(txDatagramPacket);
			Thread.sleep(configuration.txPacketSpacing);
		} catch (java.net.NoRouteToHostException e) {
			/* i.e. Network cable is unplugged */
			System.err.println(e);
			System.out.println("No route to host: Datagram send failed");
		} catch (java.io.IOException ex) {
			System.err.println(ex);
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	private InetAddress getLocalHost() throws UnknownHostException {
		InetAddress localHost = null;
		InetAddress[] addrs = getAllLocalUsingNetworkInterface();
		for (int i = 0; i < addrs.length; i++) {
			if (!addrs[i].isLoopbackAddress() && (addrs[i] instanceof Inet4Address)) {
				return addrs[i];
			}
		}
		return localHost;
	}

	private InetAddress[] getAllLocalUsingNetworkInterface() throws UnknownHostException {
		ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
		Enumeration<NetworkInterface> e = null;
		try {
			e = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException ex) {
			throw new UnknownHostException("127.0.0.1");
		}
		while (e.hasMoreElements()) {
			NetworkInterface ni = e.nextElement();
			Enumeration<InetAddress> e2 = ni.getInetAddresses();
			while (e2.hasMoreElements()) {
				addresses.add(e2.nextElement());
			}
		}
		InetAddress[] iAddresses = new InetAddress[addresses.size()];
		for (int i = 0; i < iAddresses.length; i++) {
			iAddresses[i] = addresses.get(i);
		}
		return iAddresses;
	}

	public int sendMessage0x12() {
		int ret = 0;

		if (System.currentTimeMillis() < message0x12checkTimer)
			return ret; // call only 1 per minute
		message0x12checkTimer = System.currentTimeMillis() + 1000L * 60L;
		/*
		 * Send message0x12 every 5 minutes, or every time the disk space consumed has reaches and crosses above a quota
		 */
		long availableDiskSpace = Util.getAvailableDiskSpace(configuration);
		long occupiedDiskSpace = flm.getOccupiedDiskSpace();
		float occupiedSpaceRatio = ((float) occupiedDiskSpace) / ((float) availableDiskSpace);

		if (!(occupiedSpaceRatio < configuration.occupiedSpaceRatioQuota)
				|| (System.currentTimeMillis() > message0x12SentTimer + 5 * 1000 * 60)) { // 5 minutes = 300000 msec
			int destIPport;
			InetAddress destIP;

			try {
				destIPport = configuration.nccArray.get(configuration.nccDefaultIndex).IPport;
				destIP = configuration.nccArray.get(configuration.nccDefaultIndex).inetAddress;
				message0x12SentTimer = System.currentTimeMillis();

				byte[] message = new byte[39];
				message[0] = 0;
				message[1] = 0;
				message[2] = 0;
				message[3] = 18; // 0x0012

				/*
				 * use random number as ID
				 */
				for (int i = 4; i < 14; i++) {
					message[i] = (byte) (Math.random() * 256.);
				}
				for (int i = 0; i < 8; i++) {
					message[14 + i] = configuration.ID[7 - i];
				}

				/*
				 * load occupied and available disk space in bytes
				 */
				message[22] = (byte) ((occupiedDiskSpace >> 56) & 0xff); // long occupiedDiskSpace
				message[23] = (byte) ((occupiedDiskSpace >> 48) & 0xff);
				message[24] = (byte) ((occupiedDiskSpace >> 40) & 0xff);
				message[25] = (byte) ((occupiedDiskSpace >> 32) & 0xff);
				message[26] = (byte) ((occupiedDiskSpace >> 24) & 0xff);
				message[27] = (byte) ((occupiedDiskSpace >> 16) & 0xff);
				message[28] = (byte) ((occupiedDiskSpace >> 8) & 0xff);
				message[29] = (byte) (occupiedDiskSpace & 0xff);
				message[30] = (byte) ((availableDiskSpace >> 56) & 0xff); // long availableDiskSpace
				message[31] = (byte) ((availableDiskSpace >> 48) & 0xff);
				message[32] = (byte) ((availableDiskSpace >> 40) & 0xff);
				message[33] = (byte) ((availableDiskSpace >> 32) & 0xff);
				message[34] = (byte) ((availableDiskSpace >> 24) & 0xff);
				message[35] = (byte) ((availableDiskSpace >> 16) & 0xff);
				message[36] = (byte) ((availableDiskSpace >> 8) & 0xff);
				message[37] = (byte) (availableDiskSpace & 0xff);

				if (occupiedSpaceRatio < configuration.occupiedSpaceRatioQuota) {
					message[38] = 2; // disk status flag: below quota
				} else {
					message[38] = 1; // disk status flag: quota reached
				}

				/*
				 * Log the unencrypted message
				 */
				if ((configuration.logFilter & 1) != 0) {
					log.logEvent("tx" + Util.ByteArray2HexString(message, 0, message.length));
				}

				/*
				 * scramble
				 */
				byte[] key = new byte[4];
				for (int i = 0; i < 4; i++) {
					key[i] = message[13 - i];
					key[i] ^= configuration.nccArray.get(configuration.nccDefaultIndex).ID[i];
				}
				Scramble s = new Scramble();
				s.scramble(key, message, 14, message.length - 14); // payload starts
				// at byte 14

				/*
				 * Send the message and wait (synchronous call)
				 */
				DatagramPacket txDatagramPacket = new DatagramPacket(message, message.length, destIP, destIPport);
				GPSocket.send(txDatagramPacket);
				Thread.sleep(configuration.txPacketSpacing);
				ret = 1;
			} catch (java.net.NoRouteToHostException e) {
				/* i.e. Network cable is unplugged */
			} catch (java.io.IOException ex) {

			} catch (Exception e) {
				/* ignore */
			}
		}
		return ret;
	}

	private void sendMessage0x0A(byte[] fileID) {
		int destIPport = 0;
		InetAddress destIP;

		try {
			destIPport = configuration.nccArray.get(configuration.nccDefaultIndex).IPport;
			destIP = configuration.nccArray.get(configuration.nccDefaultIndex).inetAddress;
			byte[] message = new byte[22];
			message[0] = 0;
			message[1] = 0;
			message[2] = 0;
			message[3] = 10; // 0x000A

			/*
			 * use same fileID as the one inquired
			 */
			for (int i = 0; i < 6; i++) {
				message[4 + i] = fileID[5 - i];
			}

			/*
			 * use random number as ID
			 */
			for (int i = 10; i < 14; i++) {
				message[i] = (byte) (Math.random() * 256.);
			}
			for (int i = 0; i < 8; i++) {
				message[14 + i] = configuration.ID[7 - i];
			}
			/*
			 * Log the unencrypted message
			 */
			if ((configuration.logFilter & 1) != 0) {
				log.logEvent("tx" + Util.ByteArray2HexString(message, 0, message.length));
			}

			/*
			 * scramble
			 */
			byte[] key = new byte[4];
			for (int i = 0; i < 4; i++) {
				key[i] = message[13 - i];
				key[i] ^= configuration.nccArray.get(configuration.nccDefaultIndex).ID[i];
			}
			Scramble s = new Scramble();
			s.scramble(key, message, 14, message.length - 14); // payload starts at byte 14

			/*
			 * Send the message and wait (synchronous call)
			 */
			DatagramPacket txDatagramPacket = new DatagramPacket(message, message.length, destIP, destIPport);
			GPSocket.send(txDatagramPacket);
			Thread.sleep(configuration.txPacketSpacing);
		} catch (java.net.NoRouteToHostException e) {
			/* i.e. Network cable is unplugged */
			System.err.println(e);
			System.out.println("No route to host: Datagram send failed");
		} catch (java.io.IOException ex) {
			System.err.println(ex);
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	private void startBrowserOnce(long currentTimeMillis) {
		if (startedBrowserOnce)
			return;

		if ((DataMover.status1 & 1) == 0)
			return; /* Player should be up and running when you try this */
		if ((currentTimeMillis - lastNCCresponse) > timer1)
			return; /* one NCC needs to have answered recently */

		startedBrowserOnce = true;
	}

}

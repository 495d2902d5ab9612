package RalvoTec;

import Common100D.Configuration;
import Common100D.Log;
import Common100D.Scramble;
import Common100D.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class ZDPsocket {
	
	// attributes
	private byte[] destClientID = null;  // destination client ID
	private byte[] transactionNo = null;
	public DatagramSocket datagramSocket = null;
	
	// Local facility objects
	private Configuration configuration = null;
	private Log log = null;

	// state machine
	public int txState = 0;
	// state = 1: Session start sent, waiting for session start ack
	// state = 2: Session start ack received, sending payload
	// state = 3: transmission ended: tx completed succesfully
	// state = -1: exception at sending
	// state = -3: ack not received in time. All sent packets may not have arrived
	//	  Pointer to first unsent segment = segno.
	public int rxState = 0;   // state machine
	// state = 2: Session start ack sent, awaiting payload
	// state = 3: payload received complete and ack sent
	// state = -1: exception at sending ack, or payload too large
	// state = -2: exception at session start ack
	// state = -4: last rxdatagram received too long ago

	private int maxPayloadSize = 0;
	private final int maxSegSize = 530;
	
	// Transmission timeout variables.  Time in millisec.
	private long timeout1 = 2000;
	private long timeout2 = 10000;
	private long timeout3 = 10000;
	private long timerExpiration1;

	// Tx variables
	public byte[] txPayloadData = null;
	private byte[] txSegmentsList = null;
	private int maxTxSegNo = 0;

	// Rx variables
	public byte[] rxPayloadData = null;
	public int txPayloadDataLength = 0;
	public InetSocketAddress destSocketAddress = null;
	private int segno = 0;
	public int expectedRxPayloadDataLength = 0;
	private int maxRxSegNo = 0;   // number of segments of rxPayloadData
	private byte[] rxSegmentsList = null;
	private long lastx114ArrivalTime;
	private long lastx115ArrivalTime = 0;
	private long lastx115x116AckSentTime;
	private long startSendingTime = 0;    // SessionStartAck arrival time. For ADR computing
	private int averageTxBitRate1Frame = 0;
	private int maximumTxBitRate1Frame = 0;


	
	// Ack message data fields
	private int reportedRxBitRate;
	private int nBytesSinceLastAck = 0;

	// transmission throttle variables
	private long next0x114ScheduledDeparture_us;

	// Constructor
	public ZDPsocket(byte[] transactionNo, byte[] destID, DatagramSocket datagramSocket,
			int maxPayloadSize, Configuration configuration, Log log) {
		this.transactionNo = transactionNo;
		this.destClientID = destID;
		this.datagramSocket = datagramSocket;
		this.maxPayloadSize = maxPayloadSize;
		this.configuration = configuration;
		this.log = log;
		int maxSegNo = (maxPayloadSize - 1) / 512 + 1;
		this.rxSegmentsList = new byte[maxSegNo];
		this.txSegmentsList = new byte[maxSegNo];
	}
	
	// FSM proceed for transmit mode
	public void proceed_tx() {
		long currentTime;
		if (txState == 0) {
			return;
		}

		currentTime = System.currentTimeMillis();
		if (txState == 1 && currentTime > timerExpiration1) {
			// Session start sending timeout expired. Retransmit Session start
			try {
				sendMessage0x113();
			} catch (IOException ioe) {
				txState = -1;
			}
			timerExpiration1 = currentTime + timeout1;
			return;
		}

		// Send all payload data segments before ack timeout
		if (txState == 2) {
			if (lastx115ArrivalTime != 0 && (currentTime - lastx115ArrivalTime) > timeout2) {
				txState = -3;
				return;
			}
			
			for (int j=0; j<50; j++) { // loop max 50 turns to ensure fast return from this function
				if (System.currentTimeMillis() * 1000 >= next0x114ScheduledDeparture_us) {  // time for next departure
					int nextTxSegment;
					if ((nextTxSegment = findNextTxSegment()) < 0) {
						// all segments are sent, but maybe not yet acked
						return;
					} else if (nextTxSegment < segno) {
						// scan wrapped around: continue from the earliest segment still to send
						segno = nextTxSegment;
						return;
					} else {
						segno = nextTxSegment;
						try {
							sendMessage0x114();
						} catch (IOException ioe) {
							txState = -1;
							return;
						}
						txSegmentsList[segno] = 0;
						segno++;
						if (segno >= maxTxSegNo) segno = 0;
					}
				} else { // time for next departure not yet arrived
					return;
				}
			}
		}
	}
	
	// FSM proceed for receive mode
	void proceed_rx() {
		long currentTime;
		if (rxState == 0) {
			return;
		}
		
		currentTime = System.currentTimeMillis();
		
		// Send SessionStartAck or Ack or ... if otherwise
		if (rxState == 2) {
			// Send Ack, or SessionStartAck if no data has arrived after SS
			// SessionStartAck
			long timeElapsedAfterAckSent = currentTime - lastx115x116AckSentTime;
			long timeElapsedAfterLastx114Received = currentTime - lastx114ArrivalTime;
			if (lastx114ArrivalTime == 0 && lastx115x116AckSentTime != 0 && timeElapsedAfterAckSent > 500) {
				// Resend SessionStartAck
				try {
					sendMessage0x116();
				} catch (IOException ioe) {
					rxState = -2;
					return;
				}
				lastx115x116AckSentTime = currentTime;
			} else if (lastx114ArrivalTime != 0 && lastx115x116AckSentTime != 0 // Ack
					&& timeElapsedAfterAckSent > 500) {  // ack sent rate limit
				try {  // send ack
					sendMessage0x115();
				} catch (IOException ioe) {
					rxState = -1;
				}
			} else if (lastx114ArrivalTime != 0 &&  // no data message received for (timeout3)ms
					 timeElapsedAfterLastx114Received > timeout3) {
				rxState = -4;
			}
			return;
		} else if (rxState == 3) {
			// send last ack
			if ((currentTime - lastx115x116AckSentTime) > 500) {  // rate limit for repetitive sending
				try {
					sendMessage0x115();
				} catch (IOException ioe) {
					rxState = -1;
				}
			}
			return;
		}
	}
	
	// Start of a transmission:
	//		mark all segments to be sent
	//		send session start and wait for its ack
	public void start_sending(byte[] txPayloadData, int txPayloadDataLength,
			InetSocketAddress destSocketAddress) {
		this.txPayloadData = txPayloadData;
		this.txPayloadDataLength = txPayloadDataLength;
		this.destSocketAddress = destSocketAddress;
		
		txState = 0;
		maxTxSegNo = (txPayloadDataLength - 1) / 512 + 1;
		segno = 0;
		java.util.Arrays.fill(txSegmentsList, 0, maxTxSegNo, (byte)1);
		// session start up
		try {
			sendMessage0x113();
		} catch (IOException ioe) {
			txState = -1;
			return;
		}
		timerExpiration1 = System.currentTimeMillis() + timeout1;
		txState = 1;
	}


	// Receive initialization
	public int start_receiving(byte[] rxPayloadData,
			InetSocketAddress destSocketAddress) {
		this.rxPayloadData = rxPayloadData;
		this.destSocketAddress = destSocketAddress;
		
		this.rxState = 0;
		lastx114ArrivalTime = 0;
		lastx115x116AckSentTime = 0;
		nBytesSinceLastAck = 0;

		return 0;
	}

	
   // Session Start
	private void sendMessage0x113() throws IOException {

		byte[] message, key;
		Scramble s;

		// fill in fields
		// messageCode
		message = new byte[18];
		message[0] = 0;
		message[1] = 0;
		message[2] = 1;
		message[3] = 0x13;
		
	        // Message text not defined, generate random bytes
		for (int i=4; i<10; i++)
			message[i] = (byte) (Math.random() * 256);
		
		// transaction no
		message[10] = transactionNo[3];
		message[11] = transactionNo[2];
		message[12] = transactionNo[1];
		message[13] = transactionNo[0];
		
		// payload length
		message[14] = (byte) ((txPayloadDataLength>>24) & 0xff);
		message[15] = (byte) ((txPayloadDataLength>>16) & 0xff);
		message[16] = (byte) ((txPayloadDataLength>>8) & 0xff);
		message[17] = (byte) ((txPayloadDataLength) & 0xff);
		
		// log
		if ((configuration.logFilter&128) != 0)
			log.logEvent("tx"+Util.ByteArray2HexString(message, 0, message.length));
		
		// scramble with key
		key = new byte[4];
		for (int i=0; i<4; i++) {
			key[i] = message[13-i];
			key[i] ^= destClientID[i];
		}
		s = new Scramble();
		s.scramble(key, message, 14, message.length-14);
		
		// transmit
		DatagramPacket txDatagramPacket = new DatagramPacket(message, message.length, destSocketAddress);
		datagramSocket.send(txDatagramPacket);
    	
		// wait for some time
		try {
        	Thread.sleep(configuration.txPacketSpacing);            	
	    } catch (InterruptedException e) {
			e.printStackTrace();
	    }
		
	}

		
   // Data segment
	private void sendMessage0x114() throws IOException {

		int i;
		byte[] message, key;
		Scramble s;
		long sleepTime_us;

		// fill in fields
		// messageCode
		message = new byte[maxSegSize];
		message[0] = 0;
		message[1] = 0;
		message[2] = 1;
		message[3] = 0x14;
		
	        // Bytes 4-9 random message
		for (i=4; i<10; i++)
			message[i] = (byte) (Math.random() * 256);
		
		// transaction no
		message[10] = transactionNo[3];
		message[11] = transactionNo[2];
		message[12] = transactionNo[1];
		message[13] = transactionNo[0];
		
		// segment no
		message[14] = (byte) ((segno>>24) & 0xff);
		message[15] = (byte) ((segno>>16) & 0xff);
		message[16] = (byte) ((segno>>8) & 0xff);
		message[17] = (byte) ((segno) & 0xff);
		
		// Payload. One segment of at most 512 bytes
		int messageLength;
		int imax;
		if ((segno+1)*512 <= txPayloadDataLength)  // not the last segment in a series
			imax = 512;
		else if (segno*512 <= txPayloadDataLength)  // last segment
			imax = txPayloadDataLength - segno*512;
		else {
			log.logEvent("AB_NORMAL_0018" + " " + "message0x14 segno out of range " + segno);
			return;
		}
		messageLength = imax + 18;
		for (i=0; i<imax; i++) {
			message[i+18] = txPayloadData[segno*512+i];
		}

		// log
		if ((configuration.logFilter&128) != 0)
			log.logEvent("tx"+Util.ByteArray2HexString(message, 0, 18)+"...");
		
		// scramble with key
		key = new byte[4];
		for (i=0; i<4; i++) {
			key[i] = message[13-i];
			key[i] ^= destClientID[i];
		}
		s = new Scramble();
		s.scramble(key, message, 14, messageLength-14);
		
		// transmit
		DatagramPacket txDatagramPacket = new DatagramPacket(message, messageLength, destSocketAddress);
		datagramSocket.send(txDatagramPacket);
		
		// compute next scheduled departure
		if (reportedRxBitRate != 0) {
			sleepTime_us = messageLength * 5714000L / reportedRxBitRate;  // time in usec for transmitting the package
			sleepTime_us = Math.min(sleepTime_us, messageLength * 8000L / 100L); // spacing at most that of 100 kbps
		} else {
			sleepTime_us = 3333;   // reported bit rate not available, default spacing
		}
		next0x114ScheduledDeparture_us += sleepTime_us;
	}
	

   // Ack
	private void sendMessage0x115() throws IOException {
		
		long currentTime = System.currentTimeMillis();
		int rxDataRate = 0;
		int i;
		byte[] message, key;
		Scramble s;
		
		// fill in fields
		// messageCode
		message = new byte[418];
		message[0] = 0;
		message[1] = 0;
		message[2] = 1;
		message[3] = 0x15;
		
		// Random message, do not use first 2 bytes
		for (i=4; i<10; i++)
			message[i] = (byte) (Math.random() * 256);
		
		// transaction no
		message[10] = transactionNo[3];
		message[11] = transactionNo[2];
		message[12] = transactionNo[1];
		message[13] = transactionNo[0];
		
		// transaction rx data rate bps since last ack
		// (with garbled data will yield a lesser result)
		int wptr = 14;
		long acksInterval = 0;
		if (lastx115x116AckSentTime != 0) {
			// All the sent packages received so far have arrived before now (currentTime)
			// if no packages are lost the intended bit rate is
			acksInterval = currentTime - lastx115x116AckSentTime;   // millisec
			if (acksInterval != 0) {
				rxDataRate = (int) (nBytesSinceLastAck * 8000L / acksInterval);
			}
		}
		nBytesSinceLastAck = 0;
		message[wptr++] = (byte) ((rxDataRate>>24) & 0xff);
		message[wptr++] = (byte) ((rxDataRate>>16) & 0xff);
		message[wptr++] = (byte) ((rxDataRate>>8) & 0xff);
		message[wptr++] = (byte) ((rxDataRate) & 0xff);
		
		// missing segments, up to 99 of them; then a negated segment no
		// if all segments from that one on are missing
		int noMissingSegments = 0;
		for (i=0; i<maxRxSegNo; i++) {
			if (rxSegmentsList[i] == 0 && noMissingSegments < 99) {
				message[wptr++] = (byte) ((i>>24) & 0xff);
				message[wptr++] = (byte) ((i>>16) & 0xff);
				message[wptr++] = (byte) ((i>>8) & 0xff);
				message[wptr++] = (byte) ((i) & 0xff);
				noMissingSegments++;
			} else if (rxSegmentsList[i] == 0 && noMissingSegments == 99) {
				boolean allMissing = true;
				for (int j=i+1; j<maxRxSegNo; j++) {
					if (rxSegmentsList[j] == 1) allMissing = false;
				}
				if (allMissing) {
					// write "all missing"
					message[wptr++] = (byte) ((-i>>24) & 0xff);
					message[wptr++] = (byte) ((-i>>16) & 0xff);
					message[wptr++] = (byte) ((-i>>8) & 0xff);
					message[wptr++] = (byte) ((-i) & 0xff);
					noMissingSegments++;
				}
			}
		}
		
		// log
		if ((configuration.logFilter&128) != 0) {
			log.logEvent("tx"+Util.ByteArray2HexString(message, 0, wptr));
		}
		
		// scramble with key
		key = new byte[4];
		for (i=0; i<4; i++) {
			key[i] = message[13-i];
			key[i] ^= destClientID[i];
		}
		s = new Scramble();
		s.scramble(key, message, 14, wptr-14);
		
		// transmit
		DatagramPacket txDatagramPacket = new DatagramPacket(message, wptr, destSocketAddress);
		datagramSocket.send(txDatagramPacket);
		
		// wait for some time
		try {
      	Thread.sleep(configuration.txPacketSpacing);            	
	    } catch (InterruptedException e) {
			e.printStackTrace();
	    }
		
		// save for next acksInterval
		lastx115x116AckSentTime = currentTime;
		
	}
	
	// Session Start Ack
	private void sendMessage0x116() throws IOException {

		int i;
		byte[] message, key;
		Scramble s;

		// fill in fields
		// messageCode
		message = new byte[14];
		message[0] = 0;
		message[1] = 0;
		message[2] = 1;
		message[3] = 0x16;
		
	        // Bytes 4-9 random message
		for (i=4; i<10; i++)
			message[i] = (byte) (Math.random() * 256);
		
		// transaction no
		message[10] = transactionNo[3];
		message[11] = transactionNo[2];
		message[12] = transactionNo[1];
		message[13] = transactionNo[0];
		
		// log
		if ((configuration.logFilter&128) != 0)
			log.logEvent("tx"+Util.ByteArray2HexString(message, 0, message.length));
		
		// scramble with key
		key = new byte[4];
		for (i=0; i<4; i++) {
			key[i] = message[13-i];
			key[i] ^= destClientID[i];
		}
		s = new Scramble();
		s.scramble(key, message, 14, message.length-14);
		
		// transmit
		DatagramPacket txDatagramPacket = new DatagramPacket(message, message.length, destSocketAddress);
		datagramSocket.send(txDatagramPacket);
    
  	// wait for some time
  	try {
      	Thread.sleep(configuration.txPacketSpacing);          	
  	} catch (InterruptedException e) {
  		e.printStackTrace();
  	}

	}
	

	// Method for notifying transaction that message0x113 has arrived
	public void receivedMessage0x113 (byte[] rxBuf, DatagramPacket rxDatagramPacket) {
		long currentTime;
		
		if (rxState != 0) {
			// if not expecting Session Start, exit
			return;
		}
			
		// get transaction no
		byte[] transactionNo2 = new byte[4];
		for (int i=10; i<14; i++)
			transactionNo2[13-i] = rxBuf[i];
		if (!Arrays.equals(transactionNo, transactionNo2)) {
			// wrong transaction No
			return;
		}
		
		// get incoming file length
		expectedRxPayloadDataLength = rxBuf[14];
		expectedRxPayloadDataLength = (expectedRxPayloadDataLength << 8) | (rxBuf[15] & 0xff);
		expectedRxPayloadDataLength = (expectedRxPayloadDataLength << 8) | (rxBuf[16] & 0xff);
		expectedRxPayloadDataLength = (expectedRxPayloadDataLength << 8) | (rxBuf[17] & 0xff);
		if (expectedRxPayloadDataLength < 0 || expectedRxPayloadDataLength > maxPayloadSize) {
			// Not enough space storing the file.
			rxState = -1;
			return;
		}
		
		// initialize
		maxRxSegNo = 1 + (expectedRxPayloadDataLength - 1) / 512;
		java.util.Arrays.fill(rxSegmentsList, 0, maxRxSegNo, (byte)0);
		
		// ack
		try {
			sendMessage0x116();
		} catch(IOException ioe) {
			rxState = -2;
			return;
		}
		
		rxState = 2;
		
		// Receive opens for processing. Timestamp is taken.
		currentTime = System.currentTimeMillis();
		lastx115x116AckSentTime = currentTime;
	}
	
	// Method for receiving message0x114
	public void receivedMessage0x114 (byte[] rxBuf, DatagramPacket rxDatagramPacket) {
		int receivedSegno, imin, imax;
		
		if (rxState != 2) {
			// If not expecting file packets, exit
			return;
		}
			
		// get transaction no
		byte[] transactionNo2 = new byte[4];
		for (int i=10; i<14; i++)
			transactionNo2[13-i] = rxBuf[i];
		if (!Arrays.equals(transactionNo, transactionNo2)) {
			// wrong transaction No
			return;
		}
		lastx114ArrivalTime = System.currentTimeMillis();		
		nBytesSinceLastAck +=  rxDatagramPacket.getLength();
			
		// get segment no here
		receivedSegno = rxBuf[14] & 0xff;
		receivedSegno = (receivedSegno << 8) | (rxBuf[15] & 0xff);
		receivedSegno = (receivedSegno << 8) | (rxBuf[16] & 0xff);
		receivedSegno = (receivedSegno << 8) | (rxBuf[17] & 0xff);
		if (receivedSegno < 0 || receivedSegno >= maxRxSegNo) {
			// segment no out of range
			return;
		}
		
		// store the segment if not yet received
		// starting and ending byte no
		int segLen = 512;
		imin = receivedSegno * segLen;
		imax = (receivedSegno + 1) * segLen;
		if (imax > expectedRxPayloadDataLength) imax = expectedRxPayloadDataLength;
		if (imax - imin + 18 > rxDatagramPacket.getLength() || imax - imin + 18 > rxBuf.length
				|| imax > rxPayloadData.length) {
			// segment shorter than expected or does not fit the payload buffer
			return;
		}
		if (rxSegmentsList[receivedSegno] == 0) {
			rxSegmentsList[receivedSegno] = 1;
			for (int i=imin; i < imax; i++)  // copying message segment
				rxPayloadData[i] = rxBuf[i-imin+18];
		}
				
		// If received file is complete send Ack to sender
		if (isRxComplete()) {
			try {
				sendMessage0x115();
				rxState = 3;	// completed
			} catch (IOException ioe) {
				rxState = -1;
			}
		
		// else if end of series of segments, send Ack
		} else if (imax == expectedRxPayloadDataLength) {
			try {
				sendMessage0x115();
			} catch (IOException ioe) {
				rxState = -1;
			}
		} // end else if end of series of segments
	}
	
	// Ack received
	public void receivedMessage0x115 (byte[] rxBuf, DatagramPacket rxDatagramPacket) {
	
		if (txState != 2) {
			// If not sending, exit
			return;
		}
			
		// get transaction no
		byte[] transactionNo2 = new byte[4];
		for (int i=10; i<14; i++)
			transactionNo2[13-i] = rxBuf[i];
		if (!Arrays.equals(transactionNo, transactionNo2)) {
			// wrong transaction No
			return;
		}
		lastx115ArrivalTime = System.currentTimeMillis();
		
		// read data bit rate reported by the receiver
		if (rxDatagramPacket.getLength() >= 18) {
			reportedRxBitRate = rxBuf[14] & 0xff;
			reportedRxBitRate = (reportedRxBitRate << 8) | (rxBuf[15] & 0xff);
			reportedRxBitRate = (reportedRxBitRate << 8) | (rxBuf[16] & 0xff);
			reportedRxBitRate = (reportedRxBitRate << 8) | (rxBuf[17] & 0xff);
		}
		
		// If Ack contains no incomplete segments, transaction is acked complete.
		if (rxDatagramPacket.getLength() == 18) {
			txState = 3;
			// compute ADR average data rate at tx side
			try {
				int totalSegNo = 1 + (txPayloadDataLength - 1) / 512;
				if (totalSegNo > 50) {  // only for frames of more than 50 segments
					averageTxBitRate1Frame = (int) (8000 * (long)(txPayloadDataLength) / 
							(System.currentTimeMillis() - startSendingTime));  // 8 * 1000 * totallength /(end time - start time) [bit/s]
					maximumTxBitRate1Frame = Math.max(averageTxBitRate1Frame, maximumTxBitRate1Frame);
					if ((configuration.logFilter&2) == 2) {
						log.logEvent("ADR=" + averageTxBitRate1Frame + ":" + maximumTxBitRate1Frame);
					}
					
				}
			}  catch (RuntimeException re) {
				// ADR is not computed
			}
			return;
		}
		
		// continue reading incomplete segments from the received message
		int rptr = 18;   // read position
		int rptr_ceiling = rxDatagramPacket.getLength();
		int missing_segno = 0;
		int previous_missing_segno = 0;
		while (rptr+4 <= rptr_ceiling) {
			missing_segno = rxBuf[rptr++] & 0xff;
			missing_segno = (missing_segno << 8) | (rxBuf[rptr++] & 0xff);
			missing_segno = (missing_segno << 8) | (rxBuf[rptr++] & 0xff);
			missing_segno = (missing_segno << 8) | (rxBuf[rptr++] & 0xff);
			if (missing_segno >= 0 && missing_segno < maxTxSegNo) {
				if (rptr == 22) {
					for (int i=0; i<missing_segno; i++)
						txSegmentsList[i] = 0; // initialize. All previous segments are received
				}
				for (int i=previous_missing_segno+1; i<missing_segno; i++)
					txSegmentsList[i] = 0; // previous segments are received
				if (txSegmentsList[missing_segno] != 1)  // not sent
					txSegmentsList[missing_segno] = 2;   // missing
				previous_missing_segno = missing_segno;
			} else if (missing_segno < 0) {
				missing_segno = -missing_segno;
				for (int i=missing_segno; i<maxTxSegNo; i++) {
					if (txSegmentsList[i] != 1)  // not sent
					txSegmentsList[i] = 2;   // from this segment on all missing
				}
				previous_missing_segno = maxTxSegNo - 1;
			}
		}
		return;
	}
	
	public void receivedMessage0x116 (byte[] rxBuf, DatagramPacket rxDatagramPacket) {
		long currentTime = System.currentTimeMillis();
		
		if (txState != 1) {
			// if not expecting Session Start ack, exit
			return;
		}
	
		// get transaction no
		byte[] transactionNo2 = new byte[4];
		for (int i=10; i<14; i++)
			transactionNo2[13-i] = rxBuf[i];
		if (!Arrays.equals(transactionNo, transactionNo2)) {
			// wrong transaction No
			return;
		}
		
		// start sending
		startSendingTime = currentTime;
		next0x114ScheduledDeparture_us = currentTime * 1000;
		lastx115ArrivalTime = currentTime;
		txState = 2;
	}
	
	// Method returning true if all segments are received
	boolean isRxComplete() {
		for (int i=0; i<maxRxSegNo; i++) {
			if (rxSegmentsList[i] == 0) {
				return false;
			}
		}
		return true;
	}
	
	// Find next unsent segment starting from segno
	// If none is found return -1
	int findNextTxSegment() {
		for ( int i=segno, n=0 ; n<maxTxSegNo ; ) { // scan for not sent fragment starting from segno
			if (txSegmentsList[i] != 0) {
				return i;
			} else {
				i++;  n++;
				if (i >= maxTxSegNo) i = 0;
			}
		}
		return -1;
	}
	
	// Method returning true if transaction is finished
	boolean isTxDone() {
		switch (txState) {
		case 3:   // completed
			return true;
		default:  // not completed in good condition
			return false;
		}
	}
}

package RalvoTec;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.Log;
import Common100D.Scramble;
import Common100D.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class TxFile {
	
        private Configuration configuration = null;
        private Log log = null;

	public ZDPsocket ZDPsocket = null;
        
        public int state;  //TxFile state codes : -11 <= state <= -1 are errors
                           //-11 = program stop request
                           //-10 = ZDP transmission error
                           //-9  = ZDP transmission timeout
                           //-8  = 0x111 message response timeout
                           //-7  = 0x112 message rxState<0 (Rx Client error)
                           //-6  = 0x0F message invalid Rx Client address
                           //-5  = 0x0F message StartByte >= LastValidByte
                           //-4  = 0x0F message Tx Request File does not exist error
                           //-3  = 0x0F message Tx Request File missing
                           //-2  = 0x0F message fileID nonexisting file reference error
                           //-1  = 0x111 message sending error
                           // 0  = initial state
                           // 1  = Message 0x0F received (Tx Request)
                           // 2  = Message 0x112 (rxState=1) received (Rx Client OK, may not connected)
                           // 3  = Message 0x112 (rxState=2 or 3) (Rx Client OK, Connected) received DataPipe Ready
                           // 4  = ZDP transmission initiated, connected
                           // 5  = ZDP transmission request completion OK
        private int rxState = 0x00;  //Rx Client state code received in message 0x112
		
	private InetSocketAddress destSocketAddress;
    private long timerExpiration1; //task expiration timer, begins at message 0x0F, ends when data transmission completed
    private long timerExpiration2; //message 0x111 resending timer
    private final long timer1 = 3000;   //"Rx Client is ready for data transmission" expiration timer, used to detect "Rx client lost" error
    private final long timer2 =  200;   //period for resending message 0x111       
    private final long minDataRateTimer = 400000; //data transmission timeout
    private final long timer3 = 500;
    		
	private byte[] transactionNo = new byte[4];  //transaction number from the received message 0x0F
	private byte[] fileID = new byte[6];         //fileID from the TxRequest
	private DatagramSocket datagramSocket;
	private byte[] rxClientID = new byte[8];
	private int currentFileIndex;
	private FileInfo fi = null;  //set to fileList.get(currentFileIndex), tx file index defined by the fileID
	
	private FileList fileList = null;  //reference to the file list
	
	private HdlcInOut hdlcInOut = null;
	
	private int nBytesRead = 0;
	
	private long startByte = 0;
	private long stopByte = 0;
	private long totalBytesRead = 0;
	
	private byte[] txPayloadData; //payload
		
	public TxFile(byte[] rxBuf, DatagramSocket datagramSocket, Configuration configuration, FileListManagement flm, Log log) {
	    this.datagramSocket = datagramSocket;
	    this.configuration = configuration;
	    this.log = log;
        fileList = flm.fileList;
		state = 0;
		receivedMessage0x0F(rxBuf);
	    timerExpiration2 =  System.currentTimeMillis() + timer2;
		timerExpiration1 = System.currentTimeMillis() + timer1;
		try {
			sendMessage0x111();
		} catch (IOException ex) {
			state = -1;
		}
		if ((configuration.logFilter & 2) == 2){
		    log.logEvent("TxFile -> state" + state);
		}
		txPayloadData = new byte[configuration.ZDPmaxFrameSize];
    }
	
	public void proceed() {
		if ((DataMover.status1  & 0x10) != 0) {
			state = -11;  //Stop Request
			terminate();
		} else
		if (((state == 1) || (state == 2)) && (System.currentTimeMillis() > timerExpiration1) ){
			state = -8;  //"rx client is ready" message timeout
		} else
		if (((state == 1)||(state == 2)) && (System.currentTimeMillis() > timerExpiration2) ){
			//this is the tx request state, we are constantly re-sending the "0x111" message to the Rx side
			try {
				sendMessage0x111();
            } catch (IOException ex) {
			    state = -1;
            }
            timerExpiration2 = System.currentTimeMillis() + timer2; //set next timer expiration limit  
		} else
		if (state == 3) {
			//we are connected, setting up the data transmission
			hdlcInOut = new HdlcInOut(fi.file, startByte, null, configuration, rxClientID, log);
			ZDPsocket = new ZDPsocket(transactionNo, rxClientID, datagramSocket, txPayloadData.length, configuration, log);
			timerExpiration1 =  System.currentTimeMillis() + minDataRateTimer; //time for transmission
			totalBytesRead = startByte;
			state = 4;
			if ((configuration.logFilter & 2) == 2){
			    log.logEvent("TxFile -> state" + state + " startByte:" + startByte + " stopByte:" + stopByte);
			}
		} else
		if ((state == 4) && (System.currentTimeMillis() > timerExpiration1) ){  //error
			state = -9;
			terminate();
		} else
		if ( (state == 4) && (ZDPsocket.txState < 0) ) { //error
			state = -10;
			terminate();
		} else
		if ( (state == 4) && (ZDPsocket.isTxDone()) ){  //completion
		    int nHDLCframes = ((nBytesRead - 1)/(configuration.hdlcMaxFrameSize - 2)) + 1; //approximate number of hdlc frames
		    totalBytesRead += nBytesRead - nHDLCframes*14;
		    ZDPsocket.txState = 0;
		    if (totalBytesRead < stopByte) {
		        if ((configuration.logFilter & 2) == 2){
		            log.logEvent("tx rptr / stopByte:" + totalBytesRead + "/" + stopByte);
		        }
		        return;
		    }
			//normal completion
			state = 5;
			if ((configuration.logFilter & 2) == 2){
			    log.logEvent("TxFile -> state" + state + " totalBytesRead: " + totalBytesRead);
			}
			terminate();  //delete all resources, but don't discard information on the last terminated transaction
		} else
		if ( (state == 4) && (ZDPsocket.txState > 0) ) { //call transaction state machine
			ZDPsocket.proceed_tx();
		} else
		if ( (state == 4) && (ZDPsocket.txState == 0) ) {
		    nBytesRead = 0;
		    int nbr;
		    do {
                nbr = hdlcInOut.xfer(); //read next hdlc frame
                if ( nbr == 0 && nBytesRead == 0 ) return; //nothing to send and nothing to append, continue waiting
                if ( nbr == 0 ) break;                     //nothing to send, but some is the buffer, appending ends here
                if ( nbr > 0 ) {
                    System.arraycopy(hdlcInOut.b, 0, txPayloadData, nBytesRead, nbr);
                    nBytesRead += nbr;
                    if ( txPayloadData.length - nBytesRead < configuration.hdlcMaxFrameSize || nbr != configuration.hdlcMaxFrameSize - 2 ) {
                        break; //no more space to transmit, no more to transmit
                    }
                } else
                if (nbr < 0) {
                    if (nBytesRead == 0) {
                        if (fi.downloadComplete && nbr == -4 && stopByte == fi.lastValidByteIndex_DataField && totalBytesRead < stopByte) {
                            //corrupt .hdlc file is incomplete; abnormal situation
                            log.logEvent("AB_NORMAL_0012  corrupt .hdlc file is incomplete " + totalBytesRead + "/" + stopByte);
                        }
                        state = 5;
                        if ((configuration.logFilter & 2) == 2){
                            log.logEvent("TxFile -> state" + state + " totalBytesRead: " + totalBytesRead);
                        }
                        terminate();  //delete all resources, but don't discard information on the last terminated transaction
                        return;
                    } else {
                        break;  //nothing more can add to the buffer, appending ends with error
                    }
                }
		    } while (true);
			if (nBytesRead > 0) {
	        	ZDPsocket.start_sending(txPayloadData, nBytesRead, destSocketAddress);
	            timerExpiration1 =  System.currentTimeMillis() + minDataRateTimer; //time for transmission
			}
		}
	}
	
	public void receivedMessage0x0F(byte[] rxBuf) {
		if (state != 0) return;
		for (int i=0; i<4; i++) { //extracting transaction number
			transactionNo[3-i] = rxBuf[10+i];
		}       
		try {  //an invalid client address terminates the transaction without responding to the client
			for (int i=0; i<6; i++) { //extracting fileID
				fileID[5-i] = rxBuf[4+i];
			}
			InetAddress destIP = InetAddress.getByAddress(new byte[]{rxBuf[30],rxBuf[31],rxBuf[32],rxBuf[33]});
			int destPort = ((rxBuf[34]<<8) & 0xFF00) | (rxBuf[35] & 0xFF);
			destSocketAddress = new InetSocketAddress(destIP, destPort);
			for (int i=0; i<8; i++) { //extracting rxClientID
				rxClientID[7-i] = rxBuf[36+i];
			}
			startByte = 0;
			stopByte = 0;
			for (int i=0; i<8; i++) { //extracting start and stop bytes
				startByte = (startByte << 8) & 0xFFFFFFFFFFFFFF00L;
				startByte |= rxBuf[14 + i] & 0x00FF;
				stopByte = (stopByte << 8) & 0xFFFFFFFFFFFFFF00L;
				stopByte |= rxBuf[22 + i] & 0x00FF;
			}
			currentFileIndex = -1;
			for (int i=0; i < fileList.size(); i++) {
				if (Arrays.equals(fileList.get(i).fileID, fileID) ) {
					currentFileIndex = i;
					fi = fileList.get(i);
					break;
				}
			}
			if (currentFileIndex < 0) {
				state = -2;
				return;
			} else
			if (fi.file == null) {
				state = -3;
				return;
			} else
			if (!fi.file.exists()) {
			    state = -4;
			    return;
			} else
			if (fi.lastValidByteIndex_DataField <= startByte) {
			    state = -5;
			    return;
			} else {
				state = 1;
				if ((configuration.logFilter & 2) == 2){
				    log.logEvent("TxFile -> state" + state + "  Rx client: " + destSocketAddress);
				}
			}
		} catch (IOException ex) {
			state = -6; //terminate transaction, don't respond to client
		}
	}
	
	public void receivedMessage0x112(byte[] rxBuf, DatagramPacket rxDatagramPacket) {
		//in state 1 the destination address is taken from the received datagram
		byte[] receivedTransactionNo = new byte[4];
		for (int i=0; i<4; i++) { //extracting transaction number
			receivedTransactionNo[3-i] = rxBuf[10+i];
		}
		if (!Arrays.equals(transactionNo, receivedTransactionNo)) {
			return; //message reaching wrong transaction or corrupted, just ignore it
		}
		rxState = rxBuf[14];
		if (rxState < 0) {
			state = -7;
			return;
    	}
		if (state == 1) {
    		InetAddress destIP = rxDatagramPacket.getAddress();
	        int destPort = rxDatagramPacket.getPort();
	        destSocketAddress = new InetSocketAddress(destIP, destPort);
		}
		if ((state == 1)||(state == 2)) {
			if (rxState == 1) {
				state = 2;
			} else
			if ((rxState == 2)||(rxState == 3)) {
				state = 3;
				if ((configuration.logFilter & 2) == 2){
				    log.logEvent("Connected to Rx Client: " + destSocketAddress);
				}
			}
		} else
		if (state == 3) {
			try {
				sendMessage0x111();    //reply to every received 0x112 message
            } catch (IOException ex) {
			    state = -1;
            }        	
		}
	}

	private void terminate(){
		ZDPsocket = null;
		if (hdlcInOut != null) {
            hdlcInOut.close();
		    hdlcInOut = null;
		}
	}
	
	private void sendMessage0x111() throws IOException{
		byte [] message = new byte[15];
	    message[0] = (byte) ((0x111 >> 24) & 0xFF);
	    message[1] = (byte) ((0x111 >> 16) & 0xFF);
	    message[2] = (byte) ((0x111 >>  8) & 0xFF);
		message[3] = (byte) ((0x111 >>  0) & 0xFF);
		for (int i=4; i<10; i++) { //random span counter
			message[i] = (byte)(Math.random()*256);
		}
		message[10] = transactionNo[3];
		message[11] = transactionNo[2];
		message[12] = transactionNo[1];
		message[13] = transactionNo[0];
		message[14] = (byte)(state & 0xFF);
		//logging tx message before scrambling
		if ((configuration.logFilter & 1) != 0){
		    log.logEvent("tx" + Util.ByteArray2HexString(message, 0, message.length));
		}
		//scrambling message
	    byte[] key = new byte[4];
	    for (int i=0; i<4; i++) {
	        key[i] = message[13 - i];
	        key[i] ^= rxClientID[i];
	    }
		Scramble s = new Scramble();
		s.scramble(key, message, 14, message.length - 14); 
		//transmitting message
		try {
			DatagramPacket txDatagramPacket = new DatagramPacket(message, message.length, destSocketAddress);
			datagramSocket.send(txDatagramPacket);
		}
		catch (RuntimeException e1) {  //unsupported destination address type
			log.logEvent("AB_NORMAL_0019 attempt to send message 0x111 to unsupported address type" + e1);
		}
        try {
            Thread.sleep(configuration.txPacketSpacing); //wait between transmitting datagram packets
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	}
	
}

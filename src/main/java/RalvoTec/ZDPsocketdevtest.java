/*
 * Its main method only constructs an instance; no socket or transfer is started.
 */
package RalvoTec;

import java.net.InetAddress;

public class ZDPsocketdevtest {
	
	private InetAddress destIP = null;
	public final int testmode = 1;
	
	
	public static void main(String[] args) {
	
		new ZDPsocketdevtest();
		
	}
	
	
}

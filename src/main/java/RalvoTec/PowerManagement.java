package RalvoTec;

/**
 * Native bindings to the power management functions of the "power" library.
 */
public class PowerManagement {
	static {
		try {
			System.loadLibrary("power");
		}
		catch (Exception | UnsatisfiedLinkError e) {
			System.err.println ("AB_NORMAL_0011 PowerManagement. Error loading power.dll. file exists?");
		}
	}
	
    //native method invocation
	public native void setThreadExecutionState(int flags);
	public native boolean callNtPowerInformation1();
	public native int callNtPowerInformation2();
	   
}

package Common100D;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

/**
 * Tells how long the user has been inactive: activity is a mouse pointer that moved since the
 * last proceed. Without a screen or pointer there is no activity.
 */
public class UserActivity {

	private long lastActivityTime = 0; // inactive since long ago
	private Point lastLocation = null;

	public void proceed(long now) {
		Point location = null;
		try {
			if (!GraphicsEnvironment.isHeadless()) {
				PointerInfo pointerInfo = MouseInfo.getPointerInfo();
				if (pointerInfo != null) {
					location = pointerInfo.getLocation();
				}
			}
		} catch (Throwable e) {
			location = null;
		}
		if (location != null && lastLocation != null && !location.equals(lastLocation)) {
			lastActivityTime = now;
		}
		lastLocation = location;
	}

	public long howLongInactive(long now) {
		return now - lastActivityTime;
	}
}

// Stand-in for the Ketai library's phone sensors, which no registry serves: while started, it reports the
// accelerometer reading in the system property ketai.accelerometer ("x,y,z" in m/s²) twenty times a second.
package ketai.sensors;

import java.util.Timer;
import java.util.TimerTask;

import processing.core.PApplet;

public class KetaiSensor {
	PApplet parent;

	public KetaiSensor(PApplet parent) {
		this.parent = parent;
	}

	public void start() {
		new Timer(true).scheduleAtFixedRate(new TimerTask() {
			public void run() {
				String reading = System.getProperty("ketai.accelerometer");
				if (reading != null) {
					float[] xyz = PApplet.parseFloat(PApplet.split(reading, ','));
					try {
						parent.getClass().getMethod("onAccelerometerEvent", float.class, float.class, float.class)
								.invoke(parent, xyz[0], xyz[1], xyz[2]);
					} catch (ReflectiveOperationException e) {
						e.printStackTrace();
					}
				}
			}
		}, 0, 50);
	}
}

// Stand-in for the Ketai library's phone camera, which no registry serves: the camera sees the picture file
// named by the system property ketai.camera.image and reports it as a new frame fps times a second.
package ketai.camera;

import java.util.Timer;
import java.util.TimerTask;

import processing.core.PApplet;
import processing.core.PImage;

public class KetaiCamera extends PImage {
	PApplet parent;
	int fps;
	PImage frame;
	Timer frames;

	public KetaiCamera(PApplet parent, int width, int height, int fps) {
		super(width, height);
		this.parent = parent;
		this.fps = fps;
	}

	// With no picture named, or one that can't be read, the camera does not start, as on a phone with
	// no camera or no permission.
	public void start() {
		String file = System.getProperty("ketai.camera.image");
		frame = file == null ? null : parent.loadImage(file);
		if (frame == null || frame.width < 1) {
			return;
		}
		frame.resize(width, height);
		frames = new Timer(true);
		frames.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				parent.method("onCameraPreviewEvent");
			}
		}, 0, 1000 / fps);
	}

	public void stop() {
		if (frames != null) {
			frames.cancel();
			frames = null;
		}
	}

	public boolean isStarted() {
		return frames != null;
	}

	public void read() {
		set(0, 0, frame);
	}
}

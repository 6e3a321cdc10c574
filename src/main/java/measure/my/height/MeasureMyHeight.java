/*
 * Measures a person's height from a frozen camera picture of them holding an A4 sheet. Before the
 * shot, the live preview, guide lines and shutter appear only while the accelerometer's Y reading
 * exceeds 8. Pressing the shutter sets shot, which stops preview reads and freezes the frame. The
 * release that follows fixes a centimetres-per-pixel scale from the guide-line gap, and crop then
 * steps through choosing two points, each by press and release, whose scaled distance is shown.
 * All handlers share the sketch's fields.
 */
package measure.my.height;

import ketai.camera.KetaiCamera;
import ketai.sensors.KetaiSensor;

import processing.core.PApplet;
import processing.core.PImage;

public class MeasureMyHeight extends PApplet {
	KetaiCamera cam;
	/**
	 * Factor multiplied into every measurement after the pixel scale.
	 */
	float deep = (float)1.13;
	PImage img;
	PImage zoom;
	PImage img2;
	float x1;
	float y1;
	/**
	 * Centre between the two guide lines; -500 keeps them off screen until a touch moves them.
	 */
	float h = -500;
	/**
	 * Each guide line sits percent% of width from h, so with 5 the gap is width/10, the same
	 * length used for a4size_irl.
	 */
	int percent = 5;
	/**
	 * Long side of an A4 sheet in centimetres.
	 */
	float a4size = (float) 29.7;
	float a4size_irl;
	float accelerometerX;
	KetaiSensor sensor;
	public void setup() {
		sensor = new KetaiSensor(this); 
		sensor.start();
		h=width/2;
		
		fullScreen();  
		orientation(LANDSCAPE);

		// Preview runs at a third of screen size and is stretched to full screen in draw.
		cam = new KetaiCamera(this, width/3, height/3, 30);
		cam.start();
		img=loadImage("button1000.png");
		img2=loadImage("restart2048.png");
		frameRate(60);
	}
	
	float accelerometerY;
	float accelerometerZ;
	public void mousePressed() {
		// The restart button shares its hit box with the shutter button. It resets every state
		// flag and ends the press there, so the same press takes no new picture.
		if(shot&&(width*9/10-(width/13)/2<mouseX && mouseX < width*9/10+(width/13)/2
				&& height/2-(width/13)/2<mouseY && mouseY<height/2+(width/13)/2)) {
			crop = 0;
			known=false;
			shot=false;
			h=-500;
			time =0;
			calibrate = false;
			display_result=false;
			return;
		}
		
		lentx=mouseX;
		lenty=mouseY;
		// Points can be chosen only while the phone is upright before the shot, or at any time
		// after it.
		if((accelerometerY>8&&shot==false)||(shot)) {
			if(crop==0) {
				x = mouseX;
				y = mouseY;
				if(width*9/10-(width/13)/2<mouseX && mouseX < width*9/10+(width/13)/2
						&& height/2-(width/13)/2<mouseY && mouseY<height/2+(width/13)/2) {
					shot=true;
				}
			}
			if(crop==1) {
				x = mouseX;
				y=mouseY;
			}
			if(crop==2) {
				x = mouseX;
				y=mouseY;
			}
			// A further press starts a new pair of points and keeps the scale. The crop 1 and 2
			// checks come first, so resetting crop to 1 here does not run them again in this
			// press.
			if(crop==3) {
				display_result = false;
				time =0;
				
				x=mouseX;
				y=mouseY;
				crop = 1;
			}
		}
	}
	
	public void draw() {
		strokeWeight(5);
		background(0);
		if (cam != null && cam.isStarted()) {
			imageMode(CENTER);
			image(cam, width/2, height/2, width, height);
		}
		else{
			pushMatrix();
			rotate(-radians(90));
			translate(width*-5/10, 0);
			textAlign(CENTER);
			text("ERROR : No camera available\nplease accept the camera permission and\nrestart the app", height/2, width/2);
			popMatrix();
		}
		if(crop==2) {
			fill(255,100);
			line(0,a4_y1,width,a4_y1);
			ellipse(a4_x1,a4_y1,ells,ells);
		}
		if(crop==3) {
			fill(255,100);
			ellipse(a4_x1,a4_y1,ells,ells);
			ellipse(a4_x2,a4_y2,ells,ells);
			
			line(a4_x1,a4_y1,a4_x2,a4_y2);
		}
		if(display_result) {
			textSize(50);
			fill(0);
			pushMatrix();
			rotate(-radians(90));
			translate(width*-5/10, 0);
			textSize(width/35);
			fill(255);
			textAlign(0);
			text(measure+" cm", width/20,height/10);
			popMatrix();
		}
		if(mousePressed) {
			h=mouseX;
			
			// magnified view of the preview around the touch point
			x1=width/2-(mouseX-width/2)-width/10;
			y1=height/2-(mouseY-height/2)-width/10;
			zoom=cam;
			imageMode(CENTER);
			if(crop==1||crop==2) {
				image(zoom,x1,y1,width*2,height*2);
				if(crop==2) {
					// First point's horizontal line moved into the same magnified coordinates.
					line(0,a4_y1-(mouseY-a4_y1)-width/10,width,a4_y1-(mouseY-a4_y1)-width/10);
				}
				fill(255,255,255,100);
				// Crosshair stays where the press began, offset like the zoom.
				ellipse(x-width/10,y-width/10,ells*2,ells*2);
				strokeWeight(2);
				line(x-width/10-ells/2,y-width/10-ells/2,x-width/10+ells/2,y-width/10+ells/2);
				line(x-width/10-ells/2,y-width/10+ells/2,x-width/10+ells/2,y-width/10-ells/2);
			}
			if(width*9/10-(width/13)/2<mouseX && mouseX < width*9/10+(width/13)/2
			&& height/2-(width/13)/2<mouseY && mouseY<height/2+(width/13)/2) {
				image(img,width*9/10,height/2,width/15,width/15);
			}
		}
		if(shot==false) {
			if(accelerometerY>8) {
				imageMode(CENTER);
				image(img,width*9/10,height/2,width/13,width/13);
				pushMatrix();
				rotate(-radians(90));
				translate(width*-5/10, 0);
				textSize(width/55);
				fill(255);
				textAlign(0);
				text("--INSTRUCTIONS--\nYou must take a picture of someone holding\nan A4 format paper laying flat against him\n1) The top and bottom of the sheet should be\nagainst on the lines", width/20,height/10);
				fill(255, 0, 0);
				text("\n\n\n\n\nWARNING : PLEASE BE ACCURATE", width/20,height/10);
				fill(255);
				text("\n\n\n\n\n\n2) Select the person's height", width/20,height/10);
				popMatrix();
				strokeWeight(5);
				line(h-percent*width/100,0,h-percent*width/100,height);
				line(h+percent*width/100,0,h+percent*width/100,height);
				strokeWeight(5);
				
				

			}
			else {
				background(0,0,0,200);
				pushMatrix();
				rotate(-radians(90));
				translate(width*-5/10, 0);
				textSize(width/40);
				fill(255);
				textAlign(CENTER);
				text("Please keep your phone\nvertical", height/2, width/2);
				textSize(width/55);
				textAlign(0);
				text("--INSTRUCTIONS--\nYou must take a picture of someone holding\nan A4 format paper laying flat against him\n1) The top and bottom of the sheet should be\nagainst on the lines", width/20,height/10);
				fill(255, 0, 0);
				text("\n\n\n\n\nWARNING : PLEASE BE ACCURATE", width/20,height/10);
				fill(255);
				text("\n\n\n\n\n\n2) Select the person's height", width/20,height/10);
				popMatrix();
			}
		}
		pushMatrix();
		rotate(-radians(90));
		translate(width*-5/10, 0);
		textSize(40);
		fill(255);
		textAlign(0);
		if(calibrate) {
			fill(30,255,50);
			text("Calibration OK", width/20,height/10);
			fill(255);
			text("\nNow select the person's height\nPlease notice that distances could not\nbe accurate because this is made to\nmeasure people height so the program \ncompensate for viewing angle",width/20,height/10);
		}
		popMatrix();
		
		// Restart icon in the shutter's place once a picture is held.
		if(shot&&mousePressed==false) {
			image(img2,width*9/10,height/2,width/20,width/20);
		}
	}
	int crop = 0;
	float x;
	float y;
	float a4_x1=-100;
	float a4_x2=-100;
	float a4_y1=-100;
	float a4_y2=-100;
	float lentx;
	float lenty;
	int time = 0;
	Boolean calibrate = false;
	float coef;
	float measure;
	int ells = 30;
	boolean display_result = false;
	boolean known = false;
	boolean shot = false;

	public void mouseReleased() {
		// A tap without a drag before the shot restarts the camera.
		if(abs(lentx-mouseX)<5&&abs(lenty-mouseY)<5&&shot==false) {
			cam.stop();
			cam.start();
		}
		if((accelerometerY>8&&shot==false)||(shot)) {
			// Stage 2 is checked before stage 1 so one release cannot advance two stages.
			if(crop==2) {
				// With the zoom mapping, the preview point under the fixed crosshair at release is
				// the midpoint of the press and release positions.
				a4_x2 = x+(mouseX-x)/2;
				a4_y2 = y+(mouseY-y)/2;
				if(known) {
					// With width 2000, coef is 29.7/200 = 0.1485 cm per pixel, so points 1000 px
					// apart give 1000*0.1485*1.13 ≈ 167.8 cm.
					measure = sqrt(abs(a4_y2-a4_y1)*abs(a4_y2-a4_y1)+abs(a4_x2-a4_x1)*abs(a4_x2-a4_x1))*coef*deep;
					time++;
					if(time>=1) {
						calibrate=false;
						display_result=true;
					}
				}
				crop =3;
			}
			if(crop==1) {
				a4_x1 = x+(mouseX-x)/2;
				a4_y1 = y+(mouseY-y)/2;
				crop = 2;
			}
			// x and y were recorded on press, so the release only advances when the press started
			// on the shutter button and took the picture, not wherever the finger is lifted.
			if(crop==0&&shot&&width*9/10-(width/13)/2<x && x < width*9/10+(width/13)/2
			&& height/2-(width/13)/2<y && y<height/2+(width/13)/2) {
				crop=1;
				if(known==false) {
					crop=1;
					calibrate = true;
					// The sheet is assumed to fill the width/10 gap between the guide lines.
					a4size_irl=width/10;
					coef = abs(a4size/a4size_irl);
					known=true;
				}
			}
		}
	}
	public void onCameraPreviewEvent()
	{
		// Reading only before the shot leaves the last frame on screen as the picture.
		if(shot==false) {
			cam.read();
		}
	}
	public void onAccelerometerEvent(float x, float y, float z)
	{
	    accelerometerX = x;
	    // Y above 8 is what draw and the touch handlers treat as the phone held upright.
	    accelerometerY = y;
	    accelerometerZ = z;
	}
	public void settings() {
		fullScreen();
	}
	static public void main(String[] passedArgs) {
	    String[] appletArgs = new String[] { "measure.my.height.MeasureMyHeight" };
	    if (passedArgs != null) {
	      PApplet.main(concat(appletArgs, passedArgs));
	    } else {
	      PApplet.main(appletArgs);
	    }
	  }
}

/* Stands in for the Kinect depth camera (org.openkinect.processing.Kinect), a device these machines lack: the depth it
 * gives is read from a greyscale image named by the system property kinect.depth or the variable KINECT_DEPTH (black
 * is 0, near; white is 2047, far). With none named, nobody is near. */
package org.openkinect.processing;

import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PImage;

public class Kinect {

	PApplet parent;
	int[] depth = new int[640 * 480];

	public Kinect(PApplet parent) {
		this.parent = parent;
	}

	public void start() {
		Arrays.fill(depth, 2047);
		String path = System.getProperty("kinect.depth", System.getenv("KINECT_DEPTH"));
		if (path == null) return;
		PImage image = parent.loadImage(path);
		image.resize(640, 480);
		image.loadPixels();
		for (int i = 0; i < depth.length; i++) {
			depth[i] = (image.pixels[i] & 0xFF) * 2047 / 255;
		}
	}

	public void enableDepth(boolean enable) {
	}

	/** 640x480 raw depth values, 0 to 2047, small meaning near. */
	public int[] getRawDepth() {
		return depth;
	}

	/**
	 * Does nothing here; the library's quit() shuts the device down.
	 */
	public void quit() {
	}
}

/* Replaces the hypermedia.video OpenCV library, which no registry serves: the members the sketch calls, handing the
 * image work on to OpenCV 4 (org.openpnp:opencv). */
package hypermedia.video;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

import processing.core.PApplet;
import processing.core.PImage;

public class OpenCV {

	Mat buffer;

	public OpenCV(PApplet parent) {
		nu.pattern.OpenCV.loadLocally();
	}

	/** Makes the greyscale buffer that copy() fills. */
	public void allocate(int width, int height) {
		buffer = new Mat(height, width, CvType.CV_8UC1);
	}

	/** Takes the image, as grey levels, into the buffer. */
	public void copy(PImage image) {
		image.loadPixels();
		byte[] grey = new byte[buffer.rows() * buffer.cols()];
		for (int i = 0; i < grey.length; i++) {
			int c = image.pixels[i];
			grey[i] = (byte) ((((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3);
		}
		buffer.put(0, 0, grey);
	}

	/** The white shapes of the buffer whose area lies between the bounds, largest first, at most maxBlobs of them;
	 * outer outlines only unless findHoles. */
	public Blob[] blobs(int minArea, int maxArea, int maxBlobs, boolean findHoles) {
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(buffer, contours, new Mat(), findHoles ? Imgproc.RETR_LIST : Imgproc.RETR_EXTERNAL,
				Imgproc.CHAIN_APPROX_NONE);
		List<MatOfPoint> kept = new ArrayList<MatOfPoint>();
		for (MatOfPoint contour : contours) {
			double area = Imgproc.contourArea(contour);
			if (area >= minArea && area <= maxArea) kept.add(contour);
		}
		kept.sort((a, b) -> Double.compare(Imgproc.contourArea(b), Imgproc.contourArea(a)));
		Blob[] blobs = new Blob[Math.min(kept.size(), maxBlobs)];
		for (int i = 0; i < blobs.length; i++) {
			Moments m = Imgproc.moments(kept.get(i));
			Point centroid = new Point((int) (m.m10 / m.m00), (int) (m.m01 / m.m00));
			blobs[i] = new Blob(centroid, (float) Imgproc.arcLength(new MatOfPoint2f(kept.get(i).toArray()), true));
		}
		return blobs;
	}

	/** Frees the buffer that allocate() made. */
	public void stop() {
		buffer.release();
	}
}

/* Replaces the hypermedia.video OpenCV library's Blob, which no registry serves: one white shape that OpenCV.blobs() found. */
package hypermedia.video;

import java.awt.Point;

/**
 * Holds only centroid and length; the library's Blob also has area and rectangle.
 */
public class Blob {

	/** Centre of the shape's area, in image pixels. */
	public Point centroid;

	/** Length of the shape's outline, in pixels. */
	public float length;

	public Blob(Point centroid, float length) {
		this.centroid = centroid;
		this.length = length;
	}
}

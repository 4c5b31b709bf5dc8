/*
 * Stand-in for the SuperMap map SDK's point (a map renderer that is not rebuilt here).
 */
package com.supermap.android.maps;

public class Point2D {
	public double x;
	public double y;

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
}

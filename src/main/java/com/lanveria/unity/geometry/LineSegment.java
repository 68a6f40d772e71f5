/*
 * Represents a straight segment between two points and precomputes its line equation y = slope·x +
 * intercept for intersection tests; a vertical segment sets a flag instead and keeps slope and
 * intercept as NaN.
 */
package com.lanveria.unity.geometry;

public class LineSegment {
    private float slope = Float.NaN;
    private float intercept = Float.NaN;
    private boolean vertical = false;
    private final Point start;
    private final Point end;

    public LineSegment(Point start, Point end) {
        this.start = start;
        this.end = end;

        // Example: start (1,2) and end (3,6) give slope 4/2 = 2 and intercept 2 − 2·1 = 0; equal x
        // values mark the segment vertical.
        if (end.x - start.x != 0) {
            this.slope = (end.y - start.y) / (end.x - start.x);
            this.intercept = start.y - (this.slope * start.x);
        } else {
            this.vertical = true;
        }
    }

    public float getSlope() {
        return slope;
    }

    public float getIntercept() {
        return intercept;
    }

    public Point getStart() {
        return start;
    }

    /**
     * Tests only the axis-aligned bounding box of the segment, endpoints included, so it gives a
     * true on-segment answer only for a point already known to lie on the segment's line.
     */
    public boolean contains(Point point) {
        float maxX, minX, maxY, minY;

        maxX = start.x > end.x ? start.x : end.x;
        minX = start.x < end.x ? start.x : end.x;
        maxY = start.y > end.y ? start.y : end.y;
        minY = start.y < end.y ? start.y : end.y;

        return point.x >= minX && point.x <= maxX && point.y >= minY && point.y <= maxY;
    }

    public boolean isVertical() {
        return vertical;
    }

    public String toString() {
        return String.format("%s-%s", start.toString(), end.toString());
    }
}

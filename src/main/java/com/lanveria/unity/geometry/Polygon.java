/*
 * Builds a closed polygon from points added in order and answers point-in-polygon queries by ray
 * casting. PolygonBuilder widens a bounding box with each point and turns consecutive points into
 * LineSegment edges. build adds the closing edge from the last point to the first and hands the
 * edges and bounds to the private constructor. contains rejects points outside the box, then
 * counts how many edges a segment from just outside the box to the query point crosses.
 */
package com.lanveria.unity.geometry;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    /**
     * Axis-aligned bounding box; the builder overwrites all four fields from the first point
     * before any of them is read.
     */
    private static class Bounds{
        public float maxX = Float.NEGATIVE_INFINITY;
        public float minX = Float.NEGATIVE_INFINITY;
        public float maxY = Float.NEGATIVE_INFINITY;
        public float minY = Float.NEGATIVE_INFINITY;
    }
    public static class PolygonBuilder {
        private List<Point> points;
        private List<LineSegment> edges;
        private Bounds bounds;
        /**
         * first means no point has been seen yet, so bounds is still null; closed means build has
         * already added the closing edge.
         */
        private boolean first;
        private boolean closed;

        public PolygonBuilder() {
            points = new ArrayList<>();
            edges = new ArrayList<>();
            bounds = null;
            first = true;
            closed = false;
        }

        private void updateBounds(Point point) {
            if (first) {
                bounds = new Bounds();
                bounds.maxX = point.x;
                bounds.minX = point.x;
                bounds.maxY = point.y;
                bounds.minY = point.y;

                first = false;
            } else {
                if (point.x > bounds.maxX) {
                    bounds.maxX = point.x;
                } else if (point.x < bounds.minX) {
                    bounds.minX = point.x;
                }

                if (point.y > bounds.maxY) {
                    bounds.maxY = point.y;
                } else if (point.y < bounds.minY) {
                    bounds.minY = point.y;
                }
            }
        }

        private void validate() {
            if (points.size() < 3) {
                throw new RuntimeException("Polygon must have at least 3 points");
            }
        }

        /**
         * Appends a point and, from the second point on, the edge from the previous point to it;
         * after a build the next call starts a fresh point list.
         */
        public PolygonBuilder addPoint(Point point) {
            if (closed) {
                points = new ArrayList<>();
                closed = false;
            }

            updateBounds(point);
            points.add(point);

            if (points.size() > 1) {
                edges.add(new LineSegment(points.get(points.size() - 2), point));
            }

            return this;
        }

        /**
         * Throws RuntimeException with fewer than three points; the closing edge is added only
         * once, so a second build does not duplicate it.
         */
        public Polygon build() {
            validate();
            if (!closed) {
                edges.add(new LineSegment(points.get(points.size() - 1), points.get(0)));
                closed = true;
            }
            return new Polygon(edges, bounds);
        }
    }

    private final List<LineSegment> edges;
    private final Bounds bounds;

    // The ray starts just left of the bounding box so that it lies outside the polygon.
    private LineSegment createRay(Point point) {
        // Example: bounds x 0..10 with minY 0 give a start of (-0.1, 0); the ray ends at the query
        // point rather than running horizontally.
        Point rayStart = new Point(bounds.minX - (bounds.maxX - bounds.minX) / (float) 100, bounds.minY);
        return new LineSegment(rayStart, point);
    }

    private boolean inBounds(Point point) {
        if (point.x < bounds.minX || point.x > bounds.maxX || point.y < bounds.minY || point.y > bounds.maxY) {
            return false;
        }

        return true;
    }

    /**
     * Solves both line equations for their crossing point, then accepts it only if it lies inside
     * both segments' bounding boxes. Example: slopes 1 and -1 with intercepts 0 and 4 give x = 4/2
     * = 2 and y = 2. Parallel non-vertical lines and two vertical lines count as no crossing.
     */
    private boolean intersects(LineSegment a, LineSegment b) {
        Point intersection = null;

        if (!a.isVertical() && !b.isVertical()) {
            if (a.getSlope() - b.getSlope() == 0) {
                return false;
            }

            float intersectX = (b.getIntercept() - a.getIntercept()) / (a.getSlope() - b.getSlope());
            float intersectY = (b.getSlope() * intersectX) + b.getIntercept();

            intersection = new Point(intersectX, intersectY);
        } else if (a.isVertical() && !b.isVertical()) {
            float intersectX = a.getStart().x;
            float intersectY = (b.getSlope() * intersectX) + b.getIntercept();

            intersection = new Point(intersectX, intersectY);
        } else if (!a.isVertical() && b.isVertical()){
            float intersectX = b.getStart().x;
            float intersectY = (a.getSlope() * intersectX) + a.getIntercept();

            intersection = new Point(intersectX, intersectY);
        } else {
            return false;
        }

        return b.contains(intersection) && a.contains(intersection);
    }

    // Ray casting: an odd number of edge crossings means the point is inside.
    public boolean contains(Point point) {
        // Points outside the bounding box return false without testing any edge.
        if (inBounds(point)) {
            LineSegment ray = createRay(point);
            int intersections = 0;

            for (LineSegment side : edges) {
                if (intersects(ray, side)) {
                    intersections++;
                }
            }

            if (intersections % 2 == 1) {
                return true;
            }
        }

        return false;
    }

    private Polygon(List<LineSegment> edges, Bounds bounds) {
        this.edges = edges;
        this.bounds = bounds;
    }
}

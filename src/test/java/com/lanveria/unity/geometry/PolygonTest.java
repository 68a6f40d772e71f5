/*
 * Checks Polygon.contains on shapes built with PolygonBuilder: a convex triangle, a U shape whose
 * notch must count as outside, and a builder given only two points, which must throw. Each test
 * builds its own polygon, so the tests share no state.
 */
package com.lanveria.unity.geometry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The image-map hit test: a region drawn as points, then touched inside and outside. */
public class PolygonTest {
    /**
     * The corners are (0,0), (100,0) and an apex at (50,80), so (50,30) lies well inside and
     * (150,10) lies past the 100 right edge.
     */
    private static Polygon triangle() {
        return new Polygon.PolygonBuilder()
                .addPoint(new Point(0, 0)).addPoint(new Point(100, 0)).addPoint(new Point(50, 80))
                .build();
    }

    @Test
    public void touchInsideRegionHits() {
        assertTrue(triangle().contains(new Point(50, 30)));
    }

    @Test
    public void touchOutsideRegionMisses() {
        Polygon t = triangle();
        assertFalse(t.contains(new Point(5, 70)));    // in the bounding box, outside the edges
        assertFalse(t.contains(new Point(150, 10)));  // outside the bounding box
    }

    @Test
    public void concaveNotchIsOutside() {
        Polygon u = new Polygon.PolygonBuilder()
                .addPoint(new Point(0, 0)).addPoint(new Point(30, 0)).addPoint(new Point(30, 30))
                .addPoint(new Point(20, 30)).addPoint(new Point(20, 10)).addPoint(new Point(10, 10))
                .addPoint(new Point(10, 30)).addPoint(new Point(0, 30)).build();
        // The notch spans x 10 to 20 above y 10, so (15,20) falls in the gap and misses, while
        // (25,20) lies in the right arm and hits.
        assertFalse(u.contains(new Point(15, 20)));
        assertTrue(u.contains(new Point(25, 20)));
    }

    @Test(expected = RuntimeException.class)
    public void fewerThanThreePointsIsRefused() {
        new Polygon.PolygonBuilder().addPoint(new Point(0, 0)).addPoint(new Point(1, 1)).build();
    }
}

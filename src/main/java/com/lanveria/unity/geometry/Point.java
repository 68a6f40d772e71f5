/*
 * Mutable 2D float coordinate whose text form rounds each value to two decimals.
 */
package com.lanveria.unity.geometry;

public class Point {
    public float x, y;
    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
    public String toString() {
        return String.format("(%.2f,%.2f)",x,y);
    }
}

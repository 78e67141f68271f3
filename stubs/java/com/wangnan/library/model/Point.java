// Stand-in for the wangnan gesture lock library (com.wangnan.library), written from its callers.
package com.wangnan.library.model;

/**
 * Stand-in for the wangnan gesture lock library: one of the nine points of the lock, with its
 * centre in view pixels, its index (0..8, row by row) and its current state.
 */
public class Point {

    public static final int POINT_STATE_NORMAL = 0;
    public static final int POINT_STATE_PRESSED = 1;

    public float x;
    public float y;
    public float radius;
    public int index;
    public int status = POINT_STATE_NORMAL;

    public Point(float x, float y, float radius, int index) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.index = index;
    }
}

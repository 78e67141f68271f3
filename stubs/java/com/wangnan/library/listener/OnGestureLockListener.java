// Stand-in for the wangnan gesture lock library (com.wangnan.library), written from its callers.
package com.wangnan.library.listener;

/**
 * Stand-in for the wangnan gesture lock library: what a GestureLockView reports while the user
 * draws. The pattern is the string of the touched point indexes in order, one digit each
 * ('0'..'8', row by row), so "01258" is five points.
 */
public interface OnGestureLockListener {

    /** A finger went down on the view. */
    void onStarted();

    /** A new point joined the pattern; progress is the pattern so far. */
    void onProgress(String progress);

    /** The finger lifted; password is the whole pattern (empty when no point was touched). */
    void onComplete(String password);
}

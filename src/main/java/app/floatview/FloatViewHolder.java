/*
 * Holds a FloatViewManager reference and is typed as a click listener for the floating stream
 * window.
 */
package app.floatview;

import app.floatview2.FloatWindowView;

public class FloatViewHolder implements FloatWindowView.OnFloatClickListener {
    public FloatViewManager floatViewManager;
}

/*
 * Animator callback that, once an animation ends, logs it and calls showPanel on the captured
 * FloatView with true and the expanded flag given at construction, then sets its animating flag to
 * true.
 */
package app.floatview2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.aliyun.wuying.mobilecore.layout.FloatView;
import com.aliyun.wuying.sdlog.Log;

public class FloatAnimEndListener extends AnimatorListenerAdapter {
  public final FloatView floatView;
  public final boolean expanded;

  public FloatAnimEndListener(FloatView floatView, boolean expanded) {
    this.floatView = floatView;
    this.expanded = expanded;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    Log.i("FloatView", "onAnimationEnd");
    floatView.showPanel(true, expanded);
    FloatView.setAnimating(floatView, true);
  }
}

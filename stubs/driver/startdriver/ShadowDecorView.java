/*
 * The window system's visible display frame, as a Robolectric shadow the start driver lists:
 * Robolectric's ShadowView answers getWindowVisibleDisplayFrame with the display's size whatever
 * covers the window; a window's root (its decor view) answers here as on a phone, with that frame
 * less the window's visible insets, which a shown soft keyboard's inset (Player's `ime show`) makes
 * short of the keyboard.
 */
package startdriver;

import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.android.internal.policy.DecorView", isInAndroidSdk = false)
public class ShadowDecorView extends ShadowViewGroup {
    @Implementation
    @Override
    protected void getWindowVisibleDisplayFrame(Rect outRect) {
        super.getWindowVisibleDisplayFrame(outRect);
        Object attachInfo = ReflectionHelpers.getField(realView, "mAttachInfo");
        if (attachInfo == null) return;
        Rect insets = ReflectionHelpers.getField(attachInfo, "mVisibleInsets");
        outRect.set(outRect.left + insets.left, outRect.top + insets.top, outRect.right - insets.right, outRect.bottom - insets.bottom);
    }
}

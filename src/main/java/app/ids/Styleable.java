/*
 * Styleable array and attribute indexes of SwitchButtonView, taken from this app's generated
 * resources. The indexes only apply to arrays obtained with this array.
 */
package app.ids;

import com.aliyun.wuying.enterprise.R;

// Styleable attributes of the mobilecore SwitchButtonView, against the app's linked resources.
public final class Styleable {
    public static final int[] SwitchButtonView = R.styleable.SwitchButtonView;
    public static final int SwitchButtonView_onColor = R.styleable.SwitchButtonView_onColor;
    public static final int SwitchButtonView_offColor = R.styleable.SwitchButtonView_offColor;
    public static final int SwitchButtonView_switchStatus = R.styleable.SwitchButtonView_switchStatus;
    public static final int SwitchButtonView_enable = R.styleable.SwitchButtonView_enable;
}

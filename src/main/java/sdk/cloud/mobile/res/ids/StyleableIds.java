package sdk.cloud.mobile.res.ids;

import com.aliyun.wuying.enterprise.R;

/**
 * Styleable names of the mobilecore views, against the app's linked resources.
 */
public final class StyleableIds {
    public static final int[] attrs = R.styleable.GifView;
    public static final int gifSrc = R.styleable.GifView_gifSrc;
    public static final int paused = R.styleable.GifView_paused;
}

package app.ids;

import com.aliyun.wuying.enterprise.R;

// Layout ids by name.
public final class LayoutIds {
    public static final int streamView = R.layout.stream_view;
}

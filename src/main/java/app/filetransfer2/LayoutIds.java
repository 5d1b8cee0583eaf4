/*
 * Layout resource ids kept as constants. The footer, empty and list-item ids are fixed integer
 * literals, while the header, notice dialog, upload dialog and upload item ids come from the app's
 * generated R class.
 */
package app.filetransfer2;

import com.aliyun.wuying.enterprise.R;

public final class LayoutIds {
    public static final int footerLayout = 2131492918;
    public static final int headerLayout = R.layout.select_dialog_transfer;
    public static final int emptyLayout = 2131492943;
    public static final int listItemLayout = 2131492959;
    public static final int noticeDialog = R.layout.notice_dialog_transfer;
    public static final int uploadDialog = R.layout.upload_dialog_transfer;
    public static final int uploadItem = R.layout.upload_item_transfer;
}

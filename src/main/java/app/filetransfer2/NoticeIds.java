/*
 * Aliases generated view ids of the transfer dialog layouts under plain names, so lookup code does
 * not name R directly.
 */
package app.filetransfer2;

import com.aliyun.wuying.enterprise.R;

/**
 * View ids of the transfer dialogs' layouts (res/layout/*_transfer.xml).
 */
public final class NoticeIds {
    /**
     * One id can appear in several layouts; which view a lookup returns depends on the inflated
     * hierarchy it is called on, not on this constant.
     */
    public static final int closeButton = R.id.closeButton;
    public static final int negativeButton = R.id.negativeButton;
    public static final int positiveButton = R.id.positiveButton;
    public static final int titleText = R.id.titleText;
    public static final int contentText = R.id.contentText;
    public static final int primaryButton = R.id.primaryButton;
    public static final int secondaryButton = R.id.secondaryButton;
    public static final int moveLayout = R.id.moveLayout;
    public static final int recyclerView = R.id.recyclerView;
    public static final int cancelIcon = R.id.cancelIcon;
    public static final int cancelItemIcon = R.id.cancelItemIcon;
    public static final int detailText = R.id.detailText;
    public static final int retryText = R.id.retryText;
    public static final int itemTitle = R.id.itemTitle;
    public static final int percentText = R.id.percentText;
    public static final int progressBar = R.id.progressBar;
    public static final int progressContainer = R.id.progressContainer;
    /**
     * The done, wait and fail containers are separate ids, so code that switches a row's state
     * must look up each one it shows or hides.
     */
    public static final int doneContainer = R.id.doneContainer;
    public static final int waitContainer = R.id.waitContainer;
    public static final int failContainer = R.id.failContainer;
}

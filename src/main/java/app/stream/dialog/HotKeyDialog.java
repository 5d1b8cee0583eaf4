/*
 * Shows a panel of desktop shortcut buttons. Each tap sends up to three key codes through the
 * dialog manager, and the panel stays open. The layout is inflated per orientation in onCreateView
 * and sized in initContent, and its height is reported to the manager as the keyboard height. The
 * back button returns to the previous keyboard or hides the navigation bar; the close button
 * dismisses and hides it. An orientation change dismisses the panel and reopens "hotkey", so the
 * matching layout is inflated.
 */
package app.stream.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.input.ScreenSizeUtil;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.sdlog.Log;

public class HotKeyDialog extends BaseDialog implements View.OnClickListener {

    /**
     * The inflated root saved by onCreateView. In landscape, initContent resizes its width.
     */
    public View moveView;

    /**
     * Starts at -1 so that nothing matches before initContent records the real orientation.
     */
    public int lastOrientation = -1;

    @Override
    public void initContent() {
        // 保存当前方向，用于横竖屏切换时判断
        Configuration configuration = getResources().getConfiguration();
        lastOrientation = configuration.orientation;

        // Portrait sets the panel height to 30% of the long side. Landscape uses 50% of the short
        // side, or 35% on big screens and tablets. For example, 2400x1080 gives 720 in portrait
        // and 540 (or 378) in landscape.
        if (isPortrait()) {
            View mHotKeyLayout = getChildView(ResourceIds.hotKeyLayout);
            ViewGroup.LayoutParams params = mHotKeyLayout.getLayoutParams();
            pendingHeight = ScreenSizeUtil.longSide;
            pendingState = (int)(pendingHeight * 0.3);
            params.height = pendingState;
            mHotKeyLayout.setLayoutParams(params);
        } else {
            float scale = 0.5f;
            if (ScreenSizeUtil.isBigScreen || ScreenSizeUtil.isTablet()) {
                scale = 0.35f;
            }
            pendingHeight = ScreenSizeUtil.shortSide;
            pendingState = (int)(pendingHeight * scale);
            setMoveViewSize(0, pendingState);
        }

        // 记录键盘高度
        if (getDialogManager() != null) {
            getDialogManager().updateKeyboardHeight("HotKeyDialog", pendingState);
        }

        // 横屏：设置宽度
        if (!isPortrait()) {
            // If the view has no layout params, the method returns here, and the text sizing and
            // click listeners below are never applied.
            ViewGroup.LayoutParams lp = this.moveView.getLayoutParams();
            if (null == lp) {
                return;
            }
            // Full long side minus padding on both ends; for example 2400 with 48 padding gives
            // 2304.
            lp.width = ScreenSizeUtil.longSide - ScreenSizeUtil.paddingPixels * 2;

            Log.i("HotKeyDialog", "setMoveViewWidthAndHeight lp.width = " + lp.width + " , lp.height = " + lp.height);
            this.moveView.setLayoutParams(lp);
        }

        // 设置大号字体
        setLargeText(ResourceIds.hotKeyTitle1);
        setLargeText(ResourceIds.hotKeyTitle2);
        setLargeText(ResourceIds.hotKeyTitle3);
        setLargeText(ResourceIds.hotKeyTitle4);
        setLargeText(ResourceIds.hotKeyTitle5);
        setLargeText(ResourceIds.hotKeyTitle6);
        setLargeText(ResourceIds.hotKeyTitle7);
        setLargeText(ResourceIds.hotKeyTitle8);
        setLargeText(ResourceIds.hotKeyTitle9);
        setLargeText(ResourceIds.hotKeyTitle10);
        setLargeText(ResourceIds.hotKeyTitle11);
        setLargeText(ResourceIds.hotKeyTitle12);
        setLargeText(ResourceIds.hotKeyTitle13);
        setLargeText(ResourceIds.hotKeyTitle14);

        setLargeText(ResourceIds.hotKeyBackButton);  // 返回键盘
        setLargeText(ResourceIds.hotKeyTitle15);

        // 设置小号字体
        setSmallText(ResourceIds.hotKeyHint1);
        setSmallText(ResourceIds.hotKeyHint2);
        setSmallText(ResourceIds.hotKeyHint3);
        setSmallText(ResourceIds.hotKeyHint4);
        setSmallText(ResourceIds.hotKeyHint5);
        setSmallText(ResourceIds.hotKeyHint6);
        setSmallText(ResourceIds.hotKeyHint7);
        setSmallText(ResourceIds.hotKeyHint8);
        setSmallText(ResourceIds.hotKeyHint9);
        setSmallText(ResourceIds.hotKeyHint10);

        setSmallText(ResourceIds.hotKeyHint11);
        setSmallText(ResourceIds.hotKeyHint12);
        setSmallText(ResourceIds.hotKeyHint13);
        setSmallText(ResourceIds.hotKeyHint14);
        setSmallText(ResourceIds.hotKeyHint15);

        // 设置点击监听
        setChildClickListener(ResourceIds.hotKeyBackButton, this);

        setChildClickListener(ResourceIds.hotKeyCloseButton, this);

        setChildClickListener(ResourceIds.hotKeyCtrlA, this);
        setChildClickListener(ResourceIds.hotKeyCtrlC, this);
        setChildClickListener(ResourceIds.hotKeyCtrlV, this);
        setChildClickListener(ResourceIds.hotKeyCtrlX, this);
        setChildClickListener(ResourceIds.hotKeyCtrlS, this);
        setChildClickListener(ResourceIds.hotKeyCtrlZ, this);
        setChildClickListener(ResourceIds.hotKeyShiftWinS, this);
        setChildClickListener(ResourceIds.hotKeyWinR, this);
        setChildClickListener(ResourceIds.hotKeyWinE, this);
        setChildClickListener(ResourceIds.hotKeyWinD, this);
        setChildClickListener(ResourceIds.hotKeyCtrlE, this);
        setChildClickListener(ResourceIds.hotKeyCtrlW, this);
        setChildClickListener(ResourceIds.hotKeyAltTab, this);
        setChildClickListener(ResourceIds.hotKeyCtrlAltDel, this);
        setChildClickListener(ResourceIds.hotKeyCtrlShiftEsc, this);
    }

    /**
     * Restores the layout config and shows the navigation bar only after showNow has attached the
     * dialog.
     */
    public HotKeyDialog show(DialogManager dialog) {
        if (dialog.getFragmentManager() == null) {
            return null;
        }
        super.showNow(dialog.getFragmentManager(), "HotKeyDialog");
        restoreLayoutConfig();
        if (getDialogManager() != null) {
            getDialogManager().setNavigationBarHidden(false);
        }
        Log.i("HotKeyDialog", "show " + this);
        return this;
    }

    /**
     * Sends up to three codes plus a trailing 0; two-key shortcuts pass 0 as the third code.
     */
    public final void sendKey(int key1, int key2, int key3) {
        if (getDialogManager() != null) {
            getDialogManager().sendShortcutKeys(key1, key2, key3, 0);
        }
    }

    /**
     * Text sizes are 14 on tablets and 8 elsewhere (10 and 19 for the large variant), in the
     * setTextSize default unit of sp. A missing view is skipped.
     */
    public final void setSmallText(int resId) {
        TextView txt = (TextView) getChildView(resId);
        if (txt != null) {
            txt.setTextSize(ScreenSizeUtil.isTablet() ? 14 : 8);
        }
    }

    public final void setLargeText(int resId) {
        TextView txt = (TextView) getChildView(resId);
        if (txt != null) {
            txt.setTextSize(ScreenSizeUtil.isTablet() ? 19 : 10);
        }
    }

    @Override
    public void dismissNow() {
        getDialogManager().releaseDialog("hotkey");
        dismissInternal(false);
    }

    @Override
    public void onClick(View v) {
        StreamMenuUtil.vibrateFeedback();
        int id = v.getId();
        if (id == ResourceIds.hotKeyBackButton) {
            // 返回屏幕键盘
            if (getDialogManager().dialogName.equals("system")) {
                getDialogManager().setNavigationBarHidden(true);
            } else {
                getDialogManager().showDialog(isPortrait() ? getDialogManager().dialogName : "keyboard");
            }
            dismissNow();
        } else if (id == ResourceIds.hotKeyCloseButton) {
            // Dismisses first and then hides the navigation bar that show made visible.
            dismissNow();
            if (getDialogManager() != null) {
                getDialogManager().setNavigationBarHidden(true);
            }
        } else if (id == ResourceIds.hotKeyCtrlA) {
            // Ctrl+A
            sendKey(113, 29, 0);
        } else if (id == ResourceIds.hotKeyCtrlC) {
            // Ctrl+C
            sendKey(113, 31, 0);
        } else if (id == ResourceIds.hotKeyCtrlV) {
            // Ctrl+V
            sendKey(113, 50, 0);
        } else if (id == ResourceIds.hotKeyCtrlX) {
            // Ctrl+X
            sendKey(113, 52, 0);
        } else if (id == ResourceIds.hotKeyCtrlS) {
            // Ctrl+S
            sendKey(113, 47, 0);
        } else if (id == ResourceIds.hotKeyCtrlZ) {
            // Ctrl+Z
            sendKey(113, 54, 0);
        } else if (id == ResourceIds.hotKeyShiftWinS) {
            // Shift+Win+S
            sendKey(59, 117, 47);
        } else if (id == ResourceIds.hotKeyWinR) {
            // Win+R
            sendKey(117, 46, 0);
        } else if (id == ResourceIds.hotKeyWinE) {
            // Win+E
            sendKey(117, 33, 0);
        } else if (id == ResourceIds.hotKeyWinD) {
            // Win+D
            sendKey(117, 32, 0);
        } else if (id == ResourceIds.hotKeyCtrlE) {
            // Ctrl+E
            sendKey(113, 33, 0);
        } else if (id == ResourceIds.hotKeyCtrlW) {
            // Ctrl+W
            sendKey(113, 51, 0);
        } else if (id == ResourceIds.hotKeyAltTab) {
            // Alt+Tab
            sendKey(57, 61, 0);
        } else if (id == ResourceIds.hotKeyCtrlAltDel) {
            // Ctrl+Alt+Delete
            sendKey(113, 57, 112);
        } else if (id == ResourceIds.hotKeyCtrlShiftEsc) {
            // Ctrl+Shift+Esc
            sendKey(113, 59, 111);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("HotKeyDialog", "onConfigurationChanged " + this);
        // 屏幕方向改变时重新创建视图，并刷新UI
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            dismissNow();
            getDialogManager().showDialog("hotkey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("HotKeyDialog", "onCreateView @ " + this);
        // Picks the portrait or landscape layout from the current orientation; the result is kept
        // in moveView for initContent.
        if (isPortrait()) {
            moveView = inflater.inflate(LayoutIds.hotKeyPortrait, container, false);
        } else {
            moveView = inflater.inflate(LayoutIds.hotKeyLandscape, container, false);
        }
        return moveView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("HotKeyDialog", "onDestroy " + this);
    }
}

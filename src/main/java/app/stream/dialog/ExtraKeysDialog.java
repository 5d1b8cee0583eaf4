/*
 * Shows a panel of extra keys over the stream and forwards each press to the dialog manager as key
 * events. Function, editing and navigation buttons send one shortcut per click. The four arrow
 * buttons send separate down and up events from touch handling, so they act as held keys. The
 * panel is sized from the screen and orientation in initContent, and reports its height to the
 * manager. On an orientation change it dismisses itself and asks the manager to show it again, so
 * the layout for the new orientation is inflated.
 */
package app.stream.dialog;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.stream.util.StreamMenuUtil;
import app.ids.LayoutIds;
import app.ids.ResourceIds;
import app.input.ScreenSizeUtil;

import com.aliyun.wuying.sdlog.Log;

import java.util.HashMap;
import java.util.Map;

public class ExtraKeysDialog extends BaseDialog implements View.OnClickListener, View.OnTouchListener {

    /**
     * Last key-down time per key code, written by sendKeyDown and read by sendKeyUp so both events
     * of one press carry the same time. A repeated down for the same code overwrites the earlier
     * time, and entries are never removed.
     */
    public Map<Integer, Long> pressTimes = new HashMap<>();
    /**
     * -1 until initContent reads the real orientation; onConfigurationChanged compares against it
     * to ignore changes that keep the orientation.
     */
    public int orientation = -1;
    /**
     * Set in onCreateView; initContent resizes it in landscape.
     */
    public View rootView;

    @Override
    public void initContent() {
        orientation = getResources().getConfiguration().orientation;

        // Portrait takes 30% of the long side, less a fifth of that. For example, with a long side
        // of 2400 this gives 720, then 720 - 144 = 576 px.
        if (isPortrait()) {
            View extendRightBar = getChildView(ResourceIds.extraKeysPanel);
            ViewGroup.LayoutParams lp = extendRightBar.getLayoutParams();
            pendingHeight = ScreenSizeUtil.longSide;
            pendingState = (int) (pendingHeight * 0.3);
            lp.height = pendingState = pendingState - pendingState / 5;
            extendRightBar.setLayoutParams(lp);
        } else {
            // Landscape takes a share of the short side: 35% on big screens and tablets, otherwise
            // 45%. For example, 1080 * 0.45 = 486 px passed as the movable view height.
            float percent = ScreenSizeUtil.isBigScreen || ScreenSizeUtil.isTablet() ? 0.35f : 0.45f;
            pendingHeight = ScreenSizeUtil.shortSide;
            pendingState = (int) (pendingHeight * percent);
            setMoveViewSize(0, pendingState);
        }
        // The manager gets the final height under this dialog's key, so other views can make room
        // for the panel.
        if (getDialogManager() != null) {
            getDialogManager().updateKeyboardHeight("ExtraKeysDialog", pendingState);
        }
        if (!isPortrait()) {
            // In landscape the panel spans the long side minus the padding on both ends, e.g. 2400
            // - 2 * 48 = 2304. If the root has no layout params, the early return also skips every
            // listener registration below.
            ViewGroup.LayoutParams lp = rootView.getLayoutParams();
            if (lp == null) {
                return;
            }
            lp.width = ScreenSizeUtil.longSide - ScreenSizeUtil.paddingPixels * 2;
            Log.i("ExtraKeysDialog", "setMoveViewWidthAndHeight lp.width = " + lp.width + " , lp.height = " + lp.height);
            rootView.setLayoutParams(lp);
        }

        // These keys fire once per click through onClick.
        setChildClickListener(ResourceIds.keyF1, this);
        setChildClickListener(ResourceIds.keyF2, this);
        setChildClickListener(ResourceIds.keyF3, this);
        setChildClickListener(ResourceIds.keyF4, this);
        setChildClickListener(ResourceIds.keyF5, this);
        setChildClickListener(ResourceIds.keyF6, this);
        setChildClickListener(ResourceIds.keyF7, this);
        setChildClickListener(ResourceIds.keyF8, this);
        setChildClickListener(ResourceIds.keyF9, this);
        setChildClickListener(ResourceIds.keyF10, this);
        setChildClickListener(ResourceIds.keyF11, this);
        setChildClickListener(ResourceIds.keyF12, this);
        setChildClickListener(ResourceIds.keyPrintScreen, this);
        setChildClickListener(ResourceIds.keyBackspace, this);
        setChildClickListener(ResourceIds.keyTab, this);
        setChildClickListener(ResourceIds.keyInsert, this);
        setChildClickListener(ResourceIds.keyHome, this);
        setChildClickListener(ResourceIds.keyEnd, this);
        setChildClickListener(ResourceIds.keyPageUp, this);
        setChildClickListener(ResourceIds.keyPageDown, this);
        setChildClickListener(ResourceIds.extraKeysClose, this);

        // Arrows use touch rather than click so a key can stay down for as long as the finger
        // stays on it.
        setChildTouchListener(ResourceIds.keyArrowUp, this);
        setChildTouchListener(ResourceIds.keyArrowLeft, this);
        setChildTouchListener(ResourceIds.keyArrowDown, this);
        setChildTouchListener(ResourceIds.keyArrowRight, this);
    }

    /**
     * Returns null and shows nothing when the manager has no fragment manager. showNow adds the
     * dialog synchronously, so it is on screen before the navigation bar is made visible.
     */
    public ExtraKeysDialog show(DialogManager manager) {
        if (manager.getFragmentManager() == null) {
            return null;
        }
        super.showNow(manager.getFragmentManager(), "ExtraKeysDialog");
        if (getDialogManager() != null) {
            getDialogManager().setNavigationBarHidden(false);
        }
        Log.i("ExtraKeysDialog", "show " + this);
        return this;
    }

    /**
     * No event is sent and no time is recorded when there is no manager.
     */
    public final void sendKeyDown(int keyCode) {
        if ((getDialogManager()) != null) {
            long timeMs = System.currentTimeMillis();
            pressTimes.put(keyCode, timeMs);
            getDialogManager().sendKeyDownEvents(timeMs, 0, 0, 0, 0, keyCode, 0);
        }
    }

    /**
     * The recorded down time goes out as the press time; it is null if no down was recorded for
     * this code.
     */
    public final void sendKeyUp(int keyCode) {
        if (getDialogManager() != null) {
            Long pressTime = pressTimes.get(keyCode);
            getDialogManager().sendKeyUpEvents(pressTime, 0, 0, 0, 0, keyCode, 0);
        }
    }

    /**
     * A one-shot key goes out as a single shortcut call with the three other arguments zero.
     */
    public final void sendKey(int keyCode) {
        if (getDialogManager() != null) {
            getDialogManager().sendShortcutKeys(keyCode, 0, 0, 0);
        }
    }

    @Override
    public void dismissNow() {
        // Frees the manager's "extra_keyboard" slot before the dialog itself is dismissed.
        if (getDialogManager() != null) {
            getDialogManager().releaseDialog("extra_keyboard");
        }
        dismissInternal(false);
    }

    @Override
    public void onClick(View view) {
        // Every click vibrates first, including the close button.
        StreamMenuUtil.vibrateFeedback();
        int id = view.getId();

        // Each button maps to a fixed code passed straight to sendKey.
        if (id == ResourceIds.keyF1) {
            sendKey(131);
        } else if (id == ResourceIds.keyF2) {
            sendKey(132);
        } else if (id == ResourceIds.keyF3) {
            sendKey(133);
        } else if (id == ResourceIds.keyF4) {
            sendKey(134);
        } else if (id == ResourceIds.keyF5) {
            sendKey(135);
        } else if (id == ResourceIds.keyF6) {
            sendKey(136);
        } else if (id == ResourceIds.keyF7) {
            sendKey(137);
        } else if (id == ResourceIds.keyF8) {
            sendKey(138);
        } else if (id == ResourceIds.keyF9) {
            sendKey(139);
        } else if (id == ResourceIds.keyF10) {
            sendKey(140);
        } else if (id == ResourceIds.keyF11) {
            sendKey(141);
        } else if (id == ResourceIds.keyF12) {
            sendKey(142);
        } else if (id == ResourceIds.keyPrintScreen) {
            sendKey(120);
        } else if (id == ResourceIds.keyBackspace) {
            sendKey(67);
        } else if (id == ResourceIds.keyTab) {
            sendKey(61);
        } else if (id == ResourceIds.keyInsert) {
            sendKey(124);
        } else if (id == ResourceIds.keyHome) {
            sendKey(122);
        } else if (id == ResourceIds.keyEnd) {
            sendKey(123);
        } else if (id == ResourceIds.keyPageUp) {
            sendKey(92);
        } else if (id == ResourceIds.keyPageDown) {
            sendKey(93);
        } else if (id == ResourceIds.extraKeysClose) {
            // After closing, control goes back to whatever the manager's dialogName names.
            // "system" only hides the navigation bar again; any other name is shown, and
            // onConfigurationChanged may have set it to "portrait_keyboard" or "keyboard".
            dismissNow();
            if (getDialogManager() != null) {
                if (getDialogManager().dialogName.equals("system")) {
                    getDialogManager().setNavigationBarHidden(true);
                } else {
                    getDialogManager().showDialog(getDialogManager().dialogName);
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("ExtraKeysDialog", "onConfigurationChanged " + this);
        super.onConfigurationChanged(newConfig);
        // Configuration changes that keep the orientation are ignored.
        if (orientation == newConfig.orientation) {
            return;
        }
        orientation = newConfig.orientation;
        // dialogName is updated to the keyboard for the new orientation, so closing the panel
        // later returns to the matching keyboard. A "system" name is left untouched.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 系统弹窗不改变 dialogName
            if (getDialogManager() == null || getDialogManager().dialogName.equals("system")) {
            } else {
                getDialogManager().dialogName = "portrait_keyboard";
            }
        } else {
            if (getDialogManager() == null || getDialogManager().dialogName.equals("system")) {
            } else {
                getDialogManager().dialogName = "keyboard";
            }
        }
        // 屏幕方向已变更，销毁当前 dialog
        dismissNow();
        // 重新拉起扩展键盘
        if (getDialogManager() != null) {
            // Shown again by name, so a fresh instance inflates the layout for the new
            // orientation.
            getDialogManager().showDialog("extra_keyboard");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ExtraKeysDialog", "onCreateView @ " + this);
        // The layout is chosen by the orientation at creation time, which is why an orientation
        // change recreates the dialog rather than re-laying it out.
        if (isPortrait()) {
            rootView = inflater.inflate(LayoutIds.extraKeysPortrait, container, false);
        } else {
            rootView = inflater.inflate(LayoutIds.extraKeysLandscape, container, false);
        }

        return rootView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int viewId = v.getId();
        int action = event.getAction();
        // Only the arrow views send anything; other actions such as moves are ignored.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (viewId == ResourceIds.keyArrowUp) {
                    sendKeyDown(19);
                } else if (viewId == ResourceIds.keyArrowLeft) {
                    sendKeyDown(21);
                } else if (viewId == ResourceIds.keyArrowDown) {
                    sendKeyDown(20);
                } else if (viewId == ResourceIds.keyArrowRight) {
                    sendKeyDown(22);
                }

                break;
            // A cancelled gesture releases the key like a lift, so the remote key is not left held
            // down.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (viewId == ResourceIds.keyArrowUp) {
                    sendKeyUp(19);
                } else if (viewId == ResourceIds.keyArrowLeft) {
                    sendKeyUp(21);
                } else if (viewId == ResourceIds.keyArrowDown) {
                    sendKeyUp(20);
                } else if (viewId == ResourceIds.keyArrowRight) {
                    sendKeyUp(22);
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}

/*
 * Presents an on-screen portrait keyboard of number and symbol keys, and sends each key to the
 * streaming host as a key code with modifiers. Every press goes through DialogManager, either as
 * one shortcut via sendShortcutKeys or, for Escape, as separate down and up events. Modifiers come
 * from two sources: sticky Shift and Ctrl toggles, which are persisted in SharedPrefStore between
 * openings, and TouchKeyListener instances that report whether Ctrl, Shift, Alt or Win is being
 * held. Shift also swaps which of two twelve-label rows shows the shifted symbols. Other buttons
 * hand over to further dialogs by name through DialogManager, and dismissNow saves the toggles and
 * releases the dialog.
 */
package app.stream.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.input.ScreenSizeUtil;
import app.cache.SharedPrefStore;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ResourceIds;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.sdlog.Log;

public class PortraitKeyboardDialog2 extends BaseDialog implements View.OnClickListener, View.OnTouchListener {

    public Button shiftButton;

    public Button ctrlButton;

    public TextView topLabel1;

    public TextView topLabel2;

    public TextView topLabel3;

    public TextView topLabel4;

    public TextView topLabel5;

    public TextView topLabel6;

    public TextView topLabel7;

    public TextView topLabel8;

    public TextView topLabel9;

    public TextView topLabel10;

    public TextView topLabel11;

    public TextView topLabel12;

    public TextView bottomLabel1;

    public TextView bottomLabel2;

    public TextView bottomLabel3;

    public TextView bottomLabel4;

    public TextView bottomLabel5;

    public TextView bottomLabel6;

    public TextView bottomLabel7;

    public TextView bottomLabel8;

    public TextView bottomLabel9;

    public TextView bottomLabel10;

    public TextView bottomLabel11;

    public TextView bottomLabel12;

    /**
     * Sticky Shift. When true, sendKey adds SHIFT_LEFT and the top row shows the shifted labels.
     */
    public boolean shiftSelected;

    /**
     * Sticky Ctrl, toggled by tapping the Ctrl key. When true, sendKey and the Escape handler add
     * CTRL_LEFT.
     */
    public boolean ctrlSelected;

    /**
     * Reports whether the Ctrl key is physically held. It is set to null in dismissNow, which is
     * why the Escape key-up path checks it for null.
     */
    public PortraitKeyboardDialog2.TouchKeyListener ctrlTouchListener;

    public PortraitKeyboardDialog2.TouchKeyListener shiftTouchListener;

    public PortraitKeyboardDialog2.TouchKeyListener altTouchListener;

    public PortraitKeyboardDialog2.TouchKeyListener winTouchListener;

    /**
     * Elapsed-realtime timestamp taken in onStart. onStop uses it to report how long the keyboard
     * was visible.
     */
    public long startTime = 0;

    /**
     * Wall-clock time of the last Escape key-down, reused for the matching key-up so both events
     * carry the same press time.
     */
    public long pressTime = 0;

    @Override
    public void initContent() {
        View view  = this.getChildView(ResourceIds.keyboardPanel);
        android.view.ViewGroup.LayoutParams layoutParam = view.getLayoutParams();
        // The panel height is derived from the screen's long side: 30% of it, minus a fifth of
        // that. Example: a long side of 2400 gives 720, minus 144, for a height of 576 px, which
        // is also reported to the host.
        this.pendingHeight = ScreenSizeUtil.longSide;
        this.pendingState = (int) (this.pendingHeight * 0.30);
        this.pendingState -= this.pendingState / 5;
        layoutParam.height = this.pendingState ;
        view.setLayoutParams(layoutParam);
        DialogManager host = this.getDialogManager();
        if (host != null) {
            host.updateKeyboardHeight("PortraitKeyboardDialog", this.pendingState);
        }

        SharedPrefStore sharedPref = SharedPrefStore.getInstance();
        // The stored value is inverted on purpose, because toggleLayout below flips shiftSelected
        // again. Example: a stored true becomes false here, and toggleLayout takes its else branch
        // and sets it back to true with the shifted top labels.
        this.shiftSelected = !sharedPref.getBoolean("keyboard_is_shift_selected", false);
        this.ctrlSelected = sharedPref.getBoolean("keyboard_is_ctrl_selected", false);
        this.shiftButton = (Button) this.getChildView(ResourceIds.keyShift);
        this.ctrlButton = (Button) this.getChildView(ResourceIds.keyCtrl);
        // Ctrl's selected state is applied directly, while Shift's selected state is set later by
        // toggleLayout.
        this.ctrlButton.setSelected(this.ctrlSelected);
        // click listeners for the keys
        this.setChildClickListener(ResourceIds.keyExtraKeyboard, this);
        this.setChildClickListener(ResourceIds.key1, this);
        this.setChildClickListener(ResourceIds.key2, this);
        this.setChildClickListener(ResourceIds.key3, this);
        this.setChildClickListener(ResourceIds.key4, this);
        this.setChildClickListener(ResourceIds.key5, this);
        this.setChildClickListener(ResourceIds.key6, this);
        this.setChildClickListener(ResourceIds.key7, this);
        this.setChildClickListener(ResourceIds.key8, this);
        this.setChildClickListener(ResourceIds.key9, this);
        this.setChildClickListener(ResourceIds.key0, this);
        this.setChildClickListener(ResourceIds.keyGrave, this);
        this.setChildClickListener(ResourceIds.keyMinus, this);
        this.setChildClickListener(ResourceIds.keyEquals, this);
        this.setChildClickListener(ResourceIds.keyLeftBracket, this);
        this.setChildClickListener(ResourceIds.keyRightBracket, this);
        this.setChildClickListener(ResourceIds.keyBackslash, this);
        this.setChildClickListener(ResourceIds.keySemicolon, this);
        this.setChildClickListener(ResourceIds.keyApostrophe, this);
        this.setChildClickListener(ResourceIds.keySlash, this);
        this.setChildClickListener(ResourceIds.keyDelete, this);
        this.setChildClickListener(ResourceIds.keyTab, this);
        this.setChildClickListener(ResourceIds.keyEnter, this);
        this.setChildClickListener(ResourceIds.keyShift, this);
        this.setChildClickListener(ResourceIds.keyComma, this);
        this.setChildClickListener(ResourceIds.keyPeriod, this);
        this.setChildClickListener(ResourceIds.keyHotkey, this);
        this.setChildClickListener(ResourceIds.keyCtrl, this);
        this.setChildClickListener(ResourceIds.keyWin, this);
        this.setChildClickListener(ResourceIds.keyAlt, this);
        this.setChildClickListener(ResourceIds.keySpace, this);
        this.setChildClickListener(ResourceIds.keyHideKeyboard, this);
        this.setChildClickListener(ResourceIds.keyFeedbackOnly, this);
        this.setChildClickListener(ResourceIds.keyPortraitKeyboard, this);
        this.setChildClickListener(ResourceIds.keyPortraitKeyboardSecondary, this);
        // Escape gets a touch listener instead of a click listener, so that key-down and key-up
        // can be sent separately in onTouch.
        this.setChildTouchListener(ResourceIds.keyEscape, this);
        this.topLabel1 = (TextView) this.getChildView(ResourceIds.keyTopLabel1);
        this.topLabel2 = (TextView) this.getChildView(ResourceIds.keyTopLabel2);
        this.topLabel3 = (TextView) this.getChildView(ResourceIds.keyTopLabel3);
        this.topLabel4 = (TextView) this.getChildView(ResourceIds.keyTopLabel4);
        this.topLabel5 = (TextView) this.getChildView(ResourceIds.keyTopLabel5);
        this.topLabel6 = (TextView) this.getChildView(ResourceIds.keyTopLabel6);
        this.topLabel7 = (TextView) this.getChildView(ResourceIds.keyTopLabel7);
        this.topLabel8 = (TextView) this.getChildView(ResourceIds.keyTopLabel8);
        this.topLabel9 = (TextView) this.getChildView(ResourceIds.keyTopLabel9);
        this.topLabel10 = (TextView) this.getChildView(ResourceIds.keyTopLabel10);
        this.topLabel11 = (TextView) this.getChildView(ResourceIds.keyTopLabel11);
        this.topLabel12 = (TextView) this.getChildView(ResourceIds.keyTopLabel12);
        this.bottomLabel1 = (TextView) this.getChildView(ResourceIds.keyBottomLabel1);
        this.bottomLabel2 = (TextView) this.getChildView(ResourceIds.keyBottomLabel2);
        this.bottomLabel3 = (TextView) this.getChildView(ResourceIds.keyBottomLabel3);
        this.bottomLabel4 = (TextView) this.getChildView(ResourceIds.keyBottomLabel4);
        this.bottomLabel5 = (TextView) this.getChildView(ResourceIds.keyBottomLabel5);
        this.bottomLabel6 = (TextView) this.getChildView(ResourceIds.keyBottomLabel6);
        this.bottomLabel7 = (TextView) this.getChildView(ResourceIds.keyBottomLabel7);
        this.bottomLabel8 = (TextView) this.getChildView(ResourceIds.keyBottomLabel8);
        this.bottomLabel9 = (TextView) this.getChildView(ResourceIds.keyBottomLabel9);
        this.bottomLabel10 = (TextView) this.getChildView(ResourceIds.keyBottomLabel10);
        this.bottomLabel11 = (TextView) this.getChildView(ResourceIds.keyBottomLabel11);
        this.bottomLabel12 = (TextView) this.getChildView(ResourceIds.keyBottomLabel12);
        // The label views must be assigned before this call, because toggleLayout writes to all 24
        // of them and to shiftButton.
        this.toggleLayout();
        Button ctrlButton = (Button) this.getChildView(ResourceIds.keyCtrl);
        // These touch listeners replace the normal click handling of Ctrl, Shift, Alt and Win. The
        // click listeners set above are reached only through performClick on a short tap.
        this.ctrlTouchListener = new PortraitKeyboardDialog2.TouchKeyListener(ctrlButton);
        ctrlButton.setOnTouchListener(this.ctrlTouchListener);
        this.shiftTouchListener = new PortraitKeyboardDialog2.TouchKeyListener(this.shiftButton);
        this.shiftButton.setOnTouchListener(this.shiftTouchListener);
        Button altButton = (Button) this.getChildView(ResourceIds.keyAlt);
        this.altTouchListener = new PortraitKeyboardDialog2.TouchKeyListener(altButton);
        altButton.setOnTouchListener(this.altTouchListener);
        View winButton = this.getChildView(ResourceIds.keyWin);
        this.winTouchListener = new PortraitKeyboardDialog2.TouchKeyListener(winButton);
        winButton.setOnTouchListener(this.winTouchListener);
    }

    public PortraitKeyboardDialog2 showKeyboard(DialogManager manager) {
        // Returns null without showing anything when the manager has no FragmentManager.
        if (manager.getFragmentManager() == null) {
            return null;
        } else {
            super.show(manager.getFragmentManager(), "KeyboardDialog");
            this.restoreLayoutConfig();
            if (this.getDialogManager() != null) {
                // The navigation bar is shown while the keyboard is open; the hide-keyboard key
                // hides it again.
                this.getDialogManager().setNavigationBarHidden(false);
            }

            Log.i("PortraitKeyboardDialog", "show " + this);
            return this;
        }
    }

    public final void setTopLabels(String name1, String name2, String name3, String name4, String name5, String name6, String name7, String name8, String name9, String name10, String name11, String name12) {
        this.topLabel1.setText(name1);
        this.topLabel2.setText(name2);
        this.topLabel3.setText(name3);
        this.topLabel4.setText(name4);
        this.topLabel5.setText(name5);
        this.topLabel6.setText(name6);
        this.topLabel7.setText(name7);
        this.topLabel8.setText(name8);
        this.topLabel9.setText(name9);
        this.topLabel10.setText(name10);
        this.topLabel11.setText(name11);
        this.topLabel12.setText(name12);
    }

    public final void sendKey(int virtualKeycode) {
        if (this.getDialogManager() != null) {
            DialogManager manager = this.getDialogManager();
            // Ctrl and Shift count as active if they are either held or toggled on, whereas Alt
            // and Win count only while held. A modifier that is not active is sent as 0.
            int ctrlPressType = !this.ctrlTouchListener.pressed && !this.ctrlSelected ? 0 : KeyEvent.KEYCODE_CTRL_LEFT;
            int shiftPressType = !this.shiftTouchListener.pressed && !this.shiftSelected ? 0 : KeyEvent.KEYCODE_SHIFT_LEFT;
            int altPressType = this.altTouchListener.pressed ? KeyEvent.KEYCODE_ALT_LEFT : 0;
            int winPressType = this.winTouchListener.pressed ? KeyEvent.KEYCODE_META_LEFT : 0;
            manager.sendShortcutKeys(ctrlPressType, shiftPressType, altPressType, winPressType, virtualKeycode, 0);
        }
    }

    public final void setBottomLabels(String name1, String name2, String name3, String name4, String name5, String name6, String name7, String name8, String name9, String name10, String name11, String name12) {
        this.bottomLabel1.setText(name1);
        this.bottomLabel2.setText(name2);
        this.bottomLabel3.setText(name3);
        this.bottomLabel4.setText(name4);
        this.bottomLabel5.setText(name5);
        this.bottomLabel6.setText(name6);
        this.bottomLabel7.setText(name7);
        this.bottomLabel8.setText(name8);
        this.bottomLabel9.setText(name9);
        this.bottomLabel10.setText(name10);
        this.bottomLabel11.setText(name11);
        this.bottomLabel12.setText(name12);
    }

    /**
     * Returns an empty string when the dialog is not attached to an activity, so the labels are
     * blanked instead of throwing.
     */
    public final String getLabel(int labelResInt) {
        Context activity = this.getActivity();
        return activity != null ? activity.getString(labelResInt) : "";
    }

    /**
     * Reads the current Shift state and switches to the other one. If Shift was on, shifted
     * symbols move to the bottom row and Shift is cleared. If it was off, they move to the top row
     * and Shift is set.
     */
    public final void toggleLayout() {
        if (this.shiftSelected) {
            this.setBottomLabels(
                    this.getLabel(ResStrings.keyShiftLabel1),
                    this.getLabel(ResStrings.keyShiftLabel2),
                    this.getLabel(ResStrings.keyShiftLabel3),
                    this.getLabel(ResStrings.keyShiftLabel4),
                    this.getLabel(ResStrings.keyShiftLabel5),
                    this.getLabel(ResStrings.keyShiftLabel6),
                    this.getLabel(ResStrings.keyShiftLabel7),
                    this.getLabel(ResStrings.keyShiftLabel8),
                    this.getLabel(ResStrings.keyShiftLabel9),
                    this.getLabel(ResStrings.keyShiftLabel10),
                    this.getLabel(ResStrings.keyShiftLabel11),
                    this.getLabel(ResStrings.keyShiftLabel12)
            );
            this.setTopLabels(
                    this.getLabel(ResStrings.keyLabel1),
                    this.getLabel(ResStrings.keyLabel2),
                    this.getLabel(ResStrings.keyLabel3),
                    this.getLabel(ResStrings.keyLabel4),
                    this.getLabel(ResStrings.keyLabel5),
                    this.getLabel(ResStrings.keyLabel6),
                    this.getLabel(ResStrings.keyLabel7),
                    this.getLabel(ResStrings.keyLabel8),
                    this.getLabel(ResStrings.keyLabel9),
                    this.getLabel(ResStrings.keyLabel10),
                    this.getLabel(ResStrings.keyLabel11),
                    this.getLabel(ResStrings.keyLabel12)
            );
            this.shiftButton.setSelected(false);
            this.shiftSelected = false;
        } else {
            this.setBottomLabels(
                    this.getLabel(ResStrings.keyLabel1),
                    this.getLabel(ResStrings.keyLabel2),
                    this.getLabel(ResStrings.keyLabel3),
                    this.getLabel(ResStrings.keyLabel4),
                    this.getLabel(ResStrings.keyLabel5),
                    this.getLabel(ResStrings.keyLabel6),
                    this.getLabel(ResStrings.keyLabel7),
                    this.getLabel(ResStrings.keyLabel8),
                    this.getLabel(ResStrings.keyLabel9),
                    this.getLabel(ResStrings.keyLabel10),
                    this.getLabel(ResStrings.keyLabel11),
                    this.getLabel(ResStrings.keyLabel12)
            );
            this.setTopLabels(
                    this.getLabel(ResStrings.keyShiftLabel1),
                    this.getLabel(ResStrings.keyShiftLabel2),
                    this.getLabel(ResStrings.keyShiftLabel3),
                    this.getLabel(ResStrings.keyShiftLabel4),
                    this.getLabel(ResStrings.keyShiftLabel5),
                    this.getLabel(ResStrings.keyShiftLabel6),
                    this.getLabel(ResStrings.keyShiftLabel7),
                    this.getLabel(ResStrings.keyShiftLabel8),
                    this.getLabel(ResStrings.keyShiftLabel9),
                    this.getLabel(ResStrings.keyShiftLabel10),
                    this.getLabel(ResStrings.keyShiftLabel11),
                    this.getLabel(ResStrings.keyShiftLabel12)
            );
            this.shiftButton.setSelected(true);
            this.shiftSelected = true;
        }
    }

    @Override
    public void dismissNow() {
        this.ctrlTouchListener = null;
        this.winTouchListener = null;
        this.shiftTouchListener = null;
        this.altTouchListener = null;
        Log.i("PortraitKeyboardDialog", "dismissNow " + this);
        SharedPrefStore sharedPref = SharedPrefStore.getInstance();
        // The sticky toggles are saved so the next opening starts in the same state; initContent
        // inverts the Shift value to allow for its own toggle.
        sharedPref.putBoolean2("keyboard_is_shift_selected", this.shiftSelected);
        sharedPref.putBoolean2("keyboard_is_ctrl_selected", this.ctrlSelected);
        if (this.getDialogManager() != null) {
            // Releases the dialog registered as "number_keyboard" with the manager before
            // dismissing the fragment.
            this.getDialogManager().releaseDialog("number_keyboard");
        }
        this.dismissInternal(false);
    }

    @Override
    public void onClick(View view) {
        StreamMenuUtil.vibrateFeedback();
        int id = view.getId();
        if (id == ResourceIds.keyEscape) {
            this.sendKey(KeyEvent.KEYCODE_ESCAPE);
        } else if (id == ResourceIds.keyExtraKeyboard) {
            if (this.getDialogManager() != null) {
                // The dialog name is set to "number_keyboard" before the next dialog is requested,
                // in the same way as the hotkey and orientation-change paths.
                this.getDialogManager().dialogName = "number_keyboard";
                this.getDialogManager().showDialog("extra_keyboard");
            }
        } else if (id == ResourceIds.key1) {
            this.sendKey(KeyEvent.KEYCODE_1);
        } else if (id == ResourceIds.key2) {
            this.sendKey(KeyEvent.KEYCODE_2);
        } else if (id == ResourceIds.key3) {
            this.sendKey(KeyEvent.KEYCODE_3);
        } else if (id == ResourceIds.key4) {
            this.sendKey(KeyEvent.KEYCODE_4);
        } else if (id == ResourceIds.key5) {
            this.sendKey(KeyEvent.KEYCODE_5);
        } else if (id == ResourceIds.key6) {
            this.sendKey(KeyEvent.KEYCODE_6);
        } else if (id == ResourceIds.key7) {
            this.sendKey(KeyEvent.KEYCODE_7);
        } else if (id == ResourceIds.key8) {
            this.sendKey(KeyEvent.KEYCODE_8);
        } else if (id == ResourceIds.key9) {
            this.sendKey(KeyEvent.KEYCODE_9);
        } else if (id == ResourceIds.key0) {
            this.sendKey(KeyEvent.KEYCODE_0);
        } else if (id == ResourceIds.keyGrave) {
            this.sendKey(KeyEvent.KEYCODE_GRAVE);
        } else if (id == ResourceIds.keyMinus) {
            this.sendKey(KeyEvent.KEYCODE_MINUS);
        } else if (id == ResourceIds.keyEquals) {
            this.sendKey(KeyEvent.KEYCODE_EQUALS);
        } else if (id == ResourceIds.keyLeftBracket) {
            this.sendKey(KeyEvent.KEYCODE_LEFT_BRACKET);
        } else if (id == ResourceIds.keyRightBracket) {
            this.sendKey(KeyEvent.KEYCODE_RIGHT_BRACKET);
        } else if (id == ResourceIds.keyBackslash) {
            this.sendKey(KeyEvent.KEYCODE_BACKSLASH);
        } else if (id == ResourceIds.keySemicolon) {
            this.sendKey(KeyEvent.KEYCODE_SEMICOLON);
        } else if (id == ResourceIds.keyApostrophe) {
            this.sendKey(KeyEvent.KEYCODE_APOSTROPHE);
        } else if (id == ResourceIds.keySlash) {
            this.sendKey(KeyEvent.KEYCODE_SLASH);
        } else if (id == ResourceIds.keyDelete) {
            this.sendKey(KeyEvent.KEYCODE_DEL);
        } else if (id == ResourceIds.keyTab) {
            this.sendKey(KeyEvent.KEYCODE_TAB);
        } else if (id == ResourceIds.keyEnter) {
            this.sendKey(KeyEvent.KEYCODE_ENTER);
        } else if (id == ResourceIds.keyShift) {
            // Shift does not send a key by itself; it only flips the layout and the sticky Shift
            // state. Because TouchKeyListener clears pressed before performClick, holding Shift
            // affects other keys only while it is held.
            this.toggleLayout();
        } else if (id == ResourceIds.keyComma) {
            this.sendKey(KeyEvent.KEYCODE_COMMA);
        } else if (id == ResourceIds.keyPeriod) {
            this.sendKey(KeyEvent.KEYCODE_PERIOD);
        } else if (id == ResourceIds.keyHotkey) {
            // This keyboard is dismissed before the hotkey dialog is requested, so the sticky
            // states are saved first.
            this.dismissNow();
            if (this.getDialogManager() != null) {
                this.getDialogManager().dialogName = "number_keyboard";
                this.getDialogManager().showDialog("hotkey");
            }
        } else if (id == ResourceIds.keyCtrl) {
            // A short tap on Ctrl toggles sticky Ctrl. A longer hold only acts as a modifier while
            // the finger is down.
            this.ctrlSelected = !this.ctrlSelected;
            this.ctrlButton.setSelected(this.ctrlSelected);
        } else if (id == ResourceIds.keyWin) {
            if (this.getDialogManager() != null) {
                DialogManager manager = this.getDialogManager();
                // Win is sent as the META_LEFT key itself, with held Ctrl and Alt as modifiers and
                // Shift always 0. On a tap, winTouchListener has already cleared pressed, so the
                // Win modifier code is normally 0 here.
                int ctrlPressType = this.ctrlTouchListener.pressed ? KeyEvent.KEYCODE_CTRL_LEFT : 0;
                int altPressType = this.altTouchListener.pressed ? KeyEvent.KEYCODE_ALT_LEFT : 0;
                int winPressType = this.winTouchListener.pressed ? KeyEvent.KEYCODE_META_LEFT : 0;
                manager.sendShortcutKeys(ctrlPressType, 0, altPressType, winPressType, KeyEvent.KEYCODE_META_LEFT, 0);
            }
        } else if (id == ResourceIds.keyAlt) {
            // On a tap, altTouchListener.pressed is already false, so ALT_LEFT goes out as the key
            // itself, combined only with whichever Ctrl or Shift state is active.
            this.sendKey(KeyEvent.KEYCODE_ALT_LEFT);
        } else if (id == ResourceIds.keySpace) {
            this.sendKey(KeyEvent.KEYCODE_SPACE);
        } else if (id == ResourceIds.keyHideKeyboard) {
            // Closing the keyboard also hides the navigation bar again, undoing what showKeyboard
            // did.
            this.dismissNow();
            if (this.getDialogManager() != null) {
                this.getDialogManager().setNavigationBarHidden(true);
            }
        } else if (id == ResourceIds.keyPortraitKeyboard || id == ResourceIds.keyPortraitKeyboardSecondary) {
            this.dismissNow();
            if (this.getDialogManager() != null) {
                this.getDialogManager().showDialog("portrait_keyboard");
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("PortraitKeyboardDialog", "onConfigurationChanged " + this);
        // In any orientation other than portrait, this dialog closes and asks the manager for the
        // "keyboard" dialog instead.
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            this.dismissNow();
            if (this.getDialogManager() != null) {
                this.getDialogManager().dialogName = "number_keyboard";
                this.getDialogManager().showDialog("keyboard");
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("PortraitKeyboardDialog", "onCreate @ " + this);
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // Both cancel flags default to false when the arguments omit them.
            this.cancelable = arguments.getBoolean("Cancelable", false);
            this.cancelOnTouchOutside = arguments.getBoolean("CanceledOnTouchOutSide", false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("PortraitKeyboardDialog", "onCreateView @ " + this);
        return inflater.inflate(LayoutIds.dialogPortraitKeyboard, container, false);
    }

    @Override
    public void onStart() {
        this.startTime = SystemClock.elapsedRealtime();
        super.onStart();
    }

    @Override
    @SuppressLint({"DefaultLocale"})
    public void onStop() {
        long endTime = SystemClock.elapsedRealtime();
        long timeSpend = endTime - this.startTime;
        // The visible time is formatted in seconds with two decimals. Example: 1500 ms becomes
        // "1.50".
        String param = String.format("%.2f", (double) timeSpend / 1000.0);
        WyTraceMgr.addTrace("OpenVirtualKeyboard", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", param);
        // The start time is reset so that a later stop without a new start does not reuse the old
        // value.
        this.startTime = 0;
        super.onStop();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public synchronized boolean onTouch(View view, MotionEvent event) {
        int id = view.getId();
        if (id == ResourceIds.keyEscape) {
            // Escape sends a real key-down when the finger touches and a key-up when it lifts, so
            // a long press lasts as long as the touch. The modifiers are computed the same way as
            // in sendKey.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.pressTime = System.currentTimeMillis();
                int ctrlPressType = !this.ctrlTouchListener.pressed && !this.ctrlSelected ? 0 : KeyEvent.KEYCODE_CTRL_LEFT;
                int shiftPressType = !this.shiftTouchListener.pressed && !this.shiftSelected ? 0 : KeyEvent.KEYCODE_SHIFT_LEFT;
                int altPressType = this.altTouchListener.pressed ? KeyEvent.KEYCODE_ALT_LEFT : 0;
                int winPressType = this.winTouchListener.pressed ? KeyEvent.KEYCODE_META_LEFT : 0;
                this.getDialogManager().sendKeyDownEvents(this.pressTime, ctrlPressType, shiftPressType, altPressType, winPressType, KeyEvent.KEYCODE_ESCAPE, 0);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // The up path checks each listener for null because dismissNow may have cleared
                // them between key-down and key-up. A listener that is null counts as not pressed.
                int ctrlPressType = (this.ctrlTouchListener == null || !this.ctrlTouchListener.pressed) && !this.ctrlSelected ? 0 : KeyEvent.KEYCODE_CTRL_LEFT;
                int shiftPressType = (this.shiftTouchListener == null || !this.shiftTouchListener.pressed) && !this.shiftSelected ? 0 : KeyEvent.KEYCODE_SHIFT_LEFT;
                int altPressType = this.altTouchListener != null && this.altTouchListener.pressed ? KeyEvent.KEYCODE_ALT_LEFT : 0;
                int winPressType = this.winTouchListener != null && this.winTouchListener.pressed ? KeyEvent.KEYCODE_META_LEFT : 0;
                // Uses the pressTime stored at key-down, so the host can pair this key-up with its
                // key-down.
                this.getDialogManager().sendKeyUpEvents(pressTime, ctrlPressType, shiftPressType, altPressType, winPressType, KeyEvent.KEYCODE_ESCAPE, 0);
            }
            // Returning true consumes every Escape touch event, including moves that are ignored
            // above.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tracks whether a modifier key is held and keeps the view's pressed look in step with it. A
     * tap that ends within 500 ms is forwarded as a click.
     */
    public static class TouchKeyListener implements android.view.View.OnTouchListener {
        public boolean pressed;

        public final View view;
        /**
         * Wall-clock time of the last ACTION_DOWN, compared at ACTION_UP to tell a tap from a
         * hold.
         */
        public long lastDownTime = 0L;

        public TouchKeyListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.lastDownTime = System.currentTimeMillis();
                    this.pressed = true;
                    this.view.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    // pressed is cleared before performClick, so the click handler sees this
                    // modifier as released.
                    this.pressed = false;
                    this.view.setPressed(false);
                    // a short press counts as a click
                    if (System.currentTimeMillis() - this.lastDownTime < 500L) {
                        // Example: a down at 1000 ms and an up at 1300 ms gives 300 < 500, so the
                        // click handler runs. An up at 1600 ms only ends the hold.
                        this.view.performClick();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.pressed = false;
                    this.view.setPressed(false);
            }

            // Every event is consumed, so the view's own click detection never runs; clicks happen
            // only through the performClick call above.
            return true;
        }
    }
}

/*
 * Shows an on-screen PC-style keyboard as a dialog and turns touches on its keys into key events
 * sent through the dialog manager. Letter, Escape and arrow keys use raw touch listeners, so each
 * press and release goes out separately and a key can be held. Other keys use click listeners and
 * go out as one shortcut call. Ctrl, Shift, Alt and Win also get a TapTouchListener, whose pressed
 * flag adds a modifier slot to every event sent while it is held. The CapsLock and symbol-mode
 * flags drive both the key labels and the event arguments, and are saved when the dialog is
 * dismissed.
 */
package app.stream.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.cache.SharedPrefStore;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ResourceIds;
import app.input.ScreenSizeUtil;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.sdlog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyboardDialog extends BaseDialog implements View.OnClickListener, View.OnTouchListener {

    /**
     * Log tag; the same string is also the key passed to updateKeyboardHeight.
     */
    private static final String TAG = "KeyboardDialog";

    /**
     * Set from SystemClock.elapsedRealtime() in onStart and read in onStop to report how long the
     * keyboard stayed started; reset to 0 afterwards.
     */
    public long openTime = 0;
    /**
     * The inflated root from onCreateView; initContent widens it in landscape.
     */
    public View rootView3;
    public boolean symbolMode; // 符号模式（主布局）
    public boolean capsLock; // 大写锁定
    public boolean upperCase; // 当前按键是否显示为大写
    /**
     * Modifier listeners created at the end of initContent; pressKey, tapKey and releaseKey read
     * their pressed flags, so those methods need initContent to have run and dismissNow not to
     * have cleared them yet.
     */
    public TapTouchListener ctrlTouch;
    public TapTouchListener shiftTouch;
    public TapTouchListener altTouch;
    public TapTouchListener metaTouch;
    /**
     * Its selected state mirrors capsLock and is flipped in toggleCapsLock, so it must be looked
     * up before that method first runs.
     */
    public Button capsButton; // CapsLock 按钮
    public Button shiftButton; // Shift 按钮（切换主布局符号模式）

    /**
     * Keycode to the wall-clock time of its last pressKey; releaseKey sends that same time with
     * the key-up, so each up event carries the time of its matching down.
     */
    public Map<Integer, Long> pressTimes = new HashMap<>();
    /**
     * Keycodes, kept as strings, of keys pressed but not yet released; dismissNow walks it to send
     * a key-up for each key still held.
     */
    public List<String> pressedKeys = new ArrayList<>();
    /**
     * Set first thing in dismissNow; it stops releaseKey from removing items from pressedKeys
     * while dismissNow is iterating that list, which would otherwise throw
     * ConcurrentModificationException.
     */
    public boolean dismissing = false;

    /**
     * Sizes the keyboard, attaches listeners and caches the label views, then restores the saved
     * CapsLock and symbol states. The order matters: the Caps and Shift buttons and both label
     * groups must be looked up before the two toggles run, because the toggles write to them, and
     * the modifier listeners must exist before any key event is sent.
     */
    @Override
    public void initContent() {
        // In landscape the root spans the long screen side minus padding on both ends, e.g.
        // longSide 2400 with paddingPixels 40 gives a width of 2320.
        if (!isPortrait()) {
            ViewGroup.LayoutParams lp = rootView3.getLayoutParams();
            if (lp == null) {
                return;
            }
            lp.width = ScreenSizeUtil.longSide - ScreenSizeUtil.paddingPixels * 2;
            Log.i(TAG, "setMoveViewWidthAndHeight lp.width = " + lp.width + " , lp.height = " + lp.height);
            rootView3.setLayoutParams(lp);
        }

        // The height is a fraction of the side that is vertical in the current orientation. For
        // example, a landscape phone with shortSide 1080 gets (int)(1080 * 0.5) = 540, while a
        // portrait screen with longSide 2400 gets (int)(2400 * 0.3) = 720.
        if (!isPortrait()) {
            float h;
            // Big screens and tablets get a shorter keyboard (35% rather than 50%) because the
            // same fraction of a larger screen already leaves enough key height.
            if (ScreenSizeUtil.isBigScreen || ScreenSizeUtil.isTablet()) {
                h = 0.35f;
            } else {
                h = 0.5f;
            }
            pendingHeight = ScreenSizeUtil.shortSide;
            pendingState = (int) (pendingHeight * h);
            setMoveViewSize(0, pendingState);
        } else {
            pendingHeight = ScreenSizeUtil.longSide;
            pendingState = (int) (pendingHeight * 0.3);
            setMoveViewSize(0, pendingState);
        }
        // Reports the chosen height to the manager under this dialog's tag.
        if (getDialogManager() != null) {
            getDialogManager().updateKeyboardHeight(TAG, pendingState);
        }

        // Both saved flags are inverted here on purpose, and the two toggle calls below flip them
        // back. With nothing saved, both prefs read false, so the flags start true and the toggles
        // leave them false.
        SharedPrefStore prefStore = SharedPrefStore.getInstance();
        capsLock = !prefStore.getBoolean("keyboard_is_cpas_selected", false);
        symbolMode = !prefStore.getBoolean("keyboard_is_shift_selected", false);

        // CapsLock 按钮
        capsButton = (Button) getChildView(ResourceIds.keyCapsLock);
        // Looked up before the toggles because toggleSymbolLayout calls setSelected on it.
        shiftButton = (Button) getChildView(ResourceIds.keyShift);

        // These keys send a single tapKey call from onClick rather than a press and a release, so
        // they cannot be held down. CapsLock, Shift, Hotkey, Hide and Close instead change
        // keyboard state or the dialog.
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
        setChildClickListener(ResourceIds.keyGrave, this);
        setChildClickListener(ResourceIds.key1, this);
        setChildClickListener(ResourceIds.key2, this);
        setChildClickListener(ResourceIds.key3, this);
        setChildClickListener(ResourceIds.key4, this);
        setChildClickListener(ResourceIds.key5, this);
        setChildClickListener(ResourceIds.key6, this);
        setChildClickListener(ResourceIds.key7, this);
        setChildClickListener(ResourceIds.key8, this);
        setChildClickListener(ResourceIds.key9, this);
        setChildClickListener(ResourceIds.key0, this);
        setChildClickListener(ResourceIds.keyMinus, this);
        setChildClickListener(ResourceIds.keyEquals, this);
        setChildClickListener(ResourceIds.keyBackspace, this);
        setChildClickListener(ResourceIds.keyTab, this);
        setChildClickListener(ResourceIds.keyLeftBracket, this);
        setChildClickListener(ResourceIds.keyRightBracket, this);
        setChildClickListener(ResourceIds.keyBackslash, this);
        setChildClickListener(ResourceIds.keyCapsLock, this); // CapsLock
        setChildClickListener(ResourceIds.keySemicolon, this);
        setChildClickListener(ResourceIds.keyApostrophe, this);
        setChildClickListener(ResourceIds.keyEnter, this);
        setChildClickListener(ResourceIds.keyShift, this); // Shift
        setChildClickListener(ResourceIds.keyComma, this);
        setChildClickListener(ResourceIds.keyPeriod, this);
        setChildClickListener(ResourceIds.keySlash, this);
        setChildClickListener(ResourceIds.keyRightShift, this);
        setChildClickListener(ResourceIds.keyHotkey, this);
        setChildClickListener(ResourceIds.keyCtrl, this); // Ctrl
        setChildClickListener(ResourceIds.keyWin, this); // Win
        setChildClickListener(ResourceIds.keyAlt, this); // Alt
        setChildClickListener(ResourceIds.keySpace, this);
        setChildClickListener(ResourceIds.keyHide, this);
        setChildClickListener(ResourceIds.keyClose, this);

        // These keys report ACTION_DOWN and ACTION_UP separately through onTouch, so a held key
        // stays down on the receiving side until the finger lifts.
        setChildTouchListener(ResourceIds.keyEscape, this);
        setChildTouchListener(ResourceIds.keyQ, this);
        setChildTouchListener(ResourceIds.keyW, this);
        setChildTouchListener(ResourceIds.keyE, this);
        setChildTouchListener(ResourceIds.keyR, this);
        setChildTouchListener(ResourceIds.keyT, this);
        setChildTouchListener(ResourceIds.keyY, this);
        setChildTouchListener(ResourceIds.keyU, this);
        setChildTouchListener(ResourceIds.keyI, this);
        setChildTouchListener(ResourceIds.keyO, this);
        setChildTouchListener(ResourceIds.keyP, this);
        setChildTouchListener(ResourceIds.keyA, this);
        setChildTouchListener(ResourceIds.keyS, this);
        setChildTouchListener(ResourceIds.keyD, this);
        setChildTouchListener(ResourceIds.keyF, this);
        setChildTouchListener(ResourceIds.keyG, this);
        setChildTouchListener(ResourceIds.keyH, this);
        setChildTouchListener(ResourceIds.keyJ, this);
        setChildTouchListener(ResourceIds.keyK, this);
        setChildTouchListener(ResourceIds.keyL, this);
        setChildTouchListener(ResourceIds.keyZ, this);
        setChildTouchListener(ResourceIds.keyX, this);
        setChildTouchListener(ResourceIds.keyC, this);
        setChildTouchListener(ResourceIds.keyV, this);
        setChildTouchListener(ResourceIds.keyB, this);
        setChildTouchListener(ResourceIds.keyN, this);
        setChildTouchListener(ResourceIds.keyM, this);
        setChildTouchListener(ResourceIds.keyUp, this);
        setChildTouchListener(ResourceIds.keyDown, this);
        setChildTouchListener(ResourceIds.keyLeft, this);
        setChildTouchListener(ResourceIds.keyRight, this);

        // Primary labels; toggleSymbolLayout fills them, so the lookups must come before it is
        // called.
        group1Label1 = (TextView)getChildView(ResourceIds.group1Label1);
        group1Label2 = (TextView)getChildView(ResourceIds.group1Label2);
        group1Label3 = (TextView)getChildView(ResourceIds.group1Label3);
        group1Label4 = (TextView)getChildView(ResourceIds.group1Label4);
        group1Label5 = (TextView)getChildView(ResourceIds.group1Label5);
        group1Label6 = (TextView)getChildView(ResourceIds.group1Label6);
        group1Label7 = (TextView)getChildView(ResourceIds.group1Label7);
        group1Label8 = (TextView)getChildView(ResourceIds.group1Label8);
        group1Label9 = (TextView)getChildView(ResourceIds.group1Label9);
        group1Label10 = (TextView)getChildView(ResourceIds.group1Label10);
        group1Label11 = (TextView)getChildView(ResourceIds.group1Label11);
        group1Label12 = (TextView)getChildView(ResourceIds.group1Label12);
        group1Label13 = (TextView)getChildView(ResourceIds.group1Label13);
        group1Label14 = (TextView)getChildView(ResourceIds.group1Label14);
        group1Label15 = (TextView)getChildView(ResourceIds.group1Label15);
        group1Label16 = (TextView)getChildView(ResourceIds.group1Label16);
        group1Label17 = (TextView)getChildView(ResourceIds.group1Label17);
        group1Label18 = (TextView)getChildView(ResourceIds.group1Label18);
        group1Label19 = (TextView)getChildView(ResourceIds.group1Label19);
        group1Label20 = (TextView)getChildView(ResourceIds.group1Label20);
        group1Label21 = (TextView)getChildView(ResourceIds.group1Label21);

        // Secondary labels, filled with whichever text set the primary group is not showing.
        group2Label1 = (TextView)getChildView(ResourceIds.group2Label1);
        group2Label2 = (TextView)getChildView(ResourceIds.group2Label2);
        group2Label3 = (TextView)getChildView(ResourceIds.group2Label3);
        group2Label4 = (TextView)getChildView(ResourceIds.group2Label4);
        group2Label5 = (TextView)getChildView(ResourceIds.group2Label5);
        group2Label6 = (TextView)getChildView(ResourceIds.group2Label6);
        group2Label7 = (TextView)getChildView(ResourceIds.group2Label7);
        group2Label8 = (TextView)getChildView(ResourceIds.group2Label8);
        group2Label9 = (TextView)getChildView(ResourceIds.group2Label9);
        group2Label10 = (TextView)getChildView(ResourceIds.group2Label10);
        group2Label11 = (TextView)getChildView(ResourceIds.group2Label11);
        group2Label12 = (TextView)getChildView(ResourceIds.group2Label12);
        group2Label13 = (TextView)getChildView(ResourceIds.group2Label13);
        group2Label14 = (TextView)getChildView(ResourceIds.group2Label14);
        group2Label15 = (TextView)getChildView(ResourceIds.group2Label15);
        group2Label16 = (TextView)getChildView(ResourceIds.group2Label16);
        group2Label17 = (TextView)getChildView(ResourceIds.group2Label17);
        group2Label18 = (TextView)getChildView(ResourceIds.group2Label18);
        group2Label19 = (TextView)getChildView(ResourceIds.group2Label19);
        group2Label20 = (TextView)getChildView(ResourceIds.group2Label20);
        group2Label21 = (TextView)getChildView(ResourceIds.group2Label21);

        // 上面读入的是取反后的状态，各切换一次即恢复保存的状态并刷新按键文字
        toggleSymbolLayout();
        // Also recomputes upperCase and re-cases the letter keys, after the symbol toggle has
        // settled symbolMode.
        toggleCapsLock();

        // 修饰键状态
        Button ctrlButton = (Button) getChildView(ResourceIds.keyCtrl);
        // Setting the touch listener makes the TapTouchListener receive every touch. It calls
        // performClick only for short taps, so the click listener set above still runs, but only
        // on a tap under 500 ms.
        ctrlButton.setOnTouchListener(ctrlTouch = new TapTouchListener(ctrlButton));
        Button shiftButton = this.shiftButton;
        shiftButton.setOnTouchListener(shiftTouch = new TapTouchListener(shiftButton));
        Button altButton = (Button) getChildView(ResourceIds.keyAlt);
        altButton.setOnTouchListener(altTouch = new TapTouchListener(altButton));
        View winButton = getChildView(ResourceIds.keyWin);
        winButton.setOnTouchListener(metaTouch = new TapTouchListener(winButton));
    }

    /**
     * Returns null, and shows nothing, when the owner has no fragment manager; otherwise it
     * returns this dialog.
     */
    public KeyboardDialog show(DialogManager owner) {
        if (owner.getFragmentManager() == null) {
            return null;
        }
        // showNow commits the fragment transaction at once, so the dialog is attached before
        // restoreLayoutConfig runs.
        showNow(owner.getFragmentManager(), "KeyboardDialog");
        restoreLayoutConfig();
        if (getDialogManager() != null) {
            // Makes the navigation bar visible while the keyboard is up; Hide and Close set it
            // hidden again.
            getDialogManager().setNavigationBarHidden(false);
        }
        Log.i(TAG, "show " + this);
        return this;
    }

    /**
     * Primary label views, indexed by the position of the ResStrings text they receive.
     */
    public TextView group1Label1, group1Label2, group1Label3, group1Label4, group1Label5, group1Label6, group1Label7, group1Label8, group1Label9, group1Label10,
        group1Label11, group1Label12,  group1Label13, group1Label14, group1Label15, group1Label16, group1Label17, group1Label18, group1Label19, group1Label20, group1Label21;
    /**
     * Writes the 21 strings in order to group1Label1..21; every label must already be looked up,
     * because a null label throws here.
     */
    public final void setGroup1Labels(final String s1, final String s2, final String s3, final String s4, final String s5,final String s6,final String s7,final String s8,final String s9,final String s10,
                                 final String s11, final String s12, final String s13, final String s14, final String s15, final String s16, final String s17, final String s18, final String s19,final String s20,
                                 final String s21) {
        this.group1Label1.setText(s1);
        this.group1Label2.setText(s2);
        this.group1Label3.setText(s3);
        this.group1Label4.setText(s4);
        this.group1Label5.setText(s5);
        this.group1Label6.setText(s6);
        this.group1Label7.setText(s7);
        this.group1Label8.setText(s8);
        this.group1Label9.setText(s9);
        this.group1Label10.setText(s10);
        this.group1Label11.setText(s11);
        this.group1Label12.setText(s12);
        this.group1Label13.setText(s13);
        this.group1Label14.setText(s14);
        this.group1Label15.setText(s15);
        this.group1Label16.setText(s16);
        this.group1Label17.setText(s17);
        this.group1Label18.setText(s18);
        this.group1Label19.setText(s19);
        this.group1Label20.setText(s20);
        this.group1Label21.setText(s21);
    }

    /**
     * Starts a held key. The key is logged in pressedKeys and pressTimes so that releaseKey and
     * dismissNow can later send the matching key-up. Each modifier slot carries a fixed value or
     * 0. For example, with Ctrl held and symbol mode on, pressing Q sends 0x71, 0x3b, 0, 0, 45 and
     * then 0 or 0x100000 depending on capsLock.
     */
    public final void pressKey(int key) {
        if (getDialogManager() != null) {
            pressedKeys.add(String.valueOf(key));
            Log.i(TAG, "add: " + key);
            long now = System.currentTimeMillis();
            pressTimes.put(key, now);
            // 0x71, 0x39 and 0x75 equal 113, 57 and 117, the values this file sends for the keys
            // it labels Ctrl, Alt and Meta. The shift slot is also filled whenever symbol mode is
            // on, so every key sent in symbol mode carries it.
            getDialogManager().sendKeyDownEvents(now, ctrlTouch.pressed ? 0x71 : 0, (shiftTouch.pressed || symbolMode) ? 0x3b : 0,
                    altTouch.pressed ? 0x39 : 0, metaTouch.pressed ? 0x75 : 0, key, capsLock ? 0x100000 : 0);
        }
    }

    /**
     * Secondary label views, parallel to group1.
     */
    public TextView group2Label1, group2Label2, group2Label3, group2Label4, group2Label5, group2Label6, group2Label7, group2Label8, group2Label9, group2Label10,
            group2Label11, group2Label12,  group2Label13, group2Label14, group2Label15, group2Label16, group2Label17, group2Label18, group2Label19, group2Label20, group2Label21;
    /**
     * Same order rule as setGroup1Labels, applied to group2Label1..21.
     */
    public final void setGroup2Labels(final String s1, final String s2, final String s3, final String s4, final String s5,final String s6,final String s7,final String s8,final String s9,final String s10,
                                 final String s11, final String s12, final String s13, final String s14, final String s15, final String s16, final String s17, final String s18, final String s19,final String s20,
                                 final String s21) {
        this.group2Label1.setText(s1);
        this.group2Label2.setText(s2);
        this.group2Label3.setText(s3);
        this.group2Label4.setText(s4);
        this.group2Label5.setText(s5);
        this.group2Label6.setText(s6);
        this.group2Label7.setText(s7);
        this.group2Label8.setText(s8);
        this.group2Label9.setText(s9);
        this.group2Label10.setText(s10);
        this.group2Label11.setText(s11);
        this.group2Label12.setText(s12);
        this.group2Label13.setText(s13);
        this.group2Label14.setText(s14);
        this.group2Label15.setText(s15);
        this.group2Label16.setText(s16);
        this.group2Label17.setText(s17);
        this.group2Label18.setText(s18);
        this.group2Label19.setText(s19);
        this.group2Label20.setText(s20);
        this.group2Label21.setText(s21);
    }

    /**
     * One-shot key sent in a single shortcut call. It is not recorded in pressedKeys or
     * pressTimes, so dismissNow has nothing to release for it. The modifier slots are built
     * exactly as in pressKey.
     */
    public final void tapKey(int key) {
        if (getDialogManager() != null) {
            getDialogManager().sendShortcutKeys(ctrlTouch.pressed ? 0x71 : 0, (shiftTouch.pressed || symbolMode) ? 0x3b : 0, altTouch.pressed ? 0x39 : 0, metaTouch.pressed ? 0x75 : 0, key, capsLock ? 0x100000 : 0);
        }
    }

    /**
     * Ends a held key using the time stored by pressKey. Modifier slots reflect the state at
     * release, which can differ from the state at press if a modifier was let go in between.
     */
    public final void releaseKey(int key) {
        if (getDialogManager() != null) {
            // Skipped while dismissing, because dismissNow is iterating pressedKeys; removal by
            // string value drops only the first matching entry.
            if (!dismissing && pressedKeys.contains(String.valueOf(key))) {
                pressedKeys.remove(String.valueOf(key));
                Log.i(TAG, "remove: " + key);
            }
            getDialogManager().sendKeyUpEvents(
                    pressTimes.get(key),
                    ctrlTouch.pressed ? 0x71 : 0,
                    (shiftTouch.pressed || symbolMode) ? 0x3b : 0,
                    altTouch.pressed ? 0x39 : 0,
                    metaTouch.pressed ? 0x75 : 0,
                    key,
                    capsLock ? 0x100000 : 0
            );
        }
    }

    /**
     * Falls back to an empty string when the fragment has no activity, so labels are cleared
     * instead of the lookup failing.
     */
    public final String getStringSafe(int resId) {
        Context context = getActivity();
        if (context != null) {
            return context.getString(resId);
        }
        return "";
    }

    /**
     * Re-cases a key's current text instead of loading new text; a missing button or empty text is
     * left untouched.
     */
    public final void applyCaseToButton(int viewId) {
        Button button = (Button) getChildView(viewId);
        if (button == null) return;
        String text = button.getText().toString();
        if (TextUtils.isEmpty(text)) return;

        String newText;
        // Plain toUpperCase and toLowerCase with no locale argument use the device's default
        // locale.
        if (upperCase) {
            newText = text.toUpperCase();
        } else {
            newText = text.toLowerCase();
        }
        button.setText(newText);
    }

    /**
     * upperCase is the exclusive-or of capsLock and symbolMode, so Shift reverses CapsLock as on a
     * physical keyboard. Caps on and symbol off gives upper case, both on gives lower case, and
     * both off gives lower case.
     */
    public final void updateCaseFlag() {
        upperCase = false;
        if (capsLock && !symbolMode) {
            upperCase = true;
        } else if (!capsLock && symbolMode) {
            upperCase = true;
        }
    }

    /** 切换 CapsLock 状态 */
    public final void toggleCapsLock() {
        // Flips capsLock and the button's selected state together so the highlight always matches
        // the flag, then re-cases the letters.
        if (capsLock) {
            capsButton.setSelected(false);
            capsLock = false;
        } else {
            capsButton.setSelected(true);
            capsLock = true;
        }
        // Needed after every caps change because the displayed case depends on both flags.
        updateCaseFlag();
        applyCaseToKeys();
    }

    /** 对所有字母键应用大小写规则 */
    public final void applyCaseToKeys() {
        // Only letter keys are re-cased; digit and punctuation labels come from the two label
        // groups instead.
        applyCaseToButton(ResourceIds.keyQ);
        applyCaseToButton(ResourceIds.keyW);
        applyCaseToButton(ResourceIds.keyE);
        applyCaseToButton(ResourceIds.keyR);
        applyCaseToButton(ResourceIds.keyT);
        applyCaseToButton(ResourceIds.keyY);
        applyCaseToButton(ResourceIds.keyU);
        applyCaseToButton(ResourceIds.keyI);
        applyCaseToButton(ResourceIds.keyO);
        applyCaseToButton(ResourceIds.keyP);
        applyCaseToButton(ResourceIds.keyA);
        applyCaseToButton(ResourceIds.keyS);
        applyCaseToButton(ResourceIds.keyD);
        applyCaseToButton(ResourceIds.keyF);
        applyCaseToButton(ResourceIds.keyG);
        applyCaseToButton(ResourceIds.keyH);
        applyCaseToButton(ResourceIds.keyJ);
        applyCaseToButton(ResourceIds.keyK);
        applyCaseToButton(ResourceIds.keyL);
        applyCaseToButton(ResourceIds.keyZ);
        applyCaseToButton(ResourceIds.keyX);
        applyCaseToButton(ResourceIds.keyC);
        applyCaseToButton(ResourceIds.keyV);
        applyCaseToButton(ResourceIds.keyB);
        applyCaseToButton(ResourceIds.keyN);
        applyCaseToButton(ResourceIds.keyM);
    }

    /**
     * Swaps the two label groups and flips symbolMode. The branch is chosen by the old value:
     * leaving symbol mode puts the plain texts in group1, and entering it puts the shifted texts
     * in group1. Group2 always gets the other set.
     */
    public final void toggleSymbolLayout() {
        if (symbolMode) {
            setGroup2Labels(getStringSafe(ResStrings.shiftedText1), getStringSafe(ResStrings.shiftedText2),
                    getStringSafe(ResStrings.shiftedText3), getStringSafe(ResStrings.shiftedText4),
                    getStringSafe(ResStrings.shiftedText5), getStringSafe(ResStrings.shiftedText6),
                    getStringSafe(ResStrings.shiftedText7), getStringSafe(ResStrings.shiftedText8),
                    getStringSafe(ResStrings.shiftedText9), getStringSafe(ResStrings.shiftedText10),
                    getStringSafe(ResStrings.shiftedText11), getStringSafe(ResStrings.shiftedText12),
                    getStringSafe(ResStrings.shiftedText13), getStringSafe(ResStrings.shiftedText14),
                    getStringSafe(ResStrings.shiftedText15), getStringSafe(ResStrings.shiftedText16),
                    getStringSafe(ResStrings.shiftedText17), getStringSafe(ResStrings.shiftedText18),
                    getStringSafe(ResStrings.shiftedText19), getStringSafe(ResStrings.shiftedText20),
                    getStringSafe(ResStrings.shiftedText21));
            setGroup1Labels(getStringSafe(ResStrings.plainText1), getStringSafe(ResStrings.plainText2),
                    getStringSafe(ResStrings.plainText3), getStringSafe(ResStrings.plainText4),
                    getStringSafe(ResStrings.plainText5), getStringSafe(ResStrings.plainText6),
                    getStringSafe(ResStrings.plainText7), getStringSafe(ResStrings.plainText8),
                    getStringSafe(ResStrings.plainText9), getStringSafe(ResStrings.plainText10),
                    getStringSafe(ResStrings.plainText11), getStringSafe(ResStrings.plainText12),
                    getStringSafe(ResStrings.plainText13), getStringSafe(ResStrings.plainText14),
                    getStringSafe(ResStrings.plainText15), getStringSafe(ResStrings.plainText16),
                    getStringSafe(ResStrings.plainText17), getStringSafe(ResStrings.plainText18),
                    getStringSafe(ResStrings.plainText19), getStringSafe(ResStrings.plainText20),
                    getStringSafe(ResStrings.plainText21));
            // The flag changes only after the labels are written, so the labels must be chosen
            // from the old value as the branches do.
            shiftButton.setSelected(false);
            symbolMode = false;
        } else {
            setGroup2Labels(getStringSafe(ResStrings.plainText1), getStringSafe(ResStrings.plainText2),
                    getStringSafe(ResStrings.plainText3), getStringSafe(ResStrings.plainText4),
                    getStringSafe(ResStrings.plainText5), getStringSafe(ResStrings.plainText6),
                    getStringSafe(ResStrings.plainText7), getStringSafe(ResStrings.plainText8),
                    getStringSafe(ResStrings.plainText9), getStringSafe(ResStrings.plainText10),
                    getStringSafe(ResStrings.plainText11), getStringSafe(ResStrings.plainText12),
                    getStringSafe(ResStrings.plainText13), getStringSafe(ResStrings.plainText14),
                    getStringSafe(ResStrings.plainText15), getStringSafe(ResStrings.plainText16),
                    getStringSafe(ResStrings.plainText17), getStringSafe(ResStrings.plainText18),
                    getStringSafe(ResStrings.plainText19), getStringSafe(ResStrings.plainText20),
                    getStringSafe(ResStrings.plainText21));
            setGroup1Labels(getStringSafe(ResStrings.shiftedText1), getStringSafe(ResStrings.shiftedText2),
                    getStringSafe(ResStrings.shiftedText3), getStringSafe(ResStrings.shiftedText4),
                    getStringSafe(ResStrings.shiftedText5), getStringSafe(ResStrings.shiftedText6),
                    getStringSafe(ResStrings.shiftedText7), getStringSafe(ResStrings.shiftedText8),
                    getStringSafe(ResStrings.shiftedText9), getStringSafe(ResStrings.shiftedText10),
                    getStringSafe(ResStrings.shiftedText11), getStringSafe(ResStrings.shiftedText12),
                    getStringSafe(ResStrings.shiftedText13), getStringSafe(ResStrings.shiftedText14),
                    getStringSafe(ResStrings.shiftedText15), getStringSafe(ResStrings.shiftedText16),
                    getStringSafe(ResStrings.shiftedText17), getStringSafe(ResStrings.shiftedText18),
                    getStringSafe(ResStrings.shiftedText19), getStringSafe(ResStrings.shiftedText20),
                    getStringSafe(ResStrings.shiftedText21));
            shiftButton.setSelected(true);
            symbolMode = true;
        }
        // Letter case depends on symbolMode too, so the keys are re-cased after every symbol
        // toggle.
        updateCaseFlag();
        applyCaseToKeys();
    }

    /**
     * Tears the keyboard down. It first sends a key-up for every key still held, then clears the
     * modifier listeners, saves state and releases the dialog.
     */
    @Override
    public void dismissNow() {
        // Must be set before the loop below so that releaseKey leaves pressedKeys unchanged during
        // iteration, and so a later ACTION_CANCEL does not send a second key-up.
        dismissing = true;
        if (!pressedKeys.isEmpty()) {
            for (String key : pressedKeys) {
                // releaseKey still reads the modifier listeners here, which is why they are nulled
                // only after this loop.
                releaseKey(Integer.parseInt(key));
                Log.i(TAG, "Unreleased key: " + key);
            }
        }
        ctrlTouch = null;
        metaTouch = null;
        shiftTouch = null;
        altTouch = null;
        Log.i(TAG, "dismissNow " + this);
        // 保存CapsLock和Shift状态
        SharedPrefStore prefStore = SharedPrefStore.getInstance();
        // Saves the live values; initContent reads them back inverted and toggles each once to
        // restore them.
        prefStore.putBoolean2("keyboard_is_cpas_selected", capsLock);
        prefStore.putBoolean2("keyboard_is_shift_selected", symbolMode);
        // The movable layout's current arrangement is stored only when that layout exists.
        if (movableLayout != null) {
            String currentLayout = movableLayout.getCurrentLayout();
            SharedPrefStore.getInstance().putString2("keyboard_movable_fl_layouts", currentLayout);
        }
        // Releases the manager's "keyboard" entry before the fragment itself is dismissed.
        if (getDialogManager() != null) {
            getDialogManager().releaseDialog("keyboard");
        }
        dismissInternal(false);
    }

    /**
     * Handles all click-listener keys and the short taps that TapTouchListener turns into clicks.
     * Each branch either sends one shortcut or changes keyboard or dialog state.
     */
    @Override
    public void onClick(View v) {
        // Haptic feedback comes first, so it happens even for keys that only change state.
        StreamMenuUtil.vibrateFeedback();
        int id = v.getId();
        // The function keys F1 to F12 map to consecutive keycodes from 131 to 142.
        if (id == ResourceIds.keyF1) {
            tapKey(131); // KEYCODE_F1
        } else if (id == ResourceIds.keyF2) {
            tapKey(132); // KEYCODE_F2
        } else if (id == ResourceIds.keyF3) {
            tapKey(133); // KEYCODE_F3
        } else if (id == ResourceIds.keyF4) {
            tapKey(134); // KEYCODE_F4
        } else if (id == ResourceIds.keyF5) {
            tapKey(135); // KEYCODE_F5
        } else if (id == ResourceIds.keyF6) {
            tapKey(136); // KEYCODE_F6
        } else if (id == ResourceIds.keyF7) {
            tapKey(137); // KEYCODE_F7
        } else if (id == ResourceIds.keyF8) {
            tapKey(138); // KEYCODE_F8
        } else if (id == ResourceIds.keyF9) {
            tapKey(139); // KEYCODE_F9
        } else if (id == ResourceIds.keyF10) {
            tapKey(140); // KEYCODE_F10
        } else if (id == ResourceIds.keyF11) {
            tapKey(141); // KEYCODE_F11
        } else if (id == ResourceIds.keyF12) {
            tapKey(142); // KEYCODE_F12
        } else if (id == ResourceIds.keyGrave) {
            tapKey(68);  // KEYCODE_GRAVE
        } else if (id == ResourceIds.key1) {
            // The digits 1 to 9 are 8 to 16 and 0 is 7, so digit d has keycode 7 + d.
            tapKey(8);   // KEYCODE_1
        } else if (id == ResourceIds.key2) {
            tapKey(9);   // KEYCODE_2
        } else if (id == ResourceIds.key3) {
            tapKey(10);  // KEYCODE_3
        } else if (id == ResourceIds.key4) {
            tapKey(11);  // KEYCODE_4
        } else if (id == ResourceIds.key5) {
            tapKey(12);  // KEYCODE_5
        } else if (id == ResourceIds.key6) {
            tapKey(13);  // KEYCODE_6
        } else if (id == ResourceIds.key7) {
            tapKey(14);  // KEYCODE_7
        } else if (id == ResourceIds.key8) {
            tapKey(15);  // KEYCODE_8
        } else if (id == ResourceIds.key9) {
            tapKey(16);  // KEYCODE_9
        } else if (id == ResourceIds.key0) {
            tapKey(7);   // KEYCODE_0
        } else if (id == ResourceIds.keyMinus) {
            tapKey(69);  // KEYCODE_MINUS
        } else if (id == ResourceIds.keyEquals) {
            tapKey(70);  // KEYCODE_EQUALS
        } else if (id == ResourceIds.keyBackspace) {
            tapKey(67);  // KEYCODE_DEL
        } else if (id == ResourceIds.keyTab) {
            tapKey(61);  // KEYCODE_TAB
        } else if (id == ResourceIds.keyLeftBracket) {
            tapKey(71);  // KEYCODE_LEFT_BRACKET
        } else if (id == ResourceIds.keyRightBracket) {
            tapKey(72);  // KEYCODE_RIGHT_BRACKET
        } else if (id == ResourceIds.keyBackslash) {
            tapKey(73);  // KEYCODE_BACKSLASH
        } else if (id == ResourceIds.keyCapsLock) {
            // CapsLock is not sent as a key; it only toggles local state, which then rides along
            // as the last argument of each later event.
            toggleCapsLock();
        } else if (id == ResourceIds.keySemicolon) {
            tapKey(74);  // KEYCODE_SEMICOLON
        } else if (id == ResourceIds.keyApostrophe) {
            tapKey(75);  // KEYCODE_APOSTROPHE
        } else if (id == ResourceIds.keyEnter) {
            tapKey(66);  // KEYCODE_ENTER
        } else if (id == ResourceIds.keyShift) {
            // Shift is local too; it swaps labels and turns on the shift slot for later keys
            // instead of sending a key.
            toggleSymbolLayout();
        } else if (id == ResourceIds.keyComma) {
            tapKey(55);  // KEYCODE_COMMA
        } else if (id == ResourceIds.keyPeriod) {
            tapKey(56);  // KEYCODE_PERIOD
        } else if (id == ResourceIds.keySlash) {
            tapKey(76);  // KEYCODE_SLASH
        } else if (id == ResourceIds.keyRightShift) {
            if (getDialogManager() != null) {
                // Sent through sendShortcutKeys with zero extra arguments, so no held modifiers or
                // caps state go with it.
                getDialogManager().sendShortcutKeys(60, 0, 0, 0); // KEYCODE_SHIFT_RIGHT
            }
        } else if (id == ResourceIds.keyHotkey) {
            // The name is set before the hotkey dialog is requested, and this keyboard is then
            // dismissed.
            if (getDialogManager() != null) {
                getDialogManager().dialogName = "keyboard";
                getDialogManager().showDialog("hotkey");
            }
            dismissNow();
        } else if (id == ResourceIds.keyCtrl) {
            // When this click comes from the Ctrl TapTouchListener, pressed has already been
            // cleared, so a short tap sends Ctrl itself with an empty Ctrl slot.
            tapKey(113); // KEYCODE_CTRL_LEFT
        } else if (id == ResourceIds.keyWin) {
            // Unlike tapKey, the shift slot is forced to 0, so symbol mode does not add shift to
            // Win. A short tap arrives after metaTouch.pressed has been cleared.
            if (getDialogManager() != null) {
                getDialogManager().sendShortcutKeys(
                        ctrlTouch.pressed ? 0x71 : 0,
                        0,
                        altTouch.pressed ? 0x39 : 0,
                        metaTouch.pressed ? 0x75 : 0,
                        117, // KEYCODE_META_LEFT
                        capsLock ? 0x100000 : 0
                );
            }
        } else if (id == ResourceIds.keyAlt) {
            // A short Alt tap sends Alt on its own; holding Alt instead only fills the Alt slot of
            // other keys.
            tapKey(57);  // KEYCODE_ALT_LEFT
        } else if (id == ResourceIds.keySpace) {
            tapKey(62);  // KEYCODE_SPACE
        } else if (id == ResourceIds.keyHide || id == ResourceIds.keyClose) {
            // Hides the navigation bar again, undoing the change made in show, before dismissing.
            if (getDialogManager() != null) {
                getDialogManager().setNavigationBarHidden(true);
            }
            dismissNow();
        }
    }

    /**
     * Landscape changes are ignored. Turning to portrait replaces this dialog with the one named
     * "portrait_keyboard".
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            dismissNow();
            if (getDialogManager() != null) {
                getDialogManager().showDialog("portrait_keyboard");
                getDialogManager().dialogName = "portrait_keyboard";
            }
        }
    }

    /**
     * Both dismiss options come from the argument bundle and default to false when it is missing
     * or lacks the keys.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate @ " + this);
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            cancelable = arguments.getBoolean("Cancelable", false);
            cancelOnTouchOutside = arguments.getBoolean("CanceledOnTouchOutSide", false);
        }
    }

    /**
     * attachToRoot is false because the dialog framework attaches the returned view; keeping it in
     * rootView3 lets initContent resize it.
     */
    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer, Bundle bundle) {
        Log.i(TAG, "onCreateView @ " + this);
        rootView3 = mInflater.inflate(LayoutIds.keyboardLayout, mContainer, false);
        return rootView3;
    }

    @Override
    public void onStart() {
        // elapsedRealtime is monotonic, so the duration is unaffected by wall-clock changes.
        openTime = SystemClock.elapsedRealtime();
        super.onStart();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onStop() {
        // Milliseconds to seconds at two decimals, e.g. 12340 ms gives "12.34". String.format uses
        // the default locale, so the decimal separator follows the device setting.
        double cost = (SystemClock.elapsedRealtime() - openTime) / 1000.0;
        String costStr = String.format("%.2f", cost);
        // Reports the open duration under a fixed event name with a "success" status on every
        // stop.
        WyTraceMgr.addTrace(
                "OpenVirtualKeyboard",
                "success",
                WyTraceMgr.getVmTypeName(),
                "FromPostLaunch",
                costStr
        );
        openTime = 0;
        super.onStop();
    }

    /**
     * Drives the held keys: ACTION_DOWN presses and ACTION_UP or a non-dismiss ACTION_CANCEL
     * releases. Returning false lets the Button's own touch handling run, e.g. its pressed
     * highlight.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                StreamMenuUtil.vibrateFeedback();
                // Escape is 111 and the arrows are 19 to 22 for up, down, left and right.
                if (id == ResourceIds.keyEscape) {
                    pressKey(111);
                } else if (id == ResourceIds.keyQ) {
                    // Letters use the alphabetical keycode run that starts at A = 29, so Q, the
                    // 17th letter, is 29 + 16 = 45.
                    pressKey(45);
                } else if (id == ResourceIds.keyW) {
                    pressKey(51);
                } else if (id == ResourceIds.keyE) {
                    pressKey(33);
                } else if (id == ResourceIds.keyR) {
                    pressKey(46);
                } else if (id == ResourceIds.keyT) {
                    pressKey(48);
                } else if (id == ResourceIds.keyY) {
                    pressKey(53);
                } else if (id == ResourceIds.keyU) {
                    pressKey(49);
                } else if (id == ResourceIds.keyI) {
                    pressKey(37);
                } else if (id == ResourceIds.keyO) {
                    pressKey(43);
                } else if (id == ResourceIds.keyP) {
                    pressKey(44);
                } else if (id == ResourceIds.keyA) {
                    pressKey(29);
                } else if (id == ResourceIds.keyS) {
                    pressKey(47);
                } else if (id == ResourceIds.keyD) {
                    pressKey(32);
                } else if (id == ResourceIds.keyF) {
                    pressKey(34);
                } else if (id == ResourceIds.keyG) {
                    pressKey(35);
                } else if (id == ResourceIds.keyH) {
                    pressKey(36);
                } else if (id == ResourceIds.keyJ) {
                    pressKey(38);
                } else if (id == ResourceIds.keyK) {
                    pressKey(39);
                } else if (id == ResourceIds.keyL) {
                    pressKey(40);
                } else if (id == ResourceIds.keyZ) {
                    pressKey(54);
                } else if (id == ResourceIds.keyX) {
                    pressKey(52);
                } else if (id == ResourceIds.keyC) {
                    pressKey(31);
                } else if (id == ResourceIds.keyV) {
                    pressKey(50);
                } else if (id == ResourceIds.keyB) {
                    pressKey(30);
                } else if (id == ResourceIds.keyN) {
                    pressKey(42);
                } else if (id == ResourceIds.keyM) {
                    pressKey(41);
                } else if (id == ResourceIds.keyUp) {
                    pressKey(19);
                } else if (id == ResourceIds.keyDown) {
                    pressKey(20);
                } else if (id == ResourceIds.keyLeft) {
                    pressKey(21);
                } else if (id == ResourceIds.keyRight) {
                    pressKey(22);
                }
                break;
            // Without the dismissing check this case falls through into ACTION_UP, so a cancelled
            // touch, for example when a parent takes the gesture, still sends the key-up.
            case MotionEvent.ACTION_CANCEL:
                // dismissNow has already released the held keys.
                if (dismissing) {
                    break;
                }
            // Uses the same id-to-keycode table as ACTION_DOWN; the two lists must be kept in sync
            // or a key would stay held.
            case MotionEvent.ACTION_UP:
                if (id == ResourceIds.keyEscape) {
                    releaseKey(111);
                } else if (id == ResourceIds.keyQ) {
                    releaseKey(45);
                } else if (id == ResourceIds.keyW) {
                    releaseKey(51);
                } else if (id == ResourceIds.keyE) {
                    releaseKey(33);
                } else if (id == ResourceIds.keyR) {
                    releaseKey(46);
                } else if (id == ResourceIds.keyT) {
                    releaseKey(48);
                } else if (id == ResourceIds.keyY) {
                    releaseKey(53);
                } else if (id == ResourceIds.keyU) {
                    releaseKey(49);
                } else if (id == ResourceIds.keyI) {
                    releaseKey(37);
                } else if (id == ResourceIds.keyO) {
                    releaseKey(43);
                } else if (id == ResourceIds.keyP) {
                    releaseKey(44);
                } else if (id == ResourceIds.keyA) {
                    releaseKey(29);
                } else if (id == ResourceIds.keyS) {
                    releaseKey(47);
                } else if (id == ResourceIds.keyD) {
                    releaseKey(32);
                } else if (id == ResourceIds.keyF) {
                    releaseKey(34);
                } else if (id == ResourceIds.keyG) {
                    releaseKey(35);
                } else if (id == ResourceIds.keyH) {
                    releaseKey(36);
                } else if (id == ResourceIds.keyJ) {
                    releaseKey(38);
                } else if (id == ResourceIds.keyK) {
                    releaseKey(39);
                } else if (id == ResourceIds.keyL) {
                    releaseKey(40);
                } else if (id == ResourceIds.keyZ) {
                    releaseKey(54);
                } else if (id == ResourceIds.keyX) {
                    releaseKey(52);
                } else if (id == ResourceIds.keyC) {
                    releaseKey(31);
                } else if (id == ResourceIds.keyV) {
                    releaseKey(50);
                } else if (id == ResourceIds.keyB) {
                    releaseKey(30);
                } else if (id == ResourceIds.keyN) {
                    releaseKey(42);
                } else if (id == ResourceIds.keyM) {
                    releaseKey(41);
                } else if (id == ResourceIds.keyUp) {
                    releaseKey(19);
                } else if (id == ResourceIds.keyDown) {
                    releaseKey(20);
                } else if (id == ResourceIds.keyLeft) {
                    releaseKey(21);
                } else if (id == ResourceIds.keyRight) {
                    releaseKey(22);
                }
                break;
            default:
                break;
        }
        // Not consumed, so the button's default touch and click handling still runs after this.
        return false;
    }

    /**
     * Turns a button into a modifier that can be held or tapped: pressed is true only while the
     * finger is down, and a release within 500 ms also fires a click.
     */
    public static class TapTouchListener implements View.OnTouchListener {

        /**
         * Wall-clock time of the last ACTION_DOWN, used on ACTION_UP to tell a tap from a hold.
         */
        public long downTime = 0;

        public final View view;
        /**
         * Read by the dialog's send methods to fill the modifier slots while this key is held.
         */
        public boolean pressed;

        public TapTouchListener(View view) {
            this.view = view;
        }

        /**
         * Consumes every event by returning true, so the view's own click detection never runs and
         * the click for a tap has to be fired by hand.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN marks the key pressed and highlights it by calling
                    // view.setPressed, because the consumed event never reaches the view's own
                    // handling.
                    downTime = System.currentTimeMillis();
                    pressed = true;
                    view.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    pressed = false;
                    view.setPressed(false);
                    long durTime = System.currentTimeMillis() - downTime;
                    // Pressed is cleared before the click fires, so the click handler sees the
                    // modifier as released. For example, a 300 ms tap fires the click, while an
                    // 800 ms hold does not and acts only as a modifier.
                    if (durTime < 500) {
                        view.performClick();
                    }
                    break;
                // A cancelled gesture clears the state but never clicks, whatever its duration.
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    view.setPressed(false);
                    break;
            }
            // Returns true for every action, including those not handled above.
            return true;
        }

    }

}

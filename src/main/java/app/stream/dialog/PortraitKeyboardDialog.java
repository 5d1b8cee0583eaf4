/*
 * Shows a portrait on-screen keyboard dialog that turns touches on its keys into key events sent
 * through the dialog manager. Escape and letter keys go through onTouch, which sends a key down on
 * touch and a key up on release and records each held key so dismissNow can release it. Other keys
 * go through onClick, which sends a whole press with sendKey, toggles caps, shift or ctrl, or
 * switches to another dialog. Each send adds modifier codes from the held KeyHoldListener states
 * and the latched shiftOn, capsOn and ctrlOn flags, which initContent reads from shared
 * preferences and dismissNow writes back.
 */
package app.stream.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.cache.SharedPrefStore;
import app.input.ScreenSizeUtil;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ResourceIds;
import app.popup.TextPopupWindow;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.mobilecore.utils.WyTraceMgr;
import com.aliyun.wuying.sdlog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both listener interfaces so one instance serves the tap keys and the hold-capable
 * keys; initContent must run before any send method, since those read the KeyHoldListener fields
 * it creates.
 */
public class PortraitKeyboardDialog extends BaseDialog implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = "PortraitKeyboardDialog";

    /**
     * Twelve main and twelve alternate labels; toggleShift swaps which of the two string sets each
     * row shows.
     */
    public TextView mainLabel1,mainLabel2,mainLabel3,mainLabel4,mainLabel5,mainLabel6,mainLabel7,mainLabel8,mainLabel9,mainLabel10,mainLabel11,mainLabel12;
    public TextView altLabel1,altLabel2,altLabel3,altLabel4,altLabel5,altLabel6,altLabel7,altLabel8,altLabel9,altLabel10,altLabel11,altLabel12;
    public Button capsButton,shiftButton,ctrlButton;
    /**
     * Latched states: shiftOn and ctrlOn add their modifier code to every send, capsOn adds the
     * caps lock meta flag, and caps with shift together decide letter case in updateCaseFlag.
     */
    public boolean shiftOn;
    public boolean capsOn;
    public boolean ctrlOn;

    // Tracks whether the modifier keys are currently held down.
    public KeyHoldListener ctrlTouch,shiftTouch,altTouch,metaTouch;
    /**
     * Elapsed realtime taken in onStart, used by onStop to time how long the keyboard was open;
     * reset to 0 there.
     */
    public long showStartTime = 0;
    /**
     * Down time per key code, set by sendKeyDown and reused as the down time of the matching key
     * up.
     */
    public Map<Integer,Long> keyDownTimes = new HashMap<>();
    /**
     * Codes of keys sent down but not yet released, stored as strings; dismissNow releases
     * whatever remains here.
     */
    public List<String> pressedKeys = new ArrayList<>();
    /**
     * Set by dismissNow; stops sendKeyUp from removing entries during the release loop and makes a
     * later ACTION_CANCEL skip its key up.
     */
    public boolean dismissed = false;
    /**
     * Created on the first key touch and reused, dismissed before each new display and on release.
     */
    public TextPopupWindow keyPopup;
    /**
     * True when letter keys show upper case; recomputed by updateCaseFlag before every refresh.
     */
    public boolean upperCase;

    @Override
    public void initContent() {

        SharedPrefStore sharedPrefStore = SharedPrefStore.getInstance();
        // Caps and shift are read inverted because toggleShift and toggleCaps below flip each
        // once: a stored true becomes false here and true again after the toggle, which also sets
        // the button and labels to match. Ctrl is not toggled at start, so it is read as stored.
        capsOn = !sharedPrefStore.getBoolean("keyboard_is_cpas_selected", false);
        shiftOn = !sharedPrefStore.getBoolean("keyboard_is_shift_selected", false);
        ctrlOn = sharedPrefStore.getBoolean("keyboard_is_ctrl_selected", false);

        capsButton = (Button)getChildView(ResourceIds.keyCapsLock);
        shiftButton = (Button)getChildView(ResourceIds.keyShift);
        ctrlButton = (Button)getChildView(ResourceIds.keyCtrl);//control
        ctrlButton.setSelected(ctrlOn);

        View mainkeyboard = getChildView(ResourceIds.keyboardContainer);
        ViewGroup.LayoutParams params = mainkeyboard.getLayoutParams();
        // The keyboard area is 30 percent of the screen's long side, for example a long side of
        // 2400 gives 720 pixels; the same value is passed to the dialog manager below.
        params.height = pendingState = (int)((pendingHeight = ScreenSizeUtil.longSide)*0.3);
        mainkeyboard.setLayoutParams(params);

        if(getDialogManager()!=null){
            getDialogManager().updateKeyboardHeight(TAG, pendingState);
        }

        // Keys that act once per tap get click listeners.
        setChildClickListener(ResourceIds.keyExtraKeyboard, this);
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
        setChildClickListener(ResourceIds.keyDel, this);
        setChildClickListener(ResourceIds.keyTab, this);

        setChildClickListener(ResourceIds.keyCapsLock, this);
        setChildClickListener(ResourceIds.keyEnter, this);
        setChildClickListener(ResourceIds.keyShift, this);
        setChildClickListener(ResourceIds.keyComma, this);
        setChildClickListener(ResourceIds.keyPeriod, this);
        setChildClickListener(ResourceIds.keyHotkey, this);
        setChildClickListener(ResourceIds.keyCtrl, this);

        setChildClickListener(ResourceIds.keyMeta, this);
        setChildClickListener(ResourceIds.keyAlt, this);
        setChildClickListener(ResourceIds.keySpace, this);
        setChildClickListener(ResourceIds.keyHide, this);
        setChildClickListener(ResourceIds.keyHideSecondary, this);
        setChildClickListener(ResourceIds.keyNumberKeyboard, this);

        // Escape and letter keys get touch listeners instead, so down and up are sent separately
        // and a key can be held.
        setChildTouchListener(ResourceIds.keyEscape,this);
        setChildTouchListener(ResourceIds.keyQ,this);
        setChildTouchListener(ResourceIds.keyW,this);
        setChildTouchListener(ResourceIds.keyE,this);
        setChildTouchListener(ResourceIds.keyR,this);
        setChildTouchListener(ResourceIds.keyT,this);
        setChildTouchListener(ResourceIds.keyY,this);
        setChildTouchListener(ResourceIds.keyU,this);
        setChildTouchListener(ResourceIds.keyI,this);
        setChildTouchListener(ResourceIds.keyO,this);
        setChildTouchListener(ResourceIds.keyP,this);
        setChildTouchListener(ResourceIds.keyA,this);
        setChildTouchListener(ResourceIds.keyS,this);
        setChildTouchListener(ResourceIds.keyD,this);
        setChildTouchListener(ResourceIds.keyF,this);
        setChildTouchListener(ResourceIds.keyG,this);
        setChildTouchListener(ResourceIds.keyH,this);
        setChildTouchListener(ResourceIds.keyJ,this);
        setChildTouchListener(ResourceIds.keyK,this);
        setChildTouchListener(ResourceIds.keyL,this);
        setChildTouchListener(ResourceIds.keyZ,this);
        setChildTouchListener(ResourceIds.keyX,this);
        setChildTouchListener(ResourceIds.keyC,this);
        setChildTouchListener(ResourceIds.keyV,this);
        setChildTouchListener(ResourceIds.keyB,this);
        setChildTouchListener(ResourceIds.keyN,this);
        setChildTouchListener(ResourceIds.keyM,this);

        // The labels must be looked up before the toggles below, which write text into them.
        mainLabel1 = (TextView)getChildView(ResourceIds.labelMain1);
        mainLabel2 = (TextView)getChildView(ResourceIds.labelMain2);
        mainLabel3 = (TextView)getChildView(ResourceIds.labelMain3);
        mainLabel4 = (TextView)getChildView(ResourceIds.labelMain4);
        mainLabel5 = (TextView)getChildView(ResourceIds.labelMain5);
        mainLabel6 = (TextView)getChildView(ResourceIds.labelMain6);
        mainLabel7 = (TextView)getChildView(ResourceIds.labelMain7);
        mainLabel8 = (TextView)getChildView(ResourceIds.labelMain8);
        mainLabel9 = (TextView)getChildView(ResourceIds.labelMain9);
        mainLabel10 = (TextView)getChildView(ResourceIds.labelMain10);
        mainLabel11 = (TextView)getChildView(ResourceIds.labelMain11);
        mainLabel12 = (TextView)getChildView(ResourceIds.labelMain12);
        altLabel1 = (TextView)getChildView(ResourceIds.labelAlt1);
        altLabel2 = (TextView)getChildView(ResourceIds.labelAlt2);
        altLabel3 = (TextView)getChildView(ResourceIds.labelAlt3);
        altLabel4 = (TextView)getChildView(ResourceIds.labelAlt4);
        altLabel5 = (TextView)getChildView(ResourceIds.labelAlt5);
        altLabel6 = (TextView)getChildView(ResourceIds.labelAlt6);
        altLabel7 = (TextView)getChildView(ResourceIds.labelAlt7);
        altLabel8 = (TextView)getChildView(ResourceIds.labelAlt8);
        altLabel9 = (TextView)getChildView(ResourceIds.labelAlt9);
        altLabel10 = (TextView)getChildView(ResourceIds.labelAlt10);
        altLabel11 = (TextView)getChildView(ResourceIds.labelAlt11);
        altLabel12 = (TextView)getChildView(ResourceIds.labelAlt12);

        //initial
        toggleShift();
        // Runs after the shift toggle; both end by refreshing the letter case, so the final case
        // reflects both restored flags.
        toggleCaps();
        //modifier touch listeners
        ctrlTouch = new KeyHoldListener(ctrlButton);
        // Setting this touch listener makes KeyHoldListener take every touch on the modifier, so
        // the click listener set above runs only through its performClick on a short press.
        ctrlButton.setOnTouchListener(ctrlTouch);
        shiftTouch = new KeyHoldListener(shiftButton);
        shiftButton.setOnTouchListener(shiftTouch);
        // Alt and meta get hold tracking the same way; their click actions also come only through
        // performClick.
        Button altButton = (Button)getChildView(ResourceIds.keyAlt);
        altButton.setOnTouchListener(altTouch = new KeyHoldListener(altButton));
        View metaKey = getChildView(ResourceIds.keyMeta);
        metaKey.setOnTouchListener(metaTouch = new KeyHoldListener(metaKey));
    }



    /**
     * Tracks whether a modifier key is held and turns a short tap into a click. pressed is true
     * from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and the send methods read it to add the
     * held modifier. A release within 500 ms calls performClick: down at 1000 and up at 1300 gives
     * 300 and clicks, while a 600 ms hold only acts as a held modifier. pressed is cleared before
     * performClick, so the click handler sees the key as not held.
     */
    public static class KeyHoldListener implements View.OnTouchListener{
        public boolean pressed;
        public final View view;
        public long downTime=0;
        public KeyHoldListener(View view){
            this.view = view;
        }
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            final int action = ev.getAction();
            switch(action){
                case MotionEvent.ACTION_DOWN:{
                    downTime = System.currentTimeMillis();
                    pressed = true;
                    view.setPressed(true);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:{
                    pressed = false;
                    view.setPressed(false);
                    break;
                }
                case MotionEvent.ACTION_UP:{
                    pressed = false;
                    view.setPressed(false);
                    // A short press counts as a click.
                    if (System.currentTimeMillis() - downTime < 500) {
                        view.performClick();
                    }
                    break;
                }
            }
            // Consuming every event keeps the view's own click handling from running, so clicks
            // come only from performClick above.
            return true;
        }

    }

    /**
     * Shows the dialog through the manager's fragment manager and un-hides the navigation bar;
     * returns null without showing when there is no fragment manager, otherwise this dialog.
     */
    public PortraitKeyboardDialog showDialog(DialogManager dialogManger) {
        if (dialogManger.getFragmentManager() == null) {
            return null;
        }
        super.show(dialogManger.getFragmentManager(), "KeyboardDialog");

        if (getDialogManager() != null) {
            getDialogManager().setNavigationBarHidden(false);
        }

        Log.i(TAG, "show " + this);
        return this;
    }

    /**
     * Sets the twelve main labels in order; usable only after initContent has looked them up.
     */
    public final void setMainLabels(String label1, String label2, String label3, String label4, String label5,
            String label6, String label7, String label8, String label9, String label10, String label11,
            String label12) {
        mainLabel1.setText(label1);
        mainLabel2.setText(label2);
        mainLabel3.setText(label3);
        mainLabel4.setText(label4);
        mainLabel5.setText(label5);
        mainLabel6.setText(label6);
        mainLabel7.setText(label7);
        mainLabel8.setText(label8);
        mainLabel9.setText(label9);
        mainLabel10.setText(label10);
        mainLabel11.setText(label11);
        mainLabel12.setText(label12);
    }

    /**
     * Sends a key down event together with the current modifier state.
     * @param keyCode key code.
     */
    public final void sendKeyDown(int keyCode){
        // Records the key as held, with its down time, before sending, so sendKeyUp and dismissNow
        // can release it using the same down time. Each modifier slot gets its code or 0: 113 when
        // ctrl is held or latched, 59 when shift is held or latched, 57 and 117 only while alt or
        // meta is held. Caps adds the caps lock meta flag.
        if(getDialogManager()!=null){
            pressedKeys.add(String.valueOf(keyCode));
            long eventTime = System.currentTimeMillis();
            keyDownTimes.put(keyCode, eventTime);
            getDialogManager().sendKeyDownEvents(eventTime, ctrlTouch.pressed||ctrlOn?113:0,
              shiftTouch.pressed||shiftOn?59:0, altTouch.pressed?57:0,
              metaTouch.pressed?117:0, keyCode, capsOn ? KeyEvent.META_CAPS_LOCK_ON :0);
        }

    }

    /**
     * Sets the twelve alternate labels in order, mirroring setMainLabels.
     */
    public final void setAltLabels(String label1, String label2, String label3, String label4, String label5,
            String label6, String label7, String label8, String label9, String label10, String label11,
            String label12) {
        altLabel1.setText(label1);
        altLabel2.setText(label2);
        altLabel3.setText(label3);
        altLabel4.setText(label4);
        altLabel5.setText(label5);
        altLabel6.setText(label6);
        altLabel7.setText(label7);
        altLabel8.setText(label8);
        altLabel9.setText(label9);
        altLabel10.setText(label10);
        altLabel11.setText(label11);
        altLabel12.setText(label12);
    }

    /**
     * Sends a complete key press together with the current modifier state.
     * @param keyCode key code.
     */
    public final void sendKey(int keyCode){

        // Sends the whole press in one call with the same modifier slots as sendKeyDown but
        // records nothing, so there is nothing left to release later.
        if(getDialogManager() != null) {
            getDialogManager()
              .sendShortcutKeys(ctrlTouch.pressed||ctrlOn?113:0, shiftTouch.pressed||shiftOn?59:0, altTouch.pressed?57:0,metaTouch.pressed?117:0, keyCode, capsOn ? KeyEvent.META_CAPS_LOCK_ON :0);
        }
    }

    public final void sendKeyUp(int keyCode){
        if(getDialogManager()!=null){
            if(!dismissed){ // While dismissing, the pressed-key list is being iterated; leave it intact.
                if(pressedKeys.contains(String.valueOf(keyCode))){
                    pressedKeys.remove(String.valueOf(keyCode));
                }
            }
            // The down time comes from keyDownTimes, so this expects an earlier sendKeyDown for
            // the same code. Modifiers are read again at release time, so they can differ from
            // those sent with the key down.
            getDialogManager().sendKeyUpEvents(keyDownTimes.get(keyCode).longValue(), ctrlTouch.pressed||ctrlOn?113:0,
              shiftTouch.pressed||shiftOn?59:0, altTouch.pressed?57:0,
              metaTouch.pressed?117:0, keyCode, capsOn ? KeyEvent.META_CAPS_LOCK_ON :0);
        }
    }

    /**
     * Obtain the string from the resource and return the value.
     * @param resId string resource id.
     * @return corresponding string resource, or an empty string when there is no activity.
     */
    public final String getStringOrEmpty(int resId) {
        // Before the dialog is attached to an activity this yields blank text, so the label
        // setters then show empty labels.
        Context context = getActivity();
        String result = "";

        if (context != null) {
            result = context.getString(resId);
        }
        return result;
    }

    /**
     * Set the case of the letters based on the current case state.
     * @param keyResId key id.
     */
    public final void applyLetterCase(int keyResId) {
        // Only the label case changes; the code that onTouch sends is fixed per key, and caps and
        // shift reach the receiver as modifiers. Missing keys and empty labels are skipped.
        Button key = (Button) getChildView(keyResId);

        if (key == null) {
            return;
        }

        String keyText = key.getText().toString();

        if (TextUtils.isEmpty(keyText)) {
            return;
        }

        key.setText(upperCase ? keyText.toUpperCase() : keyText.toLowerCase());
    }

    /**
     * Update the current case state.
     */
    public final void updateCaseFlag() {
        // Upper case only when exactly one of caps and shift is on: caps on with shift on gives
        // lower case, as does both off.
        upperCase = false;
        if (capsOn && !shiftOn) {
            upperCase = true;
        } else if (!capsOn && shiftOn) {
            upperCase = true;
        }
    }

    /**
     * Flips capsOn and the button's selected state together, then re-cases the letter labels.
     */
    public final void toggleCaps(){

        if (capsOn) {
            capsButton.setSelected(false);
            capsOn = false;
        } else {
            capsButton.setSelected(true);
            capsOn = true;
        }
        updateCaseFlag();
        refreshLetterKeys();
    }

    // Applies the current case to every letter key.
    public final void refreshLetterKeys() {
        // Escape is not in this list, so its label keeps its case.
        applyLetterCase(ResourceIds.keyQ);
        applyLetterCase(ResourceIds.keyW);
        applyLetterCase(ResourceIds.keyE);
        applyLetterCase(ResourceIds.keyR);
        applyLetterCase(ResourceIds.keyT);
        applyLetterCase(ResourceIds.keyY);
        applyLetterCase(ResourceIds.keyU);
        applyLetterCase(ResourceIds.keyI);
        applyLetterCase(ResourceIds.keyO);
        applyLetterCase(ResourceIds.keyP);
        applyLetterCase(ResourceIds.keyA);
        applyLetterCase(ResourceIds.keyS);
        applyLetterCase(ResourceIds.keyD);
        applyLetterCase(ResourceIds.keyF);
        applyLetterCase(ResourceIds.keyG);
        applyLetterCase(ResourceIds.keyH);
        applyLetterCase(ResourceIds.keyJ);
        applyLetterCase(ResourceIds.keyK);
        applyLetterCase(ResourceIds.keyL);
        applyLetterCase(ResourceIds.keyZ);
        applyLetterCase(ResourceIds.keyX);
        applyLetterCase(ResourceIds.keyC);
        applyLetterCase(ResourceIds.keyV);
        applyLetterCase(ResourceIds.keyB);
        applyLetterCase(ResourceIds.keyN);
        applyLetterCase(ResourceIds.keyM);
    }

    /**
     * Flips shift and swaps the two label sets: turning shift on puts set two in the main labels
     * and set one in the alternates, turning it off does the reverse; letter case is then
     * refreshed.
     */
    public final void toggleShift() {

        if (shiftOn) {
            setAltLabels(getStringOrEmpty(ResStrings.setOneLabel1),getStringOrEmpty(ResStrings.setOneLabel2),
                    getStringOrEmpty(ResStrings.setOneLabel3),getStringOrEmpty(ResStrings.setOneLabel4),
                    getStringOrEmpty(ResStrings.setOneLabel5),getStringOrEmpty(ResStrings.setOneLabel6),
                    getStringOrEmpty(ResStrings.setOneLabel7),getStringOrEmpty(ResStrings.setOneLabel8),
                    getStringOrEmpty(ResStrings.setOneLabel9),getStringOrEmpty(ResStrings.setOneLabel10),
                    getStringOrEmpty(ResStrings.setOneLabel11),getStringOrEmpty(ResStrings.setOneLabel12));
            setMainLabels(getStringOrEmpty(ResStrings.setTwoLabel1),getStringOrEmpty(ResStrings.setTwoLabel2),
                    getStringOrEmpty(ResStrings.setTwoLabel3),getStringOrEmpty(ResStrings.setTwoLabel4),
                    getStringOrEmpty(ResStrings.setTwoLabel5),getStringOrEmpty(ResStrings.setTwoLabel6),
                    getStringOrEmpty(ResStrings.setTwoLabel7),getStringOrEmpty(ResStrings.setTwoLabel8),
                    getStringOrEmpty(ResStrings.setTwoLabel9),getStringOrEmpty(ResStrings.setTwoLabel10),
                    getStringOrEmpty(ResStrings.setTwoLabel11),getStringOrEmpty(ResStrings.setTwoLabel12));
            shiftButton.setSelected(false);
            shiftOn = false;
        } else {
            setAltLabels(getStringOrEmpty(ResStrings.setTwoLabel1),getStringOrEmpty(ResStrings.setTwoLabel2),
                    getStringOrEmpty(ResStrings.setTwoLabel3),getStringOrEmpty(ResStrings.setTwoLabel4),
                    getStringOrEmpty(ResStrings.setTwoLabel5),getStringOrEmpty(ResStrings.setTwoLabel6),
                    getStringOrEmpty(ResStrings.setTwoLabel7),getStringOrEmpty(ResStrings.setTwoLabel8),
                    getStringOrEmpty(ResStrings.setTwoLabel9),getStringOrEmpty(ResStrings.setTwoLabel10),
                    getStringOrEmpty(ResStrings.setTwoLabel11),getStringOrEmpty(ResStrings.setTwoLabel12));
            setMainLabels(getStringOrEmpty(ResStrings.setOneLabel1),getStringOrEmpty(ResStrings.setOneLabel2),
                    getStringOrEmpty(ResStrings.setOneLabel3),getStringOrEmpty(ResStrings.setOneLabel4),
                    getStringOrEmpty(ResStrings.setOneLabel5),getStringOrEmpty(ResStrings.setOneLabel6),
                    getStringOrEmpty(ResStrings.setOneLabel7),getStringOrEmpty(ResStrings.setOneLabel8),
                    getStringOrEmpty(ResStrings.setOneLabel9),getStringOrEmpty(ResStrings.setOneLabel10),
                    getStringOrEmpty(ResStrings.setOneLabel11),getStringOrEmpty(ResStrings.setOneLabel12));
            shiftButton.setSelected(true);
            shiftOn = true;
        }
        updateCaseFlag();
        refreshLetterKeys();
    }
    /**
     * Releases held keys, saves the latched flags and layout, tells the manager the dialog is
     * released and closes it. dismissed is set first so the sendKeyUp calls in the loop do not
     * remove entries from the list being iterated.
     */
    @Override
    public void dismissNow() {
        //If the key is not released before dismiss, send key up first.
        dismissed = true;
        if(!pressedKeys.isEmpty()){
            for(String key:pressedKeys){
                sendKeyUp(Integer.parseInt(key));
                Log.i(TAG,"Unreleased key: "+key);
            }
        }
        // The modifier listeners are cleared only after the release loop, because sendKeyUp reads
        // their pressed flags; no send method may run after this.
        ctrlTouch = null;
        metaTouch = null;
        shiftTouch = null;
        altTouch = null;
        if (keyPopup != null) {
            keyPopup = null;
        }
        Log.i(TAG, "dismissNow " + this);
        SharedPrefStore sharedPrefStore = SharedPrefStore.getInstance();
        // The raw flags are stored; initContent inverts caps and shift on read and toggles them
        // back, so each returns to its saved value.
        sharedPrefStore.putBoolean2("keyboard_is_cpas_selected", capsOn);
        sharedPrefStore.putBoolean2("keyboard_is_shift_selected", shiftOn);
        sharedPrefStore.putBoolean2("keyboard_is_ctrl_selected", ctrlOn);

        // The movable layout's current arrangement is saved only when that layout exists.
        if (movableLayout != null) {
            String layout = movableLayout.getCurrentLayout();
            SharedPrefStore.getInstance().putString2("keyboard_movable_fl_layouts", layout);
        }

        if (getDialogManager() != null) {
            getDialogManager().releaseDialog("portrait_keyboard");
        }
        dismissInternal(false);
    }

    @Override
    public void onClick(View view) {
        // Every click vibrates first, even for keys that end up doing nothing.
        StreamMenuUtil.vibrateFeedback();
        int id = view.getId();
        // Switching to another keyboard dismisses this one first, which releases held keys, then
        // names this dialog as the one being left before showing the new one.
        if(id == ResourceIds.keyExtraKeyboard){ // extra keyboard
            dismissNow();
            if (getDialogManager() != null) {
                getDialogManager().dialogName = "portrait_keyboard";
                getDialogManager().showDialog("extra_keyboard");
            }
        }else if(id == ResourceIds.key1){//1
            // Digit keys send codes 8 to 16 for 1 to 9 and 7 for 0, as the labels beside them
            // note.
            sendKey(8);
        }else if (id == ResourceIds.key2){//2
            sendKey(9);
        }else if (id == ResourceIds.key3){//3
            sendKey(10);
        }else if (id == ResourceIds.key4){//4
            sendKey(11);
        }else if(id == ResourceIds.key5){//5
            sendKey(12);
        }else if (id == ResourceIds.key6){//6
            sendKey(13);
        }else if (id == ResourceIds.key7){//7
            sendKey(14);
        }else if (id == ResourceIds.key8){//8
            sendKey(15);
        }else if (id == ResourceIds.key9){//9
            sendKey(16);
        }else if (id == ResourceIds.key0){//0
            sendKey(7);
        }else if (id == ResourceIds.keyDel){//del
            sendKey(KeyEvent.KEYCODE_DEL);
        }else if (id == ResourceIds.keyTab){//tab
            sendKey(KeyEvent.KEYCODE_TAB);
        }else if (id == ResourceIds.keyCapsLock){//caps LOCK
            toggleCaps();
        }else if (id == ResourceIds.keyEnter){//ENTER
            sendKey(KeyEvent.KEYCODE_ENTER);
        }else if (id == ResourceIds.keyShift){//shift
            toggleShift();
        }else if (id == ResourceIds.keyComma){//,
            sendKey(KeyEvent.KEYCODE_COMMA);
        }else if (id == ResourceIds.keyPeriod){//.
            sendKey(KeyEvent.KEYCODE_PERIOD);
        }else if (id == ResourceIds.keyHotkey){//hotkey dialog
            dismissNow();
            if (getDialogManager() != null) {
                getDialogManager().dialogName = "portrait_keyboard";
                getDialogManager().showDialog("hotkey");
            }
        }else if (id == ResourceIds.keyCtrl){//control
            // A short tap on ctrl latches it on or off; a longer hold counts only while pressed,
            // through ctrlTouch.
            ctrlOn  = !ctrlOn;
            ctrlButton.setSelected(ctrlOn);
        }else if (id == ResourceIds.keyMeta){//Meta left
            if(getDialogManager()!=null) {
                // The shift slot is always 0 here and ctrl ignores the latch. This runs from
                // performClick after the meta listener has cleared pressed, so the meta slot is 0
                // and 117 goes only as the key itself.
                getDialogManager().sendShortcutKeys(ctrlTouch.pressed ? 113 : 0, 0, altTouch.pressed ? 57 : 0, metaTouch.pressed ? 117: 0, 117, capsOn ? KeyEvent.META_CAPS_LOCK_ON : 0);
            }
        }else if (id == ResourceIds.keyAlt){//Alt left
            // Reached from the alt listener's performClick after altTouch.pressed is cleared, so
            // the alt slot is 0 and 57 goes only as the key.
            sendKey(57);
        }else if (id == ResourceIds.keySpace){//space
            sendKey(62);
        }else if (id == ResourceIds.keyHide || id == ResourceIds.keyHideSecondary){//hide keyboard
            // Hiding dismisses the keyboard and hides the navigation bar again, reversing what
            // showDialog did.
            dismissNow();
            if (getDialogManager() != null) {
                getDialogManager().setNavigationBarHidden(true);
            }

        }else if (id == ResourceIds.keyNumberKeyboard){//number keyboard
            dismissNow();
            if (getDialogManager() != null) {
                getDialogManager().dialogName = "portrait_keyboard";
                getDialogManager().showDialog("number_keyboard");
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        Log.i(TAG,"onConfigurationChanged "+ this);
        // Leaving portrait dismisses this dialog and shows the dialog named keyboard in its place.
        if(newConfig.orientation!=Configuration.ORIENTATION_PORTRAIT){
            dismissNow();
            if (getDialogManager() != null) {
                getDialogManager().dialogName = "portrait_keyboard";
                getDialogManager().showDialog("keyboard");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate @ " + this);
        super.onCreate(savedInstanceState);
        // Both flags default to false when the arguments omit them, and stay at their base values
        // when there are no arguments.
        Bundle bundle = getArguments();
        if (null != bundle) {
            cancelable = bundle.getBoolean("Cancelable", false);
            cancelOnTouchOutside = bundle.getBoolean("CanceledOnTouchOutSide", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView @ " + this);
        return inflater.inflate(LayoutIds.dialogPortraitKeyboard, container, false);
    }


    @Override
    public void onStart() {
        showStartTime = SystemClock.elapsedRealtime();
        super.onStart();
    }


    @SuppressLint("DefaultLocale")
    @Override
    public void onStop() {
        // Open time in seconds to two places, for example 1234 ms gives 1.234, formatted as 1.23
        // and reported as a trace event.
        long openCostTime = SystemClock.elapsedRealtime() - showStartTime;
        double openCostTimeD = openCostTime / 1000.0;
        String openCostTimeStr = String.format("%.2f", openCostTimeD);
        WyTraceMgr.addTrace("OpenVirtualKeyboard", "success", WyTraceMgr.getVmTypeName(), "FromPostLaunch", openCostTimeStr);
        showStartTime = 0;
        super.onStop();
    }


    /**
     * Handles Escape and letter keys: ACTION_DOWN shows a preview popup above the key and sends a
     * key down, while ACTION_UP, or a cancel before dismissal, hides the popup and sends the key
     * up. Other actions such as ACTION_MOVE do nothing.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public synchronized boolean onTouch(View view, MotionEvent event) {
        boolean consumed = false;
        int id = view.getId();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                StreamMenuUtil.vibrateFeedback();
                // Create and display popup window.
                if (keyPopup == null) {
                    // The popup is 1.3 times the key's size, fixed by the first key touched since
                    // it is created only once.
                    keyPopup = new TextPopupWindow(dialog.getContext(), getDialogManager(),
                            (int) (view.getWidth() * 1.3),
                            (int) (view.getHeight() * 1.3));
                } else {
                    keyPopup.dismiss();
                }
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                Log.i(TAG, "getLocationOnScreen: " + location[0] + "    " + location[1] + "    " + (int) (view.getWidth() * 1.3));
                // Centred over the key and placed its own height above the key's top: for a key
                // 100 wide and 150 high at (200, 1000) the popup is 130 by 195, at x 200 + 50 - 65
                // = 185 and y 1000 - 195 = 805.
                keyPopup.showAtPosition(view, 0, location[0] + view.getWidth() / 2 - ((int) (view.getWidth() * 1.3)) / 2, location[1] - (int) (view.getHeight() * 1.3));
                Button key = (Button) view;
                // The preview shows the key's current label, so it follows the case set by
                // refreshLetterKeys.
                keyPopup.textView.setText(key.getText().toString());
                // Each key maps to a fixed code, and the matching ACTION_UP branch below must use
                // the same code, since sendKeyUp looks up the down time by code.
                if (id == ResourceIds.keyEscape) {//Esc
                    sendKeyDown(111);
                } else if (id == ResourceIds.keyQ) {//Q
                    sendKeyDown(45);
                } else if (id == ResourceIds.keyW) {//W
                    sendKeyDown(51);
                } else if (id == ResourceIds.keyE) {//E
                    sendKeyDown(33);
                } else if (id == ResourceIds.keyR) {//R
                    sendKeyDown(46);
                } else if (id == ResourceIds.keyT) {//T
                    sendKeyDown(48);
                } else if (id == ResourceIds.keyY) {//Y
                    sendKeyDown(53);
                } else if (id == ResourceIds.keyU) {//U
                    sendKeyDown(49);
                } else if (id == ResourceIds.keyI) {//I
                    sendKeyDown(37);
                } else if (id == ResourceIds.keyO) {//O
                    sendKeyDown(43);
                } else if (id == ResourceIds.keyP) {//P
                    sendKeyDown(44);
                } else if (id == ResourceIds.keyA) {//A
                    sendKeyDown(29);
                } else if (id == ResourceIds.keyS) {//S
                    sendKeyDown(47);
                } else if (id == ResourceIds.keyD) {//D
                    sendKeyDown(32);
                } else if (id == ResourceIds.keyF) {//F
                    sendKeyDown(34);
                } else if (id == ResourceIds.keyG) {//G
                    sendKeyDown(35);
                } else if (id == ResourceIds.keyH) {//H
                    sendKeyDown(36);
                } else if (id == ResourceIds.keyJ) {//J
                    sendKeyDown(38);
                } else if (id == ResourceIds.keyK) {//K
                    sendKeyDown(39);
                } else if (id == ResourceIds.keyL) {//L
                    sendKeyDown(40);
                } else if (id == ResourceIds.keyZ) {//Z
                    sendKeyDown(54);
                } else if (id == ResourceIds.keyX) {//X
                    sendKeyDown(52);
                } else if (id == ResourceIds.keyC) {//C
                    sendKeyDown(31);
                } else if (id == ResourceIds.keyV) {//V
                    sendKeyDown(50);
                } else if (id == ResourceIds.keyB) {//B
                    sendKeyDown(30);
                } else if (id == ResourceIds.keyN) {//N
                    sendKeyDown(42);
                } else if (id == ResourceIds.keyM) {//M
                    sendKeyDown(41);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // dismissNow has already released the held keys.
                if (dismissed) {
                    break;
                }
            // A cancel while the dialog is still open falls through to here, so an interrupted
            // touch still releases its key.
            case MotionEvent.ACTION_UP:
                if (keyPopup != null) {
                    keyPopup.dismiss();
                }

                if (id == ResourceIds.keyEscape) {//Esc
                    sendKeyUp(111);
                } else if (id == ResourceIds.keyQ) {//Q
                    sendKeyUp(45);
                } else if (id == ResourceIds.keyW) {//W
                    sendKeyUp(51);
                } else if (id == ResourceIds.keyE) {//E
                    sendKeyUp(33);
                } else if (id == ResourceIds.keyR) {//R
                    sendKeyUp(46);
                } else if (id == ResourceIds.keyT) {//T
                    sendKeyUp(48);
                } else if (id == ResourceIds.keyY) {//Y
                    sendKeyUp(53);
                } else if (id == ResourceIds.keyU) {//U
                    sendKeyUp(49);
                } else if (id == ResourceIds.keyI) {//I
                    sendKeyUp(37);
                } else if (id == ResourceIds.keyO) {//O
                    sendKeyUp(43);
                } else if (id == ResourceIds.keyP) {//P
                    sendKeyUp(44);
                } else if (id == ResourceIds.keyA) {//A
                    sendKeyUp(29);
                } else if (id == ResourceIds.keyS) {//S
                    sendKeyUp(47);
                } else if (id == ResourceIds.keyD) {//D
                    sendKeyUp(32);
                } else if (id == ResourceIds.keyF) {//F
                    sendKeyUp(34);
                } else if (id == ResourceIds.keyG) {//G
                    sendKeyUp(35);
                } else if (id == ResourceIds.keyH) {//H
                    sendKeyUp(36);
                } else if (id == ResourceIds.keyJ) {//J
                    sendKeyUp(38);
                } else if (id == ResourceIds.keyK) {//K
                    sendKeyUp(39);
                } else if (id == ResourceIds.keyL) {//L
                    sendKeyUp(40);
                } else if (id == ResourceIds.keyZ) {//Z
                    sendKeyUp(54);
                } else if (id == ResourceIds.keyX) {//X
                    sendKeyUp(52);
                } else if (id == ResourceIds.keyC) {//C
                    sendKeyUp(31);
                } else if (id == ResourceIds.keyV) {//V
                    sendKeyUp(50);
                } else if (id == ResourceIds.keyB) {//B
                    sendKeyUp(30);
                } else if (id == ResourceIds.keyN) {//N
                    sendKeyUp(42);
                } else if (id == ResourceIds.keyM) {//M
                    sendKeyUp(41);
                }
                break;
        }
        // Always false, so each event also reaches the view's own touch handling.
        return consumed;

    }

}

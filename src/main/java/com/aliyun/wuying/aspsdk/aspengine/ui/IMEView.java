package com.aliyun.wuying.aspsdk.aspengine.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import app.engine.util.AspEngineUtils;
import app.engine.util.Logger;

import com.aliyun.wuying.aspsdk.aspengine.IASPEngine;
import com.aliyun.wuying.aspsdk.aspengine.IIMEListener;

/**
 * Custom view for handling soft keyboard input in the ASP Engine environment.
 * Provides keyboard display/hide control, input connection management,
 * and translation adjustments to accommodate keyboard visibility.
 */
public class IMEView extends EditText implements IIMEListener {

    /**
     * The input method manager used for controlling the soft keyboard
     */
    private InputMethodManager inputMethodManager = null;

    /**
     * The ASP engine instance used for keyboard event processing
     */
    private IASPEngine engine = null;

    /**
     * Flag indicating whether the IME is focused
     */
    private boolean imeFocused = false;

    /**
     * Flag indicating whether displaying the soft keyboard is forbidden
     */
    private boolean forbidSoftKeyboard = false;

    /**
     * Additional height to add when adjusting translation for keyboard display
     */
    private int extraHeight = 0;

    /**
     * Custom listener for IME events
     */
    private IIMEListener imeListener = null;

    /**
     * Obscured bottom height measured on the first layout, used as baseline
     */
    private int baseHeight = -1;

    /**
     * Current status of the IME (0: hidden, >0: visible)
     */
    private int imeStatus = -1;

    /**
     * Y-coordinate of the text cursor
     */
    private int cursorY = -1;

    /**
     * Input connection wrapper to customize input handling
     */
    private ASPInputConnection inputConnectionWrapper = null;

    /**
     * Flag indicating whether to automatically show the keyboard when IME gets focus
     */
    private boolean proactivelyShowIme = true;

    /**
     * Key code of the CTRL key currently held down, 0 if none
     */
    private int metaState = 0;

    /**
     * Time of the last key event
     */
    private long keyEventTime;

    /**
     * Time of the last click event
     */
    private long lastClickTime;

    /**
     * Handler for delayed tasks
     */
    private Handler handler = new Handler();

    /**
     * Layout listener used to detect whether the soft keyboard is shown
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = this::onGlobalLayout;

    /**
     * Observer for input method changes
     */
    private InputMethodObserver inputMethodObserver;

    /**
     * Group controller that also receives forwarded keyboard events and IME status
     */
    private GroupController groupController = null;

    /**
     * Task that automatically releases CTRL key state after a delay
     */
    private Runnable ctrlReleaseTask = new Runnable() {
        @Override
        public void run() {
            if (metaState != 0) {
                long now = SystemClock.uptimeMillis();
                // metaState holds the CTRL key code, not meta flags, so it is passed as the key
                // code of the synthetic UP.
                KeyEvent autoUpEvent = new KeyEvent(
                        now,
                        now,
                        KeyEvent.ACTION_UP,
                        metaState,
                        0
                );

                forwardKeyToEngine(autoUpEvent);
                // Cleared after sending so a later run of the task sends nothing.
                metaState = 0;
                Log.d("IMEView", "Auto-sent CTRL UP event");
            }
        }
    };

    /**
     * Monitors changes to the system's input method settings
     */
    public class InputMethodObserver extends ContentObserver {

        private Context context;
        private String currentInputMethod;

        public InputMethodObserver(Handler handler, Context context) {
            super(handler);
            this.context = context;
            // Initialize
            loadCurrentInputMethod();
        }

        private void loadCurrentInputMethod() {
            // Get current input method ID
            String currentInputMethodId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);

            // Get the input method manager
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Get the list of enabled input methods
            List<InputMethodInfo> inputMethods = imm.getEnabledInputMethodList();

            // Find the matching input method and its display name
            String currentInputMethodName = "";
            // If no enabled input method matches the current ID, currentInputMethod keeps its
            // previous value.
            for (InputMethodInfo inputMethod : inputMethods) {
                if (inputMethod.getId().equals(currentInputMethodId)) {
                    currentInputMethodName = inputMethod.loadLabel(context.getPackageManager()).toString();
                    currentInputMethod = currentInputMethodName;
                    Log.d("IMEView", "Processing key for input method: " + currentInputMethodName);
                    break;
                }
            }
        }
        /**
         * The first name is matched case-sensitively. The second is matched against the lowercased
         * label, so it must be given in lowercase. The method returns false until a label has been
         * loaded.
         */
        public boolean matchesInputMethod(String inputMethod1, String inputMethod2){
            if (this.currentInputMethod == null) return false;
            if (this.currentInputMethod.contains(inputMethod1)){
                return true;
            }else if(this.currentInputMethod.toLowerCase().contains(inputMethod2)){
                return true;
            }else{
                return false;
            }
        }

        @Override
        public void onChange(boolean selfChange){
            super.onChange(selfChange);
            loadCurrentInputMethod();
        }
    }

    /**
     * Constructor for creating an IMEView programmatically
     *
     * @param context The context in which to create the view
     */
    public IMEView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Constructor for creating an IMEView from XML layout
     *
     * @param context The context in which to create the view
     * @param attrs   Attributes from the XML layout
     */
    public IMEView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Constructor for creating an IMEView from XML layout with default style
     *
     * @param context      The context in which to create the view
     * @param attrs        Attributes from the XML layout
     * @param defStyleAttr Default style attribute
     */
    public IMEView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Initializes the IMEView with default settings and listeners
     *
     * @param context The context in which the view is created
     */
    private void initView(Context context) {
        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view stays hidden until showSoftKeyboard makes it visible and focused.
        setVisibility(GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Keeps the keyboard from replacing the screen with a fullscreen extract editor, for
        // example in landscape.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(Color.BLACK);
        // The field is invisible to the user: transparent, with no cursor, and not clickable.
        setCursorVisible(false);
        setClickable(false);

        setEms(10);

        // Layout listener, used to detect whether the soft keyboard is shown
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.logDebug("IMEView", " onEditorAction " + actionId);
                if (event != null){
                    Logger.logDebug("IMEView", " onEditorAction  event " + event.toString());
                }
                // Any editor action, such as Done or Go, becomes an ENTER down/up pair sharing one
                // timestamp. Returning true stops the EditText's default action handling.
                keyEventTime = SystemClock.uptimeMillis();
                KeyEvent keyDownEvent = new KeyEvent(
                        keyEventTime,
                        keyEventTime,
                        KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_ENTER,
                        0);
                forwardKeyToEngine(keyDownEvent);
                KeyEvent keyUpEvent = new KeyEvent(
                        keyEventTime,
                        keyEventTime,
                        KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_ENTER,
                        0);
                forwardKeyToEngine(keyUpEvent);
                return true;
            }
        });

            // The observer watches all of Settings.Secure, descendants included, so any
            // secure-setting change reloads the label. It is unregistered in release().
            inputMethodObserver = new InputMethodObserver(new Handler(), context);
            ContentResolver resolver = context.getContentResolver();
            resolver.registerContentObserver(
                    Settings.Secure.CONTENT_URI,
                    true,  // notifyForDescendants
                    inputMethodObserver);



        // Override onKey to handle specific key events and forward others to the engine
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d("IMEView", " onKey "+ event.toString());
                boolean sent = false;
                switch (keyCode) {
                    // Volume keys return false so they keep their normal system behaviour.
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_MUTE: {
                        break;
                    }
                    case KeyEvent.KEYCODE_CTRL_LEFT:
                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                        sent = forwardKeyToEngine(event);
                        // The CTRL state is tracked only when the engine accepted the event.
                        if (sent){
                            onCtrlKeyEvent(keyCode, event);
                        }
                        break;
                    // SHIFT keys are not forwarded themselves, since forwardKeyToEngine sends a
                    // left SHIFT around each shifted key. Returning false leaves them to default
                    // handling.
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        break;
                    default: {
                        // Letters and digits are left to the Sogou input method
                        int uniChar = event.getUnicodeChar();
                        // Returning true consumes the key: it is neither forwarded here nor
                        // handled by the EditText. This happens only for letters and unshifted
                        // digits while the current input method's label contains either name.
                        if ((Character.isLetter(uniChar) || isDigitKey(event)) && inputMethodObserver.matchesInputMethod("搜狗","sogou")){
                            return true;
                        }
                        sent = forwardKeyToEngine(event);
                        break;
                    }
                }

                return sent;
            }
        });
    }

    /**
     * Checks if the key event corresponds to a digit key
     *
     * @param event The key event to check
     * @return true if it's a digit key, false otherwise
     */
    private boolean isDigitKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // With Shift held, a number key yields a symbol, so it is not treated as a digit and is
        // forwarded instead of consumed.
        if (event.isShiftPressed()){
            return false;
        }
        return keyCode == KeyEvent.KEYCODE_0 ||
                keyCode == KeyEvent.KEYCODE_1 ||
                keyCode == KeyEvent.KEYCODE_2 ||
                keyCode == KeyEvent.KEYCODE_3 ||
                keyCode == KeyEvent.KEYCODE_4 ||
                keyCode == KeyEvent.KEYCODE_5 ||
                keyCode == KeyEvent.KEYCODE_6 ||
                keyCode == KeyEvent.KEYCODE_7 ||
                keyCode == KeyEvent.KEYCODE_8 ||
                keyCode == KeyEvent.KEYCODE_9;
    }


    /**
     * Handles special key events for CTRL keys, automatically releasing them after a delay
     *
     * @param keyCode The key code of the event
     * @param event   The key event to handle
     */
    private void onCtrlKeyEvent(int keyCode, KeyEvent event) {

        // Each DOWN, auto-repeats included, restarts the 300 ms timer. If no real UP arrives,
        // ctrlReleaseTask sends one so the remote side is not left with CTRL held.
        int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN) {
            handler.removeCallbacks(ctrlReleaseTask);
            metaState = keyCode;
            // Schedule auto-release after 300ms
            handler.postDelayed(ctrlReleaseTask, 300);
            Log.d("IMEView", "CTRL DOWN detected, starting auto-release timer");
        } else if (action == KeyEvent.ACTION_UP) {
            metaState = 0;
            // Cancel pending auto-release if real UP received
            handler.removeCallbacks(ctrlReleaseTask);
            Log.d("IMEView", "CTRL UP received, canceling auto-release");
        }
    }

    /**
     * Forwards key events to the engine and the group controller if available
     *
     * @param event The key event to forward
     * @return true if the event was handled, false otherwise
     */
    private boolean forwardKeyToEngine(KeyEvent event){
        boolean sent = false;
        if(engine != null){
            // On devices where isXiaomi() is true, shifted keys are forwarded as they arrive, with
            // no extra SHIFT events.
            if (!AspEngineUtils.isXiaomi()){

                // Send an explicit left SHIFT event before the shifted key
                if (event.isShiftPressed()){
                    if (event.getAction() == KeyEvent.ACTION_DOWN){
                        keyEventTime = SystemClock.uptimeMillis();
                        KeyEvent keyDownEvent = new KeyEvent(
                                keyEventTime,
                                keyEventTime,
                                KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_SHIFT_LEFT,
                                0);
                        engine.sendKeyboardEvent(keyDownEvent);
                        if (groupController != null){
                            groupController.sendKeyboardEvent(keyDownEvent);
                        }
                    }else{
                        KeyEvent keyUpEvent = new KeyEvent(
                                keyEventTime,
                                keyEventTime,
                                KeyEvent.ACTION_UP,
                                KeyEvent.KEYCODE_SHIFT_LEFT,
                                0);
                        engine.sendKeyboardEvent(keyUpEvent);
                        if (groupController != null){
                            groupController.sendKeyboardEvent(keyUpEvent);
                        }
                    }
                    sent = engine.sendKeyboardEvent(event);
                    if (groupController != null){
                        groupController.sendKeyboardEvent(event);
                    }
                    return sent;
                }
            }
            sent = engine.sendKeyboardEvent(event);
            if (groupController != null){
                groupController.sendKeyboardEvent(event);
            }
        }
        return sent;
    }

    /**
     * Handles layout changes to detect keyboard visibility
     */
    private void onGlobalLayout() {
        // Read current keypad visibility
        Rect r = new Rect();
        // Apparent visible dimension of the current view, after removing any visible parts such as taskbar area and
        // virtual keypad area
        getWindowVisibleDisplayFrame(r);
        // The full visible dimension of the current view
        final View view = getRootView();
        int screenHeight = view.getHeight();


        // Rows at the bottom that the window cannot use, such as a navigation bar or the keyboard.
        // The first measurement becomes the baseline, and the keyboard counts as open only while
        // more is hidden than that. Example: baseline 120, then 920 while typing, gives status 1.
        int heightDiff = screenHeight - r.bottom;
        if (baseHeight < 0){
            baseHeight = heightDiff;
        }

        if (engine != null){
            int openStatus = heightDiff > baseHeight ? 1 : 0;
            // imeStatus starts at -1, so the first layout with an engine always reports a status.
            // After that, the engine and group controller are told only when the status changes.
            if(imeStatus != openStatus){
                Logger.logDebug("IMEView", "onGlobalLayoutListener imeStatus " + openStatus);
                imeStatus = openStatus;
                engine.setImeStatus(imeStatus);
                if (groupController != null){
                    groupController.setImeStatus(imeStatus);
                }
            }
        }else{
            // Without an engine the status is forced to 0, so updateTranslation never lifts the
            // view.
            imeStatus = 0;
        }
        updateTranslation();
    }

    /**
     * Updates the view's translation to adjust for keyboard visibility
     */
    private void updateTranslation(){

        String logInfo = "";
        float translationY = 0.f;
        if (imeFocused && imeStatus > 0){ // keyboard is open

            Rect r = new Rect();
            // Apparent visible dimension of the current view, after removing any visible parts such as taskbar area and
            // virtual keypad area
            getWindowVisibleDisplayFrame(r);
            // The full visible dimension of the current view
            final View view = getRootView();
            int screenHeight = view.getHeight();

            int heightDiff = screenHeight - r.bottom + extraHeight;
            // This local shadows the extraHeight field. The line above still adds the field, which
            // was set through setExtraHeight. From here on, extraHeight is a margin: the distance
            // from the view's top to the screen bottom, capped at 4% of the screen height.
            int extraHeight = Math.min((int)(screenHeight - getY()), (int)(screenHeight * 0.04));

            int pointOffset = 0;
            // Half the distance from the cursor to the screen bottom is added to the view's Y
            // position when checking for overlap.
            if(cursorY > 0){
                pointOffset = (screenHeight - cursorY) / 2;
            }

            // The view is lifted only when its top plus the cursor offset would fall below the
            // keyboard's top minus the margin. Example: screenHeight 2000, r.bottom 1200, field 0
            // gives heightDiff 800. With getY 1500 the margin is min(500, 80) = 80 and the
            // threshold is 1120. With no cursor the result is -(1500 - 1120) = -380. With cursorY
            // 1000 the offset is 500 and the result is -880.
            if ((getY() + pointOffset) > (screenHeight - heightDiff - extraHeight)){
                translationY = -(getY() + pointOffset - (screenHeight - heightDiff - extraHeight));
            }
            logInfo += "ime view translation pointY:" + getY() + ", pointOffset: "
                     + pointOffset + ", screenHeight: " + screenHeight + ", keypadHeight: "
                     + heightDiff + ", extraHeight: " + extraHeight + ", translationY: " + translationY;
        }else{
            logInfo += "OnGlobalLayout focus:" + imeFocused + ", setTranslationY: " + 0;
        }
        Logger.logInfo("IMEView", logInfo);
        // The root view is shifted, so the whole window content moves, not just this field. Every
        // path that is not focused with the keyboard open resets it to 0.
        getRootView().setTranslationY(translationY);
    }


    /**
     * Releases resources and unregisters observers
     */
    public void release() {
        // The engine listener is removed first so no new callbacks arrive while the rest is torn
        // down.
        if (engine != null) {
            engine.unregisterIMEListener(this);
        }
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        Context context = getContext();
        if (inputMethodObserver != null) {
            context.getContentResolver().unregisterContentObserver(inputMethodObserver);
        }
        getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);

        // Clean up any pending Handler callbacks to prevent memory leaks
        if (handler != null) {
            // Drops the pending CTRL auto-release along with any other queued work.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Sets the extra height to use when adjusting translation for keyboard
     *
     * @param height The extra height in pixels
     */
    public void setExtraHeight(int height) {
        this.extraHeight = height;
    }

    /**
     * Sets the Y-coordinate of the text cursor
     *
     * @param x    Placeholder for unused x-coordinate
     * @param cursorY The y-coordinate of the cursor
     */
    public void setCursorY(int x, int cursorY) {
        // x is ignored. A cursorY of 0 or less means no cursor offset is applied.
        this.cursorY = cursorY;
    }

    /**
     * Handles double-click events, triggering keyboard display when appropriate
     *
     * @param event The motion event to handle
     */
    public void handleDoubleClick(MotionEvent event) {
        if (event == null){
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 0 means no previous tap. Two UPs less than 200 ms apart count as a double click. The
            // time is updated after every UP, so a triple tap counts twice.
            if (lastClickTime == 0) {
                lastClickTime = event.getEventTime();
            } else {
                if (event.getEventTime() - lastClickTime < 200) {
                    Logger.logInfo("IMEView", "It is a double click");
                    if (imeFocused && proactivelyShowIme) {
                        showSoftKeyboard();
                    }
                }
                lastClickTime = event.getEventTime();
            }
        }
    }

    /**
     * Sets the ASP engine to use for keyboard events
     *
     * @param engine The ASP engine instance
     */
    public void setEngine(IASPEngine engine) {
        // Setting the same engine is a no-op. The old engine is unregistered before the new one is
        // stored, so only one engine calls back into this view.
        if (this.engine != engine) {
            if (this.engine != null) {
                this.engine.unregisterIMEListener(this);
            }
            this.engine = engine;
            if (inputConnectionWrapper != null){
                inputConnectionWrapper.setEngine(this.engine);
            }
            if (this.engine != null) {
                this.engine.registerIMEListener(this);
                // release() removed the layout listener; it comes back with the engine.
                getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            }
        }
    }

    /**
     * Sets a custom IME listener
     *
     * @param listener The IME listener to set
     */
    public void setImeListener(IIMEListener listener) {
        this.imeListener = listener;
    }

    /**
     * Clears the current IME listener
     */
    public void clearImeListener() {
        this.imeListener = null;
    }


    /**
     * Sets the group controller that also receives forwarded events
     *
     * @param groupController The group controller to set
     */
    public void setGroupController(GroupController groupController){
        this.groupController = groupController;
        if (inputConnectionWrapper != null){
            inputConnectionWrapper.setGroupController(this.groupController);
        }
    }

    /**
     * Sets whether to forbid displaying the soft keyboard
     *
     * @param forbidSoftKeyboard true to forbid keyboard display, false to allow
     */
    public void setForbidSoftKeyboard(boolean forbidSoftKeyboard) {
        Logger.logInfo("IMEView", "forbidSoftKeyboard: " + forbidSoftKeyboard);
        this.forbidSoftKeyboard = forbidSoftKeyboard;
    }

    /**
     * Hides the soft keyboard if it's currently displayed
     */
    public void hideSoftKeyboard() {
        Logger.logInfo("IMEView", "hideSoftKeyboard");
        if (Looper.myLooper() == Looper.getMainLooper()){
            setVisibility(GONE);
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }else{
            post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                    inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            });
        }
    }

    /**
     * Sets whether to proactively show the keyboard when IME gets focus
     *
     * @param proactivelyShowIme true to proactively show keyboard, false otherwise
     */
    public void setProactivelyShowIme(boolean proactivelyShowIme) {
        Logger.logInfo("IMEView", "shouldProactivelyShowIME: " + proactivelyShowIme);
        this.proactivelyShowIme = proactivelyShowIme;
    }

    /**
     * Checks if the soft keyboard is currently displayed
     *
     * @return true if the keyboard is displayed, false otherwise
     */
    public boolean isSoftKeyboardDisplayed() {
        Logger.logInfo("IMEView", "isSoftKeyBoardDisplay: " + imeStatus);
        return imeStatus > 0;
    }

    /**
     * Logs and dispatches key events
     *
     * @param event The key event to dispatch
     * @return true if the event was handled, false otherwise
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("IMEView", " dispatchKeyEvent "+ event.toString());
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shows the soft keyboard
     */
    public void showSoftKeyboard() {
        Logger.logInfo("IMEView", "showSoftKeyboard");
        // Only showing is blocked. hideSoftKeyboard still works while forbidden.
        if (forbidSoftKeyboard) {
            Logger.logInfo("IMEView", "forbidSoftKeyboard");
            return;
        }
        // View and IME calls must run on the main thread. From other threads the same steps are
        // posted.
        if (Looper.myLooper() == Looper.getMainLooper()){
            // The local buffer is emptied on every show.
            setText("");
            setVisibility(VISIBLE);
            requestFocus();
            inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        }else{
            post(new Runnable() {
                @Override
                public void run() {
                    setText("");
                    setVisibility(VISIBLE);
                    requestFocus();
                    inputMethodManager.showSoftInput(IMEView.this, InputMethodManager.SHOW_FORCED);
                }
            });
        }
    }

    /**
     * Creates an input connection for the view
     *
     * @param outAttrs The editor info to set
     * @return An input connection for the view
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection != null) {
            // The wrapper is created once around the first connection and reused on later calls.
            // Engine and group controller changes reach it through the setters.
            if (inputConnectionWrapper == null){
                inputConnectionWrapper = new ASPInputConnection(this, engine, connection, true);
            }
            if (groupController != null){
                inputConnectionWrapper.setGroupController(groupController);
            }
            connection = inputConnectionWrapper;
        }
        return connection;
    }

    /**
     * Callback for IME focus updates
     *
     * @param onFocus    true if IME got focus, false otherwise
     * @param isPassword true if the focused input is a password field
     */
    @Override
    public void onImeFocusUpdate(boolean onFocus, boolean isPassword) {
        // Engine callbacks may arrive off the main thread, so all work is posted to the view.
        IMEView.this.post(new Runnable() {
            @Override
            public void run() {
                // Set before showing the keyboard, since updateTranslation reads it.
                imeFocused = onFocus;
                Logger.logInfo("IMEView", "onImeFocusUpdate " + onFocus + ", is password: " + isPassword);
                if (imeListener != null){
                    imeListener.onImeFocusUpdate(onFocus, isPassword);
                }
                if (onFocus) {
                    // The input type is set before the keyboard is shown, so the input method
                    // opens for the right kind of field.
                    if (isPassword) {
                        IMEView.this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        IMEView.this.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    if (proactivelyShowIme) {
                        showSoftKeyboard();
                    }
                }else{
                    hideSoftKeyboard();
                }
            }
        });
    }

    /**
     * Callback for IME location updates
     *
     * @param x The x-coordinate of the IME field
     * @param y The y-coordinate of the IME field
     */
    @Override
    public void onImeLocationUpdate(int x, int y) {
        IMEView.this.post(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("IMEView", "onImeLocationUpdate " + x + " " + y);
                IMEView.this.setX(x);
                IMEView.this.setY(y);
                // When focused and no keyboard is detected, it is shown if proactive showing is
                // on. Otherwise the lift is recomputed for the new position.
                if (imeFocused && !isSoftKeyboardDisplayed()) {
                    if (proactivelyShowIme) {
                        showSoftKeyboard();
                    }
                }else{
                    updateTranslation();
                }
                if (imeListener != null){
                    imeListener.onImeLocationUpdate(x, y);
                }
            }
        });
    }

    /**
     * Handles key events before they're processed by the input method
     *
     * @param keyCode The key code of the event
     * @param event   The key event to handle
     * @return true if the event was handled, false otherwise
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        return super.onKeyPreIme(keyCode, event);
    }
}

/*
 * Abstract DialogFragment base for dialogs drawn over a streaming activity that pass their input
 * through to the stream behind them. onAttach takes a weak reference to the session host's
 * DialogManager, onCreateDialog keeps the Dialog with its cancel flags, and onViewCreated stores
 * the root view, finds the movable layout, sets the window flags, binds the touch, key and motion
 * listeners, sizes the layout and then calls the subclass's initContent. Touch and generic motion
 * events are shifted into window coordinates and forwarded to the host activity, and key events go
 * to the stream view when auto layout is on. Every dismiss path runs through dismissInternal,
 * which removes layout listeners and clears the stored root view and dialog.
 */
package app.stream.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.stream.AppContext;
import app.cache.SharedPrefStore;
import app.input.ScreenSizeUtil;
import app.input.SystemUiHelper;
import app.ids.ResourceIds;
import app.ids.ExtraResourceIds;

import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;
import com.aliyun.wuying.mobilecore.func.WyFunctionality;
import com.aliyun.wuying.mobilecore.layout.MovableLinearLayout;
import com.aliyun.wuying.sdlog.Log;

import com.alibaba.fastjson.JSON;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Subclasses supply only initContent; all view lookups and listener binding depend on rootView and
 * movableLayout being set first, either by onViewCreated or by bindRootView.
 */
public abstract class BaseDialog extends DialogFragment {

    private static final String TAG = "BaseDialog";

    /**
     * Null when the layout has no view with ResourceIds.movable_layout, so every method that uses
     * it checks for null and otherwise does nothing.
     */
    public MovableLinearLayout movableLayout;

    /**
     * Binds an already inflated view without applying window flags, sizing the layout or calling
     * initContent; the key listener is bound only if the dialog already exists.
     */
    public void bindRootView(View root) {
        rootView = root;
        movableLayout = (MovableLinearLayout) root.findViewById(ResourceIds.movable_layout);
        bindTouchListener();
        bindKeyListener();
        bindMotionListener();
    }

    /**
     * Only the field is overwritten, so dismissInternal removes just the listener held here at the
     * moment of dismissal.
     */
    public void addLayoutListener(MovableLinearLayout.LayoutValue layoutConfig) {
        if (movableLayout == null) {
            return;
        }

        movableLayout.mMyLocationGlobalLayoutListener = movableLayout.new MyLocationGlobalLayoutListener(layoutConfig);
        movableLayout.getViewTreeObserver().addOnGlobalLayoutListener(movableLayout.mMyLocationGlobalLayoutListener);
    }

    /**
     * Does nothing when no root view is bound or the id is not found under it.
     */
    public void setChildTouchListener(int id, View.OnTouchListener listener) {
        if (rootView == null || rootView.findViewById(id) == null) {
            return;
        }
        rootView.findViewById(id).setOnTouchListener(listener);
    }

    public void setRootTouchListener(View.OnTouchListener listener) {
        if (rootView == null) {
            return;
        }
        rootView.setOnTouchListener(listener);
    }

    public void setChildClickListener(int id, View.OnClickListener listener) {
        if (rootView == null || rootView.findViewById(id) == null) {
            return;
        }
        rootView.findViewById(id).setOnClickListener(listener);
    }

    /**
     * Listeners are removed from the observer while movableLayout is still reachable, and rootView
     * and dialog are cleared before the framework dismiss, so isDialogShowing reports false and
     * the bind helpers skip from here on. The isAdded check skips the framework call for a
     * fragment that was never shown, and any exception it throws, such as dismissing after state
     * was saved with allowingStateLoss false, is logged and swallowed.
     */
    public final void dismissInternal(boolean allowingStateLoss) {
        if (movableLayout != null) {
            ViewTreeObserver observer = movableLayout.getViewTreeObserver();
            if (observer != null) {
                if (movableLayout.mMyLayoutListener != null) {
                    observer.removeOnGlobalLayoutListener(movableLayout.mMyLayoutListener);
                }

                if (movableLayout.mMyLocationGlobalLayoutListener != null) {
                    observer.removeOnGlobalLayoutListener(movableLayout.mMyLocationGlobalLayoutListener);
                }
            }
        }

        if (rootView != null) {
            rootView.setOnTouchListener(null);
            rootView = null;
        }

        this.dialog = null;

        Log.i(TAG, "dismissDialogInternal @ " + this + " allowStateLoss " + allowingStateLoss);

        try {
            if (!super.isAdded()) {
                return;
            }
            if (allowingStateLoss) {
                super.dismissAllowingStateLoss();
            } else {
                super.dismiss();
            }
        } catch (Exception e) {
            Log.w(TAG, "dismissDialogInternal, handle exception " + e);
        }
    }

    /**
     * Both framework dismiss entry points are routed through dismissInternal so the cleanup runs
     * whichever one a caller uses.
     */
    @Override
    public void dismissAllowingStateLoss() {
        this.dismissInternal(true);
    }

    @Override
    public void dismiss() {
        this.dismissInternal(false);
    }

    /**
     * cancelable and cancelOnTouchOutside must be set before the dialog is created; changing them
     * later does not reach this Dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i(TAG, "onCreateDialog @ " + this);

        this.dialog = super.onCreateDialog(savedInstanceState);
        this.dialog.setCancelable(this.cancelable);
        this.dialog.setCanceledOnTouchOutside(this.cancelOnTouchOutside);
        return this.dialog;
    }

    /**
     * called before onCreate
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach @ " + "context = " + context + ", " + this);

        // The manager comes from the session host held by AppContext, not from the passed context;
        // for any other context hostRef keeps its previous value. A weak reference keeps the
        // dialog from holding the manager alive.
        if (context instanceof StreamViewActivity) {
            DialogManager dialogManager = ((StreamViewActivity) AppContext.getInstance().sessionHost).dialogManager;
            if (dialogManager != null) {
                hostRef = new WeakReference<>(dialogManager);
            } else {
                hostRef = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is re-sized first, then the resource locale is forced to one of two
        // languages.
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged @ " + this);

        updateLayoutSize();

        Resources resources = getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());

        // update the locale of the configuration
        Locale preferedLocale = null;
        // An explicit app setting wins; otherwise the current first locale decides, with language
        // "zh" mapping to simplified Chinese and anything else to English, so a system locale of
        // fr_FR gives English.
        if (AppContext.functionality.getLanguageType() == WyFunctionality.LanguageType.CHINESE) {
            preferedLocale = Locale.SIMPLIFIED_CHINESE;
        } else if (AppContext.functionality.getLanguageType() == WyFunctionality.LanguageType.ENGLISH) {
            preferedLocale = Locale.ENGLISH;
        } else {
            Locale curLocale = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) ?
                    resources.getConfiguration().getLocales().get(0) : resources.getConfiguration().locale;
            String curLanguageCode = curLocale.getLanguage();
            boolean isChineseLanguage = curLanguageCode.equals("zh");
            if (isChineseLanguage) {
                preferedLocale = Locale.SIMPLIFIED_CHINESE;
            } else {
                preferedLocale = Locale.ENGLISH;
            }
        }

        // Every branch above assigns a locale, so this check always passes.
        if (preferedLocale != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                android.os.LocaleList localeList = new LocaleList(preferedLocale);
                // On API 24 and above this also changes the process-wide default locale list, not
                // only this fragment's resources.
                LocaleList.setDefault(localeList);
                configuration.setLocales(localeList);
            } else {
                configuration.setLocale(preferedLocale);
            }

            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate @ " + this);

        // The style is set after super.onCreate but before onCreateDialog runs, which is when the
        // fragment applies it to the new dialog.
        super.onCreate(savedInstanceState);

        // style 1: no title
        this.setStyle(1, ExtraResourceIds.baseDialogStyle);
    }

    /**
     * These lifecycle overrides only log and delegate to the framework.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy @ " + this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView @ " + this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach @ " + this);
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart @ " + this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop @ " + this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated @ " + this);
        super.onViewCreated(view, savedInstanceState);

        // rootView and movableLayout must be stored before the calls below, since each of them
        // returns early when these are null; the dialog already exists here because onCreateDialog
        // runs before the view is created, so the window flags and key listener take effect.
        // initContent comes last so subclasses find every listener and size already in place.
        rootView = view;

        movableLayout = (MovableLinearLayout) view.findViewById(ResourceIds.movable_layout);

        this.applyWindowFlags();

        this.bindTouchListener();

        this.bindKeyListener();

        this.updateLayoutSize();

        this.bindMotionListener();

        this.initContent();
    }

    @Override
    public void showNow(FragmentManager manager, String tag) {
        Log.i(TAG, "showNow @ " + this);

        // A fragment that is already added is not shown again; failures are logged and swallowed,
        // so the caller gets no signal that showing failed.
        try {
            if (super.isAdded()) {
                return;
            }
            super.showNow(manager, tag);
        } catch (Exception e) {
            Log.w(TAG, "showNow, handle exception " + e);
        }
    }

    /**
     * Unlike the set helpers, which skip silently, this throws when no root view is bound; an id
     * missing from the tree still returns null.
     */
    public <T extends View> T getChildView(int resId) {
        if (rootView == null) {
            throw new RuntimeException("BaseDialog mClRootView is null.");
        }
        return rootView.findViewById(resId);
    }

    public final void bindMotionListener() {
        if (rootView == null) {
            return;
        }

        // Generic motion covers non-touch input such as mouse, hover and joystick events.
        rootView.setOnGenericMotionListener((v, event) -> onGenericMotion(v, event));
    }

    public abstract void initContent();


    public View rootView;
    public int pendingWidth = 0;
    public int pendingHeight = 0;
    public int pendingFlags = 0;
    public int pendingState = 0;
    /**
     * Set in onCreateDialog and cleared in dismissInternal.
     */
    public Dialog dialog;
    /**
     * Read only in onCreateDialog, so both cancel flags default to false unless a subclass sets
     * them before the dialog is created.
     */
    public boolean cancelable = false;
    public boolean cancelOnTouchOutside = false;
    /**
     * When false, bindTouchListener does nothing and root touches are not forwarded to the host.
     */
    public boolean touchEnabled = true;
    public WeakReference<DialogManager> hostRef;


    /**
     * Replaces any key listener already on the dialog.
     */
    public final void bindKeyListener() {
        if (this.dialog == null) {
            return;
        }

        this.dialog.setOnKeyListener((dialog, keyCode, event) -> onDialogKey(dialog, keyCode, event));
    }

    public final void bindTouchListener() {
        if (!this.touchEnabled || rootView == null) {
            return;
        }

        rootView.setOnTouchListener((view, motionEvent) -> onRootTouch(view, motionEvent));
    }

    public void applyWindowFlags() {
        if (this.dialog == null) {
            return;
        }

        new SystemUiHelper(this.dialog).setSystemBarState();

        Window window = this.dialog.getWindow();
        if (window != null) {
            // A non-focusable window does not take key focus, so input is meant to keep reaching
            // the activity behind it.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            // make the background of dialog transparent
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window fills the screen yet stays invisible through the transparent background
            // and zero dim; what the user sees is placed by movableLayout inside it.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            window.setGravity(Gravity.CENTER);

            // disable dim
            window.setDimAmount(0.0f);
        }
    }

    public boolean isPortrait() {
        int orentation = this.getResources().getConfiguration().orientation;
        // Square or undefined orientations also return false.
        return (orentation == Configuration.ORIENTATION_PORTRAIT);
    }

    public void setMoveViewSize(int width, int height) {
        if (this.movableLayout == null) {
            return;
        }

        ViewGroup.LayoutParams lp = this.movableLayout.getLayoutParams();
        if (lp == null) {
            return;
        }
        // Zero or negative values keep the current dimension, so (600, 0) sets the width to 600
        // and leaves the height alone; MATCH_PARENT and WRAP_CONTENT cannot be set through here.
        if (width > 0) {
            lp.width = width;
        }
        if (height > 0) {
            lp.height = height;
        }
        Log.i(TAG, "setMoveViewWidthAndHeight lp.width = " + lp.width
                + " , lp.height = " + lp.height);
        this.movableLayout.setLayoutParams(lp);
    }

    public final boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        Log.i(TAG, "onKey => " + event);

        // Keys are consumed only with a live manager and auto layout on in the host. Volume keys
        // then change the music stream on key down, and every key event, volume keys included, is
        // also sent to the stream view; otherwise false lets the dialog handle the key itself.
        DialogManager dialogManager = getDialogManager();
        if (dialogManager != null) {
            boolean autoLayoutEnabled = AppContext.getInstance().sessionHost != null
                    ? ((StreamViewActivity) AppContext.getInstance().sessionHost).autoLayoutEnabled : false;
            if (autoLayoutEnabled) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        AudioManager audioManager = (AudioManager) AppContext.appContext.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        AudioManager audioManager = (AudioManager) AppContext.appContext.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                        }
                    }
                }

                if (AppContext.getInstance().sessionHost != null) {
                    StreamViewActivity streamViewActivity = (StreamViewActivity) AppContext.getInstance().sessionHost;
                    if (streamViewActivity.hasStreamView()) {
                        streamViewActivity.streamView.sendKeyEvent(event);
                    }
                }

                return true;
            }
        }

        return false;
    }

    public final boolean onRootTouch(View v, MotionEvent event) {
        // Event coordinates are relative to the root view, so they are shifted by its position in
        // the window before the activity sees them; a touch at (50, 30) on a root placed at (0,
        // 120) arrives as (50, 150).
        int[] contentViewPos = new int[2];
        if (rootView != null) {
            rootView.getLocationInWindow(contentViewPos);
        }

        // The event is changed in place, so the root's own touch handling, which still runs
        // because false is returned, also sees the shifted coordinates.
        event.offsetLocation(contentViewPos[0], contentViewPos[1]);

        if (getDialogManager() != null) {
            if (AppContext.getInstance().sessionHost != null) {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).dispatchTouchEvent(event);
            }
        }

        // A clickable root gets its click from its own touch handling, since false is returned below.
        if (rootView != null && !rootView.isClickable() && event.getAction() == MotionEvent.ACTION_UP) {
            rootView.performClick();
        }

        return false;
    }

    public final boolean onGenericMotion(View v, MotionEvent event) {
        int[] contentViewPos = new int[2];
        if (rootView != null) {
            rootView.getLocationInWindow(contentViewPos);
        }

        // The same window-coordinate shift as for touches; returning false leaves the view free to
        // handle the motion too.
        event.offsetLocation(contentViewPos[0], contentViewPos[1]);

        if (getDialogManager() != null) {
            if (AppContext.getInstance().sessionHost != null) {
                ((StreamViewActivity) AppContext.getInstance().sessionHost).dispatchGenericMotionEvent(event);
            }
        }
        return false;
    }

    /* Restores the layout location and size saved in SharedPreferences. */
    public void restoreLayoutConfig() {
        if (movableLayout == null) {
            return;
        }
        // The stored JSON is parsed into a LayoutValue; when that yields null no listener is
        // added. Each call overwrites the listener field that dismissInternal later removes.
        String storedPathsKeyValue = SharedPrefStore.getInstance().getString("keyboard_movable_fl_layouts", "");

        MovableLinearLayout.LayoutValue layoutConfig = JSON.parseObject(storedPathsKeyValue, MovableLinearLayout.LayoutValue.class);
        if (layoutConfig != null) {
            movableLayout.mMyLayoutListener = movableLayout.new MyLayoutListener(layoutConfig);
            movableLayout.getViewTreeObserver().addOnGlobalLayoutListener(movableLayout.mMyLayoutListener);
        }
    }

    public final void updateLayoutSize() {
        if (rootView == null || movableLayout == null) {
            return;
        }

        DialogManager host = getDialogManager();
        if (host == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        if (layoutParams == null) {
            return;
        }

        // Interactive mode uses landscape size and the other mode portrait size; with a long side
        // of 2340 and a short side of 1080, interactive gives 2340 by 1080 and otherwise 1080 by
        // 2340.
        if (host.isInteractive()) {
            layoutParams.width = ScreenSizeUtil.longSide;
            layoutParams.height = ScreenSizeUtil.shortSide;
        } else {
            layoutParams.width = ScreenSizeUtil.shortSide;
            layoutParams.height = ScreenSizeUtil.longSide;
        }

        // Horizontal centering applies only when the parent lays the root out with FrameLayout
        // parameters.
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) layoutParams;
            frameParams.gravity = Gravity.CENTER_HORIZONTAL;
        }

        rootView.setLayoutParams(layoutParams);

        // A one-shot listener copies the real laid-out root size into movableLayout once layout
        // finishes; it removes itself only on a pass where both views are still set.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // pass the laid-out root view size to the movable layout
                if (rootView != null && movableLayout != null) {
                    movableLayout.screenWidth = rootView.getWidth();
                    movableLayout.screenHeight = rootView.getHeight();

                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Same as getChildView, including the exception when no root view is bound.
     */
    public <T extends View> T findView(int resId) {
        return getChildView(resId);
    }

    /**
     * dismissNow, closeDialog and dismissPanel all take the state-preserving dismiss path;
     * hideDialog allows state loss.
     */
    public void dismissNow() {
        dismiss();
    }

    public void closeDialog() {
        dismissNow();
    }

    public void dismissPanel() {
        dismiss();
    }

    public void hideDialog() {
        dismissAllowingStateLoss();
    }

    /**
     * Null before attachment to a stream activity, when that activity had no manager, or once the
     * manager has been collected.
     */
    public DialogManager getDialogManager() {
        return hostRef == null ? null : hostRef.get();
    }

    /**
     * False after any dismiss, because dismissInternal clears the dialog field.
     */
    public boolean isDialogShowing() {
        return (this.dialog != null && this.dialog.isShowing());
    }

}

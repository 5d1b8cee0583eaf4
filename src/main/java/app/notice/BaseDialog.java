/*
 * Provides the shared base for full-screen dialog fragments whose visible card, moveLayout, can be
 * dragged within a transparent, full-screen root view. onCreateDialog stores the Dialog.
 * onViewCreated then stores the root view, finds moveLayout, measures the screen, styles the
 * window, installs touch, layout and generic-motion listeners, and finally calls the subclass's
 * initViews, so subclasses can rely on rootView, dialog and the screen sizes there. Touch and
 * generic motion events are shifted into window coordinates and passed to touchHandler. Dismissal
 * clears listeners and references before removing the fragment; after that, findViewInRoot throws
 * and isDialogShowing returns false.
 */
package app.notice;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.aliyun.wuying.filetransfer.layout.WyMovableLinearLayout;
import com.aliyun.wuying.sdlog.Log;

import app.filetransfer2.GestureListener;
import app.filetransfer2.NoticeIds;
import app.filetransfer2.StyleIds;

public abstract class BaseDialog extends DialogFragment {
    public int baseSideLength = 0; // 基准边长像素数
    public int spareWidth = 0;
    public int dialogWidth = 0;
    public int spareHeight = 0;
    /**
     * Set by onCreateDialog and cleared on dismissal; applyWindowStyle and isDialogShowing read
     * it.
     */
    public Dialog dialog;
    public View rootView; // 全屏视图
    public WyMovableLinearLayout moveLayout; // 必须在展示后才能有值
    /**
     * Receives the dialog's touch and generic motion events in window coordinates; while it is
     * null, events are only offset and not forwarded.
     */
    public GestureListener touchHandler;
    /**
     * Applied to the Dialog in onCreateDialog, so these must be set before the dialog is created;
     * with the defaults, neither back nor an outside touch cancels it.
     */
    public boolean cancelable = false;
    public boolean cancelOnTouchOutside = false;
    /**
     * Window dim behind the dialog, applied by applyWindowStyle; 0 leaves the content behind
     * undimmed.
     */
    public float dimAmount = 0.f;
    /**
     * Longer and shorter screen sides in pixels, filled by computeScreenSize during onViewCreated;
     * both are 0 until then.
     */
    public int maxSideLength = 0;
    public int minSideLength = 0;
    /**
     * Set to true only by the non-multi-window branch of computeScreenSize; subclasses read it to
     * size their content.
     */
    public boolean isTablet = false;

    /**
     * Offsets the event by the root view's position in its window, then hands it to
     * touchHandler.onTouchDown. If rootView is null the offset is (0, 0). The offset changes the
     * event object itself, and returning false leaves the event unconsumed.
     */
    private boolean dispatchGenericMotion(View v, MotionEvent event) {
        int[] locationOnScreen = new int[2];
        if (rootView != null) {
            rootView.getLocationInWindow(locationOnScreen);
        }

        // 将坐标从相对视图坐标转换到相对窗口坐标
        event.offsetLocation(locationOnScreen[0], locationOnScreen[1]);

        if (touchHandler != null) {
            touchHandler.onTouchDown(event);
        }

        return false;
    }

    /**
     * Handles every touch event, whatever its action, by shifting it into window coordinates and
     * passing it to touchHandler.onTouchUp. On ACTION_UP it also fires the root view's click.
     * Returning false lets the view's own touch handling run after this listener.
     */
    private boolean dispatchTouch(View v, MotionEvent event) {
        int[] locationOnScreen = new int[2];
        if (rootView != null) {
            rootView.getLocationInWindow(locationOnScreen);
        }

        // 将坐标从相对视图坐标转换到相对窗口坐标
        event.offsetLocation(locationOnScreen[0], locationOnScreen[1]);

        if (touchHandler != null) {
            touchHandler.onTouchUp(event);
        }

        // 抬起时模拟触发点击
        if (rootView != null && event.getAction() == MotionEvent.ACTION_UP) {
            rootView.performClick();
        }

        return false;
    }

    /**
     * Registers dispatchGenericMotion on the root view; it does nothing while rootView is still
     * unset.
     */
    public final void setupGenericMotion() {
        if (rootView == null) {
            return;
        }
        rootView.setOnGenericMotionListener(this::dispatchGenericMotion);
    }

    /**
     * Converts dp to pixels with the system display density, adding 0.5 before truncation to
     * round. For example, 150 dp at density 2.75 gives 412.5 + 0.5 = 413 px.
     */
    public int dpToPx(float dp) {
        final float displayDensity = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * displayDensity + 0.5f/*round*/);
    }

    /**
     * Throws instead of returning null when rootView is unset, which is the case before
     * onViewCreated and after dismissDialogInternal; an id missing from the layout still returns
     * null.
     */
    public View findViewInRoot(int viewId) {
        if (rootView == null) {
            throw new RuntimeException("BaseDialog mClRootView is null.");
        }
        return rootView.findViewById(viewId);
    }

    /**
     * Called last in onViewCreated, after rootView, moveLayout, dialog and the screen sizes are in
     * place.
     */
    public abstract void initViews();

    /**
     * 将触摸事件转发给手势监听器
     */
    public final void setupTouchListener() {
        if (rootView == null) {
            return;
        }
        rootView.setOnTouchListener(this::dispatchTouch);
    }

    /**
     * Fills maxSideLength, minSideLength and isTablet from the activity, so getActivity() must be
     * non-null when it runs.
     */
    public final void computeScreenSize() {
        // In multi-window mode (API 24+), sizes come from the configuration's dp values times
        // density, with height taken as max and width as min. For example, screenHeightDp 600 at
        // density 2.0 gives maxSideLength 1200. This branch never treats the device as a tablet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && getActivity().isInMultiWindowMode()) {
            final Configuration config = getActivity().getResources().getConfiguration();
            final int screenWidthDp = config.screenWidthDp;
            final int screenHeightDp = config.screenHeightDp;
            final float density = getActivity().getResources().getDisplayMetrics().density;
            maxSideLength = (int) (screenHeightDp * density);
            minSideLength = (int) (screenWidthDp * density);
            isTablet = false;
        } else {
            // 使用 WindowManager 获取默认显示器
            WindowManager wm = (WindowManager) getActivity().getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics includes the system bars, so the sides cover the full display in
            // pixels.
            display.getRealMetrics(metrics);

            maxSideLength = Math.max(metrics.widthPixels, metrics.heightPixels);
            minSideLength = Math.min(metrics.widthPixels, metrics.heightPixels);

            // Pixels divided by dots per inch give inches: a 1600 x 2560 display at 320 dpi is 5
            // by 8 inches, a diagonal of about 9.43.
            final float widthInches = metrics.widthPixels / metrics.xdpi;
            final float heightInches = metrics.heightPixels / metrics.ydpi;
            final double diagonalInches = Math.sqrt(
                    Math.pow(widthInches, 2) +
                            Math.pow(heightInches, 2));

            // 计算宽高比（支持竖屏和横屏）
            final float aspectRatio = (float) maxSideLength / minSideLength;

            // 对角线＞7英寸且宽高比＜1.77时视为平板
            if (diagonalInches > 7.0 && aspectRatio < 1.77) {
                // With the example above, the ratio is 2560 / 1600 = 1.6, so both tests pass and
                // the device counts as a tablet.
                isTablet = true;
            }
        }
    }

    /**
     * Makes the window full screen with a transparent background, so only moveLayout's own drawing
     * is visible and rootView spans the whole display, which setupLayoutListener uses as the drag
     * limits. FLAG_NOT_FOCUSABLE keeps key focus away from this window. Does nothing before
     * onCreateDialog stores dialog.
     */
    public void applyWindowStyle() {
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.CENTER);
                window.setDimAmount(dimAmount);
            }
        }
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Sets moveLayout's drag limits to rootView's size once the next layout pass completes,
     * because the size is unknown before layout. The listener removes itself after one run, so it
     * is registered again on each configuration change, when the root size may differ.
     */
    public final void setupLayoutListener() {
        // 监听布局完成事件
        if (rootView == null || moveLayout == null) {
            return;
        }
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rootView == null || moveLayout == null) {
                    return;
                }
                // 设置移动范围
                moveLayout.setLimits(0, 0, rootView.getWidth(), rootView.getHeight());
                // 记得移除监听器
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * A non-positive value leaves that dimension as it is, so (864, 0) changes only the width.
     * Does nothing when moveLayout or its layout params are missing.
     */
    public void setMoveLayoutSize(final int width, final int height) {
        if (moveLayout == null) {
            return;
        }
        final ViewGroup.LayoutParams lp = moveLayout.getLayoutParams();
        if (lp == null) {
            return;
        }
        if (width > 0) {
            lp.width = width;
        }
        if (height > 0) {
            lp.height = height;
        }
        Log.i("BaseDialog", "setMoveViewWidthAndHeight lp.width = " + lp.width + " , lp.height = " + lp.height);
        moveLayout.setLayoutParams(lp);
    }

    @Override
    public void dismiss() {
        dismissDialogInternal(true);
    }

    public void dismissNow() {
        dismissDialogInternal(false);
    }

    /**
     * createDialogInternal is the hook subclasses can override to build a different Dialog; the
     * result is kept in dialog for applyWindowStyle and isDialogShowing.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i("BaseDialog", "onCreateDialog @ " + this);
        dialog = createDialogInternal(savedInstanceState);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("BaseDialog", "onAttach @ context = " + context + ", " + this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("BaseDialog", "onConfigurationChanged @ " + this);
        // Re-registers the one-shot layout listener so the drag limits follow the new root size
        // after rotation or resize.
        setupLayoutListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("BaseDialog", "onCreate @ " + this);
        super.onCreate(savedInstanceState);
        // Runs before onCreateDialog, so the theme and untitled style apply to the dialog built
        // there.
        setStyle(STYLE_NO_TITLE, StyleIds.dialogTheme);
    }

    @Override
    public void onDestroy() {
        Log.i("BaseDialog", "onDestroy @ " + this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.i("BaseDialog", "onDestroyView @ " + this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i("BaseDialog", "onDetach @ " + this);
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("BaseDialog", "onStart @ " + this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("BaseDialog", "onStop @ " + this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("BaseDialog", "onViewCreated @ " + this);
        super.onViewCreated(view, savedInstanceState);
        // 沉浸式全屏
        final int uiFlag = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The flags hide both the status and navigation bars and lay content out as if they were
        // absent; sticky immersive lets the bars reappear only briefly on a swipe.
        view.setSystemUiVisibility(uiFlag);
        try {
            // rootView is assigned first because each following step reads it, and
            // computeScreenSize comes before initViews because subclasses size themselves from
            // maxSideLength. An exception from any step is logged and the remaining steps are
            // skipped, leaving the dialog shown but only partly set up.
            rootView = view;
            moveLayout = view.findViewById(NoticeIds.moveLayout);
            computeScreenSize();
            applyWindowStyle();
            setupTouchListener();
            setupLayoutListener();
            setupGenericMotion();
            initViews();
        } catch (Exception e) {
            final String s = e.getMessage();
            Log.e("BaseDialog", "onViewCreated  Exception: " + s);
        }
    }

    @Override
    public void showNow(FragmentManager manager, String tag) {
        Log.i("BaseDialog", "showNow @ " + this);
        try {
            // Shows only when the fragment is not already added, so calling this again on a shown
            // dialog does nothing; exceptions from the fragment manager are logged and dropped.
            if (!super.isAdded()) {
                super.showNow(manager, tag);
            }
        } catch (Exception e) {
            Log.w("BaseDialog", "showNow, handle exception " + e);
        }
    }

    public Dialog createDialogInternal(final Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * References and the touch listener are cleared before the fragment is removed, so the dialog
     * reads as not showing at once. The true path, taken by dismiss(), calls super.dismiss(). The
     * false path, taken by dismissNow(), dismisses allowing state loss and runs pending
     * transactions so removal finishes before returning. Nothing is removed when the fragment is
     * not added.
     */
    public final void dismissDialogInternal(final boolean allowingStateLoss) {
        if (moveLayout != null) {
            moveLayout.removeLayoutListeners();
        }
        if (rootView != null) {
            rootView.setOnTouchListener(null);
            rootView = null;
        }
        dialog = null;
        Log.i("BaseDialog", "dismissDialogInternal @ " + this + " allowStateLoss " + allowingStateLoss);
        try {
            if (super.isAdded()) {
                if (allowingStateLoss) {
                    super.dismiss();
                } else {
                    super.dismissAllowingStateLoss();
                    getParentFragmentManager().executePendingTransactions();
                }
            }
        } catch (Exception e) {
            Log.w("BaseDialog", "dismissDialogInternal, handle exception " + e);
        }
    }
}

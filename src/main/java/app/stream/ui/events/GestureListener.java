/*
 * Handles extra gestures on the stream view for an EngineListener: a long press opens the keyboard
 * dialog and a double click switches between touch and mouse input, while translate and scale are
 * ignored.
 */
package app.stream.ui.events;

import app.secure.SecureConfigBridge;
import app.stream.AppContext;
import app.stream.dialog.DialogManager;
import app.stream.util.StreamMenuUtil;

import com.aliyun.wuying.aspsdk.aspengine.IGestureListener;
import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.mobilecore.activity.StreamViewActivity;

public class GestureListener implements IGestureListener {
    public final EngineListener owner;

    public GestureListener(EngineListener engineListener) {
        this.owner = engineListener;
    }

    @Override
    public void onTranslate(float dx, float dy) {

    }

    @Override
    public void onScale(float scaleX, float scaleY, float centerX, float centerY) {

    }

    @Override
    public void onLongPress(int i) {
        EngineListener listener = this.owner;
        // A long press does nothing while keyboard or input is restricted or no session dialog
        // manager exists; otherwise landscape opens keyboard and portrait opens portrait_keyboard.
        if (listener.policyState != null && listener.host != null
                && !AppContext.functionality.isKeyboardRestricted()
                && !AppContext.functionality.isInputRestricted()
                && this.owner.policyState.session != null) {
            StreamMenuUtil.vibrateFeedback();
            if (((StreamViewActivity) this.owner.host).isLandscape()) {
                this.owner.policyState.session.showDialog("keyboard");
            } else {
                this.owner.policyState.session.showDialog("portrait_keyboard");
            }
        }
    }

    @Override
    public void onDoubleClick(int i) {
        EngineListener listener = this.owner;
        // isTouchMode is the new mode, the opposite of the stored one: a stored touch gives false,
        // so mouse is saved, the session is touch-locked and the mouse toast shows.
        boolean isTouchMode = !listener.isTouchMode();
        DialogManager session = listener.policyState.session;
        if (session != null) {
            session.setTouchLocked(!isTouchMode);
        }
        String curMode = isTouchMode ? "touch" : "mouse";
        SecureConfigBridge.putSecureConfig("select_mode", curMode);
        // The toast is skipped when no app context has been set.
        if (AppContext.appContext != null) {
            String tip = Intl.INSTANCE.getLocalized(isTouchMode ? "toast.touch.mode" : "toast.mouse.mode");
            StreamMenuUtil.showToast(AppContext.appContext, tip);
        }
    }
}

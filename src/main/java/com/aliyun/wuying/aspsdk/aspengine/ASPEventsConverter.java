package com.aliyun.wuying.aspsdk.aspengine;

import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Turns Android input codes into the desktop's: keys into Windows virtual-key codes, mouse
 * buttons into button numbers and button masks.
 */
public class ASPEventsConverter {

    public static final int ASP_MOUSE_BUTTON_UNKNOWN = 0;
    public static final int ASP_MOUSE_BUTTON_LEFT = 1;
    public static final int ASP_MOUSE_BUTTON_MIDDLE = 2;
    public static final int ASP_MOUSE_BUTTON_RIGHT = 3;
    public static final int ASP_MOUSE_BUTTON_SIDE = 4;
    public static final int ASP_MOUSE_BUTTON_EXTRA = 5;

    public static final int ASP_MOUSE_BUTTON_MASK_LEFT = 1;
    public static final int ASP_MOUSE_BUTTON_MASK_MIDDLE = 1 << 1;
    public static final int ASP_MOUSE_BUTTON_MASK_RIGHT = 1 << 2;
    public static final int ASP_MOUSE_BUTTON_MASK_SIDE = 1 << 3;
    public static final int ASP_MOUSE_BUTTON_MASK_EXTRA = 1 << 4;

    /**
     * Android key code to Windows virtual-key code. Keys Android reports as symbols that a PC
     * keyboard reaches only with Shift (@, #, *, +) have no entry.
     */
    private static final SparseIntArray KEYS = new SparseIntArray();

    static {
        for (int i = 0; i <= 9; i++) {
            KEYS.put(KeyEvent.KEYCODE_0 + i, 0x30 + i);
            KEYS.put(KeyEvent.KEYCODE_NUMPAD_0 + i, 0x60 + i);
        }
        for (int i = 0; i < 26; i++) {
            KEYS.put(KeyEvent.KEYCODE_A + i, 0x41 + i);
        }
        for (int i = 0; i < 12; i++) {
            KEYS.put(KeyEvent.KEYCODE_F1 + i, 0x70 + i);
        }
        int[][] pairs = {
            {KeyEvent.KEYCODE_DEL, 0x08}, {KeyEvent.KEYCODE_TAB, 0x09},
            {KeyEvent.KEYCODE_ENTER, 0x0D}, {KeyEvent.KEYCODE_NUMPAD_ENTER, 0x0D},
            {KeyEvent.KEYCODE_DPAD_CENTER, 0x0D}, {KeyEvent.KEYCODE_BREAK, 0x13},
            {KeyEvent.KEYCODE_CAPS_LOCK, 0x14}, {KeyEvent.KEYCODE_ESCAPE, 0x1B},
            {KeyEvent.KEYCODE_BACK, 0x1B}, {KeyEvent.KEYCODE_SPACE, 0x20},
            {KeyEvent.KEYCODE_PAGE_UP, 0x21}, {KeyEvent.KEYCODE_PAGE_DOWN, 0x22},
            {KeyEvent.KEYCODE_MOVE_END, 0x23}, {KeyEvent.KEYCODE_MOVE_HOME, 0x24},
            {KeyEvent.KEYCODE_DPAD_LEFT, 0x25}, {KeyEvent.KEYCODE_DPAD_UP, 0x26},
            {KeyEvent.KEYCODE_DPAD_RIGHT, 0x27}, {KeyEvent.KEYCODE_DPAD_DOWN, 0x28},
            {KeyEvent.KEYCODE_SYSRQ, 0x2C}, {KeyEvent.KEYCODE_INSERT, 0x2D},
            {KeyEvent.KEYCODE_FORWARD_DEL, 0x2E}, {KeyEvent.KEYCODE_META_LEFT, 0x5B},
            {KeyEvent.KEYCODE_META_RIGHT, 0x5C}, {KeyEvent.KEYCODE_MENU, 0x5D},
            {KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 0x6A}, {KeyEvent.KEYCODE_NUMPAD_ADD, 0x6B},
            {KeyEvent.KEYCODE_NUMPAD_COMMA, 0x6C}, {KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 0x6D},
            {KeyEvent.KEYCODE_NUMPAD_DOT, 0x6E}, {KeyEvent.KEYCODE_NUMPAD_DIVIDE, 0x6F},
            {KeyEvent.KEYCODE_NUM_LOCK, 0x90}, {KeyEvent.KEYCODE_SCROLL_LOCK, 0x91},
            {KeyEvent.KEYCODE_SHIFT_LEFT, 0xA0}, {KeyEvent.KEYCODE_SHIFT_RIGHT, 0xA1},
            {KeyEvent.KEYCODE_CTRL_LEFT, 0xA2}, {KeyEvent.KEYCODE_CTRL_RIGHT, 0xA3},
            {KeyEvent.KEYCODE_ALT_LEFT, 0xA4}, {KeyEvent.KEYCODE_ALT_RIGHT, 0xA5},
            {KeyEvent.KEYCODE_MEDIA_NEXT, 0xB0}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0xB1},
            {KeyEvent.KEYCODE_MEDIA_STOP, 0xB2}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0xB3},
            {KeyEvent.KEYCODE_SEMICOLON, 0xBA}, {KeyEvent.KEYCODE_EQUALS, 0xBB},
            {KeyEvent.KEYCODE_COMMA, 0xBC}, {KeyEvent.KEYCODE_MINUS, 0xBD},
            {KeyEvent.KEYCODE_PERIOD, 0xBE}, {KeyEvent.KEYCODE_SLASH, 0xBF},
            {KeyEvent.KEYCODE_GRAVE, 0xC0}, {KeyEvent.KEYCODE_LEFT_BRACKET, 0xDB},
            {KeyEvent.KEYCODE_BACKSLASH, 0xDC}, {KeyEvent.KEYCODE_RIGHT_BRACKET, 0xDD},
            {KeyEvent.KEYCODE_APOSTROPHE, 0xDE},
            // Android's clipboard keys are Ctrl chords on a PC.
            {KeyEvent.KEYCODE_CUT, 0x58}, {KeyEvent.KEYCODE_COPY, 0x43},
            {KeyEvent.KEYCODE_PASTE, 0x56},
        };
        for (int[] pair : pairs) {
            KEYS.put(pair[0], pair[1]);
        }
    }

    public enum TouchAction {
        ASP_TOUCH_ACTION_DOWN(0),
        ASP_TOUCH_ACTION_UP(1),
        ASP_TOUCH_ACTION_MOVE(2),
        ASP_TOUCH_ACTION_POINTER_DOWN(5),
        ASP_TOUCH_ACTION_POINTER_UP(6);

        private final int value;

        TouchAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * What a mouse press looked like when it started: the button that acted and the buttons held.
     */
    public static class MouseActionBean {
        public long downTime;
        public int actionButton;
        public int buttonState;
    }

    /**
     * The lowest Android button bit decides: primary is left, secondary right, tertiary middle,
     * back the side button, forward the extra one.
     */
    public static int getAspMouseButton(int androidButton) {
        if ((androidButton & MotionEvent.BUTTON_PRIMARY) != 0) {
            return ASP_MOUSE_BUTTON_LEFT;
        } else if ((androidButton & MotionEvent.BUTTON_SECONDARY) != 0) {
            return ASP_MOUSE_BUTTON_RIGHT;
        } else if ((androidButton & MotionEvent.BUTTON_TERTIARY) != 0) {
            return ASP_MOUSE_BUTTON_MIDDLE;
        } else if ((androidButton & MotionEvent.BUTTON_BACK) != 0) {
            return ASP_MOUSE_BUTTON_SIDE;
        } else if ((androidButton & MotionEvent.BUTTON_FORWARD) != 0) {
            return ASP_MOUSE_BUTTON_EXTRA;
        }
        return ASP_MOUSE_BUTTON_UNKNOWN;
    }

    /**
     * Every held Android button becomes its bit in the desktop's mask.
     */
    public static int getAspMouseButtonState(int androidButtonState) {
        int state = 0;
        if ((androidButtonState & MotionEvent.BUTTON_PRIMARY) != 0) {
            state |= ASP_MOUSE_BUTTON_MASK_LEFT;
        }
        if ((androidButtonState & MotionEvent.BUTTON_TERTIARY) != 0) {
            state |= ASP_MOUSE_BUTTON_MASK_MIDDLE;
        }
        if ((androidButtonState & MotionEvent.BUTTON_SECONDARY) != 0) {
            state |= ASP_MOUSE_BUTTON_MASK_RIGHT;
        }
        if ((androidButtonState & MotionEvent.BUTTON_BACK) != 0) {
            state |= ASP_MOUSE_BUTTON_MASK_SIDE;
        }
        if ((androidButtonState & MotionEvent.BUTTON_FORWARD) != 0) {
            state |= ASP_MOUSE_BUTTON_MASK_EXTRA;
        }
        return state;
    }

    private static boolean isCtrlChord(KeyEvent event) {
        int code = event.getKeyCode();
        return code == KeyEvent.KEYCODE_CUT || code == KeyEvent.KEYCODE_COPY || code == KeyEvent.KEYCODE_PASTE;
    }

    /**
     * A clipboard key pressed with Shift is sent as Ctrl + letter, so a held Shift is released
     * first (Ctrl+Shift+V would paste differently).
     */
    public static boolean needReleaseShiftLeft(KeyEvent event) {
        return isCtrlChord(event) && (event.getMetaState() & KeyEvent.META_SHIFT_LEFT_ON) != 0;
    }

    public static boolean needReleaseShiftRight(KeyEvent event) {
        return isCtrlChord(event) && (event.getMetaState() & KeyEvent.META_SHIFT_RIGHT_ON) != 0;
    }

    /**
     * A clipboard key needs Ctrl unless one is held already. It takes the side of a released right
     * Shift, the left side otherwise.
     */
    public static boolean needPressCtrlLeft(KeyEvent event) {
        return isCtrlChord(event) && !event.isCtrlPressed() && !needReleaseShiftRight(event);
    }

    public static boolean needPressCtrlRight(KeyEvent event) {
        return isCtrlChord(event) && !event.isCtrlPressed() && needReleaseShiftRight(event);
    }

    /**
     * The desktop code of an Android key, 0 for a key it has none for.
     */
    public static int getAspKeyCode(int androidKeyCode) {
        return KEYS.get(androidKeyCode, 0);
    }

    /**
     * Raw keys (Android guests, raw keyboards) keep their Android code.
     */
    public static int convertKeyCode(boolean raw, int androidKeyCode) {
        return raw ? androidKeyCode : getAspKeyCode(androidKeyCode);
    }
}

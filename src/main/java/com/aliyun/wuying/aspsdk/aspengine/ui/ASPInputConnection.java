/*
 * Mirrors what an input method does to a local EditText onto a remote engine. Committed text goes
 * out as IME commits, while deletions, modifier releases and the select-all, copy and paste menu
 * actions become synthesized key events. Raw key events are forwarded as they are. Every event
 * sent to the engine also goes to the group controller when one is set, always after the engine's
 * copy. Two fields carry state between calls: composingText holds the latest composition until
 * commitText or finishComposingText sends it, and pendingDeleteCount, set by setComposingRegion,
 * becomes that many backspaces before the next plain commit. Password fields skip IME commits and
 * are typed as per-character key events.
 */
package com.aliyun.wuying.aspsdk.aspengine.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;

import app.engine.util.Logger;
import com.aliyun.wuying.aspsdk.aspengine.IASPEngine;

public class ASPInputConnection extends InputConnectionWrapper {
    /**
     * Log tag used by every debug and error line in this class.
     */
    private String TAG = "InputConnection";
    private IASPEngine engine;
    private EditText editText;
    /**
     * Latest string from setComposingText. It is not sent while composing; finishComposingText
     * commits it, and a non-password commitText clears it so the same text is never committed
     * twice.
     */
    private String composingText = null;
    /**
     * Length of the region named by setComposingRegion. The next non-password commitText turns it
     * into that many DEL presses before committing, and finishComposingText drops it.
     */
    private int pendingDeleteCount = 0;
    /**
     * Optional second receiver for every event and commit the engine gets. While null, only the
     * engine is driven. Forwarding to it only happens inside branches that already require a
     * non-null engine.
     */
    private GroupController groupController = null;

    /**
     * The engine may be null here and set later through setEngine. Paths then skip
     * forwarding until it is set.
     */
    public ASPInputConnection(EditText editText, IASPEngine engine, InputConnection target, boolean mutable) {
        // The wrapped target keeps receiving whatever this class passes on through super, which
        // keeps the local EditText in step.
        super(target, mutable);
        this.engine = engine;
        this.editText = editText;
    }

    @Override
    public boolean beginBatchEdit() {
        Logger.logDebug(TAG, "beginBatchEdit");
        return super.beginBatchEdit();
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        Logger.logDebug(TAG, "clearMetaKeyStates: " + states);
        // With no engine, nothing is synthesized and only the local meta state is cleared.
        if (null == engine) {
            return super.clearMetaKeyStates(states);
        }
        // Each modifier family is handled the same way: the combined flag releases both the left
        // and right keys, otherwise only the flagged sides are released. For example, states =
        // META_SHIFT_LEFT_ON | META_CTRL_ON sends SHIFT_LEFT up, then CTRL_LEFT up and CTRL_RIGHT
        // up.
        long eventTime;
        KeyEvent keyEvent;
        if ((states & KeyEvent.META_SHIFT_ON) != 0) {
            Logger.logDebug(TAG, "clear meta shift.");
            eventTime = SystemClock.uptimeMillis();
            keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0);
            engine.sendKeyboardEvent(keyEvent);

            KeyEvent shiftRightEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_RIGHT, 0);
            engine.sendKeyboardEvent(shiftRightEvent);

            // The group controller gets both shift releases after the engine, in the same
            // left-then-right order.
            if (null != groupController) {
                groupController.sendKeyboardEvent(keyEvent);
            }
            if (null != groupController) {
                groupController.sendKeyboardEvent(shiftRightEvent);
            }
        } else {
            if ((states & KeyEvent.META_SHIFT_LEFT_ON) != 0) {
                Logger.logDebug(TAG, "clear meta shift left.");
                keyEvent = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0);
                engine.sendKeyboardEvent(keyEvent);

                if (null != groupController) {
                    groupController.sendKeyboardEvent(keyEvent);
                }
            }
            if ((states & KeyEvent.META_SHIFT_RIGHT_ON) != 0) {
                Logger.logDebug(TAG, "clear meta shift right.");
                keyEvent = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_RIGHT, 0);
                engine.sendKeyboardEvent(keyEvent);
                if (null != groupController) {
                    groupController.sendKeyboardEvent(keyEvent);
                }
            }
        }

        if ((states & KeyEvent.META_ALT_ON) != 0) {
            Logger.logDebug(TAG, "clear meta alt.");
            eventTime = SystemClock.uptimeMillis();

            keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT, 0);
            engine.sendKeyboardEvent(keyEvent);
            if (null != groupController) {
                groupController.sendKeyboardEvent(keyEvent);
            }

            keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_RIGHT, 0);
            engine.sendKeyboardEvent(keyEvent);
            if (null != groupController) {
                groupController.sendKeyboardEvent(keyEvent);
            }
        } else {
            if ((states & KeyEvent.META_ALT_LEFT_ON) != 0) {
                Logger.logDebug(TAG, "clear meta alt left.");
                keyEvent = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT, 0);
                engine.sendKeyboardEvent(keyEvent);
                if (null != groupController) {
                    groupController.sendKeyboardEvent(keyEvent);
                }
            }
            if ((states & KeyEvent.META_ALT_RIGHT_ON) != 0) {
                Logger.logDebug(TAG, "clear meta alt right.");
                keyEvent = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_RIGHT, 0);
                engine.sendKeyboardEvent(keyEvent);
                if (null != groupController) {
                    groupController.sendKeyboardEvent(keyEvent);
                }
            }
        }

        if ((states & KeyEvent.META_CTRL_ON) != 0) {
            Logger.logDebug(TAG, "clear meta ctrl.");
            eventTime = SystemClock.uptimeMillis();
            keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0);
            engine.sendKeyboardEvent(keyEvent);
            if (null != groupController) {
                groupController.sendKeyboardEvent(keyEvent);
            }

            keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_RIGHT, 0);
            engine.sendKeyboardEvent(keyEvent);
            if (null != groupController) {
                groupController.sendKeyboardEvent(keyEvent);
            }
        } else {
            if ((states & KeyEvent.META_CTRL_LEFT_ON) != 0) {
                Logger.logDebug(TAG, "clear meta ctrl left.");
                keyEvent = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0);
                engine.sendKeyboardEvent(keyEvent);
                if (null != groupController) {
                    groupController.sendKeyboardEvent(keyEvent);
                }
            }
            if ((states & KeyEvent.META_CTRL_RIGHT_ON) != 0) {
                Logger.logDebug(TAG, "clear meta ctrl right.");
                keyEvent = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_RIGHT, 0);
                engine.sendKeyboardEvent(keyEvent);
                if (null != groupController) {
                    groupController.sendKeyboardEvent(keyEvent);
                }
            }
        }

        // Local meta state is cleared after the remote releases are sent, and its result is what
        // gets returned.
        return super.clearMetaKeyStates(states);
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        Logger.logDebug(TAG, "commitCompletion " + text.toString());
        return super.commitCompletion(text);
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        Logger.logDebug(TAG, "commitContent " + inputContentInfo.toString());
        return super.commitContent(inputContentInfo, flags, opts);
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        Logger.logDebug(TAG, "commitCorrection " + correctionInfo.toString());
        return super.commitCorrection(correctionInfo);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        String clientString = text.toString();
        // The input type is read from the local EditText on every commit, so a field that switches
        // to a password type changes the path at once.
        int inputType = editText.getInputType();
        boolean passwordInputType = false;
        // A password variation selects the key-event path. In that case the log gets the
        // length only, never the text.
        int inputClass = inputType & EditorInfo.TYPE_MASK_CLASS;
        int variation = inputType & EditorInfo.TYPE_MASK_VARIATION;
        if ((inputClass == EditorInfo.TYPE_CLASS_TEXT
                && (variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                || variation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || (inputClass == EditorInfo.TYPE_CLASS_NUMBER
                && variation == EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD)) {
            passwordInputType = true;
        }
        if (passwordInputType) {
            Logger.logDebug(TAG, "commitText length " + text.length());
        } else {
            Logger.logDebug(TAG, "commitText " + clientString);
        }
        if (passwordInputType) { // password fields: send each character as key events
            // The virtual keyboard map turns each character into the down and up events needed to
            // type it, possibly including modifier presses.
            KeyCharacterMap keyCharMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            for (int i = 0; i < text.length(); i++) {
                char character = text.charAt(i);
                KeyEvent[] keyEvents = keyCharMap.getEvents(new char[]{character});
                // Characters the map cannot produce are skipped. Only their index is logged, so
                // password content stays out of the log.
                if (null != keyEvents && keyEvents.length > 0) {
                    for (KeyEvent keyEvent : keyEvents) {
                        // Without an engine the loop still runs but sends nothing.
                        if (null != engine) {
                            engine.sendKeyboardEvent(keyEvent);
                            if (null != groupController) {
                                groupController.sendKeyboardEvent(keyEvent);
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "No KeyEvent generated for character at index: " + i);
                }
            }
            // Returns without calling super, so password text is never written into the local
            // EditText.
            return true;
        }

        if (null != engine) {
            // Replaces the last composing region before committing. For example,
            // setComposingRegion(2, 5) followed by commitText("abc") sends 3 DEL presses and then
            // commits "abc".
            if (pendingDeleteCount > 0) {
                Logger.logDebug(TAG, "deleteCommitText " + pendingDeleteCount);
                deleteChars(pendingDeleteCount);
                pendingDeleteCount = 0;
            }

            engine.setImeCommit(clientString, null);

            if (null != groupController) {
                groupController.setImeCommit(clientString, null);
            }

            composingText = null;
        }

        // The wrapped connection also gets the commit, so the local EditText holds the text that
        // sendKeyEvent and setComposingRegion later inspect.
        return super.commitText(text, newCursorPosition);
    }

    /**
     * Sends a left shift release first, then presses keyCode1 and keyCode2 in order and releases
     * them in the same order. The engine gets all five events before the group controller gets
     * them. Nothing is sent when the engine is null.
     */
    private void sendKeyChord(int keyCode1, int keyCode2) {
        if (null != engine) {
            long eventTime;
            eventTime = SystemClock.uptimeMillis();
            KeyEvent shiftUpEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0);
            engine.sendKeyboardEvent(shiftUpEvent);

            KeyEvent firstDownEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode1, 0);
            engine.sendKeyboardEvent(firstDownEvent);

            KeyEvent secondDownEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode2, 0);
            engine.sendKeyboardEvent(secondDownEvent);

            // The releases get a fresh timestamp, so they are never earlier than the presses.
            eventTime = SystemClock.uptimeMillis();

            KeyEvent firstUpEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode1, 0);
            engine.sendKeyboardEvent(firstUpEvent);

            KeyEvent secondUpEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode2, 0);
            engine.sendKeyboardEvent(secondUpEvent);

            if (null != groupController) {
                groupController.sendKeyboardEvent(shiftUpEvent);
            }
            if (null != groupController) {
                groupController.sendKeyboardEvent(firstDownEvent);
            }
            if (null != groupController) {
                groupController.sendKeyboardEvent(secondDownEvent);
            }
            if (null != groupController) {
                groupController.sendKeyboardEvent(firstUpEvent);
            }
            if (null != groupController) {
                groupController.sendKeyboardEvent(secondUpEvent);
            }
        }
    }

    /**
     * Sends length DEL (or the given key's) down/up pairs. A zero or negative length sends
     * nothing but still returns true. It returns false only when there is no engine.
     */
    private boolean deleteChars(int length) {
        return deleteChars(KeyEvent.KEYCODE_DEL, length);
    }

    /**
     * Each repetition sends a down and an up that share one timestamp. The engine gets each event
     * first and the group controller second.
     */
    private boolean deleteChars(int keyCode, int length) {
        if (null != engine) {
            for (int i = 0; i < length; i++) {
                long eventTime = SystemClock.uptimeMillis();

                KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
                engine.sendKeyboardEvent(downEvent);

                KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0);
                engine.sendKeyboardEvent(upEvent);

                if (null != groupController) {
                    groupController.sendKeyboardEvent(downEvent);
                }
                if (null != groupController) {
                    groupController.sendKeyboardEvent(upEvent);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean deleteSurroundingText(int before, int after) {
        Logger.logDebug(TAG, "deleteSurroundingText beforeLength " + before + " afterLength " + after);

        // Deletes before characters as backspaces and after characters as forward deletes. For
        // example, before 3 and after 1 sends 3 DEL and 1 FORWARD_DEL presses. Nothing reaches
        // the wrapped connection.
        boolean ret = deleteChars(before);
        deleteChars(KeyEvent.KEYCODE_FORWARD_DEL, after);
        // Only the backward delete decides the result. Both calls return false together when the
        // engine is null.
        return ret;
    }

    @Override
    public boolean endBatchEdit() {
        Logger.logDebug(TAG, "endBatchEdit");
        return super.endBatchEdit();
    }

    @Override
    public boolean finishComposingText() {
        Logger.logDebug(TAG, "finishComposingText: " + composingText);
        // The pending region belongs to a composition that is ending, so it must not turn into
        // backspaces on a later commit.
        pendingDeleteCount = 0;
        if (null != engine && null != composingText) {
            engine.setImeCommit(composingText, null);

            if (null != groupController) {
                groupController.setImeCommit(composingText, null);
            }

            composingText = null;

            if (null != editText) {
                // The local field is emptied once its composition reaches the remote side, so
                // local text does not build up across compositions.
                editText.setText("");
            }
        }
        return super.finishComposingText();
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        Logger.logDebug(TAG, "getCursorCapsMode");
        return super.getCursorCapsMode(reqModes);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        // Returns whatever the wrapped connection reports for the local field, not remote content.
        return super.getExtractedText(request, flags);

    }

    @Override
    public CharSequence getSelectedText(int flags) {
        Logger.logDebug(TAG, "getSelectedText");
        return super.getSelectedText(flags);
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        // Surrounding-text queries are answered from the local connection, which only holds text
        // that went through super.
        return super.getTextAfterCursor(n, flags);
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        return super.getTextBeforeCursor(n, flags);
    }

    @Override
    public boolean performContextMenuAction(int id) {
        Logger.logDebug(TAG, "performContextMenuAction: " + id);
        // The three editing actions become Ctrl chords on the remote side and return true even
        // with no engine. The local EditText is not touched. Any other id goes to the wrapped
        // connection.
        switch (id) {
            case android.R.id.selectAll:
                sendKeyChord(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_A);
                return true;
            case android.R.id.copy:
                sendKeyChord(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_C);
                return true;
            case android.R.id.paste:
                sendKeyChord(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_V);
                return true;
            default:
                return super.performContextMenuAction(id);
        }
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        Logger.logDebug(TAG, "performEditorAction " + editorAction);
        if (EditorInfo.IME_ACTION_NEXT == editorAction) {
            // TextUtils.isEmpty treats both null and "" as empty. A pending composition is
            // committed and the Next action is consumed; with nothing composing, the action passes
            // through unchanged.
            if (!TextUtils.isEmpty(composingText)) {
                finishComposingText();
                return true;
            }
        }
        return super.performEditorAction(editorAction);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        Logger.logDebug(TAG, "performPrivateCommand");
        return super.performPrivateCommand(action, data);
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        Logger.logDebug(TAG, "reportFullscreenMode");
        return super.reportFullscreenMode(enabled);
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        Logger.logDebug(TAG, "requestCursorUpdates");
        return super.requestCursorUpdates(cursorUpdateMode);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        Logger.logDebug(TAG, "sendKeyEvent " + event.toString());
        boolean needDeleteAfterComposingLength = false;
        // Only a DEL down adjusts the local field before forwarding. The up event and every other
        // key pass straight to the engine.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL
        && event.getAction() == KeyEvent.ACTION_DOWN) {
            Logger.logDebug(TAG, "delete text: " + editText.getText() + ", selection: " + editText.getSelectionStart() + ", " + editText.getSelectionEnd());
            int selectionEnd = editText.getSelectionEnd();
            // A selection end of zero or less, with the cursor at the start or no selection,
            // clears the local text and marks that an extra DEL up is owed. Otherwise the cursor
            // moves back one. For example, a selection end of 4 becomes 3.
            if (selectionEnd <= 0) {
                editText.setText("");
                needDeleteAfterComposingLength = true;
            } else {
                editText.setSelection(selectionEnd - 1);
            }
        }

        if (null != engine) {
            boolean eventRet = engine.sendKeyboardEvent(event);
            if (null != groupController) {
                groupController.sendKeyboardEvent(event);
            }

            // After the local text was cleared, a synthesized DEL up follows the forwarded event,
            // going to the engine and then the group controller.
            if (needDeleteAfterComposingLength) {
                KeyEvent keyEvent;
                long eventTime = SystemClock.uptimeMillis();
                keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0);
                Logger.logDebug(TAG, "sendKeyEvent " + keyEvent.toString());
                engine.sendKeyboardEvent(keyEvent);

                if (null != groupController) {
                    groupController.sendKeyboardEvent(keyEvent);
                }
            }
            // Returns the engine's result. The group controller's result is ignored, and the event
            // does not reach the wrapped connection.
            return eventRet;
        }
        // Only when there is no engine does the key event go to the local connection instead.
        return super.sendKeyEvent(event);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        Logger.logDebug(TAG, "setComposingRegion start " + start + " end " + end + ", EditTextLength: "
                + editText.getText().length()+ ", " + editText.getText());
        // The count is stored only when the region lies inside the local text. For example, start
        // 2 and end 5 on 6 characters gives 3. An end before start gives a negative count, which
        // the greater-than-zero check in commitText ignores.
        if (start >= 0 && end <= editText.getText().length()) {
            pendingDeleteCount = end - start;
        }
        return super.setComposingRegion(start, end);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        Logger.logDebug(TAG, "setComposingText " + text.toString());
        // Only the latest composition is kept. The engine sees nothing until it is committed, but
        // the local field shows the composition through super.
        composingText = text.toString();
        return super.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean setSelection(int start, int end) {
        Logger.logDebug(TAG, "setSelection start: " + start + ", end: " + end);
        return super.setSelection(start, end);
    }

    /**
     * Attaches or replaces the engine after construction. Paths that send events check it on every
     * call, so the change takes effect with the next call.
     */
    public void setEngine(IASPEngine engine) {
        this.engine = engine;
    }

    /**
     * Passing null stops mirroring to the group. The engine keeps receiving events.
     */
    public void setGroupController(GroupController groupController) {
        this.groupController = groupController;
    }
}

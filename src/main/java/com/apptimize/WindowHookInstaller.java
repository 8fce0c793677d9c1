/*
 * Installs method hooks on PopupWindow and Dialog as soon as it is constructed, passing this
 * installer to each hook object. Handlers added later go into a list that is visible within the
 * package. A method that cannot be found is reported to the session's error reporter and logged
 * with its exception, and it is not rethrown.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class WindowHookInstaller {
    static final String tag;
    private SessionState state;
    /**
     * Package-visible, so code in this package holding a reference to the installer, such as the
     * hook objects given this, can reach the handlers; they are kept in the order they were added.
     */
    List<ViewEventHandler> handlers = new ArrayList<>();
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Decodes the string table; each character is XORed with a five-value rolling key.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 79;
                        break;
                    case 1:
                        key = 6;
                        break;
                    case 2:
                        key = 57;
                        break;
                    case 3:
                        key = 71;
                        break;
                    default:
                        key = 29;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        tag = WindowHookInstaller.class.getSimpleName();
    }

    public WindowHookInstaller(ActivityMonitor activityMonitor, SessionState state) {
        this.state = state;
        // Each class is hooked in its own method with its own try block, so a lookup failure for
        // PopupWindow does not prevent the Dialog hooks.
        this.hookPopupWindow();
        this.hookDialog();
    }

    public void addHandler(ViewEventHandler handler) {
        this.handlers.add(handler);
    }

    private void hookPopupWindow() {
        try {
            // The first lookup takes a WindowManager.LayoutParams parameter and the second takes
            // none. Both share one try block, so if the first lookup fails, the second hook is not
            // installed either.
            RuntimeChecks.installHook(PopupWindow.class.getDeclaredMethod(strings[2], WindowManager.LayoutParams.class), new PopupWindowShowHook(this));
            RuntimeChecks.installHook(PopupWindow.class.getDeclaredMethod(strings[1]), new PopupWindowDismissHook(this));
        } catch (NoSuchMethodException e) {
            this.state.getErrorReporter().report(ErrorCode.HOOK_INSTALL_FAILED, e);
            Logger.error(tag, strings[0], e);
        }

    }

    private void hookDialog() {
        try {
            // Works the same way for Dialog: both lookups take no parameters, and a failure on the
            // first skips the second.
            RuntimeChecks.installHook(Dialog.class.getDeclaredMethod(strings[5]), new DialogShowHook(this));
            RuntimeChecks.installHook(Dialog.class.getDeclaredMethod(strings[4]), new DialogDismissHook(this));
        } catch (NoSuchMethodException e) {
            this.state.getErrorReporter().report(ErrorCode.HOOK_INSTALL_FAILED, e);
            Logger.error(tag, strings[3], e);
        }

    }
}

/*
 * Detects the soft keyboard showing or hiding by watching layout passes on the activity's decor
 * view. On each pass the visible window frame is compared with the decor height, and the gap
 * between them is treated as the keyboard height. The listener is called only when that gap
 * changes, and it gets the gap and a visibility flag.
 */
package com.talbevik.talbevik.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

//监听软键盘弹出/收起及其高度
public class SoftKeyboardUtil {
    public static void observeSoftKeyboard(Activity activity, final OnSoftKeyboardChangeListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Keeps the last gap so repeated passes at the same height send nothing; -1 makes the
            // first pass report unless its gap is exactly -1.
            int previousKeyboardHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int displayHeight = rect.bottom - rect.top;
                int height = decorView.getHeight();
                int keyboardHeight = height - displayHeight;
                if (previousKeyboardHeight != keyboardHeight) {
                    // Visible height above 80% of the decor means hidden. For example, a decor
                    // 1000 px tall with 700 visible gives 0.7, so the keyboard counts as shown. A
                    // zero height counts as hidden.
                    boolean hide = height == 0 || (double) displayHeight / height > 0.8;
                    listener.onSoftKeyBoardChange(keyboardHeight, !hide);
                }
                previousKeyboardHeight = keyboardHeight;
            }
        });
    }

    public interface OnSoftKeyboardChangeListener {
        void onSoftKeyBoardChange(int softKeybardHeight, boolean visible);
    }
}

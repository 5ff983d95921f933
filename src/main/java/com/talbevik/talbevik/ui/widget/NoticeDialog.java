/*
 * A confirm/cancel dialog whose content view is built during construction and then filled in by
 * chained setters before show(). Every constructor runs through the (context, theme) one, which
 * wires both buttons of dialog_notice to this dialog. The single-listener constructor then swaps
 * in dialog_notice_warn and wires only its ensure button. The setters look views up in whichever
 * layout mContentView holds at that moment. A button click dismisses the dialog first, then passes
 * the same view to the matching listener if one was given.
 */
package com.talbevik.talbevik.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talbevik.R;

public class NoticeDialog extends Dialog implements View.OnClickListener {

    /**
     * Either callback may stay null; onClick checks before calling.
     */
    private View.OnClickListener mEnsureListener;
    private View.OnClickListener mCancelListener;

    /**
     * This initializer runs right after super(context, theme) returns and before the rest of any
     * constructor body. So the inflater is available, and the default layout exists when the theme
     * constructor wires its buttons.
     */
    private View mContentView = getLayoutInflater().inflate(R.layout.dialog_notice, null);

    public NoticeDialog(Context context) {
        this(context, R.style.LoadingDialogStyle);
    }

    public NoticeDialog(Context context, View.OnClickListener cancelListener, View.OnClickListener ensureListener) {
        this(context, R.style.LoadingDialogStyle);
        mCancelListener = cancelListener;
        mEnsureListener = ensureListener;
    }

    public NoticeDialog(Context context, View.OnClickListener ensureListener) {
        this(context, R.style.LoadingDialogStyle);
        // Replaces the dialog_notice view built by the chained constructor; that view and the
        // listeners set on it are dropped.
        mContentView = getLayoutInflater().inflate(R.layout.dialog_notice_warn, null);
        // Only the ensure button is hooked up on the warn layout, so mEnsureListener is the only
        // callback a click can reach.
        mContentView.findViewById(R.id.dialog_ensure_btn).setOnClickListener(this);
        setContentView(mContentView);
        mEnsureListener = ensureListener;
    }

    public NoticeDialog(Context context, int theme) {
        super(context, theme);
        mContentView.findViewById(R.id.dialog_ensure_btn).setOnClickListener(this);
        mContentView.findViewById(R.id.dialog_cancel_btn).setOnClickListener(this);
        setContentView(mContentView);
    }

    public NoticeDialog setMessage(String message) {
        TextView messageTxt = (TextView) mContentView.findViewById(R.id.dialog_message_txt);
        messageTxt.setText(message);
        return this;
    }

    public NoticeDialog setMessage(int resId) {
        TextView messageTxt = (TextView) mContentView.findViewById(R.id.dialog_message_txt);
        messageTxt.setText(resId);
        return this;
    }

    public NoticeDialog setDialogTitle(String title) {
        TextView messageTxt = (TextView) mContentView.findViewById(R.id.dialog_title_txt);
        messageTxt.setText(title);
        return this;
    }

    public NoticeDialog setDialogTitle(int titleId) {
        TextView messageTxt = (TextView) mContentView.findViewById(R.id.dialog_title_txt);
        messageTxt.setText(titleId);
        return this;
    }

    public NoticeDialog setPositiveBtnText(int strId) {
        // The ensure button is cast to TextView, so in both layouts it must be a TextView or a
        // subclass such as Button.
        TextView messageTxt = (TextView) mContentView.findViewById(R.id.dialog_ensure_btn);
        messageTxt.setText(strId);
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel_btn:
                dismiss();
                if (mCancelListener != null)
                    mCancelListener.onClick(v);
                break;
            case R.id.dialog_ensure_btn:
                // Dismissing before the callback means a listener that reopens or reuses the
                // dialog finds it already closed.
                dismiss();
                if (mEnsureListener != null)
                    mEnsureListener.onClick(v);
                break;
            default:
                break;
        }
    }
}

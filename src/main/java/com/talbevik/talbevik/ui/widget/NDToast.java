/*
 * Shows a short toast with a custom layout, using the application context held by AppMgr, in four
 * overloads that differ by message type and by whether an icon is shown. The icon variants inflate
 * toast_msg_pic with NO_GRAVITY and zero offsets. The text-only variants inflate toast_msg and sit
 * near the bottom. Each call builds a new Toast and view, so calls share nothing. The int
 * overloads resolve the message as a string resource first.
 */
package com.talbevik.talbevik.ui.widget;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.talbevik.AppMgr;

public class NDToast {

    public static void showToast(String toastFailMsg, int iconRes) {
        // The Toast is built with its constructor and given its whole view through setView, so the
        // layout comes from app resources rather than the default toast look.
        Toast toast = new Toast(AppMgr.getContext());
        View toastView = LayoutInflater.from(AppMgr.getContext()).inflate(R.layout.toast_msg_pic, null);
        ImageView iconView = (ImageView) toastView.findViewById(R.id.tips_icon);
        iconView.setImageResource(iconRes);
        TextView tv = (TextView) toastView.findViewById(R.id.tips_msg);
        tv.setText(toastFailMsg);
        toast.setView(toastView);
        // Gravity.NO_GRAVITY with zero offsets replaces the toast's default bottom placement.
        toast.setGravity(Gravity.NO_GRAVITY, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
    public static void showToast(int toastFailMsg, int iconRes) {
        Toast toast = new Toast(AppMgr.getContext());
        View toastView = LayoutInflater.from(AppMgr.getContext()).inflate(R.layout.toast_msg_pic, null);
        ImageView iconView = (ImageView) toastView.findViewById(R.id.tips_icon);
        iconView.setImageResource(iconRes);
        TextView tv = (TextView) toastView.findViewById(R.id.tips_msg);
        // getString throws Resources.NotFoundException for an id that is not a string resource, so
        // pass an R.string id here.
        tv.setText(AppMgr.getContext().getString(toastFailMsg));
        toast.setView(toastView);
        toast.setGravity(Gravity.NO_GRAVITY, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
    public static void showToast(String toastFailMsg) {
        Toast toast = new Toast(AppMgr.getContext());
        View toastView = LayoutInflater.from(AppMgr.getContext()).inflate(R.layout.toast_msg, null);
        TextView tv = (TextView) toastView.findViewById(R.id.tips_msg);
        tv.setText(toastFailMsg);
        toast.setView(toastView);
        // Gravity.BOTTOM with a y offset of 200 lifts the text-only toast 200 pixels above the
        // bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
    public static void showToast(int toastFailMsg) {
        Toast toast = new Toast(AppMgr.getContext());
        View toastView = LayoutInflater.from(AppMgr.getContext()).inflate(R.layout.toast_msg, null);
        TextView tv = (TextView) toastView.findViewById(R.id.tips_msg);
        tv.setText(AppMgr.getContext().getString(toastFailMsg));
        toast.setView(toastView);
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

}

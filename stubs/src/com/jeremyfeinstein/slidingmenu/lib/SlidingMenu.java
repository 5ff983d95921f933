// Stand-in for SlidingMenu (jfeinstein10): a FrameLayout with the menu behind the activity's content; showMenu slides the content right leaving the behind offset of it visible, a touch on the content slides it back.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private int behindOffset;
    private boolean menuShowing;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        behind.setVisibility(View.GONE);
        above = new FrameLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (!menuShowing) {
                    return super.dispatchTouchEvent(ev);
                }
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    showContent();
                }
                return true;
            }
        };
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Only a left menu exists here.
    public void setMode(int mode) {
    }

    // No drag gestures here: the menu opens by showMenu only.
    public void setTouchModeAbove(int touchMode) {
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelOffset(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        behind.requestLayout();
    }

    // The menu fades only while it is dragged, which does not happen here.
    public void setFadeDegree(float degree) {
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        above.addView(content);
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        behind.removeAllViews();
        behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showMenu(boolean animate) {
        menuShowing = true;
        behind.setVisibility(View.VISIBLE);
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        if (animate) {
            above.animate().translationX(width - behindOffset);
        } else {
            above.setTranslationX(width - behindOffset);
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    private void showContent() {
        menuShowing = false;
        above.animate().cancel();
        above.setTranslationX(0);
        behind.setVisibility(View.GONE);
    }
}

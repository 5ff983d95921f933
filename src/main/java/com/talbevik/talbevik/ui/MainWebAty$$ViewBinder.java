/*
 * Connects MainWebAty's view fields to the views of an inflated layout and sends their clicks to
 * its onClick. bind looks up each id in the source, casts the view to the field's declared type
 * and stores it on the target. Four of the views (btn_left, btn_right, btn_rightshare and errnet)
 * also get a debouncing listener that forwards to target.onClick. unbind clears the same ten
 * fields, so it belongs after bind, and the fields are null once it has run.
 */
package com.talbevik.talbevik.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.talbevik.R;

public class MainWebAty$$ViewBinder<T extends MainWebAty> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is absent from the inflated layout, and the text
        // names both the field and the method so that failure says what the binding needed.
        view = finder.findRequiredView(source, R.id.btn_left, "field 'btnLeft' and method 'onClick'");
        target.btnLeft = finder.castView(view, R.id.btn_left, "field 'btnLeft'");
        // DebouncingOnClickListener drops clicks that arrive in quick succession, so one tap
        // reaches onClick once; the clicked view is passed through so onClick can switch on its
        // id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.btn_right, "field 'btnRight' and method 'onClick'");
        target.btnRight = finder.castView(view, R.id.btn_right, "field 'btnRight'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.btn_rightshare, "field 'btnRightshare' and method 'onClick'");
        target.btnRightshare = finder.castView(view, R.id.btn_rightshare, "field 'btnRightshare'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // imgRight through webviewLayout are bound as fields only and get no listener here, so
        // this binder routes no clicks from them to onClick.
        view = finder.findRequiredView(source, R.id.img_right, "field 'imgRight'");
        target.imgRight = finder.castView(view, R.id.img_right, "field 'imgRight'");
        view = finder.findRequiredView(source, R.id.tv_title, "field 'tvTitle'");
        target.tvTitle = finder.castView(view, R.id.tv_title, "field 'tvTitle'");
        view = finder.findRequiredView(source, R.id.locate, "field 'locate'");
        target.locate = finder.castView(view, R.id.locate, "field 'locate'");
        view = finder.findRequiredView(source, R.id.title, "field 'titles'");
        target.titles = finder.castView(view, R.id.title, "field 'titles'");
        view = finder.findRequiredView(source, R.id.tutorialView, "field 'webView'");
        target.webView = finder.castView(view, R.id.tutorialView, "field 'webView'");
        view = finder.findRequiredView(source, R.id.webview_layout, "field 'webviewLayout'");
        target.webviewLayout = finder.castView(view, R.id.webview_layout, "field 'webviewLayout'");
        view = finder.findRequiredView(source, R.id.errnet, "field 'ErrNet' and method 'onClick'");
        target.ErrNet = finder.castView(view, R.id.errnet, "field 'ErrNet'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override public void unbind(T target) {
        // Only the activity's references are cleared; the click listeners set in bind stay
        // attached to the views themselves.
        target.btnLeft = null;
        target.btnRight = null;
        target.btnRightshare = null;
        target.imgRight = null;
        target.tvTitle = null;
        target.locate = null;
        target.titles = null;
        target.webView = null;
        target.webviewLayout = null;
        target.ErrNet = null;
    }
}

/*
 * ButterKnife binder for ShareAty: bind looks up the required share_grid view in the source and
 * assigns it, cast to GridView, to the target's shareGrid field, and unbind clears that field
 * again.
 */
package com.talbevik.talbevik.ui.share;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

import com.talbevik.R;

public class ShareAty$$ViewBinder<T extends com.talbevik.talbevik.ui.share.ShareAty> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.share_grid, "field 'shareGrid'");
        target.shareGrid = (GridView) finder.castView(view, R.id.share_grid, "field 'shareGrid'");
    }

    @Override public void unbind(T target) {
        // Dropping the reference means the target no longer holds the view after unbinding.
        target.shareGrid = null;
    }
}

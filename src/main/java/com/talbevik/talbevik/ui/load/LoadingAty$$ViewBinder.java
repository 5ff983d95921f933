/*
 * Finds the view with id welcome_layout in the source, casts it and stores it in the target's
 * welcomeLayout field; a missing view makes binding fail, and unbind clears the field.
 */
package com.talbevik.talbevik.ui.load;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.talbevik.R;

public class LoadingAty$$ViewBinder<T extends LoadingAty> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.welcome_layout, "field 'welcomeLayout'");
        target.welcomeLayout = finder.castView(view, R.id.welcome_layout, "field 'welcomeLayout'");
    }

    @Override public void unbind(T target) {
        // Clearing the field drops the view reference once the target no longer needs it.
        target.welcomeLayout = null;
    }
}

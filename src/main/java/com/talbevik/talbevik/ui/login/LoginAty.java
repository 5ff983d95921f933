/*
 * Login screen that only inflates the aty_login layout in onCreate; initView is left empty, so no
 * views are found or wired here.
 */
package com.talbevik.talbevik.ui.login;

import android.os.Bundle;

import com.talbevik.R;
import com.talbevik.talbevik.ui.base.NewBaseAty;

public class LoginAty extends NewBaseAty {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_login);
    }

    @Override
    protected void initView() {

    }
}

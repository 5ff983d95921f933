/*
 * Forwards at once to WebActivity with a fixed preview page address and the login preview title,
 * then finishes, so this activity does not stay on the back stack.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talbevik.R;

/**
 * 游客预览(登录页"预览"): 与启动页的预览相同，打开示范店铺页面
 */
public class RoamActivity2 extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", "http://preview.example/page/137.html");
		intent.putExtra("web_title", getString(R.string.login_preview_title));
		startActivity(intent);
		finish();
	}
}

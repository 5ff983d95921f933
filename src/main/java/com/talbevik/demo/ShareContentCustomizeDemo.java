package com.talbevik.demo;

import cn.sharesdk.framework.Platform;

import com.talbevik.onekeyshare.ShareContentCustomizeCallback;

/**
 * Per-platform share text is already set by MySharePlatformView.handlePlatformInfo, so the
 * parameters go out as they are.
 */
public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {
	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
	}
}

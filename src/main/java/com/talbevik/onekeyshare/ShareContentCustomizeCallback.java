package com.talbevik.onekeyshare;

import cn.sharesdk.framework.Platform;

/** 用于定义在执行分享过程中，针对ShareParams中提供数据的二次自定义回调接口。 */
public interface ShareContentCustomizeCallback {

	/** 在某平台执行分享时，会回调此方法 */
	void onShare(Platform platform, Platform.ShareParams paramsToShare);

}

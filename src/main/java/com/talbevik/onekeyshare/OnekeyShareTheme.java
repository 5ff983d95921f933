package com.talbevik.onekeyshare;

/** 一键分享中支持的主题样式 */
public enum OnekeyShareTheme {
	CLASSIC,	// 经典主题样式
	SKYBLUE		// 天蓝色主题样式
}

package com.talbevik.util;

import android.content.Context;
import android.text.TextUtils;

import com.talbevik.R;

public class StringUtils {
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	// "返利" followed by the money unit and the amount
	public static CharSequence buildRebateString(Context context, String rebate) {
		return "返利" + context.getString(R.string.common_money_unit) + rebate;
	}

	// HTML-escapes the text before it is sent
	public static String changeSign(String s) {
		return TextUtils.htmlEncode(s);
	}
}

/*
 * Declares an activity that takes all of its behavior from the social share callback activity and
 * adds nothing.
 */
package com.talbevik;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}

package com.talbevik.task;

// Held by MyhedouRechargeNumberActivity but never created: recharging runs on the url_recharge page.
public abstract class RechargeTask extends PublicAsyncTask {
}

package com.talbevik.talbevik.model.appupgrade;

public class AdInfo {
}

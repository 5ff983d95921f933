package com.talbevik.talbevik.model.appad;

public class SettingBean {
    private String startDiagramTime;
    private String deaultHref;

    public String getStartDiagramTime() {
        return startDiagramTime;
    }

    public String getDeaultHref() {
        return deaultHref;
    }
}

package com.talbevik.talbevik.model.appad;

import com.google.gson.Gson;

import java.util.List;

public class ReturnAppadBean {
    private List<AppadMessageBean> message;

    public List<AppadMessageBean> getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}

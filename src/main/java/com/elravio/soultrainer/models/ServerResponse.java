package com.elravio.soultrainer.models;

// The platform's JSON reply, read by Gson
public class ServerResponse {

    private String result;

    public String getResult() {
        return result;
    }
}

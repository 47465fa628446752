/*
 * Holds the fields of a config packet body, which WSChannel fills and Gson serializes. appKey,
 * salt and securityKey default to empty and encoding to "pcm". WSChannel signs a fresh instance
 * without changing those defaults, so state and messageId are not part of the sign.
 */
package com.fenrorex.ai.websocket.entity;

/**
 * Body of a config packet (cmd 27): state "0" starts and "1" ends a recognition;
 * sign is md5(appKey + encoding + lang + salt + securityKey). No credential is set here.
 */
public class AudioConfig {
    private String appKey = "";
    private String encoding = "pcm";
    private String lang;
    private String salt = "";
    private String securityKey = "";
    private String state;
    /**
     * Carries the session id, which the reply's messageId brings back to the callbacks.
     */
    private int messageId;
    /**
     * Computed once by the caller; later setters on the other fields do not update it.
     */
    private String sign;
    private String langList;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getLangList() {
        return langList;
    }

    public void setLangList(String langList) {
        this.langList = langList;
    }
}

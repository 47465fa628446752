/*
 * Holds the settings for one recognition session (language, recognition mode, session id, an
 * optional list of language ids and VAD settings) as a plain mutable bean. langIdsToString renders
 * the id list as comma-joined text.
 */
package com.fenrorex.ai.websocket.entity;

import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.entity.vad.VadConfig;

import java.util.List;

public class Config {
    private Language language;
    private int recogMode;
    private int sessionId;
    private List<Integer> langIds;
    private VadConfig vadConfig;

    /**
     * Leaves both ints at 0 and every reference null until the setters fill them.
     */
    public Config() {
    }

    public Config(int sessionId, int recogMode, Language language) {
        // Passes null for langIds, so langIdsToString yields an empty string. vadConfig stays null
        // until set.
        this(sessionId, recogMode, language,null);
    }

    public Config(int sessionId, int recogMode, Language language, List<Integer> langIds) {
        this.sessionId = sessionId;
        this.recogMode = recogMode;
        this.language = language;
        this.langIds = langIds;
    }

    /**
     * 将langIds按顺序以","分割拼接成字符串
     */
    public String langIdsToString(){
        StringBuffer sb = new StringBuffer();
        // A null list counts as empty, so the method returns "" rather than throwing.
        int count = langIds == null ? 0 : langIds.size();
        if(count > 0){
            for (int i = 0; i < count; i++) {
                // The separator goes in only after something was appended, so [3, 7, 12] becomes
                // "3,7,12" with no leading or trailing comma.
                if(sb.length() > 0)
                    sb.append(",");
                sb.append(langIds.get(i));
            }
        }
        return sb.toString();
    }

    public List<Integer> getLangIds() {
        return langIds;
    }

    public void setLangIds(List<Integer> langIds) {
        this.langIds = langIds;
    }

    public VadConfig getVadConfig() {
        return vadConfig;
    }

    public void setVadConfig(VadConfig vadConfig) {
        this.vadConfig = vadConfig;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public int getRecogMode() {
        return recogMode;
    }

    public void setRecogMode(int recogMode) {
        this.recogMode = recogMode;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}

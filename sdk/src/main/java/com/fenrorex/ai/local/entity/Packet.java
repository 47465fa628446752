/*
 * Holds the stored record of one pack part. The record names the language, type and provider the
 * part belongs to, and keeps its state, byte counts, source url, checksum, saved path and
 * versions. PacketDao reads and writes every field through these accessors and fills id after an
 * insert. It has no behavior beyond accessors and toString.
 */
package com.fenrorex.ai.local.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * One part (asr, tts or mt) of a language's offline pack: where it comes from, where it is saved
 * and how far it got. Stored by greenDAO and carried to and from the pack server by Gson.
 */
@Entity
public class Packet {

    /**
     * The id stays null until the first insert, when PacketDao.updateKeyAfterInsert copies the new
     * row id in.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * These are the same ids as the host configuration's languages: in the example's CONFIG, 3 is
     * English.
     */
    private int langId;
    private int type;
    private int provider;
    private int state;
    /**
     * These counts are longs, so sizes above 2147483647 bytes still fit; they are stored in
     * INTEGER NOT NULL columns.
     */
    private long readBytes;
    private long totalBytes;
    private long packageSize;
    /**
     * The url and the text fields after it may be null; they map to nullable TEXT columns and are
     * left unbound when null.
     */
    private String url;
    private String md5;
    private String filePath;
    private String appVersion;
    private String packVersion;

    /**
     * PacketDao.readEntity builds rows through this no-argument constructor and then fills each
     * field by its setter.
     */
    public Packet() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getLangId() {
        return langId;
    }

    public void setLangId(int langId) {
        this.langId = langId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getProvider() {
        return provider;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getReadBytes() {
        return readBytes;
    }

    public void setReadBytes(long readBytes) {
        this.readBytes = readBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(long packageSize) {
        this.packageSize = packageSize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getPackVersion() {
        return packVersion;
    }

    public void setPackVersion(String packVersion) {
        this.packVersion = packVersion;
    }

    @Override
    public String toString() {
        // Prints every field; a null String appears inside quotes, so a missing url prints as
        // url='null'.
        return "Packet{" +
                "id=" + id +
                ", langId=" + langId +
                ", type=" + type +
                ", provider=" + provider +
                ", state=" + state +
                ", readBytes=" + readBytes +
                ", totalBytes=" + totalBytes +
                ", packageSize=" + packageSize +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", filePath='" + filePath + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", packVersion='" + packVersion + '\'' +
                '}';
    }
}

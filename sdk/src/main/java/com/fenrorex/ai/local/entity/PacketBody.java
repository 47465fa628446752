/*
 * Plain data holder that pairs an integer mark and an identification string with a list of Packet
 * entries; fields stay at zero or null until set, and toString prints all three.
 */
package com.fenrorex.ai.local.entity;

import java.util.List;

public class PacketBody {

    private int onlyMark;
    private String identification;
    private List<Packet> languages;

    public int getOnlyMark() {
        return onlyMark;
    }

    public void setOnlyMark(int onlyMark) {
        this.onlyMark = onlyMark;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public List<Packet> getLanguages() {
        return languages;
    }

    /**
     * Keeps the given list reference as is, and null is accepted.
     */
    public void setLanguages(List<Packet> languages) {
        this.languages = languages;
    }

    @Override
    public String toString() {
        return "PacketBody{" +
                "onlyMark=" + onlyMark +
                ", identification='" + identification + '\'' +
                ", languages=" + languages +
                '}';
    }
}

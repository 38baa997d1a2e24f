/*
 * A plain holder for one game's SDK-update row. Download4Activity reads subject, path,
 * package_name, game_id, game_mobile_icon and sdkMaxVersionCode from it to start a download. path
 * is the package address, and the same string becomes the task's key.
 */
package com.huimee.dabaoapp.bean;

/**
 * A game's SDK-update row, as SdkUpdateDao reads it from a provider.
 */
public class SDKUpdateBean {

    private String subject;
    private String game_mobile_icon;
    private String package_name;
    /**
     * Because this address becomes the task key, an update whose address the manager already has
     * is not started again.
     */
    private String path;
    /**
     * Only sdkMaxVersionCode is passed on when the update button starts a download; this value is
     * not read by that button.
     */
    private int sdkVersionCode;
    /**
     * Passed as the new task's SDK version when the update starts.
     */
    private int sdkMaxVersionCode;
    private String grade;
    private String custom_tag;
    private String tag;
    /**
     * Turned into a string for the download and for the game page link.
     */
    private int game_id;
    private int updateStatus;
    private long size;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getGame_mobile_icon() {
        return game_mobile_icon;
    }

    public void setGame_mobile_icon(String game_mobile_icon) {
        this.game_mobile_icon = game_mobile_icon;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSdkVersionCode() {
        return sdkVersionCode;
    }

    public void setSdkVersionCode(int sdkVersionCode) {
        this.sdkVersionCode = sdkVersionCode;
    }

    public int getSdkMaxVersionCode() {
        return sdkMaxVersionCode;
    }

    public void setSdkMaxVersionCode(int sdkMaxVersionCode) {
        this.sdkMaxVersionCode = sdkMaxVersionCode;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getCustom_tag() {
        return custom_tag;
    }

    public void setCustom_tag(String custom_tag) {
        this.custom_tag = custom_tag;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getGame_id() {
        return game_id;
    }

    public void setGame_id(int game_id) {
        this.game_id = game_id;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}

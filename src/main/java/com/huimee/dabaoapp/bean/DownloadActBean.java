/*
 * A plain holder that Download4Activity.toRecord fills from one JSON object of the download list;
 * the field names match the JSON keys. path is the package's download address, and version_number
 * is passed as the SDK version when a download starts from a record.
 */
package com.huimee.dabaoapp.bean;

/**
 * A download record from the backend, with its game's fields.
 */
public class DownloadActBean {

    private int id;
    /**
     * Kept as a number and turned into a string when passed to the download or to the game page.
     */
    private int game_id;
    private String subject;
    private String game_mobile_icon;
    private String package_name;
    /**
     * The package address; Download4Activity uses it as the task key when checking hasTask.
     */
    private String path;
    /**
     * Read with optInt, so a missing version is 0, and that 0 is then passed as the SDK version.
     */
    private int version_number;
    private String grade;
    /**
     * Read with optLong, so a missing size is 0.
     */
    private long size;
    private String custom_tag;
    private String tag;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGame_id() {
        return game_id;
    }

    public void setGame_id(int game_id) {
        this.game_id = game_id;
    }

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

    public int getVersion_number() {
        return version_number;
    }

    public void setVersion_number(int version_number) {
        this.version_number = version_number;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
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
}

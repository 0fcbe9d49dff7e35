/*
 * Holds one received notification as the adapter shows it, built by a single constructor that
 * takes all ten values. The values are read and changed through getters and setters.
 */
package com.bravevik.linkcloud2.Notifiche;

public class NotificheRicevute {

    /**
     * Database row id; deleteItem passes it to remove_notifica, so it must match the stored row.
     */
    private int id;
    /**
     * Used by the row's click handler to look up the plant and its video app.
     */
    private String cloud_code;
    /**
     * Kept as text holding epoch seconds, possibly with a fractional part; the adapter shows the
     * raw text when it can't parse it.
     */
    private String timestamp;
    private String title;
    private String body;
    private String alarmid;
    private String img_preview;
    /**
     * The adapter looks for lowercase "allarme" in this value, case-sensitively, to pick the alarm
     * icon.
     */
    private String notification_type;
    private String notification_subtype;
    /**
     * Boxed, but the adapter unboxes it, so it must be non-null when bound. True means an
     * attachment, and then the adapter sets no default icon.
     */
    private Boolean notification_battach;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    /**
     * Argument order matters: eight of the ten parameters are Strings, so swapped arguments still
     * compile.
     */
    public NotificheRicevute(int id, String cloud_code, String timestamp, String title, String body, String alarmid, String img_preview, String notification_type, String notification_subtype, Boolean notification_battach) {

        this.id = id;
        this.cloud_code = cloud_code;
        this.timestamp = timestamp;
        this.title = title;
        this.body = body;
        this.alarmid = alarmid;
        this.img_preview = img_preview;
        this.notification_type = notification_type;
        this.notification_subtype = notification_subtype;
        this.notification_battach = notification_battach;
    }

    public String getCloud_code() {
        return cloud_code;
    }

    public void setCloud_code(String cloud_code) {
        this.cloud_code = cloud_code;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAlarmid() {
        return alarmid;
    }

    public void setAlarmid(String alarmid) {
        this.alarmid = alarmid;
    }

    public String getImg_preview() {
        return img_preview;
    }

    public void setImg_preview(String img_preview) {
        this.img_preview = img_preview;
    }

    public String getNotification_type() {
        return notification_type;
    }

    public void setNotification_type(String notification_type) {
        this.notification_type = notification_type;
    }

    public Boolean getNotification_battach() {
        return notification_battach;
    }

    public void setNotification_battach(Boolean notification_battach) {
        this.notification_battach = notification_battach;
    }
}

package unnamed;

/**
 * AlertItem - a server alert waiting in MainCanvas.alertQueue until it is shown as a popup.
 * Category 2 is a notice (body sender, title message), category 1 a question (body target,
 * title text); a null title means the default one.
 */
public class AlertItem {
    /** 2 = notice, 1 = question. */
    public int category;
    /** A notice is shown only when this is 1. */
    public int flag;
    /** Notice: 0 or 1 picks the default title. */
    public int status;
    public String sender;
    public String message;
    /** Question: 1 = accept/decline, 2 = open/OK. */
    public int mode;
    public String target;
    public String text;
    /** Non-zero ids become MainCanvas.pendingAlertId. */
    public int alertId;
    /** Page opened on "open"; may be null. */
    public String url;
    /** Answer id sent back with requestPage. */
    public String key;
}

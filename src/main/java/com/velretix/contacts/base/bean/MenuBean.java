package com.velretix.contacts.base.bean;

/**
 * A settings-style menu row: title, icon and an optional text on the right.
 */
public class MenuBean {
    private final String title;
    private final int icon;
    private final String text;

    public MenuBean(String title, int icon) {
        this(title, icon, "");
    }

    public MenuBean(String title, int icon, String text) {
        this.title = title;
        this.icon = icon;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }
}

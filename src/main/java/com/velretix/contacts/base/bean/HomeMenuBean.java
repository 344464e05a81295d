package com.velretix.contacts.base.bean;

/**
 * A home menu row: icon, title and a line of content.
 */
public class HomeMenuBean {
    private final int image;
    private final String title;
    private final String content;

    public HomeMenuBean(int image, String title, String content) {
        this.image = image;
        this.title = title;
        this.content = content;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}

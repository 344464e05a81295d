/*
 * Holds one comment entry, made of an int avatar, a nickname and the comment text, all set by the
 * constructor and each replaceable through a setter.
 */
package com.velretix.contacts.base.bean;

public class Evaluation {
    /**
     * Stored and returned exactly as given, as an int.
     */
    private int avatar;
    private String nickName;
    private String commentText;

    public Evaluation(int avatar, String nickName, String commentText) {
        this.avatar = avatar;
        this.nickName = nickName;
        this.commentText = commentText;
    }

    public int getAvatar() {
        return avatar;
    }

    public String getCommentText() {
        return commentText;
    }

    public String getNickName() {
        return nickName;
    }

    public void setAvatar(int avatar) {
        this.avatar = avatar;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}

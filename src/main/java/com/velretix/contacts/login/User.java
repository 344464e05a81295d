/*
 * A plain bean that LoginActivity fills by parsing the user-info data through its setters. Each
 * field name must match the response key for that value to be filled. isVip is held as an int and
 * expirationDate as the server's text, with no parsing here.
 */
package com.velretix.contacts.login;

/**
 * The logged-in user as api/user/userInfo answers it.
 */
public class User {
    private String nickName;
    private String avatar;
    private String sex;
    private String mobileNumber;
    private String loginType;
    private int isVip;
    private String expirationDate;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }
}

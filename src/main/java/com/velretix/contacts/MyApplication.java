package com.velretix.contacts;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.velretix.contacts.login.User;

import com.velretix.contacts.base.utils.StringUtils;

/**
 * The application. getInstance hands out the session, which keeps the logged-in user and the token
 * in SharedPreferences (a nested class, as Context already has a getUser of its own).
 */
public class MyApplication extends Application {

    private static Session instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = new Session(this);
    }

    public static Session getInstance() {
        return instance;
    }

    public static class Session {
        private final Context context;

        Session(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        private SharedPreferences getPrefs() {
            return context.getSharedPreferences("user", Context.MODE_PRIVATE);
        }

        public String getToken() {
            return getPrefs().getString("token", "");
        }

        public void saveToken(String token) {
            getPrefs().edit().putString("token", token).apply();
        }

        public User getUser() {
            String json = getPrefs().getString("user", "");
            return StringUtils.isEmpty(json) ? null : JSON.parseObject(json, User.class);
        }

        /**
         * Keeps the user when the server gave one; false when there is nothing to keep.
         */
        public boolean isUserValid(User user) {
            if (user == null) {
                return false;
            }
            getPrefs().edit().putString("user", JSON.toJSONString(user)).apply();
            return true;
        }

        public void clearUserSession() {
            getPrefs().edit().remove("token").remove("user").apply();
        }
    }
}

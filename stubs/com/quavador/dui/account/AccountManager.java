package com.quavador.dui.account;

/**
 * Plain stand-in for the sign-in SDK's account manager: it holds the id of the signed-in user,
 * set by whoever signs the user in.
 */
public class AccountManager {
    private static final AccountManager instance = new AccountManager();
    private volatile String userId = "";

    public static AccountManager getInstance() {
        return instance;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}

/*
 * Plain holder for the signed-in user's name and secret, the time the IoT token was issued, and a
 * login type, with unchecked getters and setters.
 */
package model;

public class UserProfile {
    private String userName;
    private String userSecret;
    /**
     * Milliseconds since the epoch, as decimal text; the tests expect messages whose t is below
     * this value to be dropped, and a null or empty value to switch that check off.
     */
    private String tokenTimestamp;
    private int loginType;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserSecret() {
        return userSecret;
    }

    public void setUserSecret(String userSecret) {
        this.userSecret = userSecret;
    }

    public String getTokenTimestamp() {
        return tokenTimestamp;
    }

    public void setTokenTimestamp(String tokenTimestamp) {
        this.tokenTimestamp = tokenTimestamp;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }
}

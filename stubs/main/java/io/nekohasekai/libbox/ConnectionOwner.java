// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/** The owner of a connection as the platform reports it. */
public final class ConnectionOwner {
    private int userId;
    private String userName;
    private StringIterator androidPackageNames;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAndroidPackageNames(StringIterator androidPackageNames) {
        this.androidPackageNames = androidPackageNames;
    }
}

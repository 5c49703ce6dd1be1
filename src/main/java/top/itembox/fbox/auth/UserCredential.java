/*
 * Holds the username and password that the token manager sends with the password grant; both
 * fields are public and can be set after construction.
 */
package top.itembox.fbox.auth;

import java.io.Serializable;

/**
 * OAuth2 用户凭据（userName / password），供 password 认证使用。
 */
public class UserCredential implements Serializable {
    private static final long serialVersionUID = 1L;

    public String userName;
    public String password;

    public UserCredential() {}
    public UserCredential(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
}

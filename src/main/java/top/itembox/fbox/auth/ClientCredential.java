/*
 * Holds an OAuth2 client id and secret in public mutable fields, and is serializable with a fixed
 * version id.
 */
package top.itembox.fbox.auth;

import java.io.Serializable;

/**
 * OAuth2 客户端凭据（clientId / clientSecret）。
 */
public class ClientCredential implements Serializable {
    private static final long serialVersionUID = 1L;

    public String clientId;
    public String clientSecret;

    /**
     * The no-argument form leaves both fields null.
     */
    public ClientCredential() {}
    public ClientCredential(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}

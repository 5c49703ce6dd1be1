/*
 * Returns the same credentials that were given at construction. The convenience constructors wrap
 * plain strings into ClientCredential and UserCredential and delegate to the full constructor. The
 * grant type follows only from whether user credentials are present.
 */
package top.itembox.fbox.auth;

import java.util.Objects;

/**
 * 简单的静态凭据源，实现了 {@link CredentialProvider}，始终返回同一份凭据。
 */
public class StaticCredentialProvider implements CredentialProvider {
    private final ClientCredential clientCredential;
    private final UserCredential userCredential;
    private final String refreshToken;

    /** 客户端凭据（client_credentials）。 */
    public StaticCredentialProvider(String clientId, String clientSecret) {
        this(new ClientCredential(clientId, clientSecret), null, null);
    }

    /** 用户账密（password 认证）。 */
    public StaticCredentialProvider(String clientId, String clientSecret,
                                  String userName, String password) {
        this(new ClientCredential(clientId, clientSecret),
                new UserCredential(userName, password), null);
    }

    /** 用户账密 + 可选初始 refresh_token。 */
    public StaticCredentialProvider(String clientId, String clientSecret,
                                  String userName, String password, String refreshToken) {
        this(new ClientCredential(clientId, clientSecret),
                new UserCredential(userName, password), refreshToken);
    }

    public StaticCredentialProvider(ClientCredential clientCredential,
                                  UserCredential userCredential,
                                  String refreshToken) {
        // Only the client credential is required; the user credential and refresh token may be
        // null. The convenience constructors always create one, so this check fails only on direct
        // calls with null.
        this.clientCredential = Objects.requireNonNull(clientCredential, "clientCredential");
        this.userCredential = userCredential;
        this.refreshToken = refreshToken;
    }

    @Override
    public ClientCredential getClientCredential() {
        return clientCredential;
    }

    @Override
    public UserCredential getUserCredential() {
        return userCredential;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String getGrantType() {
        // For example, the two-string constructor gives client_credentials, and the four- and
        // five-string ones give password; a refresh token alone does not change the result.
        return userCredential != null ? "password" : "client_credentials";
    }
}

package top.itembox.fbox.auth;

/**
 * OAuth2 凭据源。{@link TokenManager} 用它获取 access_token。
 */
public interface CredentialProvider {
    /** 获取客户端凭据。 */
    ClientCredential getClientCredential();

    /** 可选用户凭据，供 password 认证使用。 */
    UserCredential getUserCredential();

    /** 可选的初始 refresh_token。 */
    String getRefreshToken();

    /**
     * 指定认证方式，如 {@code client_credentials} 或 {@code password}。
     */
    String getGrantType();
}

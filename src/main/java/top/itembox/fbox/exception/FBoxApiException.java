/*
 * Carries an HTTP status, a service result code and the raw response body for a failed API call,
 * and builds its message text from them. The four-argument constructor stores all three values,
 * while the three-argument one leaves the body null.
 */
package top.itembox.fbox.exception;

/**
 * FBox HTTP 非 2xx/业务码异常
 */
public class FBoxApiException extends FBoxException {

    private static final long serialVersionUID = 1L;

    private final int httpStatus;
    private final int fboxCode;
    private final String responseBody;

    /**
     * Delegates with a null body, so getResponseBody returns null for exceptions built this way.
     */
    public FBoxApiException(int httpStatus, String message, int fboxCode) {
        this(httpStatus, message, fboxCode, null);
    }

    public FBoxApiException(int httpStatus, String message, int fboxCode, String responseBody) {
        super(message);
        this.httpStatus = httpStatus;
        this.fboxCode = fboxCode;
        this.responseBody = responseBody;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public int getFboxCode() {
        return fboxCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("FBox API error: HTTP ").append(httpStatus);
        // A code of 0 is left out of the text. Example: status 404, code 7 and message "missing"
        // end in "HTTP 404, code=7 (missing)", while code 0 and an empty message end in just "HTTP
        // 404".
        if (fboxCode != 0) sb.append(", code=").append(fboxCode);
        String base = super.getMessage();
        if (base != null && !base.isEmpty()) {
            sb.append(" (").append(base).append(")");
        }
        return sb.toString();
    }
}

package com.a.d;

/**
 * Stand-in for the error class of the networking library the app was built with, which no
 * registry serves under this name. ApiClient creates one for each failed request.
 */
public class a_2 extends Exception {

    private final int code;
    private final String body;
    private final String detail;

    public a_2(int code, String body, String detail, Throwable cause) {
        super(detail + " " + code + ": " + body, cause);
        this.code = code;
        this.body = body;
        this.detail = detail;
    }

    /** The HTTP status, or 0 when no answer came. */
    public int a() {
        return code;
    }

    /** The body of the error answer, or the network error's message. */
    public String b() {
        return body;
    }

    /** What failed: connectionError, responseFromServerError or parseError. */
    public String d() {
        return detail;
    }
}

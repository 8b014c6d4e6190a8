// Stand-in for the OpenSubtitles client library's status codes (com.drabelia.asyncsubtitles), called members only.
package com.drabelia.asyncsubtitles;

public enum OSStatus {
    OK(200), BAD_REQUEST(400), UNAUTHORIZED(401), NOT_FOUND(404), CONFLICT(409), UNAVAILABLE(503), UNKNOWN(-1);

    private final int code;

    OSStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The status of a server answer such as "200 OK"; an unknown or missing one gives UNKNOWN. */
    static OSStatus parse(String status) {
        if (status != null) {
            String code = status.split(" ")[0];
            for (OSStatus s : values()) {
                if (Integer.toString(s.code).equals(code)) return s;
            }
        }
        return UNKNOWN;
    }
}

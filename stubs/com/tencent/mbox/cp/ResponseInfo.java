package com.tencent.mbox.cp;

/**
 * Stand-in for the online game platform's reply status: 0 success, negative failure.
 */
public class ResponseInfo {
    private int code;

    public ResponseInfo(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

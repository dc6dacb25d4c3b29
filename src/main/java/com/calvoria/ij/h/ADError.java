package com.calvoria.ij.h;

/**
 * An ad failure as the listeners receive it: the network's or the library's error code and its
 * message.
 */
public final class ADError {
    private final int code;
    private final String msg;

    public ADError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        // Code 5 with msg "timeout" gives "5,timeout".
        return code + "," + msg;
    }
}

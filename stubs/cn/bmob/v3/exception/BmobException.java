// Stand-in for the Bmob SDK's error type (no registry serves the SDK): an error code and message,
// either sent by the stand-in server or 9016 (network) / 9015 (other) raised on this side.
package cn.bmob.v3.exception;

public class BmobException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

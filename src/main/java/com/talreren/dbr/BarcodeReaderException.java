/*
 * A checked exception that carries an integer error code beside its message; ImageUtilTest expects
 * -10007 for unsupported formats.
 */
package com.talreren.dbr;

public class BarcodeReaderException extends Exception {
    private final int errorCode;

    public BarcodeReaderException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

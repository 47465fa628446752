package com.microsoft.translator.local;

@SuppressWarnings("WeakerAccess")
class BaseResult {

    /**
     * Error code of the request.
     */
    public final int errorCode;

    /**
     * Message for the request error.
     */
    public final String errorMessage;

    /**
     * Constructor of this class.
     *
     * @param errorCode    Error code of the request.
     * @param errorMessage Message for the request error.
     */
    public BaseResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Return true if there was an error with the request.
     *
     * @return True if there was an error.
     */
    public boolean isError() {
        // Any nonzero code counts as an error, including negative ones. The message is not
        // checked.
        return errorCode != 0;
    }
}

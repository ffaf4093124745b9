// Stand-in of the HyperLog library: the error handed to HLCallback.onError when pushLogs fails.
package com.hypertrack.hyperlog.error;

public class HLErrorResponse {
    private final String errorMessage;

    public HLErrorResponse(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

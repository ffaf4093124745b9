// Stand-in of the HyperLog library: callback of HyperLog.pushLogs (success with the server's
// answer text, or an error).
package com.hypertrack.hyperlog;

import com.hypertrack.hyperlog.error.HLErrorResponse;

public abstract class HLCallback {
    public abstract void onSuccess(Object response);

    public abstract void onError(HLErrorResponse errorResponse);
}

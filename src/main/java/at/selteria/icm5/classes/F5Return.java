/*
 * Carries the result of a server request: an error flag, set from serverNotAvailable, and the
 * response text.
 */
package at.selteria.icm5.classes;

public class F5Return {

    private boolean error = true;
    private String response = "";

    public F5Return( boolean serverNotAvailable, String response )
    {
        this.error = serverNotAvailable;
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public boolean isError() {
        return error;
    }
}

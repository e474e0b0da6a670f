/*
 * Stand-in for Espressif's BluFi library (not served here): the device's status.
 */
package blufi.espressif.response;

public class BlufiStatusResponse {
    private final int opMode;

    public BlufiStatusResponse(int opMode) {
        this.opMode = opMode;
    }

    public int getOpMode() {
        return opMode;
    }
}

/*
 * Stand-in for Espressif's BluFi library (not served here): the device's BluFi version.
 */
package blufi.espressif.response;

public class BlufiVersionResponse {
    private final String versionString;

    public BlufiVersionResponse(String versionString) {
        this.versionString = versionString;
    }

    public String getVersionString() {
        return versionString;
    }
}

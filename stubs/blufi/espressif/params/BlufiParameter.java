/*
 * Stand-in for Espressif's BluFi library (not served here): the device's op modes.
 */
package blufi.espressif.params;

public interface BlufiParameter {
    int OP_MODE_STA = 1;
}

/*
 * Names the four phases a VPN session can be reported in.
 */
package app.bridge;

public enum VpnPhase {
    ACTIVE,
    BOOTSTRAP,
    INACTIVE,
    UNKNOWN
}

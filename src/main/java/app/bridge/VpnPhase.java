/*
 * Names the four phases a VPN session can be reported in.
 */
package app.bridge;

public enum VpnPhase {
    ACTIVE,
    BOOTSTRAP,
    INACTIVE,
    UNKNOWN;

    private static final Z1.a_2 $ENTRIES = new Z1.b_2(values());
}

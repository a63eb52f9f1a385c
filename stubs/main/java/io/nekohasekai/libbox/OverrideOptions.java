// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/** Options that override parts of a loaded config; the project passes them empty. */
public final class OverrideOptions {
}

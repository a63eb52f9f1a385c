// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/** Log lines pushed to a command client; the project never reads them. */
public interface LogIterator {
}

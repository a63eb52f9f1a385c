/*
 * Holds a private lambda that maps a libbox network interface to its name.
 */
package ru.daltarex.daltarex_flutter_app

import io.nekohasekai.libbox.NetworkInterface

private val interfaceNameSelector = InterfaceNameSelector@ { it: NetworkInterface ->
    return@InterfaceNameSelector it.name
}

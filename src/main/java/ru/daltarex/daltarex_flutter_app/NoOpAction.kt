/*
 * Provides a private lambda that takes no arguments and does nothing.
 */
package ru.daltarex.daltarex_flutter_app

private val NoOpAction = { }

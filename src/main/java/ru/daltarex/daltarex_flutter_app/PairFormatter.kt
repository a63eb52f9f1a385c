/*
 * Formats a string pair as key=value, for example ("a", "b") becomes "a=b".
 */
package ru.daltarex.daltarex_flutter_app

private val pairFormatter = PairFormatter@ { it: Pair<String, String> ->
        return@PairFormatter "${it.first}=${it.second}"
    }

/*
 * Sends result code 1 with an empty bundle, and skips the send when the receiver is null.
 */
package ru.daltarex.daltarex_flutter_app

import android.os.Bundle
import android.os.ResultReceiver

internal fun ResultReceiver?.sendResult() {
    this?.send(1, Bundle())
}

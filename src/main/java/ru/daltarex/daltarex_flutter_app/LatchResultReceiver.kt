/*
 * Releases a countdown latch when a result arrives with code 1, the code that sendResult sends;
 * any other code leaves the latch untouched.
 */
package ru.daltarex.daltarex_flutter_app

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

import java.util.concurrent.CountDownLatch

private class LatchResultReceiver(private val latch: CountDownLatch, handler: Handler) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (resultCode == 1) {
            latch.countDown()
        }
    }
}

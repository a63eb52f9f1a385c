/*
 * Defines a broadcast receiver whose handler ignores the incoming intent and only writes a refusal
 * warning to the log; the companion sets of action names, delays, sample counts and test modes are
 * not read by that handler.
 */
package ru.daltarex.daltarex_flutter_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class ColiseumControlReceiver : BroadcastReceiver() {

    companion object {
        val allowedActions: Set<String> = setOf(
            "status",
            "start",
            "stop",
            "report",
            "import_fixture",
            "game_gate_start",
            "game_gate_stop",
        )
        val gateActions: Set<String> = setOf(
            "game_gate_start",
            "game_gate_stop",
        )
        val shortDelays: Set<Int> = setOf(10, 30)
        val longDelays: Set<Int> = setOf(15, 30, 60)
        val sampleCounts: Set<Int> = setOf(1, 2, 5, 10, 100)
        val testModes: Set<String> = setOf(
            "interleaved",
            "interleaved_candidate_first",
            "interleaved_balanced_order",
            "interleaved_randomized_balanced_order",
            "crossover",
            "paired",
            "idle_resume_control",
            "idle_resume_candidate",
        )
    }

    /**
     * Every broadcast, whatever its action or extras, gets the same warning and no further work or
     * reply.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.w("DALTAREX_COLOSSEUM", "refused non_coliseum_build")
    }

}

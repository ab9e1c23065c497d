package com.torveno

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, while IO coroutines and the stand-in work. */
fun waitFor(what: String = "the screen", done: () -> Boolean) {
    // Gives up after 20 seconds and names [what] in the failure.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets background threads progress between looper drains.
        Thread.sleep(20)
    }
}

package com.torveno.util

/**
 * Keeps no state, so each call returns the JVM default zone as it is at that moment.
 */
object DeviceTimezone {
    /** IANA id of the device zone, e.g. "America/Porto_Velho". */
    fun id(): String = java.util.TimeZone.getDefault().id
}

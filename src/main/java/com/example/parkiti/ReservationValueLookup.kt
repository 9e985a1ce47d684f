package com.example.parkiti

/**
 * Looks up a key in the map, returning null when it is absent.
 */
class ReservationValueLookup(private val values: Map<String, Any?>) : (String) -> Any? {
    override fun invoke(key: String): Any? = values[key]
}

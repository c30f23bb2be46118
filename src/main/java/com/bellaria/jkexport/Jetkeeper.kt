package com.bellaria.jkexport

/** Jetkeeper's reading of a group's SubItemsDefaultSelected count (null when the website gives none). */
object Jetkeeper {
    /** A group that allows exactly one pick; only such a group gets a preselected default. */
    fun itemCountIsOne(itemCount: Int?): Boolean = prefer(itemCount, 1) == 1

    /** One pick is a single choice, more are a multiple choice. */
    fun selectionType(itemCount: Int?): String = if (itemCountIsOne(itemCount)) "single" else "multiple"

    /** The given count, or [fallback] when there is none. */
    fun prefer(count: Int?, fallback: Int): Int = count ?: fallback
}

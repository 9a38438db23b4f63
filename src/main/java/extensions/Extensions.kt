/*
 * Small null helpers: defaults for nullable Boolean, Int and Long, and null checks whose contracts
 * let callers use the receiver as non-null afterwards.
 */
@file:OptIn(ExperimentalContracts::class)

package extensions

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

fun Any?.isNotNull(): Boolean {
    // After if (x.isNotNull()), the compiler smart-casts x to non-null.
    contract { returns(true) implies (this@isNotNull != null) }
    return this != null
}

fun Any?.isNull(): Boolean {
    contract { returns(false) implies (this@isNull != null) }
    return this == null
}

fun Boolean?.orFalse(): Boolean = this ?: false

// The same as a plain call, orFalse(value)
@JvmName("orFalseOf")
fun orFalse(value: Boolean?): Boolean = value.orFalse()

fun Boolean?.orTrue(): Boolean = this ?: true

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L

// Null or not a number gives 0
fun String?.toLongOrZero(): Long = this?.toLongOrNull() ?: 0L

fun Int.isGreaterThan(other: Int): Boolean = this > other

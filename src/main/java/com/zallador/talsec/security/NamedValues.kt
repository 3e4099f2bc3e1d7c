/*
 * Pairs a name with a nullable string array, and generated equality compares the array by
 * reference.
 */
package com.zallador.talsec.security

data class NamedValues(@JvmField val name: String, @JvmField val values: Array<String>?)

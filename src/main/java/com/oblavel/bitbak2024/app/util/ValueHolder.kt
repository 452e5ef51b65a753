package com.oblavel.bitbak2024.app.util

/** A per-thread value; kind 4 holds a java.util.Random. */
class ValueHolder(val kind: Int) : ThreadLocal<Any?>() {
    override fun initialValue(): Any? = when (kind) {
        4 -> java.util.Random()
        else -> null
    }
}

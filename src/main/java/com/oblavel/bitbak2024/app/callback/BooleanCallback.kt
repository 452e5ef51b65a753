/*
 * A single-method callback with an untyped value; callers must check its type.
 */
package com.oblavel.bitbak2024.app.callback

/**
 * A callback of one value: true when the ad finished as hoped, or a message string when it failed.
 */
fun interface BooleanCallback {
    operator fun invoke(value: Any?)
}

/*
 * Empty singleton function used as the default negative-button callback.
 */
package com.bravevo.withme.ui

internal object DefaultNegativeAction: () -> Unit {
    override fun invoke() {
    }
}

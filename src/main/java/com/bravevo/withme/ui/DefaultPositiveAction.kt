/*
 * Empty singleton function used as the default positive-button callback.
 */
package com.bravevo.withme.ui

internal object DefaultPositiveAction: () -> Unit {
    override fun invoke() {}
}

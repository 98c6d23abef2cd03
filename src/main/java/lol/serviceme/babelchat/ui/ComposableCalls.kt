/*
 * Each of these functions takes an explicit composer and change flags, wraps one screen composable
 * in a lambda, and runs it through runComposable.
 */
package lol.serviceme.babelchat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import lol.serviceme.babelchat.data.MetalPriceDetail
import lol.serviceme.babelchat.data.MetalPriceSnapshot

// The compiled calling convention of the screen's composables, as the decompiled item classes call
// them: each runs the composable with the composer it is given.

internal fun SmmPriceRow(snapshot: MetalPriceSnapshot, detail: MetalPriceDetail, composer: Composer, changed: Int) =
    runComposable(composer, changed) { snapshot.SmmPriceRow(detail) }

internal fun EmptyMarketState(isLoading: Boolean, onRefresh: () -> Unit, composer: Composer, changed: Int) =
    runComposable(composer, changed) { EmptyMarketState(isLoading, onRefresh) }

internal fun MetalPriceDetailRow(detail: MetalPriceDetail, price: String, unit: String, composer: Composer, changed: Int) =
    runComposable(composer, changed) { MetalPriceDetailRow(detail, price, unit) }

/**
 * The unchecked cast invokes the composable lambda as a function of the composer and change flags,
 * so the content runs inside the composition that this composer belongs to.
 */
@Suppress("UNCHECKED_CAST")
private fun runComposable(composer: Composer, changed: Int, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer, changed)

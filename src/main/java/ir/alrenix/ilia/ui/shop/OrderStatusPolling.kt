/*
 * Polls the order by code while its payment is still running, putting each fetched order into
 * shared state. It sets checking during the run and clears any earlier error first.
 */
package ir.alrenix.ilia.ui.shop

import androidx.compose.runtime.MutableState

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.ApiException
import ir.alrenix.ilia.data.Order

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun pollOrderStatus(
    code: String,
    checking: MutableState<Boolean>,
    error: MutableState<String?>,
    order: MutableState<Order?>,
) {
    checking.value = true
    error.value = null
    // Re-checks the order a few times while its payment is still in progress.
    run polling@{
        // At most five fetches. A delay follows every attempt that does not stop the loop, so the
        // worst case is five requests plus five 2500 ms waits, 12.5 seconds in total.
        repeat(5) {
            try {
                val current = AppGraph.api.order(code)
                order.value = current
                // Stops once the order leaves pending_payment or payment is no longer started;
                // both must hold to keep polling.
                if (current.status != "pending_payment" || current.payment != "started") return@polling
            } catch (err: CancellationException) {
                throw err
            } catch (err: ApiException) {
                error.value = err.message
                return@polling
            }
            delay(2500)
        }
    }
    checking.value = false
}

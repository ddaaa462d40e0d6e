/*
 * Shows a delete text button; pressing it removes the existing item from the store if there is
 * one, closes the dialog, then calls onBack.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.alrenix.ilia.calendar.PersonalItem
import ir.alrenix.ilia.calendar.PersonalStore

internal class PersonalEditDeleteButton(
    private val old: PersonalItem?,
    private val store: PersonalStore,
    private val onBack: () -> Unit,
    private val dialog: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // When old is null nothing is deleted, but the dialog is still cleared and onBack still
        // runs, in that order.
        TextButton(
            onClick = {
                old?.let { store.delete(it.id) }
                dialog.value = null
                onBack()
            },
            content = { Text("حذف") },
        )
    }
}

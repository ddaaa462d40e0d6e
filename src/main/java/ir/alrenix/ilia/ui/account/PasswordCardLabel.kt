/*
 * Picks the gold label for the password card's toggle from whether the form is open and whether a
 * password already exists.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ir.alrenix.ilia.ui.theme.Ilia

@Composable
fun RowScope.PasswordCardLabel(hasPassword: Boolean, open: State<Boolean>) {
    Text(
        when {
            open.value -> "انصراف"
            hasPassword -> "تغییر رمز"
            else -> "گذاشتن رمز"
        },
        color = Ilia.colors.gold,
    )
}

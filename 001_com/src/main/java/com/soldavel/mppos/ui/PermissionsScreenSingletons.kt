/*
 * Holds composable title and icon lambdas in an object's vals, so they are created once and
 * callers reuse the same lambda instances instead of allocating new ones.
 */
package com.soldavel.mppos.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.users_role_defaults

internal object PermissionsScreenSingletons {
    internal val roleDefaultsTitle: @Composable (() -> Unit) = @Composable {
        // The string is resolved when the lambda runs inside composition, not when the object is
        // initialized.
        Text(stringResource(Res.string.users_role_defaults))
    }
    internal val backIcon: @Composable (() -> Unit) = @Composable {
        // A null content description leaves the icon unlabeled for accessibility services.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }
    internal val saveIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Default.Save, null)
    }
}

@file:JvmName("n0_2")

package androidx.lifecycle

import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Returns the owner's default creation extras, or the empty extras
 * when the owner does not provide any.
 */
fun a(owner: ViewModelStoreOwner): CreationExtras =
    if (owner is HasDefaultViewModelProviderFactory) {
        // Only owners of type HasDefaultViewModelProviderFactory supply their own extras.
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }

@file:JvmName("n0_2")

package androidx.lifecycle

/**
 * Returns the owner's default creation extras, or the empty extras
 * when the owner does not provide any.
 */
fun a(owner: p0_2): t1.a_2 =
    if (owner is j_2) {
        // Only owners of type j_2 supply their own extras.
        owner.defaultViewModelCreationExtras
    } else {
        t1.a_2.a_3.b
    }

/*
 * Checks a against two owners. For an activity that supplies its own default creation extras the
 * test expects that very object back. For a bare ViewModelStoreOwner it expects
 * CreationExtras.Empty.
 */
package androidx.lifecycle

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefaultExtrasTest {

    // this activity version leaves its extras Empty: give it some of its own to tell them apart
    class ExtrasActivity : ComponentActivity() {
        /**
         * A fresh instance per activity, so assertSame can pass only on this exact object.
         */
        val extras = MutableCreationExtras()
        override fun getDefaultViewModelCreationExtras(): CreationExtras = extras
    }

    @Test
    fun extrasComeFromOwnersThatHaveDefaultsElseEmpty() {
        val activity = Robolectric.buildActivity(ExtrasActivity::class.java).setup().get()
        assertSame(activity.extras, a(activity))
        // This owner has only a new ViewModelStore and no defaults of its own.
        assertSame(CreationExtras.Empty, a(ViewModelStoreOwner { ViewModelStore() }))
    }
}

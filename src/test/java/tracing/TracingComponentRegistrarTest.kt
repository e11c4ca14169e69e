package tracing

import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.ComponentRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTrace

@RunWith(RobolectricTestRunner::class)
class TracingComponentRegistrarTest {

    private fun runtime(vararg components: Component<*>) = ComponentRuntime.builder { it.run() }
        .addComponentRegistrar { components.toList() }
        .setProcessor(TracingComponentRegistrar())
        .build()

    private fun closed() = ShadowTrace.getPreviousSections().toList()

    @Before
    fun reset() = ShadowTrace.reset()

    @Test
    fun namedComponentsAreTracedUnnamedPassedOn() {
        val named = StringBuilder()
        val unnamed = Component.of(1, Int::class.javaObjectType)
        val runtime = runtime(
            Component.builder(StringBuilder::class.java).name("sb").factory { named }.build(), unnamed)
        assertSame(named, runtime.get(StringBuilder::class.java))
        assertEquals(1, runtime.get(Int::class.javaObjectType))
        assertEquals(listOf("sb"), closed())
        assertTrue(ShadowTrace.getCurrentSections().isEmpty())
        assertSame(unnamed, TracingComponentRegistrar().processRegistrar(ComponentRegistrar { listOf(unnamed) }).single())
    }

    @Test
    fun throwingFactoryStillClosesItsTrace() {
        val runtime = runtime(Component.builder(StringBuilder::class.java).name("boom")
            .factory { throw IllegalStateException("boom") }.build())
        assertThrows(IllegalStateException::class.java) { runtime.get(StringBuilder::class.java) }
        assertTrue(ShadowTrace.getCurrentSections().isEmpty())
        assertEquals(listOf("boom"), closed())
    }
}

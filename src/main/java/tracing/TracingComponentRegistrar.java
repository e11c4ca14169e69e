package tracing;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import u8.d_2;
import u8.e_2;
import u8.j_2;

public class TracingComponentRegistrar implements j_2 {

    /**
     * end() sits in finally so every begin() is closed, even when the factory throws.
     */
    private static Object traceCall(String metricName, d_2 component, e_2 container) {
        try {
            ComponentTrace.begin(metricName);
            return component.f().a(container);
        } finally {
            ComponentTrace.end();
        }
    }

    // Wraps the factory of every named component so that its creation is traced.
    @Override
    public List<d_2<?>> a(ComponentRegistrar registrar) {
        List<d_2<?>> result = new ArrayList<>();
        for (d_2<?> component :registrar.getComponents()) {
            String metricName = component.g();
            if(metricName != null) {
                // component is reassigned below, so the lambda captures this final copy and calls
                // the unwrapped original rather than itself.
                final d_2<?> current = component;
                component = component.r((container) -> traceCall(metricName, current, container));
            }
            result.add(component);
        }
        return result;

    }
}

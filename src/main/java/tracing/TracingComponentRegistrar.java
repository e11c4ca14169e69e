/*
 * Wraps each named Firebase component's factory so that creating the component runs between
 * ComponentTrace.begin and ComponentTrace.end, with the component name as the metric. Unnamed
 * components pass through unchanged, and the list keeps the registrar's order.
 */
package tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {

    /**
     * The finally block ends the trace even when the factory throws, so every begin is paired with
     * an end.
     */
    private static Object traceCall(String metricName, Component component, ComponentContainer container) {
        try {
            ComponentTrace.begin(metricName);
            return component.getFactory().create(container);
        } finally {
            ComponentTrace.end();
        }
    }

    // Wraps the factory of every named component so that its creation is traced.
    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> result = new ArrayList<>();
        for (Component<?> component :registrar.getComponents()) {
            String metricName = component.getName();
            if(metricName != null) {
                // Keeps the original component, because component is reassigned below; calling the
                // reassigned one from the lambda would make the factory call itself.
                final Component<?> current = component;
                component = ((Component<Object>) component).withFactory((container) -> traceCall(metricName, current, container));
            }
            result.add(component);
        }
        return result;

    }
}

/*
 * Holds request headers as name/value pairs in the order they were added. A Builder collects the
 * pairs, and build() freezes a copy of them. Repeated names are all kept.
 */
package http;

import java.util.ArrayList;
import java.util.List;

/**
 * The headers of a request, in the order they were added.
 */
public final class HttpHeaders {

    /**
     * The list is flat: names sit at even indices and each value follows its name, so its size is
     * always even.
     */
    private final List<String> namesAndValues;

    private HttpHeaders(Builder builder) {
        // Copying the builder's list means adds made after build() don't reach headers that were
        // already built.
        this.namesAndValues = new ArrayList<>(builder.namesAndValues);
    }

    /** The first value added under name (case-insensitive), or null. */
    public String get(String name) {
        // Steps by 2 so only names are compared. With duplicates, the earliest pair wins:
        // add("A","1").add("a","2") gives get("A") == "1".
        for (int i = 0; i < namesAndValues.size(); i += 2) {
            if (name.equalsIgnoreCase(namesAndValues.get(i))) return namesAndValues.get(i + 1);
        }
        return null;
    }

    public static final class Builder {

        private final List<String> namesAndValues = new ArrayList<>();

        public Builder add(String name, String value) {
            namesAndValues.add(name);
            namesAndValues.add(value);
            return this;
        }

        public HttpHeaders build() {
            return new HttpHeaders(this);
        }
    }
}

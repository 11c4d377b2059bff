/*
 * Replacement for ksoap2: a call (namespace and method name) or an answer, with its named properties in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<String> propertyNames = new ArrayList<>();
    private final List<Object> propertyValues = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String propertyName, Object value) {
        propertyNames.add(propertyName);
        propertyValues.add(value);
        return this;
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    /**
     * Gives null for a null value, where ksoap2 calls toString on the value and fails.
     */
    public String getPropertyAsString(int index) {
        Object value = propertyValues.get(index);
        return value == null ? null : value.toString();
    }
}

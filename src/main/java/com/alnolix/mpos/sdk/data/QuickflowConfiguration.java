package com.alnolix.mpos.sdk.data;

/**
 * Contains the Quickflow configuration.
 *
 * This information includes the field {@code enabled}.
 */

public class QuickflowConfiguration {

    /*
     * Fields
     */

    public final Boolean enabled;

    /*
     * Public
     */

    /**
     * Creates a Quickflow configuration object with the specified parameters.
     *
     * @param enabled     whether Quickflow is enabled
     */
    public QuickflowConfiguration(Boolean enabled) {
        // Null is accepted here, and then isEnabled would throw when it unboxes the value.
        this.enabled = enabled;
    }

    /**
     * Returns whether Quickflow is enabled.
     *
     * @return whether Quickflow is enabled
     */
    public boolean isEnabled() {
        // Auto-unboxing throws NullPointerException if the object was built with a null value.
        return this.enabled;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        return "QuickflowConfiguration{" +
                "enabled=" + enabled +
                '}';
    }
}

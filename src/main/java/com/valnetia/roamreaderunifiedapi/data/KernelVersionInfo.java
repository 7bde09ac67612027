/*
 * Holds one kernel's index, application name and version as an immutable value, built only through
 * newInstance. equals and hashCode both use all three fields, so instances behave consistently as
 * map keys and set members. toString renders the same three fields as a JSON object.
 */
package com.valnetia.roamreaderunifiedapi.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Objects;

/**
 * One EMV kernel of the reader: its number, application name and version. toString is a JSON
 * object.
 */
public final class KernelVersionInfo implements Serializable {
    private final int index;
    private final String applicationName, applicationVersion;

    private KernelVersionInfo(int index, String applicationName, String applicationVersion) {
        this.index = index;
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
    }

    /**
     * This is the only way to build an instance, since the constructor is private.
     */
    public static KernelVersionInfo newInstance(int index, String applicationName, String applicationVersion) {
        return new KernelVersionInfo(index, applicationName, applicationVersion);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof KernelVersionInfo))
            return false;
        KernelVersionInfo other = (KernelVersionInfo) object;
        // Two infos are equal only when index, name and version all match. instanceof also rejects
        // null.
        return index == other.index && applicationName.equals(other.applicationName) && applicationVersion.equals(other.applicationVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, applicationName, applicationVersion);
    }

    @Override
    public String toString() {
        try {
            // Example: index 2, name "A" and version "1.0" give
            // {"kernel_index":2,"application_name":"A","application_version":"1.0"}. The key order
            // is not promised.
            return new JSONObject().put("kernel_index", index).put("application_name", applicationName)
                    .put("application_version", applicationVersion).toString();
        } catch (JSONException e) {
            // put declares JSONException. If it is thrown, toString falls back to an empty object
            // instead of failing.
            return "{}";
        }
    }
}

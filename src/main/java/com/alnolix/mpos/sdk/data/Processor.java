package com.alnolix.mpos.sdk.data;

/**
 * Contains information about an individual processor.
 *
 */
public class Processor {

    /*
     * Fields
     */

    public final String name;

    /**
     * The profile and its last-modified value are strings taken as given and are never parsed.
     */
    public final String processorProfile;

    public final String processorProfileLastModified;

    /*
     * Public
     */

    /**
     * Creates a processor object with the specified parameters.
     *
     * @param name the name of the processor
     * @param processorProfile the name of the processor profile
     * @param processorProfileLastModified the last modification of the processor profile
     */
    public Processor(String name, String processorProfile, String processorProfileLastModified) {
        // Every field is final and assigned once here; nulls are allowed.
        this.name = name;
        this.processorProfile = processorProfile;
        this.processorProfileLastModified = processorProfileLastModified;
    }

    /**
     * Returns the name of the processor.
     *
     * @return the name of the processor
     */
    public String getName() {
        return name;
    }

    /**
     * Return the name of the processor profile.
     *
     * @return the name of the processor profile
     */
    public String getProcessorProfile() {
        return processorProfile;
    }

    /**
     * Returns the last modification of the processor profile.
     *
     * @return the last modification of the processor profile
     */
    public String getProcessorProfileLastModified() {
        return processorProfileLastModified;
    }

    /**
     * Returns this object as a string.
     *
     * @return this object represented as a string
     */
    @Override
    public String toString() {
        // Log output only; each value is quoted, so null prints as 'null'.
        return "Processor{" +
                "name='" + name + '\'' +
                ", processorProfile='" + processorProfile + '\'' +
                ", processorProfileLastModified='" + processorProfileLastModified + '\'' +
                '}';
    }
}

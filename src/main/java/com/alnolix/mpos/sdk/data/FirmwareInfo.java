package com.alnolix.mpos.sdk.data;

/**
 * Contains information about an individual firmware package.
 *
 * This information includes the fields {@code processorProfileName, processorProfileVersion, firmwareVersion,
 * firmwareDescription, firmwareFileSize}.
 */
public class FirmwareInfo {

    /*
     * Fields
     */

    public String processorProfileName;
    /**
     * The three version and description fields are kept as strings, so no format is checked or
     * parsed here.
     */
    public String processorProfileVersion;
    public String firmwareVersion;
    public String firmwareDescription;
    /**
     * Boxed Long, so a size can be absent; callers that unbox it must handle null.
     */
    public Long firmwareFileSize;

    /*
     * Public
     */

    public FirmwareInfo(String processorProfileName,
                        String processorProfileVersion,
                        String firmwareVersion,
                        String firmwareDescription,
                        Long firmwareFileSize) {
        // Every argument is stored as given, with no null checks or copies; the fields stay public
        // and mutable afterward.
        this.processorProfileName = processorProfileName;
        this.processorProfileVersion = processorProfileVersion;
        this.firmwareVersion = firmwareVersion;
        this.firmwareDescription = firmwareDescription;
        this.firmwareFileSize = firmwareFileSize;
    }

    /**
     * Gets the firmware description.
     * @return firmware description
     */
    public String getFirmwareDescription() {
        return firmwareDescription;
    }

    /**
     * Gets the firmware file size.
     * @return the file size
     */
    public Long getFirmwareFileSize() {
        return firmwareFileSize;
    }

    /**
     * Gets the firmware version.
     * @return the firmware version
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Gets the processor profile name.
     * @return Processor profile name
     */
    public String getProcessorProfileName() {
        return processorProfileName;
    }

    /**
     * Gets the processor profile version.
     * @return processor profile version
     */
    public String getProcessorProfileVersion() {
        return processorProfileVersion;
    }

    /**
     * Returns this object as a string.
     *
     * @return this object represented as a string
     */
    @Override
    public String toString() {
        // Output is meant for logs only; the quoting is not uniform across fields, so nothing
        // should parse this string.
        return "FirmwareInfo{" +
                "'processorProfileName='" + processorProfileName + '\'' +
                ", processorProfileVersion=" + processorProfileVersion + '\'' +
                ", firmwareVersion=" + firmwareVersion + '\'' +
                ", firmwareDescription='" + firmwareDescription + '\'' +
                ", firmwareFileSize=" + firmwareFileSize + '\'' +
                '}';
    }
}

package com.alnolix.mpos.sdk.data;

import java.util.List;

/**
 * Represents information about a firmware package.
 *
 * This information includes the package name, version info, and compatible processor profiles.
 */
public class FirmwarePackageInfo {

    /*
     * Fields
     */

    /**
     * The firmware package name.
     */
    public final String packageName;
    /**
     * The firmware package version info.
     */
    public final String versionInfo;
    /**
     * The compatible processor profiles.
     */
    public final List<String> compatibleProcessorProfiles;

    /*
     * Public
     */

    /**
     * Creates a firmware package info object with the specified package name, version info, and compatible
     * processor profiles.
     *
     * @param packageName the package name
     * @param versionInfo the version info
     * @param compatibleProcessorProfiles the compatible processor profiles
     */
    public FirmwarePackageInfo(String packageName, String versionInfo, List<String> compatibleProcessorProfiles) {
        // The list reference is stored as passed, so later changes to the caller's list show
        // through this object even though the field is final.
        this.packageName = packageName;
        this.versionInfo = versionInfo;
        this.compatibleProcessorProfiles = compatibleProcessorProfiles;
    }

    /**
     * Gets the compatible processor profile strings.
     *
     * @return the compatible processor profile strings
     */
    public List<String> getCompatibleProcessorProfiles() {
        // Returns the stored reference itself, so callers can change the list this object holds.
        return compatibleProcessorProfiles;
    }

    /**
     * Gets the package name.
     *
     * @return the package name
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Gets the version information.
     *
     * @return the version information
     */
    public String getVersionInfo() {
        return versionInfo;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        // The list prints through its own toString, giving bracketed, comma-separated entries.
        return "FirmwarePackageInfo{" +
                "packageName='" + packageName + '\'' +
                ", versionInfo='" + versionInfo + '\'' +
                ", compatibleProcessorProfiles=" + compatibleProcessorProfiles +
                '}';
    }
}

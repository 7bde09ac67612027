/*
 * Parses a fixed-layout, 1064-byte version response into text fields describing the reader's
 * contact and contactless applications, level 1 hardware and software, level 2 software, fifteen
 * kernel entries, PED version, hardware type and device type. Instances come only from
 * newInstance, and the constructor fills every field once, with no setter reassigning them later.
 * equals and hashCode cover the same twelve fields, so equal objects hash alike, and toString
 * renders the fields as a JSON object.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReaderVersionInfoExt implements Serializable {
    private static final String logTag = "ReaderVersionInfoExt";

    private String contactReaderApplication;
    private String contactlessReaderApplication;
    private String hardwareNameL1;
    private String hardwareVersionL1;
    private String softwareNameL1;
    private String softwareVersionL1;
    private String softwareNameL2;
    private String softwareVersionL2;
    private List<KernelVersionInfo> kernelInfo;
    private String pedVersion;
    private String hardwareType;
    private String deviceType;

    /**
     * Fields are read in order at a running offset. The eight header fields take
     * 64+64+64+10+64+10+64+10 = 350 bytes, the fifteen kernel entries of 32+10 bytes take 630,
     * then come the PED version (10), hardware type (64) and device type (10), ending exactly at
     * 1064. A shorter array leaves every field, kernelInfo included, null, and bytes past 1064 are
     * ignored.
     */
    private ReaderVersionInfoExt(byte[] rspData) {
        if (rspData.length >= 1064) {
            try {
                int index = 0;

                contactReaderApplication = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 64).trim();
                index += 64;
                contactlessReaderApplication = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 64).trim();
                index += 64;

                hardwareNameL1 = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 64).trim();
                index += 64;
                hardwareVersionL1 = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 10).trim();
                index += 10;
                softwareNameL1 = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 64).trim();
                index += 64;
                softwareVersionL1 = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 10).trim();
                index += 10;

                softwareNameL2 = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 64).trim();
                index += 64;
                softwareVersionL2 = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 10).trim();
                index += 10;
                kernelInfo = new ArrayList<KernelVersionInfo>();
                // Kernel entries are numbered 1 to 15, not from 0; entry 1 starts at offset 350
                // and entry 15 at 350 + 14 * 42 = 938.
                for (int i = 1; i < 16; i++) {
                    String applicationName = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 32).trim();
                    index += 32;
                    String applicationVersion = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 10).trim();
                    index += 10;
                    kernelInfo.add(KernelVersionInfo.newInstance(i, applicationName, applicationVersion));
                }

                pedVersion = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 10).trim();
                // The PED version is the only field filtered for non-ASCII characters, after
                // trimming.
                pedVersion = StringUtils.replaceNonASCIICharacters(pedVersion);
                index += 10;

                hardwareType = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 64).trim();
                index += 64;
                deviceType = ByteUtils.byteArray2StringFromIndexWithLength(rspData, index, 10).trim();
            } catch (Exception ex) {
                LogUtils.write(logTag, ex);
            }
        }
    }

    public static ReaderVersionInfoExt newInstance(byte[] rspData) {
        return new ReaderVersionInfoExt(rspData);
    }

    /**
     * Compares all twelve fields through their getters, treating two nulls as equal; the kernel
     * lists compare element by element through List.equals.
     */
    @Override
    public boolean equals(Object object) {
        // self check
        if (this == object)
            return true;
        // null check
        if (object == null)
            return false;

        // type check and cast
        if (getClass() != object.getClass())
            return false;

        ReaderVersionInfoExt readerVersionInfoExt = (ReaderVersionInfoExt) object;

        if (!equalsNullable(this.getContactReaderApplication(), readerVersionInfoExt.getContactReaderApplication()))
            return false;

        if (!equalsNullable(this.getContactlessReaderApplication(), readerVersionInfoExt.getContactlessReaderApplication()))
            return false;

        if (!equalsNullable(this.getHardwareNameL1(), readerVersionInfoExt.getHardwareNameL1()))
            return false;

        if (!equalsNullable(this.getHardwareVersionL1(), readerVersionInfoExt.getHardwareVersionL1()))
            return false;

        if (!equalsNullable(this.getSoftwareNameL1(), readerVersionInfoExt.getSoftwareNameL1()))
            return false;

        if (!equalsNullable(this.getSoftwareVersionL1(), readerVersionInfoExt.getSoftwareVersionL1()))
            return false;

        if (!equalsNullable(this.getSoftwareNameL2(), readerVersionInfoExt.getSoftwareNameL2()))
            return false;

        if (!equalsNullable(this.getSoftwareVersionL2(), readerVersionInfoExt.getSoftwareVersionL2()))
            return false;

        if (!equalsNullable(this.getKernelInfo(), readerVersionInfoExt.getKernelInfo()))
            return false;

        if (!equalsNullable(this.getPedVersion(), readerVersionInfoExt.getPedVersion()))
            return false;

        if (!equalsNullable(this.getHardwareType(), readerVersionInfoExt.getHardwareType()))
            return false;

        if (!equalsNullable(this.getDeviceType(), readerVersionInfoExt.getDeviceType()))
            return false;

        return true;
    }

    private static boolean equalsNullable(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public String getContactReaderApplication() {
        return contactReaderApplication;
    }

    public String getContactlessReaderApplication() {
        return contactlessReaderApplication;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getHardwareNameL1() {
        return hardwareNameL1;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public String getHardwareVersionL1() {
        return hardwareVersionL1;
    }

    public List<KernelVersionInfo> getKernelInfo() {
        return kernelInfo;
    }

    public String getPedVersion() {
        return pedVersion;
    }

    public String getSoftwareNameL1() {
        return softwareNameL1;
    }

    public String getSoftwareNameL2() {
        return softwareNameL2;
    }

    public String getSoftwareVersionL1() {
        return softwareVersionL1;
    }

    public String getSoftwareVersionL2() {
        return softwareVersionL2;
    }

    /**
     * Combines the same fields as equals with the usual 31-based scheme, counting null as 0, so
     * the result stays consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((contactReaderApplication == null) ? 0 : contactReaderApplication.hashCode());
        result = prime * result + ((contactlessReaderApplication == null) ? 0 : contactlessReaderApplication.hashCode());
        result = prime * result + ((hardwareNameL1 == null) ? 0 : hardwareNameL1.hashCode());
        result = prime * result + ((hardwareVersionL1 == null) ? 0 : hardwareVersionL1.hashCode());
        result = prime * result + ((softwareNameL1 == null) ? 0 : softwareNameL1.hashCode());
        result = prime * result + ((softwareVersionL1 == null) ? 0 : softwareVersionL1.hashCode());
        result = prime * result + ((softwareNameL2 == null) ? 0 : softwareNameL2.hashCode());
        result = prime * result + ((softwareVersionL2 == null) ? 0 : softwareVersionL2.hashCode());
        result = prime * result + ((kernelInfo == null) ? 0 : kernelInfo.hashCode());
        result = prime * result + ((pedVersion == null) ? 0 : pedVersion.hashCode());
        result = prime * result + ((hardwareType == null) ? 0 : hardwareType.hashCode());
        result = prime * result + ((deviceType == null) ? 0 : deviceType.hashCode());
        return result;
    }

    /**
     * Builds a JSON object with snake_case keys; org.json's put drops a key whose value is null,
     * so fields left null by a short response are absent rather than set to null. Kernel entries
     * are re-parsed from their own toString output, so that output must be JSON object text. A
     * JSONException anywhere is logged, and whatever was added before it is still returned.
     */
    @Override
    public String toString() {
        JSONObject rspObject = new JSONObject();
        try {
            rspObject.put("contact_reader_application", getContactReaderApplication());
            rspObject.put("contactless_reader_application", getContactlessReaderApplication());
            rspObject.put("l1_hardware_name", getHardwareNameL1());
            rspObject.put("l1_hardware_version", getHardwareVersionL1());
            rspObject.put("l1_software_name", getSoftwareNameL1());
            rspObject.put("l1_software_version", getSoftwareVersionL1());
            rspObject.put("l2_software_name", getSoftwareNameL2());
            rspObject.put("l2_software_version", getSoftwareVersionL2());
            JSONArray jsonArray = new JSONArray();
            // kernel_info is still written, as an empty array, when kernelInfo is null.
            if (getKernelInfo() != null) {
                for (KernelVersionInfo kernelVersionInfo : getKernelInfo()) {
                    jsonArray.put(new JSONObject(kernelVersionInfo.toString()));
                }
            }
            rspObject.put("kernel_info", jsonArray);
            rspObject.put("ped_version", getPedVersion());
            rspObject.put("hardware_type", getHardwareType());
            rspObject.put("device_type", getDeviceType());
        } catch (JSONException jsonException) {
            LogUtils.write(logTag, jsonException);
        }
        return rspObject.toString();
    }
}

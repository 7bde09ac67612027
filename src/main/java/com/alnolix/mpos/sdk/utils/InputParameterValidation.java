/*
 * Static guards that check inputs and throw IllegalArgumentException carrying the caller's message
 * when a value is null, a list is empty, an int is out of bounds, or a device list holds types
 * missing from a supported list.
 */
package com.alnolix.mpos.sdk.utils;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import java.util.ArrayList;
import java.util.List;

public class InputParameterValidation {

	/**
	 * Passes a null message, so the thrown exception has no detail message.
	 */
	public static void requiresNonNull(Object value) throws IllegalArgumentException {
		requiresNonNull(value, null);
	}

	public static void requiresNonNull(Object value, String failureMessage) throws IllegalArgumentException {
		if (value==null) {
			throw new IllegalArgumentException(failureMessage);
		}
	}

	public static void requiresNonEmpty(List list) throws IllegalArgumentException {
		requiresNonEmpty(list, null);
	}

	public static void requiresNonEmpty(List list, String failureMessage) throws IllegalArgumentException {
		// A null list fails here with NullPointerException from size(), not
		// IllegalArgumentException.
		if (list.size()==0) {
			throw new IllegalArgumentException(failureMessage);
		}
	}

	public static void requiresLessThanOrEqualTo(int value, int upperBound, String failureMessage) throws IllegalArgumentException {
		if (value > upperBound) {
			throw new IllegalArgumentException(failureMessage);
		}
	}

	/**
	 * Both bounds are inclusive: with bounds 1 and 5, a value of 5 passes and 6 throws.
	 */
	public static void requiresWithinRange(int value, int lowerBound, int upperBound, String failureMessage) throws IllegalArgumentException {
		if (value < lowerBound || value > upperBound) {
			throw new IllegalArgumentException(failureMessage);
		}
	}

	public static void requiresSupportedDeviceTypes(List<DeviceType> list, List<DeviceType> subList, String failureMessage)
			throws IllegalArgumentException{
		List<DeviceType> diff=new ArrayList<>();
		// Every unsupported entry is collected, so the message names all of them; an empty list
		// always passes.
		for(DeviceType dt:list){
			if(!subList.contains(dt)){
				diff.add(dt);
			}
		}
		if(diff.size()>0) {
			// Entries are joined with " ,", so two unsupported types X and Y give "<message>
			// Unsupported device types found - X ,Y"; a null message prints as "null".
			throw new IllegalArgumentException(failureMessage+" Unsupported device types found - "+ TextUtils.join(" ,",diff));
		}
	}
}

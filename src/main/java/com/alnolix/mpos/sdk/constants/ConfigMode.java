package com.alnolix.mpos.sdk.constants;

/**
 * ConfigMode - configuration modes.
 * 
 */
public enum ConfigMode {
	
	Auto,
	
	Optimal,

	Manual
}

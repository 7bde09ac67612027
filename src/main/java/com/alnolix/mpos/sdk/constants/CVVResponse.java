package com.alnolix.mpos.sdk.constants;

/**
 * CVVResponse - Enum to represent the CVV responses, from Unknown to M,N,P,S,U.
 * 
 */
public enum CVVResponse {
	Unknown,
	M,
	N,
	P,
	S,
	U
}

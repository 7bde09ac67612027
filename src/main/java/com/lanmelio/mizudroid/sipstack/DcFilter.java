package com.lanmelio.mizudroid.sipstack;

/**
 * The running mean of a signal, which AEC's Java canceller subtracts to remove its DC offset.
 */
public class DcFilter
{
    public double mean;
}

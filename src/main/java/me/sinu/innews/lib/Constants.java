package me.sinu.innews.lib;

/**
 * Zero-based group index of the ad row, shared by adapter and click mapping.
 */
public class Constants {

    // Set the location you'd like the ads to appear in the list by setting the AD_POSITION value
    // to your chosen position (AD_POSITION should be a zero-based position value).
    public static int AD_POSITION = 7;

}

/*
 * Wraps an ads SDK AdSize as a value type with six preset sizes, each built from a width then a
 * height. Equality, hashing and toString all delegate to the wrapped AdSize.
 */
package app.ads;

import com.google.android.gms.ads.AdSize;

@Deprecated
public final class AdSizes
{
    public static final AdSizes BANNER = new AdSizes(320, 50);
    public static final AdSizes FULL_BANNER = new AdSizes(468, 60);
    public static final AdSizes LEADERBOARD = new AdSizes(728, 90);
    public static final AdSizes MEDIUM_RECTANGLE = new AdSizes(300, 250);
    public static final AdSizes FLUID = new AdSizes(-1, -2);
    public static final AdSizes WIDE_SKYSCRAPER = new AdSizes(160, 600);
    public final AdSize adSize;

    public AdSizes(AdSize adSize)
    {
        this.adSize = adSize;
    }

    public AdSizes(int width, int height)
    {
        adSize = new AdSize(width, height);
    }

    public final boolean equals(Object other)
    {
        // A null or any non-AdSizes argument fails this test and compares unequal.
        if (!(other instanceof AdSizes))
            return false;
        AdSizes adSizes = (AdSizes) other;
        return adSize.equals(adSizes.adSize);
    }

    public final int hashCode()
    {
        return adSize.hashCode();
    }

    public final String toString()
    {
        return adSize.c;
    }
}

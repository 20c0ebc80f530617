package com.bravotra.android.core.utils;

import android.graphics.Point;

/**
 * The standard ad sizes, in dp.
 */
public class SizeUtils {

    private static final Point[] BANNER_SIZES = {
            new Point(320, 50), new Point(300, 250), new Point(468, 60), new Point(728, 90),
            new Point(160, 600), new Point(300, 600), new Point(970, 250)
    };

    private static final Point[] INTERSTITIAL_SIZES = {
            new Point(320, 480), new Point(480, 320), new Point(768, 1024), new Point(1024, 768)
    };

    /**
     * The standard size nearest to size among those that fit in it, or the nearest of all when
     * none fits; e.g. 320x53 gives 320x50 and 300x200 gives 300x250.
     */
    public static Point getNearestFitSupported(Point size, boolean interstitial) {
        Point best = null;
        long bestScore = Long.MAX_VALUE;
        for (Point candidate : interstitial ? INTERSTITIAL_SIZES : BANNER_SIZES) {
            // This is the sum of the width and height gaps; 320x50 against 320x53 gives 0 + 3 = 3.
            long distance = Math.abs(candidate.x - size.x) + Math.abs(candidate.y - size.y);
            boolean fits = candidate.x <= size.x && candidate.y <= size.y;
            // A size that doesn't fit scores Integer.MAX_VALUE above its distance, so any fitting
            // size wins. The sum is done in long and can't overflow.
            long score = fits ? distance : Integer.MAX_VALUE + distance;
            // The comparison is strict, so on a tie the earlier size in the table wins.
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // This returns a copy, so callers can't change the table; best is set because both tables
        // are non-empty.
        return new Point(best);
    }
}

/*
 * Chooses the column count for a fullscreen grid of 1 to 10 cards, trying the fewest columns first
 * and returning the first grid whose minimum card sizes fit the space. Card height comes from
 * title and count heights raised to their minimums, while a single card gets a fixed height and
 * one column. When no column count fits, a two-column plan (one column for a single card) is
 * returned with fits false.
 */
package com.draretra.frytally;

/** Plans one fullscreen grid that keeps all assigned cards visible. */
public final class FocusLayout {
    public static final int GAP = 6, TARGET = 44, MIN_CARD_WIDTH = 106,
            MIN_CARD_HEIGHT = 92, MULTI_TITLE_SP = 12, MULTI_COUNT_MIN_SP = 16;
    public static final int MIN_TITLE_HEIGHT = 16, MIN_COUNT_HEIGHT = 20;

    public static Plan plan(int assigned, int availableWidth, int availableHeight) {
        return plan(assigned, availableWidth, availableHeight,
                MIN_TITLE_HEIGHT, MIN_COUNT_HEIGHT);
    }

    public static Plan plan(int assigned, int availableWidth, int availableHeight,
                            int titlePixels, int countPixels) {
        // Rejects counts outside 1 to 10, negative space and non-positive text heights.
        if (assigned < 1 || assigned > 10 || availableWidth < 0 || availableHeight < 0
                || titlePixels < 1 || countPixels < 1)
            throw new IllegalArgumentException("Invalid fullscreen space.");
        int title = Math.max(MIN_TITLE_HEIGHT, titlePixels);
        int count = Math.max(MIN_COUNT_HEIGHT, countPixels);
        // E.g. default heights 16 and 20 give 16 + 56 + 20 = 92, equal to MIN_CARD_HEIGHT.
        int cardHeight = assigned == 1
                ? 180
                : Math.max(MIN_CARD_HEIGHT, title + 56 + count);
        // E.g. 5 cards in 400×500 fit at 2 columns: width 2×106 + 6 = 218, height 3×92 + 2×6 =
        // 288.
        for (int columns = assigned == 1 ? 1 : 2; columns <= assigned; columns++) {
            // Ceiling division, e.g. 5 cards in 2 columns need 3 rows.
            int rows = (assigned + columns - 1) / columns;
            int requiredWidth = columns * MIN_CARD_WIDTH + (columns - 1) * GAP;
            int requiredHeight = rows * cardHeight + (rows - 1) * GAP;
            if (availableWidth >= requiredWidth && availableHeight >= requiredHeight)
                return new Plan(columns, rows, true, title, count, cardHeight);
        }
        int fallback = assigned == 1 ? 1 : 2;
        return new Plan(fallback, (assigned + fallback - 1) / fallback, false,
                title, count, cardHeight);
    }

    /**
     * minCountHeight and minCardHeight are the clamped count height and the card height the plan
     * was checked against.
     */
    public static final class Plan {
        public final int columns, rows, titleHeight, minCountHeight, minCardHeight;
        public final boolean fits;
        private Plan(int columns, int rows, boolean fits, int titleHeight,
                     int minCountHeight, int minCardHeight) {
            this.columns = columns; this.rows = rows; this.fits = fits;
            this.titleHeight = titleHeight; this.minCountHeight = minCountHeight;
            this.minCardHeight = minCardHeight;
        }
    }
}

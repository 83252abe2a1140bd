package com.dravemex.book2;

/**
 * Attribute resource id arrays of styleable groups.
 */
public final class AttrIds {
    /**
     * Both arrays list ids in ascending order, so keep that order when adding entries.
     */
    public static final int[] styleableIds = {
            2130772505,
            2130772815
    };

    public static final int[] styleableFlags = {
            2130772189,
            2130772425,
            2130772440,
            2130772956
    };
}

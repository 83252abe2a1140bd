package com.dravemex.book2;

/**
 * Attribute resource id arrays of styleable groups.
 */
public final class AttrIds {
    /**
     * Both arrays list ids in ascending order, so keep that order when adding entries.
     */
    public static final int[] styleableIds = {
            2130903577,
            2130903887
    };

    public static final int[] styleableFlags = {
            2130903261,
            2130903497,
            2130903512,
            2130904028
    };
}

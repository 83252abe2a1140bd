/*
 * Pairs int arrays of attribute ids with int constants that each give a zero-based position inside
 * one of those arrays, so callers can name a slot by constant instead of by a bare number. The
 * class has no methods and no state beyond these static fields, and nothing in it ties an index to
 * its array: each index only means something against the array declared just before it. Every
 * array lists its ids in ascending numeric order, and each index equals the position of the id it
 * stands for, so inserting or removing an id shifts every index after that point.
 */
package app.res.ids;

/**
 * Attribute arrays and the position of each attribute inside its array.
 * Entries without a known meaning are named after the array's leading attribute id
 * and the attribute id found at that position.
 */
public final class StyleableIndexes {

    /**
     * The final modifier fixes only the reference, so the elements of this and every other array
     * here can still be overwritten at run time, and that would change what each index reads.
     * Background, Dxt1Compressed and Numberofmipmaps are positions 0, 1 and 2 of these three
     * consecutive ids, so textureAttrs[Dxt1Compressed] is 2130903647.
     */
    public static final int[] textureAttrs = { 2130903646, 2130903647, 2130903648 };
    /**
     * Like every int index in this class, this is a compile-time constant that javac copies into
     * the code that uses it, so changing a value only takes effect once that code is recompiled.
     */
    public static final int Background = 0;
    public static final int Dxt1Compressed = 1;
    public static final int Numberofmipmaps = 2;
    /**
     * Twelve ids at positions 0 to 11. Each constant's suffix is the id held at its value:
     * attrs2130903113_2130903509 = 6 reads 2130903509, which follows the run 2130903123,
     * 2130903124 and then 2130903126 to 2130903128 in slots 1 to 5.
     */
    public static final int[] attrs2130903113 = { 2130903113, 2130903123, 2130903124, 2130903126, 2130903127, 2130903128, 2130903509, 2130903510, 2130903727, 2130903791, 2130904163, 2130904164 };
    public static final int attrs2130903113_2130903113 = 0;
    public static final int attrs2130903113_2130903123 = 1;
    public static final int attrs2130903113_2130903124 = 2;
    public static final int attrs2130903113_2130903126 = 3;
    public static final int attrs2130903113_2130903127 = 4;
    public static final int attrs2130903113_2130903128 = 5;
    public static final int attrs2130903113_2130903509 = 6;
    public static final int attrs2130903113_2130903510 = 7;
    public static final int attrs2130903113_2130903727 = 8;
    public static final int attrs2130903113_2130903791 = 9;
    public static final int attrs2130903113_2130904163 = 10;
    public static final int attrs2130903113_2130904164 = 11;
    /**
     * Id 16843072 leads this two-slot array and also sits at position 1 of attrs16843071, so the
     * same id has index 0 or 1 depending on which array is in use.
     */
    public static final int[] attrs16843072 = { 16843072, 2130903545 };
    public static final int attrs16843072_16843072 = 0;
    public static final int attrs16843072_2130903545 = 1;
    /**
     * Nineteen ids at positions 0 to 18. The pair 2130903919 and 2130903922 fills slots 17 and 18,
     * which is why attrs16843039_2130903919 is 17; the same pair forms attrs2130903919 on its own.
     */
    public static final int[] attrs16843039 = { 16843039, 16843040, 16843840, 2130903121, 2130903136, 2130903137, 2130903138, 2130903139, 2130903140, 2130903142, 2130903143, 2130903144, 2130903485, 2130903803, 2130903805, 2130903806, 2130903809, 2130903919, 2130903922 };
    public static final int attrs16843039_16843039 = 0;
    public static final int attrs16843039_16843040 = 1;
    public static final int attrs16843039_16843840 = 2;
    public static final int attrs16843039_2130903121 = 3;
    public static final int attrs16843039_2130903136 = 4;
    public static final int attrs16843039_2130903137 = 5;
    public static final int attrs16843039_2130903138 = 6;
    public static final int attrs16843039_2130903139 = 7;
    public static final int attrs16843039_2130903140 = 8;
    public static final int attrs16843039_2130903142 = 9;
    public static final int attrs16843039_2130903143 = 10;
    public static final int attrs16843039_2130903144 = 11;
    public static final int attrs16843039_2130903485 = 12;
    public static final int attrs16843039_2130903803 = 13;
    public static final int attrs16843039_2130903805 = 14;
    public static final int attrs16843039_2130903806 = 15;
    public static final int attrs16843039_2130903809 = 16;
    public static final int attrs16843039_2130903919 = 17;
    /**
     * Thirteen ids at positions 0 to 12. The index that follows carries the name animationCache
     * rather than one built from this array's leading id.
     */
    public static final int[] attrs16843071 = { 16843071, 16843072, 2130903181, 2130903182, 2130903183, 2130903185, 2130903186, 2130903187, 2130903300, 2130903301, 2130903303, 2130903304, 2130903306 };
    /**
     * Slots 0 and 1 hold 16843071 and 16843072 and slot 2 holds 2130903181, so this value of 3
     * selects 2130903182.
     */
    public static final int animationCache = 3;
    /**
     * This array is named after its first two ids, 16842804 and 16842901, instead of only the
     * first. It holds 42 ids at positions 0 to 41. Id 16842901 leads attrs16842901 and 16843039
     * leads attrs16843039, but here they sit at positions 1 and 4.
     */
    public static final int[] attrs16842804And16842901 = { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903203, 2130903204, 2130903207, 2130903208, 2130903210, 2130903211, 2130903212, 2130903214, 2130903215, 2130903216, 2130903217, 2130903218, 2130903219, 2130903220, 2130903225, 2130903226, 2130903227, 2130903229, 2130903245, 2130903246, 2130903247, 2130903248, 2130903249, 2130903250, 2130903251, 2130903408, 2130903498, 2130903513, 2130903517, 2130903895, 2130903919, 2130903922, 2130903929, 2130904059, 2130904068 };
    public static final int attrs16842804And16842901_16842804 = 0;
    public static final int attrs16842804And16842901_16842901 = 1;
    public static final int attrs16842804And16842901_16842904 = 2;
    public static final int attrs16842804And16842901_16842923 = 3;
    public static final int attrs16842804And16842901_16843039 = 4;
    public static final int attrs16842804And16842901_16843087 = 5;
    public static final int attrs16842804And16842901_16843237 = 6;
    /**
     * Slots 0 to 6 hold the seven smaller ids, so 2130903203 is the first of the larger ids and
     * lands at 7.
     */
    public static final int attrs16842804And16842901_2130903203 = 7;
    public static final int attrs16842804And16842901_2130903204 = 8;
    public static final int attrs16842804And16842901_2130903207 = 9;
    public static final int attrs16842804And16842901_2130903208 = 10;
    public static final int attrs16842804And16842901_2130903210 = 11;
    public static final int attrs16842804And16842901_2130903211 = 12;
    public static final int attrs16842804And16842901_2130903212 = 13;
    public static final int attrs16842804And16842901_2130903214 = 14;
    public static final int attrs16842804And16842901_2130903215 = 15;
    public static final int attrs16842804And16842901_2130903216 = 16;
    public static final int attrs16842804And16842901_2130903217 = 17;
    public static final int attrs16842804And16842901_2130903218 = 18;
    public static final int attrs16842804And16842901_2130903219 = 19;
    public static final int attrs16842804And16842901_2130903220 = 20;
    public static final int attrs16842804And16842901_2130903225 = 21;
    public static final int attrs16842804And16842901_2130903226 = 22;
    public static final int attrs16842804And16842901_2130903227 = 23;
    public static final int attrs16842804And16842901_2130903229 = 24;
    public static final int attrs16842804And16842901_2130903245 = 25;
    public static final int attrs16842804And16842901_2130903246 = 26;
    public static final int attrs16842804And16842901_2130903247 = 27;
    public static final int attrs16842804And16842901_2130903248 = 28;
    public static final int attrs16842804And16842901_2130903249 = 29;
    public static final int attrs16842804And16842901_2130903250 = 30;
    public static final int attrs16842804And16842901_2130903251 = 31;
    public static final int attrs16842804And16842901_2130903408 = 32;
    public static final int attrs16842804And16842901_2130903498 = 33;
    public static final int attrs16842804And16842901_2130903513 = 34;
    public static final int attrs16842804And16842901_2130903517 = 35;
    public static final int attrs16842804And16842901_2130903895 = 36;
    /**
     * Slot 37 holds 2130903919 and slot 38 holds 2130903922, so the next id, 2130903929, sits at
     * 39 as the following constant records.
     */
    public static final int attrs16842804And16842901_2130903919 = 37;
    public static final int attrs16842804And16842901_2130903929 = 39;
    public static final int attrs16842804And16842901_2130904059 = 40;
    public static final int attrs16842804And16842901_2130904068 = 41;
    /**
     * Seven ids. The first three positions carry style names and the remaining four use the
     * array-plus-id pattern. Ids 2130903916 and 2130903940 here also fill positions 1 and 2 of
     * closableLabelAttrs, so buttonBarAttrs_2130903916 = 4 and requestFocus = 1 reach the same id
     * through different arrays.
     */
    public static final int[] buttonBarAttrs = { 2130903202, 2130903221, 2130903222, 2130903223, 2130903916, 2130903939, 2130903940 };
    public static final int borderlessButtonStyle = 0;
    public static final int buttonBarButtonStyle = 1;
    public static final int buttonBarStyle = 2;
    public static final int buttonBarAttrs_2130903223 = 3;
    public static final int buttonBarAttrs_2130903916 = 4;
    public static final int buttonBarAttrs_2130903939 = 5;
    public static final int buttonBarAttrs_2130903940 = 6;
    /**
     * FailDelay reads 2130903241 and SuccessDelay reads 2130903244. Values 0 and 1 are shared by
     * many unrelated constants in this class, so these two only select the intended ids when used
     * with delayAttrs.
     */
    public static final int[] delayAttrs = { 2130903241, 2130903244 };
    public static final int FailDelay = 0;
    public static final int SuccessDelay = 1;
    /**
     * dismissColor = 1 selects 2130903717, which is also the only id in attrs2130903717, where it
     * sits at index 0.
     */
    public static final int[] selectionColorAttrs = { 2130903242, 2130903717, 2130903917 };
    public static final int borderlessColor = 0;
    public static final int dismissColor = 1;
    public static final int selectColor = 2;
    /**
     * resolvedProviderAttrs further down repeats only the first id of this array, so
     * ResolvedProvider and ResolvedProviderOnly both yield 2130903134, each against its own array.
     * UnresolvedProvider = 1 is valid only for providerAttrs.
     */
    public static final int[] providerAttrs = { 2130903134, 2130903135 };
    public static final int ResolvedProvider = 0;
    public static final int UnresolvedProvider = 1;
    /**
     * Seventeen ids. The named indexes ExternalControls to UnselectedLpColor follow slots 0 to 10
     * in order, and id-suffixed names take over from slot 11, which holds 2130903864. After
     * 2130903895 at 12, the pair 2130903919 and 2130903922 sits at 13 and 14, so 2130903929 lands
     * on 15 and 2130904157 on 16.
     */
    public static final int[] mapControlAttrs = { 16842766, 2130903121, 2130903122, 2130903148, 2130903395, 2130903408, 2130903437, 2130903438, 2130903498, 2130903511, 2130903729, 2130903864, 2130903895, 2130903919, 2130903922, 2130903929, 2130904157 };
    public static final int ExternalControls = 0;
    public static final int FlatControls = 1;
    public static final int LpColorBlack = 2;
    public static final int LpColorWhite = 3;
    public static final int LpIconBlack = 4;
    public static final int LpIconWhite = 5;
    public static final int MapMaxZoom = 6;
    public static final int MapMinZoom = 7;
    public static final int SelectedLpColor = 8;
    /**
     * Slot 9 holds 2130903511; slot 10 holds 2130903729.
     */
    public static final int TrackerId = 9;
    public static final int UnselectedLpColor = 10;
    public static final int mapControlAttrs_2130903864 = 11;
    public static final int mapControlAttrs_2130903895 = 12;
    public static final int mapControlAttrs_2130903929 = 15;
    public static final int mapControlAttrs_2130904157 = 16;
    /**
     * Any index other than 0 would throw ArrayIndexOutOfBoundsException on this one-element array.
     */
    public static final int[] resolvedProviderAttrs = { 2130903134 };
    public static final int ResolvedProviderOnly = 0;
    /**
     * StickyDrawable reads 2130903561 and AlwaysSticky reads 2130903654.
     */
    public static final int[] stickyAttrs = { 2130903561, 2130903654 };
    public static final int StickyDrawable = 0;
    public static final int AlwaysSticky = 1;
    /**
     * Two smaller ids, 16843017 and 16843264, come before 2130903482, so OverMarkMargin = 2 is the
     * slot of 2130903482.
     */
    public static final int[] overMarkAttrs = { 16843017, 16843264, 2130903482 };
    public static final int OverMark = 0;
    public static final int OverMarkImage = 1;
    public static final int OverMarkMargin = 2;
    /**
     * Four consecutive ids, 2130903114 to 2130903117, so the slot of each is its id minus
     * 2130903114: HeightHex = 3 reads 2130903117.
     */
    public static final int[] backgroundShapeAttrs = { 2130903114, 2130903115, 2130903116, 2130903117 };
    public static final int BackgroundColor = 0;
    public static final int BackgroundImage = 1;
    public static final int RadiusHex = 2;
    public static final int HeightHex = 3;
    /**
     * The single slot holds 16843296. Divider = 0 is the only index that stays within bounds.
     */
    public static final int[] dividerAttrs = { 16843296 };
    public static final int Divider = 0;
    /**
     * Twenty-one ids at positions 0 to 20. The suffix constants follow slots 0 to 16, then jump to
     * 19 and 20 for 2130903976 and 2130903977 because slots 17 and 18 hold 2130903919 and
     * 2130903922. Slots 1 to 4 hold the same four consecutive ids that open attrs16843191.
     */
    public static final int[] attrs16842964 = { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903121, 2130903122, 2130903317, 2130903395, 2130903512, 2130903514, 2130903515, 2130903516, 2130903518, 2130903519, 2130903895, 2130903919, 2130903922, 2130903976, 2130903977 };
    public static final int attrs16842964_16842964 = 0;
    public static final int attrs16842964_16843191 = 1;
    public static final int attrs16842964_16843192 = 2;
    public static final int attrs16842964_16843193 = 3;
    public static final int attrs16842964_16843194 = 4;
    public static final int attrs16842964_16843237 = 5;
    public static final int attrs16842964_2130903121 = 6;
    public static final int attrs16842964_2130903122 = 7;
    public static final int attrs16842964_2130903317 = 8;
    public static final int attrs16842964_2130903395 = 9;
    public static final int attrs16842964_2130903512 = 10;
    public static final int attrs16842964_2130903514 = 11;
    public static final int attrs16842964_2130903515 = 12;
    public static final int attrs16842964_2130903516 = 13;
    public static final int attrs16842964_2130903518 = 14;
    public static final int attrs16842964_2130903519 = 15;
    public static final int attrs16842964_2130903895 = 16;
    public static final int attrs16842964_2130903976 = 19;
    public static final int attrs16842964_2130903977 = 20;
    /**
     * closeIcon reads 2130903201, requestFocus reads 2130903916 and textLabel reads 2130903940.
     */
    public static final int[] closableLabelAttrs = { 2130903201, 2130903916, 2130903940 };
    public static final int closeIcon = 0;
    public static final int requestFocus = 1;
    public static final int textLabel = 2;
    /**
     * Ten ids at positions 0 to 9. outlinePaint = 1 reads 2130903344 and radius = 4 reads
     * 2130903347, the end of a run of four consecutive ids. stripePaintColor = 6 reads 2130903874,
     * and strokePaint, strokeWidth and width read the consecutive ids 2130904189 to 2130904191.
     */
    public static final int[] outlineStrokeAttrs = { 16843277, 2130903344, 2130903345, 2130903346, 2130903347, 2130903789, 2130903874, 2130904189, 2130904190, 2130904191 };
    public static final int outlinePaint = 1;
    public static final int outlinePaintColor = 2;
    public static final int outlineWidth = 3;
    public static final int radius = 4;
    public static final int stripePaintColor = 6;
    public static final int strokePaint = 7;
    public static final int strokeWidth = 8;
    public static final int width = 9;
    /**
     * Ten ids. The first four run consecutively from 16843191 to 16843194, so their slot is the id
     * minus 16843191. Slot 9 holds 2130903567, which clusterAttrs also holds, at position 11.
     */
    public static final int[] attrs16843191 = { 16843191, 16843192, 16843193, 16843194, 2130903543, 2130903554, 2130903555, 2130903562, 2130903563, 2130903567 };
    public static final int attrs16843191_16843191 = 0;
    public static final int attrs16843191_16843192 = 1;
    public static final int attrs16843191_16843193 = 2;
    public static final int attrs16843191_16843194 = 3;
    public static final int attrs16843191_2130903543 = 4;
    public static final int attrs16843191_2130903554 = 5;
    public static final int attrs16843191_2130903555 = 6;
    public static final int attrs16843191_2130903562 = 7;
    public static final int attrs16843191_2130903563 = 8;
    public static final int attrs16843191_2130903567 = 9;
    /**
     * Twelve ids. flatMaxSize = 0 reads 16843237. The suffix constants cover slots 1 to 6, then 10
     * and 11, because slots 7 to 9 hold 2130903919, 2130903922 and 2130903970.
     */
    public static final int[] flatSizeAttrs = { 16843237, 2130903184, 2130903203, 2130903205, 2130903206, 2130903207, 2130903895, 2130903919, 2130903922, 2130903970, 2130903976, 2130903977 };
    public static final int flatMaxSize = 0;
    public static final int flatSizeAttrs_2130903184 = 1;
    public static final int flatSizeAttrs_2130903203 = 2;
    public static final int flatSizeAttrs_2130903205 = 3;
    public static final int flatSizeAttrs_2130903206 = 4;
    public static final int flatSizeAttrs_2130903207 = 5;
    public static final int flatSizeAttrs_2130903895 = 6;
    public static final int flatSizeAttrs_2130903976 = 10;
    public static final int flatSizeAttrs_2130903977 = 11;
    /**
     * arrowAttrs and pointerArrowAttrs hold the same two ids in the same order, so their index
     * values agree. They are separate array objects, though, and writing into one leaves the other
     * unchanged.
     */
    public static final int[] arrowAttrs = { 2130903179, 2130904158 };
    public static final int arrowColor = 0;
    public static final int pointBegin = 1;
    public static final int[] pointerArrowAttrs = { 2130903179, 2130904158 };
    public static final int pointerArrowColor = 0;
    public static final int pointerPointBegin = 1;
    /**
     * This pair appears in consecutive slots of several arrays here: 17 and 18 of attrs16843039
     * and attrs16842964, 37 and 38 of attrs16842804And16842901, 13 and 14 of mapControlAttrs, 7
     * and 8 of flatSizeAttrs, and 55 and 56 of attrs16842766.
     */
    public static final int[] attrs2130903919 = { 2130903919, 2130903922 };
    public static final int attrs2130903919_2130903919 = 0;
    public static final int attrs2130903919_2130903922 = 1;
    /**
     * This array and attrs16842804And16844159 differ only in their first id, 16843958 against
     * 16842804. As a result, state_highlight_settings and attrs16842804And16844159_16844159 are
     * both 1 and read 16844159, and both arrays hold 2130903653 at index 2.
     */
    public static final int[] stateSettingsAttrs = { 16843958, 16844159, 2130903653 };
    public static final int state_basic_settings = 0;
    public static final int state_highlight_settings = 1;
    public static final int theme_my_style = 2;
    /**
     * Like attrs16842804And16842901, this array is named after its first two ids.
     */
    public static final int[] attrs16842804And16844159 = { 16842804, 16844159, 2130903653 };
    public static final int attrs16842804And16844159_16842804 = 0;
    public static final int attrs16842804And16844159_16844159 = 1;
    public static final int attrs16842804And16844159_2130903653 = 2;
    /**
     * MiddleHeight, ScaleBar and Side read 2130903783, 2130903983 and 2130904095 in that order.
     */
    public static final int[] scaleBarAttrs = { 2130903783, 2130903983, 2130904095 };
    public static final int MiddleHeight = 0;
    public static final int ScaleBar = 1;
    public static final int Side = 2;
    /**
     * Five ids, of which the first three are the smaller ones, so minWidth = 3 reads 2130903691
     * and sizeLimitAttrs_2130903919 = 4 reads the last slot.
     */
    public static final int[] sizeLimitAttrs = { 16843093, 16843097, 16843173, 2130903691, 2130903919 };
    public static final int maxHeight = 0;
    public static final int maxWidth = 1;
    public static final int minHeight = 2;
    public static final int minWidth = 3;
    public static final int sizeLimitAttrs_2130903919 = 4;
    /**
     * Fourteen ids at positions 0 to 13. ClusterIcon, MaxDistanceAtZoom and UseDpi read
     * 2130903121, 2130903395 and 2130903541, and id-suffixed names cover slots 3 to 13.
     */
    public static final int[] clusterAttrs = { 2130903121, 2130903395, 2130903541, 2130903542, 2130903547, 2130903548, 2130903551, 2130903552, 2130903553, 2130903565, 2130903566, 2130903567, 2130903574, 2130903735 };
    public static final int ClusterIcon = 0;
    public static final int MaxDistanceAtZoom = 1;
    public static final int UseDpi = 2;
    public static final int clusterAttrs_2130903542 = 3;
    public static final int clusterAttrs_2130903547 = 4;
    public static final int clusterAttrs_2130903548 = 5;
    public static final int clusterAttrs_2130903551 = 6;
    public static final int clusterAttrs_2130903552 = 7;
    public static final int clusterAttrs_2130903553 = 8;
    public static final int clusterAttrs_2130903565 = 9;
    public static final int clusterAttrs_2130903566 = 10;
    public static final int clusterAttrs_2130903567 = 11;
    public static final int clusterAttrs_2130903574 = 12;
    public static final int clusterAttrs_2130903735 = 13;
    /**
     * Single id, which also sits at position 1 of selectionColorAttrs; only index 0 is in bounds
     * here.
     */
    public static final int[] attrs2130903717 = { 2130903717 };
    public static final int attrs2130903717_2130903717 = 0;
    /**
     * Single id, so only index 0 is in bounds.
     */
    public static final int[] attrs2130903141 = { 2130903141 };
    public static final int attrs2130903141_2130903141 = 0;
    /**
     * Ten ids taken from 2130903312 to 2130903322, without 2130903317, which appears at position 8
     * of attrs16842964 instead. Slots 0 to 4 equal the id minus 2130903312; from slot 5 on the
     * slot is the id minus 2130903313, so 2130903318 is at 5 and 2130903322 at 9.
     */
    public static final int[] attrs2130903312 = { 2130903312, 2130903313, 2130903314, 2130903315, 2130903316, 2130903318, 2130903319, 2130903320, 2130903321, 2130903322 };
    public static final int attrs2130903312_2130903312 = 0;
    public static final int attrs2130903312_2130903313 = 1;
    public static final int attrs2130903312_2130903314 = 2;
    public static final int attrs2130903312_2130903315 = 3;
    public static final int attrs2130903312_2130903316 = 4;
    public static final int attrs2130903312_2130903318 = 5;
    public static final int attrs2130903312_2130903319 = 6;
    public static final int attrs2130903312_2130903320 = 7;
    public static final int attrs2130903312_2130903321 = 8;
    public static final int attrs2130903312_2130903322 = 9;
    /**
     * Eight ids. CameraBearing = 0 reads 16843039, the id that also leads attrs16843039, and
     * UiRotateGestures = 7 reads 2130903725. Java names are case-sensitive, so this constant
     * coexists with uiRotateGestures = 2 below, which indexes a different array.
     */
    public static final int[] cameraAttrs = { 16843039, 2130903077, 2130903095, 2130903118, 2130903121, 2130903122, 2130903395, 2130903725 };
    public static final int CameraBearing = 0;
    public static final int CameraTargetLat = 1;
    public static final int CameraTargetLng = 2;
    public static final int CameraTilt = 3;
    public static final int CameraZoom = 4;
    public static final int LiteMode = 5;
    public static final int MapType = 6;
    public static final int UiRotateGestures = 7;
    /**
     * Twenty-six ids at positions 0 to 25. Ids run consecutively from 2130903996 to 2130904018, so
     * slots 0 to 22 equal the id minus 2130903996. The next id is 2130904020 at slot 23, so from
     * there the slot is the id minus 2130903997: zInterpolatorClass = 25 reads 2130904022.
     */
    public static final int[] uiSettingsAttrs = { 2130903996, 2130903997, 2130903998, 2130903999, 2130904000, 2130904001, 2130904002, 2130904003, 2130904004, 2130904005, 2130904006, 2130904007, 2130904008, 2130904009, 2130904010, 2130904011, 2130904012, 2130904013, 2130904014, 2130904015, 2130904016, 2130904017, 2130904018, 2130904020, 2130904021, 2130904022 };
    public static final int uiCompass = 0;
    public static final int uiMapToolbar = 1;
    public static final int uiRotateGestures = 2;
    public static final int uiScrollGestures = 3;
    public static final int uiTiltGestures = 4;
    public static final int uiZoomControls = 5;
    public static final int uiZoomGestures = 6;
    public static final int useViewLifecycle = 7;
    public static final int zOrderOnTop = 8;
    public static final int zUseGesturingForZoom = 9;
    public static final int zUseTypeForZoom = 10;
    public static final int zUseUiParamsForCompass = 11;
    public static final int zUseUiRotateGesturesParamsForMyLocationButton = 12;
    public static final int zUseRotateGesturesParamsForMyLocationButton = 13;
    public static final int zUseTiltGesturesParamsForPitchGesture = 14;
    public static final int zUseScrollGesturesParamsForLabelDragging = 15;
    public static final int zMaxZoomLevel = 16;
    public static final int zMinZoomLevel = 17;
    public static final int zCircle = 18;
    public static final int zClusterRendererClass = 19;
    public static final int zClusterBuilderClass = 20;
    public static final int zResIcon = 21;
    public static final int zBaseUnknown = 22;
    public static final int zCameraNearZoomBArray = 23;
    public static final int zCameraZoomBArray = 24;
    public static final int zInterpolatorClass = 25;
    /**
     * Sixteen ids at positions 0 to 15. Slot 10 holds 16843692 and slot 11 holds 16844165, so the
     * first larger id, 2130903470, sits at 12, and 2130904029 sits at 14 after 2130903479 at 13.
     */
    public static final int[] attrs16842901 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903470, 2130903479, 2130904029, 2130904063 };
    public static final int attrs16842901_16842901 = 0;
    public static final int attrs16842901_16842902 = 1;
    public static final int attrs16842901_16842903 = 2;
    public static final int attrs16842901_16842904 = 3;
    public static final int attrs16842901_16842906 = 4;
    public static final int attrs16842901_16842907 = 5;
    public static final int attrs16842901_16843105 = 6;
    public static final int attrs16842901_16843106 = 7;
    public static final int attrs16842901_16843107 = 8;
    public static final int attrs16842901_16843108 = 9;
    public static final int attrs16842901_16843692 = 10;
    public static final int attrs16842901_2130903470 = 12;
    public static final int attrs16842901_2130904029 = 14;
    /**
     * Single id, so only index 0 is in bounds.
     */
    public static final int[] attrs2130904061 = { 2130904061 };
    public static final int attrs2130904061_2130904061 = 0;
    /**
     * Sixty-five ids at positions 0 to 64, made mostly of consecutive runs, so within a run the
     * slot is the id minus a fixed offset. For example, 2130903154 to 2130903164 fill slots 5 to
     * 15, so 2130903160 sits at 11. Slots 55 and 56 hold 2130903919 and 2130903922, which places
     * 2130903962 at 57.
     */
    public static final int[] attrs16842766 = { 16842766, 16842906, 16843039, 16843071, 16843088, 2130903154, 2130903155, 2130903156, 2130903157, 2130903158, 2130903159, 2130903160, 2130903161, 2130903162, 2130903163, 2130903164, 2130903323, 2130903324, 2130903325, 2130903326, 2130903327, 2130903328, 2130903400, 2130903401, 2130903402, 2130903403, 2130903404, 2130903405, 2130903410, 2130903411, 2130903412, 2130903413, 2130903414, 2130903415, 2130903416, 2130903420, 2130903492, 2130903493, 2130903494, 2130903495, 2130903503, 2130903504, 2130903505, 2130903506, 2130903813, 2130903814, 2130903815, 2130903816, 2130903817, 2130903844, 2130903845, 2130903846, 2130903860, 2130903861, 2130903862, 2130903919, 2130903922, 2130903962, 2130903963, 2130903964, 2130903965, 2130903966, 2130903987, 2130903988, 2130903989 };
    public static final int attrs16842766_16842766 = 0;
    public static final int attrs16842766_16842906 = 1;
    public static final int attrs16842766_16843039 = 2;
    public static final int attrs16842766_16843071 = 3;
    public static final int attrs16842766_16843088 = 4;
    public static final int attrs16842766_2130903154 = 5;
    public static final int attrs16842766_2130903155 = 6;
    public static final int attrs16842766_2130903156 = 7;
    public static final int attrs16842766_2130903157 = 8;
    public static final int attrs16842766_2130903158 = 9;
    public static final int attrs16842766_2130903159 = 10;
    public static final int attrs16842766_2130903160 = 11;
    public static final int attrs16842766_2130903161 = 12;
    public static final int attrs16842766_2130903162 = 13;
    public static final int attrs16842766_2130903163 = 14;
    public static final int attrs16842766_2130903164 = 15;
    public static final int attrs16842766_2130903323 = 16;
    public static final int attrs16842766_2130903324 = 17;
    public static final int attrs16842766_2130903325 = 18;
    public static final int attrs16842766_2130903326 = 19;
    public static final int attrs16842766_2130903327 = 20;
    public static final int attrs16842766_2130903328 = 21;
    public static final int attrs16842766_2130903400 = 22;
    public static final int attrs16842766_2130903401 = 23;
    public static final int attrs16842766_2130903402 = 24;
    public static final int attrs16842766_2130903403 = 25;
    public static final int attrs16842766_2130903404 = 26;
    public static final int attrs16842766_2130903405 = 27;
    public static final int attrs16842766_2130903410 = 28;
    public static final int attrs16842766_2130903411 = 29;
    public static final int attrs16842766_2130903412 = 30;
    public static final int attrs16842766_2130903413 = 31;
    public static final int attrs16842766_2130903414 = 32;
    public static final int attrs16842766_2130903415 = 33;
    public static final int attrs16842766_2130903416 = 34;
    public static final int attrs16842766_2130903420 = 35;
    public static final int attrs16842766_2130903492 = 36;
    public static final int attrs16842766_2130903493 = 37;
    public static final int attrs16842766_2130903494 = 38;
    public static final int attrs16842766_2130903495 = 39;
    public static final int attrs16842766_2130903503 = 40;
    public static final int attrs16842766_2130903504 = 41;
    public static final int attrs16842766_2130903505 = 42;
    public static final int attrs16842766_2130903506 = 43;
    public static final int attrs16842766_2130903813 = 44;
    public static final int attrs16842766_2130903814 = 45;
    public static final int attrs16842766_2130903815 = 46;
    public static final int attrs16842766_2130903816 = 47;
    public static final int attrs16842766_2130903817 = 48;
    public static final int attrs16842766_2130903844 = 49;
    public static final int attrs16842766_2130903845 = 50;
    public static final int attrs16842766_2130903846 = 51;
    public static final int attrs16842766_2130903860 = 52;
    public static final int attrs16842766_2130903861 = 53;
    public static final int attrs16842766_2130903862 = 54;
    /**
     * Ids 2130903962 to 2130903966 fill slots 57 to 61, and 2130903987 to 2130903989 fill 62 to
     * 64.
     */
    public static final int attrs16842766_2130903962 = 57;
    public static final int attrs16842766_2130903963 = 58;
    public static final int attrs16842766_2130903964 = 59;
    public static final int attrs16842766_2130903965 = 60;
    public static final int attrs16842766_2130903966 = 61;
    public static final int attrs16842766_2130903987 = 62;
    public static final int attrs16842766_2130903988 = 63;
    public static final int attrs16842766_2130903989 = 64;
    /**
     * Named after its first two ids. 2130903406 and 2130903407 are consecutive and fill slots 1
     * and 2 after 16842804.
     */
    public static final int[] attrs16842804And2130903406 = { 16842804, 2130903406, 2130903407 };
    public static final int attrs16842804And2130903406_16842804 = 0;
    public static final int attrs16842804And2130903406_2130903406 = 1;
    public static final int attrs16842804And2130903406_2130903407 = 2;

}

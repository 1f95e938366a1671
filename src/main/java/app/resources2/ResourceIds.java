/*
 * Holds fixed int tables: one hundred thirty int arrays numbered 001 to 130, plus int constants
 * that name positions inside some of them. A value is read by pairing an array with the position
 * constant that carries the same three-digit number. For example,
 * STYLEABLE_013[STYLEABLE_013_INDEX_1] yields 2130903584. Every value in the arrays is either
 * below 17000000 or at least 2130903040; these comments call the second group the upper range. No
 * method is declared, so the static fields are the only shared state, and the static block must
 * run before any array is read, which Java class initialization guarantees.
 */
package app.resources2;

/**
 * Styleable attribute id arrays, together with the positions of single
 * attributes inside those arrays.
 */
public final class ResourceIds {
    /**
     * Each STYLEABLE_nnn_INDEX_k constant is position k inside the array STYLEABLE_nnn, and every
     * one of them holds exactly k. So STYLEABLE_013_INDEX_0 selects 2130903583 and
     * STYLEABLE_013_INDEX_1 selects 2130903584. These are static final ints set from literals, so
     * the compiler copies their values into the code that uses them. A changed value reaches a
     * caller only after that caller is recompiled, and reading one of these constants does not run
     * the static block.
     */
    public static final int STYLEABLE_013_INDEX_0 = 0;
    public static final int STYLEABLE_013_INDEX_1 = 1;
    /**
     * STYLEABLE_019 has seven entries, and positions 0 to 6 are all named, so every slot of that
     * array has a constant; STYLEABLE_019_INDEX_3, for example, reads 2130903461.
     */
    public static final int STYLEABLE_019_INDEX_0 = 0;
    public static final int STYLEABLE_019_INDEX_1 = 1;
    public static final int STYLEABLE_019_INDEX_2 = 2;
    public static final int STYLEABLE_019_INDEX_3 = 3;
    public static final int STYLEABLE_019_INDEX_4 = 4;
    public static final int STYLEABLE_019_INDEX_5 = 5;
    public static final int STYLEABLE_019_INDEX_6 = 6;
    /**
     * The constants for STYLEABLE_020 start at position 1. Position 0 of that nine-entry array
     * holds 16843065 and has no named constant here. STYLEABLE_020_INDEX_1 therefore points at the
     * second entry, 2130903451, and STYLEABLE_020_INDEX_8 points at the last entry, 2130903972.
     */
    public static final int STYLEABLE_020_INDEX_1 = 1;
    public static final int STYLEABLE_020_INDEX_2 = 2;
    public static final int STYLEABLE_020_INDEX_3 = 3;
    public static final int STYLEABLE_020_INDEX_4 = 4;
    public static final int STYLEABLE_020_INDEX_5 = 5;
    public static final int STYLEABLE_020_INDEX_6 = 6;
    public static final int STYLEABLE_020_INDEX_7 = 7;
    public static final int STYLEABLE_020_INDEX_8 = 8;
    /**
     * STYLEABLE_023 has eighteen entries, but the constants cover only positions 0 to 16.
     * STYLEABLE_023_INDEX_16 reads 2130903797, and the final entry at position 17, 2130903800, has
     * no named constant.
     */
    public static final int STYLEABLE_023_INDEX_0 = 0;
    public static final int STYLEABLE_023_INDEX_1 = 1;
    public static final int STYLEABLE_023_INDEX_2 = 2;
    public static final int STYLEABLE_023_INDEX_3 = 3;
    public static final int STYLEABLE_023_INDEX_4 = 4;
    public static final int STYLEABLE_023_INDEX_5 = 5;
    public static final int STYLEABLE_023_INDEX_6 = 6;
    public static final int STYLEABLE_023_INDEX_7 = 7;
    public static final int STYLEABLE_023_INDEX_8 = 8;
    public static final int STYLEABLE_023_INDEX_9 = 9;
    public static final int STYLEABLE_023_INDEX_10 = 10;
    public static final int STYLEABLE_023_INDEX_11 = 11;
    public static final int STYLEABLE_023_INDEX_12 = 12;
    public static final int STYLEABLE_023_INDEX_13 = 13;
    public static final int STYLEABLE_023_INDEX_14 = 14;
    public static final int STYLEABLE_023_INDEX_15 = 15;
    public static final int STYLEABLE_023_INDEX_16 = 16;
    /**
     * STYLEABLE_026 has forty-two entries, positions 0 to 41. Its first seven values are below
     * 17000000 and the rest start at 2130903174, so INDEX_7 is the first position here that reads
     * an upper-range value.
     */
    public static final int STYLEABLE_026_INDEX_0 = 0;
    public static final int STYLEABLE_026_INDEX_1 = 1;
    public static final int STYLEABLE_026_INDEX_2 = 2;
    public static final int STYLEABLE_026_INDEX_3 = 3;
    public static final int STYLEABLE_026_INDEX_4 = 4;
    public static final int STYLEABLE_026_INDEX_5 = 5;
    public static final int STYLEABLE_026_INDEX_6 = 6;
    public static final int STYLEABLE_026_INDEX_7 = 7;
    public static final int STYLEABLE_026_INDEX_8 = 8;
    public static final int STYLEABLE_026_INDEX_9 = 9;
    public static final int STYLEABLE_026_INDEX_10 = 10;
    public static final int STYLEABLE_026_INDEX_11 = 11;
    public static final int STYLEABLE_026_INDEX_12 = 12;
    public static final int STYLEABLE_026_INDEX_13 = 13;
    public static final int STYLEABLE_026_INDEX_14 = 14;
    public static final int STYLEABLE_026_INDEX_15 = 15;
    public static final int STYLEABLE_026_INDEX_16 = 16;
    public static final int STYLEABLE_026_INDEX_17 = 17;
    public static final int STYLEABLE_026_INDEX_18 = 18;
    public static final int STYLEABLE_026_INDEX_19 = 19;
    public static final int STYLEABLE_026_INDEX_20 = 20;
    public static final int STYLEABLE_026_INDEX_21 = 21;
    public static final int STYLEABLE_026_INDEX_22 = 22;
    public static final int STYLEABLE_026_INDEX_23 = 23;
    public static final int STYLEABLE_026_INDEX_24 = 24;
    public static final int STYLEABLE_026_INDEX_25 = 25;
    public static final int STYLEABLE_026_INDEX_26 = 26;
    public static final int STYLEABLE_026_INDEX_27 = 27;
    public static final int STYLEABLE_026_INDEX_28 = 28;
    public static final int STYLEABLE_026_INDEX_29 = 29;
    public static final int STYLEABLE_026_INDEX_30 = 30;
    public static final int STYLEABLE_026_INDEX_31 = 31;
    public static final int STYLEABLE_026_INDEX_32 = 32;
    public static final int STYLEABLE_026_INDEX_33 = 33;
    public static final int STYLEABLE_026_INDEX_34 = 34;
    public static final int STYLEABLE_026_INDEX_35 = 35;
    public static final int STYLEABLE_026_INDEX_36 = 36;
    public static final int STYLEABLE_026_INDEX_37 = 37;
    /**
     * Position 38 of STYLEABLE_026 is not named: INDEX_37 reads 2130903797 and INDEX_39 reads
     * 2130903806, while the entry between them, 2130903800, has no constant. The same value
     * 2130903800 also sits at unnamed positions in other arrays: 17 of STYLEABLE_023, 14 of
     * STYLEABLE_045, 18 of STYLEABLE_068, 22 of STYLEABLE_091 and 56 of STYLEABLE_120.
     */
    public static final int STYLEABLE_026_INDEX_39 = 39;
    public static final int STYLEABLE_026_INDEX_40 = 40;
    public static final int STYLEABLE_026_INDEX_41 = 41;
    /**
     * STYLEABLE_027 holds seven values, and all seven positions, 0 to 6, are named.
     */
    public static final int STYLEABLE_027_INDEX_0 = 0;
    public static final int STYLEABLE_027_INDEX_1 = 1;
    public static final int STYLEABLE_027_INDEX_2 = 2;
    public static final int STYLEABLE_027_INDEX_3 = 3;
    public static final int STYLEABLE_027_INDEX_4 = 4;
    public static final int STYLEABLE_027_INDEX_5 = 5;
    public static final int STYLEABLE_027_INDEX_6 = 6;
    /**
     * STYLEABLE_028, STYLEABLE_029 and STYLEABLE_030 are short arrays of three, two and three
     * entries, and every position in each has a constant.
     */
    public static final int STYLEABLE_028_INDEX_0 = 0;
    public static final int STYLEABLE_028_INDEX_1 = 1;
    public static final int STYLEABLE_028_INDEX_2 = 2;
    public static final int STYLEABLE_029_INDEX_0 = 0;
    public static final int STYLEABLE_029_INDEX_1 = 1;
    /**
     * STYLEABLE_030_INDEX_1 reads 2130903632, the same value that STYLEABLE_097 holds as its only
     * entry, so the two lookups return equal numbers from different arrays.
     */
    public static final int STYLEABLE_030_INDEX_0 = 0;
    public static final int STYLEABLE_030_INDEX_1 = 1;
    public static final int STYLEABLE_030_INDEX_2 = 2;
    /**
     * STYLEABLE_044 holds 2130903116 and 2130903117. STYLEABLE_046 is a one-entry array holding
     * 2130903116, so STYLEABLE_044_INDEX_0 and STYLEABLE_046_INDEX_0 select the same value from
     * different arrays.
     */
    public static final int STYLEABLE_044_INDEX_0 = 0;
    public static final int STYLEABLE_044_INDEX_1 = 1;
    /**
     * STYLEABLE_045 has seventeen entries. Its first value, 16842766, is its only value below
     * 17000000, so every named position from INDEX_1 onward reads an upper-range value; INDEX_1,
     * for example, reads 2130903107.
     */
    public static final int STYLEABLE_045_INDEX_0 = 0;
    public static final int STYLEABLE_045_INDEX_1 = 1;
    public static final int STYLEABLE_045_INDEX_2 = 2;
    public static final int STYLEABLE_045_INDEX_3 = 3;
    public static final int STYLEABLE_045_INDEX_4 = 4;
    public static final int STYLEABLE_045_INDEX_5 = 5;
    public static final int STYLEABLE_045_INDEX_6 = 6;
    public static final int STYLEABLE_045_INDEX_7 = 7;
    public static final int STYLEABLE_045_INDEX_8 = 8;
    public static final int STYLEABLE_045_INDEX_9 = 9;
    public static final int STYLEABLE_045_INDEX_10 = 10;
    public static final int STYLEABLE_045_INDEX_11 = 11;
    public static final int STYLEABLE_045_INDEX_12 = 12;
    /**
     * Positions 13 and 14 of STYLEABLE_045 hold 2130903797 and 2130903800 and have no constants.
     * The names jump from INDEX_12, which reads 2130903776, to INDEX_15, which reads 2130903806,
     * and INDEX_16 reads the last entry, 2130903984.
     */
    public static final int STYLEABLE_045_INDEX_15 = 15;
    public static final int STYLEABLE_045_INDEX_16 = 16;
    public static final int STYLEABLE_046_INDEX_0 = 0;
    /**
     * STYLEABLE_047 and STYLEABLE_050 are fully named, with two and three positions.
     * STYLEABLE_050_INDEX_2 selects 2130903436, the only upper-range value in that array.
     */
    public static final int STYLEABLE_047_INDEX_0 = 0;
    public static final int STYLEABLE_047_INDEX_1 = 1;
    public static final int STYLEABLE_050_INDEX_0 = 0;
    public static final int STYLEABLE_050_INDEX_1 = 1;
    public static final int STYLEABLE_050_INDEX_2 = 2;
    /**
     * STYLEABLE_054 holds four values, 2130903721, 2130903723, 2130903724 and 2130903727, but
     * constants exist only for positions 0 to 2. Position 3, holding 2130903727, has no name.
     */
    public static final int STYLEABLE_054_INDEX_0 = 0;
    public static final int STYLEABLE_054_INDEX_1 = 1;
    public static final int STYLEABLE_054_INDEX_2 = 2;
    /**
     * STYLEABLE_063 has exactly two entries, and both positions are named.
     */
    public static final int STYLEABLE_063_INDEX_0 = 0;
    public static final int STYLEABLE_063_INDEX_1 = 1;
    /**
     * STYLEABLE_065 holds four consecutive values, 2130903100 through 2130903103, so INDEX_k reads
     * 2130903100 plus k; INDEX_3, for example, reads 2130903103.
     */
    public static final int STYLEABLE_065_INDEX_0 = 0;
    public static final int STYLEABLE_065_INDEX_1 = 1;
    public static final int STYLEABLE_065_INDEX_2 = 2;
    public static final int STYLEABLE_065_INDEX_3 = 3;
    /**
     * STYLEABLE_067 has a single entry, 16843296, so INDEX_0 is its only valid position, and any
     * larger index throws ArrayIndexOutOfBoundsException.
     */
    public static final int STYLEABLE_067_INDEX_0 = 0;
    /**
     * STYLEABLE_068 has twenty-one entries, positions 0 to 20. INDEX_1 through INDEX_4 read the
     * run 16843191 to 16843194. The same four values open STYLEABLE_071 at its positions 0 to 3,
     * so equal values sit at different positions in the two arrays, and each array's constants
     * must be used with that array only.
     */
    public static final int STYLEABLE_068_INDEX_0 = 0;
    public static final int STYLEABLE_068_INDEX_1 = 1;
    public static final int STYLEABLE_068_INDEX_2 = 2;
    public static final int STYLEABLE_068_INDEX_3 = 3;
    public static final int STYLEABLE_068_INDEX_4 = 4;
    public static final int STYLEABLE_068_INDEX_5 = 5;
    public static final int STYLEABLE_068_INDEX_6 = 6;
    public static final int STYLEABLE_068_INDEX_7 = 7;
    public static final int STYLEABLE_068_INDEX_8 = 8;
    public static final int STYLEABLE_068_INDEX_9 = 9;
    public static final int STYLEABLE_068_INDEX_10 = 10;
    public static final int STYLEABLE_068_INDEX_11 = 11;
    public static final int STYLEABLE_068_INDEX_12 = 12;
    public static final int STYLEABLE_068_INDEX_13 = 13;
    public static final int STYLEABLE_068_INDEX_14 = 14;
    public static final int STYLEABLE_068_INDEX_15 = 15;
    public static final int STYLEABLE_068_INDEX_16 = 16;
    /**
     * Positions 17 and 18 of STYLEABLE_068, holding 2130903797 and 2130903800, are unnamed.
     * INDEX_16 reads 2130903776, the next constant, INDEX_19, reads 2130903842, and INDEX_20 reads
     * the final entry, 2130903843.
     */
    public static final int STYLEABLE_068_INDEX_19 = 19;
    public static final int STYLEABLE_068_INDEX_20 = 20;
    /**
     * STYLEABLE_069 holds three values, 2130903172, 2130903795 and 2130903813, and all three
     * positions are named.
     */
    public static final int STYLEABLE_069_INDEX_0 = 0;
    public static final int STYLEABLE_069_INDEX_1 = 1;
    public static final int STYLEABLE_069_INDEX_2 = 2;
    /**
     * STYLEABLE_070 has ten entries, and its constants skip position 0, which holds 16843277, and
     * position 5, which holds 2130903707. INDEX_1 to INDEX_4 read 2130903317 to 2130903320.
     * INDEX_6 to INDEX_9 read 2130903765, 2130904009, 2130904010 and 2130904011.
     */
    public static final int STYLEABLE_070_INDEX_1 = 1;
    public static final int STYLEABLE_070_INDEX_2 = 2;
    public static final int STYLEABLE_070_INDEX_3 = 3;
    public static final int STYLEABLE_070_INDEX_4 = 4;
    public static final int STYLEABLE_070_INDEX_6 = 6;
    public static final int STYLEABLE_070_INDEX_7 = 7;
    public static final int STYLEABLE_070_INDEX_8 = 8;
    public static final int STYLEABLE_070_INDEX_9 = 9;
    /**
     * STYLEABLE_071 is fully named over its ten positions, 0 to 9. INDEX_9 reads 2130903511, a
     * value that also sits at position 8 of STYLEABLE_089 and position 19 of STYLEABLE_091.
     */
    public static final int STYLEABLE_071_INDEX_0 = 0;
    public static final int STYLEABLE_071_INDEX_1 = 1;
    public static final int STYLEABLE_071_INDEX_2 = 2;
    public static final int STYLEABLE_071_INDEX_3 = 3;
    public static final int STYLEABLE_071_INDEX_4 = 4;
    public static final int STYLEABLE_071_INDEX_5 = 5;
    public static final int STYLEABLE_071_INDEX_6 = 6;
    public static final int STYLEABLE_071_INDEX_7 = 7;
    public static final int STYLEABLE_071_INDEX_8 = 8;
    public static final int STYLEABLE_071_INDEX_9 = 9;
    /**
     * STYLEABLE_073 and STYLEABLE_074 have identical contents, 2130903157 then 2130903985, and
     * their INDEX_0 and INDEX_1 constants match position for position. Each is still its own array
     * object, so writing an element of one leaves the other unchanged.
     */
    public static final int STYLEABLE_073_INDEX_0 = 0;
    public static final int STYLEABLE_073_INDEX_1 = 1;
    public static final int STYLEABLE_074_INDEX_0 = 0;
    public static final int STYLEABLE_074_INDEX_1 = 1;
    /**
     * STYLEABLE_075 holds just the pair 2130903797, 2130903800, which also appears near the end of
     * several larger arrays here, and both of its positions are named.
     */
    public static final int STYLEABLE_075_INDEX_0 = 0;
    public static final int STYLEABLE_075_INDEX_1 = 1;
    /**
     * STYLEABLE_076 and STYLEABLE_077 differ only at position 0, which holds 16843958 in the first
     * and 16842804 in the second. INDEX_1 and INDEX_2 read 16844159 and 2130903588 from either
     * array.
     */
    public static final int STYLEABLE_076_INDEX_0 = 0;
    public static final int STYLEABLE_076_INDEX_1 = 1;
    public static final int STYLEABLE_076_INDEX_2 = 2;
    public static final int STYLEABLE_077_INDEX_0 = 0;
    public static final int STYLEABLE_077_INDEX_1 = 1;
    public static final int STYLEABLE_077_INDEX_2 = 2;
    /**
     * STYLEABLE_079 holds 2130903702, 2130903847 and 2130903941, and all three positions are
     * named.
     */
    public static final int STYLEABLE_079_INDEX_0 = 0;
    public static final int STYLEABLE_079_INDEX_1 = 1;
    public static final int STYLEABLE_079_INDEX_2 = 2;
    /**
     * STYLEABLE_089 has eleven entries, and positions 0 to 10 are all named. INDEX_0 reads
     * 2130903107 and INDEX_10 reads 2130903647.
     */
    public static final int STYLEABLE_089_INDEX_0 = 0;
    public static final int STYLEABLE_089_INDEX_1 = 1;
    public static final int STYLEABLE_089_INDEX_2 = 2;
    public static final int STYLEABLE_089_INDEX_3 = 3;
    public static final int STYLEABLE_089_INDEX_4 = 4;
    public static final int STYLEABLE_089_INDEX_5 = 5;
    public static final int STYLEABLE_089_INDEX_6 = 6;
    public static final int STYLEABLE_089_INDEX_7 = 7;
    public static final int STYLEABLE_089_INDEX_8 = 8;
    public static final int STYLEABLE_089_INDEX_9 = 9;
    public static final int STYLEABLE_089_INDEX_10 = 10;
    /**
     * STYLEABLE_091 has twenty-three entries, but the constants stop at position 20, which reads
     * 2130903647. Positions 21 and 22, holding 2130903797 and 2130903800, have no names.
     */
    public static final int STYLEABLE_091_INDEX_0 = 0;
    public static final int STYLEABLE_091_INDEX_1 = 1;
    public static final int STYLEABLE_091_INDEX_2 = 2;
    public static final int STYLEABLE_091_INDEX_3 = 3;
    public static final int STYLEABLE_091_INDEX_4 = 4;
    public static final int STYLEABLE_091_INDEX_5 = 5;
    public static final int STYLEABLE_091_INDEX_6 = 6;
    public static final int STYLEABLE_091_INDEX_7 = 7;
    public static final int STYLEABLE_091_INDEX_8 = 8;
    public static final int STYLEABLE_091_INDEX_9 = 9;
    public static final int STYLEABLE_091_INDEX_10 = 10;
    public static final int STYLEABLE_091_INDEX_11 = 11;
    public static final int STYLEABLE_091_INDEX_12 = 12;
    public static final int STYLEABLE_091_INDEX_13 = 13;
    public static final int STYLEABLE_091_INDEX_14 = 14;
    public static final int STYLEABLE_091_INDEX_15 = 15;
    public static final int STYLEABLE_091_INDEX_16 = 16;
    public static final int STYLEABLE_091_INDEX_17 = 17;
    public static final int STYLEABLE_091_INDEX_18 = 18;
    public static final int STYLEABLE_091_INDEX_19 = 19;
    public static final int STYLEABLE_091_INDEX_20 = 20;
    /**
     * STYLEABLE_097, STYLEABLE_101 and STYLEABLE_102 each hold one value, 2130903632, 2130903485
     * and 2130903123, so INDEX_0 is the only position each offers.
     */
    public static final int STYLEABLE_097_INDEX_0 = 0;
    public static final int STYLEABLE_101_INDEX_0 = 0;
    public static final int STYLEABLE_102_INDEX_0 = 0;
    /**
     * STYLEABLE_104 is fully named over ten positions. Its values run 2130903287 to 2130903291 and
     * then 2130903293 to 2130903297, so INDEX_4 reads 2130903291 and INDEX_5 reads 2130903293. The
     * value 2130903292 is not in this array; it sits at position 8 of STYLEABLE_068.
     */
    public static final int STYLEABLE_104_INDEX_0 = 0;
    public static final int STYLEABLE_104_INDEX_1 = 1;
    public static final int STYLEABLE_104_INDEX_2 = 2;
    public static final int STYLEABLE_104_INDEX_3 = 3;
    public static final int STYLEABLE_104_INDEX_4 = 4;
    public static final int STYLEABLE_104_INDEX_5 = 5;
    public static final int STYLEABLE_104_INDEX_6 = 6;
    public static final int STYLEABLE_104_INDEX_7 = 7;
    public static final int STYLEABLE_104_INDEX_8 = 8;
    public static final int STYLEABLE_104_INDEX_9 = 9;
    /**
     * STYLEABLE_108 has eight entries, and all positions 0 to 7 are named; INDEX_0 reads 16843039
     * and INDEX_7 reads 2130903638.
     */
    public static final int STYLEABLE_108_INDEX_0 = 0;
    public static final int STYLEABLE_108_INDEX_1 = 1;
    public static final int STYLEABLE_108_INDEX_2 = 2;
    public static final int STYLEABLE_108_INDEX_3 = 3;
    public static final int STYLEABLE_108_INDEX_4 = 4;
    public static final int STYLEABLE_108_INDEX_5 = 5;
    public static final int STYLEABLE_108_INDEX_6 = 6;
    public static final int STYLEABLE_108_INDEX_7 = 7;
    /**
     * STYLEABLE_118 has sixteen entries, positions 0 to 15. Its first twelve values are below
     * 17000000, and the last four are 2130903424, 2130903433, 2130903890 and 2130903918.
     */
    public static final int STYLEABLE_118_INDEX_0 = 0;
    public static final int STYLEABLE_118_INDEX_1 = 1;
    public static final int STYLEABLE_118_INDEX_2 = 2;
    public static final int STYLEABLE_118_INDEX_3 = 3;
    public static final int STYLEABLE_118_INDEX_4 = 4;
    public static final int STYLEABLE_118_INDEX_5 = 5;
    public static final int STYLEABLE_118_INDEX_6 = 6;
    public static final int STYLEABLE_118_INDEX_7 = 7;
    public static final int STYLEABLE_118_INDEX_8 = 8;
    public static final int STYLEABLE_118_INDEX_9 = 9;
    public static final int STYLEABLE_118_INDEX_10 = 10;
    /**
     * Past position 10 of STYLEABLE_118, only positions 12 and 14 are named: INDEX_12 reads
     * 2130903424 and INDEX_14 reads 2130903890. Positions 11 (16844165), 13 (2130903433) and 15
     * (2130903918) have no constants.
     */
    public static final int STYLEABLE_118_INDEX_12 = 12;
    public static final int STYLEABLE_118_INDEX_14 = 14;
    /**
     * STYLEABLE_119 holds the single value 2130903916.
     */
    public static final int STYLEABLE_119_INDEX_0 = 0;
    /**
     * STYLEABLE_120 is the longest array that has position constants, with sixty-five entries at
     * positions 0 to 64. Its first five values are below 17000000, so INDEX_5 is the first to read
     * an upper-range value. INDEX_5 through INDEX_15 read the consecutive run 2130903133 to
     * 2130903143.
     */
    public static final int STYLEABLE_120_INDEX_0 = 0;
    public static final int STYLEABLE_120_INDEX_1 = 1;
    public static final int STYLEABLE_120_INDEX_2 = 2;
    public static final int STYLEABLE_120_INDEX_3 = 3;
    public static final int STYLEABLE_120_INDEX_4 = 4;
    public static final int STYLEABLE_120_INDEX_5 = 5;
    public static final int STYLEABLE_120_INDEX_6 = 6;
    public static final int STYLEABLE_120_INDEX_7 = 7;
    public static final int STYLEABLE_120_INDEX_8 = 8;
    public static final int STYLEABLE_120_INDEX_9 = 9;
    public static final int STYLEABLE_120_INDEX_10 = 10;
    public static final int STYLEABLE_120_INDEX_11 = 11;
    public static final int STYLEABLE_120_INDEX_12 = 12;
    public static final int STYLEABLE_120_INDEX_13 = 13;
    public static final int STYLEABLE_120_INDEX_14 = 14;
    public static final int STYLEABLE_120_INDEX_15 = 15;
    public static final int STYLEABLE_120_INDEX_16 = 16;
    public static final int STYLEABLE_120_INDEX_17 = 17;
    public static final int STYLEABLE_120_INDEX_18 = 18;
    public static final int STYLEABLE_120_INDEX_19 = 19;
    public static final int STYLEABLE_120_INDEX_20 = 20;
    public static final int STYLEABLE_120_INDEX_21 = 21;
    public static final int STYLEABLE_120_INDEX_22 = 22;
    public static final int STYLEABLE_120_INDEX_23 = 23;
    public static final int STYLEABLE_120_INDEX_24 = 24;
    public static final int STYLEABLE_120_INDEX_25 = 25;
    public static final int STYLEABLE_120_INDEX_26 = 26;
    public static final int STYLEABLE_120_INDEX_27 = 27;
    public static final int STYLEABLE_120_INDEX_28 = 28;
    public static final int STYLEABLE_120_INDEX_29 = 29;
    public static final int STYLEABLE_120_INDEX_30 = 30;
    public static final int STYLEABLE_120_INDEX_31 = 31;
    public static final int STYLEABLE_120_INDEX_32 = 32;
    public static final int STYLEABLE_120_INDEX_33 = 33;
    public static final int STYLEABLE_120_INDEX_34 = 34;
    public static final int STYLEABLE_120_INDEX_35 = 35;
    public static final int STYLEABLE_120_INDEX_36 = 36;
    public static final int STYLEABLE_120_INDEX_37 = 37;
    public static final int STYLEABLE_120_INDEX_38 = 38;
    public static final int STYLEABLE_120_INDEX_39 = 39;
    public static final int STYLEABLE_120_INDEX_40 = 40;
    public static final int STYLEABLE_120_INDEX_41 = 41;
    public static final int STYLEABLE_120_INDEX_42 = 42;
    public static final int STYLEABLE_120_INDEX_43 = 43;
    public static final int STYLEABLE_120_INDEX_44 = 44;
    public static final int STYLEABLE_120_INDEX_45 = 45;
    public static final int STYLEABLE_120_INDEX_46 = 46;
    public static final int STYLEABLE_120_INDEX_47 = 47;
    public static final int STYLEABLE_120_INDEX_48 = 48;
    public static final int STYLEABLE_120_INDEX_49 = 49;
    public static final int STYLEABLE_120_INDEX_50 = 50;
    public static final int STYLEABLE_120_INDEX_51 = 51;
    public static final int STYLEABLE_120_INDEX_52 = 52;
    public static final int STYLEABLE_120_INDEX_53 = 53;
    public static final int STYLEABLE_120_INDEX_54 = 54;
    /**
     * Positions 55 and 56 of STYLEABLE_120, holding 2130903797 and 2130903800, are unnamed.
     * INDEX_54, reading 2130903757, is followed directly by INDEX_57, reading 2130903828, and
     * INDEX_64 reads the final entry, 2130903853.
     */
    public static final int STYLEABLE_120_INDEX_57 = 57;
    public static final int STYLEABLE_120_INDEX_58 = 58;
    public static final int STYLEABLE_120_INDEX_59 = 59;
    public static final int STYLEABLE_120_INDEX_60 = 60;
    public static final int STYLEABLE_120_INDEX_61 = 61;
    public static final int STYLEABLE_120_INDEX_62 = 62;
    public static final int STYLEABLE_120_INDEX_63 = 63;
    public static final int STYLEABLE_120_INDEX_64 = 64;
    /**
     * STYLEABLE_121 holds 16842804, 2130903366 and 2130903367, and all three positions are named.
     * No array after it has position constants.
     */
    public static final int STYLEABLE_121_INDEX_0 = 0;
    public static final int STYLEABLE_121_INDEX_1 = 1;
    public static final int STYLEABLE_121_INDEX_2 = 2;
    /**
     * These array fields are final but have no initializers, so Java requires each to be assigned
     * exactly once, in the static block below. Final fixes only the reference: elements can still
     * be written, and a write is seen by every later reader of that field. Unlike the INDEX
     * constants, these are not compile-time constants, so reading one first triggers class
     * initialization and the static block.
     */
    public static final int[] STYLEABLE_001;
    public static final int[] STYLEABLE_002;
    public static final int[] STYLEABLE_003;
    public static final int[] STYLEABLE_004;
    public static final int[] STYLEABLE_005;
    public static final int[] STYLEABLE_006;
    public static final int[] STYLEABLE_007;
    public static final int[] STYLEABLE_008;
    public static final int[] STYLEABLE_009;
    public static final int[] STYLEABLE_010;
    public static final int[] STYLEABLE_011;
    public static final int[] STYLEABLE_012;
    public static final int[] STYLEABLE_013;
    public static final int[] STYLEABLE_014;
    public static final int[] STYLEABLE_015;
    public static final int[] STYLEABLE_016;
    public static final int[] STYLEABLE_017;
    public static final int[] STYLEABLE_018;
    public static final int[] STYLEABLE_019;
    public static final int[] STYLEABLE_020;
    public static final int[] STYLEABLE_021;
    public static final int[] STYLEABLE_022;
    public static final int[] STYLEABLE_023;
    public static final int[] STYLEABLE_024;
    public static final int[] STYLEABLE_025;
    public static final int[] STYLEABLE_026;
    public static final int[] STYLEABLE_027;
    public static final int[] STYLEABLE_028;
    public static final int[] STYLEABLE_029;
    public static final int[] STYLEABLE_030;
    public static final int[] STYLEABLE_031;
    public static final int[] STYLEABLE_032;
    public static final int[] STYLEABLE_033;
    public static final int[] STYLEABLE_034;
    public static final int[] STYLEABLE_035;
    public static final int[] STYLEABLE_036;
    public static final int[] STYLEABLE_037;
    public static final int[] STYLEABLE_038;
    public static final int[] STYLEABLE_039;
    public static final int[] STYLEABLE_040;
    public static final int[] STYLEABLE_041;
    public static final int[] STYLEABLE_042;
    public static final int[] STYLEABLE_043;
    public static final int[] STYLEABLE_044;
    public static final int[] STYLEABLE_045;
    public static final int[] STYLEABLE_046;
    public static final int[] STYLEABLE_047;
    public static final int[] STYLEABLE_048;
    public static final int[] STYLEABLE_049;
    public static final int[] STYLEABLE_050;
    public static final int[] STYLEABLE_051;
    public static final int[] STYLEABLE_052;
    public static final int[] STYLEABLE_053;
    public static final int[] STYLEABLE_054;
    public static final int[] STYLEABLE_055;
    public static final int[] STYLEABLE_056;
    public static final int[] STYLEABLE_057;
    public static final int[] STYLEABLE_058;
    public static final int[] STYLEABLE_059;
    public static final int[] STYLEABLE_060;
    public static final int[] STYLEABLE_061;
    public static final int[] STYLEABLE_062;
    public static final int[] STYLEABLE_063;
    public static final int[] STYLEABLE_064;
    public static final int[] STYLEABLE_065;
    public static final int[] STYLEABLE_066;
    public static final int[] STYLEABLE_067;
    public static final int[] STYLEABLE_068;
    public static final int[] STYLEABLE_069;
    public static final int[] STYLEABLE_070;
    public static final int[] STYLEABLE_071;
    public static final int[] STYLEABLE_072;
    public static final int[] STYLEABLE_073;
    public static final int[] STYLEABLE_074;
    public static final int[] STYLEABLE_075;
    public static final int[] STYLEABLE_076;
    public static final int[] STYLEABLE_077;
    public static final int[] STYLEABLE_078;
    public static final int[] STYLEABLE_079;
    public static final int[] STYLEABLE_080;
    public static final int[] STYLEABLE_081;
    public static final int[] STYLEABLE_082;
    public static final int[] STYLEABLE_083;
    public static final int[] STYLEABLE_084;
    public static final int[] STYLEABLE_085;
    public static final int[] STYLEABLE_086;
    public static final int[] STYLEABLE_087;
    public static final int[] STYLEABLE_088;
    public static final int[] STYLEABLE_089;
    public static final int[] STYLEABLE_090;
    public static final int[] STYLEABLE_091;
    public static final int[] STYLEABLE_092;
    public static final int[] STYLEABLE_093;
    public static final int[] STYLEABLE_094;
    public static final int[] STYLEABLE_095;
    public static final int[] STYLEABLE_096;
    public static final int[] STYLEABLE_097;
    public static final int[] STYLEABLE_098;
    public static final int[] STYLEABLE_099;
    public static final int[] STYLEABLE_100;
    public static final int[] STYLEABLE_101;
    public static final int[] STYLEABLE_102;
    public static final int[] STYLEABLE_103;
    public static final int[] STYLEABLE_104;
    public static final int[] STYLEABLE_105;
    public static final int[] STYLEABLE_106;
    public static final int[] STYLEABLE_107;
    public static final int[] STYLEABLE_108;
    public static final int[] STYLEABLE_109;
    public static final int[] STYLEABLE_110;
    public static final int[] STYLEABLE_111;
    public static final int[] STYLEABLE_112;
    public static final int[] STYLEABLE_113;
    public static final int[] STYLEABLE_114;
    public static final int[] STYLEABLE_115;
    public static final int[] STYLEABLE_116;
    public static final int[] STYLEABLE_117;
    public static final int[] STYLEABLE_118;
    public static final int[] STYLEABLE_119;
    public static final int[] STYLEABLE_120;
    public static final int[] STYLEABLE_121;
    public static final int[] STYLEABLE_122;
    public static final int[] STYLEABLE_123;
    public static final int[] STYLEABLE_124;
    public static final int[] STYLEABLE_125;
    public static final int[] STYLEABLE_126;
    public static final int[] STYLEABLE_127;
    public static final int[] STYLEABLE_128;
    public static final int[] STYLEABLE_129;
    public static final int[] STYLEABLE_130;

    static {
        // Every array built in this block lists its values in ascending order, with any values
        // below 17000000 ahead of the upper-range ones. The INDEX constants are plain positions,
        // so inserting or removing an element shifts every later position in that array. In
        // STYLEABLE_013, adding a value ahead of 2130903584 would move it to position 2 while
        // STYLEABLE_013_INDEX_1 still holds 1. STYLEABLE_001 has twenty-nine entries and no
        // constants.
        STYLEABLE_001 = new int[]{2130903098, 2130903105, 2130903106, 2130903270, 2130903271, 2130903272, 2130903273, 2130903274, 2130903275, 2130903313, 2130903331, 2130903332, 2130903356, 2130903445, 2130903453, 2130903459, 2130903460, 2130903464, 2130903478, 2130903496, 2130903606, 2130903703, 2130903750, 2130903760, 2130903761, 2130903846, 2130903850, 2130903940, 2130903952};
        // STYLEABLE_002 and STYLEABLE_003 are single-value arrays. The value 16843071 in
        // STYLEABLE_003 also appears in STYLEABLE_025, STYLEABLE_035, STYLEABLE_036,
        // STYLEABLE_038, STYLEABLE_120 and STYLEABLE_123.
        STYLEABLE_002 = new int[]{16842931};
        STYLEABLE_003 = new int[]{16843071};
        // STYLEABLE_004 is created with length zero. A loop over it runs no iterations, any
        // indexed read throws ArrayIndexOutOfBoundsException, and no INDEX constant refers to it.
        STYLEABLE_004 = new int[0];
        // Five of the six values in STYLEABLE_005 also appear in STYLEABLE_001: 2130903098,
        // 2130903105, 2130903445, 2130903850 and 2130903952. Its remaining value, 2130903216, does
        // not appear there.
        STYLEABLE_005 = new int[]{2130903098, 2130903105, 2130903216, 2130903445, 2130903850, 2130903952};
        STYLEABLE_006 = new int[]{2130903376, 2130903484};
        STYLEABLE_007 = new int[]{16842994, 2130903152, 2130903153, 2130903595, 2130903596, 2130903697, 2130903809, 2130903811};
        // STYLEABLE_008 and STYLEABLE_111 hold the same six values in the same order but are built
        // as two separate arrays. They compare unequal with == while java.util.Arrays.equals
        // returns true for them.
        STYLEABLE_008 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        // The value 16843161 appears here at position 1, opens STYLEABLE_010 at position 0 and is
        // the only entry of STYLEABLE_112.
        STYLEABLE_009 = new int[]{16842960, 16843161};
        STYLEABLE_010 = new int[]{16843161, 16843849, 16843850, 16843851};
        STYLEABLE_011 = new int[]{16842964, 16843919, 16844096, 2130903356, 2130903377, 2130903585, 2130903586, 2130903840};
        STYLEABLE_012 = new int[]{2130903834, 2130903835, 2130903837, 2130903838};
        // STYLEABLE_013 is the lowest-numbered array that the position constants refer to. Its two
        // values are read as STYLEABLE_013[STYLEABLE_013_INDEX_0], giving 2130903583, and
        // STYLEABLE_013[STYLEABLE_013_INDEX_1], giving 2130903584.
        STYLEABLE_013 = new int[]{2130903583, 2130903584};
        STYLEABLE_014 = new int[]{16843033, 2130903825, 2130903938, 2130903939};
        STYLEABLE_015 = new int[]{16843074, 2130903934, 2130903935, 2130903936};
        STYLEABLE_016 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        STYLEABLE_017 = new int[]{16842804, 2130903092, 2130903093, 2130903094, 2130903095, 2130903096, 2130903340, 2130903341, 2130903342, 2130903343, 2130903345, 2130903346, 2130903347, 2130903348, 2130903401, 2130903424, 2130903433, 2130903519, 2130903588, 2130903890, 2130903918};
        // STYLEABLE_018 is the longest array in this block, with more than one hundred entries and
        // no position constants. After its two values below 17000000 comes the consecutive run
        // 2130903040 to 2130903052, so a value's position cannot be inferred from its size without
        // counting entries.
        STYLEABLE_018 = new int[]{16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054, 2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903074, 2130903075, 2130903076, 2130903077, 2130903078, 2130903091, 2130903128, 2130903145, 2130903146, 2130903147, 2130903148, 2130903149, 2130903155, 2130903156, 2130903171, 2130903180, 2130903224, 2130903225, 2130903226, 2130903227, 2130903228, 2130903229, 2130903230, 2130903237, 2130903238, 2130903245, 2130903285, 2130903328, 2130903329, 2130903330, 2130903333, 2130903335, 2130903350, 2130903351, 2130903353, 2130903354, 2130903355, 2130903459, 2130903475, 2130903591, 2130903592, 2130903593, 2130903594, 2130903597, 2130903598, 2130903599, 2130903600, 2130903601, 2130903602, 2130903603, 2130903604, 2130903605, 2130903728, 2130903729, 2130903730, 2130903749, 2130903751, 2130903764, 2130903766, 2130903767, 2130903768, 2130903791, 2130903792, 2130903793, 2130903794, 2130903822, 2130903823, 2130903857, 2130903901, 2130903903, 2130903904, 2130903905, 2130903907, 2130903908, 2130903909, 2130903910, 2130903913, 2130903914, 2130903954, 2130903956, 2130903958, 2130903959, 2130903988, 2130903999, 2130904000, 2130904001, 2130904002, 2130904003, 2130904004, 2130904005, 2130904006, 2130904007, 2130904008};
        STYLEABLE_019 = new int[]{2130903099, 2130903109, 2130903111, 2130903461, 2130903640, 2130903710, 2130903987};
        STYLEABLE_020 = new int[]{16843065, 2130903451, 2130903479, 2130903650, 2130903802, 2130903804, 2130903967, 2130903970, 2130903972};
        STYLEABLE_021 = new int[]{2130903107, 2130903356, 2130903389, 2130903390, 2130903391, 2130903392, 2130903393, 2130903454, 2130903721, 2130903723, 2130903724};
        STYLEABLE_022 = new int[]{2130903491};
        STYLEABLE_023 = new int[]{16843039, 16843840, 2130903107, 2130903118, 2130903119, 2130903120, 2130903121, 2130903122, 2130903124, 2130903125, 2130903126, 2130903439, 2130903721, 2130903723, 2130903724, 2130903727, 2130903797, 2130903800};
        STYLEABLE_024 = new int[]{2130903079};
        STYLEABLE_025 = new int[]{16843071, 16843072, 2130903159, 2130903160, 2130903161, 2130903163, 2130903164, 2130903165, 2130903276, 2130903277, 2130903279, 2130903280, 2130903282};
        STYLEABLE_026 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903174, 2130903175, 2130903178, 2130903179, 2130903181, 2130903182, 2130903183, 2130903185, 2130903186, 2130903187, 2130903188, 2130903189, 2130903190, 2130903191, 2130903196, 2130903197, 2130903198, 2130903200, 2130903209, 2130903210, 2130903211, 2130903212, 2130903213, 2130903214, 2130903215, 2130903368, 2130903452, 2130903465, 2130903469, 2130903776, 2130903797, 2130903800, 2130903806, 2130903915, 2130903919};
        STYLEABLE_027 = new int[]{2130903173, 2130903192, 2130903193, 2130903194, 2130903795, 2130903812, 2130903813};
        STYLEABLE_028 = new int[]{2130903480, 2130903482, 2130903483};
        STYLEABLE_029 = new int[]{2130903205, 2130903208};
        STYLEABLE_030 = new int[]{2130903206, 2130903632, 2130903796};
        // STYLEABLE_031 has twenty entries and no position constants, so any lookup into it relies
        // on positions kept outside this class.
        STYLEABLE_031 = new int[]{2130903220, 2130903221, 2130903283, 2130903379, 2130903380, 2130903381, 2130903382, 2130903383, 2130903384, 2130903385, 2130903388, 2130903435, 2130903643, 2130903786, 2130903788, 2130903841, 2130903940, 2130903942, 2130903943, 2130903953};
        STYLEABLE_032 = new int[]{2130903527, 2130903528};
        STYLEABLE_033 = new int[]{16843173, 16843551, 2130903080};
        STYLEABLE_034 = new int[]{16843015, 2130903150, 2130903157, 2130903158};
        // Inside STYLEABLE_035, the run 2130903529 to 2130903579 leaves out 2130903571, which
        // STYLEABLE_040 holds at position 4. STYLEABLE_036 leaves out the same value from the same
        // run.
        STYLEABLE_035 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903083, 2130903113, 2130903114, 2130903115, 2130903170, 2130903263, 2130903264, 2130903339, 2130903404, 2130903405, 2130903406, 2130903407, 2130903408, 2130903409, 2130903410, 2130903411, 2130903412, 2130903413, 2130903414, 2130903415, 2130903416, 2130903418, 2130903419, 2130903420, 2130903421, 2130903422, 2130903529, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534, 2130903535, 2130903536, 2130903537, 2130903538, 2130903539, 2130903540, 2130903541, 2130903542, 2130903543, 2130903544, 2130903545, 2130903546, 2130903547, 2130903548, 2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903572, 2130903573, 2130903574, 2130903575, 2130903576, 2130903577, 2130903578, 2130903579, 2130903678, 2130903679, 2130903736, 2130903743, 2130903976, 2130903978, 2130903991};
        STYLEABLE_036 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130903113, 2130903114, 2130903115, 2130903170, 2130903260, 2130903263, 2130903264, 2130903404, 2130903405, 2130903406, 2130903407, 2130903408, 2130903409, 2130903410, 2130903411, 2130903412, 2130903413, 2130903414, 2130903415, 2130903416, 2130903418, 2130903419, 2130903420, 2130903421, 2130903422, 2130903521, 2130903529, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534, 2130903535, 2130903536, 2130903537, 2130903538, 2130903539, 2130903540, 2130903541, 2130903542, 2130903543, 2130903544, 2130903545, 2130903546, 2130903547, 2130903548, 2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903572, 2130903573, 2130903574, 2130903575, 2130903576, 2130903577, 2130903578, 2130903579, 2130903582};
        STYLEABLE_037 = new int[]{2130903268, 2130903747};
        // STYLEABLE_038 contains 16843189, 16843190 and 2130903326, which STYLEABLE_035 does not.
        // It also lacks 2130903991, the last value of STYLEABLE_035, so it ends at 2130903978.
        STYLEABLE_038 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903083, 2130903113, 2130903114, 2130903115, 2130903170, 2130903263, 2130903264, 2130903326, 2130903339, 2130903404, 2130903405, 2130903406, 2130903407, 2130903408, 2130903409, 2130903410, 2130903411, 2130903412, 2130903413, 2130903414, 2130903415, 2130903416, 2130903418, 2130903419, 2130903420, 2130903421, 2130903422, 2130903529, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534, 2130903535, 2130903536, 2130903537, 2130903538, 2130903539, 2130903540, 2130903541, 2130903542, 2130903543, 2130903544, 2130903545, 2130903546, 2130903547, 2130903548, 2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903572, 2130903573, 2130903574, 2130903575, 2130903576, 2130903577, 2130903578, 2130903579, 2130903678, 2130903679, 2130903736, 2130903743, 2130903976, 2130903978};
        STYLEABLE_039 = new int[]{2130903514, 2130903839};
        STYLEABLE_040 = new int[]{16842931, 2130903524, 2130903525, 2130903526, 2130903571, 2130903580, 2130903581};
        STYLEABLE_041 = new int[]{2130903090, 2130903307, 2130903308, 2130903309, 2130903310, 2130903311, 2130903312, 2130903314, 2130903315};
        STYLEABLE_042 = new int[]{2130903088, 2130903089, 2130903112, 2130903223, 2130903344, 2130903438, 2130903821, 2130903922};
        STYLEABLE_043 = new int[]{2130903219, 2130903356, 2130903386, 2130903452, 2130903806, 2130903810};
        STYLEABLE_044 = new int[]{2130903116, 2130903117};
        STYLEABLE_045 = new int[]{16842766, 2130903107, 2130903108, 2130903127, 2130903356, 2130903368, 2130903394, 2130903395, 2130903452, 2130903463, 2130903642, 2130903759, 2130903776, 2130903797, 2130903800, 2130903806, 2130903984};
        STYLEABLE_046 = new int[]{2130903116};
        STYLEABLE_047 = new int[]{2130903505, 2130903589};
        STYLEABLE_048 = new int[]{2130903425, 2130903426, 2130903427, 2130903428, 2130903429, 2130903430, 2130903431};
        STYLEABLE_049 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903423, 2130903432, 2130903433, 2130903434, 2130903983};
        STYLEABLE_050 = new int[]{16843017, 16843264, 2130903436};
        STYLEABLE_051 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        STYLEABLE_052 = new int[]{16843173, 16844052};
        STYLEABLE_053 = new int[]{2130903082, 2130903144, 2130903284, 2130903304, 2130903719, 2130903777, 2130903778, 2130903779, 2130903993};
        STYLEABLE_054 = new int[]{2130903721, 2130903723, 2130903724, 2130903727};
        // STYLEABLE_055 contains all ten values 16843551 to 16843560. STYLEABLE_056 and
        // STYLEABLE_058 omit 16843552 and 16843553 from that run.
        STYLEABLE_055 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903306, 2130903437, 2130903678, 2130903680, 2130903976, 2130903978};
        // STYLEABLE_056 and STYLEABLE_058 share their first sixteen values. STYLEABLE_056 then
        // ends with 2130903995 to 2130903998, and STYLEABLE_058 ends with 2130903994 to
        // 2130903997.
        STYLEABLE_056 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903306, 2130903437, 2130903678, 2130903680, 2130903976, 2130903978, 2130903995, 2130903996, 2130903997, 2130903998};
        STYLEABLE_057 = new int[]{2130903306, 2130903339, 2130903437, 2130903512, 2130903680, 2130903736, 2130903738, 2130903739, 2130903740, 2130903741, 2130903814, 2130903976};
        STYLEABLE_058 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903306, 2130903437, 2130903678, 2130903680, 2130903976, 2130903978, 2130903994, 2130903995, 2130903996, 2130903997};
        STYLEABLE_059 = new int[]{2130903437, 2130903680, 2130903681, 2130903682, 2130903712, 2130903714, 2130903715, 2130903980, 2130903981, 2130903982};
        // In STYLEABLE_060 the run starting at 2130903529 leaves out both 2130903560 and
        // 2130903571. The array then ends with 2130903641, 2130903645, 2130903649 and 2130903653.
        STYLEABLE_060 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130903113, 2130903114, 2130903115, 2130903170, 2130903263, 2130903264, 2130903529, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534, 2130903535, 2130903536, 2130903537, 2130903538, 2130903539, 2130903540, 2130903541, 2130903542, 2130903543, 2130903544, 2130903545, 2130903546, 2130903547, 2130903548, 2130903549, 2130903550, 2130903551, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903572, 2130903573, 2130903574, 2130903575, 2130903576, 2130903577, 2130903578, 2130903579, 2130903641, 2130903645, 2130903649, 2130903653};
        STYLEABLE_061 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130903332, 2130903334, 2130903646, 2130903805};
        STYLEABLE_062 = new int[]{16842931, 16842996, 16842997, 16843137};
        STYLEABLE_063 = new int[]{2130903477, 2130903481};
        STYLEABLE_064 = new int[]{16843436, 16843437};
        STYLEABLE_065 = new int[]{2130903100, 2130903101, 2130903102, 2130903103};
        STYLEABLE_066 = new int[]{2130903609, 2130903610, 2130903611, 2130903612, 2130903613};
        STYLEABLE_067 = new int[]{16843296};
        STYLEABLE_068 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903107, 2130903108, 2130903292, 2130903356, 2130903464, 2130903466, 2130903467, 2130903468, 2130903470, 2130903471, 2130903776, 2130903797, 2130903800, 2130903842, 2130903843};
        STYLEABLE_069 = new int[]{2130903172, 2130903795, 2130903813};
        STYLEABLE_070 = new int[]{16843277, 2130903317, 2130903318, 2130903319, 2130903320, 2130903707, 2130903765, 2130904009, 2130904010, 2130904011};
        STYLEABLE_071 = new int[]{16843191, 16843192, 16843193, 16843194, 2130903489, 2130903498, 2130903499, 2130903506, 2130903507, 2130903511};
        // STYLEABLE_072 ends with 2130903797, 2130903800, 2130903836, 2130903842 and 2130903843.
        // Its first value, 16843237, is its only value below 17000000.
        STYLEABLE_072 = new int[]{16843237, 2130903162, 2130903174, 2130903176, 2130903177, 2130903178, 2130903776, 2130903797, 2130903800, 2130903836, 2130903842, 2130903843};
        STYLEABLE_073 = new int[]{2130903157, 2130903985};
        STYLEABLE_074 = new int[]{2130903157, 2130903985};
        STYLEABLE_075 = new int[]{2130903797, 2130903800};
        STYLEABLE_076 = new int[]{16843958, 16844159, 2130903588};
        STYLEABLE_077 = new int[]{16842804, 16844159, 2130903588};
        STYLEABLE_078 = new int[]{2130903207, 2130903513};
        STYLEABLE_079 = new int[]{2130903702, 2130903847, 2130903941};
        STYLEABLE_080 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        STYLEABLE_081 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903073, 2130903081, 2130903269, 2130903470, 2130903471, 2130903711, 2130903803, 2130903961};
        STYLEABLE_082 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903758, 2130903844};
        STYLEABLE_083 = new int[]{2130903657, 2130903658, 2130903659, 2130903660, 2130903661, 2130903662};
        STYLEABLE_084 = new int[]{2130903083, 2130903339, 2130903677, 2130903679, 2130903736, 2130903976};
        STYLEABLE_085 = new int[]{2130903713, 2130903716};
        STYLEABLE_086 = new int[]{2130903086, 2130903305, 2130903521, 2130903663, 2130903678, 2130903807};
        STYLEABLE_087 = new int[]{2130903321, 2130903522};
        STYLEABLE_088 = new int[]{2130903887, 2130903888, 2130903889};
        STYLEABLE_089 = new int[]{2130903107, 2130903356, 2130903488, 2130903493, 2130903494, 2130903497, 2130903509, 2130903510, 2130903511, 2130903518, 2130903647};
        STYLEABLE_090 = new int[]{2130903443, 2130903648};
        STYLEABLE_091 = new int[]{16842964, 16842973, 16843039, 2130903356, 2130903443, 2130903488, 2130903490, 2130903492, 2130903493, 2130903494, 2130903495, 2130903498, 2130903499, 2130903500, 2130903501, 2130903502, 2130903503, 2130903504, 2130903508, 2130903511, 2130903647, 2130903797, 2130903800};
        STYLEABLE_092 = new int[]{2130903204, 2130903886};
        STYLEABLE_093 = new int[]{2130903336, 2130903337, 2130903338, 2130903587, 2130903637, 2130903644, 2130903683, 2130903706, 2130903717, 2130903962, 2130903963, 2130903964};
        STYLEABLE_094 = new int[]{16843126, 16843465, 2130903718};
        STYLEABLE_095 = new int[]{2130903833};
        STYLEABLE_096 = new int[]{16842972, 16843551, 2130903560, 2130903678, 2130903991};
        STYLEABLE_097 = new int[]{2130903632};
        STYLEABLE_098 = new int[]{2130903651, 2130903986};
        STYLEABLE_099 = new int[]{2130903720, 2130903726};
        STYLEABLE_100 = new int[]{16842948, 16842987, 16842993, 2130903396, 2130903397, 2130903398, 2130903399, 2130903400, 2130903523, 2130903775, 2130903820, 2130903826};
        STYLEABLE_101 = new int[]{2130903485};
        STYLEABLE_102 = new int[]{2130903123};
        STYLEABLE_103 = new int[]{16842970, 16843039, 16843296, 16843364, 2130903209, 2130903258, 2130903322, 2130903440, 2130903472, 2130903520, 2130903762, 2130903763, 2130903789, 2130903790, 2130903845, 2130903854, 2130903992};
        STYLEABLE_104 = new int[]{2130903287, 2130903288, 2130903289, 2130903290, 2130903291, 2130903293, 2130903294, 2130903295, 2130903296, 2130903297};
        STYLEABLE_105 = new int[]{2130903276, 2130903277, 2130903278, 2130903279, 2130903280, 2130903281, 2130903282, 2130903797, 2130903800, 2130903842, 2130903843};
        STYLEABLE_106 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130903441, 2130903442, 2130903515, 2130903516, 2130903923, 2130903924, 2130903925, 2130903926, 2130903927, 2130903931, 2130903932, 2130903933, 2130903937, 2130903967, 2130903968, 2130903969, 2130903971};
        STYLEABLE_107 = new int[]{2130903816, 2130903817, 2130903818};
        STYLEABLE_108 = new int[]{16843039, 2130903072, 2130903084, 2130903104, 2130903107, 2130903108, 2130903356, 2130903638};
        STYLEABLE_109 = new int[]{16842930, 16843126, 16843131, 16843362, 2130903750};
        STYLEABLE_110 = new int[]{16842960, 2130903265};
        STYLEABLE_111 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        STYLEABLE_112 = new int[]{16843161};
        STYLEABLE_113 = new int[]{2130903323};
        STYLEABLE_114 = new int[]{16843044, 16843045, 16843074, 2130903808, 2130903824, 2130903855, 2130903856, 2130903858, 2130903928, 2130903929, 2130903930, 2130903965, 2130903973, 2130903974};
        STYLEABLE_115 = new int[]{2130903985};
        STYLEABLE_116 = new int[]{16842754, 16842994, 16843087};
        // STYLEABLE_117 holds twenty-six upper-range values: the run 2130903859 to 2130903881,
        // then 2130903883 to 2130903885. The value 2130903882 is not included.
        STYLEABLE_117 = new int[]{2130903859, 2130903860, 2130903861, 2130903862, 2130903863, 2130903864, 2130903865, 2130903866, 2130903867, 2130903868, 2130903869, 2130903870, 2130903871, 2130903872, 2130903873, 2130903874, 2130903875, 2130903876, 2130903877, 2130903878, 2130903879, 2130903880, 2130903881, 2130903883, 2130903884, 2130903885};
        STYLEABLE_118 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903424, 2130903433, 2130903890, 2130903918};
        STYLEABLE_119 = new int[]{2130903916};
        STYLEABLE_120 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 2130903133, 2130903134, 2130903135, 2130903136, 2130903137, 2130903138, 2130903139, 2130903140, 2130903141, 2130903142, 2130903143, 2130903298, 2130903299, 2130903300, 2130903301, 2130903302, 2130903303, 2130903360, 2130903361, 2130903362, 2130903363, 2130903364, 2130903365, 2130903369, 2130903370, 2130903371, 2130903372, 2130903373, 2130903374, 2130903375, 2130903378, 2130903447, 2130903448, 2130903449, 2130903450, 2130903455, 2130903456, 2130903457, 2130903458, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903744, 2130903745, 2130903746, 2130903755, 2130903756, 2130903757, 2130903797, 2130903800, 2130903828, 2130903829, 2130903830, 2130903831, 2130903832, 2130903851, 2130903852, 2130903853};
        STYLEABLE_121 = new int[]{16842804, 2130903366, 2130903367};
        // STYLEABLE_122 shares the run 2130903270 to 2130903275 with STYLEABLE_001. It also shares
        // 2130903606, 2130903750, 2130903846 and 2130903940 with that array, alongside values of
        // its own such as 2130903944 to 2130903951.
        STYLEABLE_122 = new int[]{16842927, 16843072, 2130903151, 2130903217, 2130903218, 2130903270, 2130903271, 2130903272, 2130903273, 2130903274, 2130903275, 2130903606, 2130903607, 2130903639, 2130903647, 2130903700, 2130903701, 2130903750, 2130903846, 2130903848, 2130903849, 2130903940, 2130903944, 2130903945, 2130903946, 2130903947, 2130903948, 2130903949, 2130903950, 2130903951};
        STYLEABLE_123 = new int[]{16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130903107};
        // STYLEABLE_124 equals positions 1 to 11 of STYLEABLE_055, from 16843552 through 16843840.
        // As a result, position k here holds the same value as position k plus 1 there.
        STYLEABLE_124 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
        STYLEABLE_125 = new int[]{16842960, 2130903097, 2130903261, 2130903262, 2130903352, 2130903522, 2130903675, 2130903736, 2130903827, 2130903975, 2130903977};
        STYLEABLE_126 = new int[]{2130903265, 2130903770, 2130903771, 2130903772, 2130903773};
        STYLEABLE_127 = new int[]{16842752, 16842970, 2130903722, 2130903725, 2130903920};
        STYLEABLE_128 = new int[]{16842964, 2130903107, 2130903108};
        // The single value 16842948 here is also the first value of STYLEABLE_035, STYLEABLE_036,
        // STYLEABLE_038, STYLEABLE_060 and STYLEABLE_100.
        STYLEABLE_129 = new int[]{16842948};
        // This is the last assignment in the static block, so once it completes all one hundred
        // thirty array fields hold their arrays. Each field is a blank final, so dropping any
        // assignment here makes the class fail to compile.
        STYLEABLE_130 = new int[]{16842960, 16842994, 16842995};
    }
}

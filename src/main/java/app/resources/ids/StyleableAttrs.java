/*
 * Holds fixed tables of int ids as public static final arrays, each followed by int constants that
 * give positions within that array. Each array's name joins its first element, written in
 * hexadecimal, with its length. Each INDEX_n constant equals n, so INDEX_n picks element n of the
 * array its prefix names. Every array lists its ids in ascending order, so the first element is
 * also the smallest. The final modifier fixes only the array reference, so every reader shares the
 * same element storage and writes to it would be seen everywhere.
 */
package app.resources.ids;

//@formatter:off
/**
 * Styleable attribute id arrays. Each array is named after its first attribute id and its length;
 * the int constants following it are indices into that array.
 */
public final class StyleableAttrs {
  /**
   * The name comes from 2130968631 = 0x7F040037, which is 2130706432 (0x7F000000) plus 262199
   * (0x040037). The length suffix counts rows of 8, 8, 8 and 5 ids, giving 29. Inserting a smaller
   * id at the front would make the name no longer match the contents.
   */
  public static final int[] STYLEABLE_7F040037_29 = new int[] {
    2130968631, 2130968632, 2130968633, 2130968731, 2130968732, 2130968733, 2130968734, 2130968735,
    2130968736, 2130968751, 2130968764, 2130968765, 2130968781, 2130968831, 2130968836, 2130968841,
    2130968842, 2130968844, 2130968857, 2130968871, 2130968918, 2130968965, 2130968988, 2130969007,
    2130969008, 2130969069, 2130969072, 2130969148, 2130969158,
  };
  /**
   * Constants exist only for some positions: 0 to 3, 7, 9, 10, 12 to 15, 17, 20, 22 and 25 to 28.
   * Positions such as 4, 5, 6 and 8 have no named index.
   */
  public static final int STYLEABLE_7F040037_29_INDEX_0 = 0;
  public static final int STYLEABLE_7F040037_29_INDEX_1 = 1;
  public static final int STYLEABLE_7F040037_29_INDEX_2 = 2;
  public static final int STYLEABLE_7F040037_29_INDEX_3 = 3;
  /**
   * Position 7 is the last id in the first row of eight, so this constant selects 2130968735.
   */
  public static final int STYLEABLE_7F040037_29_INDEX_7 = 7;
  public static final int STYLEABLE_7F040037_29_INDEX_9 = 9;
  public static final int STYLEABLE_7F040037_29_INDEX_10 = 10;
  public static final int STYLEABLE_7F040037_29_INDEX_12 = 12;
  public static final int STYLEABLE_7F040037_29_INDEX_13 = 13;
  public static final int STYLEABLE_7F040037_29_INDEX_14 = 14;
  public static final int STYLEABLE_7F040037_29_INDEX_15 = 15;
  public static final int STYLEABLE_7F040037_29_INDEX_17 = 17;
  public static final int STYLEABLE_7F040037_29_INDEX_20 = 20;
  public static final int STYLEABLE_7F040037_29_INDEX_22 = 22;
  public static final int STYLEABLE_7F040037_29_INDEX_25 = 25;
  public static final int STYLEABLE_7F040037_29_INDEX_26 = 26;
  public static final int STYLEABLE_7F040037_29_INDEX_27 = 27;
  /**
   * With a length of 29 the highest valid position is 28, so this constant selects the last
   * element, 2130969158. A value of 29 would throw ArrayIndexOutOfBoundsException.
   */
  public static final int STYLEABLE_7F040037_29_INDEX_28 = 28;
  /**
   * The single element 16842931 is 0x010100B3 (16842752 + 179). Arrays of length 7 and 4 further
   * down start with the same id, and only the length suffix keeps the three names apart.
   */
  public static final int[] STYLEABLE_010100B3_1 = new int[] {
    16842931,
  };
  public static final int STYLEABLE_010100B3_1_INDEX_0 = 0;
  public static final int[] STYLEABLE_0101013F_1 = new int[] {
    16843071,
  };
  public static final int STYLEABLE_0101013F_1_INDEX_0 = 0;
  /**
   * The array has zero length and no first element, so its name carries no id and no index
   * constants follow it. Any element read on it throws ArrayIndexOutOfBoundsException.
   */
  public static final int[] STYLEABLE_EMPTY = new int[] {
  };
  /**
   * Shares its first two ids and its last id with the 29-element array, but the two arrays differ
   * elsewhere. For example, INDEX_3 selects 2130968831 here, while the 29-element array's INDEX_3
   * selects 2130968731. Pair each index constant only with the array named by its prefix.
   */
  public static final int[] STYLEABLE_7F040037_6 = new int[] {
    2130968631, 2130968632, 2130968711, 2130968831, 2130969072, 2130969158,
  };
  public static final int STYLEABLE_7F040037_6_INDEX_0 = 0;
  public static final int STYLEABLE_7F040037_6_INDEX_2 = 2;
  public static final int STYLEABLE_7F040037_6_INDEX_3 = 3;
  public static final int STYLEABLE_7F040037_6_INDEX_4 = 4;
  public static final int STYLEABLE_7F040037_6_INDEX_5 = 5;
  /**
   * 0x7F0400D5 is 2130706432 + 262357 = 2130968789, which matches the first element. No index
   * constants follow this array.
   */
  public static final int[] STYLEABLE_7F0400D5_2 = new int[] {
    2130968789, 2130968859,
  };
  /**
   * Begins with one id from the 0x0101 range followed by seven from the 0x7F04 range. The
   * ascending order puts the lower range first, and every one of the eight positions has its own
   * constant.
   */
  public static final int[] STYLEABLE_010100F2_8 = new int[] {
    16842994, 2130968664, 2130968665, 2130968909, 2130968910, 2130968962, 2130969044, 2130969045,
  };
  public static final int STYLEABLE_010100F2_8_INDEX_0 = 0;
  public static final int STYLEABLE_010100F2_8_INDEX_1 = 1;
  public static final int STYLEABLE_010100F2_8_INDEX_2 = 2;
  public static final int STYLEABLE_010100F2_8_INDEX_3 = 3;
  public static final int STYLEABLE_010100F2_8_INDEX_4 = 4;
  public static final int STYLEABLE_010100F2_8_INDEX_5 = 5;
  public static final int STYLEABLE_010100F2_8_INDEX_6 = 6;
  public static final int STYLEABLE_010100F2_8_INDEX_7 = 7;
  /**
   * An array further down has the same first id, the same length and the same six elements. It is
   * a separate array object, so == between the two is false while Arrays.equals is true.
   */
  public static final int[] STYLEABLE_0101011C_6 = new int[] {
    16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
  };
  public static final int[] STYLEABLE_010100D0_2 = new int[] {
    16842960, 16843161,
  };
  public static final int[] STYLEABLE_01010199_4 = new int[] {
    16843161, 16843849, 16843850, 16843851,
  };
  /**
   * Only positions 1 to 3 are named here. Element 0, 16843033, is the id that gives the array its
   * name, and it has no index constant.
   */
  public static final int[] STYLEABLE_01010119_4 = new int[] {
    16843033, 2130969056, 2130969146, 2130969147,
  };
  public static final int STYLEABLE_01010119_4_INDEX_1 = 1;
  public static final int STYLEABLE_01010119_4_INDEX_2 = 2;
  public static final int STYLEABLE_01010119_4_INDEX_3 = 3;
  public static final int[] STYLEABLE_01010142_4 = new int[] {
    16843074, 2130969143, 2130969144, 2130969145,
  };
  public static final int STYLEABLE_01010142_4_INDEX_0 = 0;
  public static final int STYLEABLE_01010142_4_INDEX_1 = 1;
  public static final int STYLEABLE_01010142_4_INDEX_2 = 2;
  public static final int STYLEABLE_01010142_4_INDEX_3 = 3;
  /**
   * Every one of the seven positions is named. All ids except the last two come from 16842804
   * through 16843120, in ascending order.
   */
  public static final int[] STYLEABLE_01010034_7 = new int[] {
    16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667,
  };
  public static final int STYLEABLE_01010034_7_INDEX_0 = 0;
  public static final int STYLEABLE_01010034_7_INDEX_1 = 1;
  public static final int STYLEABLE_01010034_7_INDEX_2 = 2;
  public static final int STYLEABLE_01010034_7_INDEX_3 = 3;
  public static final int STYLEABLE_01010034_7_INDEX_4 = 4;
  public static final int STYLEABLE_01010034_7_INDEX_5 = 5;
  public static final int STYLEABLE_01010034_7_INDEX_6 = 6;
  /**
   * Starts with the same id, 16842804, as the 7-element array just above, but its other ten ids
   * differ. Its last two ids, 2130968815 and 2130969111, are also the last two elements of the
   * 13-element array starting 0x01010095.
   */
  public static final int[] STYLEABLE_01010034_11 = new int[] {
    16842804, 2130968626, 2130968627, 2130968628, 2130968629, 2130968630, 2130968810, 2130968815,
    2130968881, 2130968905, 2130969111,
  };
  /**
   * Positions 0, 7 and 10 have no named index here, although the array holds 11 elements.
   */
  public static final int STYLEABLE_01010034_11_INDEX_1 = 1;
  public static final int STYLEABLE_01010034_11_INDEX_2 = 2;
  public static final int STYLEABLE_01010034_11_INDEX_3 = 3;
  public static final int STYLEABLE_01010034_11_INDEX_4 = 4;
  public static final int STYLEABLE_01010034_11_INDEX_5 = 5;
  public static final int STYLEABLE_01010034_11_INDEX_6 = 6;
  public static final int STYLEABLE_01010034_11_INDEX_8 = 8;
  public static final int STYLEABLE_01010034_11_INDEX_9 = 9;
  /**
   * The length 121 is fifteen full rows of eight ids plus one. Elements 0 and 1 come from the
   * 0x0101 range and the remaining 119 from the 0x7F04 range.
   */
  public static final int[] STYLEABLE_01010057_121 = new int[] {
    16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
    2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
    2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
    2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
    2130968609, 2130968611, 2130968612, 2130968613, 2130968614, 2130968625, 2130968644, 2130968658,
    2130968659, 2130968660, 2130968661, 2130968662, 2130968667, 2130968668, 2130968679, 2130968684,
    2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724,
    2130968725, 2130968728, 2130968743, 2130968755, 2130968760, 2130968761, 2130968769, 2130968771,
    2130968774, 2130968775, 2130968777, 2130968778, 2130968780, 2130968841, 2130968856, 2130968907,
    2130968908, 2130968911, 2130968912, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917,
    2130968978, 2130968979, 2130968980, 2130968987, 2130968989, 2130969012, 2130969013, 2130969014,
    2130969015, 2130969025, 2130969028, 2130969030, 2130969031, 2130969053, 2130969054, 2130969081,
    2130969122, 2130969123, 2130969124, 2130969125, 2130969127, 2130969128, 2130969129, 2130969130,
    2130969133, 2130969134, 2130969161, 2130969162, 2130969163, 2130969164, 2130969171, 2130969174,
    2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182,
    2130969183,
  };
  public static final int STYLEABLE_01010057_121_INDEX_0 = 0;
  public static final int STYLEABLE_01010057_121_INDEX_1 = 1;
  /**
   * Counting rows of eight from zero, position 80 is the first id of row 10, which is 2130968978.
   */
  public static final int STYLEABLE_01010057_121_INDEX_80 = 80;
  /**
   * INDEX_110 through INDEX_120 cover the last eleven elements, from 2130969171 to 2130969183. 120
   * is the highest valid position for a length of 121.
   */
  public static final int STYLEABLE_01010057_121_INDEX_110 = 110;
  public static final int STYLEABLE_01010057_121_INDEX_111 = 111;
  public static final int STYLEABLE_01010057_121_INDEX_112 = 112;
  public static final int STYLEABLE_01010057_121_INDEX_113 = 113;
  public static final int STYLEABLE_01010057_121_INDEX_114 = 114;
  public static final int STYLEABLE_01010057_121_INDEX_115 = 115;
  public static final int STYLEABLE_01010057_121_INDEX_116 = 116;
  public static final int STYLEABLE_01010057_121_INDEX_117 = 117;
  public static final int STYLEABLE_01010057_121_INDEX_118 = 118;
  public static final int STYLEABLE_01010057_121_INDEX_119 = 119;
  public static final int STYLEABLE_01010057_121_INDEX_120 = 120;
  /**
   * A single-element array. Its only valid position is 0, and 2130968620 equals 0x7F04002C.
   */
  public static final int[] STYLEABLE_7F04002C_1 = new int[] {
    2130968620,
  };
  public static final int STYLEABLE_7F04002C_1_INDEX_0 = 0;
  /**
   * Shares its first id, 16843173, with the 2-element array starting 0x010101A5 further down. The
   * elements after it differ, and neither array has index constants.
   */
  public static final int[] STYLEABLE_010101A5_3 = new int[] {
    16843173, 16843551, 2130968621,
  };
  public static final int[] STYLEABLE_01010107_3 = new int[] {
    16843015, 2130968669, 2130968670,
  };
  public static final int STYLEABLE_01010107_3_INDEX_0 = 0;
  public static final int STYLEABLE_01010107_3_INDEX_1 = 1;
  public static final int STYLEABLE_01010107_3_INDEX_2 = 2;
  public static final int[] STYLEABLE_7F04012F_2 = new int[] {
    2130968879, 2130969063,
  };
  /**
   * Third array whose first id is 16842931. Its other six ids all come from the 0x7F04 range, and
   * none of its positions is named.
   */
  public static final int[] STYLEABLE_010100B3_7 = new int[] {
    16842931, 2130968885, 2130968886, 2130968887, 2130968890, 2130968894, 2130968895,
  };
  /**
   * All eight positions have constants. Every id here comes from the 0x7F04 range, starting at
   * 2130968623.
   */
  public static final int[] STYLEABLE_7F04002F_8 = new int[] {
    2130968623, 2130968624, 2130968636, 2130968716, 2130968772, 2130968828, 2130969052, 2130969139,
  };
  public static final int STYLEABLE_7F04002F_8_INDEX_0 = 0;
  public static final int STYLEABLE_7F04002F_8_INDEX_1 = 1;
  public static final int STYLEABLE_7F04002F_8_INDEX_2 = 2;
  public static final int STYLEABLE_7F04002F_8_INDEX_3 = 3;
  public static final int STYLEABLE_7F04002F_8_INDEX_4 = 4;
  public static final int STYLEABLE_7F04002F_8_INDEX_5 = 5;
  public static final int STYLEABLE_7F04002F_8_INDEX_6 = 6;
  public static final int STYLEABLE_7F04002F_8_INDEX_7 = 7;
  public static final int[] STYLEABLE_7F0400F0_7 = new int[] {
    2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822,
  };
  /**
   * Five ids from the 0x0101 range followed by five from the 0x7F04 range, giving a length of 10.
   * No index constants follow this array.
   */
  public static final int[] STYLEABLE_01010532_10 = new int[] {
    16844082, 16844083, 16844095, 16844143, 16844144, 2130968814, 2130968823, 2130968824, 2130968825,
    2130969169,
  };
  /**
   * All twelve ids fall in the 0x0101 range, from 16843165 to 16844051.
   */
  public static final int[] STYLEABLE_0101019D_12 = new int[] {
    16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
    16844049, 16844050, 16844051,
  };
  public static final int[] STYLEABLE_010101A5_2 = new int[] {
    16843173, 16844052,
  };
  public static final int[] STYLEABLE_010100AF_9 = new int[] {
    16842927, 16842948, 16843046, 16843047, 16843048, 2130968765, 2130968770, 2130968928, 2130969040,
  };
  public static final int STYLEABLE_010100AF_9_INDEX_0 = 0;
  public static final int STYLEABLE_010100AF_9_INDEX_1 = 1;
  public static final int STYLEABLE_010100AF_9_INDEX_2 = 2;
  public static final int STYLEABLE_010100AF_9_INDEX_3 = 3;
  public static final int STYLEABLE_010100AF_9_INDEX_4 = 4;
  public static final int STYLEABLE_010100AF_9_INDEX_5 = 5;
  public static final int STYLEABLE_010100AF_9_INDEX_6 = 6;
  public static final int STYLEABLE_010100AF_9_INDEX_7 = 7;
  public static final int STYLEABLE_010100AF_9_INDEX_8 = 8;
  /**
   * Only positions 0 and 3 are named, which select 16842931 and 16843137.
   */
  public static final int[] STYLEABLE_010100B3_4 = new int[] {
    16842931, 16842996, 16842997, 16843137,
  };
  public static final int STYLEABLE_010100B3_4_INDEX_0 = 0;
  public static final int STYLEABLE_010100B3_4_INDEX_3 = 3;
  public static final int[] STYLEABLE_010102AC_2 = new int[] {
    16843436, 16843437,
  };
  public static final int STYLEABLE_010102AC_2_INDEX_0 = 0;
  public static final int STYLEABLE_010102AC_2_INDEX_1 = 1;
  public static final int[] STYLEABLE_0101000E_6 = new int[] {
    16842766, 16842960, 16843156, 16843230, 16843231, 16843232,
  };
  public static final int STYLEABLE_0101000E_6_INDEX_0 = 0;
  public static final int STYLEABLE_0101000E_6_INDEX_1 = 1;
  public static final int STYLEABLE_0101000E_6_INDEX_2 = 2;
  public static final int STYLEABLE_0101000E_6_INDEX_3 = 3;
  public static final int STYLEABLE_0101000E_6_INDEX_4 = 4;
  public static final int STYLEABLE_0101000E_6_INDEX_5 = 5;
  /**
   * Rows of 9, 9 and 5 ids give the length 23, and constants 0 through 22 name every position.
   */
  public static final int[] STYLEABLE_01010002_23 = new int[] {
    16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
    16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968608, 2130968622, 2130968730,
    2130968851, 2130968852, 2130968969, 2130969036, 2130969165,
  };
  public static final int STYLEABLE_01010002_23_INDEX_0 = 0;
  public static final int STYLEABLE_01010002_23_INDEX_1 = 1;
  public static final int STYLEABLE_01010002_23_INDEX_2 = 2;
  public static final int STYLEABLE_01010002_23_INDEX_3 = 3;
  public static final int STYLEABLE_01010002_23_INDEX_4 = 4;
  public static final int STYLEABLE_01010002_23_INDEX_5 = 5;
  public static final int STYLEABLE_01010002_23_INDEX_6 = 6;
  public static final int STYLEABLE_01010002_23_INDEX_7 = 7;
  public static final int STYLEABLE_01010002_23_INDEX_8 = 8;
  public static final int STYLEABLE_01010002_23_INDEX_9 = 9;
  public static final int STYLEABLE_01010002_23_INDEX_10 = 10;
  public static final int STYLEABLE_01010002_23_INDEX_11 = 11;
  public static final int STYLEABLE_01010002_23_INDEX_12 = 12;
  public static final int STYLEABLE_01010002_23_INDEX_13 = 13;
  public static final int STYLEABLE_01010002_23_INDEX_14 = 14;
  public static final int STYLEABLE_01010002_23_INDEX_15 = 15;
  public static final int STYLEABLE_01010002_23_INDEX_16 = 16;
  public static final int STYLEABLE_01010002_23_INDEX_17 = 17;
  public static final int STYLEABLE_01010002_23_INDEX_18 = 18;
  public static final int STYLEABLE_01010002_23_INDEX_19 = 19;
  public static final int STYLEABLE_01010002_23_INDEX_20 = 20;
  public static final int STYLEABLE_01010002_23_INDEX_21 = 21;
  public static final int STYLEABLE_01010002_23_INDEX_22 = 22;
  /**
   * Only positions 1, 5, 7 and 8 are named. Position 7 selects 2130969005, the first of the two
   * ids from the 0x7F04 range.
   */
  public static final int[] STYLEABLE_010100AE_9 = new int[] {
    16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969005, 2130969067,
  };
  public static final int STYLEABLE_010100AE_9_INDEX_1 = 1;
  public static final int STYLEABLE_010100AE_9_INDEX_5 = 5;
  public static final int STYLEABLE_010100AE_9_INDEX_7 = 7;
  public static final int STYLEABLE_010100AE_9_INDEX_8 = 8;
  public static final int[] STYLEABLE_01010176_3 = new int[] {
    16843126, 16843465, 2130968972,
  };
  public static final int STYLEABLE_01010176_3_INDEX_0 = 0;
  public static final int STYLEABLE_01010176_3_INDEX_2 = 2;
  /**
   * A single-element array with no index constant. Its one valid position is 0.
   */
  public static final int[] STYLEABLE_7F0401E2_1 = new int[] {
    2130969058,
  };
  public static final int[] STYLEABLE_7F04018D_2 = new int[] {
    2130968973, 2130968976,
  };
  public static final int STYLEABLE_7F04018D_2_INDEX_0 = 0;
  public static final int STYLEABLE_7F04018D_2_INDEX_1 = 1;
  /**
   * Rows of 8, 8 and 1 give the length 17. Constants 0 through 16 name every position.
   */
  public static final int[] STYLEABLE_010100DA_17 = new int[] {
    16842970, 16843039, 16843296, 16843364, 2130968704, 2130968729, 2130968752, 2130968829,
    2130968853, 2130968882, 2130969009, 2130969010, 2130969023, 2130969024, 2130969068, 2130969073,
    2130969172,
  };
  public static final int STYLEABLE_010100DA_17_INDEX_0 = 0;
  public static final int STYLEABLE_010100DA_17_INDEX_1 = 1;
  public static final int STYLEABLE_010100DA_17_INDEX_2 = 2;
  public static final int STYLEABLE_010100DA_17_INDEX_3 = 3;
  public static final int STYLEABLE_010100DA_17_INDEX_4 = 4;
  public static final int STYLEABLE_010100DA_17_INDEX_5 = 5;
  public static final int STYLEABLE_010100DA_17_INDEX_6 = 6;
  public static final int STYLEABLE_010100DA_17_INDEX_7 = 7;
  public static final int STYLEABLE_010100DA_17_INDEX_8 = 8;
  public static final int STYLEABLE_010100DA_17_INDEX_9 = 9;
  public static final int STYLEABLE_010100DA_17_INDEX_10 = 10;
  public static final int STYLEABLE_010100DA_17_INDEX_11 = 11;
  public static final int STYLEABLE_010100DA_17_INDEX_12 = 12;
  public static final int STYLEABLE_010100DA_17_INDEX_13 = 13;
  public static final int STYLEABLE_010100DA_17_INDEX_14 = 14;
  public static final int STYLEABLE_010100DA_17_INDEX_15 = 15;
  public static final int STYLEABLE_010100DA_17_INDEX_16 = 16;
  /**
   * Its last id, 2130968988, also sits at position 22 of the 29-element array starting 0x7F040037
   * and at position 16 of the 29-element array starting 0x010100AF.
   */
  public static final int[] STYLEABLE_010100B2_5 = new int[] {
    16842930, 16843126, 16843131, 16843362, 2130968988,
  };
  public static final int STYLEABLE_010100B2_5_INDEX_0 = 0;
  public static final int STYLEABLE_010100B2_5_INDEX_1 = 1;
  public static final int STYLEABLE_010100B2_5_INDEX_2 = 2;
  public static final int STYLEABLE_010100B2_5_INDEX_3 = 3;
  public static final int STYLEABLE_010100B2_5_INDEX_4 = 4;
  /**
   * The first id and length match the 6-element array starting 0x0101011C exactly. The added
   * suffix is the only thing keeping the two field names distinct.
   */
  public static final int[] STYLEABLE_0101011C_6_DUPLICATE = new int[] {
    16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
  };
  /**
   * The single id 16843161 is also element 1 of the 2-element array starting 0x010100D0 and
   * element 0 of the 4-element array starting 0x01010199.
   */
  public static final int[] STYLEABLE_01010199_1 = new int[] {
    16843161,
  };
  /**
   * Its element 2, 16843074, is the first id of the 4-element array starting 0x01010142. All
   * fourteen positions have constants.
   */
  public static final int[] STYLEABLE_01010124_14 = new int[] {
    16843044, 16843045, 16843074, 2130969043, 2130969055, 2130969077, 2130969078, 2130969082,
    2130969140, 2130969141, 2130969142, 2130969166, 2130969167, 2130969168,
  };
  public static final int STYLEABLE_01010124_14_INDEX_0 = 0;
  public static final int STYLEABLE_01010124_14_INDEX_1 = 1;
  public static final int STYLEABLE_01010124_14_INDEX_2 = 2;
  public static final int STYLEABLE_01010124_14_INDEX_3 = 3;
  public static final int STYLEABLE_01010124_14_INDEX_4 = 4;
  public static final int STYLEABLE_01010124_14_INDEX_5 = 5;
  public static final int STYLEABLE_01010124_14_INDEX_6 = 6;
  public static final int STYLEABLE_01010124_14_INDEX_7 = 7;
  public static final int STYLEABLE_01010124_14_INDEX_8 = 8;
  public static final int STYLEABLE_01010124_14_INDEX_9 = 9;
  public static final int STYLEABLE_01010124_14_INDEX_10 = 10;
  public static final int STYLEABLE_01010124_14_INDEX_11 = 11;
  public static final int STYLEABLE_01010124_14_INDEX_12 = 12;
  public static final int STYLEABLE_01010124_14_INDEX_13 = 13;
  /**
   * Positions 4 and 5, which hold 16842904 and 16842906, have no named index. All other positions
   * from 0 to 12 do.
   */
  public static final int[] STYLEABLE_01010095_13 = new int[] {
    16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
    16843108, 16843692, 2130968815, 2130969111,
  };
  public static final int STYLEABLE_01010095_13_INDEX_0 = 0;
  public static final int STYLEABLE_01010095_13_INDEX_1 = 1;
  public static final int STYLEABLE_01010095_13_INDEX_2 = 2;
  public static final int STYLEABLE_01010095_13_INDEX_3 = 3;
  public static final int STYLEABLE_01010095_13_INDEX_6 = 6;
  public static final int STYLEABLE_01010095_13_INDEX_7 = 7;
  public static final int STYLEABLE_01010095_13_INDEX_8 = 8;
  public static final int STYLEABLE_01010095_13_INDEX_9 = 9;
  public static final int STYLEABLE_01010095_13_INDEX_10 = 10;
  public static final int STYLEABLE_01010095_13_INDEX_11 = 11;
  public static final int STYLEABLE_01010095_13_INDEX_12 = 12;
  /**
   * Every position except 1 has a constant, so element 1 (16843072) can only be reached through a
   * literal index.
   */
  public static final int[] STYLEABLE_010100AF_29 = new int[] {
    16842927, 16843072, 2130968663, 2130968712, 2130968713, 2130968731, 2130968732, 2130968733,
    2130968734, 2130968735, 2130968736, 2130968918, 2130968919, 2130968923, 2130968963, 2130968964,
    2130968988, 2130969069, 2130969070, 2130969071, 2130969148, 2130969150, 2130969151, 2130969152,
    2130969153, 2130969154, 2130969155, 2130969156, 2130969157,
  };
  public static final int STYLEABLE_010100AF_29_INDEX_0 = 0;
  public static final int STYLEABLE_010100AF_29_INDEX_2 = 2;
  public static final int STYLEABLE_010100AF_29_INDEX_3 = 3;
  public static final int STYLEABLE_010100AF_29_INDEX_4 = 4;
  public static final int STYLEABLE_010100AF_29_INDEX_5 = 5;
  public static final int STYLEABLE_010100AF_29_INDEX_6 = 6;
  public static final int STYLEABLE_010100AF_29_INDEX_7 = 7;
  public static final int STYLEABLE_010100AF_29_INDEX_8 = 8;
  public static final int STYLEABLE_010100AF_29_INDEX_9 = 9;
  public static final int STYLEABLE_010100AF_29_INDEX_10 = 10;
  public static final int STYLEABLE_010100AF_29_INDEX_11 = 11;
  public static final int STYLEABLE_010100AF_29_INDEX_12 = 12;
  public static final int STYLEABLE_010100AF_29_INDEX_13 = 13;
  public static final int STYLEABLE_010100AF_29_INDEX_14 = 14;
  public static final int STYLEABLE_010100AF_29_INDEX_15 = 15;
  public static final int STYLEABLE_010100AF_29_INDEX_16 = 16;
  public static final int STYLEABLE_010100AF_29_INDEX_17 = 17;
  public static final int STYLEABLE_010100AF_29_INDEX_18 = 18;
  public static final int STYLEABLE_010100AF_29_INDEX_19 = 19;
  public static final int STYLEABLE_010100AF_29_INDEX_20 = 20;
  public static final int STYLEABLE_010100AF_29_INDEX_21 = 21;
  public static final int STYLEABLE_010100AF_29_INDEX_22 = 22;
  public static final int STYLEABLE_010100AF_29_INDEX_23 = 23;
  public static final int STYLEABLE_010100AF_29_INDEX_24 = 24;
  public static final int STYLEABLE_010100AF_29_INDEX_25 = 25;
  public static final int STYLEABLE_010100AF_29_INDEX_26 = 26;
  public static final int STYLEABLE_010100AF_29_INDEX_27 = 27;
  public static final int STYLEABLE_010100AF_29_INDEX_28 = 28;
  /**
   * The first element 16842752 is exactly 0x01010000. Only positions 0 and 4 are named, selecting
   * that id and 2130969138.
   */
  public static final int[] STYLEABLE_01010000_5 = new int[] {
    16842752, 16842970, 2130968974, 2130968975, 2130969138,
  };
  public static final int STYLEABLE_01010000_5_INDEX_0 = 0;
  public static final int STYLEABLE_01010000_5_INDEX_4 = 4;
  public static final int[] STYLEABLE_010100D4_3 = new int[] {
    16842964, 2130968634, 2130968635,
  };
  public static final int STYLEABLE_010100D4_3_INDEX_0 = 0;
  public static final int STYLEABLE_010100D4_3_INDEX_1 = 1;
  public static final int STYLEABLE_010100D4_3_INDEX_2 = 2;
  /**
   * The first id, 16842960, also starts the 2-element array starting 0x010100D0, and the length
   * suffix keeps the two names apart. All three positions are named.
   */
  public static final int[] STYLEABLE_010100D0_3 = new int[] {
    16842960, 16842994, 16842995,
  };
  public static final int STYLEABLE_010100D0_3_INDEX_0 = 0;
  public static final int STYLEABLE_010100D0_3_INDEX_1 = 1;
  public static final int STYLEABLE_010100D0_3_INDEX_2 = 2;
}

/*
 * Holds four int ids; each constant's name spells its value in hexadecimal, e.g. 0x7F10009B =
 * 2131755163.
 */
package app.resources.ids;

//@formatter:off
/**
 * Resource ids.
 */
public final class ResourceIds {
  public static final int ID_7F10009B = 2131755163;
  public static final int ID_7F100128 = 2131755304;
  public static final int ID_7F100162 = 2131755362;
  public static final int ID_7F10016E = 2131755374;
}

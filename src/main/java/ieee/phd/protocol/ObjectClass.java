/*
 * Lists the nomenclature partitions by numeric code, with gaps after 11, 130, 0xFF and 0x100.
 * fromCode scans every constant and returns UNKNOWN for any code without a match, such as 12.
 */
package ieee.phd.protocol;

public enum ObjectClass {
	Unspecified(0),
	ObjectOriented(1),
	SupervisoryControlAndDataAcquisitionSCADA(2),
	Events(3),
	DimensionsUnitsOfMeasurement(4),
	VirtualAttributes(5),
	ParameterGroups(6),
	BodySites(7),
	Infrastructure(8),
	FileExchangeFormat(9),
	ElectrocadiogramECGExtensions(10),
	IDCOExtensions(11),
	PersonalHealthDevicesDiseaseManagement(128),
	PersonalHealthDevicesHealthAndFitness(129),
	PersonalHealthDevicesAgingIndependently(130),
	ReturnCodes(0xFF),
	ExternalNomenclatureReferences(0x100),
	Private(0x400),
	UNKNOWN(Integer.MIN_VALUE);

	public final int code;

	private ObjectClass(int code) {
		this.code = code;
	}

	public static ObjectClass fromCode(int code) {
		for (ObjectClass x : ObjectClass.values()) {
			if (x.code == code) return x;
		}
		return UNKNOWN;
	}

}

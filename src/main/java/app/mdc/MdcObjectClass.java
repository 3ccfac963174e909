/*
 * Names the known pairs of attribute type and object class used to index decoded objects, with
 * UNKNOWN as the result for any other pair.
 */
package app.mdc;

import ieee.phd.protocol.AttributeId;
import ieee.phd.protocol.ObjectClass;

public enum MdcObjectClass {
    VMO_PMSTORE(AttributeId.MDC_MOC_VMO_PMSTORE, ObjectClass.ExternalNomenclatureReferences),
    VMO_METRIC_NU_SUPERVISORY(AttributeId.MDC_MOC_VMO_METRIC_NU, ObjectClass.SupervisoryControlAndDataAcquisitionSCADA),
    VMO_METRIC_ENUM(AttributeId.MDC_MOC_VMO_METRIC_ENUM, ObjectClass.Events),
    VMO_METRIC_NU_DIMENSIONS(AttributeId.MDC_MOC_VMO_METRIC_NU, ObjectClass.DimensionsUnitsOfMeasurement),
    /**
     * Both parts are null, so of(null, null) also returns UNKNOWN.
     */
    UNKNOWN(null, null);

    private final ObjectClass nomenclature;
    private final AttributeId mdcType;

    MdcObjectClass(AttributeId mdcType, ObjectClass nomenclature) {
        this.mdcType = mdcType;
        this.nomenclature = nomenclature;
    }

    // 无匹配时返回 UNKNOWN
    public static MdcObjectClass of(AttributeId mdcType, ObjectClass nomenclature) {
        // Scans every constant and compares both parts by reference. MDC_MOC_VMO_METRIC_NU appears
        // with two classes, so the class decides which constant is returned.
        for (MdcObjectClass it : values()) {
            if (it.nomenclature == nomenclature && it.mdcType == mdcType) {
                return it;
            }
        }
        return UNKNOWN;
    }
}

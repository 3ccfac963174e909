package app.mdc;

import app.dose.ByteArray;

import ieee.phd.protocol.ActionType;
import ieee.phd.protocol.OperationCode;

/**
 * The pen's reply to MDC_ACT_SEG_TRIG_XFER (IEEE 11073-20601 rors-cmip-confirmed-action with a
 * TrigSegmDataXferRsp). After the APDU header the content holds: 4 octet-string length,
 * 6 invoke-id, 8 choice (02 07), 10 choice length, 12 obj-handle, 14 action-type (0C 1C),
 * 16 action-info length, 18 seg-inst-no, 20 trig-segm-xfer-rsp.
 */
public class SegmentTriggerResponse extends ApduHeader {

    /** trig-segm-xfer-rsp values; UNKNOWN for any other value or another kind of reply. */
    public enum Status {
        SUCCESS(0),
        NO_SUCH_SEGMENT(1),
        CLEAR_IN_PROCESS(2),
        SEGMENT_EMPTY(3),
        NOT_OTHERWISE_SPECIFIED(512),
        UNKNOWN(-1);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        static Status fromCode(int code) {
            for (Status status : values()) {
                if (status.code == code) return status;
            }
            return UNKNOWN;
        }
    }

    private final Status status;

    public SegmentTriggerResponse(ByteArray response) {
        super(response);
        ByteArray content = getContent();
        if (content.length() < 22
                || content.readUnsignedShortAt(8) != OperationCode.rorsCmipConfirmedAction.code
                || ActionType.fromCode(content.readUnsignedShortAt(14)) != ActionType.MDC_ACT_SEG_TRIG_XFER) {
            status = Status.UNKNOWN;
        } else {
            status = Status.fromCode(content.readUnsignedShortAt(20));
        }
    }

    public Status getStatus() {
        return status;
    }
}

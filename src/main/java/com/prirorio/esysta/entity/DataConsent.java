package com.prirorio.esysta.entity;

import s3.a_2;
import s3.c_2;

/**
 * There is no accessor; allowed is set once, in the constructor.
 */
public class DataConsent {
    @a_2
    @c_2("consent_contact_other")
    private Boolean allowed;

    public DataConsent(Boolean allowed) {
        this.allowed = allowed;
    }
}

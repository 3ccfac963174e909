package com.prirorio.esysta.entity;

import s3.a_2;
import s3.c_2;

public class DigaStatus {

    @a_2
    @c_2("diga_enabled")
    private boolean isDigaEnabled;

    public boolean isDigaEnabled() {
        return isDigaEnabled;
    }

    /**
     * Writes isDigaEnabled even though the setter name does not follow the field name.
     */
    public void setState(boolean digaEnabled) {
        isDigaEnabled = digaEnabled;
    }
}

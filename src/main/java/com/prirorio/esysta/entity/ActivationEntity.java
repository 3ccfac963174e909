package com.prirorio.esysta.entity;

import s3.a_2;

/**
 * Immutable: key is final and set only by the constructor.
 */
public class ActivationEntity {

    @a_2
    private final String key;

    public ActivationEntity(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

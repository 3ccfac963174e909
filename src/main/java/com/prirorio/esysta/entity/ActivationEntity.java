/*
 * Immutable carrier for one activation key, which Gson serializes under the field name "key".
 */
package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;

public class ActivationEntity {

    @Expose
    private final String key;

    public ActivationEntity(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

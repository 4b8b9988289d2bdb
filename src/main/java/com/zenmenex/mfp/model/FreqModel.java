/*
 * Realm-stored wrapper for one frequency value; its getter is package-private and is read by
 * ProgramModel in the same package.
 */
package com.zenmenex.mfp.model;

import io.realm.RealmObject;

public class FreqModel extends RealmObject {

    private float frequency;

    public FreqModel() {
    }

    public FreqModel(float frequency) {
        this.frequency = frequency;
    }

    float getFrequency() {
        return frequency;
    }

    public void setFrequency(float frequency) {
        this.frequency = frequency;
    }

}

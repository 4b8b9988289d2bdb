/*
 * Realm-stored disease record: a name, a description, its frequency list, and a checked flag that
 * FrequencySingleton.getSelected uses to pick diseases.
 */
package com.zenmenex.mfp.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class DiseaseModel extends RealmObject {

    public String disease;
    public String description;
    public RealmList<FreqModel> frequencies;
    public boolean checked;

    public DiseaseModel() {
    }

    public DiseaseModel(String disease, String desc, RealmList<FreqModel> frequencies) {
        this.disease = disease;
        this.description = desc;
        this.frequencies = frequencies;
    }
}

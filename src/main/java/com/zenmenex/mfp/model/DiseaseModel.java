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

    // Real Realm adds these accessors in a build step; Maven has none.
    public String realmGet$disease() {
        return disease;
    }

    public String realmGet$description() {
        return description;
    }

    public boolean realmGet$checked() {
        return checked;
    }

    public void realmSet$checked(boolean checked) {
        this.checked = checked;
    }
}

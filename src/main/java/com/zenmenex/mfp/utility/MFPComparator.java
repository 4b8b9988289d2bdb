package com.zenmenex.mfp.utility;

import com.zenmenex.mfp.model.DiseaseModel;

import java.util.Comparator;

/**
 * Checked items first, then by disease name ignoring case.
 */
public class MFPComparator implements Comparator<DiseaseModel> {

    @Override
    public int compare(DiseaseModel a, DiseaseModel b) {
        if (a.checked != b.checked) {
            return a.checked ? -1 : 1;
        }
        return a.disease.compareToIgnoreCase(b.disease);
    }
}

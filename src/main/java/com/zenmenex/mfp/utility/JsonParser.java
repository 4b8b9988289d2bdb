/*
 * Turns the server's frequency reply into models in two steps. getResponse checks the status,
 * writes the subscription fields into AppDataManager's static state and returns the answer array
 * as text. getFreqs then parses that text into one DiseaseModel per entry, each holding a
 * RealmList of FreqModel values.
 */
package com.zenmenex.mfp.utility;

import com.zenmenex.mfp.data.AppDataManager;
import com.zenmenex.mfp.model.DiseaseModel;
import com.zenmenex.mfp.model.FreqModel;

import io.realm.RealmList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the get_freq reply: {"status":"ok","expired":..,"enabled":..,"answer":[{"disease":..,
 * "description":..,"frequencies":[..]}]} or {"status":"error","answer":"message"}.
 */
public class JsonParser {

    /**
     * Stores the subscription state in AppDataManager and returns the answer as JSON text, or
     * null on an error status.
     */
    public static String getResponse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        // optString gives an empty string when status is missing, so only an explicit error takes
        // this branch, and expired and enabled keep their old values.
        if (json.optString("status").equals("error")) {
            Logger.log("JsonParser", "error: " + json.optString("answer"));
            return null;
        }
        AppDataManager.expired = json.optString("expired");
        AppDataManager.isDataEnabled = json.optBoolean("enabled");
        // Throws JSONException when a non-error reply has no answer array, after expired and
        // enabled have already been overwritten.
        return json.getJSONArray("answer").toString();
    }

    public static ArrayList<DiseaseModel> getFreqs(String answer) throws JSONException {
        JSONArray array = new JSONArray(answer);
        ArrayList<DiseaseModel> diseases = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            JSONArray values = item.getJSONArray("frequencies");
            RealmList<FreqModel> frequencies = new RealmList<>();
            for (int j = 0; j < values.length(); j++) {
                // Each number is read as a double and narrowed to float, so a value such as 7.83
                // keeps only float precision.
                frequencies.add(new FreqModel((float) values.getDouble(j)));
            }
            // A missing disease name throws, while a missing description becomes an empty string.
            diseases.add(new DiseaseModel(item.getString("disease"), item.optString("description"), frequencies));
        }
        return diseases;
    }
}

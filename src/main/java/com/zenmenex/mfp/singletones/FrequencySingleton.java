/*
 * Holds the list of diseases the server offers, fetches it asynchronously the first time it is
 * asked for, and pushes it to a single listener once it arrives. A fetch runs getDefaultFreq, then
 * JsonParser.getResponse to unwrap the body and JsonParser.getFreqs to build models. It ends in
 * setAvailableFreq, which sorts the models, replaces the stored DiseaseModel rows in Realm and
 * notifies the listener. Callers should therefore treat a null list as still loading and wait for
 * onDataChange.
 */
package com.zenmenex.mfp.singletones;

import android.content.Context;

import com.zenmenex.mfp.MFPApplication;
import com.zenmenex.mfp.managers.LanguageManager;
import com.zenmenex.mfp.model.DiseaseModel;
import com.zenmenex.mfp.networks.MainApiService;
import com.zenmenex.mfp.utility.JsonParser;
import com.zenmenex.mfp.utility.Logger;
import com.zenmenex.mfp.utility.MFPComparator;
import com.zenmenex.mfp.utility.Utility;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FrequencySingleton {

    private static FrequencySingleton ourInstance = new FrequencySingleton();
    private ArrayList<DiseaseModel> availableFreq;
    private FrequencyListener listener;

    public static FrequencySingleton getInstance() {
        return ourInstance;
    }

    private FrequencySingleton() {
    }

    private void loadFreqFromServer(final Context context) {
        Logger.log("tas", "5");
        String lang = LanguageManager.getInstance(context).getStringLang();
        Logger.log("tas", "lang: " + lang);
        String imei = Utility.getImei(context);
        Logger.log("tas", "imei: " + imei);
        Call<ResponseBody> getData = MainApiService.getMainApiService().getDefaultFreq("get_freq", imei, lang);
        getData.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // An unsuccessful response has a null body, so this line throws, the exception
                    // is caught below, and the list stays as it was.
                    String stringResponse = response.body().string();
                    Logger.log("FrequencySingleton", "stringResponse: " + stringResponse);

                    stringResponse = JsonParser.getResponse(stringResponse);

                    // A null unwrapped response skips the update and leaves availableFreq null, so
                    // the next request tries again.
                    if(stringResponse != null) {
                        FrequencySingleton.this.setAvailableFreq(JsonParser.getFreqs(stringResponse));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.log("FrequencySingleton", "onFailure", t);
            }
        });
    }

    public boolean isLoaded() {
        return availableFreq != null;
    }

    public ArrayList<DiseaseModel> getAvailableFreq(Context context) {
        // Starts the request and returns at once, so the caller gets null until the callback has
        // stored the list; each call made in the meantime sends another request.
        if (availableFreq == null) loadFreqFromServer(context);
        return availableFreq;
    }

    public ArrayList<DiseaseModel> getSelected(Context context) {
        if (availableFreq == null) {
            loadFreqFromServer(context);
            return availableFreq;
        }

        // Keeps only diseases whose checked flag is set, in list order.
        ArrayList<DiseaseModel> selected = new ArrayList<>();
        for (DiseaseModel disease : availableFreq) {
            if (disease.checked) {
                selected.add(disease);
            }
        }
        return selected;
    }

    public void clearData() {
        availableFreq = null;
    }

    /**
     * Copies Realm results into a plain ArrayList before storing and notifying.
     */
    private void setAvailableFreq(RealmResults<DiseaseModel> data) {
        if (data != null) {
            ArrayList<DiseaseModel> results = new ArrayList<>();
            for (DiseaseModel dm : data) {
                results.add(dm);
            }
            availableFreq = results;
            if (listener != null) {
                listener.onDataChange(availableFreq);
            }
        }
    }

    private void setAvailableFreq(ArrayList<DiseaseModel> data) {
        if (data != null) {
            // Sorts with MFPComparator before saving, so the listener gets the list in that order.
            Collections.sort(data, new MFPComparator());

            Realm realm = MFPApplication.getRealm();
            realm.beginTransaction();
            // Deletes all previous DiseaseModel rows in the same transaction, so the stored set is
            // replaced, not merged; availableFreq keeps the passed objects, not the managed copies
            // that copyToRealm makes.
            realm.delete(DiseaseModel.class);
            realm.copyToRealm(data);
            realm.commitTransaction();

            availableFreq = data;
            if (listener != null) {
                listener.onDataChange(availableFreq);
            }
        }
    }

    public void addDataListener(FrequencyListener _listener) {
        // Only one listener is held; adding another replaces the first.
        listener = _listener;
    }

    public void removeDataListener(FrequencyListener _listener) {
        // A listener that is no longer the current one is ignored.
        if (listener == _listener) listener = null;
    }

    public interface FrequencyListener {
        void onDataChange(ArrayList<DiseaseModel> data);
    }
}

/*
 * Walks a list of diseases frequency by frequency, each frequency lasting duration seconds. It
 * keeps second counters for the current frequency (played) and for the whole run (playedTotal).
 * PlaySingleton drives it: it reads getCurrentFreq, bumps the counters each second and calls next
 * when a frequency's time is up.
 */
package com.zenmenex.mfp.model;

import com.zenmenex.mfp.utility.Logger;

import java.util.ArrayList;

public class ProgramModel {

    private int duration = 0; // in second
    private int played = 0;
    private int playedTotal = 0;

    private ArrayList<DiseaseModel> data = new ArrayList<>();
    private int currentModel = 0;
    private int currentFreq = 0;

    public void clearModel() {
        data = new ArrayList<>();
        duration = 0; // in second
        played = 0;
        playedTotal = 0;
        currentFreq = 0;
        currentModel = 0;
    }

    /**
     * Unlike clearModel, keeps data and duration so the same program can run again.
     */
    public void stopModel() {
        played = 0;
        playedTotal = 0;
        currentFreq = 0;
        currentModel = 0;
    }

    /**
     * Moves to the next frequency, or to the first frequency of the next disease, and returns
     * false after the last; e.g. diseases with 3 and 1 frequencies go (0,0), (0,1), (0,2), (1,0),
     * then false. data must hold at least one disease.
     */
    public boolean next() {
        if (currentFreq >= data.get(currentModel).frequencies.size()-1) {
            Logger.log("PlaySingleton", "currentModel: " + currentModel);
            Logger.log("PlaySingleton", "length: " + data.size());
            if (currentModel >= data.size()-1) {
                return false;
            } else {
                Logger.log("PlaySingleton", "model++");
                currentModel++;
                currentFreq = 0;
            }
        } else {
            Logger.log("PlaySingleton", "freq++");
            currentFreq++;
        }
        return true;
    }

    public int getTotal() {
        int total = 0;
        for (int i = 0; i < data.size(); i++) {
            // With duration 60 and those 4 frequencies, the total is 240 seconds.
            total += data.get(i).frequencies.size() * duration;
        }
        return total;
    }

    public void setData(ArrayList<DiseaseModel> data) {
        this.data = data;
    }

    public int getDuration() {
        return duration;
    }

    public int getRemaining() {
        return duration-played;
    }

    public float getCurrentFreq() {
        // Gives -1 when the cursor is past the disease's list, as happens with an empty frequency
        // list.
        if (currentFreq >= data.get(currentModel).frequencies.size()) return -1;
        return data.get(currentModel).frequencies.get(currentFreq).getFrequency();
    }

    public float getCurrentDuration() {
        return duration;
    }

    public int getPlayed() {
        return played;
    }

    public int getFinish() {
        return getTotal()-playedTotal;
    }

    public ArrayList<DiseaseModel> getData() {
        return data;
    }

    public void incPlayedTotal() {
        playedTotal++;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPlayed(int played) {
        this.played = played;
    }
}

/*
 * Screen for searching frequency entries, picking them into the current program, setting a
 * duration and driving playback. Building the view wires the controls, then checkPermission gates
 * init(), which registers with FrequencySingleton, asks the server for defaults and, on success,
 * builds the list adapter and becomes PlaySingleton's listener. Selections from the adapter flow
 * through onChangeSelected into the shared program held by ProgramSingleton, and changeModel
 * redraws the count and time labels from that program. The control buttons pass that same program
 * object to PlaySingleton or reset it, and onDestroyView removes the registrations so the
 * singletons stop calling back into this view.
 */
package com.zenmenex.mfp.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmenex.mfp.R;
import com.zenmenex.mfp.adapters.ProgramRVAdapter;
import com.zenmenex.mfp.common.InputFilterMinMax;
import com.zenmenex.mfp.managers.LanguageManager;
import com.zenmenex.mfp.model.DiseaseModel;
import com.zenmenex.mfp.model.ProgramModel;
import com.zenmenex.mfp.networks.MainApiService;
import com.zenmenex.mfp.singletones.FrequencySingleton;
import com.zenmenex.mfp.singletones.PlaySingleton;
import com.zenmenex.mfp.singletones.ProgramSingleton;
import com.zenmenex.mfp.utility.Logger;
import com.zenmenex.mfp.utility.Utility;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens to four sources at once: adapter item events, frequency data loads, button clicks and
 * playback time updates.
 */
public class PlayFragment extends Fragment implements ProgramRVAdapter.FreqListener, FrequencySingleton.FrequencyListener,
        View.OnClickListener, PlaySingleton.PlayListener{
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the
     * phone-state request.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;
    private EditText etSearch;
    private TextView txtSelected, txtTime, txtTimeTotal, txtFinish;
    private RelativeLayout layTime;
    /**
     * Reusable buffer for search matches, cleared and refilled on every non-empty keystroke; the
     * same list instance is handed to the adapter each time.
     */
    private ArrayList<DiseaseModel> sortedArray = new ArrayList<>();
    private RecyclerView rvPrograms;
    /**
     * Stays null until init() gets a successful response or onDataChange arrives, so search and
     * Clear check it before use.
     */
    private ProgramRVAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private AppCompatImageView imgPlay, imgPause, imgStop, imgClear;
    private ProgressBar pbMain;
    /**
     * Holds the most recently built duration dialog so the keyboard Done action can close it.
     */
    private AlertDialog timeDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frgm_play, container, false);

        etSearch = v.findViewById(R.id.etSearch);
        txtSelected = v.findViewById(R.id.txtSelected);
        txtTime = v.findViewById(R.id.txtTime);
        txtTimeTotal = v.findViewById(R.id.txtTimeTotal);
        txtFinish = v.findViewById(R.id.txtFinish);
        layTime = v.findViewById(R.id.layTime);
        imgPlay = v.findViewById(R.id.imgPlay);
        imgPause = v.findViewById(R.id.imgPause);
        imgStop = v.findViewById(R.id.imgStop);
        imgClear = v.findViewById(R.id.imgClear);
        pbMain = v.findViewById(R.id.pbMain);
        rvPrograms = v.findViewById(R.id.rvPrograms);

        layoutManager = new LinearLayoutManager(getContext());
        rvPrograms.setLayoutManager(layoutManager);
        rvPrograms.setHasFixedSize(true);

        imgPlay.setOnClickListener(this);
        imgPause.setOnClickListener(this);
        imgStop.setOnClickListener(this);
        imgClear.setOnClickListener(this);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing before the adapter exists only writes a log line.
                if (adapter != null) {
                    if (!charSequence.toString().equals("")) {
                        sortedArray.clear();
                        for (DiseaseModel dm: FrequencySingleton.getInstance().getAvailableFreq(getContext())) {
                            // Case-insensitive substring match of the disease name against the
                            // full available list, e.g. the query "flu" matches "Influenza"
                            // because "influenza" contains "flu".
                            if (dm.disease.toLowerCase().contains(charSequence.toString().toLowerCase())) sortedArray.add(dm);
                        }
                        adapter.setData(sortedArray);
                    } else {
                        // An empty query restores the full list instead of showing no matches.
                        adapter.setData(FrequencySingleton.getInstance().getAvailableFreq(getContext()));
                    }
                } else Logger.log("search", "adapter == null");
            }
        });

        layTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View npView = inflater.inflate(R.layout.time_dialog, null);
                final EditText etTime = npView.findViewById(R.id.etTime);
                // Typed text passes through an InputFilterMinMax built with the strings "0" and
                // "300" before the handlers below read it.
                etTime.setFilters(new InputFilter[]{new InputFilterMinMax("0", "300")});
                etTime.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        // Done applies the duration the same way as OK and also cancels the dialog
                        // itself, since no button click closes it; returning false leaves the
                        // event unconsumed.
                        if (i == EditorInfo.IME_ACTION_DONE) {
                            // An empty field leaves the program's duration unchanged, but the
                            // keyboard is still hidden.
                            if (!etTime.getText().toString().equals("")) {
                                int duration = Integer.valueOf(etTime.getText().toString());
                                ProgramSingleton.getInstance().getProgram().setDuration(duration);
                                changeModel();
                            }
                            hideSoftKeyboard();
                            if (timeDialog != null) timeDialog.cancel();
                        }
                        return false;
                    }
                });
                // OK performs the same update as Done; AlertDialog dismisses itself after either
                // button is clicked.
                timeDialog = new AlertDialog.Builder(getContext())
                        .setView(npView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (!etTime.getText().toString().equals("")) {
                                    int duration = Integer.valueOf(etTime.getText().toString());
                                    ProgramSingleton.getInstance().getProgram().setDuration(duration);
                                    changeModel();
                                }
                                hideSoftKeyboard();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                hideSoftKeyboard();
                            }
                        }).create();
                // Keeps the soft keyboard shown while the dialog is open; hideSoftKeyboard later
                // switches the activity window to hidden.
                timeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                timeDialog.show();
            }
        });

        // Data loading starts only once READ_PHONE_STATE is known to be granted, either here or
        // later through onRequestPermissionsResult.
        checkPermission();
        return v;
    }

    /**
     * Calls init() at once when the permission is held; otherwise it requests it, unless a
     * rationale is due, in which case init() is not reached from here.
     */
    private void checkPermission () {
        // Проверка разрешения
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Нет разрешения. Проверка, если уже был запрос
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_PHONE_STATE)) {
                // Был отказ
            } else {
                // Запрос разрешения
                // The fragment asks, so the answer comes back to its onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        } else {
            // Permission already held, so loading proceeds immediately.
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as not granted and init() is skipped.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    init();
                }
            }
        }
    }

    /**
     * Registers for frequency data before sending the request, then asks getDefaultFreq
     * asynchronously with the literal "mfp", the value from Utility.getImei and the current
     * language string.
     */
    private void init() {
        FrequencySingleton.getInstance().addDataListener(PlayFragment.this);
        String lang = LanguageManager.getInstance(getContext()).getStringLang();
        Logger.log("tas", "lang: " + lang);
        String imei = Utility.getImei(getContext());
        Logger.log("tas", "imei: " + imei);
        Call<ResponseBody> registration = MainApiService.getMainApiService().getDefaultFreq("mfp", imei, lang);
        // Retrofit's enqueue runs the call off the main thread and, on Android, delivers these
        // callbacks on the main thread, so views can be updated inside them.
        registration.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit returns a null body() for non-2xx responses, so such a response
                    // ends in the catch block through a NullPointerException.
                    String stringResponse = response.body().string();
                    Logger.log("FrequencySingleton", "stringResponse: " + stringResponse);
                    JSONObject json = new JSONObject(stringResponse);
                    // Only a body holding both status "error" and an answer counts as an error;
                    // anything else, including a body without a status, is treated as success.
                    if (json.has("status") && json.getString("status").equals("error") && json.has("answer")) {
                        Toast.makeText(getContext(), json.getString("answer"), Toast.LENGTH_SHORT).show();
                    } else {
                        // The entries shown come from FrequencySingleton, not from this response
                        // body.
                        ArrayList<DiseaseModel> diseaseModels = FrequencySingleton.getInstance().getAvailableFreq(getContext());
                        if (diseaseModels != null) {
                            Logger.log("tas", "init");
                            // If onDataChange has already created an adapter, this replaces it
                            // with a new instance.
                            adapter = new ProgramRVAdapter(PlayFragment.this, getContext(), diseaseModels);
                            rvPrograms.setAdapter(adapter);
                        }
                        // Playback callbacks reach this fragment only after a successful response.
                        PlaySingleton.getInstance().setPlayListener(PlayFragment.this);
                        changeModel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgPlay:
                // Play is ignored while already playing; otherwise a zero duration or an empty
                // selection is reported and the break exits the switch before setTabIcon and
                // setProgram run.
                if (!PlaySingleton.getInstance().isPlaing) {
                    if(ProgramSingleton.getInstance().getProgram().getDuration() == 0) {
                        Toast.makeText(getContext(), getString(R.string.mes_no_time), Toast.LENGTH_SHORT).show(); break;
                    } else if(ProgramSingleton.getInstance().getProgram().getData().isEmpty()) {
                        Toast.makeText(getContext(), getString(R.string.mes_no_freq), Toast.LENGTH_SHORT).show(); break;
                    }
                    setTabIcon(0);
                    // The shared ProgramSingleton program object itself is passed to
                    // PlaySingleton, after setTabIcon(0) highlights Play.
                    PlaySingleton.getInstance().setProgram(ProgramSingleton.getInstance().getProgram());
                }
                break;
            case R.id.imgPause:
                if (PlaySingleton.getInstance().isPlaing) {
                    setTabIcon(1);
                    PlaySingleton.getInstance().pause();
                }
                break;
            // Stop and Clear act whether or not playback is running; each pauses first, resets the
            // program through its own ProgramModel call and then redraws the labels.
            case R.id.imgStop:
                setTabIcon(2);
                PlaySingleton.getInstance().pause();
                ProgramSingleton.getInstance().getProgram().stopModel();
                changeModel();
                break;
            case R.id.imgClear:
                setTabIcon(3);
                PlaySingleton.getInstance().pause();
                ProgramSingleton.getInstance().getProgram().clearModel();
                // Adapter selection is cleared separately from the model so the list's marks match
                // the cleared program.
                if (adapter != null) adapter.clearSelected();
                changeModel();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress bar follows FrequencySingleton's load flag on every resume; onDataChange hides
        // it once data arrives.
        if(!FrequencySingleton.getInstance().isLoaded())
            pbMain.setVisibility(View.VISIBLE);
        else pbMain.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops what init() registered, unless a newer view has registered already; the next
        // view registers again through checkPermission().
        FrequencySingleton.getInstance().removeDataListener(this);
        if (PlaySingleton.getInstance().playListener == this) PlaySingleton.getInstance().setPlayListener(null);
    }

    @Override
    public void onDataChange(ArrayList<DiseaseModel> data) {
        pbMain.setVisibility(View.GONE);
        if(adapter == null) {
            adapter = new ProgramRVAdapter(this, getContext(), data);
            rvPrograms.setAdapter(adapter);
        } else {
            adapter.setData(data);
        }
    }

    @Override
    public void onInfoClick(String description) {
        // Blank descriptions, the empty string or a single space, show no toast.
        if (!description.equals("") && !description.equals(" ")) Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
    }

    /**
     * Redraws the four labels from the shared program: the number of selected entries, then
     * duration, total and finish, each time value passed through Utility.format.
     */
    private void changeModel() {
        ProgramModel program = ProgramSingleton.getInstance().getProgram();
        Logger.log("changeModel", "duration: "+program.getDuration());
        txtSelected.setText(String.valueOf(program.getData().size()));
        txtTime.setText(Utility.format(program.getDuration()));
        txtTimeTotal.setText(Utility.format(program.getTotal()));
        txtFinish.setText(Utility.format(program.getFinish()));
    }

    @Override
    public void onChangeSelected() {
        ArrayList<DiseaseModel> selected = FrequencySingleton.getInstance().getSelected(getContext());
        Logger.log("123", "selected: " + selected);
        ProgramSingleton.getInstance().getProgram().setData(selected);
        changeModel();
    }

    /**
     * Highlights one control with its _en drawable and resets the other three: 0 Play, 1 Pause, 2
     * Stop, 3 Clear; any other value changes nothing.
     */
    private void setTabIcon(int tab) {
        switch (tab) {
            case 0:
                imgPlay.setImageResource(R.drawable.play_en); imgPause.setImageResource(R.drawable.pause);
                imgStop.setImageResource(R.drawable.stop); imgClear.setImageResource(R.drawable.close);
                break;
            case 1:
                imgPlay.setImageResource(R.drawable.play); imgPause.setImageResource(R.drawable.pause_en);
                imgStop.setImageResource(R.drawable.stop); imgClear.setImageResource(R.drawable.close);
                break;
            case 2:
                imgPlay.setImageResource(R.drawable.play); imgPause.setImageResource(R.drawable.pause);
                imgStop.setImageResource(R.drawable.stop_en); imgClear.setImageResource(R.drawable.close);
                break;
            case 3:
                imgPlay.setImageResource(R.drawable.play); imgPause.setImageResource(R.drawable.pause);
                imgStop.setImageResource(R.drawable.stop); imgClear.setImageResource(R.drawable.close_en);
                break;
        }
    }

    @Override
    public void onTimeChange() {
        txtFinish.setText(Utility.format(ProgramSingleton.getInstance().getProgram().getFinish()));
    }

    /**
     * Sets the activity window's soft-input mode to always hidden; the dialog's own window was
     * given the always-visible mode.
     */
    private void hideSoftKeyboard() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}

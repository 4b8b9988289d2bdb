/*
 * Hosts a three-page pager with a tab bar of image buttons and a language spinner, and fetches
 * texts, prices and an info link into AppDataManager's static fields. onCreate wires the views,
 * initApp starts the request, and setupLangSpinner binds the spinner. setTabIcon keeps the
 * highlighted icon in step with the pager, both on swipes and on taps. Picking another language
 * clears FrequencySingleton's data, stores the new id and replaces this activity with a fresh
 * instance, which repeats the whole setup.
 */
package com.zenmenex.mfp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenmenex.mfp.R;
import com.zenmenex.mfp.adapters.MainVPAdapter;
import com.zenmenex.mfp.data.AppConfig;
import com.zenmenex.mfp.data.AppDataManager;
import com.zenmenex.mfp.managers.LanguageManager;
import com.zenmenex.mfp.networks.MainApiService;
import com.zenmenex.mfp.singletones.FrequencySingleton;
import com.zenmenex.mfp.utility.Logger;
import com.crashlytics.android.Crashlytics;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager vpMain;

    private AppCompatImageView imgPlay, imgInfo, imgSettings, imgLanguage;
    private Spinner spLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Reads the stored language id and applies it again through setLang before any view or
        // request uses it.
        int langId = LanguageManager.getInstance(this).getLang();
        LanguageManager.getInstance(this).setLang(langId);

        spLang = findViewById(R.id.spLang);

        imgPlay = findViewById(R.id.imgPlay);
        imgInfo = findViewById(R.id.imgInfo);
        imgSettings = findViewById(R.id.imgSettings);
        imgLanguage = findViewById(R.id.imgLanguage);
        imgPlay.setOnClickListener(this);
        imgInfo.setOnClickListener(this);
        imgSettings.setOnClickListener(this);
        imgLanguage.setOnClickListener(this);
        vpMain = findViewById(R.id.vpMain);
        MainVPAdapter adapter = new MainVPAdapter(this, getSupportFragmentManager());
        vpMain.addOnPageChangeListener(this);
        vpMain.setAdapter(adapter);
        // With saving off, the pager does not restore its page after recreation, so it opens on
        // page 0, matching setTabIcon(0) below.
        vpMain.setSaveEnabled(false);

        initApp();
        setupLangSpinner();

        setTabIcon(0);
    }

    private void initApp(){
        String lang = LanguageManager.getInstance(this).getStringLang();
        Logger.log("main", "lang: " + lang);

        // The call is asynchronous, so pages can be built before AppDataManager is filled; of
        // these values, only the info link notifies a listener when it arrives.
        Call<ResponseBody> appRequest = MainApiService.getMainApiService().getAppData(lang);

        appRequest.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A missing body, invalid JSON or a missing key throws here or below, and the
                    // catch reports it to Crashlytics.
                    String stringResponse = response.body().string();
                    Logger.log("MainActivity", "onResponse: " + stringResponse);

                    JSONObject json = new JSONObject(stringResponse);

                    // Fields are assigned in order, so a failure part way keeps the earlier new
                    // values: if "price_2" is missing, payText, the info link, text1 and price1
                    // are updated, while text2, price2, text3 and price3 keep their old values.
                    AppDataManager.payText = json.getString("main_text");
                    // Goes through the setter so a registered InfoFragment reloads its page.
                    AppDataManager.setInfoLink( json.getString("info_link") );

                    AppDataManager.text1 = json.getJSONObject("price_1").getString("text");
                    AppDataManager.price1 = json.getJSONObject("price_1").getString("price");
                    AppDataManager.text2 = json.getJSONObject("price_2").getString("text");
                    AppDataManager.price2 = json.getJSONObject("price_2").getString("price");
                    AppDataManager.text3 = json.getJSONObject("price_3").getString("text");
                    AppDataManager.price3 = json.getJSONObject("price_3").getString("price");

                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.log("MainActivity", "onFailure", t);
                try {
                    // Any exception while showing the message is logged rather than thrown out of
                    // the callback.
                    Toast.makeText(MainActivity.this, getString(R.string.mes_no_connetion), Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
    }

    private void setupLangSpinner(){
        // The spinner position is the language id: index i of AppConfig.langs is what setLang
        // receives and getLang returns.
        ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(MainActivity.this, R.layout.spinner_item, AppConfig.langs);
        langAdapter.setDropDownViewResource(R.layout.spinner_item_d);
        spLang.setAdapter(langAdapter);
        // The selection is set before the listener is attached, so the first onItemSelected
        // reports the stored language, which the check below ignores.
        spLang.setSelection( LanguageManager.getInstance(MainActivity.this).getLang() );
        spLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if( LanguageManager.getInstance(MainActivity.this).getLang() != position ){

                    FrequencySingleton.getInstance().clearData();
                    LanguageManager.getInstance(MainActivity.this).setLang(position);
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    // The new instance's onCreate reads the new language and requests the data
                    // again.
                    finish();
                    startActivity(intent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the highlighted icon right when the user swipes.
        setTabIcon(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgPlay:
                // The explicit setTabIcon also covers a tap on the page already shown, where the
                // pager reports no new selection.
                vpMain.setCurrentItem(0);
                setTabIcon(0);
                break;
            case R.id.imgInfo:
                vpMain.setCurrentItem(1);
                setTabIcon(1);
                break;
            case R.id.imgSettings:
                vpMain.setCurrentItem(2);
                setTabIcon(2);
                break;
            case R.id.imgLanguage:
                // Opens the spinner's dropdown; the language icon is never highlighted.
                spLang.performClick();
                break;
        }
    }

    /**
     * tab is the pager position 0 to 2; the selected tab gets its "_en" drawable, the others their
     * plain one, and any other value leaves every icon unchanged.
     */
    private void setTabIcon(int tab){
        switch (tab){
            case 0:
                imgPlay.setImageResource(R.drawable.freq_en);
                imgInfo.setImageResource(R.drawable.info);
                imgSettings.setImageResource(R.drawable.settings);
                imgLanguage.setImageResource(R.drawable.lang);
                break;
            case 1:
                imgPlay.setImageResource(R.drawable.freq);
                imgInfo.setImageResource(R.drawable.info_en);
                imgSettings.setImageResource(R.drawable.settings);
                imgLanguage.setImageResource(R.drawable.lang);
                break;
            case 2:
                imgPlay.setImageResource(R.drawable.freq);
                imgInfo.setImageResource(R.drawable.info);
                imgSettings.setImageResource(R.drawable.settings_en);
                imgLanguage.setImageResource(R.drawable.lang);
                break;
        }
    }

}

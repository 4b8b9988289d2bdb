/*
 * Account screen that shows subscription status and the size of the frequency list, offers three
 * price plans and sends an order for the chosen one. Displayed values come from AppDataManager
 * statics, read once when the view is built. Tapping a plan icon ticks it and stores its price in
 * amount; the order button checks that name and email are filled in, posts them with the device
 * value and amount, and opens the answer returned by the server as a URI in a viewing activity.
 */
package com.zenmenex.mfp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmenex.mfp.R;
import com.zenmenex.mfp.data.AppDataManager;
import com.zenmenex.mfp.networks.MainApiService;
import com.zenmenex.mfp.singletones.FrequencySingleton;
import com.zenmenex.mfp.utility.Logger;
import com.zenmenex.mfp.utility.Utility;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends Fragment implements View.OnClickListener{
    private TextView txtExpired, txtList, txtPay, text1, text2, text3, price1, price2, price3;
    private EditText etName, etEmail;
    private Button butOrder;
    private AppCompatImageView img1m, img2m, img3m;
    /**
     * Amount sent with an order: "1" until a plan is tapped, then that plan's AppDataManager price
     * string.
     */
    private String amount = "1";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frgm_settings, container, false);

        txtExpired = v.findViewById(R.id.txtExpired);
        txtList = v.findViewById(R.id.txtList);
        butOrder = v.findViewById(R.id.butOrder);
        etName = v.findViewById(R.id.etName);
        etEmail = v.findViewById(R.id.etEmail);
        txtPay = v.findViewById(R.id.txtPay);
        text1 = v.findViewById(R.id.text1);
        text2 = v.findViewById(R.id.text2);
        text3 = v.findViewById(R.id.text3);
        price1 = v.findViewById(R.id.price1);
        price2 = v.findViewById(R.id.price2);
        price3 = v.findViewById(R.id.price3);
        img1m = v.findViewById(R.id.img1m);
        img2m = v.findViewById(R.id.img2m);
        img3m = v.findViewById(R.id.img3m);

        img1m.setOnClickListener(this);
        img2m.setOnClickListener(this);
        img3m.setOnClickListener(this);
        butOrder.setOnClickListener(this);

        // Labels are filled once here, so later changes to AppDataManager show only after the view
        // is recreated.
        txtExpired.setText(AppDataManager.expired);
        // A null list from getAvailableFreq shows a count of 0 instead of failing on size().
        if(FrequencySingleton.getInstance().getAvailableFreq(getContext()) != null)
            txtList.setText(FrequencySingleton.getInstance().getAvailableFreq(getContext()).size() + " " + getString(R.string.list));
        else txtList.setText("0 " + getString(R.string.list));

        txtPay.setText(AppDataManager.payText);
        text1.setText(AppDataManager.text1);
        text2.setText(AppDataManager.text2);
        text3.setText(AppDataManager.text3);
        // Each price is shown with the currency label from resources appended after a space.
        price1.setText(AppDataManager.price1 +" "+ getString(R.string.eur));
        price2.setText(AppDataManager.price2 +" "+ getString(R.string.eur));
        price3.setText(AppDataManager.price3 +" "+ getString(R.string.eur));

        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each plan tap both ticks its icon and copies its price, keeping the ticked icon and
            // amount paired.
            case R.id.img1m:
                setPayIcon(0);
                amount = AppDataManager.price1;
                break;
            case R.id.img2m:
                setPayIcon(1);
                amount = AppDataManager.price2;
                break;
            case R.id.img3m:
                setPayIcon(2);
                amount = AppDataManager.price3;
                break;
            case R.id.butOrder:
                // The order request is sent only when check() passes.
                if(check()) orderRequest();
                break;
        }
    }

    /**
     * Checks name first, then email, showing a single toast for the first empty field;
     * whitespace-only input passes because only the exact empty string fails.
     */
    private boolean check() {
        boolean isValid = true;
        if(etName.getText().toString().equals("")) {
            Toast.makeText(getContext(), getString(R.string.mes_no_fields), Toast.LENGTH_SHORT).show(); isValid = false;}
        else if(etEmail.getText().toString().equals("")) {
            Toast.makeText(getContext(), getString(R.string.mes_no_fields), Toast.LENGTH_SHORT).show(); isValid = false;}
        return isValid;
    }

    private void orderRequest() {
        String name = etName.getText().toString();
        String email = etEmail.getText().toString();
        String imei = Utility.getImei(getContext());
        // Arguments go to orderFreq in the order: the literal "mfp", the device value, email,
        // name, amount.
        Call<ResponseBody> order = MainApiService.getMainApiService().orderFreq("mfp", imei, email, name, amount);
        order.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String stringResponse = response.body().string();
                    Logger.log("FrequencySingleton", "stringResponse: " + stringResponse);
                    JSONObject json = new JSONObject(stringResponse);
                    // An error status with an answer shows that answer; otherwise any answer is
                    // opened as a payment address, and a body without an answer does nothing.
                    if (json.has("status") && json.getString("status").equals("error") && json.has("answer")) {
                        Toast.makeText(getContext(), json.getString("answer"), Toast.LENGTH_SHORT).show();
                    } else if (json.has("answer")) {
                        String payRequest = json.getString("answer");
                        // Uri.parse does not validate the string; if no activity handles the
                        // intent, startActivity throws ActivityNotFoundException, which the catch
                        // below prints.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(payRequest));
                        startActivity(browserIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is only logged, with no message shown to the user.
                Logger.log("FrequencySingleton", "onFailure", t);
            }
        });
    }

    /**
     * Radio-style ticking: index 0 to 2 selects the matching icon and clears the other two; any
     * other value changes nothing.
     */
    private void setPayIcon(int tab) {
        switch (tab) {
            case 0:
                img1m.setImageResource(R.drawable.cb_on); img2m.setImageResource(R.drawable.cb_off);
                img3m.setImageResource(R.drawable.cb_off);
                break;
            case 1:
                img1m.setImageResource(R.drawable.cb_off); img2m.setImageResource(R.drawable.cb_on);
                img3m.setImageResource(R.drawable.cb_off);
                break;
            case 2:
                img1m.setImageResource(R.drawable.cb_off); img2m.setImageResource(R.drawable.cb_off);
                img3m.setImageResource(R.drawable.cb_on);
                break;
        }
    }
}

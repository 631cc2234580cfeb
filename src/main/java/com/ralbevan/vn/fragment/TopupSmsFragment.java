/*
 * Lets the user pick a carrier and one of its packages, then opens the messaging app with the
 * package's SMS number and text ready to send. onCreateView binds the views, starts loading and
 * wires listeners; loading checks the network, POSTs to the server in the background, and
 * handleResponse parses carriers, packages and an optional promotion. Choosing a carrier filters
 * the packages by carrier id and refills the second spinner; choosing a package stores it. The
 * recharge button checks both choices through the label texts and selectedPackage before building
 * the SMS intent. telcoList, filteredPackages and selectedPackage are shared by the spinner
 * listeners and must stay index-aligned with the spinner contents.
 */
package com.ralbevan.vn.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.DialogButtonListener;
import com.ralbevan.vn.model.PromoInfo;
import com.ralbevan.vn.model.Telco;
import com.ralbevan.vn.model.TelcoPackage;
import com.ralbevan.vn.model.User;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.util.DialogUtils;
import com.ralbevan.vn.util.HtmlUtils;
import com.ralbevan.vn.util.JsonDataParser;
import com.ralbevan.vn.util.ScreenMetrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopupSmsFragment extends BaseFragment {

    private View rootView;

    private Spinner telcoSpinner;
    private Spinner packageSpinner;
    private TextView rechargeButton;
    private TextView promotionText;
    private TextView telcoLabel;
    private TextView packageLabel;
    private LinearLayout cardInfoLayout;
    private ImageView topupImage;

    private ForegroundAsyncTask<Void, ApiResponse> loadTask;
    private HttpClient apiClient;

    /**
     * After populateTelcoSpinner this holds a placeholder at index 0, so spinner positions equal
     * list indexes.
     */
    private ArrayList<Telco> telcoList;
    /**
     * Every package from the response, across all carriers; filtering reads it but never changes
     * it.
     */
    private ArrayList<TelcoPackage> allPackages;
    /**
     * Packages of the current carrier, in the same order as the package spinner's items, so a
     * spinner position indexes this list directly.
     */
    private ArrayList<TelcoPackage> filteredPackages;
    /**
     * Null until a package is picked, and reset whenever the carrier changes.
     */
    private TelcoPackage selectedPackage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_topup_sms, container, false);

        initViews();
        loadData();
        setupListeners();

        return rootView;
    }

    private void initViews() {
        telcoSpinner = (Spinner) rootView.findViewById(R.id.spinnerSelectTelco);
        packageSpinner = (Spinner) rootView.findViewById(R.id.spinnerSelectTelcoPackage);
        rechargeButton = (TextView) rootView.findViewById(R.id.buttonRecharge);
        promotionText = (TextView) rootView.findViewById(R.id.textPromotion);
        telcoLabel = (TextView) rootView.findViewById(R.id.textSelectTelco);
        packageLabel = (TextView) rootView.findViewById(R.id.textSelectTelcoPackage);
        cardInfoLayout = (LinearLayout) rootView.findViewById(R.id.layoutCardInfo);
        topupImage = (ImageView) rootView.findViewById(R.id.imageTopup);
        // The banner is sized to a quarter of the screen height plus 20 pixels; a 1920-pixel
        // screen gives 480 + 20 = 500.
        int height = new ScreenMetrics(getActivity()).getHeight()/4 + 20;
        ViewGroup.LayoutParams params = topupImage.getLayoutParams();
        params.height = height;
        topupImage.setLayoutParams(params);
    }

    private void loadData() {
        checkNetworkAndLoad();
    }

    private void checkNetworkAndLoad() {
        // Offline, a dialog offers a retry that re-runs this same check, or cancel, which closes
        // the whole activity.
        if (!AppController.getInstance().isNetworkAvailable()) {
            DialogUtils.showAlertDialog(getActivity(), null,
                    getString(R.string.txt_cancel),
                    getString(R.string.txt_tryagain),
                    getString(R.string.network_error), false, true,
                    new DialogButtonListener() {

                        @Override
                        public void onPositive() {
                            checkNetworkAndLoad();
                        }

                        @Override
                        public void onNegative() {
                            getActivity().finish();
                        }
                    });
        } else {
            requestTelcoInfo();
        }
    }

    private void requestTelcoInfo() {
        ((BaseActivity) getActivity()).showLoading();
        loadTask = new ForegroundAsyncTask<Void, ApiResponse>(false, getActivity()) {

            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                User user = AppController.getInstance().getLoggedInUser();
                List<RequestParam> requestParams = new ArrayList<RequestParam>();
                // The package name is always sent; id and email only go along when a user is
                // logged in.
                requestParams.add(new RequestParam("package_name", TopupSmsFragment.this.getActivity().getPackageName()));
                if (user != null) {
                    requestParams.add(new RequestParam("id", user.getId() + ""));
                    requestParams.add(new RequestParam("email", user.getEmail()));
                }
                
				// The endpoint address is produced by passing this literal through encodeUrl.
				String url = AppController.getInstance().encodeUrl(
						"=Q3bwVHcT12c");

                apiClient = new HttpClient();
                return apiClient.request(url, "POST", requestParams);
            }

            @Override
            protected void onResult(ApiResponse result) {
                ((BaseActivity) TopupSmsFragment.this.getActivity()).hideLoading();
                // Any response code other than 100 shows the server's message; with 100, an empty
                // or blank body still shows the empty-data message instead of parsing.
                if (result.getCode() != 100)
                    ((BaseActivity) TopupSmsFragment.this.getActivity()).showInfoDialog(
                            null, result.getMessage());
                else {
                    String content = result.getData();
                    if (content == null || content.trim().isEmpty()) {
                        ((BaseActivity) TopupSmsFragment.this.getActivity()).showInfoDialog(
                                null, getString(R.string.msg_data_empty));
                    } else {
                        handleResponse(result);
                    }
                }
            }
        };

        // From Honeycomb on, plain execute() runs tasks one after another on a shared serial
        // executor, so the thread pool is used to keep this request from waiting behind other
        // tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }
    }

    private void handleResponse(ApiResponse result) {
        try {
            JSONObject json = new JSONObject(result.getData());
            // The body carries its own code field; only 1 counts as success, and anything else
            // shows the body's message.
            if (JsonDataParser.getInt(json, "code") != 1) {
                String message = JsonDataParser.getString(json, "message");
                ((BaseActivity) getActivity()).showInfoDialog(null, message);
            } else {

                // The telco and syntax fields hold JSON text of their own, read out as strings and
                // parsed separately.
                telcoList = JsonDataParser.parseTelcos(JsonDataParser.getString(json, "telco"));
                allPackages = JsonDataParser.parseTelcoServices(JsonDataParser.getString(json, "syntax"));
                populateTelcoSpinner();

                PromoInfo status = JsonDataParser.parsePromoInfo(JsonDataParser.getString(json, "info"));
                // The promotion appears only when it exists, is enabled and has non-empty content,
                // which is rendered as HTML.
                if (status != null && status.isEnabled() && status.getContent() != null
                        && !status.getContent().isEmpty()) {
                    promotionText.setText(HtmlUtils.fromHtml(status.getContent()));
                    showWithAnimation(promotionText);
                } else {
                    promotionText.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is reported to the user the same way as an empty response.
            e.printStackTrace();
            ((BaseActivity) getActivity()).showInfoDialog(null, getString(R.string.msg_data_empty));
        }
    }

    private void populateTelcoSpinner() {
        // With no carriers the spinner stays unbound and the card layout is not shown.
        if (telcoList == null || telcoList.size() == 0) {
            return;
        }
        // The placeholder has an empty id and takes position 0; with two carriers the list becomes
        // three, and spinner position 2 maps to telcoList.get(2), the second real carrier.
        telcoList.add(0, new Telco("", getString(R.string.select_telco_sms)));
        telcoLabel.setText(telcoList.get(0).getName());

        ArrayList<String> telcoNameList = new ArrayList<String>();
        for (int i = 0; i < telcoList.size(); i++) {
            telcoNameList.add(telcoList.get(i).getName());
        }
        bindSpinner(telcoSpinner, telcoNameList);

        showWithAnimation(cardInfoLayout);
    }

    private void bindSpinner(Spinner spinner, ArrayList<String> listValue) {
        // A null list binds an empty adapter, which clears whatever the spinner showed before.
        if (listValue == null) {
            listValue = new ArrayList<String>();
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item,
                listValue.toArray(new String[listValue.size()])) {
            // Only the closed spinner's displayed item gets the custom color; dropdown rows use
            // the dropdown layout set below.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView,
                        parent);
                v.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_dark_cerulean));
                return v;
            }
        };

        // Drop down layout style
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

    }

    private void showWithAnimation(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(
                getActivity(), R.anim.show_layout));
        // The animation is started before the view becomes visible, so it plays as the view
        // appears.
        view.setVisibility(View.VISIBLE);
    }

    private void onTelcoSelected(Telco telco) {
        // Clearing the choice first keeps a package of the previous carrier from being sent.
        selectedPackage = null;
        // Null stands for the placeholder row: both labels return to their prompts and the package
        // spinner is emptied.
        if (telco == null) {
            telcoLabel.setText(R.string.select_telco_sms);
            packageLabel.setText(R.string.select_telco_package);
            bindSpinner(packageSpinner, null);
            return;
        }

        telcoLabel.setText(telco.getName());
        packageLabel.setText(R.string.select_telco_package);

        // filterPackages refills the filteredPackages field, which the package spinner's listener
        // indexes into.
        filterPackages(telco.getId());

        if (filteredPackages == null) {
            bindSpinner(packageSpinner, null);
            return;
        }

        ArrayList<String> listPackages = new ArrayList<String>();
        for (int i = 0; i < filteredPackages.size(); i++) {
            listPackages.add(filteredPackages.get(i).getName());
        }
        bindSpinner(packageSpinner, listPackages);
    }

    /**
     * Returns null for a null or empty id, which includes the placeholder's id, or when no
     * packages were loaded; otherwise it replaces filteredPackages with the packages whose carrier
     * id matches exactly, keeping their original order.
     */
    public ArrayList<TelcoPackage> filterPackages(String telcoId) {
        if (telcoId == null || telcoId.isEmpty()
                || allPackages == null || allPackages.size() == 0) {
            return null;
        }

        filteredPackages = new ArrayList<TelcoPackage>();
        for (int i = 0; i < allPackages.size(); i++) {
            TelcoPackage telcoPackage = allPackages.get(i);
            if (telcoPackage.getTelcoId().equals(telcoId)) {
                filteredPackages.add(telcoPackage);
            }
        }

        return filteredPackages;
    }

    private void setupListeners() {
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onRechargeClicked();
            }
        });

        telcoSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View view,
                                               int pos, long arg3) {
                        // Position 0 is the prompt row inserted by populateTelcoSpinner, not a
                        // real carrier.
                        if (pos == 0) {
                            onTelcoSelected(null);
                        } else {
                            Telco telco = telcoList.get(pos);
                            onTelcoSelected(telco);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

        // The label serves as the visible face of the spinner, and tapping it opens the spinner's
        // dropdown.
        telcoLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // open dropdown list
                telcoSpinner.performClick();
            }
        });

        packageSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int pos, long arg3) {
                        // The package spinner was bound from filteredPackages in the same order,
                        // so pos picks the matching package.
                        selectedPackage = filteredPackages.get(pos);
                        packageLabel.setText(selectedPackage.getName());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

        packageLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //open dropdown list
                packageSpinner.performClick();
            }
        });
    }

    private void onRechargeClicked() {
        // Selection state is read from the label: while it still shows the prompt text, no carrier
        // has been chosen.
        if (telcoLabel.getText().toString().equals(getString(R.string.select_telco_sms))) {
            ((BaseActivity) getActivity()).showToast(R.string.select_telco_sms);
            ((BaseActivity) getActivity()).requestViewFocus(telcoLabel);
            return;
        }

        // The package must be chosen both on the label and in selectedPackage; either one missing
        // blocks the send.
        if (packageLabel.getText().toString().equals(getString(R.string.select_telco_package)) || selectedPackage == null) {
            ((BaseActivity) getActivity()).showToast(R.string.select_telco_package);
            ((BaseActivity) getActivity()).requestViewFocus(packageLabel);
            return;
        }

        // An sms: URI carrying the package's number, with the sms_body extra prefilled, opens the
        // user's messaging app ready to send; nothing is sent from here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms",selectedPackage.getSmsNumber(), null));
        intent.putExtra("sms_body", selectedPackage.getSmsContent());
        startActivity(intent);
    }

}

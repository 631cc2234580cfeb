/*
 * Screen for topping up with a scratch card: the user picks a telco and a recharge type and enters
 * the card number and serial, and the app posts them to the server. On creation it loads the list
 * of telcos and an optional promotion text from the server, first checking that the network is up.
 * The telco list gets a placeholder first entry, so spinner positions match list indexes and an
 * unchosen telco can be detected by its id "-1". Clickable labels open the hidden spinners and
 * show the current choice. submitRecharge checks each input in turn before it sends the request,
 * and on success it broadcasts a re-login request and clears the card fields.
 */
package com.ralbevan.vn.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.activity.TopupActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.DialogButtonListener;
import com.ralbevan.vn.model.PromoInfo;
import com.ralbevan.vn.model.Telco;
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

/**
 * Fragment that loads telcos and sends card recharge requests through ForegroundAsyncTask and
 * HttpClient.
 */
public class TopupCardFragment extends BaseFragment {

    private EditText cardNumberInput, cardSerialInput;
    private TextView rechargeButton, promotionText, telcoLabel, rechargeTypeLabel;
    private Spinner telcoSpinner, rechargeTypeSpinner;
    private LinearLayout cardInfoLayout;

    private ImageView promoImage;
    private View rootView;
    /**
     * Telcos from the server, with the placeholder "-1" entry at index 0 once showTelcos has run.
     */
    private ArrayList<Telco> telcos;
    private HttpClient rechargeClient, telcoClient;
    /**
     * The telco currently chosen in the spinner; it starts as the placeholder.
     */
    private Telco selectedTelco;
    private ForegroundAsyncTask<Void, ApiResponse> rechargeTask, loadTelcosTask;
    /**
     * Labels of the recharge-type spinner: the placeholder, then VIP, then donate.
     */
    private ArrayList<String> rechargeTypes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_topup, container, false);
        // The recharge-type spinner is filled before the listeners are attached, so the later
        // setSelection(1) has an item to select.
        initViews();
        setupRechargeTypes();
        loadContent();
        setupListeners();
        return rootView;
    }

    private void initViews() {
        telcoSpinner = (Spinner) rootView.findViewById(R.id.spinnerSelectTelco);
        rechargeTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerSelectRechargeType);
        cardNumberInput = (EditText) rootView.findViewById(R.id.editCardNumber);
        cardSerialInput = (EditText) rootView.findViewById(R.id.editCardSeri);
        rechargeButton = (TextView) rootView.findViewById(R.id.buttonRecharge);
        promotionText = (TextView) rootView.findViewById(R.id.textPromotion);
        telcoLabel = (TextView) rootView.findViewById(R.id.textSelectTelco);
        rechargeTypeLabel = (TextView) rootView.findViewById(R.id.textSelectRechargeType);
        cardInfoLayout = (LinearLayout) rootView.findViewById(R.id.layoutCardInfo);


        promoImage = (ImageView) rootView.findViewById(R.id.imageTopup);
        // The promotion image is set to a quarter of the screen height plus 20 pixels, for example
        // 1920 / 4 + 20 = 500 px.
        int height = new ScreenMetrics(getActivity()).getHeight() / 4 + 20;
        ViewGroup.LayoutParams params = promoImage.getLayoutParams();
        params.height = height;
        promoImage.setLayoutParams(params);
    }

    private void loadContent() {
        checkNetworkAndLoad();
    }

    /**
     * When offline, shows a dialog that cannot be dismissed by tapping outside it. Its positive
     * action checks the network again, and its negative action closes the activity; the telcos are
     * fetched only once the network is up.
     */
    private void checkNetworkAndLoad() {
        if (!AppController.getInstance().isNetworkAvailable()) {
            DialogButtonListener listener = new DialogButtonListener() {
                @Override
                public void onPositive() {
                    checkNetworkAndLoad();
                }

                @Override
                public void onNegative() {
                    getActivity().finish();
                }
            };
            DialogUtils.showAlertDialog(getActivity(), null, getString(R.string.txt_cancel),
                    getString(R.string.txt_tryagain), getString(R.string.network_error), false, true, listener);
        } else {
            fetchTelcos();
        }
    }

    /**
     * Shows the loading indicator and posts a request for telcos in the background; onResult hides
     * the indicator before dealing with the response.
     */
    private void fetchTelcos() {
        ((BaseActivity) getActivity()).showLoading();
        loadTelcosTask = new ForegroundAsyncTask<Void, ApiResponse>(false, getActivity()) {

            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                User user = AppController.getInstance().getLoggedInUser();
                List<RequestParam> requestParams = new ArrayList<RequestParam>();
                // The package name is always sent, and the user id and email are added only when a
                // user is logged in.
                requestParams.add(new RequestParam("package_name", getActivity().getPackageName()));
                if (user != null) {
                    requestParams.add(new RequestParam("id", "" + user.getId()));
                    requestParams.add(new RequestParam("email", user.getEmail()));
                }
                // The endpoint address is built by AppController.encodeUrl from the given key.
                String url = AppController.getInstance().encodeUrl("0VGbj9GTpNHd");
                telcoClient = new HttpClient();
                return telcoClient.request(url, "POST", requestParams);
            }

            @Override
            protected void onResult(ApiResponse data) {
                ((BaseActivity) getActivity()).hideLoading();
                // A response code other than 100 shows the response's message; with 100, an empty
                // body shows the empty-data message instead of being parsed.
                if (data.getCode() != 100) {
                    ((BaseActivity) getActivity()).showInfoDialog(null, data.getMessage());
                } else {
                    String body = data.getData();
                    if (body == null || body.trim().isEmpty()) {
                        ((BaseActivity) getActivity()).showInfoDialog(null,
                                getString(R.string.msg_data_empty));
                    } else {
                        parseTelcoResponse(data);
                    }
                }
            }
        };
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
        // executor is used to let this task run alongside others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTelcosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTelcosTask.execute();
        }
    }

    /**
     * The body is JSON whose "code" must be 1; then "data" holds the telco list and "info" holds
     * the promotion. Malformed JSON shows the empty-data message.
     */
    private void parseTelcoResponse(ApiResponse data) {
        try {
            JSONObject result = new JSONObject(data.getData());
            int code = JsonDataParser.getInt(result, "code");
            if (code != 1) {
                // Cannot get the data
                String msg = JsonDataParser.getString(result, "message");
                ((BaseActivity) getActivity()).showInfoDialog(null, msg);
            } else {
                // Parse and show the data
                telcos = JsonDataParser.parseTelcos(JsonDataParser.getString(result, "data"));
                showTelcos();

                // The promotion text is shown, rendered from HTML and animated in, only when it is
                // enabled and has content; otherwise it is hidden.
                PromoInfo promo = JsonDataParser.parsePromoInfo(JsonDataParser.getString(result, "info"));
                if (promo != null && promo.isEnabled() && promo.getContent() != null && !promo.getContent().isEmpty()) {
                    promotionText.setText(HtmlUtils.fromHtml(promo.getContent()));
                    animateIn(promotionText);
                } else {
                    promotionText.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ((BaseActivity) getActivity()).showInfoDialog(null, getString(R.string.msg_data_empty));
        }
    }

    /**
     * Does nothing when no telcos came back, so the card form stays hidden.
     */
    private void showTelcos() {
        if (telcos != null && telcos.size() != 0) {
            // The placeholder is inserted into telcos itself, so index i in the spinner is the
            // same as telcos.get(i).
            telcos.add(0, new Telco("-1", getString(R.string.select_telco)));

            selectedTelco = telcos.get(0);
            telcoLabel.setText(selectedTelco.getName());

            ArrayList<String> telcoNames = new ArrayList<String>();
            for (int i = 0; i < telcos.size(); i++) {
                telcoNames.add(telcos.get(i).getName());
            }
            populateSpinner(telcoSpinner, telcoNames);
            animateIn(cardInfoLayout);
        }
    }

    /**
     * Fills a spinner with the given labels. The overridden getView recolours only the closed
     * spinner's text; the dropdown rows keep the standard layout.
     */
    private void populateSpinner(Spinner spinner, ArrayList<String> data) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, data.toArray(new String[data.size()])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextColor(ContextCompat.getColor(getActivity(),
                        R.color.color_dark_cerulean));
                return v;
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    /**
     * Index 0 is a placeholder that submitRecharge rejects by comparing label text.
     */
    private void setupRechargeTypes() {
        rechargeTypes = new ArrayList<String>();
        rechargeTypes.add(getString(R.string.select_recharge_type));
        rechargeTypes.add(getString(R.string.recharge_vip));
        rechargeTypes.add(getString(R.string.recharge_donate));
        populateSpinner(rechargeTypeSpinner, rechargeTypes);
    }

    /**
     * Starts the show animation and makes the view visible, so views laid out as hidden appear
     * with an animation.
     */
    private void animateIn(View v) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.show_layout);
        v.startAnimation(animation);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the recharge button, makes each label open its spinner, and copies each spinner's
     * choice into its label.
     */
    private void setupListeners() {
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRecharge();
            }
        });

        telcoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions are indexes into telcos because the labels were built from
                // telcos in the same order.
                selectedTelco = telcos.get(position);
                telcoLabel.setText(selectedTelco.getName());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The label stands in for the spinner on screen: a tap opens the spinner's dropdown.
        telcoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                telcoSpinner.performClick();
            }
        });

        rechargeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                rechargeTypeLabel.setText(rechargeTypes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        rechargeTypeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rechargeTypeSpinner.performClick();
            }
        });
        // Preselects VIP, which is index 1, so a recharge type is chosen by default.
        rechargeTypeSpinner.setSelection(1);
    }

    /**
     * Checks, in order, the network, the telco, the card number, the serial and the recharge type.
     * The first failure shows a toast and focuses the field concerned, and nothing is sent.
     */
    private void submitRecharge() {
        if (!AppController.getInstance().isNetworkAvailable()) {
            ((BaseActivity) getActivity()).showInfoDialog(null,
                    getString(R.string.txt_unavailable_network));
            return;
        }

        // A null telco means the list never loaded, and "-1" is the placeholder.
        if (selectedTelco == null || selectedTelco.getId().equals("-1")) {
            cardSerialInput.clearFocus();
            cardNumberInput.clearFocus();
            ((BaseActivity) getActivity()).showToast(R.string.select_telco);
            ((BaseActivity) getActivity()).requestViewFocus(telcoLabel);
            return;
        }

        final String cardNumber = cardNumberInput.getText().toString().trim();
        if (cardNumber.isEmpty()) {
            ((BaseActivity) getActivity()).showToast(R.string.enter_card_number);
            ((BaseActivity) getActivity()).requestViewFocus(cardNumberInput);
            return;
        }

        final String cardSerial = cardSerialInput.getText().toString().trim();
        if (cardSerial.isEmpty()) {
            ((BaseActivity) getActivity()).showToast(R.string.enter_card_seri);
            ((BaseActivity) getActivity()).requestViewFocus(cardSerialInput);
            return;
        }

        // The recharge type is read from the label's text rather than from the spinner's position.
        if (rechargeTypeLabel.getText().toString().equals(getString(R.string.select_recharge_type))) {
            cardSerialInput.clearFocus();
            cardNumberInput.clearFocus();
            ((BaseActivity) getActivity()).showToast(R.string.select_recharge_type);
            ((BaseActivity) getActivity()).requestViewFocus(rechargeTypeLabel);
            return;
        }

        // The email is sent only when a user is logged in; without one the server asks for a login.
        final User memInfo = AppController.getInstance().getLoggedInUser();
        ((BaseActivity) getActivity()).showLoading();

        rechargeTask = new ForegroundAsyncTask<Void, ApiResponse>(false, getActivity()) {

            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                // Maps label text to the sent value: VIP gives 2, donate gives 1, and anything
                // else gives 0.
                int rechargeType = 0;
                String rechargeTypeName = rechargeTypeLabel.getText().toString();
                if (rechargeTypeName.equals(getString(R.string.recharge_vip))) {
                    rechargeType = 2;
                } else if (rechargeTypeName.equals(getString(R.string.recharge_donate))) {
                    rechargeType = 1;
                }

                List<RequestParam> params1 = new ArrayList<RequestParam>();
                params1.add(new RequestParam("package_name", getActivity().getPackageName()));
                params1.add(new RequestParam("telco_id", selectedTelco.getId()));
                params1.add(new RequestParam("card_number", cardNumber));
                params1.add(new RequestParam("card_seri", cardSerial));
                // The card number and serial are sent with surrounding whitespace trimmed.
                params1.add(new RequestParam("recharge_type", rechargeType + ""));
                if (memInfo != null) {
                    params1.add(new RequestParam("email", memInfo.getEmail()));
                }

                String url = AppController.getInstance().encodeUrl("09Gc1B3QhJHZ");
                rechargeClient = new HttpClient();
                return rechargeClient.request(url, "POST", params1);
            }

            @Override
            protected void onResult(ApiResponse data) {
                ((BaseActivity) getActivity()).hideLoading();
                // As with the telco request, a code other than 100 or an empty body ends in a
                // dialog; otherwise the server's message is always shown.
                if (data.getCode() != 100) {
                    ((BaseActivity) getActivity()).showInfoDialog(null, data.getMessage());
                } else {
                    String jsDt = data.getData();
                    if (jsDt == null || jsDt.trim().isEmpty()) {
                        ((BaseActivity) getActivity()).showInfoDialog(null,
                                getString(R.string.msg_data_empty));
                    } else {
                        try {
                            JSONObject result = new JSONObject(jsDt);
                            int code = JsonDataParser.getInt(result, "code");
                            String msg = JsonDataParser.getString(result, "message");
                            ((BaseActivity) getActivity()).showInfoDialog(null, msg);
                            // Only code 1 counts as success: it broadcasts "broadcast_relogin" and
                            // clears both card fields, while the telco and type choices are kept.
                            if (code == 1) {
                                getActivity().sendBroadcast(new Intent("broadcast_relogin"));
                                cardNumberInput.setText("");
                                cardSerialInput.setText("");
                            }
                            ((BaseActivity) getActivity()).requestViewFocus(cardNumberInput);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ((BaseActivity) getActivity()).showInfoDialog(null,
                                    getString(R.string.msg_data_empty));
                        } catch (Exception e) {
                            e.printStackTrace();
                            ((BaseActivity) getActivity()).showInfoDialog(null,
                                    getString(R.string.msg_data_empty));
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rechargeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            rechargeTask.execute();
        }
    }

}

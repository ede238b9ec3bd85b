/*
 * Fetches one market's detail off the UI thread, fills a detail view with it, then tells the
 * caller to show DETAIL or fall back to MAP. execute takes the market id, doInBackground returns
 * the raw response text, and onPostExecute parses it. On an unauthorized status, it refreshes the
 * token once and starts a new GetDetail marked retried, which then reports in place of this one.
 * The filled view gets a favourite toggle whose two listeners swap each other and save the shared
 * favourites map. It also gets a comments label that loads ratings into a dialog, and a rate
 * button while the user has not commented.
 */
package com.norletix.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cesarferreira.androidbootstrap.BootstrapButton;
import com.cesarferreira.androidbootstrap.BootstrapThumbnail;
import com.norletix.api.MarketsApi;
import com.norletix.api.response.RateMercatoResponse;
import com.norletix.app.MainActivity;
import com.norletix.app.R;
import com.norletix.enumeration.MapState;
import com.norletix.exception.WebServiceResponseException;
import com.norletix.iface.FragmentDetailIFace;

import java.util.HashMap;

import javax.security.auth.login.LoginException;

import org.cyvemex.androidlibrary.json.JSONParser;
import org.cyvemex.androidlibrary.ui.UImessage;
import org.cyvemex.androidlibrary.web.WebServiceResponseConstant;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Integer parameter is the market id and the String result is the unparsed response body.
 */
public class GetDetail extends AsyncTask<Integer, Void, String> {

    private static final String TAG = GetDetail.class.toString();

    private FragmentDetailIFace caller;
    private MainActivity mainActivity;
    private View view;
    /**
     * Set in doInBackground and then read by onPostExecute, the favourite listeners, the rating
     * request and the repeated request.
     */
    private Integer mercatoId;
    /**
     * Filled, together with tipologiaId, only after the detail parses; addFavourite copies both
     * into the saved entry.
     */
    private String localita;
    private int tipologiaId;
    /**
     * Keyed by market id; both favourite listeners change it and save it whole.
     */
    private HashMap<Integer, MarketShortDetail> favouriteMarkets;
    // Set on the request repeated after a token refresh, which is not repeated again.
    private boolean retried;


    public GetDetail(final MainActivity mainActivity, final View view, FragmentDetailIFace caller) {
        this.mainActivity = mainActivity;
        this.view = view;
        this.caller = caller;

        // Loaded here so onPostExecute can label the favourite button by whether this market is
        // already saved.
        this.favouriteMarkets = AppUtilities.getFavouriteMarkets(this.mainActivity);
    }

    @Override
    protected String doInBackground(Integer ... params) {
        String response = null;

        try {
            // Only the first argument is read.
            this.mercatoId = params[0];
            response = MarketsApi.getDetail(this.mainActivity, this.mercatoId);
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return response;
    }

    @Override
    protected void onPostExecute(final String responseString) {
        // Stays MAP unless the whole view gets filled. The finally block reports it, unless a
        // repeated request will.
        MapState mapState = MapState.MAP;

        try {
            JSONParser resObj = new JSONParser(responseString);
            if (!resObj.getStatusCode().equals(WebServiceResponseConstant.INT_SUCCESS)) {
                // Only the first unauthorized reply starts a refresh; any other failure status, or
                // a second unauthorized on the repeated request, throws into the catch below. For
                // example, 401 then 401 again gives one refresh, then a toast and MAP.
                if (resObj.getStatusCode().equals(WebServiceResponseConstant.INT_UNAUTHORIZED) && !retried) {
                    // Refresh token and then recreate the request, which reports the end in place
                    // of this one; if the refresh fails, this one shows the error and reports MAP
                    mapState = null;
                    // The token refresh runs in the background; the inner repeated flag decides
                    // whether its onPostExecute shows the error itself.
                    new AsyncTask<Void, Void, Void>() {
                        private boolean repeated;

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                AppUtilities.refreshToken(mainActivity);
                                // if refresh token went good, repeat detail download
                                GetDetail retry = new GetDetail(mainActivity, view, caller);
                                // Set before execute so the new request treats another
                                // unauthorized reply as a plain failure instead of refreshing
                                // again.
                                retry.retried = true;
                                retry.execute(mercatoId);
                                // Reached only when refresh and execute both returned without
                                // throwing, so any exception leaves it false.
                                repeated = true;
                            } catch (LoginException ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                                // A LoginException also lets AppUtilities handle the failed
                                // refresh; other exceptions are only logged, and both cases end
                                // with the toast and MAP below.
                                AppUtilities.refreshTokenError(mainActivity);
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            if (!repeated) {
                                UImessage.showToast(R.string.markets_generic_error, mainActivity);
                                caller.OnEndOperation(MapState.MAP);
                            }
                        }
                    }.execute();
                    // The finally block still runs, but mapState is null, so only the refresh task
                    // or the repeated request reports the end.
                    return;
                } else {
                    throw new WebServiceResponseException(resObj);
                }
            }

            // Every getString and getInt below throws JSONException on a missing key, which skips
            // the rest and leaves mapState at MAP.
            JSONObject detailObj = resObj.getSetAsObject();

            // Salvo la localita solo per il salvataggio dei preferiti
            localita = detailObj.getString("localita");
            tipologiaId = detailObj.getInt("tipologiaId");

            TextView sDetailTipologia = (TextView) view.findViewById(R.id.detail_tipologia);
            sDetailTipologia.setText(detailObj.getString("tipologiaDescription"));
            TextView sDetailPeriodo = (TextView) view.findViewById(R.id.detail_periodo);
            sDetailPeriodo.setText(detailObj.getString("periodoDescription"));
            TextView sDetailIndirizzo = (TextView) view.findViewById(R.id.detail_indirizzo);
            sDetailIndirizzo.setText(detailObj.getString("localita"));
            TextView sDetailComune = (TextView) view.findViewById(R.id.detail_comune);
            sDetailComune.setText(detailObj.getString("comuneDescription"));
            TextView sDetailProvincia = (TextView) view.findViewById(R.id.detail_provincia);
            sDetailProvincia.setText(detailObj.getString("provinciaDescription"));
            TextView sDetailRegione = (TextView) view.findViewById(R.id.detail_regione);
            sDetailRegione.setText(detailObj.getString("regioneDescription"));
            TextView sDetailNazione = (TextView) view.findViewById(R.id.detail_nazione);
            sDetailNazione.setText(detailObj.getString("nationDescription"));
            TextView bAlim = (TextView) view.findViewById(R.id.maps_detail_text_alim);
            bAlim.setText(detailObj.getString("banchiAlimMisti"));
            TextView bVari = (TextView) view.findViewById(R.id.maps_detail_text_vari);
            bVari.setText(detailObj.getString("banchiNonAlim"));
            TextView bAgri = (TextView) view.findViewById(R.id.maps_detail_text_agricoli);
            bAgri.setText(detailObj.getString("banchiProduttoriAgricoli"));
            TextView bNote = (TextView) view.findViewById(R.id.maps_detail_text_note);
            bNote.setText(detailObj.getString("note"));

            // Type id 2 hides the banchi title and block; any other id shows them explicitly, so a
            // hide from an earlier market in the same view does not persist.
            if (detailObj.getInt("tipologiaId") == 2) {
                view.findViewById(R.id.detail_title_banchi).setVisibility(View.GONE);
                view.findViewById(R.id.maps_detail_banchi).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.detail_title_banchi).setVisibility(View.VISIBLE);
                view.findViewById(R.id.maps_detail_banchi).setVisibility(View.VISIBLE);
            }

            LinearLayout bFavourite = (LinearLayout) view.findViewById(R.id.layout_add_to_favourite);
            // Label, icon and click listener are all set from the current saved state, so the
            // first click does the opposite action.
            if (this.favouriteMarkets.containsKey(this.mercatoId)) {
                ImageView image = (ImageView) bFavourite.findViewById(R.id.favourite_image);
                TextView text = (TextView) bFavourite.findViewById(R.id.favourite_text);
                text.setText(R.string.btn_remove_from_favourite);
                image.setImageResource(R.drawable.ic_star);
                bFavourite.setOnClickListener(removeFavourite);
            } else {
                ImageView image = (ImageView) bFavourite.findViewById(R.id.favourite_image);
                TextView text = (TextView) bFavourite.findViewById(R.id.favourite_text);
                text.setText(R.string.btn_add_to_favourite);
                image.setImageResource(R.drawable.ic_star_dis);
                bFavourite.setOnClickListener(addFavourite);
            }

            loadComment(mercatoId, detailObj.getInt("numComment"));

            // The rate button is shown only while hasCommented is false and is hidden explicitly
            // otherwise.
            if (!detailObj.getBoolean("hasCommented")) {
                final BootstrapButton bOpenRate = (BootstrapButton) view.findViewById(R.id.btn_detail_open_rate);
                bOpenRate.setVisibility(View.VISIBLE);
                bOpenRate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = new Dialog(mainActivity);
                        dialog.setContentView(R.layout.dialog_rate);
                        dialog.setTitle("Commenta");

                        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);
                        final EditText comment = (EditText) dialog.findViewById(R.id.ratingCommento);
                        final BootstrapButton bRate = (BootstrapButton) dialog.findViewById(R.id.btn_rate);

                        bRate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Over 4000 characters is refused with a toast and the dialog
                                // stays open; for example, 4001 characters are refused and 4000 go
                                // through.
                                if (comment.getText().length() > 4000) {
                                    UImessage.showToast("Il commento deve essere al massimo di 4000 caratteri", mainActivity);
                                } else {
                                    AppUtilities.hideSoftKeyboard(mainActivity);

                                    // The dialog closes before sending, but its rating bar and
                                    // text field are still read in doInBackground.
                                    dialog.dismiss();
                                    final ProgressDialog pDialog = ProgressDialog.show(mainActivity, "Attendi",
                                            "Caricamento in corso...");

                                    new AsyncTask<Void, Void, String>() {
                                        @Override
                                        protected String doInBackground(Void... params) {
                                            String response = null;

                                            try {
                                                // The float rating is rounded to an int: 3.5 gives 4
                                                // and 2.4 gives 2.
                                                response = MarketsApi.rate(mainActivity, mercatoId, Math.round(ratingBar.getRating()), comment.getText().toString());
                                            } catch (Exception ex) {
                                                Log.e(TAG, ex.getMessage(), ex);

                                            }

                                            return response;
                                        }

                                        @Override
                                        protected void onPostExecute(String responseString) {
                                            try {
                                                // A null response means doInBackground caught an
                                                // exception, so the error toast is shown.
                                                if (responseString == null) throw new Exception ("null response");

                                                JSONParser resObj = new JSONParser(responseString);
                                                if (!resObj.getStatusCode().equals(WebServiceResponseConstant.INT_SUCCESS)) {
                                                    throw new WebServiceResponseException(resObj);
                                                }

                                                // Hiding the button after a successful send keeps
                                                // the user from rating twice from this view.
                                                bOpenRate.setVisibility(View.GONE);
                                                UImessage.showToast("Commento inviato correttamente", mainActivity);

                                            } catch (Exception ex) {
                                                Log.e(TAG, ex.getMessage(), ex);
                                                UImessage.showToast("Errore nell'invio del commento", mainActivity);

                                            } finally {
                                                // Runs on success and on failure, so the progress
                                                // dialog never stays open.
                                                pDialog.dismiss();
                                            }
                                        }

                                    }.execute();
                                }
                            }
                        });
                        dialog.show();
                    }
                });
            } else {
                final BootstrapButton bOpenRate = (BootstrapButton) view.findViewById(R.id.btn_detail_open_rate);
                bOpenRate.setVisibility(View.GONE);
            }

            // Reached only after every field and listener is set; any exception before this leaves
            // MAP.
            mapState = MapState.DETAIL;

        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            UImessage.showToast(R.string.markets_generic_error, this.mainActivity);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            UImessage.showToast(R.string.markets_generic_error, this.mainActivity);
        } finally {
            if (mapState != null)
                caller.OnEndOperation(mapState);
        }

    }

    /**
     * removeFavourite and addFavourite hand the clicked layout to each other, so each click
     * toggles the state. v is the layout_add_to_favourite view, so the child lookups below find
     * its image and text.
     */
    View.OnClickListener removeFavourite = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The whole map is saved after each change.
            favouriteMarkets.remove(mercatoId);
            AppUtilities.saveFavouriteMarkets(mainActivity, favouriteMarkets);

            v.setOnClickListener(addFavourite);

            ImageView image = (ImageView) v.findViewById(R.id.favourite_image);
            TextView text = (TextView) v.findViewById(R.id.favourite_text);
            text.setText(R.string.btn_add_to_favourite);
            image.setImageResource(R.drawable.ic_star_dis);

            UImessage.showToast("Mercato rimosso dai preferiti", mainActivity);
        };
    };

    View.OnClickListener addFavourite = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the localita and tipologiaId captured when the detail was filled.
            MarketShortDetail marketShortDetail = new MarketShortDetail(localita, tipologiaId);
            favouriteMarkets.put(mercatoId, marketShortDetail);
            AppUtilities.saveFavouriteMarkets(mainActivity, favouriteMarkets);

            v.setOnClickListener(removeFavourite);

            ImageView image = (ImageView) v.findViewById(R.id.favourite_image);
            TextView text = (TextView) v.findViewById(R.id.favourite_text);
            text.setText(R.string.btn_remove_from_favourite);
            image.setImageResource(R.drawable.ic_star);

            UImessage.showToast("Mercato aggiunto ai preferiti", mainActivity);
        };
    };

    /**
     * Shows the comment count, and the label becomes clickable only when numComment is above 0, so
     * with 0 comments no request can start. The mercatoId parameter shadows the field.
     */
    private void loadComment(final Integer mercatoId, Integer numComment) {
        final TextView sDetailCommenti = (TextView) view.findViewById(R.id.detail_text_commenti);
        sDetailCommenti.setText(String.format(this.mainActivity.getString(R.string.text_commenti), numComment));

        if (numComment > 0) {
            sDetailCommenti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ProgressDialog pDialog = ProgressDialog.show(mainActivity, "Attendi",
                            "Caricamento in corso...");

                    new AsyncTask<Integer, Void, RateMercatoResponse>() {
                        // Shadows the outer mercatoId; it is set from the id passed to execute.
                        private Integer mercatoId;

                        @Override
                        protected RateMercatoResponse doInBackground(Integer... params) {
                            this.mercatoId = params[0];
                            RateMercatoResponse comments = null;

                            try {
                                comments = MarketsApi.getRating(mainActivity, this.mercatoId);
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }

                            return comments;
                        }

                        @Override
                        protected void onPostExecute(RateMercatoResponse result) {
                            try {
                                if (result == null) throw new Exception("null response");

                                // A non-success status becomes an exception whose message joins
                                // code and status, so it gets the same toast as a failed request.
                                if (!result.getResult().getStatusCode().equals(WebServiceResponseConstant.INT_SUCCESS)) {
                                    throw new Exception(result.getResult().getStatusCode() + " " + result.getResult().getStatus());
                                }

                                final Dialog dialog = new Dialog(mainActivity);
                                dialog.setContentView(R.layout.dialog_comment);
                                dialog.setTitle("Commenti");
                                final LinearLayout dialogLayout = (LinearLayout) dialog.findViewById(R.id.dialog_comment_layout);
                                // Clears whatever the dialog layout already holds, so it contains
                                // only the rows added below.
                                dialogLayout.removeAllViews();

                                RateMercatoResponse.RateInner rateInner = result.getResult().getSet();
                                // The label is refreshed from the server's count, which may differ
                                // from the numComment shown before.
                                sDetailCommenti.setText(String.format(mainActivity.getString(R.string.text_commenti), rateInner.getRateCount()));

                                for (RateMercatoResponse.RateInner.Rate rate : rateInner.getRate()) {
                                    LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View layoutComment = inflater.inflate(R.layout.layout_comment_row, null);
                                    BootstrapThumbnail thumbnail = (BootstrapThumbnail) layoutComment.findViewById(R.id.comment_img_user);
                                    TextView username = (TextView) layoutComment.findViewById(R.id.comment_text_username);
                                    RatingBar rating = (RatingBar) layoutComment.findViewById(R.id.comment_rating);
                                    TextView commet = (TextView) layoutComment.findViewById(R.id.comment_text_commento);

                                    username.setText(rate.getUsername());
                                    // intValue drops any fraction of the rating, so 3.7 shows as 3
                                    // stars.
                                    rating.setRating(rate.getRating().intValue());
                                    commet.setText(rate.getComment());

                                    dialogLayout.addView(layoutComment);
                                }

                                dialog.show();
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                                UImessage.showToast("Errore nella lista commenti", mainActivity);
                            } finally {
                                pDialog.dismiss();
                            }
                        }

                    }.execute(mercatoId);

                }

            });
        }

    }

}

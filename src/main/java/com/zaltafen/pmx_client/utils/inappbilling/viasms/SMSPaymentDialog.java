/*
 * Dialog that buys one cover by premium SMS. Pressing the purchase button sends the edition id to
 * the server, and a 200 or 201 answer is parsed into a short number and a TAN. The TAN is then
 * texted to that number. A one-shot broadcast receiver learns whether the message left the device
 * and, if it did, starts polling the response's self URL through ServerPollingHelper. A success or
 * failure status from polling closes the dialog, with a PurchaseSuccessEvent on success, while
 * request and send errors show a toast and bring back the purchase button.
 */
package com.zaltafen.pmx_client.utils.inappbilling.viasms;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.inappbilling.sms.SMSPurchaseContainer;
import com.zaltafen.pmx_client.models.inappbilling.sms.SMSPurchaseResponse;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.ServerPollingHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.InvalidObjectException;
import java.io.Reader;

import javax.net.ssl.HttpsURLConnection;

public class SMSPaymentDialog extends Dialog {

    private static final String LOG_TAG = SMSPaymentDialog.class.getSimpleName();

    // Views
    private View mProgressView;
    /**
     * Faded out and shrunk while a request is running and restored by dismissProgressView; both
     * helpers animate it together with the progress view.
     */
    private Button mPurchaseButton;

    // Helper
    private ServerPollingHelper mServerPollingHelper;

    /**
     * The layout is set before initViews because the views are looked up by id inside it; the
     * polling helper is created here so dismiss can stop it even if no purchase was started.
     */
    public SMSPaymentDialog(Context context, final Cover cover) {
        super(context);
        // Android accepts a window feature request only before content is set, so this call
        // precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_payment_dialog_layout);
        setDialogWidth();
        initViews(cover);
        initServerPollingHelper();
    }

    private void setDialogWidth() {
        getWindow().setLayout(UiUtils.getDialogScreenWidth(getContext()), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void initViews(final Cover cover) {
        initProgressView();
        initTexts(cover);
        initPurchaseButton(cover);
    }

    private void initProgressView() {
        mProgressView = findViewById(R.id.sms_payment_dialog_progress_view);
    }

    private void initTexts(final Cover cover) {
        TextView titleText = (TextView)findViewById(R.id.sms_payment_dialog_title);
        TextView priceText = (TextView)findViewById(R.id.sms_payment_dialog_price);
        titleText.setText(cover.mTitle);
        priceText.setText(getPriceText(cover));
    }

    /**
     * If formatting rejects the cover's price data, the "price not available" string is shown
     * instead, so the dialog still opens.
     */
    private String getPriceText(final Cover cover) {
        try {
            return Utils.formatPrice(cover.mPrice, cover.mCurrency);
        } catch (InvalidObjectException ex) {
            Log.e(LOG_TAG, ":: getPriceText ::", ex);
            return getContext().getString(R.string.price_not_available);
        }
    }

    private void initPurchaseButton(final Cover cover) {
        mPurchaseButton = (Button)findViewById(R.id.sms_payment_dialog_purchase_button);
        mPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trySendPurchaseRequest(cover);
            }
        });
    }

    /**
     * An uninitialised API is only logged; the user gets no toast.
     */
    private void trySendPurchaseRequest(final Cover cover) {
        try {
            sendPurchaseRequest(cover);
        } catch (ApiNotInitializedException ex) {
            Log.e(LOG_TAG, ":: trySendPurchaseRequest ::", ex);
        }
    }

    private void sendPurchaseRequest(Cover cover) throws ApiNotInitializedException {
        final String purchaseJson = new SMSPurchaseContainer(cover.mEditionId).toJsonString();
        showProgressView();
        ServerHelper.sendSMSPurchaseRequest(purchaseJson, createSMSPurchaseRequestListener());
    }

    /**
     * Hides the button by fading it out and halving its width while the progress view fades in;
     * dismissProgressView reverses both.
     */
    private void showProgressView() {
        mPurchaseButton.animate().alpha(0.0f).scaleX(0.5f);
        mProgressView.animate().alpha(1.0f);
    }

    /**
     * Only 200 and 201 lead to the SMS. For example, 201 proceeds, while 400 reaches onResponse
     * and does nothing, so the progress view stays visible.
     */
    private RequestListener<Reader> createSMSPurchaseRequestListener() {
        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                if (statusCode == HttpsURLConnection.HTTP_OK || statusCode == HttpsURLConnection.HTTP_CREATED) {
                    trySendSMSWithResponse(responseReader);
                }
            }

            @Override
            public void onResponseFailed(Exception exception) {
                handleRequestFailed(exception);
            }
        };
    }

    private void trySendSMSWithResponse(Reader responseReader) {
        try {
            sendSMS(GsonHelper.parseSMSPurchaseResponeFromReader(responseReader));
        } catch (Exception ex) {
            Log.e(LOG_TAG, ":: trySendSMSWithResponse ::", ex);
        }
    }

    /**
     * The short number and TAN are turned into strings with String.valueOf; the sent PendingIntent
     * reports the result, and no delivery intent is requested.
     */
    private void sendSMS(SMSPurchaseResponse response) {
        SmsManager smsManager = SmsManager.getDefault();
        PendingIntent sentPI = createPendingIntentForSMSSending(response);
        smsManager.sendTextMessage(String.valueOf(response.mShortNumber), null, String.valueOf(response.mTan), sentPI, null);
    }

    private PendingIntent createPendingIntentForSMSSending(final SMSPurchaseResponse smsPurchaseResponse) {
        final Context context = getContext();
        // The "SMS_SENT" action must match the receiver's filter below, or the send result would
        // never reach this dialog.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), 0);
        // A new receiver is registered on the dialog's context for each SMS, and it unregisters
        // itself after its first broadcast, so each one handles exactly one send result.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // RESULT_OK starts polling, the listed radio errors toast a short reason, and
                // every code other than OK restores the purchase button.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        tryStartServerPolling(smsPurchaseResponse);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        toastError("Generic failure");
                        dismissProgressView();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        toastError("No service");
                        dismissProgressView();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        toastError("Null PDU");
                        dismissProgressView();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        toastError("Radio off");
                        dismissProgressView();
                        break;
                    default:
                        dismissProgressView();
                        break;
                }
                context.unregisterReceiver(this);
            }
        }, new IntentFilter("SMS_SENT"));
        return sentPI;
    }

    private void toastError(final String msg) {
        Toaster.toastLong(R.string.toast_error_in_app_billing, msg);
    }

    /**
     * If the response has no self link, this is only logged: polling does not start and the
     * progress view stays shown.
     */
    private void tryStartServerPolling(final SMSPurchaseResponse smsPurchaseResponse) {
        try {
            startServerPolling(smsPurchaseResponse.getSelfUrl());
        } catch (LinkNotInJsonException ex) {
            Log.e(LOG_TAG, ":: tryStartServerPolling ::", ex);
        }
    }

    private void startServerPolling(String selfUrl) {
        mServerPollingHelper.startServerPolling(selfUrl);
    }

    /**
     * Sends polling results back into this dialog; a polling failure is handled in the same way as
     * a failed purchase request.
     */
    private void initServerPollingHelper() {
        mServerPollingHelper = new ServerPollingHelper(new ServerPollingHelper.Listener() {
            @Override
            public void onResponse(Reader responseReader) {
                tryHandlePollingResponse(responseReader);
            }

            @Override
            public void onPollingFailed(Exception exception) {
                handleRequestFailed(exception);
            }
        });
    }

    private void tryHandlePollingResponse(Reader responseReader) {
        try {
            handlePollingResponse(responseReader);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ":: tryHandlePollingResponse ::", ex);
        }
    }

    /**
     * Acts only on a final status: success dismisses the dialog and posts the event, and failure
     * dismisses it and toasts the server's message; any other status does nothing here.
     */
    private void handlePollingResponse(Reader responseReader) throws Exception {
        final SMSPurchaseResponse polledResponse = GsonHelper.parseSMSPurchaseResponeFromReader(responseReader);

        if (polledResponse.isSuccess()) {
            dismiss();
            invokePurchaseSuccess();
        } else if (polledResponse.isFailed()) {
            dismiss();
            toastError(polledResponse.getMessage());
        }
    }

    private void invokePurchaseSuccess() {
        // Posts COVER with an empty receipt string.
        EventBusProvider.getInstance().post(new PurchaseSuccessEvent(PurchaseType.COVER, ""));
    }

    /**
     * Shared by failures of the first request and of polling; it toasts the exception message and
     * brings back the purchase button so the user can try again.
     */
    private void handleRequestFailed(final Exception ex) {
        toastError(ex.getMessage());
        dismissProgressView();
    }

    private void dismissProgressView() {
        mPurchaseButton.animate().alpha(1.0f).scaleX(1.0f);
        mProgressView.animate().alpha(0.0f);
    }

    /**
     * Stops polling before closing, so no polling responses are handled after the dialog is gone.
     */
    @Override
    public void dismiss() {
        mServerPollingHelper.stop();
        super.dismiss();
    }
}

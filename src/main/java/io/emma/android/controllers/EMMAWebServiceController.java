package io.emma.android.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import io.emma.android.Constants;
import io.emma.android.model.internal.EMMADevice;
import io.emma.android.net.EMMACustomRequest;
import io.emma.android.net.EMMAPendingRequest;
import io.emma.android.net.EMMARequestDetails;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMAWebServiceController extends EMMABaseController {

    private static int idRequest = 0;
    private static long lastTimeError = 0;

    private static List<EMMACustomRequest> failedRequests;
    private static List<EMMACustomRequest> temporalFailedRequests;

    private static Timer timer;
    private static EMMAPendingRequest pendingRequests;


    public EMMAWebServiceController(EMMAController eMMaController) {
        super(eMMaController);
    }

    // Enviar los errores
    private void sendErrorForWS(Context context, int idWS, int typeError) {

        // A value of 0 means nothing is cached yet, so the last report time is read from the data
        // controller.
        if (EMMAWebServiceController.lastTimeError == 0)
            EMMAWebServiceController.lastTimeError = this.getEMMAController().getDataController().getLastTimeError();

        // Error reports are limited to one per hour and are never sent for service 8,
        // which is the error report itself, so a failing report cannot trigger another report. A
        // stored time of 0 means no report has been sent yet.
        if (((EMMAWebServiceController.lastTimeError != 0 && (new Date().getTime() - EMMAWebServiceController.lastTimeError) > DateUtils.HOUR_IN_MILLIS) || EMMAWebServiceController.lastTimeError == 0) && idWS != Constants.kErrorWebservice) {

            // The report is "idWS|typeError|date|" followed by the API key and API user joined
            // with no separator. For example, service 4 with error 2 starts with "4|2|".
            String error = idWS + "|" + typeError + "|" + new Date() + "|" + EMMAConfig.getInstance(context).getApiKey() + EMMAConfig.getInstance(context).getApiUser();
            Map<String, String> parameters = new HashMap<>();
            parameters.put("error", error);

            EMMALog.d("Sending error (ID=8) withParam:" + parameters);
            callURL(context, parameters, Constants.EMMAStatusResponse, null, Constants.kErrorWebservice);

            SharedPreferences.Editor editor = this.getEMMAController().getDataController().getSharedPreferences().edit();
            // The time is kept in the static field for the next report, and persisted so the
            // one-hour limit survives a restart, because the static field starts at 0 again.
            EMMAWebServiceController.lastTimeError = new Date().getTime();
            editor.putLong("eMMa_LastTime_Key", EMMAWebServiceController.lastTimeError);
            editor.apply();
        }
    }

    //region REQUEST

    /**
     * Restart all failed requests saved in our map.
     * Execute all requests added to the temporal list to the failed list and execute all failed
     * requests too.
     *
     * @param context Android App Context
     */
    public synchronized void restartFailed(Context context) {
        /*
        Add the temporal to the failed list to continue execution
         */

        // Holding the temporal list's lock, so that a request failing meanwhile is not cleared
        // without being copied.
        synchronized (getTemporalFailedRequests()) {
            //Add the so far failed requests from the temporal list
            getFailedRequests().addAll(getTemporalFailedRequests());
            //Empty the temporal list in favor of the failed list
            getTemporalFailedRequests().clear();
        }

        EMMALog.d("Restarting failed:" + getFailedRequests().toString());

        for (EMMACustomRequest customRequest : getFailedRequests()) {
            //Repeat the request, incrementing the times it failed and executes or not depending if is retryable
            repeatRequest(context, customRequest);
        }

        //Remove all request finish in failed, success, finish, fatal
        getFailedRequests().clear();
        //This method decides if we should remove timers checks or not depending on failed requests.
        //In case that the failed list is not empty we will repeat its execution again after a minute.
        checkTimerStatus(context);
    }

    private void repeatRequest(Context context, EMMACustomRequest customRequest) {
        /*
        Only retry a request that has failed fewer than 3 times.
         */
        int numError = customRequest.getDetails().numError;
        // numError values 0, 1 and 2 allow a retry, so a request is repeated at most three times.
        // After that it is reported or dropped.
        if (numError < 3) {
            //Increse the count of times it failed
            customRequest.getDetails().numError = ++numError;
            EMMALog.d("Restarting request failed (" + customRequest.getDetails().numError + ")");

            String udID = this.getEMMAController().getDataController().getUDID();
            // The attempt counter was already incremented, so each pass made while no UDID exists
            // still uses up one of the three attempts.
            if (!udID.equals("")) {

                // A request queued before registration may carry a stale UDID. The current UDID is
                // written either into the form parameter or into the "json" payload, whichever the
                // request has.
                if (customRequest.getDetails().parameters.containsKey(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID))) {
                    customRequest.getDetails().parameters.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), this.getEMMAController().getDataController().getUDID());
                } else if (customRequest.getDetails().parameters.containsKey("json")) {
                    String json = customRequest.getDetails().parameters.get("json");
                    try {
                        JSONObject jObj = new JSONObject(json);
                        jObj.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), this.getEMMAController().getDataController().getUDID());
                        customRequest.getDetails().parameters.put("json", jObj.toString());

                    } catch (JSONException e) {
                        EMMALog.e(e);
                    }
                }

                /*
                As we have removed the previous failed request executing it again means creating
                a new request with the data of the previous request.
                 */
                customRequest = new EMMACustomRequest(customRequest.getDetails(), customRequest.getUserInfo(), android.os.Process.THREAD_PRIORITY_LOWEST);
                new RequestTask(customRequest).execute();

            } else
                // Kept for the next pass: still in the failed list, which is cleared after this
                // pass, so it goes straight to the temporal list.
                getTemporalFailedRequests().add(customRequest);

        }
        /*
        In case the request has failed 3 times:
        It could be a code flow issue or an API Error, in any of those cases we won't repeat the request.
         */
        else if (customRequest.getDetails().errorType != 0) {

            /*
             The error type was set in onRemoteCallComplete or onRemoteCallFailed:
                    HTTP status code, 1 for an invalid JSON response, 2 for a network failure
             */
            EMMALog.d("Request failed with error:" + customRequest.getDetails().errorType);
            /*
             Report the error to the server only when the device is online, so the report can
             be delivered
            */
            if (EMMAUtils.isOnline(context))
                sendErrorForWS(context, customRequest.getDetails().idws, customRequest.getDetails().errorType);
        } else {
            // An errorType of 0 means no error was recorded. This case is reported whatever the
            // connectivity, unlike the branch above.
            EMMALog.d("Request failed with unspecified error");
            sendErrorForWS(context, customRequest.getDetails().idws, customRequest.getDetails().errorType);
        }
    }


    /**
     * Returns a new request ID and stores it in the preferences.
     *
     * @return the next available id (most of cases id++).
     */
    private int getNewIdRequest() {
        // The counter is persisted so ids keep increasing across restarts. loadPendingRequests
        // reads it back and resets it to 0 when the pending file cannot be used.
        ++idRequest;

        SharedPreferences.Editor editor = this.getEMMAController().getDataController().getSharedPreferences().edit();
        editor.putInt("eMMa_idRequest", idRequest);
        editor.apply();

        return idRequest;
    }

    private void addFailRequest(Context context, EMMACustomRequest customRequest) {

        if (customRequest.getDetails().idws != Constants.kErrorWebservice) { //Error reports are not retried

            // Only the failed list is checked for duplicates. The temporal list is not, so the
            // same request can be queued there more than once.
            if (!getFailedRequests().contains(customRequest)) //add the failed request to the temporal list
                getTemporalFailedRequests().add(customRequest);

            // Starts the retry timer if this is the first queued failure.
            checkTimerStatus(context);
            // The two sizes are joined as text, not added. Sizes 2 and 3 print "23".
            EMMALog.d("Request failed added id: " + customRequest.getDetails().idws + " with count " + getFailedRequests().size() + getTemporalFailedRequests().size());
        }
    }


    private void processCall(Context context, Map<String, String> parameters, int responseType, Map<String, Object> userInfo, int idWebservice) {

        // Opt-out is checked before an id is taken, so discarded calls do not advance the request
        // counter.
        boolean userTrackingDisabled = EMMAConfig.getInstance(context).isUserTrackingDisabled();
        //Users can opt out, so if this flag is true then no request should be made.
        if (userTrackingDisabled) {
            EMMALog.d("Discarded request because user opted out tracking");
            return;
        }

        //Build a request with the service parameters and the next request id
        EMMACustomRequest customRequest = new EMMACustomRequest(new EMMARequestDetails(parameters, responseType, idWebservice, this.getNewIdRequest()), userInfo, android.os.Process.THREAD_PRIORITY_BACKGROUND);

        //Check user is registered
        if (this.getEMMAController().getDataController().getUDID().equals(""))
            addFailRequest(context, customRequest);
            //Run remote request
        else
            new RequestTask(customRequest).execute();

    }

    /**
     * Create a request to {ws} server with the ServiceMap parameters
     *
     * @param parameters   Service Parameters Map to do request.
     * @param responseType It's the response type of the request if has or not response.
     * @param userInfo     Some extra info to be added to the request.
     * @param idWebservice the web service identifier
     */
    public void callURL(Context context, Map<String, String> parameters, int responseType, Map<String, Object> userInfo, int idWebservice) {

        try {
            // Every exception is logged and swallowed here, so callers never see a failure from
            // building or starting a request.
            processCall(context, parameters, responseType, userInfo, idWebservice);
        } catch (Exception e) {
            EMMALog.e("Error processing call: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns the not executed requests list. Is a synchronized list.
     *
     * @return returns the list of not executed requests.
     */
    private List<EMMACustomRequest> getFailedRequests() {

        if (failedRequests == null) {
            // Created lazily. removePendingRequests sets both lists to null, so the next access
            // starts with empty lists.
            failedRequests = Collections.synchronizedList(new ArrayList<EMMACustomRequest>());
        }

        return failedRequests;
    }

    /**
     * Equal as getFailedRequests but once this is added it will be added to the failed requests
     * @return temporal requests list
     */
    private List<EMMACustomRequest> getTemporalFailedRequests() {

        if (temporalFailedRequests == null) {
            temporalFailedRequests = Collections.synchronizedList(new ArrayList<EMMACustomRequest>());
        }

        return temporalFailedRequests;
    }


    public EMMAPendingRequest getPendingRequests(Context context) {
        // The first access loads from the file. Later calls return the cached object until
        // removePendingRequests clears it.
        if (EMMAWebServiceController.pendingRequests == null)
            EMMAWebServiceController.pendingRequests = loadPendingRequests(context);

        return EMMAWebServiceController.pendingRequests;
    }


    private synchronized EMMAPendingRequest loadPendingRequests(Context context) {
        EMMAPendingRequest pendingRequests;
        // The file holds Java object serialization written by savePending, not a property
        // list, despite its name. The streams are closed whether or not reading succeeds.
        try (FileInputStream fis = context.openFileInput("pending.plist");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            pendingRequests = (EMMAPendingRequest) is.readObject();

            //Get the last requestID
            EMMAWebServiceController.idRequest = this.getEMMAController().getDataController().getSharedPreferences().getInt("eMMa_idRequest", 0);

        } catch (Throwable e) {
            //Remove pending
            this.removePendingRequests(context);

            EMMAWebServiceController.idRequest = 0;
            pendingRequests = new EMMAPendingRequest();
        }

        // Si el objeto recuperado no es valido lo volvemos a crear
        if (pendingRequests == null || pendingRequests.requests() == null || pendingRequests.keys() == null) {
            EMMAWebServiceController.idRequest = 0;
            pendingRequests = new EMMAPendingRequest();
        }

        return pendingRequests;
    }

    protected void savePending(Context context) {
        try (FileOutputStream fos = context.openFileOutput("pending.plist", Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            // This may load the pending file first if it has not been read yet in this process.
            os.writeObject(this.getPendingRequests(context));

        } catch (FileNotFoundException e) {
            EMMALog.e(e);
        } catch (IOException e) {
            EMMALog.e(e);
        } catch (Exception e) {
            EMMALog.e(e);
        }
    }

    public void removePendingRequests(Context context) {
        EMMAWebServiceController.pendingRequests = null;
        context.deleteFile("pending.plist");
        failedRequests = null;
        temporalFailedRequests = null;
    }

    //endregion

    //region TIMER

    /**
     * Start a timer to add tasks into the Timer task stack.
     *
     * @param context Android App Context
     */
    public void initTimer(Context context) {
        // The first check runs after 300000 ms, then every 60000 ms.
        timer = new Timer();
        //Start timer in 5 minutes every 1 minute we will check for failed requests to repeat.
        timer.schedule(new EMMAWebServiceController.TimerClass(context), 300000L, Constants.kEMMATimerInterval);
    }

    protected synchronized void checkTimerStatus(Context context) {
        try {
            // If there isn't pending request and timer != null
            if ((EMMAWebServiceController.this.getFailedRequests().size() + getTemporalFailedRequests().size()) == 0 && (timer != null)) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            // If there are pending request and timer == null
            else if ((EMMAWebServiceController.this.getFailedRequests().size() + getTemporalFailedRequests().size()) > 0 && timer == null)
                initTimer(context);

        } catch (Exception e) {
            EMMALog.e(e);
        }
    }

    private class TimerClass extends TimerTask {
        private Context context;

        TimerClass(Context context) {
            this.context = context;
        }

        public void run() {
            if (context != null)
                try {
                    EMMAWebServiceController.this.restartFailed(context);
                } catch (Exception e) {
                    EMMALog.e("Error sending pending request: " + e.getMessage());
                }
        }
    }
    //endregion

    /**
     * Execute the request with OkHttp, a async Task for deal with Android UI Thread.
     * It checks if the request is or not success. Otherwise onRemoteCallFailed it adds the request
     * to the failed requests list.
     */
    private class RequestTask extends AsyncTask<Void, Void, String> {

        private EMMACustomRequest customRequest;

        RequestTask(EMMACustomRequest customRequest) {
            this.customRequest = customRequest;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Run the request with the thread priority chosen for it
            android.os.Process.setThreadPriority(customRequest.getPriorityThread());

            String response = "";
            // The "operation" value is appended directly to the base URL with no separator added.
            // It is left out of the form body below.
            String url = EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getAPIUrl();

            // Create and send a POST request turned synchronously with OkHttpClient
            OkHttpClient client = new OkHttpClient();

            // Change url for the operation and data
            if (customRequest.getDetails().parameters.containsKey("operation"))
                url = url + customRequest.getDetails().parameters.get("operation");

            FormBody.Builder formBuilder = new FormBody.Builder();

            String logString = "APICall: " + customRequest.getDetails().parameters.get("operation") + " - ";
            try {
                for (Map.Entry<String, String> entry : customRequest.getDetails().parameters.entrySet()) {
                    // The log line includes every parameter value.
                    logString += entry.getKey() + ": " + entry.getValue() + "; ";
                    try {
                        // Entries with null values are skipped rather than sent as empty fields.
                        if (!entry.getKey().equals("operation") && entry.getValue() != null) {
                            formBuilder.add(entry.getKey(), entry.getValue());
                        }
                    } catch (Exception ex) {
                        EMMALog.d("Error sending parameter:" + entry.getKey() + " value:" + entry.getValue() + " to method " + customRequest.getDetails().parameters.get("operation"));
                    } // fin de catch bloque try
                }

            } catch (Exception e) {
                EMMALog.d("Error preparing parametres to call method: " + customRequest.getDetails().parameters.get("operation"));
            } // fin de catch bloque try
            EMMALog.d(logString);

            try {
                RequestBody formBody = formBuilder.build();

                Request request = new Request.Builder().url(url).post(formBody).build();

                // This runs synchronously because it is already on the AsyncTask worker thread.
                // The body is read whatever the HTTP status, and the status is not checked here.
                Response responseObj = client.newCall(request).execute();

                response = responseObj.body().string();

            } catch (UnknownHostException e) {
                // Error de red, comprobar la conectividad y reintentar
                EMMALog.d("UnknownHostException " + e.getMessage());
                // The "TIME_OUT" prefix marks a transport failure. onPostExecute routes on that
                // prefix, so any body that itself starts with "TIME_OUT" is also treated as a
                // failure.
                response = "TIME_OUT UHE";
            } catch (SocketTimeoutException e) {
                EMMALog.d("SocketTimeoutException " + e.getMessage());
                response = "TIME_OUT STE";
            } catch (SocketException e) {
                EMMALog.d("SocketException " + e.getMessage());
                response = "TIME_OUT SE";
            } catch (SSLHandshakeException e) {
                // Permanently Failure: don't retry
                EMMALog.d("SSLHandshakeException " + e.getMessage());
                // onRemoteCallFailed drops this exact value instead of retrying it.
                response = "TIME_OUT SSL";
            } catch (IOException e) {
                EMMALog.d("IOException " + e.getMessage());
                response = "TIME_OUT IOE";
            } catch (Exception e) {
                EMMALog.e(e.getMessage());
                response = "TIME_OUT EX";
            }

            return response;

        }

        @Override
        protected void onPostExecute(final String response) {

            // This runs on the main thread. The response is stored on the request details, which
            // the retry path reuses.
            customRequest.getDetails().response = response;

            if (response.startsWith("TIME_OUT"))
                onRemoteCallFailed(customRequest);
            else
                onRemoteCallComplete(EMMAWebServiceController.this.getEMMAController().getApplicationContext(), customRequest);


        }
    }

    // region REQUEST RESPONSE

    /**
     * Treat the response of the request depending on its response type.
     * @param customRequest the request that has finished and a response has been returned.
     */
    private void onRemoteCallComplete(Context context, EMMACustomRequest customRequest) {
        // Whether the finished request is logged
        boolean logFinished = true;

        // Type 0 expects a JSON body and type 1 a bare status code. Any other type leaves
        // needToRepeat as it was.
        switch (customRequest.getDetails().responseType) {
            case Constants.EMMAJSONResponse:
            {
                // con el código de respuesta, realizamos las operaciones pertinentes
                EMMALog.d("JSON response:" + customRequest.getDetails().response + " forID:" + customRequest.getDetails().idws);

                JSONObject jObj = null;
                boolean nullResponse = false;
                boolean invalidJson = false;
                //check if response is a valid json
                try {
                    jObj = new JSONObject(customRequest.getDetails().response);
                } catch (JSONException e) {
                    // For services 1 and 4, a body of "666" is accepted as final. It is neither
                    // repeated nor logged as finished.
                    if ((customRequest.getDetails().idws == Constants.kNewUser || customRequest.getDetails().idws == Constants.kUpdateUser) && "666".equals(customRequest.getDetails().response)) {
                        customRequest.getDetails().needToRepeat = false;
                        nullResponse = true;
                        logFinished = false;
                    } else {
                        //Mark the response as invalid so the request is repeated
                        invalidJson = true;
                    }
                }

                //A valid response without an error from our server is treated, otherwise the request is repeated
                if (!invalidJson && jObj != null && !jObj.has("error_eMMa")) {
                    try {

                        if (treatDataResponse(jObj, customRequest.getDetails().idws, customRequest.getUserInfo()))
                            customRequest.getDetails().needToRepeat = false;
                        else
                            customRequest.getDetails().needToRepeat = true;

                    } catch (JSONException e) {
                        EMMALog.e(e);
                    }
                } else if (!nullResponse) {
                    customRequest.getDetails().needToRepeat = true;
                    // errorType 1 marks an invalid or server-flagged JSON response. Transport
                    // failures use 2, and status responses use the code itself.
                    customRequest.getDetails().errorType = Constants.EMMAErrorJSONInvalid;
                }
                break;
            }
            case Constants.EMMAStatusResponse: // Solo necesitamos saber el código de estado de la respuesta
            {
//                1xx – Informational
//                2xx – Success
//                3xx – Redirection
//                4xx – Client Error
//                5xx – Server Error
                EMMALog.d("Status response:" + customRequest.getDetails().response + " forID:" + customRequest.getDetails().idws);
                // have to check for parsing exceptions
                customRequest.getDetails().response = customRequest.getDetails().response.trim();
                int errorValue;
                try {
                    errorValue = Integer.parseInt(customRequest.getDetails().response); // response value
                } catch (Exception ex) {
                    EMMALog.d("value error " + customRequest.getDetails().response);
                    // A non-numeric body becomes 0, which checkStatus counts as a failure.
                    errorValue = 0;
                }

                // las respuestas con errores en las peticiones son de la forma "100"
                if (checkStatus(errorValue)) {
                    switch (customRequest.getDetails().idws) {
                        // A rejected service 6 call is final and only logged, never retried.
                        case Constants.kAddPurchase: {
                            EMMALog.d("WARNING: Currency Code not accepted. The Order has been tracked with EUR currency code instead.");
                            customRequest.getDetails().needToRepeat = false;
                            break;
                        }
                        // A rejected service 13 call clears the stored registration id instead of
                        // retrying.
                        case Constants.kDeleteToken: {
                            // Clear the registration ID
                            this.getEMMAController().getDataController().clearRegistrationId();
                            customRequest.getDetails().needToRepeat = false;
                            break;
                        }

                        default: {
                            customRequest.getDetails().needToRepeat = true;
                            customRequest.getDetails().errorType = errorValue;
                        }
                    }
                }

                break;
            }
            default:
                break;
        }

        if (customRequest.getDetails().needToRepeat) {           // Omitimos la respuesta
            addFailRequest(EMMAWebServiceController.this.getEMMAController().getApplicationContext(), customRequest);
            EMMALog.d("Request finished with ID:" + customRequest.getDetails().idws + " and FAIL flag");
        } else if (logFinished)
            EMMALog.d("Request finished with ID:" + customRequest.getDetails().idws);
    }

    /**
     * Check if the customRequest must be repeated, it can be because of a wrong api call or lack of connexion.
     * In the case we find the response equals TIME_OUT SSL so we don't need to repeat it because it will always failed.
     * For errors type 2 or SocketException we need to repeat it.
     * If timer is not initialized we need to init it and mark that we have a failed request.
     *
     * @param customRequest The customRequest
     */
    private void onRemoteCallFailed(EMMACustomRequest customRequest) {
        // Only the SSL marker is final. Every other transport failure is retried, and errorType 2
        // is set in both cases.
        if (customRequest.getDetails().response != null && customRequest.getDetails().response.equals("TIME_OUT SSL"))
            customRequest.getDetails().needToRepeat = false;
        else
            customRequest.getDetails().needToRepeat = true;

        customRequest.getDetails().errorType = Constants.EMMAErrorHTTP;

        //We need to check the failure and repeat the request.
        if (customRequest.getDetails().needToRepeat)    // Omitimos la respuesta del servidor y volvemos a realizar la operacion
            addFailRequest(EMMAWebServiceController.this.getEMMAController().getApplicationContext(), customRequest);

        EMMALog.d("Request failed with ID:" + customRequest.getDetails().idws);
    }

    /**
     * Treat the response of the customRequest depends to the id of the webservice.
     *
     * @param responseObject the Json Response encapsulated into JsonObject
     * @param idWebservice   the method number used to call the server
     * @param userInfo       some info given to store in calls but have to delete it from the request
     * @return true when the request does not need to be repeated
     * @throws JSONException if the response cannot be parsed
     */
    private boolean treatDataResponse(JSONObject responseObject, int idWebservice, Map<String, Object> userInfo) throws JSONException {
        // Only service 4 responses are parsed. Every other service counts as handled once valid
        // JSON without the error key arrives.
        if (idWebservice != Constants.kUpdateUser)
            return true;
        return getEMMAController().getUserController().parseUpdateUserResponse(responseObject);
    }
    // endregion

    private static boolean checkStatus(int value) {
        /*
        Returns true when there is no status or the status is outside 2xx
         */
        if (value == 0) //Didn't receive no reponse or response code
            return true;
        // Any value outside 200 to 299 counts as a failure, including 1xx and 3xx codes.
        return (value < 200 || value >= 300);
    }

    public Map<String, Object> getBaseRequestMap() {


        EMMADevice deviceInfo = this.getEMMAController().getDevice();

        // Set global params.
        Map<String, Object> loginData = new HashMap<>();

        //Add udid params (tracking_id)
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), deviceInfo.getUUID());
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID_TYPE), deviceInfo.getUdidType());
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE_ID), deviceInfo.getDeviceId());
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE), deviceInfo.getModel());
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMESTAMP), EMMAUtils.getTimeStamp());

        //Add userID
        String[] userInfo = this.getEMMAController().getDataController().getUserMailAndID();

        // "Undefined" means no customer id is stored, so the key is left out of the map.
        if (!userInfo[1].equals("Undefined")) {
            String customerID = userInfo[1];
            loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), customerID);
        }

        //AddSoftwareParams
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.APP_VERSION), deviceInfo.getSoftwareInfo().getAppVersion());
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKBUILD), deviceInfo.getSoftwareInfo().getSdkBuild());
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.LANGUAGE), deviceInfo.getSoftwareInfo().getLanguage());


        //Add OS Info
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.OS_VERSION), deviceInfo.getFirmwareInfo().getOsVersion());
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.OS_BUILD), deviceInfo.getFirmwareInfo().getOsBuild());
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMEZONE), EMMAUtils.getTimeZone());


        //Add device info keys to the Map if possible
        try {
            // Failures here are tolerated so the base map is still returned without the device
            // keys.
            this.getEMMAController().getDeviceController().addDeviceInfoKeys(loginData);
        } catch (Exception e) {
            EMMALog.w("Cannot obtain device location data");
        }


        //Add Carrier if possible
        TelephonyManager manager = (TelephonyManager) getEMMAController().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier name is sent as returned and may be an empty string when there is no network
        // operator.
        String carrier = manager.getNetworkOperatorName(); //get carrier
        loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CARRIER), carrier);

        //Add connection type
        ConnectivityManager connManager = (ConnectivityManager) this.getEMMAController().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi;
        wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Wi-Fi wins when both networks are connected. Any connected mobile network is labelled
        // "3g", and "undefined" is used when neither is connected.
        if (wifi != null && wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CONNECTION), "wifi");
        } else {
            NetworkInfo others = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (others != null && others.isAvailable() && others.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CONNECTION), "3g");
            } else {
                loginData.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CONNECTION), "undefined");
            }
        }

        //Return the base map including udid
        return loginData;
    }
}

/*
 * Batches tracking objects and sends them to the backend as one operation, then applies the
 * per-object results. Once the device has a UUID, objects wait in a static table keyed by id;
 * before that they wait in a static cache, which flushOperationsCache drains. A single static
 * scheduled executor calls sendOperations at the configured interval, and immediate objects
 * trigger a send when they arrive. A send snapshots the table, marks the queue SENDING and hands
 * the batch to the operation controller. Success removes confirmed objects and dispatches their
 * payloads; failure notifies listeners and keeps most objects for retry.
 */
package io.emma.android.net;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMALinkController;
import io.emma.android.controllers.EMMAOperationController;
import io.emma.android.interfaces.EMMAOperationStatusInterface;
import io.emma.android.interfaces.EMMARuleHandler;
import io.emma.android.model.EMMAResponse;
import io.emma.android.model.internal.EMMADevice;
import io.emma.android.model.internal.EMMAObservableTransmitObject;
import io.emma.android.model.internal.EMMAOperation;
import io.emma.android.model.internal.EMMAOperationStatusResponse;
import io.emma.android.model.internal.EMMAOperationsResponse;
import io.emma.android.model.internal.EMMARule;
import io.emma.android.model.internal.EMMARuleResponse;
import io.emma.android.model.internal.EMMATransmitObject;
import io.emma.android.utils.EMMALog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class EMMAOperationQueue {

    /**
     * These fields are static, so every queue instance shares the queued objects and the scheduled
     * task, and they outlive any single instance.
     */
    private static List<EMMATransmitObject> operationsCache;
    /**
     * Keyed by object id, so adding an object whose id is already queued replaces the earlier one.
     */
    private static Map<String, EMMATransmitObject> operationsTable;
    private static ScheduledExecutorService scheduledExecutor;
    /**
     * Handle of the periodic send. Null means nothing is scheduled, and the constructor relies on
     * that to avoid scheduling a second task.
     */
    private static ScheduledFuture currentOperationTask;

    private final EMMAOperationController operationController;

    private EMMADevice device;
    private EMMAController emmaController;

    /**
     * Starts as null, which canExecuteQueue treats like WAITING or ERROR; only SENDING blocks a
     * new send.
     */
    private QueueState currentState;
    private EMMARuleHandler ruleHandler;

    /**
     * SENDING blocks new sends until the controller reports back. WAITING and ERROR both allow the
     * next send, but only a switch to WAITING triggers an immediate resend.
     */
    public static enum QueueState {
        WAITING, SENDING, ERROR
    }

    public EMMAOperationQueue(EMMAController emmaController) {
        this.device = emmaController.getDevice();
        this.emmaController = emmaController;

        this.operationController = new EMMAOperationController(emmaController);

        // Only the first instance creates the shared structures; later instances reuse whatever is
        // already queued.
        if (operationsCache == null) operationsCache = new CopyOnWriteArrayList<>();
        if (operationsTable == null)
            operationsTable = Collections.synchronizedMap(new HashMap<String, EMMATransmitObject>());

        // After reset the executor is null, so a new one is created and any leftover task handle
        // is cancelled and cleared, letting the block below schedule afresh.
        if (scheduledExecutor == null) {
            scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            if (currentOperationTask != null) {
                currentOperationTask.cancel(false);
                currentOperationTask = null;
            }
        }

        if (currentOperationTask == null) {
            // With an initial delay of 0 the first send runs at once, then every getQueueTime()
            // seconds; a queue time of 10 gives runs at 0, 10, 20 seconds and so on. The runnable
            // belongs to the instance that scheduled it, so later instances share its periodic
            // sends. An exception escaping a run stops all later runs of a fixed-rate task.
            currentOperationTask = scheduledExecutor.scheduleAtFixedRate(processOperationQueue(), 0,
                    EMMAConfig.getInstance(emmaController.getApplicationContext()).getQueueTime(), TimeUnit.SECONDS);
        }
    }

    private synchronized Runnable processOperationQueue() {
        return new Runnable() {
            @Override
            public void run() {
                sendOperations();
            }
        };
    }

    /**
     * Gets all the objects from the table and sends them in a operation
     */
    private synchronized void sendOperations() {
        // The batch is a snapshot of the table, so objects added after this point wait for a later
        // send.
        EMMAOperation currentRequest = getOperation();

        // Nothing is sent while another send is in flight, before the device has a UUID, or when
        // the table is empty.
        if (!canExecuteQueue(currentRequest)) return;

        onStartedRequests(currentRequest);

        // The state is set before the request starts, so a timer tick or an immediate object
        // arriving during the request is refused.
        changeQueueState(QueueState.SENDING);

        // Immediate objects flagged removeOnError leave the table before the request, so they are
        // sent at most once whether or not it succeeds.
        removeImmediateOperations(currentRequest);

        operationController.execute(currentRequest, new EMMAOperationStatusInterface() {
            @Override
            public void onObjectsSent(EMMAOperation requestOperation,
                                      EMMAOperationsResponse response) {
                // Results are applied before the state returns to WAITING, so a resend triggered
                // there sees the table without the confirmed objects.
                processSuccessResponse(requestOperation, response);

                changeQueueState(QueueState.WAITING);
            }

            @Override
            public void onObjectsFailed(EMMAOperation requestOperation, Throwable throwable) {
                EMMALog.d("Failed to send operation");

                // Unlike WAITING, ERROR does not resend immediate objects, so failed objects wait
                // for the next timer tick or the next immediate object.
                changeQueueState(QueueState.ERROR);
                processErrorResponse(requestOperation, throwable);
            }
        });
    }

    /**
     * Set operation queue state and, when waiting, send any pending immediate operations
     *
     * @param state New queue state
     */
    private void changeQueueState(QueueState state) {
        this.currentState = state;

        boolean hasImmediateOperations = isImmediateObjects();

        // Covers immediate objects that arrived while the previous request was in flight and were
        // refused because the state was SENDING.
        if (state == QueueState.WAITING && hasImmediateOperations) {
            sendOperations();
        }
    }

    /**
     * Add an operation object to the queue
     *
     * @param object Transmit operation object
     */
    public synchronized void addObjectToQueue(EMMATransmitObject object) {
        // Objects from opted-out users are dropped outright rather than cached, so they are never
        // sent later.
        if (EMMAConfig.getInstance(emmaController.getApplicationContext()).isUserTrackingDisabled()) {
            EMMALog.d("Discarded object because user opted out tracking");
            return;
        }

        // Every object id is recorded under its type in the campaign controller's requested in-app
        // map before it is queued, so that a cancel of that type drops it.
        emmaController.getCampaignController().getRequestedInAppMessages().put(object.getType(), object.getId());

        // Without a UUID the object is parked in the cache and is not sent until
        // flushOperationsCache moves it into the table.
        if (device.haveUUID()) {
            operationsTable.put(object.getId(), object);
        } else {
            operationsCache.add(object);
        }

        // The send is still refused while another one is in flight or before the device has a
        // UUID; the object then goes out on a later run.
        if (object.isImmediateOperation()) sendOperations();
    }

    private synchronized void processErrorResponse(EMMAOperation operations, Throwable throwable) {
        // After an SSL handshake failure the whole batch is removed from the table instead of
        // being retried. After any other failure the objects stay queued for the next run.
        if (throwable != null && throwable instanceof SSLHandshakeException && operations != null) {
            for (EMMATransmitObject object : operations.operations) {
                setObjectTransmitted(object.getId());
            }
        }

        // Every observable object in the batch gets onFailed, including any removed just above.
        onFailedRequests(operations);
    }

    /**
     * Processes all response objects, set if they were transmitted successfully or if they have to notify
     * any response
     *
     * @param response All the results information of an operation call
     */
    private synchronized void processSuccessResponse(EMMAOperation requestOperations, EMMAOperationsResponse response) {
        // A null body leaves every object in the table to be retried.
        if (response == null || response.operations == null) return;

        // Each status is matched to the sent object by id. An unknown id yields null, which the
        // listener helpers skip because the instanceof test fails.
        for (EMMAOperationStatusResponse operation : response.operations) {
            EMMATransmitObject resquestById = requestOperations.getResquestById(operation.id);

            // A confirmed object is removed first, and then any payload it carries is dispatched.
            if (operation.isTransmittedOk()) {
                setObjectTransmitted(operation.id);

                if (operation.response != null) {
                    notifyResponse(resquestById, operation);
                } else {
                    // Confirmed without a response payload: the object is removed and its
                    // listener is told it succeeded, with no data.
                    onSuccessRequest(resquestById, false);
                }
            } else if (operation.isServerError()) {
                // A server error is final: the listener is told of the failure and the object is
                // removed rather than retried. A status that is neither OK nor a server error
                // leaves its object queued for the next send.
                onFailedRequest(resquestById);

                setObjectTransmitted(operation.id);
            }
        }
    }

    /**
     * Get the EMMAOperation object that has to be sent with all the objects
     *
     * @return Operation containing all queued objects
     */
    private EMMAOperation getOperation() {
        EMMAOperation operation = new EMMAOperation();
        operation.setOperations(getAllObjects());
        return operation;
    }

    /**
     * Get all objects from the table
     *
     * @return Array of EMMATransmitting objects
     */
    private EMMATransmitObject[] getObjectsToSend() {
        EMMATransmitObject[] objectsToSend = new EMMATransmitObject[operationsTable.values().size()];
        return operationsTable.values().toArray(objectsToSend);
    }

    private List<EMMATransmitObject> getAllObjects() {
        // Fixed-size list over the snapshot array, so later table changes do not affect it.
        return Arrays.asList(getObjectsToSend());
    }

    private boolean isImmediateObjects() {
        for (EMMATransmitObject object : getAllObjects()) {
            if (object.isImmediateOperation()) return true;
        }

        return false;
    }

    /**
     * Remove the object from the table
     *
     * @param objectTransmitId Id of the transmit object
     */
    private void setObjectTransmitted(String objectTransmitId) {
        // Unknown ids are ignored, so an object removed earlier by removeImmediateOperations can
        // be confirmed again without effect.
        if (operationsTable.containsKey(objectTransmitId)) {
            operationsTable.remove(objectTransmitId);
            EMMALog.d("Transmitted object with id: " + objectTransmitId);
        }
    }

    /**
     * Check whether the queue can send the given operation
     *
     * @param request Operation to be sent
     * @return boolean value to permit operation execution
     */
    private boolean canExecuteQueue(EMMAOperation request) {
        if (currentState == QueueState.SENDING) return false;

        if (!device.haveUUID()) return false;

        if (request.operations.isEmpty()) {
            EMMALog.d("Empty operations");
            return false;
        }

        return true;
    }

    /**
     * Handle the parsing and decoding of the object received from the server
     *
     * @param requestTransmitted Object used to make the request
     * @param statusResponse     Object received from the server
     */
    private void notifyResponse(EMMATransmitObject requestTransmitted, EMMAOperationStatusResponse statusResponse) {
        EMMAResponse response = statusResponse.response;
        String id = statusResponse.id;

        // Only the first matching branch handles a payload, so rule beats in-app, in-app beats
        // config, and so on down the chain. Only the rule, in-app and final branches call the
        // listener's onSuccess; config, attribution and data payloads do not.
        if (isRuleResponse(response)) {
            notifyRuleResponse(requestTransmitted, response.rule);
        } else if (isInAppResponse(response)) {
            notifyInAppResponse(id, requestTransmitted, response);
        } else if (response.config != null) {
            parseConfig(response);
        } else if (isInstallAttributionResponse(statusResponse)) {
            notifyInstallAttributionResponse();
        } else if (response.data != null) {
            notifyDataResponse(response.data, statusResponse.type, statusResponse.action);
        } else {
            onSuccessRequest(requestTransmitted, false);
        }
    }

    private boolean isInAppResponse(EMMAResponse response) {
        // True if any of three payloads is present: a typed in-app message, a native ad with a
        // campaign id, or a non-empty list of native ads.
        return (response.inAppResponse != null && response.inAppResponse.type != null ||
                response.nativeAdResponse != null && response.nativeAdResponse.getCampaignId() != null ||
                response.nativeAdsResponse != null && !response.nativeAdsResponse.isEmpty());
    }

    private boolean isRuleResponse(EMMAResponse response) {
        return response.rule != null && response.rule.type != null;
    }

    private void notifyRuleResponse(EMMATransmitObject requestTransmitted, EMMARuleResponse ruleResponse) {
        // The listener is told of data before the rule is built, so a missing handler or a rule
        // that createFromResponse turns into null still counts as success.
        onSuccessRequest(requestTransmitted, true);

        if (ruleHandler != null) {
            EMMARule rule = EMMARule.createFromResponse(ruleResponse);
            if (rule != null) {
                ruleHandler.onRuleReceived(rule);
            }
        }
    }

    private void notifyInAppResponse(String requestId,
                                     EMMATransmitObject requestTransmitted, EMMAResponse response) {
        onSuccessRequest(requestTransmitted, true);

        emmaController.getCampaignController().treatInAppResponse(response, requestId);
    }

    private void notifyDataResponse(JsonElement data, String requestType, String requestAction) {
        // Only two type and action pairs are handled: user with attribution_info passes the
        // attributionInfo object to the user controller, and stu with resolve opens the returned
        // url as a deeplink. Other pairs and non-object data are ignored. equals is called on
        // requestType and requestAction, so neither may be null.
        if (requestType.equals("user") && requestAction.equals("attribution_info")) {
            if (data.isJsonObject()) {
                JsonObject element = data.getAsJsonObject().getAsJsonObject("attributionInfo");
                if (element != null) {
                    emmaController.getUserController().parseInstallAttributionInfo(element);
                }
            }
        } else if (requestType.equals("stu") && requestAction.equals("resolve")) {
            if (data.isJsonObject()) {
                JsonElement url = data.getAsJsonObject().get("url");
                if (url != null) {
                    // getAsString expects the url value to be a JSON primitive.
                    String deeplink = url.getAsString();
                    EMMALinkController linkController = new EMMALinkController(emmaController.getApplicationContext());
                    linkController.processDeeplink(Uri.parse(deeplink));
                }
            }
        }
    }

    private void parseConfig(EMMAResponse response) {
        emmaController.getEventController().parseScreenEvents(response.config.events);
    }

    private boolean isInstallAttributionResponse(EMMAOperationStatusResponse statusResponse) {
        // equals is called on the type and the action, so every status reaching this branch must
        // carry both.
        return statusResponse.type.equals("attribution")
                && statusResponse.action.equals("add");
    }

    private void notifyInstallAttributionResponse() {
        emmaController.getReferrerController().applyInstallAttributionAsSent();
    }

    /**
     * @param handler Interface notified when rules are received
     */
    public void setRuleHandler(EMMARuleHandler handler) {
        this.ruleHandler = handler;
    }

    /**
     * Move the objects added before the device had a UUID into the queue
     */
    public void flushOperationsCache() {
        // Each cached object takes the current device and then goes through the normal add path,
        // which applies the opt-out check again and may trigger an immediate send.
        for (EMMATransmitObject object : operationsCache) {
            object.setDevice(device);
            addObjectToQueue(object);
        }

        operationsCache.clear();
    }

    private synchronized void removeImmediateOperations(EMMAOperation operation) {
        for (EMMATransmitObject object : operation.operations) {
            // Only objects that are both immediate and flagged removeOnError are dropped; other
            // immediate objects stay and are retried after a failure.
            if (object.isImmediateOperation() && object.removeOnError()) {
                setObjectTransmitted(object.getId());
            }
        }
    }

    public void flush() {
        // Runs on the caller's thread and passes the same checks as a timed send.
        sendOperations();
    }

    public void reset() {
        // A last send is attempted first. shutdown cancels future periodic runs, and clearing both
        // statics lets the next queue built create a new executor and schedule again.
        flush();

        if (scheduledExecutor != null) {
            scheduledExecutor.shutdown();
            scheduledExecutor = null;
        }

        currentOperationTask = null;
    }

    private void onStartedRequests(EMMAOperation operations) {
        if (operations == null) return;

        try {
            for (EMMATransmitObject request : operations.operations) {
                if (request instanceof EMMAObservableTransmitObject) {
                    EMMAObservableTransmitObject observableTransmitObject = (EMMAObservableTransmitObject) request;

                    if (observableTransmitObject.getRequestListener() != null) {
                        String customId = observableTransmitObject.getCustomId();

                        // The listener gets the custom id when one is set, otherwise the object
                        // id.
                        if (customId == null) customId = observableTransmitObject.getId();

                        observableTransmitObject.getRequestListener().onStarted(customId);
                    }
                }
            }
        } catch (Exception exception) {
            // An exception from a listener is logged and ends notification for the rest of the
            // batch, but it never reaches the send logic.
            EMMALog.e(exception);
        }
    }

    private void onSuccessRequest(EMMATransmitObject transmitObject, boolean haveData) {
        try {
            if (transmitObject instanceof EMMAObservableTransmitObject) {
                EMMAObservableTransmitObject observableTransmitObject = (EMMAObservableTransmitObject) transmitObject;

                if (observableTransmitObject.getRequestListener() != null) {
                    String customId = observableTransmitObject.getCustomId();

                    if (customId == null) customId = observableTransmitObject.getId();

                    // haveData is true only when a rule or in-app payload came with the
                    // confirmation.
                    observableTransmitObject.getRequestListener().onSuccess(customId, haveData);
                }
            }
        } catch (Exception exception) {
            EMMALog.e(exception);
        }
    }

    private void onFailedRequest(EMMATransmitObject transmitObject) {
        try {
            if (transmitObject instanceof EMMAObservableTransmitObject) {
                EMMAObservableTransmitObject observableTransmitObject = (EMMAObservableTransmitObject) transmitObject;

                if (observableTransmitObject.getRequestListener() != null) {
                    String customId = observableTransmitObject.getCustomId();

                    if (customId == null) customId = observableTransmitObject.getId();

                    observableTransmitObject.getRequestListener().onFailed(customId);
                }
            }
        } catch (Exception exception) {
            EMMALog.e(exception);
        }
    }

    private void onFailedRequests(EMMAOperation operations) {
        if (operations == null) return;

        try {
            for (EMMATransmitObject request : operations.operations) {
                if (request instanceof EMMAObservableTransmitObject) {
                    EMMAObservableTransmitObject observableTransmitObject = (EMMAObservableTransmitObject) request;

                    if (observableTransmitObject.getRequestListener() != null) {
                        String customId = observableTransmitObject.getCustomId();

                        if (customId == null) customId = observableTransmitObject.getId();

                        observableTransmitObject.getRequestListener().onFailed(customId);
                    }
                }
            }
        } catch (Exception exception) {
            // As in onStartedRequests, one throwing listener stops the remaining objects from
            // being notified.
            EMMALog.e(exception);
        }
    }
}

package io.emma.android.controllers;

import io.emma.android.model.EMMAEventRequest;
import io.emma.android.model.internal.EMMADashboardEvent;
import io.emma.android.model.internal.EMMAInternalEventRequest;
import io.emma.android.model.internal.EMMAStartSessionEvent;
import io.emma.android.utils.EMMALog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller to handle all the logic to recover the information and create the events
 */
public class EMMAEventController extends EMMABaseController {

	/**
	 * Null until parseScreenEvents runs, and while null, isScreenEvent accepts every token.
	 */
	private List<EMMADashboardEvent> screenEvents;
	private AtomicBoolean isSessionStarted = new AtomicBoolean(false);

	public EMMAEventController(EMMAController emmaController) {
		super(emmaController);
	}

	/**
	 * Generates an event from the given request and adds it to the queue
	 *
	 * @param eventRequest event request object to send to the server
	 */
	public void trackEvent(EMMAEventRequest eventRequest) {
		// A null token is logged and dropped, and nothing is queued.
		if (eventRequest.getToken() == null) {
			EMMALog.e("Token cannot be null");
			return;
		}

		EMMAInternalEventRequest internalEventRequest =
				new EMMAInternalEventRequest(getEMMAController().getUserController().getUserId(), getEMMAController().getDevice(), eventRequest);

		if (isScreenEvent(eventRequest.getToken())) {
			internalEventRequest.setRule(true);
		}

		getEMMAController().getAttributionController().addAttributionCampaignIfNeeded(internalEventRequest);

		getEMMAController().getOperationQueue().addObjectToQueue(internalEventRequest);
	}

	/**
	 * Internal only, track an event with a token and optional attributes
	 */
	public void trackEvent(final String token, final Map<String, Object> attributes, boolean isRuleEvent) {
		EMMAInternalEventRequest internalEventRequest = new EMMAInternalEventRequest(getEMMAController().getUserController().getUserId(), getEMMAController().getDevice(), token, isRuleEvent);

		if (attributes != null) {
			internalEventRequest.setAttributes(attributes);
		}

		// A rule event is flagged even when its token is not a screen event.
		if (isScreenEvent(token) || isRuleEvent) {
			internalEventRequest.setRule(true);
		}

		getEMMAController().getAttributionController().addAttributionCampaignIfNeeded(internalEventRequest);

		getEMMAController().getOperationQueue().addObjectToQueue(internalEventRequest);
	}

	/**
	 * Parse active screen events to save them in screenEvents list
	 *
	 * @param events all events, not only active
	 */
	public void parseScreenEvents(List<EMMADashboardEvent> events) {

		if (screenEvents == null) {
			screenEvents = new ArrayList<>();
		}

		// Reused and cleared, so each call replaces the previous set. An empty input leaves it
		// empty, after which no token matches.
		screenEvents.clear();
		for(EMMADashboardEvent event : events) {
			if (event.isActive() && event.isScreenEvent()) {
				screenEvents.add(event);
			}
		}
	}

	/**
	 * Check if a token is a registered and active screen event
	 *
	 * @param token string token to be checked
	 * @return is a screen event or not
	 */
	private boolean isScreenEvent(String token) {
		if (screenEvents == null) {
			return true;
		} else {
			// Matches through EMMADashboardEvent.equals against an event built from the token
			// alone.
			return screenEvents.contains(new EMMADashboardEvent(token));
		}
	}

	/**
	 * Create the start session event and add it to the queue
	 */
	public void sendStartSessionEventIfNeeded() {
		// The flag is never reset here, so the start-session event is queued once per controller.
		if(isSessionStarted.compareAndSet(false, true)) {
			EMMAStartSessionEvent startSessionEvent = new EMMAStartSessionEvent(getEMMAController().getUserController().getUserId(), getEMMAController().getDevice());
			getEMMAController().getAttributionController().addAttributionCampaignIfNeeded(startSessionEvent);
			getEMMAController().getOperationQueue().addObjectToQueue(startSessionEvent);
		}
	}
}

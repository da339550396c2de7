package io.emma.android.controllers;

/**
 * Base of the controllers: keeps the hub through which each one reaches the others. Controllers
 * built from a bare context pass no hub.
 */
public class EMMABaseController {

    private EMMAController emmaController;

    protected EMMABaseController() {
    }

    public EMMABaseController(EMMAController emmaController) {
        this.emmaController = emmaController;
    }

    public EMMAController getEMMAController() {
        return emmaController;
    }
}

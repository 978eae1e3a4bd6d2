package com.alnomex.desktop.connection.control;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.app.StandaloneSetupStatus;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Selects a store's operating model through the fixed Cloud administrative API and confirms the
 * result for that exact store.
 */
public final class AppAdminStoreModeClient {
    private final FixedCloudAdminAuthenticator cloud;

    public static final class Guidance extends IOException implements LocalizedProblem {
        private static final UiText TEXT = UiText.key(
                "connection.control.appAdminStoreModeClient.weCouldnTConfirmTheStoreSModeTheWorkstation");

        public Guidance() {
            super(TEXT.render(Locale.ENGLISH));
        }

        @Override
        public UiText uiText() {
            return TEXT;
        }
    }

    public AppAdminStoreModeClient() {
        this(new FixedCloudAdminAuthenticator());
    }

    AppAdminStoreModeClient(FixedCloudAdminAuthenticator cloud) {
        this.cloud = Objects.requireNonNull(cloud);
    }

    public void select(NetworkAdminSession admin, long storeId, OperatingModel model)
            throws IOException {
        Objects.requireNonNull(admin);
        Objects.requireNonNull(model);
        if (storeId <= 0) {
            throw new IllegalArgumentException("A confirmed store is required.");
        }
        char[] token = admin.tokenForHostValidation();
        byte[] body = null;
        String path = "/marketplace/v1/app-admin/stores/" + storeId;
        try {
            body = Json.MAPPER.writeValueAsBytes(Json.MAPPER.createObjectNode()
                    .put("operating_model", model.name()));
            try {
                confirm(cloud.call("POST", path + "/operating-model",
                        new String(token), body), storeId, model);
            } catch (IOException uncertain) {
                if (uncertain instanceof AdminAccessException denied
                        && (denied.status() == 401 || denied.status() == 403)) throw denied;
                // While the session is still active, read the store back to confirm the change.
                if (!admin.active()) throw uncertain;
                confirm(cloud.call("GET", path, new String(token), null), storeId, model);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw unconfirmed();
        } catch (AdminAccessException denied) {
            if (denied.status() == 401 || denied.status() == 403) {
                throw denied;
            }
            throw unconfirmed();
        } catch (IOException invalid) {
            throw unconfirmed();
        } finally {
            Arrays.fill(token, '\u0000');
            if (body != null) Arrays.fill(body, (byte) 0);
        }
    }

    private static void confirm(
            JsonNode response,
            long id,
            OperatingModel model) throws IOException {
        JsonNode store = response.path("data");
        if (store.has("store")) store = store.path("store");
        try {
            // Require the Cloud wire name rather than client-side enum case canonicalization.
            if (!"success".equals(response.path("status").asText())
                    || !response.path("code").isIntegralNumber()
                    || response.path("code").asLong() != 200
                    || !store.path("id").isIntegralNumber()
                    || !store.path("id").canConvertToLong()
                    || store.path("id").asLong() != id
                    || !model.name().equals(store.path("operating_model").asText())) {
                throw unconfirmed();
            }
            StandaloneSetupStatus setup = StandaloneSetupStatus.valueOf(
                    store.path("standalone_setup_status").asText());
            // A missing or unknown setup status fails valueOf and is not taken as proof that
            // setup finished.
            if (model == OperatingModel.STANDALONE && setup == StandaloneSetupStatus.NOT_REQUIRED) {
                throw unconfirmed();
            }
        } catch (IllegalArgumentException invalid) {
            throw unconfirmed();
        }
    }

    private static Guidance unconfirmed() {
        return new Guidance();
    }
}

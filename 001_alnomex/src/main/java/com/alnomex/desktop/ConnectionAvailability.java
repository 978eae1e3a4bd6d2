/*
 * Probes the cloud's public identity endpoint and turns sign-in failures into localized warning
 * texts; the String variants render them in English. An empty literal means no warning: either the
 * probe got a status below 500 or the thread was interrupted. Sign-in failures are classified by
 * walking the exception's cause chain for network-level exceptions and picking a message that
 * matches the workstation's deployment.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.connection.config.ConnectionDeployment;
import com.alnomex.desktop.connection.config.ConnectionTarget;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.UiText;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

final class ConnectionAvailability {

    private ConnectionAvailability() {
    }

    static String cloudWarning() {
        return cloudWarningText().render(Locale.ENGLISH);
    }

    static String cloudWarning(HttpClient client, URI apiBase) {
        return cloudWarningText(client, apiBase, Duration.ofSeconds(5)).render(Locale.ENGLISH);
    }

    static String cloudWarning(HttpClient client, URI apiBase, Duration budget) {
        return cloudWarningText(client, apiBase, budget).render(Locale.ENGLISH);
    }

    /**
     * Defaults: a 3-second connect timeout, no redirects, the cloud origin and a 5-second overall
     * budget.
     */
    static UiText cloudWarningText() {
        return cloudWarningText(
                HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3))
                        .followRedirects(HttpClient.Redirect.NEVER).build(),
                ConnectionTarget.CLOUD_ORIGIN, Duration.ofSeconds(5));
    }

    static UiText cloudWarningText(HttpClient client, URI apiBase, Duration budget) {
        CompletableFuture<HttpResponse<Void>> future = null;
        try {
            HttpRequest request = HttpRequest.newBuilder(apiBase.resolve("/marketplace/v1/public/identity"))
                    .header("Accept-Language", AppLocale.language())
                    .timeout(Duration.ofSeconds(4))
                    .header("Accept", "application/json")
                    .header("clientId", "alnomex")
                    .GET()
                    .build();
            // The body is discarded; only the status code is used.
            future = client.sendAsync(request, HttpResponse.BodyHandlers.discarding());
            // The budget bounds the whole wait. With the default 5 seconds, the 4-second request
            // timeout usually fires first and arrives as an ExecutionException.
            int status = future.get(budget.toMillis(), TimeUnit.MILLISECONDS)
                    .statusCode();
            // Only 5xx means unavailable. Any other status, such as 404 or 401, still proves the
            // server answered, so no warning is shown.
            return status >= 500 ? UiText.key("desktop.connectionAvailability.alnomexCloudIsTemporarilyUnavailableTrySigningInAgainShortly") : UiText.literal("");
        } catch (InterruptedException unavailable) {
            // Restores the interrupt flag and reports no warning, because reachability was not
            // determined.
            Thread.currentThread().interrupt();
            return UiText.literal("");
        } catch (ExecutionException | TimeoutException unavailable) {
            // ExecutionException wraps send failures such as a refused connection, a failed
            // lookup, a TLS error or the request timeout; TimeoutException means the budget ran
            // out.
            return UiText.key("desktop.connectionAvailability.weCouldnTReachAlnomexCloudCheckYourInternetConnection.6366c08c");
        } finally {
            // After a timeout or interrupt the request may still be in flight; cancelling stops it
            // from outliving this call.
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
        }
    }

    static String signInFailure(Exception exception, WorkstationConnectionPolicy policy, String fallback) {
        return signInText(exception, policy, fallback).render(Locale.ENGLISH);
    }

    static UiText signInText(Exception exception, WorkstationConnectionPolicy policy, String fallback) {
        // Operation errors already carry their own meaning, so the caller's fallback is used
        // without network classification.
        if (exception instanceof OperationException) {
            return UiText.literal(fallback);
        }
        Throwable cause = exception;
        // The walk is capped at 8 levels, which also ends it on a cyclic cause chain. For example,
        // a ConnectException two wrappers deep matches at depth 2, while one nested nine deep
        // falls through to the fallback.
        for (int depth = 0; cause != null && depth < 8; depth++, cause = cause.getCause()) {
            if (cause instanceof ConnectException || cause instanceof UnknownHostException
                    || cause instanceof SocketException || cause instanceof SSLException
                    || cause instanceof HttpTimeoutException) {
                // Cloud policy takes precedence; otherwise a LAN deployment gets the store-server
                // message and any other deployment gets the this-computer message.
                return UiText.key(policy.cloud()
                        ? "desktop.connectionAvailability.weCouldnTReachAlnomexCloudCheckYourInternetConnection"
                        : policy.deployment() == ConnectionDeployment.LAN
                                ? "desktop.connectionAvailability.weCouldnTReachYourStoreServerCheckTheStore"
                                : "desktop.connectionAvailability.weCouldnTReachThisComputerSStoreServerRestart");
            }
        }
        return UiText.literal(fallback);
    }
}

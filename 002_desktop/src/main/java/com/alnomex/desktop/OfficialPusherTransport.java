/*
 * Connects to the Pusher service and subscribes to each channel listed in the bootstrap. Every
 * bound event goes to Events, and connection and subscription progress goes to a Status consumer.
 * Channel authorization rejects names outside the bootstrap list before calling the Authorizer.
 * subscribeChannels chooses a presence or private subscription for each channel, and both
 * listeners feed one shared Subscriptions tracker, which reports SUBSCRIBED once every expected
 * channel has succeeded. All subscriptions are registered before connect() is called, and close()
 * disconnects the client.
 */
package com.alnomex.desktop;

import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.User;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

final class OfficialPusherTransport implements PusherTransport {
    private final Pusher pusher;

    /**
     * Called by subscribeChannels once per channel; the flag is true when the name starts with
     * "presence-".
     */
    @FunctionalInterface
    interface Subscriber {
        void subscribe(String channel, boolean presence);
    }

    /**
     * Counts distinct successful subscriptions against the bootstrap channel set and reports
     * SUBSCRIBED at most once; its method is synchronized because both listeners call it.
     */
    static final class Subscriptions {
        private final Set<String> expected;
        private final Set<String> subscribed = new HashSet<>();
        private final Consumer<Status> status;
        private boolean complete;

        Subscriptions(PusherBootstrap bootstrap, Consumer<Status> status) {
            // Set.copyOf drops duplicate names, so a list naming the same channel twice needs only
            // one success, and the expected set is fixed here.
            this.expected = Set.copyOf(bootstrap.channels());
            this.status = status;
        }

        synchronized void succeeded(String channel) {
            // A success counts only for an expected channel not yet counted: with expected {a, b},
            // a success for a, a repeat for a (size stays 1), then b (size 2) fires SUBSCRIBED.
            // Once complete, later successes, such as resubscriptions after reconnecting, report
            // nothing. If the bootstrap lists no channels, SUBSCRIBED is never sent.
            if (!complete && expected.contains(channel) && subscribed.add(channel)
                    && subscribed.size() == expected.size()) {
                complete = true;
                status.accept(Status.SUBSCRIBED);
            }
        }
    }

    OfficialPusherTransport(PusherBootstrap bootstrap, Authorizer authorizer,
            Events events, Consumer<Status> status) {
        // TLS is always on, and reconnection stops after 12 attempts, with gaps capped at 30
        // seconds.
        PusherOptions options = new PusherOptions()
                .setCluster(bootstrap.cluster())
                .setUseTLS(true)
                .setMaxReconnectionAttempts(12)
                .setMaxReconnectGapInSeconds(30)
                .setChannelAuthorizer((channel, socket) -> {
                    // Only channels named by the bootstrap reach the Authorizer; any other name
                    // fails at once.
                    if (!bootstrap.channels().contains(channel)) {
                        throw new AuthorizationFailureException("Unexpected Pusher room.");
                    }
                    try {
                        return authorizer.authorize(socket, channel);
                    } catch (Exception exception) {
                        // Any Authorizer failure is rethrown as the exception type this authorizer
                        // hook throws, with the original kept as its cause.
                        throw new AuthorizationFailureException(
                                "AlnoMex could not authorize live updates.", exception);
                    }
                });
        this.pusher = new Pusher(bootstrap.appKey(), options);
        // One tracker for both listeners, so presence and private successes count toward the same
        // total.
        var subscriptions = new Subscriptions(bootstrap, status);
        PresenceChannelEventListener presence = new PresenceChannelEventListener() {
            @Override public void onSubscriptionSucceeded(String channel) {
                subscriptions.succeeded(channel);
            }

            @Override public void onAuthenticationFailure(String message, Exception exception) {
                status.accept(Status.AUTHENTICATION_FAILED);
            }

            // Member-list callbacks are ignored; only events, subscription results and
            // authentication failures are used.
            @Override public void onUsersInformationReceived(String channel, Set<User> users) { }
            @Override public void userSubscribed(String channel, User user) { }
            @Override public void userUnsubscribed(String channel, User user) { }

            @Override public void onEvent(PusherEvent event) {
                events.received(event.getEventName(), event.getData());
            }
        };
        PrivateChannelEventListener privateChannel = new PrivateChannelEventListener() {
            @Override public void onSubscriptionSucceeded(String channel) {
                subscriptions.succeeded(channel);
            }

            @Override public void onAuthenticationFailure(String message, Exception exception) {
                status.accept(Status.AUTHENTICATION_FAILED);
            }

            @Override public void onEvent(PusherEvent event) {
                events.received(event.getEventName(), event.getData());
            }
        };
        subscribeChannels(bootstrap, (channel, presenceChannel) -> {
            if (presenceChannel) {
                // Each subscription binds every name in PusherEventRouter.EVENTS to the listener;
                // events with other names are not passed to onEvent.
                pusher.subscribePresence(channel, presence,
                        PusherEventRouter.EVENTS.toArray(String[]::new));
            } else {
                pusher.subscribePrivate(channel, privateChannel,
                        PusherEventRouter.EVENTS.toArray(String[]::new));
            }
        });
        // Registered after all subscriptions; every state change is reported, because the listener
        // is bound to ConnectionState.ALL.
        pusher.connect(new ConnectionEventListener() {
            @Override public void onConnectionStateChange(ConnectionStateChange change) {
                // Any state not listed in the switch is reported as ERROR.
                status.accept(switch (change.getCurrentState()) {
                    case CONNECTING, RECONNECTING -> Status.CONNECTING;
                    case CONNECTED -> Status.CONNECTED;
                    case DISCONNECTED, DISCONNECTING -> Status.DISCONNECTED;
                    default -> Status.ERROR;
                });
            }

            @Override public void onError(String message, String code, Exception exception) {
                status.accept(Status.ERROR);
            }
        }, ConnectionState.ALL);
    }

    /**
     * Walks the channels in bootstrap order; for example "presence-x" is subscribed as presence
     * and "private-x" as private.
     */
    static void subscribeChannels(PusherBootstrap bootstrap, Subscriber subscriber) {
        for (String channel : bootstrap.channels()) {
            subscriber.subscribe(channel, channel.startsWith("presence-"));
        }
    }

    @Override public void close() {
        pusher.disconnect();
    }
}

package com.alnomex.desktop.connection.config;

import com.alnomex.desktop.app.OperatingModel;
import com.alnomex.desktop.connection.control.AppAdminStoreModeClient;
import com.alnomex.desktop.connection.control.NetworkAdminSession;
import com.alnomex.desktop.connection.probe.ServerConnectionTester;
import com.alnomex.desktop.connection.probe.ServerObservation;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Tests a connection and then changes mode and destination together when needed. */
public final class ConnectionAdministration {
    private final ConnectionProfileRepository repository;
    private final ServerConnectionTester tester;
    private final Clock clock;
    private final StoreModeWriter storeModes;

    /** Records a store's operating model. */
    @FunctionalInterface
    public interface StoreModeWriter {
        /** Selects the operating model for the given store. */
        void select(NetworkAdminSession admin, long shopId, OperatingModel model)
            throws IOException;
    }

    /** Store and operating model to record before a connection change. */
    public record StoreModeSelection(long storeId, OperatingModel model) {
    }

    /**
     * Returns the store and mode to record for a target.
     *
     * <p>A local target names its own store; other targets reuse the saved profile's store. Cloud
     * targets select the cloud model, all others standalone. Without a store, nothing is
     * returned.</p>
     */
    public static Optional<StoreModeSelection> storeModeSelection(
        Optional<ConnectionProfile> saved, ConnectionTarget target) {
        // Only a local target names its own store. Cloud and other targets fall back to the saved
        // profile's store, and get nothing when there is no saved profile.
        final Long shopId = target.kind() == ConnectionTarget.ServerKind.LOCAL
            ? target.storeId()
            : saved
                .map(profile -> profile.target().storeId())
                .orElse(null);
        return shopId == null
            ? Optional.empty()
            : Optional.of(new StoreModeSelection(
                shopId,
                target.kind() == ConnectionTarget.ServerKind.CLOUD
                    ? OperatingModel.CLOUD : OperatingModel.STANDALONE));
    }

    /** Localized explanation of why a connection change was refused. */
    public static final class Guidance extends IOException implements LocalizedProblem {
        private final UiText text;

        private Guidance(String key) {
            this(UiText.key("connection.config.connectionAdministration." + key));
        }

        private Guidance(UiText text) {
            // The English text becomes the exception message for logs; the UI reads uiText for the
            // user's locale.
            super(text.render(Locale.ENGLISH));
            this.text = text;
        }

        @Override public UiText uiText() {
            return text;
        }
    }

    /** A tested target waiting to be applied. */
    public static final class Candidate {
        private final ConnectionTarget target;
        private final long revision;
        private final Instant testedAt;
        /**
         * Fixed for the candidate's lifetime, so applying the same candidate again sends the same
         * operation id to the repository.
         */
        private final UUID operationId = UUID.randomUUID();
        private final UUID initialTerminalId;
        private final ServerObservation observation;

        private Candidate(
            ConnectionTarget target,
            long revision,
            Instant testedAt,
            ServerObservation observation,
            UUID initialTerminalId
        ) {
            this.target = target;
            this.revision = revision;
            this.testedAt = testedAt;
            this.observation = observation;
            // The terminal id is checked when testing, so a bad id fails before anything is
            // applied.
            ConnectionProfile.requireId(initialTerminalId);
            this.initialTerminalId = initialTerminalId;
        }

        /** Selected target. */
        public ConnectionTarget target() {
            return target;
        }

        /** Profile revision the candidate was tested against. */
        public long revision() {
            return revision;
        }

        /** Terminal identity used when this candidate initializes the profile. */
        public UUID initialTerminalId() {
            return initialTerminalId;
        }

        /** Time this candidate was verified. */
        public Instant testedAt() {
            return testedAt;
        }

        /** Present only for local targets, which are probed. */
        public Optional<ServerObservation> observation() {
            return Optional.ofNullable(observation);
        }
    }

    public ConnectionAdministration(ConnectionProfileRepository repository, Clock clock) {
        // The receiver of this method reference is created once, here, and reused for every store
        // mode update.
        this(repository, clock, new AppAdminStoreModeClient()::select);
    }

    public ConnectionAdministration(
        ConnectionProfileRepository repository, Clock clock, StoreModeWriter storeModes) {
        this.repository = Objects.requireNonNull(repository);
        this.clock = Objects.requireNonNull(clock);
        this.storeModes = Objects.requireNonNull(storeModes);
        tester = new ServerConnectionTester();
    }

    /** Returns this workstation's current connection. */
    public Optional<ConnectionProfile> read() throws IOException {
        return repository.read();
    }

    /** Tests a target with a fresh terminal identity. */
    public Candidate test(ConnectionTarget target, long expectedRevision)
        throws IOException, InterruptedException {
        return test(target, expectedRevision, UUID.randomUUID());
    }

    /** Tests a target, probing it only when it is a local server. */
    public Candidate test(
        ConnectionTarget target, long expectedRevision, UUID initialTerminalId)
        throws IOException, InterruptedException {
        Objects.requireNonNull(target);
        // Revision 0 stands for "no saved profile yet"; only negative revisions are refused.
        if (expectedRevision < 0) {
            throw new Guidance("reloadThisWorkstationSConnectionBeforeTesting");
        }
        // Only local targets are probed, so observation stays null for all other kinds.
        final ServerObservation observation =
            target.kind() == ConnectionTarget.ServerKind.LOCAL
                ? tester.test(target, expectedRevision) : null;
        return new Candidate(target, expectedRevision, clock.instant(), observation, initialTerminalId);
    }

    /** Whether a candidate was verified within the last two minutes. */
    public boolean current(Candidate candidate) {
        if (candidate == null) {
            return false;
        }
        final Instant now = clock.instant();
        // A testedAt later than now, for example after the clock moves back, counts as stale. A
        // test at 10:00:00 stays current until just before 10:02:00.
        return !now.isBefore(candidate.testedAt)
            && now.isBefore(candidate.testedAt.plus(Duration.ofMinutes(2)));
    }

    /** Applies a tested candidate, recording the store's mode first when one applies. */
    public ConfigurationWriteResult apply(
        NetworkAdminSession admin, Candidate candidate, PendingWorkGuard pending)
        throws IOException {
        Objects.requireNonNull(admin);
        Objects.requireNonNull(pending);
        // Session and freshness are checked before the pending-work guard, then checked again
        // below because the guard may take time or block.
        if (!admin.active()) {
            throw new Guidance("yourStaffSessionExpiredSignInAgainBeforeApplyingA");
        }
        if (!current(candidate)) {
            throw new Guidance("testThisConnectionAgainBeforeApplyingIt");
        }
        pending.requireClear();
        if (!admin.active()) {
            throw new Guidance("yourStaffSessionExpiredSignInAgainBeforeApplyingA");
        }
        if (!current(candidate)) {
            throw new Guidance("testThisConnectionAgainBeforeApplyingIt");
        }
        final Optional<ConnectionProfile> saved = repository.read();
        final long currentRevision = saved.map(ConnectionProfile::revision).orElse(0L);
        // On a revision mismatch the store mode is left untouched and the write goes ahead with
        // the tested revision.
        if (currentRevision != candidate.revision) {
            return write(candidate);
        }
        // The store mode is never changed while a merchant switch is pending.
        if (repository.pendingMerchantSwitch().isPresent()) {
            throw new Guidance("finishThePendingStoreConnectionChangeBeforeUsingNetworkCenter");
        }
        final Optional<StoreModeSelection> selection =
            storeModeSelection(saved, candidate.target);
        if (selection.isPresent()) {
            final StoreModeSelection mode = selection.get();
            // The remote mode change happens before the local write. Any failure after this point
            // is reported as a partial update rather than a plain failure.
            storeModes.select(admin, mode.storeId(), mode.model());
            try {
                pending.requireClear();
                // These are rechecked because the remote call may outlast the session or the
                // two-minute window.
                if (!admin.active() || !current(candidate)) {
                    throw new IOException("The connection check expired.");
                }
                return write(candidate);
            } catch (IOException localWriteFailure) {
                throw new Guidance("theStoreSModeWasUpdatedButThisWorkstationS");
            }
        }
        return write(candidate);
    }

    private ConfigurationWriteResult write(Candidate candidate) throws IOException {
        // Revision 0 means no profile exists, so the profile is initialized with the candidate's
        // terminal id. Any other revision updates the existing profile at that revision.
        return candidate.revision == 0
            ? repository.initialize(
            candidate.operationId, candidate.initialTerminalId, candidate.target)
            : repository.apply(
            candidate.operationId, candidate.revision, candidate.target);
    }

    /** Checks that no pending work blocks a connection change. */
    @FunctionalInterface
    public interface PendingWorkGuard {
        /** Throws when pending work remains. */
        void requireClear() throws IOException;
    }
}

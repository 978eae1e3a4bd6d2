/*
 * Decides whether this host may still be used under its free Standalone entitlement, from row id=1
 * of business.host_setup. Each check reads that row, scores it as 0 (allowed), 1 (expired) or 2
 * (untrusted), and moves last_observed_at forward, so a clock later set back shows up as a time
 * before the last observation. transaction hands the work to the database along with a callback
 * that runs require on the same connection.
 */
package com.alnomex.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Duration;

final class HostTrial {
   /**
    * 36525 days is 100 years of 365.25 days; any stored span other than exactly this counts as
    * untrusted.
    */
   static final long FREE_ENTITLEMENT = Duration.ofDays(36525L).toMillis();
   private static final long CLOCK_TOLERANCE = Duration.ofMinutes(5L).toMillis();
   private final StoreDatabase database;
   private final Clock clock;

   HostTrial(StoreDatabase database, Clock clock) {
      this.database = database;
      this.clock = clock;
   }

   void checkAccess() throws Exception {
      reject(this.observe());
   }

   int observe() throws Exception {
      return this.database.transaction(connection -> {
         HostTrial.State state = state(connection);
         long now = this.clock.millis();
         int denied = denial(state, now);
         // The row is rewritten only after more than 60 seconds: with observed 1,000,000 a check
         // at 1,050,000 skips the write, one at 1,060,001 writes.
         if (now > state.observed() + 60000L) {
            Sql.execute(connection, "UPDATE business.host_setup SET last_observed_at=? WHERE id=1", now);
         }

         return denied;
      });
   }

   void require(Connection connection) throws Exception {
      HostTrial.State state = state(connection);
      long now = this.clock.millis();
      reject(denial(state, now));
      if (now > state.observed() + 60000L) {
         Sql.execute(connection, "UPDATE business.host_setup SET last_observed_at=? WHERE id=1", now);
      }
   }

   <T> T transaction(StoreDatabase.Work<T> work) throws Exception {
      try {
         return this.database.transaction(work, connection -> {
            this.require(connection);
            return null;
         });
      } catch (Exception failed) {
         // observe runs in its own transaction, so the observation time can still move forward
         // when the work failed; its own failure is attached as suppressed and the original is
         // rethrown.
         try {
            this.observe();
         } catch (Exception observation) {
            failed.addSuppressed(observation);
         }

         throw failed;
      }
   }

   String readiness() throws Exception {
      return switch (this.observe()) {
         case 0 -> "READY";
         case 1 -> "TRIAL_EXPIRED";
         default -> "UNAVAILABLE";
      };
   }

   private static HostTrial.State state(Connection connection) throws Exception {
      try (PreparedStatement statement = Sql.query(
            connection, "SELECT issued_at,expires_at,last_observed_at,state FROM business.host_setup WHERE id=1"
         );
         ResultSet rows = statement.executeQuery()) {
         // A missing row and any state other than READY both give 503.
         if (rows.next() && "READY".equals(rows.getString(4))) {
            return new HostTrial.State(rows.getLong(1), rows.getLong(2), rows.getLong(3));
         } else {
            throw new ApiFailure(503, "Finish this host's Standalone setup first.");
         }
      }
   }

   // 0 = allowed, 1 = expired, 2 = entitlement or clock cannot be trusted.
   private static int denial(HostTrial.State state, long now) {
      if (state.expires() - state.issued() != FREE_ENTITLEMENT) {
         return 2;
      } else {
         // With issued 10,000,000 and a 300,000 ms tolerance, now 9,800,000 passes this test but
         // 9,600,000 scores 2.
         return now >= state.issued() - CLOCK_TOLERANCE && now >= state.observed() - CLOCK_TOLERANCE ? (now >= state.expires() ? 1 : 0) : 2;
      }
   }

   private static void reject(int reason) throws ApiFailure {
      if (reason == 1) {
         throw new ApiFailure(403, "This computer's free Standalone entitlement is unavailable. Your saved data has been kept.");
      } else if (reason != 0) {
         throw new ApiFailure(403, "Check this computer's date and time. The host's existing entitlement and data have been kept.");
      }
   }

   private record State(long issued, long expires, long observed) {
   }
}

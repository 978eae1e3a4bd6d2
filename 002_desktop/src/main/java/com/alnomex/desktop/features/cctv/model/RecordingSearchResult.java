/*
 * Carries one day's recording search answer, copying the segment list and turning a null detail
 * into an empty string.
 */
package com.alnomex.desktop.features.cctv.model;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

public record RecordingSearchResult(
        long requestId,
        Instant observedAt,
        LocalDate day,
        List<RecordingSegment> segments,
        String detail
) {
    public RecordingSearchResult {
        segments = segments == null ? List.of() : List.copyOf(segments);
        detail = detail == null ? "" : detail;
    }
}

/*
 * Pairs an access report context and token with its comparison result.
 */
package com.alnomex.desktop;

record Observation(
        AppFrame.EffectiveAccessReportContext context,
        String token,
        EffectiveAccessComparison.Result result
) {}

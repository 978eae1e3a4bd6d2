/*
 * Represents one entry in a store picker: an id, a name and three texts rendered on demand.
 * Entries come either from literal strings or from a store profile through translation keys.
 */
package com.alnomex.desktop.app;

import com.alnomex.desktop.shared.i18n.UiText;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public record StoreChoice(String id, String name, UiText detailText, UiText modeText,
        UiText primaryActionText) {
    /** Builds a choice from plain, already rendered text. */
    public StoreChoice(String id, String name, String detail) {
        // Plain detail text, the Cloud mode label and an empty primary action.
        this(id, name, UiText.literal(detail), UiText.key("app.storeChoice.cloud"), UiText.literal(""));
    }
    public StoreChoice(String id, String name, String detail, String modeLabel, String primaryAction) {
        this(id, name, UiText.literal(detail), UiText.literal(modeLabel), UiText.literal(primaryAction));
    }

    public StoreChoice {
        Objects.requireNonNull(id);
        Objects.requireNonNull(name);
        Objects.requireNonNull(detailText);
        Objects.requireNonNull(modeText);
        Objects.requireNonNull(primaryActionText);
    }

    public static StoreChoice from(StoreProfile store, String currencyUnit) {
        boolean standalone = store.operatingModel() == OperatingModel.STANDALONE;
        // A blank domain switches to the number detail, which shows the store id instead of a
        // location. Example: a Standalone store with a blank domain uses key
        // "store.choice.standaloneNumberDetail" with id and currency.
        boolean numberOnly = store.domain().isBlank();
        String detailKey = "store.choice." + (standalone ? "standalone" : "cloud")
                + (numberOnly ? "NumberDetail" : "Detail");
        UiText detail = UiText.key(detailKey, numberOnly
                ? Map.of("id", store.id(), "currency", currencyUnit)
                : Map.of("location", store.domain(), "currency", currencyUnit));
        return new StoreChoice(store.id(), store.name(), detail,
                UiText.key(standalone ? "desktop.appFrame.standalone" : "app.storeChoice.cloud"),
                UiText.key("app.storePickerScreen.openStore"));
    }

    public String detail() { return detailText.render(); }

    public String modeLabel() { return modeText.render(); }

    public String primaryAction() { return primaryActionText.render(); }

    /**
     * The query is stripped and lower-cased, and an empty one matches every choice; otherwise it
     * must occur in the name or in the detail rendered in English or French, so either language's
     * wording finds the store.
     */
    public boolean matches(String query) {
        String normalized = query.strip().toLowerCase(Locale.ROOT);
        return normalized.isEmpty()
                || name.toLowerCase(Locale.ROOT).contains(normalized)
                || detailText.render(Locale.ENGLISH).toLowerCase(Locale.ROOT).contains(normalized)
                || detailText.render(Locale.FRENCH).toLowerCase(Locale.ROOT).contains(normalized);
    }
}

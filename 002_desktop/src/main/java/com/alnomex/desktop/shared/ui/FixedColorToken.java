/*
 * Names colors that keep one value whatever theme is selected, each as a constant with a dotted
 * key. The first segment of every key is document, artwork, avatar or video. As with ColorToken,
 * key() is package-private, so only code in this package reads the key strings.
 */
package com.alnomex.desktop.shared.ui;

/** Intent-specific colors whose appearance intentionally remains fixed regardless of the selected theme. */
public enum FixedColorToken
{
    DOCUMENT_PAPER("document.paper"),
    DOCUMENT_INK("document.ink"),
    DOCUMENT_MUTED("document.muted"),
    DOCUMENT_ACCENT("document.accent"),
    ARTWORK_WHITE("artwork.white"),
    ARTWORK_BLACK("artwork.black"),
    /**
     * Avatar colors come as a background and foreground pair for each of four hues.
     */
    AVATAR_BLUE_BACKGROUND("avatar.blue.background"),
    AVATAR_BLUE_FOREGROUND("avatar.blue.foreground"),
    AVATAR_GREEN_BACKGROUND("avatar.green.background"),
    AVATAR_GREEN_FOREGROUND("avatar.green.foreground"),
    AVATAR_GOLD_BACKGROUND("avatar.gold.background"),
    AVATAR_GOLD_FOREGROUND("avatar.gold.foreground"),
    AVATAR_PURPLE_BACKGROUND("avatar.purple.background"),
    AVATAR_PURPLE_FOREGROUND("avatar.purple.foreground"),
    HERO_ART_DECORATION("artwork.hero.decoration"),
    HERO_ART_BACK("artwork.hero.back"),
    HERO_ART_BACK_DETAIL("artwork.hero.back.detail"),
    HERO_ART_SHADOW("artwork.hero.shadow"),
    HERO_ART_PAPER("artwork.hero.paper"),
    HERO_ART_HEADING("artwork.hero.heading"),
    HERO_ART_COPY("artwork.hero.copy"),
    HERO_ART_SUCCESS("artwork.hero.success"),
    HERO_ART_RULE("artwork.hero.rule"),
    HERO_ART_SUCCESS_FOREGROUND("artwork.hero.success.foreground"),
    /**
     * The MEDIA_PRESET_* and SLIP_* keys sit under document, not media or slip, which groups them
     * with the paper and ink keys.
     */
    MEDIA_PRESET_SHADOW("document.preset.shadow"),
    MEDIA_PRESET_EDGE("document.preset.edge"),
    SLIP_STATUS_BACKGROUND("document.slip.status.background"),
    SLIP_ROW_BACKGROUND("document.slip.row.background"),
    SLIP_RULE("document.slip.rule"),
    VIDEO_BACKGROUND("video.background"),
    VIDEO_DETAIL("video.detail"),
    VIDEO_DETAIL_ALT("video.detail.alt"),
    VIDEO_DETAIL_MUTED("video.detail.muted"),
    VIDEO_LENS("video.lens"),
    VIDEO_STATE_TITLE("video.state.title"),
    VIDEO_STATE_DETAIL("video.state.detail"),
    /**
     * The overlay keys use distinct suffixes, and VIDEO_OVERLAY_TEXT maps to
     * video.overlay.foreground rather than to text.
     */
    VIDEO_OVERLAY("video.overlay"),
    VIDEO_OVERLAY_LIGHT("video.overlay.light"),
    VIDEO_OVERLAY_BAR("video.overlay.bar"),
    VIDEO_OVERLAY_MEDIUM("video.overlay.medium"),
    VIDEO_OVERLAY_TEXT("video.overlay.foreground"),
    VIDEO_OVERLAY_MUTED("video.overlay.muted");

    /**
     * Fixed at construction, like ColorToken's key.
     */
    private final String key;

    FixedColorToken(String key)
    {
        this.key = key;
    }

    String key()
    {
        return key;
    }
}

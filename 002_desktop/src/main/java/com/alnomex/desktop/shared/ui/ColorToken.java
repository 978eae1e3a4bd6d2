/*
 * Names every theme-dependent color as an enum constant paired with a dotted lookup key. Keys form
 * a hierarchy whose first segment groups them: the general roles use surface, text, border, action
 * and feedback, the screen-specific colors use feature, the dining colors use context, and CANVAS
 * has a single segment. A constant's name and its key do not always match word for word, so when
 * tracing a color, search by the key string rather than deriving it from the constant name.
 */
package com.alnomex.desktop.shared.ui;

/** Theme-dependent colors. Fixed palettes such as document, video, and identity art stay separate. */
public enum ColorToken
{
    /**
     * The only key without a dotted prefix. Editing any key string changes what key() returns for
     * that constant, while renaming a constant leaves its key unchanged.
     */
    CANVAS("canvas"),
    /**
     * In the surface group, CARD_ELEVATED nests under surface.card, so key depth does not always
     * follow the constant's underscores.
     */
    PAGE("surface.page"),
    CARD("surface.card"),
    CARD_ELEVATED("surface.card.elevated"),
    INPUT("surface.input"),
    PREVIEW("surface.preview"),
    /**
     * SOFT_SURFACE through INVERSE_SURFACE put the role word first in the key, so SOFT_SURFACE
     * becomes surface.soft, the reverse of the constant name.
     */
    SOFT_SURFACE("surface.soft"),
    TINTED_SURFACE("surface.tinted"),
    INFO_SURFACE("surface.info"),
    SUBTLE_SURFACE("surface.subtle"),
    TRANSPARENT("surface.transparent"),
    SELECTION("surface.selection"),
    SCRIM("surface.scrim"),
    INVERSE_SURFACE("surface.inverse"),
    /**
     * Text roles map one-to-one onto text keys with the suffix lowercased, so TEXT_PRIMARY becomes
     * text.primary.
     */
    TEXT_PRIMARY("text.primary"),
    TEXT_SECONDARY("text.secondary"),
    TEXT_MUTED("text.muted"),
    TEXT_INVERSE("text.inverse"),
    TEXT_DISABLED("text.disabled"),
    TEXT_PLACEHOLDER("text.placeholder"),
    TEXT_LINK("text.link"),
    /**
     * Border roles follow the same pattern under the border prefix, so BORDER_FOCUS becomes
     * border.focus.
     */
    BORDER_SUBTLE("border.subtle"),
    BORDER_NORMAL("border.normal"),
    BORDER_STRONG("border.strong"),
    BORDER_SELECTED("border.selected"),
    BORDER_FOCUS("border.focus"),
    BORDER_DISABLED("border.disabled"),
    BORDER_CARD("border.card"),
    BORDER_TINTED("border.tinted"),
    BORDER_SOFT("border.soft"),
    BORDER_SUMMARY("border.summary"),
    BORDER_INFO("border.info"),
    /**
     * Action keys nest their states under the action, so ACTION_PRIMARY_HOVER becomes
     * action.primary.hover.
     */
    ACTION_PRIMARY("action.primary"),
    ACTION_PRIMARY_HOVER("action.primary.hover"),
    ACTION_PRIMARY_PRESSED("action.primary.pressed"),
    ACTION_PRIMARY_DISABLED("action.primary.disabled"),
    /**
     * The ACTION_ON_* constants map to a foreground key, so ACTION_ON_PRIMARY becomes
     * action.primary.foreground. The destructive action has no disabled entry, unlike primary and
     * secondary.
     */
    ACTION_ON_PRIMARY("action.primary.foreground"),
    ACTION_SECONDARY("action.secondary"),
    ACTION_SECONDARY_HOVER("action.secondary.hover"),
    ACTION_SECONDARY_PRESSED("action.secondary.pressed"),
    ACTION_SECONDARY_DISABLED("action.secondary.disabled"),
    ACTION_ON_SECONDARY("action.secondary.foreground"),
    ACTION_DESTRUCTIVE("action.destructive"),
    ACTION_DESTRUCTIVE_HOVER("action.destructive.hover"),
    ACTION_DESTRUCTIVE_PRESSED("action.destructive.pressed"),
    ACTION_ON_DESTRUCTIVE("action.destructive.foreground"),
    /**
     * Feedback colors come in a foreground, background and border triple for each level. The bare
     * constant (SUCCESS, WARNING, DANGER or INFO) is the foreground key, not the background.
     */
    SUCCESS("feedback.success.foreground"),
    SUCCESS_BACKGROUND("feedback.success.background"),
    SUCCESS_BORDER("feedback.success.border"),
    WARNING("feedback.warning.foreground"),
    WARNING_BACKGROUND("feedback.warning.background"),
    WARNING_BORDER("feedback.warning.border"),
    DANGER("feedback.danger.foreground"),
    DANGER_BACKGROUND("feedback.danger.background"),
    DANGER_BORDER("feedback.danger.border"),
    INFO("feedback.info.foreground"),
    INFO_BACKGROUND("feedback.info.background"),
    INFO_BORDER("feedback.info.border"),
    /**
     * Unlike the feedback group, the bare NAVIGATION constant maps to a background key, and
     * NAVIGATION_TEXT is its foreground.
     */
    NAVIGATION("feature.navigation.background"),
    NAVIGATION_HOVER("feature.navigation.hover"),
    NAVIGATION_SELECTED("feature.navigation.selected"),
    NAVIGATION_TEXT("feature.navigation.foreground"),
    NAVIGATION_MUTED("feature.navigation.muted"),
    /**
     * Dining is the only group under the context prefix rather than feature. DINING_TINT is its
     * background key and DINING_TEXT its foreground key.
     */
    DINING_TEXT("context.dining.foreground"),
    DINING_TINT("context.dining.background"),
    DINING_BORDER("context.dining.border"),
    DINING_HOVER("context.dining.hover"),
    DINING_PRESSED("context.dining.pressed"),
    DINING_ON_NAVIGATION("context.dining.onNavigation"),
    /**
     * From here on, keys live under feature followed by a screen segment, so LOGIN_NOTE_TEXT
     * becomes feature.login.note.foreground.
     */
    LOGIN_HERO_END("feature.login.hero.end"),
    LOGIN_HERO_DECORATION("feature.login.hero.decoration"),
    LOGIN_EYEBROW("feature.login.eyebrow"),
    LOGIN_SUBTITLE("feature.login.subtitle"),
    LOGIN_NOTE_EYEBROW("feature.login.note.eyebrow"),
    LOGIN_NOTE_TEXT("feature.login.note.foreground"),
    LOGIN_CHOICE_BORDER("feature.login.choice.border"),
    LOGIN_CHOICE_HOVER("feature.login.choice.hover"),
    LOGIN_SIGNUP_BORDER("feature.login.signup.border"),
    EMPTY_STATE_ICON("feature.empty.icon"),
    ABOUT_HERO("feature.about.hero"),
    ABOUT_DECORATION("feature.about.decoration"),
    ABOUT_EYEBROW("feature.about.eyebrow"),
    ABOUT_TEXT("feature.about.foreground"),
    ABOUT_FOOTNOTE("feature.about.footnote"),
    ABOUT_BORDER("feature.about.border"),
    ABOUT_LINK_HOVER("feature.about.link.hover"),
    LEGAL_BODY("feature.legal.body"),
    TRIAL_BADGE_TEXT("feature.trial.badge.foreground"),
    TRIAL_BADGE_BACKGROUND("feature.trial.badge.background"),
    TRIAL_SUCCESS_BACKGROUND("feature.trial.success.background"),
    TRIAL_SUCCESS_BORDER("feature.trial.success.border"),
    /**
     * RECORD_* and PRINT_* keep their own canvas, edge and secondary-text keys apart from the
     * general roles, so PRINT_CANVAS is feature.print.canvas rather than canvas.
     */
    RECORD_CANVAS("feature.record.canvas"),
    RECORD_EDGE("feature.record.edge"),
    RECORD_TEXT_SECONDARY("feature.record.text.secondary"),
    PRINT_CANVAS("feature.print.canvas"),
    PRINT_EDGE("feature.print.edge"),
    PRINT_SOFT("feature.print.soft"),
    PRINT_TEXT_SECONDARY("feature.print.text.secondary"),
    PRINT_ROW_EDGE("feature.print.row.edge"),
    PRINT_ICON_BLUE_BACKGROUND("feature.print.icon.blue.background"),
    PRINT_ICON_GREEN_BACKGROUND("feature.print.icon.green.background"),
    PRINT_ICON_PALE_BACKGROUND("feature.print.icon.pale.background"),
    PRINT_PREVIEW("feature.print.preview"),
    PRINT_PREVIEW_EDGE("feature.print.preview.edge"),
    PRINT_PREVIEW_MEASURE("feature.print.preview.measure"),
    PRINT_PREVIEW_PLACEHOLDER("feature.print.preview.placeholder"),
    /**
     * PRINTER_ART_* sits under feature.printer.art, a different screen segment from the
     * feature.print keys above.
     */
    PRINTER_ART_SHADOW("feature.printer.art.shadow"),
    PRINTER_ART_HALO("feature.printer.art.halo"),
    PRINTER_ART_GROUND("feature.printer.art.ground"),
    PRINTER_ART_BODY("feature.printer.art.body"),
    PRINTER_ART_BODY_HIGHLIGHT("feature.printer.art.body.highlight"),
    PRINTER_ART_SLOT("feature.printer.art.slot"),
    PRINTER_ART_PAPER_LINE("feature.printer.art.paper.line"),
    PRINTER_ART_TEXT("feature.printer.art.text"),
    PRINTER_ART_BARCODE("feature.printer.art.barcode"),
    PRINTER_ART_DETAIL("feature.printer.art.detail"),
    PRINTER_ART_READY("feature.printer.art.ready"),
    PRINTER_ART_FOOT("feature.printer.art.foot"),
    PRODUCT_EDGE("feature.product.edge"),
    PRODUCT_NAVIGATION("feature.product.navigation"),
    PRODUCT_SECTION_EDGE("feature.product.section.edge"),
    PRODUCT_EMPTY("feature.product.empty"),
    PRODUCT_EMPTY_EDGE("feature.product.empty.edge"),
    PRODUCT_EMPTY_ICON("feature.product.empty.icon"),
    /**
     * The MEDIA_* keys are split across the list: MEDIA_CAMERA_PREVIEW and MEDIA_PLACEHOLDER
     * appear further down but share the feature.media prefix.
     */
    MEDIA_EDGE("feature.media.edge"),
    MEDIA_TILE_EDGE("feature.media.tile.edge"),
    MEDIA_SUMMARY_MUTED("feature.media.summary.muted"),
    MEDIA_REVIEW_EDGE("feature.media.review.edge"),
    MEDIA_THUMBNAIL("feature.media.thumbnail"),
    MEDIA_THUMBNAIL_ICON("feature.media.thumbnail.icon"),
    MEDIA_THUMBNAIL_TEXT("feature.media.thumbnail.text"),
    POS_CONTROL("feature.pos.control"),
    POS_CONTROL_HOVER("feature.pos.control.hover"),
    POS_CONTROL_PRESSED("feature.pos.control.pressed"),
    POS_CONTROL_EDGE("feature.pos.control.edge"),
    POS_ACTION_PRESSED("feature.pos.action.pressed"),
    POS_ACTION_DISABLED("feature.pos.action.disabled"),
    POS_ACTION_DISABLED_TEXT("feature.pos.action.disabled.foreground"),
    POS_SUMMARY("feature.pos.summary"),
    POS_SUMMARY_TEXT("feature.pos.summary.foreground"),
    POS_SUMMARY_EDGE("feature.pos.summary.edge"),
    /**
     * The summary action keys insert an action segment that the constant names omit, so
     * POS_SUMMARY_PRIMARY_HOVER becomes feature.pos.summary.action.primary.hover.
     */
    POS_SUMMARY_SECONDARY_HOVER("feature.pos.summary.action.secondary.hover"),
    POS_SUMMARY_SECONDARY_PRESSED("feature.pos.summary.action.secondary.pressed"),
    POS_SUMMARY_PRIMARY("feature.pos.summary.action.primary"),
    POS_SUMMARY_PRIMARY_HOVER("feature.pos.summary.action.primary.hover"),
    POS_SUMMARY_PRIMARY_PRESSED("feature.pos.summary.action.primary.pressed"),
    POS_SUMMARY_PRIMARY_DISABLED("feature.pos.summary.action.primary.disabled"),
    POS_SUMMARY_ON_PRIMARY("feature.pos.summary.action.primary.foreground"),
    POS_SUMMARY_PRIMARY_FOCUS_EDGE("feature.pos.summary.action.primary.focus.edge"),
    POS_SUMMARY_PRIMARY_DISABLED_TEXT("feature.pos.summary.action.primary.disabled.foreground"),
    POS_ROW_EDGE("feature.pos.row.edge"),
    POS_SOLD_OUT("feature.pos.sold.out"),
    POS_BALANCE("feature.pos.balance"),
    POS_BALANCE_EDGE("feature.pos.balance.edge"),
    POS_FOOTER_EDGE("feature.pos.footer.edge"),
    POS_PICKER_TOTAL("feature.pos.picker.total"),
    /**
     * These warning keys are scoped to single screens and are separate from the shared
     * feedback.warning triple, as is REGISTER_WARNING below.
     */
    SETTINGS_WARNING("feature.settings.warning"),
    CATEGORY_WARNING("feature.category.warning"),
    RECEIPT_PREVIEW("feature.receipt.preview"),
    LICENCE_SUMMARY("feature.licence.summary"),
    LICENCE_EDGE("feature.licence.edge"),
    OFFLINE_CARD_EDGE("feature.offline.card.edge"),
    REGISTER_SECONDARY("feature.register.secondary"),
    REGISTER_DANGER("feature.register.danger"),
    REGISTER_WARNING("feature.register.warning"),
    REGISTER_ICON_PRIMARY_BACKGROUND("feature.register.icon.primary.background"),
    REGISTER_ICON_WARNING_BACKGROUND("feature.register.icon.warning.background"),
    /**
     * All the onboarding rail keys nest under feature.onboarding.rail. ONBOARDING_RAIL_END is a
     * separate key beside ONBOARDING_RAIL.
     */
    ONBOARDING_RAIL("feature.onboarding.rail"),
    ONBOARDING_RAIL_END("feature.onboarding.rail.end"),
    ONBOARDING_RAIL_CARD("feature.onboarding.rail.card"),
    ONBOARDING_RAIL_BORDER("feature.onboarding.rail.border"),
    ONBOARDING_RAIL_MUTED("feature.onboarding.rail.muted"),
    ONBOARDING_RAIL_EYEBROW("feature.onboarding.rail.eyebrow"),
    ONBOARDING_RAIL_ICON("feature.onboarding.rail.icon"),
    ONBOARDING_RAIL_SUPPORT("feature.onboarding.rail.support"),
    ONBOARDING_RAIL_STEP("feature.onboarding.rail.step"),
    ONBOARDING_RAIL_SUCCESS("feature.onboarding.rail.success"),
    STORE_CHOICE_SELECTED_HOVER("feature.store.choice.selected.hover"),
    STORE_CHOICE_BORDER("feature.store.choice.border"),
    STORE_CHOICE_HOVER("feature.store.choice.hover"),
    /**
     * HOME_* spans canvas, navigation, scroll thumb, overview and action keys. HOME_PRIMARY maps
     * to feature.home.action.primary even though its name lacks ACTION.
     */
    HOME_CANVAS("feature.home.canvas"),
    HOME_TEXT_SECONDARY("feature.home.text.secondary"),
    HOME_EDGE("feature.home.edge"),
    HOME_NAVIGATION("feature.home.navigation"),
    HOME_NAVIGATION_SUBMENU("feature.home.navigation.submenu"),
    HOME_NAVIGATION_TEXT("feature.home.navigation.foreground"),
    HOME_NAVIGATION_MUTED("feature.home.navigation.muted"),
    HOME_SCROLL_THUMB("feature.home.scroll.thumb"),
    HOME_SCROLL_THUMB_HOVER("feature.home.scroll.thumb.hover"),
    HOME_SCROLL_THUMB_PRESSED("feature.home.scroll.thumb.pressed"),
    HOME_OVERVIEW("feature.home.overview"),
    HOME_OVERVIEW_BORDER("feature.home.overview.border"),
    HOME_OVERVIEW_HOVER("feature.home.overview.hover"),
    HOME_OVERVIEW_PRESSED("feature.home.overview.pressed"),
    HOME_OVERVIEW_FOCUS("feature.home.overview.focus"),
    HOME_OVERVIEW_ICON("feature.home.overview.icon"),
    HOME_PRIMARY("feature.home.action.primary"),
    HOME_PRIMARY_BORDER("feature.home.action.primary.border"),
    HOME_PRIMARY_HOVER("feature.home.action.primary.hover"),
    HOME_PRIMARY_PRESSED("feature.home.action.primary.pressed"),
    HOME_PRIMARY_DISABLED("feature.home.action.primary.disabled"),
    HOME_PRIMARY_DISABLED_TEXT("feature.home.action.primary.disabled.foreground"),
    /**
     * HOME_NAV_HOVER and HOME_NAV_PRESSED shorten the name, but their keys spell out navigation,
     * which places them beside HOME_NAVIGATION in the key tree.
     */
    HOME_NAV_HOVER("feature.home.navigation.hover"),
    HOME_NAV_PRESSED("feature.home.navigation.pressed"),
    HOME_TODAY("feature.home.today"),
    HOME_TODAY_BORDER("feature.home.today.border"),
    ACTIVITY_EDGE("feature.activity.edge"),
    ACTIVITY_SECONDARY("feature.activity.secondary"),
    ACTIVITY_SELECTED("feature.activity.selected"),
    ACTIVITY_ALTERNATE("feature.activity.alternate"),
    ACTIVITY_DIVIDER("feature.activity.divider"),
    /**
     * Urgency keys repeat danger, warning and success under their own feature segment instead of
     * reusing the feedback keys.
     */
    URGENCY_DANGER("feature.urgency.danger"),
    URGENCY_WARNING("feature.urgency.warning"),
    URGENCY_SUCCESS("feature.urgency.success"),
    ROW_DIVIDER("feature.row.divider"),
    CUSTOMER_AVATAR("feature.customer.avatar"),
    SALES_ALTERNATE("feature.sales.alternate"),
    ORDER_DANGER("feature.order.danger"),
    METRIC_POSITIVE("feature.metric.positive"),
    METRIC_NEGATIVE("feature.metric.negative"),
    MEDIA_CAMERA_PREVIEW("feature.media.camera.preview"),
    MEDIA_PLACEHOLDER("feature.media.placeholder"),
    /**
     * CCTV_* is the largest screen group, with its own canvas, navigation, timeline, monitor and
     * chrome keys.
     */
    CCTV_CANVAS("feature.cctv.canvas"),
    CCTV_NAVIGATION("feature.cctv.navigation"),
    CCTV_SLATE("feature.cctv.slate"),
    CCTV_EDGE("feature.cctv.edge"),
    CCTV_SOFT_BLUE("feature.cctv.soft.blue"),
    CCTV_SOFT_GREEN("feature.cctv.soft.green"),
    CCTV_WARNING("feature.cctv.warning"),
    CCTV_SOFT_WARNING("feature.cctv.soft.warning"),
    CCTV_DANGER("feature.cctv.danger"),
    CCTV_WARNING_EDGE("feature.cctv.warning.edge"),
    CCTV_INFO_EDGE("feature.cctv.info.edge"),
    CCTV_PREVIEW_BANNER("feature.cctv.preview.banner"),
    CCTV_PREVIEW_BANNER_TEXT("feature.cctv.preview.banner.foreground"),
    CCTV_CAMERA_MARK("feature.cctv.camera.mark"),
    CCTV_CAMERA_MARK_BACKGROUND("feature.cctv.camera.mark.background"),
    CCTV_PLAYBACK_SELECTED("feature.cctv.playback.selected"),
    CCTV_PLAYBACK_SELECTED_EDGE("feature.cctv.playback.selected.edge"),
    CCTV_EMPTY("feature.cctv.empty"),
    CCTV_EMPTY_EDGE("feature.cctv.empty.edge"),
    CCTV_TIMELINE("feature.cctv.timeline"),
    CCTV_TIMELINE_INTERRUPTED("feature.cctv.timeline.interrupted"),
    CCTV_TIMELINE_CURSOR("feature.cctv.timeline.cursor"),
    CCTV_MONITOR_TIMELINE("feature.cctv.monitor.timeline"),
    CCTV_MONITOR_CURSOR("feature.cctv.monitor.cursor"),
    /**
     * As with HOME_NAV_*, the CCTV_NAV_* names are shortened but their keys use navigation, so
     * CCTV_NAV_ACTIVE becomes feature.cctv.navigation.active.
     */
    CCTV_NAV_ACTIVE("feature.cctv.navigation.active"),
    CCTV_NAV_HOVER("feature.cctv.navigation.hover"),
    CCTV_NAV_MUTED("feature.cctv.navigation.muted"),
    CCTV_CHROME("feature.cctv.chrome"),
    CCTV_CHROME_TEXT("feature.cctv.chrome.foreground"),
    CHECKOUT_CONFIRM_DISABLED_TEXT("feature.checkout.confirm.disabled.foreground"),
    /**
     * The semicolon after this constant ends the list, so new constants go before it. Because
     * values() and ordinal() follow declaration order, inserting a constant mid-list shifts the
     * ordinals of every constant after it.
     */
    CHECKBOX_BORDER("feature.checkbox.border");

    /**
     * Set once by the constructor and never reassigned, so each constant's key is fixed for as
     * long as the class is loaded.
     */
    private final String key;

    /**
     * Runs once per constant, when the enum class is initialised and its constants are created.
     */
    ColorToken(String key)
    {
        this.key = key;
    }

    /**
     * Package-private, so only code in this package can read the key string. Other code can hold a
     * ColorToken but cannot see the string.
     */
    String key()
    {
        return key;
    }
}

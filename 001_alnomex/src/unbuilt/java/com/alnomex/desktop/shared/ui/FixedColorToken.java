/*
 * Names colours that stay the same in light and dark, each constant carrying a dotted key under a
 * document., artwork. or avatar. prefix. As in ColorToken, the key is fixed at construction and
 * can be read only inside this package through key().
 */
package com.alnomex.desktop.shared.ui;

/** Document, artwork and avatar colours that do not depend on the appearance. */
public enum FixedColorToken {
  // Document colours.
  DOCUMENT_PAPER("document.paper"),
  DOCUMENT_INK("document.ink"),
  DOCUMENT_MUTED("document.muted"),
  DOCUMENT_ACCENT("document.accent"),
  ARTWORK_WHITE("artwork.white"),
  ARTWORK_BLACK("artwork.black"),
  /**
   * Four avatar hues, each a background and foreground pair under "avatar.<hue>.".
   */
  AVATAR_BLUE_BACKGROUND("avatar.blue.background"),
  AVATAR_BLUE_FOREGROUND("avatar.blue.foreground"),
  AVATAR_GREEN_BACKGROUND("avatar.green.background"),
  AVATAR_GREEN_FOREGROUND("avatar.green.foreground"),
  AVATAR_GOLD_BACKGROUND("avatar.gold.background"),
  AVATAR_GOLD_FOREGROUND("avatar.gold.foreground"),
  AVATAR_PURPLE_BACKGROUND("avatar.purple.background"),
  AVATAR_PURPLE_FOREGROUND("avatar.purple.foreground"),
  /**
   * Hero artwork keys sit under "artwork.hero.", beside the plain artwork colours above.
   */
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
   * MEDIA_PRESET_ keys live under "document.preset.", not under a media prefix.
   */
  MEDIA_PRESET_SHADOW("document.preset.shadow"),
  MEDIA_PRESET_EDGE("document.preset.edge"),
  SLIP_STATUS_BACKGROUND("document.slip.status.background"),
  SLIP_ROW_BACKGROUND("document.slip.row.background"),
  SLIP_RULE("document.slip.rule");

  private final String key;

  FixedColorToken(String key) {
    this.key = key;
  }

  String key() {
    return key;
  }
}

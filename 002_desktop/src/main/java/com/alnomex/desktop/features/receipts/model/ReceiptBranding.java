/*
 * Bundles receipt defaults with an optional logo image, which may be null.
 */
package com.alnomex.desktop.features.receipts.model;

import com.alnomex.desktop.features.settings.model.ReceiptConfig;

import java.awt.image.BufferedImage;

public record ReceiptBranding(ReceiptConfig.Defaults defaults, BufferedImage logo){}

/*
 * Reads an image from a supplied URL string; its single abstract method lets a lambda or method
 * reference act as the source.
 */
package com.alnomex.desktop.features.media.application;

import java.awt.image.BufferedImage;
import java.io.IOException;

@FunctionalInterface
public interface AssetSource {
  BufferedImage read(String suppliedUrl) throws IOException, InterruptedException;
}

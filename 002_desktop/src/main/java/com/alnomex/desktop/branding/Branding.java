/*
 * Loads the app's name, version and description from a properties resource, and three logo images,
 * once when the class initializes. Any read error becomes an ExceptionInInitializerError, so the
 * class fails to load instead of holding partial branding. logo() builds a square icon by painting
 * a white rounded tile and compositing a rescaled logo variant into it. icons() collects the
 * fixed-size icon set for window icon lists, and taskbar() installs the app icon where the
 * platform allows it.
 */
package com.alnomex.desktop.branding;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Taskbar;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public final class Branding {
  /**
   * Declared first because NAME, VERSION and DESCRIPTION read from it during static
   * initialization; a later declaration would be an illegal forward reference.
   */
  private static final Properties META = metadata();
  public static final String NAME = META.getProperty("name");
  public static final String VERSION = META.getProperty("version");
  public static final String DESCRIPTION = META.getProperty("description");
  private static final BufferedImage BLUE = read("/branding/logo-blue.png");
  private static final BufferedImage WHITE = read("/branding/logo-white.png");
  private static final BufferedImage APP_ICON = read("/branding/app-icon.png");

  private static Properties metadata() {
    Properties props = new Properties();
    try (InputStream stream = Branding.class.getResourceAsStream("/branding/app.properties")) {
      props.load(stream);
      return props;
    } catch (IOException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  private static BufferedImage read(String path) {
    try {
      return ImageIO.read(Branding.class.getResource(path));
    } catch (IOException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public static ImageIcon logo(int size, boolean lightSurface) {
    BufferedImage logo = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = logo.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(Color.WHITE);
    // Rounded square tile; SrcIn then draws the logo only where the tile is opaque.
    g.fill(new RoundRectangle2D.Double(0, 0, size, size, size * 0.3, size * 0.3));
    g.setComposite(AlphaComposite.SrcIn);
    // A light surface gets the white logo variant and any other surface gets the blue one. The
    // image is first rescaled to the tile size so it covers the whole square before SrcIn clips
    // it.
    g.drawImage(scaled(lightSurface ? WHITE : BLUE, size), 0, 0, null);
    g.dispose();
    return new ImageIcon(logo);
  }

  /**
   * Stretches the source to size×size with bicubic interpolation into a fresh ARGB image, keeping
   * transparency but not the source's aspect ratio.
   */
  private static BufferedImage scaled(BufferedImage source, int size) {
    BufferedImage output = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = output.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(
        RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(
        RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.drawImage(source, 0, 0, size, size, null);
    g.dispose();
    return output;
  }

  /**
   * Reads the nine sized icons again on every call, then appends the full app icon, giving ten
   * images ordered from smallest to largest.
   */
  public static List<Image> icons() {
    List<Image> images = new ArrayList<>();
    for (int size : new int[] {16, 20, 24, 32, 40, 48, 64, 128, 256}) {
      images.add(read("/branding/app-icon-" + size + ".png"));
    }
    images.add(APP_ICON);
    return images;
  }

  /**
   * Does nothing where the platform has no taskbar or no icon-image support, so callers can invoke
   * it unconditionally.
   */
  public static void taskbar() {
    if (Taskbar.isTaskbarSupported()) {
      Taskbar taskbar = Taskbar.getTaskbar();
      if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) taskbar.setIconImage(APP_ICON);
    }
  }
}

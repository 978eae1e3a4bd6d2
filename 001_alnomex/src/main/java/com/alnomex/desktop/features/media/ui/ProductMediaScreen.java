/*
 * Shows a store's image library one page at a time, either as a plain library with copy-link and
 * delete actions or as a picker that collects images up to a limit and passes them to a callback.
 * Every load takes a ticket from the request counter, and both of its callbacks drop results whose
 * ticket no longer matches, so an older reply cannot overwrite a newer one. The body area switches
 * between a loading message, the tile grid, an error with a retry button, and the detail view
 * built by inspect. The whole panel switches to an upload screen and back. close sets a flag and
 * bumps the counter, so callbacks that are still pending do nothing.
 */
package com.alnomex.desktop.features.media.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.media.application.MediaOperations;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class ProductMediaScreen extends JPanel {
	private final MediaOperations service;
	private final ProductImages images;
	private StoreProfile store;
	private final boolean picker;
	/**
	 * Number of images already kept outside this selection; it counts against limit together with
	 * selected, so with retained 3 and limit 5 at most 2 new images can be picked.
	 */
	private final int retained;
	private final int limit;
	/**
	 * Receives a new LinkedHashMap copy of selected, in pick order, when the use button is
	 * pressed.
	 */
	private final java.util.function.Consumer<java.util.Map<String, JsonNode>> select;
	private final Runnable back;
	/**
	 * Picked media nodes keyed by media_id; insertion order is the order in which the user picked
	 * them.
	 */
	private final LinkedHashMap<String, JsonNode> selected = new LinkedHashMap<>();
	private final JPanel body = Theme.panel(new BorderLayout());
	private final JPanel libraryPage = Theme.panel(new BorderLayout(0, 8));
	private final JLabel count = Theme.label("", 13, Theme.MUTED, false);
	private final JLabel usage = Theme.label("", 12, Theme.MUTED, false);
	private final JLabel selection = Theme.label("", 13, Theme.INK, true);
	private final JTextField search = new JTextField();
	private final JButton previous;
	private final JButton next;
	private final JButton upload;
	private final JButton use;
	private final Timer debounce;
	private int page;
	private int pages;
	/**
	 * Generation counter bumped by load, by every search edit and by close; load callbacks and the
	 * detail view compare their captured value against it.
	 */
	private int request;
	private boolean closed;
	/**
	 * True while a delete runs in the background; it blocks a second delete and makes canLeave
	 * return false.
	 */
	private boolean deleting;
	/**
	 * Non-null only while the upload screen replaces libraryPage inside this panel.
	 */
	private ImageUploadScreen uploadScreen;
	/**
	 * The last message for each label, kept so the suppliers registered in the constructor can
	 * render it again.
	 */
	private UiText countText = ui("loadingImages");
	private UiText usageText = UiText.literal("");
	private UiText selectionText = UiText.literal("");

	public ProductMediaScreen(MediaOperations service, StoreProfile store, ProductImages images, boolean picker,
			java.util.Map<String, JsonNode> initial, int retained, int limit,
			java.util.function.Consumer<java.util.Map<String, JsonNode>> select, Runnable back) {
		// Uses the default selection title and destination texts.
		this(service, store, images, picker, initial, retained, limit, select, back, ui("productImages"), ui("yourProduct"));
	}

	public ProductMediaScreen(MediaOperations service, StoreProfile store, ProductImages images, boolean picker,
			java.util.Map<String, JsonNode> initial, int retained, int limit,
			java.util.function.Consumer<java.util.Map<String, JsonNode>> select, Runnable back, UiText selectionTitle, UiText destination) {
		super(new BorderLayout(0, 8));
		setOpaque(false);
		setName(picker ? "productImagePicker" : "mediaLibrary");
		this.service = service;
		this.store = store;
		this.images = images;
		this.picker = picker;
		this.retained = retained;
		this.limit = limit;
		this.select = select;
		this.back = back;
		// putAll throws NullPointerException on a null map, so callers must pass an empty map when
		// nothing is preselected.
		selected.putAll(initial);
		JPanel top = Theme.column();
		JPanel heading = Theme.panel(new BorderLayout(12, 0));
		JPanel words = Theme.column();
		Theme.add(words, LocalizedText.text(Theme.label("", 23, Theme.INK, true),
				picker ? ui("choose", Map.of("value1", selectionTitle)) : ui("mediaLibrary")));
		Theme.gap(words, 2);
		Theme.add(words, LocalizedText.copy(picker ? ui("chooseImagesForYourDraftIsKept",
				Map.of("value1", destination)) : ui("yourStoreSImagesReadyToUse"), 12, Theme.MUTED, false));
		heading.add(words);
		// close runs before back so that loads still in flight are discarded once the screen is
		// left.
		heading.add(LocalizedText.action(ui("back"), "backFromMedia", false, () -> {
			if (canLeave()) {
				close();
				back.run();
			}
		}), BorderLayout.WEST);
		Theme.add(top, heading);
		Theme.gap(top, 8);
		JPanel toolbar = Theme.panel(new BorderLayout(10, 0));
		search.setName("mediaSearch");
		LocalizedText.placeholder(search, "media.productMediaScreen.searchYourImageLibrary");
		search.putClientProperty("JTextField.leadingIcon", new Theme.Glyph("search", 18, Theme.MUTED));
		search.putClientProperty("JTextField.showClearButton", true);
		search.setPreferredSize(new Dimension(360, 44));
		toolbar.add(search);
		JPanel tools = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		// Reloads the current page with the current search text.
		tools.add(LocalizedText.action(ui("refresh"), "refreshMedia", false, () -> load(page)));
		upload = LocalizedText.action(ui("uploadImages"), "uploadImages", true, this::openUploads);
		tools.add(upload);
		toolbar.add(tools, BorderLayout.EAST);
		Theme.add(top, toolbar);
		Theme.gap(top, 5);
		JPanel meta = Theme.panel(new BorderLayout());
		meta.add(count);
		meta.add(usage, BorderLayout.EAST);
		Theme.add(top, meta);
		libraryPage.add(top, BorderLayout.NORTH);
		libraryPage.add(body);
		JPanel footer = Theme.panel(new BorderLayout(12, 0));
		footer.add(selection);
		JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		LocalizedText.text(count, () -> countText.render());
		LocalizedText.text(usage, () -> usageText.render());
		LocalizedText.text(selection, () -> selectionText.render());
		// Both paging buttons stay disabled until a load result enables them from the returned
		// page counts.
		previous = LocalizedText.action(ui("previous"), "previousMedia", false, () -> load(page - 1));
		next = LocalizedText.action(ui("next"), "nextMedia", false, () -> load(page + 1));
		actions.add(previous);
		actions.add(next);
		use = LocalizedText.action(ui("useSelectedImages"), "useProductImages", true, () -> {
			// Checks the limit again before handing over the selection; updateSelection also
			// disables the button when the limit is exceeded.
			if (retained + selected.size() <= limit) {
				close();
				select.accept(new LinkedHashMap<>(selected));
			}
		});
		if (picker) {
			actions.add(use);
		}
		footer.add(actions, BorderLayout.EAST);
		libraryPage.add(footer, BorderLayout.SOUTH);
		add(libraryPage);
		// One-shot 350 ms timer: a burst of typing produces a single reload of page 0.
		debounce = new Timer(350, event -> load(0));
		debounce.setRepeats(false);
		// Bumping request on each edit makes any load already running for the old text stale at
		// once, before the timer fires.
		search.getDocument().addDocumentListener(WorkspaceUi.listener(() -> { request++; debounce.restart(); }));
		// Enter skips the wait and searches immediately.
		search.addActionListener(event -> { debounce.stop(); load(0); });
		updateSelection();
		load(0);
	}

	private void load(int requestedPage) {
		if (closed) {
			return;
		}
		// The ticket is captured here; the callbacks below compare it with request to detect a
		// newer load, a search edit or close.
		int ticket = ++request;
		// Paging is disabled during a load, so repeated clicks cannot skip pages before the counts
		// arrive.
		previous.setEnabled(false);
		next.setEnabled(false);
		count(ui("loadingImages"));
		body.removeAll();
		body.add(LocalizedText.copy(ui("bringingInYourImages"), 16, Theme.MUTED, false));
		body.revalidate();
		body.repaint();
		String query = search.getText().trim();
		// Math.max keeps the requested page from going below 0.
		WorkspaceUi.background(count, () -> service.media(Math.max(0, requestedPage), query, picker), result -> {
			if (closed || ticket != request) {
				return;
			}
			store = result.store();
			JsonNode data = result.data();
			// Falls back to the requested page when current_page is missing, and to 1 page when
			// total_pages is missing.
			page = data.path("current_page").asInt(requestedPage);
			pages = data.path("total_pages").asInt(1);
			previous.setEnabled(page > 0);
			// For example, page 1 of 3 enables next (2 < 3), while page 2 of 3 disables it.
			next.setEnabled(page + 1 < pages);
			long total = data.path("total_elements").asLong();
			count(ui(total == 1 ? "imagePageCount" : "imagesPageCount", java.util.Map.of("value1", total, "value2", page + 1)));
			usage(ui("usedOf", java.util.Map.of("value1", data.path("used").asText(""), "value2", data.path("allorted").asText(""))));
			// Handles a page that has run past the end, for example after the last image on the
			// last page was deleted: page 3, pages 3 and empty content reloads page 2. The page >
			// 0 test stops this from repeating at page 0.
			if (page > 0 && data.path("content").isEmpty() && page >= pages) {
				load(Math.max(0, pages - 1));
				return;
			}
			// Rows shrink from 234 to 174 pixels when the window is shorter than 650 pixels.
			var grid = new WorkspaceUi.Grid(180, 234, 14) {
				@Override protected int rowHeight() {
					var w = SwingUtilities.getWindowAncestor(this);
					return w != null && w.getHeight() < 650 ? 174 : 234;
				}
			};
			for (JsonNode media : data.path("content")) {
				grid.add(tile(media));
			}
			body.removeAll();
			if (grid.getComponentCount() == 0) {
				// The empty message depends on whether a search filtered the results.
				body.add(LocalizedText.copy(ui(query.isBlank()
						? "yourImageLibraryIsEmptyUploadImagesToGetStarted" : "noMatchingImagesTryAnotherName"), 17, Theme.MUTED, false));
			} else {
				body.add(Theme.scroll(grid));
			}
			body.revalidate();
			body.repaint();
			// Refreshes the footer and the enabled state of the use button after the new page is
			// shown.
			updateSelection();
		}, ex -> {
			// Same staleness check as the success path; an old failure must not replace a newer
			// page.
			if (closed || ticket != request) {
				return;
			}
			count(ui("imagesUnavailable"));
			body.removeAll();
			JPanel failure = Theme.column();
			Theme.add(failure, LocalizedText.copy(error(ex), 14, Theme.color(ColorToken.DANGER), false));
			Theme.gap(failure, 12);
			// Retry asks for the same page that failed.
			Theme.add(failure, LocalizedText.action(ui("tryAgain"), "retryMedia", false, () -> load(requestedPage)));
			body.add(failure, BorderLayout.NORTH);
			body.revalidate();
			body.repaint();
		});
	}

	/**
	 * Builds one card: thumbnail, name, format and size line, then either a select toggle (picker)
	 * or a view button plus a menu (library).
	 */
	private JComponent tile(JsonNode media) {
		String id = media.path("media_id").asText();
		// The outline is blue when the image is already selected, so picks stay marked across
		// pages and reloads.
		Theme.Rounded card = new Theme.Rounded(Theme.color(ColorToken.CARD),
				selected.containsKey(id) ? Theme.BLUE : Theme.color(ColorToken.MEDIA_TILE_EDGE), 16);
		card.setName("media-" + id);
		card.setLayout(new BorderLayout(0, 8));
		card.setBorder(Theme.pad(10, 10));
		String fileName = media.path("file_name").asText(ui("image").render());
		var thumbnail = new ProductImages.Thumbnail(fileName);
		thumbnail.setPreferredSize(new Dimension(160, 116));
		images.load(media.path("url").asText(), thumbnail);
		card.add(thumbnail, BorderLayout.NORTH);
		JPanel details = Theme.column();
		var name = Theme.label(fileName, 13, Theme.INK, true);
		name.setToolTipText(name.getText());
		Theme.add(details, name);
		Theme.gap(details, 5);
		// Shows the extension in upper case, followed by raw_file_dimension or, when that is
		// missing, file_size.
		var metadata = Theme.label(media.path("ext").asText().toUpperCase(java.util.Locale.ROOT) + " · "
				+ media.path("raw_file_dimension").asText(media.path("file_size").asText()), 11, Theme.MUTED, false);
		Theme.add(details, metadata);
		card.add(details);
		JPanel buttons = Theme.panel(new BorderLayout(6, 0));
		if (picker) {
			JToggleButton choose = new JToggleButton("", selected.containsKey(id));
			LocalizedText.text(choose, () -> ui(choose.isSelected() ? "selected" : "select").render());
			choose.setName("selectMedia-" + id);
			choose.setFont(Theme.font(12, true));
			choose.putClientProperty("FlatLaf.style", "arc: 12; selectedBackground: "
					+ Theme.style(ColorToken.ACTION_PRIMARY) + "; selectedForeground: "
					+ Theme.style(ColorToken.ACTION_ON_PRIMARY));
			choose.setPreferredSize(new Dimension(90, 40));
			choose.addActionListener(event -> {
				if (choose.isSelected()) {
					// Refuses a new pick once the limit is reached: retained 3, selected 2, limit
					// 5 gives 5 >= 5, so the toggle is switched back off and the limit message is
					// shown.
					if (retained + selected.size() >= limit) {
						choose.setSelected(false);
						selection(ui("yourPlanAllowsImageRemoveTheCurrentImageInThe", java.util.Map.of("value1", limit)));
						choose.setText(ui("select").render());
						return;
					}
					// Stores a deep copy, so the selection does not depend on the page data it
					// came from.
					selected.put(id, media.deepCopy());
				} else {
					selected.remove(id);
				}
				choose.setText(ui(choose.isSelected() ? "selected" : "select").render());
				card.setOutline(choose.isSelected() ? Theme.BLUE : Theme.color(ColorToken.MEDIA_TILE_EDGE));
				updateSelection();
			});
			buttons.add(choose);
		}
		JButton view = LocalizedText.action(ui("view"), "viewMedia-" + id, false, () -> inspect(media));
		view.setMargin(new Insets(8, 10, 8, 10));
		buttons.add(view, picker ? BorderLayout.EAST : BorderLayout.CENTER);
		if (!picker) {
			// The button's own action does nothing; the listener below builds a new popup menu on
			// each click.
			JButton more = WorkspaceUi.action("⋯", "mediaActions-" + id, false, () -> {});
			LocalizedText.bind(more, "accessible", () -> {
				String accessible = ui("actionsFor", Map.of("value1", fileName)).render();
				more.getAccessibleContext().setAccessibleName(accessible);
				more.setToolTipText(ui("imageActions").render());
			});
			more.addActionListener(event -> {
				JPopupMenu menu = new JPopupMenu();
				JMenuItem copy = LocalizedText.text(new JMenuItem(), ui("copyLink"));
				copy.setName("copyMediaLink-" + id);
				// Copy link is enabled only for web URLs that shareable accepts.
				copy.setEnabled(shareable(media));
				LocalizedText.text(copy, ui("copyLink"));
				LocalizedText.bind(copy, "tooltip", () -> copy.setToolTipText(ui(shareable(media)
						? "copyThisImageSWebAddress"
						: "offlineImagesDoNotHaveAShareableWebLink").render()));
				copy.addActionListener(action -> copyLink(media));
				menu.add(copy);
				JMenuItem remove = LocalizedText.text(new JMenuItem(),
						ui("deleteImage.a8fd01c7"));
				remove.setName("deleteMedia-" + id);
				remove.addActionListener(action -> deleteImage(media));
				menu.add(remove);
				menu.show(more, 0, more.getHeight());
			});
			buttons.add(more, BorderLayout.EAST);
		}
		card.add(buttons, BorderLayout.SOUTH);
		// Cards shorter than 200 pixels get a 66-pixel thumbnail and hide the metadata line; the
		// layout is recalculated on every resize.
		card.addComponentListener(new ComponentAdapter() {
			@Override public void componentResized(ComponentEvent event) {
				thumbnail.setPreferredSize(new Dimension(160, card.getHeight() < 200 ? 66 : 116));
				metadata.setVisible(card.getHeight() >= 200);
				card.revalidate();
			}
		});
		return card;
	}

	/**
	 * Picker mode shows the picked count plus a kept-images note when retained is above 0; library
	 * mode shows the accepted formats. The use button exists in both modes but is only added to
	 * the footer in picker mode.
	 */
	private void updateSelection() {
		selection(picker ? ui("selectedCount", java.util.Map.of("value1", selected.size(), "value2",
				retained > 0 ? ui("existingKept", java.util.Map.of("value1", retained)) : UiText.literal(""))) : ui("jpgPngWebpAndGifImages"));
		use.setEnabled(retained + selected.size() <= limit);
	}

	private void inspect(JsonNode media) {
		// Keeps the current grid or message; load always leaves a child in body, so index 0
		// exists.
		Component library = body.getComponent(0);
		// If request changes while details are open (a load, a search edit or a delete), the
		// library button reloads the page instead of restoring the stale view.
		int version = request;
		JPanel content = Theme.panel(new BorderLayout(20, 12));
		var image = new ProductImages.Thumbnail(media.path("file_name").asText());
		images.load(media.path("url").asText(), image);
		content.add(image);
		JPanel info = Theme.column();
		JPanel actions = Theme.column();
		Theme.add(info, WorkspaceUi.copy(media.path("file_name").asText(), 19, Theme.INK));
		Theme.gap(info, 10);
		var dimensions = Theme.label("", 13, Theme.MUTED, false);
		LocalizedText.text(dimensions, () -> media.path("raw_file_dimension").asText(ui("dimensionsUnavailable").render()));
		Theme.add(info, dimensions);
		Theme.gap(info, 8);
		Theme.add(info, Theme.label(media.path("raw_file_size").asText(media.path("file_size").asText()), 13, Theme.MUTED, false));
		Theme.add(actions, LocalizedText.action(ui("library"), "backFromImageDetails", false, () -> {
			if (closed) {
				return;
			}
			if (version != request) {
				load(page);
				return;
			}
			// The kept view goes through Theme.ensureCurrent before it is added again, as
			// libraryPage does on return from uploads.
			if (library instanceof JComponent retained) {
				Theme.ensureCurrent(retained);
			}
			body.removeAll();
			body.add(library);
			body.revalidate();
			body.repaint();
		}));
		if (!picker) {
			Theme.gap(actions, 6);
			var copyLink = LocalizedText.action(ui("copyLink"), "copyImageLink", false,
					() -> copyLink(media));
			copyLink.setEnabled(shareable(media));
			LocalizedText.bind(copyLink, "tooltip", () -> copyLink.setToolTipText(ui(shareable(media)
					? "copyThisImageSWebAddress"
					: "offlineImagesDoNotHaveAShareableWebLink").render()));
			JPanel row = Theme.panel(new BorderLayout(6, 0));
			row.add(copyLink);
			row.add(LocalizedText.action(ui("delete"), "deleteImageDetails", false,
					() -> deleteImage(media)), BorderLayout.EAST);
			Theme.add(actions, row);
		}
		JPanel sidebar = Theme.panel(new BorderLayout(0, 8));
		sidebar.setPreferredSize(new Dimension(250, 250));
		sidebar.add(Theme.scroll(info));
		sidebar.add(actions, BorderLayout.SOUTH);
		content.add(sidebar, BorderLayout.EAST);
		body.removeAll();
		body.add(content);
		body.revalidate();
		body.repaint();
	}

	/**
	 * Accepts only http or https URLs that have a host and no user info. A URL with no scheme,
	 * such as a relative path, passes null to Set.contains, which throws NullPointerException;
	 * that exception and URI.create's IllegalArgumentException are both caught and give false.
	 */
	private static boolean shareable(JsonNode media) {
		try {
			URI uri = URI.create(media.path("url").asText());
			return java.util.Set.of("https", "http").contains(uri.getScheme())
					&& uri.getHost() != null && uri.getUserInfo() == null;
		} catch (RuntimeException invalid) {
			return false;
		}
	}

	/**
	 * Checks shareable again so the menu item and the detail button cannot copy a URL that was
	 * rejected.
	 */
	private void copyLink(JsonNode media) {
		if (!shareable(media)) {
			return;
		}
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
					new StringSelection(media.path("url").asText()), null);
			selection(ui("imageLinkCopied"));
		} catch (IllegalStateException | SecurityException unavailable) {
			selection(ui("clipboardUnavailableTryAgain"));
		}
	}

	private void deleteImage(JsonNode media) {
		// Deleting is available only in library mode, on an open screen, with no other delete
		// running.
		if (closed || picker || deleting) {
			return;
		}
		// URLs with the alnomex-media: prefix get the wording for removing a copy from this
		// computer; any other URL gets the store-library wording.
		boolean local = media.path("url").asText().startsWith("alnomex-media:");
		UiText description = ui(local
				? "removeThisImageFromThisComputerSLibraryCopiesAlready"
				: "deleteThisImageFromTheStoreLibraryItMayAlso");
		var dialog = new RecordUi.Dialog(this, ui("deleteImage.6aee1566"),
				description, "deleteLibraryImage");
		Theme.add(dialog.body, RecordUi.copy(media.path("file_name")
				.asText(ui("image").render()), 16, Theme.INK));
		Theme.gap(dialog.body, 12);
		Theme.add(dialog.body, LocalizedText.copy(ui("originalFilesOnYourComputerAreKept"),
					12, Theme.MUTED, false));
		JButton confirm = LocalizedText.action(ui("deleteImage"), "confirmDeleteLibraryImage", true, () -> {});
		confirm.putClientProperty("FlatLaf.style", "background: "
				+ Theme.style(ColorToken.ACTION_DESTRUCTIVE)
				+ "; foreground: " + Theme.style(ColorToken.ACTION_ON_DESTRUCTIVE)
				+ "; focusedBackground: " + Theme.style(ColorToken.ACTION_DESTRUCTIVE)
				+ "; hoverBackground: " + Theme.style(ColorToken.ACTION_DESTRUCTIVE_HOVER)
				+ "; pressedBackground: " + Theme.style(ColorToken.ACTION_DESTRUCTIVE_PRESSED)
				+ "; borderColor: " + Theme.style(ColorToken.ACTION_DESTRUCTIVE));
		// One-element array so the lambdas below can swap the message while the registered
		// supplier keeps rendering the current value.
		UiText[] dialogText = { UiText.literal("") };
		LocalizedText.text(dialog.message, () -> dialogText[0].render());
		confirm.addActionListener(event -> {
			if (deleting) {
				return;
			}
			// The flag is set before the background call, so canLeave refuses to leave until the
			// call finishes.
			deleting = true;
			dialog.busy(true);
			confirm.setEnabled(false);
			dialogText[0] = ui("deletingImage");
			dialog.message.setText(dialogText[0].render());
			WorkspaceUi.background(dialog.message, () -> {
				service.deleteLibraryImage(media.path("media_id").asText());
				return true;
			}, done -> {
				deleting = false;
				dialog.busy(false);
				dialog.dispose();
				if (closed) {
					return;
				}
				selected.remove(media.path("media_id").asText());
				load(page);
			}, failure -> {
				// On failure the dialog stays open with the error, and confirm stays disabled, so
				// the user must close the dialog and refresh.
				deleting = false;
				dialog.busy(false);
				dialogText[0] = failure.getMessage() == null
						? ui("deletionCouldNotBeConfirmedCloseThisDialogAndRefresh")
						: ui("closeAndRefreshTheLibraryBeforeTryingAgain", Map.of("value1", failure.getMessage()));
				dialog.message.setText(dialogText[0].render());
			});
		});
		dialog.footer.add(confirm);
		RecordUi.fit(dialog, this, 520, 370);
		CameraCaptureDialog.fitLocation(dialog, this);
		dialog.setVisible(true);
	}

	private void openUploads() {
		if (closed || uploadScreen != null) {
			return;
		}
		// A running timer means typed search text has not been applied yet; it is stopped so it
		// cannot fire while the library is hidden, and the search runs on return instead.
		boolean pendingSearch = debounce.isRunning();
		debounce.stop();
		// Uploaded images join the selection only in picker mode, only while there is room
		// (strictly below limit) and only when the result has a media_id.
		uploadScreen = new ImageUploadScreen(service, !picker, result -> {
			if (picker && retained + selected.size() < limit && !result.path("media_id").asText().isBlank()) {
				selected.put(result.path("media_id").asText(), result.deepCopy());
			}
		}, changed -> {
			// Restores the library page, then reloads page 0 for a pending search, the current
			// page when uploads changed the library, or nothing.
			uploadScreen = null;
			Theme.ensureCurrent(libraryPage);
			removeAll();
			add(libraryPage);
			updateSelection();
			if (pendingSearch) {
				load(0);
			} else if (changed) {
				load(page);
			}
			revalidate();
			repaint();
			upload.requestFocusInWindow();
		});
		removeAll();
		add(uploadScreen);
		revalidate();
		repaint();
	}

	/**
	 * If the screen is closed or the upload screen is already open, openUploads does nothing; the
	 * files are then added only when an upload screen exists.
	 */
	public void uploadFiles(List<java.io.File> files) {
		openUploads();
		if (uploadScreen != null) {
			uploadScreen.addFiles(files);
		}
	}

	/**
	 * Leaving is blocked while a delete runs, and otherwise depends on the upload screen when it
	 * is open.
	 */
	public boolean canLeave() {
		if (deleting) {
			return false;
		}
		return uploadScreen == null || uploadScreen.canLeave();
	}

	/**
	 * Bumping request makes every pending load callback and any open detail view stale; the timer
	 * is stopped so no further search load starts.
	 */
	public void close() {
		closed = true;
		request++;
		debounce.stop();
		if (uploadScreen != null) {
			uploadScreen.close();
		}
	}

	/**
	 * Stores the text for later re-rendering and shows it at once.
	 */
	private void count(UiText text) { countText = text; count.setText(text.render()); }
	private void usage(UiText text) { usageText = text; usage.setText(text.render()); }
	private void selection(UiText text) { selectionText = text; selection.setText(text.render()); }
	/**
	 * A null exception message becomes an empty literal.
	 */
	private static UiText error(Exception error) { return UiText.literal(error.getMessage() == null ? "" : error.getMessage()); }

	/**
	 * Every key is looked up under the media.productMediaScreen. prefix.
	 */
	private static UiText ui(String suffix) {
		return UiText.key(PREFIX + suffix);
	}

	private static UiText ui(String suffix, Map<String, ?> values) {
		return UiText.key(PREFIX + suffix, values);
	}
	private static final String PREFIX = "media.productMediaScreen.";
}

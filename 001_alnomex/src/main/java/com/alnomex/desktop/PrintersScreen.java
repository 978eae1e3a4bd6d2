/*
 * Builds the store's printer setup workspace: a sharing card for this computer's print station,
 * receipt and barcode printer cards, an optional remote-stations card, recent print activity, and
 * banners for notices and errors. Data comes in through refresh, which hands
 * WorkspaceUi.background a producer of a Snapshot (saved outputs, discovered devices, station jobs
 * and failure) and stores the result. rebuild then clears the body column and fills it again from
 * that snapshot and from the notice, problem and remote-station fields. A three-second timer runs
 * only while the panel is showing and keeps calling refresh, and a fingerprint string in last
 * stops identical polls from rebuilding. Printer setup, station enabling and going back are
 * delegated to the functional objects passed to the constructor, and optional actions arrive later
 * through setters such as defaults, receiptSettings and manageDevices.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/** Store-facing setup for assigning computer printers and sharing them with approved devices. */
final class PrintersScreen extends JPanel {
	/**
	 * Prepended by both ui helpers, so every text key used here shares one namespace.
	 */
	private static final String PREFIX = "desktop.printersScreen.";
	private final LocalStore local;
	private final LabelPrinting printing;
	/**
	 * Read again on each refresh, rebuild and click instead of being cached, so a station created
	 * or replaced later is picked up. It may return null, and every use here checks for that.
	 */
	private final java.util.function.Supplier<SharedPrintAgent> agent;
	/**
	 * A nonblank value is shown as the sharing status while the station is not ready. In refresh
	 * it also ends the working state.
	 */
	private final java.util.function.Supplier<UiText> startup;
	/**
	 * Called with a purpose and printer name to open printer setup. The add button passes an empty
	 * name and each row's edit button passes its printer.
	 */
	private final java.util.function.BiConsumer<PrinterPurpose, String> setup;
	private final java.util.function.Consumer<PrintStationDialogs.Setup> stationEnable;
	private final boolean sharingAccess;
	private final JPanel body = Theme.column();
	private final WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
	private final JScrollPane scrolling = Theme.scroll(holder);
	private final javax.swing.Timer timer;
	private final String store;
	/**
	 * Empty until the first refresh completes, so the first rebuild draws empty printer cards and
	 * the no-prints-yet state.
	 */
	private Snapshot snapshot = new Snapshot(List.of(), List.of(), List.of(), "", UiText.literal(""));
	/**
	 * True while a refresh is in flight. refresh returns early while it is set, so timer ticks
	 * never stack background work.
	 */
	private boolean loading;
	/**
	 * Set while an enable or pause is underway. It disables the enable and pause buttons and makes
	 * their handlers ignore clicks.
	 */
	private boolean working;
	private final boolean offline;
	private Runnable receiptCustomization;
	private Runnable defaultSelection;
	/**
	 * Hidden until defaults supplies an action. The handler still checks for null because defaults
	 * can clear the action again.
	 */
	private final JButton defaults =
			LocalizedText.action(ui("printDestinations"), "printerDefaults", false, () -> {
				if (defaultSelection != null)
					defaultSelection.run();
			});

	void defaults(Runnable action) {
		defaultSelection = action;
		// Passing null hides the button again.
		defaults.setVisible(action != null);
	}

	void receiptSettings(Runnable action) {
		receiptCustomization = action;
		// Rebuilds at once, so the customize button in the receipt card appears or disappears
		// without waiting for the next poll.
		rebuild();
	}

	private Runnable deviceManagement;

	void manageDevices(Runnable action) {
		// Rebuilds so the manage-devices button's enabled state follows the new action
		// immediately.
		deviceManagement = action;
		rebuild();
	}

	List<LocalStore.PrinterOutput> stationOutputs() {
		// Returns an unmodifiable copy, so callers cannot change the outputs held in the current
		// snapshot.
		return List.copyOf(snapshot.outputs());
	}

	private RemotePrintStations remoteStations;
	private String remoteStoreId = "";

	/**
	 * A non-null source makes rebuild show the remote card instead of any failure card. storeId is
	 * also compared with the station's store id to detect a station bound to another store.
	 */
	void remoteStations(RemotePrintStations stations, String storeId) {
		remoteStations = stations;
		remoteStoreId = storeId;
		rebuild();
	}

	private UiText remoteStationsFailure = UiText.literal("");

	void remoteStationsUnavailable(String failure) {
		remoteStationsUnavailable(UiText.literal(failure));
	}

	/**
	 * The failure card appears only while remoteStations is null and this text renders nonblank.
	 */
	void remoteStationsUnavailable(UiText failure) {
		remoteStationsFailure = failure;
		rebuild();
	}

	private UiText notice = UiText.literal("");
	private UiText problem = UiText.literal("");
	/**
	 * Fingerprint of the state last drawn by refresh. Setting it to empty forces the next
	 * successful refresh to rebuild.
	 */
	private String last = "";
	/**
	 * Grid holding the two printer cards. It is replaced on every rebuild and re-laid out by
	 * layoutGroups when the panel is resized.
	 */
	private JPanel groups;
	private static final Color EDGE = Theme.color(ColorToken.PRINT_EDGE);
	private static final Color SOFT = Theme.color(ColorToken.PRINT_SOFT);
	private static final Color SECONDARY = Theme.color(ColorToken.PRINT_TEXT_SECONDARY);

	/** Captures discovery outside the event thread and survives one-off printer-query failures. */
	private record Snapshot(List<LocalStore.PrinterOutput> outputs, List<LabelPrinting.Device> devices,
																	List<SharedPrintStore.Job> jobs, String status, UiText failure) {}

	PrintersScreen(LocalStore local, LabelPrinting printing, String store, boolean sharingAccess,
			java.util.function.Supplier<SharedPrintAgent> agent,
			java.util.function.Supplier<UiText> startup,
			java.util.function.BiConsumer<PrinterPurpose, String> setup,
			java.util.function.Consumer<PrintStationDialogs.Setup> stationEnable, Runnable back) {
		// Convenience path for the normal case; it delegates with offline set to false.
		this(local, printing, store, sharingAccess, agent, startup, setup, stationEnable, back,
				false);
	}

	/**
	 * When offline is true, rebuild leaves out the remote-stations card, the activity card and the
	 * sharing controls, and the readiness texts speak only of local printing.
	 */
	PrintersScreen(LocalStore local, LabelPrinting printing, String store, boolean sharingAccess,
			java.util.function.Supplier<SharedPrintAgent> agent,
			java.util.function.Supplier<UiText> startup,
			java.util.function.BiConsumer<PrinterPurpose, String> setup,
			java.util.function.Consumer<PrintStationDialogs.Setup> stationEnable, Runnable back,
			boolean offline) {
		super(new BorderLayout());
		this.local = local;
		this.printing = printing;
		this.store = store;
		this.offline = offline;
		this.sharingAccess = sharingAccess;
		this.agent = agent;
		this.startup = startup;
		this.setup = setup;
		this.stationEnable = stationEnable;
		setName("printersWorkspace");
		setBackground(Theme.color(ColorToken.PRINT_CANVAS));
		JPanel heading = Theme.panel(new BorderLayout(18, 0));
		heading.setBorder(Theme.pad(22, 32));
		heading.add(LocalizedText.action(
				ui("back"), "printersBack", false, back), BorderLayout.WEST);
		JPanel title = Theme.column();
		Theme.add(title, LocalizedText.text(Theme.label("", 28, Theme.INK, true),
				ui("printers")));
		Theme.gap(title, 6);
		Theme.add(title, LocalizedText.text(Theme.label("", 13, SECONDARY, false),
				ui("setupPaperAndPrinting", java.util.Map.of("value1", store))));
		heading.add(title);
		JButton refresh = LocalizedText.action(
				ui("refresh"), "printersRefresh", false, this::refresh);
		refresh.setIcon(new Theme.Glyph("refresh", 16, SECONDARY));
		refresh.setPreferredSize(new Dimension(122, 46));
		defaults.setVisible(false);
		JPanel headingActions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		headingActions.add(defaults);
		headingActions.add(refresh);
		heading.add(headingActions, BorderLayout.EAST);
		add(heading, BorderLayout.NORTH);
		holder.setBorder(Theme.pad(0, 32));
		holder.add(body, BorderLayout.NORTH);
		scrolling.setName("printersScroll");
		add(scrolling);
		// Polls every 3000 ms. The hierarchy listener below starts the timer and refreshes at once
		// when the panel becomes visible, and stops it when the panel is hidden, so no polling
		// happens off screen.
		timer = new javax.swing.Timer(3000, e -> refresh());
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0) {
				if (isShowing()) {
					timer.start();
					refresh();
				} else
					timer.stop();
			}
		});
		addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentResized(java.awt.event.ComponentEvent e) {
				// A resize re-evaluates whether the two printer cards fit side by side.
				layoutGroups();
			}
		});
		// First draw from the empty snapshot; real data arrives when the panel is first shown.
		rebuild();
	}

	/**
	 * Picks the readiness text in order: offline or no sharing access gives the local-only text,
	 * then a missing or disabled station gives the station-off text, and otherwise the
	 * outputs-refreshed text. Clearing last makes sure the notice is drawn even when the snapshot
	 * has not changed.
	 */
	void saved(PrinterPurpose purpose) {
		SharedPrintAgent station = agent.get();
		UiText printer = ui(purpose == PrinterPurpose.RECEIPTS
				? "receiptPrinter"
				: "barcodePrinter");
		UiText readiness = offline || !sharingAccess
				? ui("yourPrinterIsReadyForLocalPrinting")
				: station == null || !station.enabled()
				? ui("yourPrinterIsReadyLocallyThePrintStationRemainsOff")
				: ui("yourActivePrintStationHasRefreshedItsLocalOutputs");
		notice = ui("printerSaved", java.util.Map.of("value1", printer,
				"value2", readiness));
		last = "";
		refresh();
	}

	void refresh() {
		// Skips the call while an earlier refresh has not finished. Its result handler resets
		// loading, and so does its failure handler.
		if (loading)
			return;
		loading = true;
		WorkspaceUi.background(() -> {
			SharedPrintAgent station = agent.get();
			// Without a station, jobs are empty, the status is Off and the failure is blank. With
			// a station, jobs and failure text come from it, and the status is Ready only when it
			// is enabled.
			return new Snapshot(local.printerOutputs(), printing.discover(),
					station == null ? List.of() : station.jobs(),
					station == null || !station.enabled() ? "Off" : "Ready",
					station == null ? UiText.literal("") : SharedPrintText.text(station.failure()));
		}, result -> {
			loading = false;
			snapshot = result;
			// A successful poll clears any earlier check problem. That also removes the warning
			// banner unless the snapshot carries its own failure.
			problem = UiText.literal("");
			SharedPrintAgent station = agent.get();
			// Once the station reports enabled, working ends and the starting notice is replaced
			// by the ready notice. If the station is still off but startup text is present,
			// working also ends, so the enable button becomes usable again.
			if (working && station != null && station.enabled()) {
				working = false;
				if (notice.key() != null && notice.key().endsWith("startingPrintStation"))
					notice = ui("printStationIsReadyForApprovedLocalDevices");
			} else if (working && !startup.get().render().isBlank())
				working = false;
			// Combines the record's generated toString of the snapshot with station fields the
			// snapshot does not hold, plus the current notice and problem. For example, one more
			// connected client changes the client count and forces a rebuild, while a tick with
			// identical data leaves the UI untouched.
			String key = result.toString()
					+ (station == null
							? ""
							: station.enabled() + ":"
									+ station.autoStart() + ":"
									+ station.address() + ":"
									+ station.lanAddress() + ":"
									+ station.selectedOutputIds() + ":"
									+ station.clients().size())
					+ notice + problem;
			if (!last.equals(key)) {
				last = key;
				rebuild();
			}
		}, ex -> {
			// Releases loading so the next tick can retry. The error is shown as a problem banner
			// while the previous snapshot is kept.
			loading = false;
			problem = ui("savedPrintersCouldNotBeChecked",
					java.util.Map.of("value1", SharedPrintText.problem(ex)));
			rebuild();
		});
	}

	/**
	 * Recreates every block from the fields, so callers change notice, problem, snapshot or the
	 * remote fields first and then call this.
	 */
	private void rebuild() {
		// The viewport position is captured before clearing and restored at the end, so periodic
		// rebuilds do not throw the view back to the top.
		Point position = scrolling.getViewport().getViewPosition();
		body.removeAll();
		if (!notice.render().isBlank()) {
			block(body, banner(notice, Theme.color(ColorToken.SUCCESS_BACKGROUND),
					Theme.color(ColorToken.SUCCESS)));
			Theme.gap(body, 16);
		}
		block(body, sharing());
		Theme.gap(body, 20);
		// Starts as one row of two cards; layoutGroups near the end switches to a stacked layout
		// when the panel is narrow.
		groups = Theme.panel(new GridLayout(1, 2, 18, 18));
		groups.add(printers(PrinterPurpose.RECEIPTS));
		groups.add(printers(PrinterPurpose.LABELS));
		block(body, groups);
		Theme.gap(body, 20);
		// A configured remote source takes priority. The failure card appears only when there is
		// no source and the failure text is nonblank.
		if (!offline && remoteStations != null) {
			block(body, remoteStations());
			Theme.gap(body, 20);
		} else if (!offline && !remoteStationsFailure.render().isBlank()) {
			block(body, remoteStationsUnavailable());
			Theme.gap(body, 20);
		}
		JPanel activity = card();
		JPanel top = Theme.panel(new BorderLayout());
		top.add(LocalizedText.text(Theme.label("", 18, Theme.INK, true),
				ui("recentPrintActivity")));
		top.add(LocalizedText.text(Theme.label("", 11, SECONDARY, false),
				ui("fromPairedDevices")), BorderLayout.EAST);
		Theme.add(activity, top);
		Theme.gap(activity, 8);
		Theme.add(activity, LocalizedText.copy(ui("printsSentToThisComputerAppearHereSentMeansAccepted"), 12,
				SECONDARY, false));
		Theme.gap(activity, 16);
		if (snapshot.jobs().isEmpty()) {
			JPanel empty = Theme.panel(new BorderLayout(14, 0));
			empty.setBorder(Theme.pad(12, 0));
			empty.add(icon("receipt", SOFT, SECONDARY, 42), BorderLayout.WEST);
			JPanel words = Theme.column();
			Theme.add(words, LocalizedText.text(Theme.label("", 14, Theme.INK, true),
					ui("noPrintsYet")));
			Theme.gap(words, 5);
			Theme.add(words, LocalizedText.copy(ui("printJobsAcceptedFromAnApprovedLocalDeviceWillAppear"), 12,
					SECONDARY, false));
			empty.add(words);
			Theme.add(activity, empty);
		} else
			for (SharedPrintStore.Job job : snapshot.jobs().stream().limit(5).toList()) {
				JPanel row = Theme.panel(new BorderLayout(18, 5));
				row.setBorder(Theme.pad(10, 0));
				JPanel text = Theme.column();
				Theme.add(text, LocalizedText.text(Theme.label("", 13, Theme.INK, true),
						ui(job.purpose().equals("RECEIPT")
								? "receipt"
								: "barcodeLabels")));
				Theme.gap(text, 5);
				Theme.add(text, LocalizedText.copy(job.messageText(), 12, SECONDARY, false));
				row.add(text);
				JPanel meta = Theme.column();
				// Only the SENT_TO_PRINTER state gets a green badge. Every other state shows its
				// localized outcome in the secondary color.
				Theme.add(meta, badge(outcome(job.state()),
						job.state().equals("SENT_TO_PRINTER")
								? Theme.GREEN
								: SECONDARY));
				Theme.gap(meta, 6);
				Theme.add(meta, Theme
						.label(DisplayDates
								.dateTime(java.time.Instant.ofEpochMilli(job.created())), 11, SECONDARY,
								false));
				row.add(meta, BorderLayout.EAST);
				Theme.add(activity, row);
			}
		// The activity card is always built but is added only when the screen is online.
		if (!offline)
			block(body, activity);
		// A refresh problem outranks the station failure carried in the snapshot, so at most one
		// warning banner appears.
		UiText error = problem.render().isBlank() ? snapshot.failure() : problem;
		if (!error.render().isBlank()) {
			Theme.gap(body, 14);
			block(body, banner(error, Theme.color(ColorToken.WARNING_BACKGROUND),
					Theme.color(ColorToken.WARNING)));
		}
		Theme.gap(body, 24);
		layoutGroups();
		body.revalidate();
		body.repaint();
		// The restore is deferred so it runs after the queued revalidation has sized the new
		// content.
		SwingUtilities.invokeLater(() -> scrolling.getViewport().setViewPosition(position));
	}

	private JPanel sharing() {
		JPanel card = card();
		card.setLayout(new BorderLayout(18, 12));
		SharedPrintAgent station = agent.get();
		boolean empty = snapshot.outputs().isEmpty();
		boolean ready = station != null && station.enabled();
		// True only when both the station and this screen have a nonblank store id and the two
		// differ. In that case the enable button is disabled and the detail text asks for an
		// identity reset.
		boolean boundElsewhere = station != null
				&& !station.storeId().isBlank()
				&& !remoteStoreId.isBlank()
				&& !station.storeId().equals(remoteStoreId);
		UiText startupText = startup.get();
		// The first matching case wins: no saved outputs, then an enabled station, then any
		// startup text, and otherwise the local-only message.
		UiText status = empty
				? ui("noPrintersSetUp")
				: ready
				? ui("readyForApprovedLocalDevices")
					: !startupText.render().isBlank()
					? startupText
						: ui("localPrintingIsReadyOtherDevicesCannotUseItYet");
		JPanel text = Theme.column();
		JPanel first = Theme.panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		first.add(LocalizedText.text(Theme.label("", 17, Theme.INK, true),
				station == null
						? ui("thisComputer")
						: UiText.literal(station.name())));
		first.add(Box.createHorizontalStrut(12));
		JLabel state = badge(
				ui(empty ? "setup" : ready ? "ready" : "off"),
				ready ? Theme.GREEN : SECONDARY);
		state.setName("printerSharingBadge");
		first.add(state);
		// Renaming is offered only for an existing, enabled station when the user has sharing
		// access.
		if (station != null && sharingAccess && ready) {
			JButton rename = LocalizedText
					.text(new JButton(), ui("rename"));
			rename.setName("renamePrintStation");
			rename.setFont(Theme.font(11, true));
			rename.setForeground(Theme.BLUE);
			rename.setBorderPainted(false);
			rename.setContentAreaFilled(false);
			rename.setMargin(new Insets(2, 12, 2, 4));
			rename.addActionListener(e -> {
				String value = PrintStationDialogs.input(this,
						ui("chooseAComputerNameYourTeamWillRecognize")
								.render(),
						ui("renameComputer")
								.render(),
						station.name());
				// A null result means the dialog was dismissed, so nothing is sent.
				if (value == null)
					return;
				WorkspaceUi.background(() -> {
					// The name is trimmed before it is sent. On success, clearing last makes the
					// next refresh redraw the new title; on failure a problem banner is shown.
					station.rename(value.trim());
					return null;
				}, ignored -> {
					last = "";
					refresh();
				}, ex -> {
					problem = SharedPrintText.problem(ex);
					rebuild();
				});
			});
			first.add(rename);
		}
		Theme.add(text, first);
		Theme.gap(text, 9);
		JTextArea note = LocalizedText.copy(status, 13, Theme.INK, false);
		note.setName("printerSharingStatus");
		Theme.add(text, note);
		Theme.gap(text, 5);
		UiText detail;
		// Checked in this order: offline, no sharing access, no printers, station bound to another
		// store, not ready. Only an enabled station in this store shows its addresses and its
		// shared-output and client counts.
		if (offline)
			detail = ui("usePrintersInstalledOnThisComputerNetworkSharingIsUnavailable");
		else if (!sharingAccess)
			detail = ui("useLocalPrintersOrAnApprovedPrintStationManagersControl");
		else if (empty)
			detail = ui("addAReceiptOrBarcodePrinterBelowBeforeEnablingThis");
		else if (boundElsewhere)
			detail = ui("thisPrintStationBelongsToAnotherStoreResetItsIdentity");
		else if (!ready)
			detail = ui("enableItForNearbyDevicesOnThisComputerOrThe");
		else {
			// Blank addresses are shown as starting or unavailable instead of as empty text.
			UiText localAddress = station.address().isBlank()
					? ui("starting")
					: UiText.literal(station.address());
			UiText networkAddress = station.lanAddress().isBlank()
					? ui("unavailable")
					: UiText.literal(station.lanAddress());
			detail = ui("thisComputerSameWiFiSharedOutputsConnectedDevices",
					java.util.Map.of("value1", localAddress, "value2",
							networkAddress, "value3",
							station.selectedOutputIds().size(),
							"value4", station.clients().size()));
		}
		Theme.add(text, LocalizedText.copy(detail, 12, SECONDARY, false));
		card.add(icon("printer",
				Theme.color(ColorToken.PRINT_ICON_BLUE_BACKGROUND),
				Theme.BLUE, 52), BorderLayout.WEST);
		card.add(text);
		// Controls appear only with sharing access, at least one saved printer and an online
		// screen.
		if (sharingAccess && !empty && !offline) {
			boolean canReset = station != null
					&& !station.storeId().isBlank();
			// The row count matches the buttons added below. Ready gives 3 rows (connect, manage,
			// pause). Off with a store id gives 2 rows (enable, reset). Otherwise there is 1 row
			// with enable alone.
			JPanel controls = Theme.panel(new GridLayout(
					ready ? 3 : canReset ? 2 : 1, 1, 0, 8));
			if (!ready) {
				JButton enable = LocalizedText
						.action(ui(station == null
										? "preparingPrintStation"
										: "enablePrintStation"),
								"enablePrintStation", true, () -> {
									if (working)
										return;
									PrintStationDialogs.Setup selected = PrintStationDialogs
											.enable(this, station, snapshot.outputs());
									// A null setup from the dialog means the user cancelled.
									if (selected == null)
										return;
									// Working and the starting notice are set and drawn before
									// stationEnable runs. refresh later clears working once the
									// station reports enabled.
									working = true;
									notice = ui("startingPrintStation");
									rebuild();
									stationEnable.accept(selected);
								});
				// Disabled while working, while no station exists yet (the label then reads as
				// preparing), or when the station belongs to another store.
				enable.setEnabled(!working && station != null && !boundElsewhere);
				controls.add(enable);
				if (canReset)
					controls.add(LocalizedText
							.action(ui("resetStationIdentity"), "resetPrintStationIdentity",
									false, () -> PrintStationDialogs
											.resetIdentity(this, station, () -> {
												notice = ui("printStationIdentityResetAllDevicesWereRevokedEnableIt");
												last = "";
												refresh();
											})));
			} else {
				controls.add(LocalizedText
						.action(ui("connectADevice"), "connectPrintDevice", true, () -> PrintStationDialogs
								.connect(this, station, snapshot.outputs(), () -> {
									last = "";
									refresh();
								})));
				JButton manage = LocalizedText.action(
						ui("manageDevices"), "managePrintDevices", false, () -> {
							if (deviceManagement != null)
								deviceManagement.run();
						});
				// Stays disabled until manageDevices supplies an action.
				manage.setEnabled(deviceManagement != null);
				controls.add(manage);
				JButton pause = LocalizedText
						.action(ui("pauseStation"), "pausePrintStation", false, () -> {
							if (working)
								return;
							working = true;
							notice = UiText.literal("");
							// Clearing the notice before the pause prevents a stale message from
							// remaining. Both outcomes reset working, and only success clears
							// last, which forces the next refresh to redraw.
							WorkspaceUi.background(() -> {
								station.userPause();
								return null;
							}, ignored -> {
								working = false;
								notice = ui("printStationPausedLocalPrintingRemainsReady");
								last = "";
								refresh();
							}, ex -> {
								working = false;
								problem = SharedPrintText.problem(ex);
								rebuild();
							});
						});
				pause.setEnabled(!working);
				controls.add(pause);
			}
			// GridBagLayout with default constraints keeps the controls at their preferred size
			// and centred vertically beside the text.
			JPanel holder = Theme.panel(new GridBagLayout());
			holder.add(controls);
			card.add(holder, BorderLayout.EAST);
		}
		return card;
	}

	private JPanel printers(PrinterPurpose purpose) {
		boolean receipts = purpose == PrinterPurpose.RECEIPTS;
		UiText noun = ui(receipts ? "receipt" : "barcode");
		UiText title = ui(receipts ? "receiptPrinters" : "barcodePrinters");
		// Each card lists only the saved outputs whose purpose matches, so an output appears in
		// exactly one of the two cards.
		List<LocalStore.PrinterOutput> outputs = snapshot.outputs().stream()
				.filter(p -> p.purpose() == purpose).toList();
		JPanel card = card();
		JPanel top = Theme.panel(new BorderLayout(12, 0));
		JPanel titleGroup = Theme.column();
		Theme.add(titleGroup, LocalizedText.text(Theme.label("", 19, Theme.INK, true),
				title));
		Theme.gap(titleGroup, 7);
		Theme.add(titleGroup, LocalizedText.copy(ui(receipts ? "forRetailAndDiningCheckoutReceipts" : "forProductBarcodeLabels"), 12,
				SECONDARY, false));
		top.add(titleGroup);
		top.add(icon(receipts ? "receipt" : "barcode",
				Theme.color(receipts
						? ColorToken.PRINT_ICON_GREEN_BACKGROUND
						: ColorToken.PRINT_ICON_PALE_BACKGROUND),
				receipts ? Theme.GREEN : Theme.BLUE, 42), BorderLayout.EAST);
		// Caps the header height so the card's vertical layout does not stretch it.
		top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));
		Theme.add(card, top);
		Theme.gap(card, 18);
		if (receipts && receiptCustomization != null) {
			Theme.add(card, LocalizedText
					.action(ui("customizeReceipts"),
							"printersReceiptSettings", false, receiptCustomization));
			Theme.gap(card, 12);
		}
		if (outputs.isEmpty()) {
			JPanel empty = new Theme.Rounded(SOFT, null, 14);
			empty.setLayout(new BorderLayout(0, 7));
			empty.setBorder(Theme.pad(18, 16));
			empty.add(LocalizedText.text(Theme.label("", 14, Theme.INK, true),
					ui("noPrinterYet", java.util.Map.of("value1", noun))),
					BorderLayout.NORTH);
			empty.add(LocalizedText.copy(ui(receipts ? "addOneWhenYouReReadyToPrintCheckoutReceipts" : "onlyNeedReceiptsYouCanLeaveThisSectionEmpty"), 12,
					SECONDARY, false));
			empty.setMaximumSize(new Dimension(Integer.MAX_VALUE, 94));
			Theme.add(card, empty);
			Theme.gap(card, 16);
		} else
			for (LocalStore.PrinterOutput output : outputs) {
				JPanel row = new Theme.Rounded(SOFT,
						Theme.color(ColorToken.PRINT_ROW_EDGE), 14);
				row.setLayout(new BorderLayout(12, 8));
				row.setBorder(Theme.pad(12, 16));
				row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 122));
				JPanel text = Theme.column();
				Theme.add(text, Theme.label(output.printer(), 14, Theme.INK, true));
				Theme.gap(text, 7);
				// Settings are looked up by purpose and printer name to show the paper width in
				// millimetres, and the height as well for labels.
				PrinterSettings settings = local.printerSettings(purpose,
						output.printer(), 203);
				Theme.add(text, LocalizedText
						.text(Theme.label("", 12, SECONDARY, false),
								receipts
										? ui("mmReceiptRoll",
												java.util.Map.of("value1",
														settings.widthMm()))
										: ui("mmLabels",
												java.util.Map.of("value1",
														settings.widthMm(),
														"value2", settings
																.heightMm()))));
				row.add(text);
				JPanel bottom = Theme.panel(new BorderLayout(8, 0));
				// Matches the discovered device by exact name and takes the first match. A printer
				// that is missing from discovery or not accepting jobs shows as unavailable with a
				// warning-colored badge.
				LabelPrinting.Device device = snapshot.devices().stream()
						.filter(d -> d.name().equals(output.printer())).findFirst()
						.orElse(null);
				boolean available = device != null && device.accepting();
				SharedPrintAgent station = agent.get();
				// An available printer reads as shared through the station only when the station
				// is enabled and this output's id is among its selected outputs; otherwise it
				// reads as ready on this computer.
				UiText state = !available
						? ui("printerUnavailable")
						: station != null
						&& station.enabled()
						&& station.selectedOutputIds().contains(output.id())
								? ui("availableThrough",
										java.util.Map.of("value1",
										station.name()))
								: ui("readyOnThisComputer");
				bottom.add(badge(state,
						available
								? Theme.GREEN
								: Theme.color(ColorToken.WARNING)),
						BorderLayout.WEST);
				// The component name carries the output id, so each row's button has a distinct
				// name.
				JButton edit = LocalizedText.action(ui("testSettings"),
						"printerSettings-"
								+ output.id(),
						false, () -> setup.accept(purpose, output.printer()));
				bottom.add(edit, BorderLayout.EAST);
				row.add(bottom, BorderLayout.SOUTH);
				Theme.add(card, row);
				Theme.gap(card, 12);
			}
		// The glue absorbs spare height, which pushes the add button to the bottom when the grid
		// cell is taller than the card's content.
		card.add(Box.createVerticalGlue());
		JButton add = LocalizedText.action(ui("addPrinter", java.util.Map.of("value1", noun)), "addPrinter-"
				+ (receipts ? "receipt" : "barcode"), true, () -> setup.accept(purpose, ""));
		add.setHorizontalAlignment(SwingConstants.CENTER);
		add.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
		Theme.add(card, add);
		return card;
	}

	private JPanel remoteStations() {
		JPanel card = card();
		JPanel top = Theme.panel(new BorderLayout(12, 0));
		JPanel heading = Theme.column();
		Theme.add(heading, LocalizedText.text(Theme.label("", 19, Theme.INK, true),
				ui("remotePrintStations")));
		Theme.gap(heading, 6);
		Theme.add(heading, LocalizedText.copy(ui("useAPhysicalPrinterAttachedToAnotherAlnomexWorkstationOn"),
				12, SECONDARY, false));
		top.add(heading);
		top.add(icon("printer", Theme.color(ColorToken.PRINT_ICON_PALE_BACKGROUND),
				Theme.BLUE,
				42), BorderLayout.EAST);
		Theme.add(card, top);
		Theme.gap(card, 16);
		// The destinations are read from the remote source each time the card is built, so changes
		// made through its dialogs show up on the next rebuild.
		List<RemotePrintStations.Destination> destinations = remoteStations
				.list(remoteStoreId);
		if (destinations.isEmpty()) {
			JPanel empty = new Theme.Rounded(SOFT,
					Theme.color(ColorToken.PRINT_ROW_EDGE), 14);
			empty.setLayout(new BorderLayout());
			empty.setBorder(Theme.pad(16, 16));
			empty.add(LocalizedText.copy(ui("noRemoteStationsConnectedPairOneHereDoNotAdd"), 12,
					SECONDARY,
					false));
			empty.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
			Theme.add(card, empty);
			Theme.gap(card, 14);
		} else
			for (RemotePrintStations.Destination destination : destinations) {
				JPanel row = new Theme.Rounded(SOFT,
						Theme.color(ColorToken.PRINT_ROW_EDGE), 14);
				row.setLayout(new BorderLayout(14, 7));
				row.setBorder(Theme.pad(13, 16));
				JPanel words = Theme.column();
				Theme.add(words, Theme.label(destination.stationName(), 14, Theme.INK,
						true));
				Theme.gap(words, 5);
				// Joins one localized entry per output, separated by a spaced middle dot. With no
				// outputs the result is blank, and the no-approved-outputs text is appended
				// directly after the endpoint instead of on a new line.
				java.util.function.Supplier<String> outputText = () -> destination.outputs()
						.stream()
						.map(value -> ui("remoteOutput",
								java.util.Map.of("value1",
										ui(value.purpose().equals("RECEIPT")
												? "receipt"
												: "barcode"),
										"value2",
										value.name()))
								.render())
						.collect(java.util.stream.Collectors.joining("   ·   "));
				Theme.add(words,
						LocalizedText
								.text(WorkspaceUi.copy("", 11,
										SECONDARY),
										() -> destination.endpoint()
										+ (outputText.get().isBlank()
												? ui("noApprovedOutputs").render()
														: "\n" + outputText
																.get())));
				row.add(words);
				JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
				// A pending test changes the button label to the check-or-retry wording; the same
				// dialog handles both cases.
				boolean pendingTest = remoteStations.hasPendingTest(
						destination.storeId(), destination.stationId());
				actions.add(LocalizedText.action(ui(
						pendingTest
								? "checkRetryTest"
								: "printConnectionTest"),
						"testRemoteStation-"
								+
								destination.stationId(),
						false, () -> PrintStationDialogs.testRemote(this, remoteStations, destination, () -> {
							// These callbacks rebuild directly instead of refreshing, because the
							// remote list is read during rebuild. Clearing last still forces the
							// next poll to redraw.
							notice = ui("remoteConnectionTestSubmittedCheckThePhysicalPrinter");
							last = "";
							rebuild();
						})));
				actions.add(LocalizedText.action(
						ui("forget"), "forgetRemoteStation-"
								+ destination.stationId(),
						false,
						() -> PrintStationDialogs.forgetRemote(this, remoteStations, destination, () -> {
							notice = ui("remotePrintStationForgottenOnThisWorkstation");
							last = "";
							rebuild();
						})));
				row.add(actions, BorderLayout.EAST);
				Theme.add(card, row);
				Theme.gap(card, 12);
			}
		JButton connect = LocalizedText.action(
				ui("connectToAPrintStation"), "connectRemoteStation", true,
				() -> PrintStationDialogs.connectRemote(this, remoteStations, remoteStoreId,
						() -> {
							notice = ui("remotePrintStationConnected");
							last = "";
							rebuild();
						}));
		connect.setAlignmentX(RIGHT_ALIGNMENT);
		Theme.add(card, connect);
		return card;
	}

	private JPanel remoteStationsUnavailable() {
		JPanel card = card();
		Theme.add(card, LocalizedText.text(Theme.label("", 19, Theme.INK, true),
				ui("remotePrintStations")));
		Theme.gap(card, 8);
		// Shows the stored failure text inside the warning-colored explanation.
		Theme.add(card, LocalizedText.copy(ui("protectedRemoteStationConnectionsCouldNotBeOpenedTheOriginal",
						java.util.Map.of("value1", remoteStationsFailure)),
				12,
				Theme.color(ColorToken.WARNING), false));
		return card;
	}

	private void layoutGroups() {
		// Nothing to lay out before the first rebuild has created the grid.
		if (groups == null)
			return;
		// Below 1100 pixels of panel width the printer cards stack; at 1100 or more they sit side
		// by side. For example, a width of 900 gives a grid of 2 rows by 1 column, and 1200 gives
		// 1 row by 2 columns.
		groups.setLayout(new GridLayout(getWidth() < 1100 ? 2 : 1,
				getWidth() < 1100 ? 1 : 2, 18, 18));
		// Each top-level block's maximum height is reset to its current preferred height, since
		// switching the grid changes how tall the printer block needs to be.
		for (java.awt.Component child : body.getComponents())
			if (child instanceof JComponent c)
				c.setMaximumSize(new Dimension(Integer.MAX_VALUE,
						c.getPreferredSize().height));
		body.revalidate();
	}

	private static UiText outcome(String state) {
		return SharedPrintText.jobState(state);
	}

	private static JPanel card() {
		// Every card is a rounded panel that stacks its children vertically inside a 22-pixel
		// padding.
		JPanel card = new Theme.Rounded(ColorToken.CARD,
				ColorToken.PRINT_EDGE, 20);
		card.setLayout(new javax.swing.BoxLayout(card,
				javax.swing.BoxLayout.Y_AXIS));
		card.setBorder(Theme.pad(22, 22));
		return card;
	}

	private static JLabel badge(UiText text, Color color) {
		JLabel label = LocalizedText.text(Theme.label("", 11, color, true), text);
		label.setBorder(Theme.pad(5, 0));
		return label;
	}

	private static javax.swing.JComponent icon(String name, Color background,
			Color color, int size) {
		// The rounded box is wrapped in a GridBagLayout holder, so it keeps its square preferred
		// size and stays centred instead of stretching with the surrounding layout.
		JPanel box = new Theme.Rounded(background, null, 13);
		box.setLayout(new BorderLayout());
		box.setPreferredSize(new Dimension(size, size));
		JLabel icon = new JLabel(new Theme.Glyph(name, 24, color));
		icon.setHorizontalAlignment(SwingConstants.CENTER);
		box.add(icon);
		JPanel holder = Theme.panel(new GridBagLayout());
		holder.add(box);
		return holder;
	}

	private static javax.swing.JComponent banner(UiText message,
			Color background, Color color) {
		JPanel banner = new Theme.Rounded(background, null, 14);
		banner.setLayout(new BorderLayout());
		banner.setBorder(Theme.pad(14, 18));
		banner.add(LocalizedText.copy(message, 13, color, false));
		return banner;
	}

	private static void block(JPanel parent, JComponent child) {
		// Left-aligns the child and caps its maximum height at its preferred height, so a vertical
		// box-style parent does not stretch it or offset it sideways.
		child.setAlignmentX(LEFT_ALIGNMENT);
		child.setMaximumSize(new Dimension(Integer.MAX_VALUE,
				child.getPreferredSize().height));
		parent.add(child);
	}

	private static UiText ui(String suffix) {
		// Every key here gets PREFIX prepended; the two-argument form also passes the placeholder
		// values.
		return UiText.key(PREFIX + suffix);
	}

	private static UiText ui(String suffix, java.util.Map<String, ?> values) {
		return UiText.key(PREFIX + suffix, values);
	}
}

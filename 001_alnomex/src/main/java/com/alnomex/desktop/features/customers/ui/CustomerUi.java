package com.alnomex.desktop.features.customers.ui;

import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.util.concurrent.Callable;

/// Workspace-local UI helpers shared across the Customers feature.
final class CustomerUi
{
	/// Message-key prefix shared by all customer workspace text.
	private static final String PREFIX = "customers.customerUi.";

	/// Freezes or unfreezes every component in a subtree during operations.
	///
	/// @param root subtree to update
	/// @param frozen whether components should become disabled
	static void freeze(final javax.swing.JComponent root, final boolean frozen)
	{
		// Only the children are changed, never root itself, and only Swing components are visited,
		// so plain AWT children and their subtrees keep their state.
		for (final java.awt.Component component : root.getComponents())
		{
			if (component instanceof javax.swing.JComponent child)
			{
				if (frozen)
				{
					// The prior enabled state is stored so unfreezing restores it instead of
					// enabling everything. Freezing an already frozen subtree records false over
					// it, so freeze and unfreeze calls must alternate.
					child.putClientProperty(
							"customer.enabled",
							child.isEnabled());
					child.setEnabled(false);
				}
				else if (child.getClientProperty("customer.enabled") instanceof final Boolean enabled)
				{
					// Only components that carry a stored state are touched. Anything added while
					// frozen, or never frozen, keeps its current enabled value.
					child.setEnabled(enabled);
					// The stored state is cleared so a second unfreeze cannot reapply a stale
					// value.
					child.putClientProperty(
							"customer.enabled",
							null);
				}
				// Recursion runs after the child's own update, for both directions.
				freeze(child, frozen);
			}
		}
	}

	/// Adds a labeled component to a grid form.
	///
	/// @param grid grid receiving the labeled field
	/// @param title visible field label
	/// @param input component containing the edited value
	static void gridField(final WorkspaceUi.Grid grid, final String title, final javax.swing.JComponent input)
	{
		gridField(
				grid,
				UiText.literal(title),
				input);
	}

	/// Adds a catalog-backed labeled component to a grid form.
	///
	/// @param grid grid receiving the labeled field
	/// @param title localized field title
	/// @param input component containing the edited value
	static void gridField(final WorkspaceUi.Grid grid, final UiText title, final javax.swing.JComponent input)
	{
		final var field = Theme.column();
		RecordUi.field(
				field,
				title,
				input);
		grid.add(field);
	}

	/// Creates a right-aligned row of action components.
	///
	/// @param components components to place in reading order
	/// @return action-row panel
	static javax.swing.JPanel actions(final javax.swing.JComponent... components)
	{
		final var row = Theme.panel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
		for (final javax.swing.JComponent component : components)
			row.add(component);
		return row;
	}

	/// Creates a two-line workspace heading.
	///
	/// When the host window is short, the caption is hidden so the
	/// title keeps its full size.
	///
	/// @param title main workspace title
	/// @param subtitle supporting workspace description
	/// @param actions trailing action components, or null
	/// @return heading panel containing text and actions
	static javax.swing.JPanel heading(
			final String title,
			final String subtitle,
			final javax.swing.JComponent actions)
	{
		return heading(
				UiText.literal(title),
				UiText.literal(subtitle),
				null,
				actions);
	}

	/// Creates a two-line workspace heading with back navigation.
	///
	/// @param title main workspace title
	/// @param subtitle supporting workspace description
	/// @param back leading navigation component, or null
	/// @param actions trailing action components, or null
	/// @return heading panel containing navigation, text, and actions
	static javax.swing.JPanel heading(
			final String title,
			final String subtitle,
			final javax.swing.JComponent back,
			final javax.swing.JComponent actions)
	{
		return heading(
				UiText.literal(title),
				UiText.literal(subtitle),
				back,
				actions);
	}

	/// Creates a catalog-backed heading with trailing actions.
	///
	/// @param title localized heading title
	/// @param subtitle localized supporting text
	/// @param actions trailing action components, or null
	/// @return workspace heading
	static javax.swing.JPanel heading(
			final UiText title,
			final UiText subtitle,
			final javax.swing.JComponent actions)
	{
		return heading(
				title,
				subtitle,
				null,
				actions);
	}

	/// Creates a catalog-backed back/title/action heading.
	///
	/// @param title localized heading title
	/// @param subtitle localized supporting text
	/// @param back leading navigation, or null
	/// @param actions trailing action components, or null
	/// @return workspace heading
	static javax.swing.JPanel heading(
			final UiText title,
			final UiText subtitle,
			final javax.swing.JComponent back,
			final javax.swing.JComponent actions)
	{
		final var row = Theme.panel(new java.awt.BorderLayout(12, 0));
		final var words = Theme.column();
		final var heading = LocalizedText.text(
				Theme.label(
						"",
						23,
						Theme.INK,
						true),
				title);
		Theme.add(
				words,
				heading);
		Theme.gap(
				words,
				2);
		final var detail = LocalizedText.copy(
				subtitle,
				12,
				RecordUi.SECONDARY,
				false);
		Theme.add(
				words,
				detail);
		row.add(words);
		// Hide the caption while the host window is shorter than 580 px.
		final var fit = new java.awt.event.ComponentAdapter()
		{
			public void componentResized(final java.awt.event.ComponentEvent event)
			{
				final java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(row);
				// Before the heading is placed in a window the caption stays visible. The 580 px
				// threshold is checked against the host window, not this row.
				final var visible = window == null || window.getHeight() >= 580;
				// The row is revalidated only when visibility actually flips, so repeated resize
				// events don't trigger a layout pass each time.
				if (detail.isVisible() != visible)
				{
					detail.setVisible(visible);
					row.revalidate();
				}
			}
		};
		row.addComponentListener(fit);
		// A window resized only in height leaves the row's size unchanged, so its ancestors'
		// resizes are followed too.
		row.addHierarchyBoundsListener(new java.awt.event.HierarchyBoundsAdapter()
		{
			public void ancestorResized(final java.awt.event.HierarchyEvent event)
			{
				fit.componentResized(null);
			}
		});
		if (back != null)
			row.add(
					back,
					java.awt.BorderLayout.WEST);
		if (actions != null)
			row.add(
					actions,
					java.awt.BorderLayout.EAST);
		return row;
	}

	/// Creates a large text field with a visible clear affordance.
	///
	/// @param name component name of the field
	/// @param value initial field value
	/// @return styled text field
	static javax.swing.JTextField field(final String name, final String value)
	{
		final var input = new javax.swing.JTextField(value);
		input.setName(name);
		input.setFont(Theme.font(
				14,
				false));
		input.putClientProperty(
				"JTextField.showClearButton",
				true);
		return input;
	}

	/// Creates a titled content section with an internal body panel.
	///
	/// @param title section title
	/// @param description short section description
	/// @return section panel whose first component is the body
	static javax.swing.JPanel section(final String title, final String description)
	{
		return section(
				UiText.literal(title),
				UiText.literal(description));
	}

	/// Creates a catalog-backed workspace section.
	///
	/// @param title localized section title
	/// @param description localized section description
	/// @return content section
	static javax.swing.JPanel section(final UiText title, final UiText description)
	{
		final var outer = RecordUi.card(20);
		final var inner = Theme.column();
		outer.add(inner);
		Theme.add(
				inner,
				LocalizedText.text(
						Theme.label(
								"",
								18,
								Theme.INK,
								true),
						title));
		Theme.gap(
				inner,
				6);
		Theme.add(
				inner,
				LocalizedText.copy(
						description,
						12,
						RecordUi.SECONDARY,
						false));
		Theme.gap(
				inner,
				20);
		return outer;
	}

	/// Returns the editable content body from a section.
	///
	/// @param section section panel created by section
	/// @return body panel accepting section controls
	static javax.swing.JPanel sectionBody(final javax.swing.JPanel section)
	{
		// This relies on the body being the card's first child, which holds because section adds
		// it straight after creating the card.
		return (javax.swing.JPanel) section.getComponent(0);
	}

	/// Creates a scrollable page holding the body at the top.
	///
	/// @param body horizontally expandable content panel
	/// @return scroll pane around the body
	static javax.swing.JScrollPane scrolling(final javax.swing.JPanel body)
	{
		final WorkspaceUi.WidthPanel holder = new WorkspaceUi.WidthPanel();
		holder.add(
				body,
				java.awt.BorderLayout.NORTH);
		return Theme.scroll(holder);
	}

	/// Creates feedback with a leading loading indicator.
	///
	/// @param message message text to display next to the loading icon
	/// @return feedback panel visible only while message has text
	static javax.swing.JPanel feedback(final javax.swing.JTextArea message)
	{
		final var wrapper = LoadingIndicator.beside(message);
		// The listener below reacts only to later edits, so the starting text sets the initial
		// visibility here.
		wrapper.setVisible(!message.getText().isBlank());
		message
				.getDocument()
				.addDocumentListener(new javax.swing.event.DocumentListener()
				{
					public void insertUpdate(final javax.swing.event.DocumentEvent event)
					{
						change();
					}

					public void removeUpdate(final javax.swing.event.DocumentEvent event)
					{
						change();
					}

					public void changedUpdate(final javax.swing.event.DocumentEvent event)
					{
						change();
					}

					private void change()
					{
						wrapper.setVisible(!message.getText().isBlank());
						wrapper.revalidate();
					}
				});
		return wrapper;
	}

	/// Renders an optional customer attribute, using a neutral placeholder when blank.
	///
	/// @param text customer attribute text, possibly blank
	/// @return display text containing the attribute or localized absence marker
	static UiText valueText(final String text)
	{
		// text must not be null. Whitespace-only text counts as absent.
		return text.isBlank() ? ui("notProvided")
				: UiText.literal(text);
	}

	/// Creates a square mark containing the customer's initials.
	///
	/// @param customer customer whose initials identify the mark
	/// @return styled initials avatar
	static javax.swing.JLabel avatar(final com.alnomex.desktop.features.customers.model.CustomerRecord customer)
	{
		final var mark = Theme.label(
				customer.initials(),
				17,
				Theme.BLUE,
				true);
		mark.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		mark.setOpaque(true);
		mark.setBackground(Theme.color(com.alnomex.desktop.shared.ui.ColorToken.CUSTOMER_AVATAR));
		mark.setPreferredSize(new java.awt.Dimension(44, 44));
		return mark;
	}

	/// Runs a confirmation dialog and its operation.
	///
	/// @param owner workspace display used to scope refresh
	/// @param title dialog title
	/// @param description confirmation question
	/// @param action confirmation button label
	/// @param work operation run after confirmation
	/// @param saved call executed after success
	static void confirmation(
			final java.awt.Component owner,
			final String title,
			final String description,
			final String action,
			final Callable<?> work,
			final Runnable saved)
	{
		confirmation(
				owner,
				UiText.literal(title),
				UiText.literal(description),
				UiText.literal(action),
				work,
				saved);
	}

	/// Displays a confirmation dialog using localized captions.
	///
	/// @param owner workspace requesting the operation
	/// @param title localized dialog title
	/// @param description localized confirmation question
	/// @param action localized confirmation-button label
	/// @param work background operation
	/// @param saved operation executed after confirmation succeeds
	static void confirmation(
			final java.awt.Component owner,
			final UiText title,
			final UiText description,
			final UiText action,
			final Callable<?> work,
			final Runnable saved)
	{
		final var dialog = new RecordUi.Dialog(
				owner,
				title,
				description,
				"customerConfirm");
		// The button starts with an empty handler. The real work is attached below, once the
		// dialog and feedback holder exist.
		final var confirm = LocalizedText.action(
				action,
				"customerConfirmSave",
				true,
				() ->
				{
				});
		dialog.footer.add(confirm);
		// This is a one-element holder so the listeners below can replace the current feedback,
		// while the text supplier always renders the latest one.
		final UiText[] feedback =
		{
			UiText.literal("")
		};
		LocalizedText.text(
				dialog.message,
				() -> feedback[0].render());
		confirm.addActionListener(event ->
		{
			dialog.busy(true);
			// The button is disabled for the whole run so a second click cannot start the
			// operation twice.
			confirm.setEnabled(false);
			feedback[0] = ui(
					"saving");
			dialog.message.setText(feedback[0].render());
			fitConfirmation(dialog, owner);
			WorkspaceUi.background(
					dialog.message,
					work,
					result ->
					{
						// A success always marks the owning workspace changed before the dialog
						// closes and saved runs.
						if (owner instanceof CustomerPane pane)
							pane.workspace.changed();
						dialog.busy(false);
						dialog.dispose();
						saved.run();
					},
					exception ->
					{
						dialog.busy(false);
						// A null exception message falls back to the generic error text.
						feedback[0] = exception.getMessage() == null ? WorkspaceUi.errorText(
								exception)
								: UiText.literal(exception.getMessage());
						dialog.message.setText(feedback[0].render());
						// A definitive failure means the operation is known not to have taken
						// effect, so the user may retry. Any other failure leaves the outcome
						// unknown, so the workspace is refreshed and retry stays disabled.
						final var definitive = exception instanceof IllegalArgumentException
								|| exception instanceof OperationException operationException
										&& operationException.definitive();
						if (!definitive && owner instanceof CustomerPane pane)
							pane.workspace.changed();
						if (definitive)
							confirm.setEnabled(true);
						else
						{
							// For uncertain failures, the error is wrapped with advice to close
							// the dialog and check the saved result.
							feedback[0] = ui(
									"failureRefresh",
									java.util.Map.of(
											"value1",
											feedback[0],
											"value2",
											ui(
													"closeThisDialogAndRefreshToCheckTheSavedResult")));
							dialog.message.setText(feedback[0].render());
						}
						fitConfirmation(dialog, owner);
					});
		});
		fitConfirmation(
				dialog,
				owner);
		dialog.setVisible(true);
	}

	/// Sizes or collapses empty dialog regions to match their visible content.
	///
	/// @param dialog confirmation dialog to refit
	/// @param owner component the dialog is fitted to
	private static void fitConfirmation(final RecordUi.Dialog dialog, final java.awt.Component owner)
	{
		final var center = ((java.awt.BorderLayout) dialog.getContentPane().getLayout())
				.getLayoutComponent(
						java.awt.BorderLayout.CENTER);
		// The center region is collapsed when the body has no controls, so a plain confirmation
		// takes no empty space.
		center.setVisible(dialog.body.getComponentCount() > 0);
		// The message area is hidden while it has no text, and reappears once saving or error text
		// is set.
		dialog.message.getParent().setVisible(!dialog.message.getText().isBlank());
		((java.awt.BorderLayout) dialog.getContentPane().getLayout()).setVgap(12);
		((javax.swing.JPanel) dialog.getContentPane()).setBorder(Theme.pad(
				16,
				24));
		dialog.pack();
		RecordUi.fit(
				dialog,
				owner,
				500,
				310);
		// Validating, invalidating and validating again lets the preferred height reflect the
		// width applied by the first fit before it is read.
		dialog.validate();
		dialog.invalidate();
		dialog.validate();
		// Refit to the preferred height, capped by the host window height.
		final int natural = dialog.getPreferredSize().height;
		// The height is capped at the host window height minus 24 px. For example, a 400 px dialog
		// in a 380 px window becomes 356 px. With no window, the natural height is used.
		final java.awt.Window parent = javax.swing.SwingUtilities.getWindowAncestor(owner);
		RecordUi.fit(
				dialog,
				owner,
				500,
				Math.min(
						natural,
						parent == null ? natural : parent.getHeight() - 24));
	}

	/// Two-column overview body: contact details beside the customer
	/// summary when wide enough, stacked otherwise. Its preferred height
	/// is the columns' natural height.
	static final class DetailColumns extends javax.swing.JPanel
	{
		/// Contact details column.
		private final javax.swing.JPanel contact;
		/// Customer summary column.
		private final javax.swing.JPanel summary;

		/// Creates the responsive body.
		DetailColumns(final javax.swing.JPanel contact, final javax.swing.JPanel summary)
		{
			this.contact = contact;
			this.summary = summary;
			setOpaque(false);
			setLayout(null);
			setAlignmentX(LEFT_ALIGNMENT);
			add(contact);
			add(summary);
			addComponentListener(new java.awt.event.ComponentAdapter()
			{
				public void componentResized(final java.awt.event.ComponentEvent event)
				{
					// Preferred height depends on the current width through wide(), so each resize
					// forces a new layout and height.
					revalidate();
				}
			});
		}

		/// Whether there is room for two columns.
		private boolean wide()
		{
			// Side-by-side layout from 900 px of own width.
			return getWidth() >= 900;
		}

		@Override
		public java.awt.Dimension getPreferredSize()
		{
			// For example, with contact at 200 px and summary at 300 px, the wide layout is 300 px
			// tall and the stacked layout is 516 px (200 + 16 gap + 300).
			final int height = wide()
					? Math.max(
							contact.getPreferredSize().height,
							summary.getPreferredSize().height)
					: contact.getPreferredSize().height + summary.getPreferredSize().height + 16;
			// The width of 1000 is only a preference. The minimum width is 0, so the panel can
			// shrink to any width.
			return new java.awt.Dimension(
					1000,
					height);
		}

		@Override
		public java.awt.Dimension getMaximumSize()
		{
			// Capped at the natural columns height so the card fits its
			// content rather than stretching to fill the window.
			return new java.awt.Dimension(
					Integer.MAX_VALUE,
					getPreferredSize().height);
		}

		@Override
		public java.awt.Dimension getMinimumSize()
		{
			return new java.awt.Dimension(
					0,
					getPreferredSize().height);
		}

		@Override
		public void doLayout()
		{
			if (wide())
			{
				// In the wide layout, contact has a fixed 300 px column and summary starts after a
				// 16 px gap at x = 316.
				contact.setBounds(
						0,
						0,
						300,
						contact.getPreferredSize().height);
				summary.setBounds(
						316,
						0,
						Math.max(
								0,
								getWidth() - 316),
						summary.getPreferredSize().height);
			} else
			{
				contact.setBounds(
						0,
						0,
						getWidth(),
						contact.getPreferredSize().height);
				// This reads the contact height that was just set, so contact must be laid out
				// first.
				summary.setBounds(
						0,
						contact.getHeight() + 16,
						getWidth(),
						summary.getPreferredSize().height);
			}
		}
	}

	/// Numeric page navigator with a short range summary and page-size selector.
	static final class Pager extends javax.swing.JPanel
	{
		/// Localized range and total summary.
		final javax.swing.JLabel summary;
		/// Previous-page button.
		final javax.swing.JButton previous;
		/// Next-page button.
		final javax.swing.JButton next;
		/// Supported page-size selector.
		final javax.swing.JComboBox<Integer> size;

		/// Builds the navigator and initial state.
		///
		/// @param prefix component-name prefix
		/// @param back previous-page action
		/// @param forward next-page action
		/// @param resized page-size action
		Pager(
				final String prefix,
				final Runnable back,
				final Runnable forward,
				final java.util.function.Consumer<Integer> resized)
		{
			super(new java.awt.BorderLayout(
					8,
					0));
			summary = Theme.label(
					"",
					12,
					RecordUi.SECONDARY,
					false);
			previous = WorkspaceUi.action(
					"←",
					prefix + "Previous",
					false,
					back);
			next = WorkspaceUi.action(
					"→",
					prefix + "Next",
					false,
					forward);
			size = Theme.comboBox(new Integer[]
			{
				5,
				10,
				15,
				20
			});
			setOpaque(false);
			setBorder(Theme.pad(
					0,
					0));
			LocalizedText.tooltip(
					previous,
					"customers.customerUi.previousPage");
			LocalizedText.tooltip(
					next,
					"customers.customerUi.nextPage");
			previous.setPreferredSize(new java.awt.Dimension(
					44,
					44));
			next.setPreferredSize(new java.awt.Dimension(
					44,
					44));
			for (final javax.swing.JButton arrow : new javax.swing.JButton[]
			{
				previous,
				next
			})
				arrow.putClientProperty(
						"FlatLaf.style",
						"margin: 0,0,0,0");
			// The default is selected before the listener is attached, so construction never calls
			// resized. It matches the perPage of 20 passed to state below.
			size.setSelectedItem(20);
			size.setName(prefix + "PageSize");
			size.setPreferredSize(new java.awt.Dimension(
					65,
					44));
			size.addActionListener(event -> resized.accept((Integer) size.getSelectedItem()));
			add(summary);
			add(
					actions(
							LocalizedText.label(
									"customers.customerUi.perPage",
									11,
									RecordUi.SECONDARY,
									false),
							size,
							previous,
							next),
					java.awt.BorderLayout.EAST);
			// The initial state shows the no-records text with both arrows disabled until the
			// first real update.
			state(
					0,
					1,
					0,
					20,
					false);
		}

		/// Updates visible labels and button enablement.
		///
		/// @param page zero-based current page
		/// @param pages total page count
		/// @param total total record count
		/// @param perPage selected page size
		/// @param busy whether loading is in progress
		void state(
				final int page,
				final int pages,
				final long total,
				final int perPage,
				final boolean busy)
		{
			LocalizedText.text(
					summary,
					() ->
					{
						// With zero records the range summary is skipped, which avoids showing a
						// range such as 1–0.
						if (total == 0)
							return ui(
									"noRecords")
											.render();
						final var numbers = java.text.NumberFormat.getIntegerInstance(AppLocale.locale());
						return ui(
								"dDOfDPageDOfD",
								java.util.Map.of(
										"value1",
										numbers.format(page * (long) perPage + 1),
										"value2",
										numbers.format(Math.min(
												total,
												(long) (page + 1)
														* perPage)),
										"value3",
										numbers.format(total),
										"value4",
										numbers.format(page + 1),
										"value5",
										numbers.format(Math.max(
												1,
												pages))))
												.render();
					});
			// Both arrows are disabled while busy. Previous needs page > 0.
			previous.setEnabled(!busy && page > 0);
			// Next needs a later page, so it stays disabled when pages is 0 or 1.
			next.setEnabled(!busy && page + 1 < pages);
			size.setEnabled(!busy);
		}
	}

	/// Looks up a Customers workspace UI key.
	///
	/// @param suffix localization-key suffix
	/// @return localized UI text reference
	static UiText ui(final String suffix)
	{
		return UiText.key(PREFIX + suffix);
	}

	/// Looks up a formatted Customers workspace UI key.
	///
	/// @param suffix localization-key suffix
	/// @param values message-format arguments
	/// @return localized UI text reference
	static UiText ui(final String suffix, final java.util.Map<String, ?> values)
	{
		return UiText.key(
				PREFIX + suffix,
				values);
	}
}

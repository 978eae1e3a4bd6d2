/*
 * Builds the Swing screen for creating or editing one category and keeps a CategoryDocument draft
 * in sync with every input as the user types. The constructor lays out the heading, form, preview
 * card and footer, and wires each field's listener to write into draft.value. The caller drives
 * the editor through the callbacks it supplies and the package-visible methods busy, error,
 * retryingImage and refreshImage. Save validates the draft and hands it to the submit callback,
 * mapping validation messages to localized text. Back and cancel go through canLeave, which asks
 * for confirmation when there are unsaved changes.
 */
package com.alnomex.desktop.features.categories.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.categories.application.CategoryOperations;
import com.alnomex.desktop.features.categories.model.CategoryDocument;
import com.alnomex.desktop.features.media.ui.ProductImages;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.RecordUi;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Panel whose state lives in draft and in the two flags busy and retryingImage, which together
 * decide which buttons are enabled.
 */
final class CategoryEditor extends JPanel {
    private static final String PREFIX = "categories.categoryEditor.";
    /**
     * Package-visible so code that receives this editor through the picker and retryImage
     * callbacks can read and change the draft.
     */
    final CategoryDocument draft;
    private final ProductImages images;
    private final JPanel fields = Theme.column(), preview = RecordUi.card(22), tags =
        Theme.panel(new GridLayout(0, 3, 6, 6));
    private final ProductImages.Thumbnail thumbnail;
    private final JLabel previewName = Theme.label("", 22, Theme.INK, true);
    private final JTextArea error = RecordUi.copy("", 13, Theme.color(ColorToken.DANGER));
    private final JButton save, cancel, choose, remove, retry;
    private final JTextArea imageNotice = LocalizedText.copy(ui("imageCouldNotBeLoadedOtherDetailsCanStillBe"), 12,
        Theme.color(ColorToken.CATEGORY_WARNING), false);
    /**
     * While true, the save action returns early and both save and retry are disabled.
     */
    private boolean retryingImage;
    private final JTextField tagEntry = new JTextField();
    private boolean busy;
    /**
     * The preview name and error are held as UiText, not strings, so the suppliers registered with
     * LocalizedText can render them again from these fields.
     */
    private UiText previewNameText = ui("categoryName");
    private UiText errorText = UiText.literal("");

    /**
     * Code "" stands for no classification, and toString supplies the label that the combo box
     * displays.
     */
    private record Choice(String code, UiText name) {
        @Override
        public String toString() { return name.render(); }
    }

    /**
     * The picker and retryImage callbacks receive this editor, submit receives the draft only
     * after validation passes, and back runs only once canLeave agrees.
     */
    CategoryEditor(CategoryOperations.Detail detail, ProductImages images, Consumer<CategoryEditor> picker,
        Consumer<CategoryEditor> retryImage, Consumer<CategoryDocument> submit, Runnable back) {
        super(new BorderLayout(18, 18));
        setOpaque(false);
        setName("categoryEditor");
        this.images = images;
        draft = new CategoryDocument(detail.category(), detail.gallery(), detail.galleryAvailable());
        LocalizedText.text(previewName, () -> previewNameText.render());
        LocalizedText.text(error, () -> errorText.render());
        JPanel heading = Theme.panel(new BorderLayout(16, 0));
        JButton backButton = LocalizedText.action(ui("back"), "categoryEditorBack", false, () -> { if (canLeave()) back.run(); });
        heading.add(backButton, BorderLayout.WEST);
        JPanel words = Theme.column();
        Theme.add(words, LocalizedText.text(Theme.label("", 27, Theme.INK, true),
            ui(draft.creating() ? "newCategory" : "editCategory")));
        Theme.gap(words, 5);
        Theme.add(words, LocalizedText.text(Theme.label("", 13, Theme.MUTED, false), ui("giveYourProductsAPlaceToBelong")));
        heading.add(words);
        add(heading, BorderLayout.NORTH);

        JPanel form = RecordUi.card(22);
        form.add(fields, BorderLayout.NORTH);
        field(ui("name"), text("name", true), ui("requiredUpTo190Characters"));
        JTextArea description = new JTextArea(draft.value.path("description").asText(""), 3, 20);
        description.setName("categoryDescription");
        description.setFont(Theme.font(14, false));
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        // Each document change writes the full text into the draft, so the draft never lags behind
        // the text area.
        description.getDocument().addDocumentListener(WorkspaceUi.listener(() -> draft.value.put("description", description.getText())));
        field(ui("description"), new JScrollPane(description), ui("aShortDescriptionUpTo250Characters"));

        Theme.add(fields, LocalizedText.text(Theme.label("", 12, Theme.INK, true), ui("image")));
        Theme.gap(fields, 8);
        JPanel imageRow = Theme.panel(new BorderLayout(16, 0));
        thumbnail = new ProductImages.Thumbnail(detail.category().name());
        thumbnail.setPreferredSize(new Dimension(100, 100));
        imageRow.add(thumbnail, BorderLayout.WEST);
        JPanel imageActions = Theme.column();
        // Besides being disabled by refreshImage, the action also checks gallery availability
        // itself before calling the picker.
        choose = LocalizedText.action(ui("chooseImage"), "chooseCategoryImage", false,
            () -> { if (draft.galleryAvailable()) picker.accept(this); });
        Theme.add(imageActions, choose);
        Theme.gap(imageActions, 8);
        // Clears the draft image, then refreshImage reloads the thumbnail and hides remove if no
        // image is left.
        remove = LocalizedText.action(ui("removeImage"), "removeCategoryImage", false,
            () -> { draft.image(null); refreshImage(); });
        Theme.add(imageActions, remove);
        retry = LocalizedText.action(ui("retryImage"), "retryCategoryImage", false, () -> retryImage.accept(this));
        Theme.gap(imageActions, 8);
        Theme.add(imageActions, retry);
        imageRow.add(imageActions);
        Theme.add(fields, imageRow);
        Theme.gap(fields, 8);
        imageNotice.setName("categoryImageUnavailable");
        Theme.add(fields, imageNotice);
        Theme.gap(fields, 20);
        // Must run after choose, remove and retry are assigned, because refreshImage reads all
        // three buttons and the notice.
        refreshImage();

        Theme.add(fields, LocalizedText.text(Theme.label("", 12, Theme.INK, true), ui("tags")));
        Theme.gap(fields, 7);
        tagEntry.setName("categoryTagEntry");
        LocalizedText.placeholder(tagEntry, "categories.categoryEditor.typeATagThenPressEnter");
        JPanel tagInput = Theme.panel(new BorderLayout(8, 0));
        tagInput.add(tagEntry);
        tagInput.add(LocalizedText.action(ui("add"), "addCategoryTag", false, this::addTags), BorderLayout.EAST);
        Theme.add(fields, tagInput);
        Theme.add(fields, tags);
        // Pressing Enter in the tag field runs the same merge as the Add button.
        tagEntry.addActionListener(e -> addTags());
        renderTags();
        Theme.gap(fields, 14);

        JToggleButton mapping = LocalizedText.text(new JToggleButton(), ui("alnomexComClassification"));
        mapping.setName("categoryMappingToggle");
        mapping.setFont(Theme.font(13, true));
        mapping.setHorizontalAlignment(SwingConstants.LEFT);
        mapping.setMargin(new Insets(12, 12, 12, 12));
        Theme.add(fields, mapping);
        JPanel mapped = Theme.column();
        mapped.setBorder(Theme.pad(14, 0));
        Theme.add(mapped, LocalizedText.copy(
            ui("optionalMatchYourCategoryToTheAlnomexComCatalogue"), 12, Theme.MUTED, false));
        Theme.gap(mapped, 14);
        if (detail.globals().isEmpty()) {
            Theme.add(mapped, LocalizedText.copy(ui("classificationChoicesWereNotDownloadedYouCanStillEditThis"),
                12, Theme.color(ColorToken.CATEGORY_WARNING), false));
            Theme.gap(mapped, 14);
        }
        // The parent combo preselects the saved global_category, and the child list comes from
        // that parent's children.
        JComboBox<Choice> parent = choices(detail.globals(), draft.value.path("global_category").asText(""));
        parent.setName("categoryGlobal");
        JComboBox<Choice> child = choices(
            children(detail.globals(), draft.value.path("global_category").asText("")),
            draft.value.path("global_sub_category").asText(""));
        child.setName("categoryGlobalChild");
        field(mapped, ui("globalCategory"), parent);
        field(mapped, ui("subcategory"), child);
        LocalizedText.bind(parent, "items", parent::repaint);
        LocalizedText.bind(child, "items", child::repaint);
        // Changing the parent clears the saved subcategory and rebuilds the child model with
        // "none" selected, so a subcategory from another parent cannot stay selected.
        parent.addActionListener(e -> {
            Choice selected = (Choice) parent.getSelectedItem();
            draft.value.put("global_category", selected.code());
            draft.value.putNull("global_sub_category");
            child.setModel(choices(children(detail.globals(), selected.code()), "").getModel());
        });
        child.addActionListener(e -> { Choice selected = (Choice) child.getSelectedItem(); if (selected != null) draft.value.put("global_sub_category", selected.code()); });
        // The classification section stays hidden until the toggle is selected, and the toggle's
        // listener revalidates fields so the layout adjusts.
        mapped.setVisible(false);
        mapping.addActionListener(e -> { mapped.setVisible(mapping.isSelected()); fields.revalidate(); });
        Theme.add(fields, mapped);

        JPanel holder = new WorkspaceUi.WidthPanel();
        holder.add(form, BorderLayout.NORTH);
        add(Theme.scroll(holder));
        JPanel previewWords = Theme.column();
        Theme.add(previewWords, LocalizedText.text(RecordUi.badge("", Theme.BLUE), ui("yourCatalogue")));
        Theme.gap(previewWords, 22);
        Theme.add(previewWords, previewName);
        Theme.gap(previewWords, 14);
        Theme.add(previewWords, LocalizedText.copy(
            ui("aClearCategoryHelpsYourTeamFindProductsFasterAt"), 14, Theme.MUTED, false));
        Theme.gap(previewWords, 24);
        Theme.add(previewWords, LocalizedText.copy(
            ui("productsKeepTheirPricesStockAndBarcodeSettingsWhenOrganised"), 13, Theme.MUTED, false));
        preview.add(previewWords, BorderLayout.NORTH);
        preview.setPreferredSize(new Dimension(280, 350));
        add(preview, BorderLayout.EAST);
        // The preview card appears only when the editor is at least 1000 pixels wide, so at 999 it
        // is hidden and the form takes the space.
        addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent event) {
            preview.setVisible(getWidth() >= 1000); revalidate(); } });

        JPanel footer = Theme.panel(new BorderLayout(16, 10));
        error.setName("categoryEditorError");
        footer.add(LoadingIndicator.beside(error));
        JPanel actions = Theme.panel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        cancel = LocalizedText.action(ui("cancel"), "cancelCategory", false,
            () -> { if (canLeave()) back.run(); });
        // Text still sitting in the tag field is merged before validation, so a typed but
        // unconfirmed tag is saved too. If validation fails, its message is shown through
        // modelError and submit is not called.
        save = LocalizedText.action(ui("saveCategory"), "saveCategory", true, () -> {
            if (busy || retryingImage) return;
            addTags();
            try { CategoryDocument.validate(draft.value); submit.accept(draft); }
            catch (IllegalArgumentException ex) { error(modelError(ex.getMessage())); }
        });
        actions.add(cancel);
        actions.add(save);
        footer.add(actions, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
    }

    /**
     * Reads the initial value from the draft and names the component by capitalising the key, so
     * "name" becomes "categoryName". When title is true, each edit also updates the preview
     * heading.
     */
    private JTextField text(String key, boolean title) {
        JTextField input = new JTextField(draft.value.path(key).asText(""));
        input.setName("category" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
        input.getDocument().addDocumentListener(WorkspaceUi.listener(() -> {
            draft.value.put(key, input.getText()); if (title) previewName(input.getText()); }));
        if (title) previewName(input.getText());
        return input;
    }
    /**
     * A scroll pane gets an 86 pixel height and any other input gets 44. The maximum size pins
     * that height, so the column can widen the input but not stretch it taller.
     */
    private void field(UiText title, JComponent input, UiText hint) {
        Theme.add(fields, LocalizedText.text(Theme.label("", 12, Theme.INK, true), title));
        Theme.gap(fields, 7); input.setPreferredSize(new Dimension(400, input instanceof JScrollPane ? 86 : 44));
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, input.getPreferredSize().height)); Theme.add(fields, input);
        Theme.gap(fields, 6); Theme.add(fields, LocalizedText.text(Theme.label("", 11, Theme.MUTED, false), hint));
        Theme.gap(fields, 20);
    }
    /**
     * Variant for the classification panel, with a fixed 360 by 44 preferred size and a smaller
     * trailing gap.
     */
    private static void field(JPanel fields, UiText title, JComponent input) {
        Theme.add(fields, LocalizedText.text(Theme.label("", 12, Theme.INK, true), title));
        Theme.gap(fields, 7); input.setPreferredSize(new Dimension(360, 44));
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44)); Theme.add(fields, input); Theme.gap(fields, 15);
    }
    /**
     * Splits the entry on commas, trims each part and skips blanks and exact duplicates. For
     * example, stored "a,b" plus entry " b, c,," becomes "a,b,c". The entry is then cleared and
     * the chips are redrawn.
     */
    private void addTags() {
        if (tagEntry.getText().isBlank()) return;
        List<String> values = new ArrayList<>(tagValues());
        for (String tag : tagEntry.getText().split(",")) if (!tag.isBlank() && !values.contains(tag.trim())) values.add(tag.trim());
        draft.value.put("tags", String.join(",", values));
        tagEntry.setText("");
        renderTags();
    }
    /**
     * Parses the comma-joined tags string. A missing or empty value yields an empty list, because
     * the single "" element is filtered out.
     */
    private List<String> tagValues() {
        return Arrays.stream(draft.value.path("tags").asText("").split(",")).map(String::trim).filter(s -> !s.isBlank()).toList();
    }
    /**
     * Rebuilds every chip from the draft. A tag longer than 24 characters is shown as its first 23
     * characters plus an ellipsis, so a 30-character tag shows 23. Each chip removes its own tag
     * and redraws, and the grid is hidden when there are no tags.
     */
    private void renderTags() {
        tags.removeAll();
        for (String tag : tagValues()) {
            JButton chip = WorkspaceUi.action((tag.length() > 24 ? tag.substring(0, 23) + "…" : tag) + " ×",
                "removeCategoryTag-" + tag, false, () -> { List<String> values = new ArrayList<>(tagValues());
                values.remove(tag); draft.value.put("tags", String.join(",", values)); renderTags(); });
            chip.setFont(Theme.font(11, false));
            chip.setMargin(new Insets(5, 8, 5, 8));
            LocalizedText.bind(chip, "tooltip", () ->
                chip.setToolTipText(ui("remove", Map.of("value1", tag)).render()));
            tags.add(chip);
        }
        tags.setVisible(tags.getComponentCount() > 0); tags.revalidate(); tags.repaint();
    }

    /**
     * "None" is always the first choice. A saved code that is missing from the rows is appended as
     * a saved-classification entry so it is not lost, and the entry whose code equals current is
     * selected. A blank current therefore selects "none".
     */
    private static JComboBox<Choice> choices(JsonNode rows, String current) {
        List<Choice> values = new ArrayList<>();
        values.add(new Choice("", ui("none")));
        for (JsonNode row : rows) values.add(new Choice(row.path("code").asText(), UiText.literal(row.path("name").asText())));
        if (!current.isBlank() && values.stream().noneMatch(choice -> choice.code().equals(current)))
            values.add(new Choice(current, ui("savedClassification", Map.of("value1", current))));
        JComboBox<Choice> combo = Theme.comboBox(values.toArray(Choice[]::new));
        values.stream().filter(choice -> choice.code().equals(current)).findFirst().ifPresent(combo::setSelectedItem);
        return combo;
    }
    /**
     * Returns the children of the row whose code matches. If nothing matches, including code "",
     * it returns a new empty array, so the child combo offers only "none".
     */
    private static JsonNode children(JsonNode globals, String code) {
        for (JsonNode row : globals) if (row.path("code").asText().equals(code)) return row.path("children");
        return Json.MAPPER.createArrayNode();
    }

    /**
     * Save and retry are re-enabled only when neither a retry nor a busy save is in progress.
     */
    void retryingImage(boolean value) {
        retryingImage = value;
        retry.setEnabled(!value && !busy);
        save.setEnabled(!value && !busy);
        LoadingIndicator.setBusy(retry, value);
    }
    boolean retryingImage() { return retryingImage; }

    /**
     * The warning notice and retry button appear only when the gallery is unavailable. An image
     * counts as present when the preview image is non-blank or any gallery row's media_id is not
     * marked for removal. Presence decides whether remove shows and whether the button reads
     * "change" or "choose".
     */
    void refreshImage() {
        imageNotice.setVisible(!draft.galleryAvailable());
        retry.setVisible(!draft.galleryAvailable());
        retry.setEnabled(!busy && !retryingImage);
        choose.setEnabled(!busy && draft.galleryAvailable()); remove.setEnabled(!busy && draft.galleryAvailable());
        images.load(draft.previewImage(), thumbnail);
        boolean present = !draft.previewImage().isBlank() || draft.gallery.stream()
            .anyMatch(r -> !draft.removals.contains(r.path("media_id").asText()));
        remove.setVisible(present);
        LocalizedText.text(choose, ui(present ? "changeImage" : "chooseImage"));
    }
    /**
     * Disables the action buttons and, recursively, every component in fields. refreshImage then
     * reapplies the gallery rules, so choose and remove stay disabled when the gallery is
     * unavailable even after busy(false). busy(false) clears the error text, so any failure
     * message must be set after it.
     */
    void busy(boolean value) {
        busy = value; save.setEnabled(!value); cancel.setEnabled(!value); choose.setEnabled(!value); remove.setEnabled(!value);
        setInputs(fields, !value); refreshImage();
        LoadingIndicator.setBusy(error, value);
        error(value ? ui("savingCategory") : UiText.literal(""));
    }
    /**
     * Walks the whole component tree, so labels and nested panels are toggled along with the
     * inputs.
     */
    private static void setInputs(Container container, boolean enabled) {
        for (Component child : container.getComponents()) { child.setEnabled(enabled);
            if (child instanceof Container nested) setInputs(nested, enabled); }
    }
    /**
     * A null message falls back to the generic "please try again" text.
     */
    void error(String message) { error(message == null ? ui("pleaseTryAgain") : modelError(message)); }
    /**
     * Stores the UiText before rendering so the LocalizedText supplier registered in the
     * constructor renders the same message.
     */
    void error(UiText message) { errorText = message; error.setText(message.render()); }
    private void previewName(String value) {
        previewNameText = value.isBlank() ? ui("categoryName") : UiText.literal(value);
        previewName.setText(previewNameText.render());
    }
    /**
     * Maps fixed English validation messages to localized keys and passes anything else through as
     * literal text. For example, "Keep name within 190 characters." is cut at 5 and length minus
     * 12 to "name within 190", which splits into "name" and "190". "Use plain text for
     * description." yields "description" from index 19.
     */
    private static UiText modelError(String message) {
        if (message == null) return ui("pleaseTryAgain");
        if (message.equals("Enter a category name.")) return UiText.key("categories.categoryDocument.enterACategoryName");
        if (message.startsWith("Keep ") && message.endsWith(" characters.")) {
            String[] words = message.substring(5, message.length() - 12).split(" within ", 2);
            if (words.length == 2) return UiText.key("categories.categoryDocument.keepWithinCharacters",
                Map.of("value1", fieldName(words[0]), "value2", words[1]));
        }
        if (message.startsWith("Use plain text for ") && message.endsWith("."))
            return UiText.key("categories.categoryDocument.usePlainTextFor",
                Map.of("value1", fieldName(message.substring(19, message.length() - 1))));
        return UiText.literal(message);
    }

    /**
     * Converts the listed snake_case field names to camelCase keys, so "global_sub_category" gives
     * "categories.categoryDocument.globalSubCategory". Any other name is used unchanged.
     */
    private static UiText fieldName(String name) {
        String field = switch (name) {
            case "age_group" -> "ageGroup";
            case "global_category" -> "globalCategory";
            case "global_sub_category" -> "globalSubCategory";
            case "media_key" -> "mediaKey";
            case "base_url" -> "baseUrl";
            default -> name;
        };
        return UiText.key("categories.categoryDocument." + field);
    }
    /**
     * Always false while busy. When the draft is clean and the tag entry is empty it returns true
     * without asking. Otherwise a dialog defaulting to "no" is shown, and only the first option,
     * "yes", returns true. Closing the dialog keeps the editor open.
     */
    boolean canLeave() { return !busy && (!draft.dirty() && tagEntry.getText().isBlank() ||
        JOptionPane.showOptionDialog(this, LocalizedText.copy(
            ui("leaveThisCategoryAndDiscardUnsavedChanges"), 14, Theme.INK, false),
            ui("unsavedCategory").render(), JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE, null, new String[]{ui("yes").render(), ui("no").render()},
            ui("no").render()) == JOptionPane.YES_OPTION); }
    /**
     * Every key used by this editor is looked up under the categories.categoryEditor prefix.
     */
    private static UiText ui(String suffix) { return UiText.key(PREFIX + suffix); }
    private static UiText ui(String suffix, Map<String, ?> values) {
        return UiText.key(PREFIX + suffix, values);
    }
}

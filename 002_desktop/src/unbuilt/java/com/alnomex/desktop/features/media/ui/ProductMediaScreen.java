/*
 * Shows a paged, searchable grid of store images fetched through MediaOperations, either as a
 * library manager or, when picker is true, as a chooser that collects images up to a limit. load
 * runs the fetch in the background and renders tiles from the returned JSON page, dropping stale
 * replies by comparing a ticket against the shared request counter, which search edits, detail
 * views and close also read or bump. Picked images build up in an insertion-ordered map that goes
 * to the select callback; library mode instead offers copy-link and delete on each tile. The panel
 * swaps its body for a detail view, or its whole content for an upload screen, and restores the
 * library page afterwards.
 */
package com.alnomex.desktop.features.media.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.media.application.MediaOperations;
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
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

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
  /**
   * retained counts images already kept outside this screen; limit caps retained plus newly
   * selected images, and every selection check compares against that sum.
   */
  private final MediaOperations service; private final ProductImages images; private StoreProfile store; private final boolean picker;
  private final int retained, limit; private final Consumer<Map<String,JsonNode>> select; private final Runnable back;
  /**
   * selected is keyed by media_id and keeps insertion order, so the callback receives images in
   * the order they were picked; body holds either the grid, a status message or an image detail
   * view.
   */
  private final LinkedHashMap<String,JsonNode> selected = new LinkedHashMap<>(); private final JPanel body = Theme.panel(new BorderLayout());
  private final JPanel libraryPage = Theme.panel(new BorderLayout(0,8));
  private final JLabel count = Theme.label("Loading images…",13,Theme.MUTED,false), usage = Theme.label("",12,Theme.MUTED,false), selection = Theme.label("",13,Theme.INK,true);
  private final JTextField search = new JTextField(); private final JButton previous, next, upload, use; private final Timer debounce;
  /**
   * page is zero-based; request is the ticket counter for background loads; closed is only ever
   * set, never cleared; deleting blocks a second delete and leaving; uploadScreen is non-null
   * while the upload view replaces the library.
   */
  private int page, pages, request; private boolean closed, deleting; private ImageUploadScreen uploadScreen;

  /**
   * Delegates with the default picker heading and destination wording.
   */
  public ProductMediaScreen(MediaOperations service, StoreProfile store, ProductImages images,boolean picker,Map<String,JsonNode> initial,int retained,int limit,Consumer<Map<String,JsonNode>> select,Runnable back){
    this(service,store,images,picker,initial,retained,limit,select,back,"product images","your product"); }
  public ProductMediaScreen(MediaOperations service, StoreProfile store, ProductImages images,boolean picker,Map<String,JsonNode> initial,int retained,int limit,Consumer<Map<String,JsonNode>> select,Runnable back,String selectionTitle,String destination){
    super(new BorderLayout(0,8)); setOpaque(false); setName(picker?"productImagePicker":"mediaLibrary"); this.service=service; this.store=store; this.images=images; this.picker=picker; this.retained=retained;
    // The initial selection is copied in, so a picker reopens with the caller's current choices
    // already marked.
    this.limit=limit; this.select=select; this.back=back; selected.putAll(initial);
    JPanel top=Theme.column(); JPanel heading=Theme.panel(new BorderLayout(12,0)); JPanel words=Theme.column();
    Theme.add(words,Theme.label(picker?"Choose "+selectionTitle:"Media Library",23,Theme.INK,true)); Theme.gap(words,2); Theme.add(words,Theme.label(picker?"Choose images for "+destination+". Your draft is kept.":"Your store's images, ready to use.",12,Theme.MUTED,false));
    // Back first asks canLeave, then closes before running the callback so any pending load result
    // is ignored.
    heading.add(words); heading.add(WorkspaceUi.action("← Back","backFromMedia",false,()->{if(canLeave()){close();back.run();}}),BorderLayout.WEST); Theme.add(top,heading); Theme.gap(top,8);
    JPanel toolbar=Theme.panel(new BorderLayout(10,0)); search.setName("mediaSearch"); search.putClientProperty("JTextField.placeholderText","Search your image library…");
    search.putClientProperty("JTextField.leadingIcon",new Theme.Glyph("search",18,Theme.MUTED)); search.putClientProperty("JTextField.showClearButton",true); search.setPreferredSize(new Dimension(360,44)); toolbar.add(search);
    // Refresh reloads the current page with whatever search text is in the field.
    JPanel tools=Theme.panel(new FlowLayout(FlowLayout.RIGHT,8,0)); tools.add(WorkspaceUi.action("Refresh","refreshMedia",false,()->load(page)));
    upload=WorkspaceUi.action("Upload images","uploadImages",true,this::openUploads); tools.add(upload); toolbar.add(tools,BorderLayout.EAST); Theme.add(top,toolbar); Theme.gap(top,5); JPanel meta=Theme.panel(new BorderLayout()); meta.add(count); meta.add(usage,BorderLayout.EAST); Theme.add(top,meta);
    libraryPage.add(top,BorderLayout.NORTH); libraryPage.add(body); JPanel footer=Theme.panel(new BorderLayout(12,0)); footer.add(selection); JPanel actions=Theme.panel(new FlowLayout(FlowLayout.RIGHT,8,0));
    // Paging requests page minus or plus one; load clamps negative requests to 0, and the buttons
    // are re-enabled only from the server's page count.
    previous=WorkspaceUi.action("← Previous","previousMedia",false,()->load(page-1)); next=WorkspaceUi.action("Next →","nextMedia",false,()->load(page+1)); actions.add(previous); actions.add(next);
    // The button exists in both modes because updateSelection enables it, but it is only shown in
    // picker mode; it hands over a new map so later edits to selected do not reach the receiver.
    use=WorkspaceUi.action("Use selected images","useProductImages",true,()->{if(this.retained+selected.size()>this.limit)return;close();this.select.accept(new LinkedHashMap<>(selected));}); if(picker)actions.add(use);
    footer.add(actions,BorderLayout.EAST); libraryPage.add(footer,BorderLayout.SOUTH);
    // The debounce fires once, 350 ms after the last edit, and always reloads from page 0.
    add(libraryPage); debounce=new Timer(350, e->load(0)); debounce.setRepeats(false);
    // Each edit bumps request at once so an in-flight reply for the old text is discarded, then
    // restarts the timer; typing three letters within 350 ms yields a single load. Enter cancels
    // the pending timer and loads immediately.
    search.getDocument().addDocumentListener(WorkspaceUi.listener(()->{request++;debounce.restart();})); search.addActionListener(e->{debounce.stop();load(0);});
    updateSelection(); load(0);
  }

  /**
   * Takes a new ticket, blanks the grid with a loading message and fetches in the background; only
   * the reply whose ticket still equals request is applied.
   */
  private void load(int requested) {
    if(closed)return; int ticket=++request; previous.setEnabled(false); next.setEnabled(false); count.setText("Loading images…");
    // The search text is captured now, so the empty-state wording below matches the query that was
    // actually sent.
    body.removeAll(); body.add(WorkspaceUi.copy("Bringing in your images…",16,Theme.MUTED)); body.revalidate(); body.repaint(); String search=this.search.getText().trim();
    WorkspaceUi.background(count,()->service.media(Math.max(0,requested),search,picker),result->{
      // Missing fields fall back to the requested page and a single page, which leaves both paging
      // buttons disabled.
      if(closed||ticket!=request)return; store=result.store(); JsonNode data=result.data(); page=data.path("current_page").asInt(requested); pages=data.path("total_pages").asInt(1);
      // The label is one-based and singular only for exactly one image: current_page 0 with total
      // 1 reads "1 image · Page 1".
      previous.setEnabled(page>0); next.setEnabled(page+1<pages); count.setText(data.path("total_elements").asText("0")+(data.path("total_elements").asLong()==1?" image · Page ":" images · Page ")+(page+1));
      // An empty page at or past the end is re-requested at the last valid page: after deleting
      // the only image on page 2 of 3 (page 2), the server reports 2 pages, so page 1 loads; with
      // zero pages it falls back to 0.
      usage.setText(data.path("used").asText("")+" used of "+data.path("allorted").asText("")); if(page>0&&data.path("content").isEmpty()&&page>=pages){load(Math.max(0,pages-1));return;} WorkspaceUi.Grid grid=new WorkspaceUi.Grid(180,234,14){
        // Rows shrink from 234 to 174 pixels when the window is shorter than 650 pixels.
        @Override protected int rowHeight(){Window w=SwingUtilities.getWindowAncestor(this);return w!=null&&w.getHeight()<650?174:234;}};
      // An empty grid shows an upload hint when there is no search, otherwise a no-match hint.
      for(JsonNode media:data.path("content")) grid.add(tile(media)); body.removeAll(); if(grid.getComponentCount()==0)body.add(WorkspaceUi.copy(search.isBlank()?"Your image library is empty. Upload images to get started.":"No matching images. Try another name.",17,Theme.MUTED)); else body.add(Theme.scroll(grid));
      body.revalidate(); body.repaint(); updateSelection();
    },ex->{if(closed||ticket!=request)return;count.setText("Images unavailable");body.removeAll();JPanel failure=Theme.column();Theme.add(failure,WorkspaceUi.copy(ex.getMessage(),14,Theme.color(ColorToken.DANGER)));Theme.gap(failure,12);Theme.add(failure,WorkspaceUi.action("Try again","retryMedia",false,()->load(requested)));body.add(failure,BorderLayout.NORTH);body.revalidate();body.repaint();});
  }

  /**
   * Builds one card; its outline is blue when the media_id is already in selected, so selections
   * survive paging and reloads.
   */
  private JComponent tile(JsonNode media) {
    String id=media.path("media_id").asText(); Theme.Rounded card=new Theme.Rounded(Theme.color(ColorToken.CARD),selected.containsKey(id)?Theme.BLUE:Theme.color(ColorToken.MEDIA_TILE_EDGE),16); card.setName("media-"+id); card.setLayout(new BorderLayout(0,8)); card.setBorder(Theme.pad(10,10));
    ProductImages.Thumbnail thumbnail=new ProductImages.Thumbnail(media.path("file_name").asText("Image")); thumbnail.setPreferredSize(new Dimension(160,116)); images.load(media.path("url").asText(),thumbnail); card.add(thumbnail,BorderLayout.NORTH);
    JPanel details=Theme.column(); JLabel name=Theme.label(media.path("file_name").asText("Image"),13,Theme.INK,true); name.setToolTipText(name.getText()); Theme.add(details,name); Theme.gap(details,5);
    // The second line shows the uppercased extension plus the dimension, falling back to file_size
    // when raw_file_dimension is absent.
    JLabel metadata=Theme.label(media.path("ext").asText().toUpperCase(Locale.ROOT)+" · "+media.path("raw_file_dimension").asText(media.path("file_size").asText()),11,Theme.MUTED,false); Theme.add(details,metadata); card.add(details);
    // Selecting is refused once retained plus selected reaches limit: with limit 1 and one
    // retained image the first click is undone and explains why. Accepted items are stored as deep
    // copies of the tile JSON.
    JPanel buttons=Theme.panel(new BorderLayout(6,0)); if(picker){JToggleButton choose=new JToggleButton(selected.containsKey(id)?"Selected":"Select",selected.containsKey(id));choose.setName("selectMedia-"+id);choose.setFont(Theme.font(12,true));choose.putClientProperty("FlatLaf.style","arc: 12; selectedBackground: "+Theme.style(ColorToken.ACTION_PRIMARY)+"; selectedForeground: "+Theme.style(ColorToken.ACTION_ON_PRIMARY));choose.setPreferredSize(new Dimension(90,40));choose.addActionListener(e->{if(choose.isSelected()){if(retained+selected.size()>=limit){choose.setSelected(false);selection.setText("Your plan allows "+limit+" image. Remove the current image in the editor first.");return;}selected.put(id,media.deepCopy());}else selected.remove(id);choose.setText(choose.isSelected()?"Selected":"Select");card.setOutline(choose.isSelected()?Theme.BLUE:Theme.color(ColorToken.MEDIA_TILE_EDGE));updateSelection();});buttons.add(choose);}
    JButton view=WorkspaceUi.action("View","viewMedia-"+id,false,()->inspect(media));view.setMargin(new Insets(8,10,8,10));buttons.add(view,picker?BorderLayout.EAST:BorderLayout.CENTER);
    // Library mode only: the popup is rebuilt on each click, and Copy link is disabled for images
    // whose URL fails shareable.
    if(!picker){JButton more=WorkspaceUi.action("⋯","mediaActions-"+id,false,()->{});more.getAccessibleContext().setAccessibleName("Actions for "+media.path("file_name").asText("image"));more.setToolTipText("Image actions");more.addActionListener(e->{JPopupMenu menu=new JPopupMenu();JMenuItem copy=new JMenuItem("Copy link");copy.setName("copyMediaLink-"+id);copy.setEnabled(shareable(media));copy.setToolTipText(shareable(media)?"Copy this image's web address":"Offline images do not have a shareable web link");copy.addActionListener(action->copyLink(media));menu.add(copy);JMenuItem remove=new JMenuItem("Delete image…");remove.setName("deleteMedia-"+id);remove.addActionListener(action->deleteImage(media));menu.add(remove);menu.show(more,0,more.getHeight());});buttons.add(more,BorderLayout.EAST);}
    // Cards shorter than 200 pixels shrink the thumbnail to 66 pixels and hide the metadata line
    // so the buttons stay visible.
    card.add(buttons,BorderLayout.SOUTH);card.addComponentListener(new ComponentAdapter(){@Override public void componentResized(ComponentEvent event){thumbnail.setPreferredSize(new Dimension(160,card.getHeight()<200?66:116));metadata.setVisible(card.getHeight()>=200);card.revalidate();}});return card;
  }

  /**
   * Use is enabled while retained plus selected stays within limit; tile toggles stop at the
   * limit, but an initial map that is already too large disables it.
   */
  private void updateSelection(){selection.setText(picker?selected.size()+" selected"+(retained>0?" · "+retained+" existing kept":""):"JPG, PNG, WebP and GIF images");use.setEnabled(retained+selected.size()<=limit);}

  private void inspect(JsonNode media){
    // The current body component is kept so going back can reinstate the same grid without a
    // reload.
    Component library=body.getComponent(0);
    // The request value is recorded; if a load or search edit happens while details are open,
    // going back reloads the page instead of showing the outdated grid.
    int version=request;
    JPanel content=Theme.panel(new BorderLayout(20,12));ProductImages.Thumbnail image=new ProductImages.Thumbnail(media.path("file_name").asText());images.load(media.path("url").asText(),image);content.add(image);
    JPanel info=Theme.column();JPanel actions=Theme.column();Theme.add(info,WorkspaceUi.copy(media.path("file_name").asText(),19,Theme.INK));Theme.gap(info,10);Theme.add(info,Theme.label(media.path("raw_file_dimension").asText("Dimensions unavailable"),13,Theme.MUTED,false));Theme.gap(info,8);Theme.add(info,Theme.label(media.path("raw_file_size").asText(media.path("file_size").asText()),13,Theme.MUTED,false));
    Theme.add(actions,WorkspaceUi.action("← Library","backFromImageDetails",false,()->{if(closed)return;if(version!=request){load(page);return;}if(library instanceof JComponent retained)Theme.ensureCurrent(retained);body.removeAll();body.add(library);body.revalidate();body.repaint();}));
    if(!picker){Theme.gap(actions,6);JButton copyLink=WorkspaceUi.action("Copy link","copyImageLink",false,()->copyLink(media));copyLink.setEnabled(shareable(media));copyLink.setToolTipText(shareable(media)?"Copy this image's web address":"Offline images do not have a shareable web link");JPanel row=Theme.panel(new BorderLayout(6,0));row.add(copyLink);row.add(WorkspaceUi.action("Delete…","deleteImageDetails",false,()->deleteImage(media)),BorderLayout.EAST);Theme.add(actions,row);}
    JPanel sidebar=Theme.panel(new BorderLayout(0,8));sidebar.setPreferredSize(new Dimension(250,250));sidebar.add(Theme.scroll(info));sidebar.add(actions,BorderLayout.SOUTH);content.add(sidebar,BorderLayout.EAST);body.removeAll();body.add(content);body.revalidate();body.repaint();
  }

  /**
   * Only http or https URIs with a host and no user-info part count as shareable; an
   * alnomex-media: URI fails the scheme test, and a malformed string throws and yields false.
   */
  private static boolean shareable(JsonNode media){try{URI uri=URI.create(media.path("url").asText());return Set.of("https","http").contains(uri.getScheme())&&uri.getHost()!=null&&uri.getUserInfo()==null;}catch(RuntimeException invalid){return false;}}
  /**
   * Clipboard failures are reported in the footer label rather than thrown.
   */
  private void copyLink(JsonNode media){if(!shareable(media))return;try{Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(media.path("url").asText()),null);selection.setText("Image link copied");}catch(IllegalStateException|SecurityException unavailable){selection.setText("Clipboard unavailable. Try again.");}}

  /**
   * Deleting is library-only, and only one delete can run at a time.
   */
  private void deleteImage(JsonNode media){if(closed||picker||deleting)return;
    // URLs with the alnomex-media: prefix count as local, which selects a gentler warning than the
    // store-wide delete text.
    boolean local=media.path("url").asText().startsWith("alnomex-media:");String description=local?"Remove this image from this computer's library? Copies already attached to products or categories are kept.":"Delete this image from the store library? It may also disappear from products, categories or other places using the same image. This cannot be undone.";
    RecordUi.Dialog dialog=new RecordUi.Dialog(this,"Delete image?",description,"deleteLibraryImage");Theme.add(dialog.body,RecordUi.copy(media.path("file_name").asText("Image"),16,Theme.INK));Theme.gap(dialog.body,12);Theme.add(dialog.body,RecordUi.copy("Original files on your computer are kept.",12,Theme.MUTED));
    JButton confirm=WorkspaceUi.action("Delete image","confirmDeleteLibraryImage",true,()->{});confirm.putClientProperty("FlatLaf.style","background: "+Theme.style(ColorToken.ACTION_DESTRUCTIVE)+"; foreground: "+Theme.style(ColorToken.ACTION_ON_DESTRUCTIVE)+"; focusedBackground: "+Theme.style(ColorToken.ACTION_DESTRUCTIVE)+"; hoverBackground: "+Theme.style(ColorToken.ACTION_DESTRUCTIVE_HOVER)+"; pressedBackground: "+Theme.style(ColorToken.ACTION_DESTRUCTIVE_PRESSED)+"; borderColor: "+Theme.style(ColorToken.ACTION_DESTRUCTIVE));
    // deleting is set before the background call, so repeated clicks return early and canLeave
    // refuses while the request runs.
    confirm.addActionListener(e->{if(deleting)return;deleting=true;dialog.busy(true);confirm.setEnabled(false);dialog.message.setText("Deleting image…");
      // On success the dialog closes, the id leaves selected and the current page reloads, where
      // the empty-page rule steps back if needed; on failure the dialog stays open with the
      // message and deleting is cleared for a retry.
      WorkspaceUi.background(dialog.message,()->{service.deleteLibraryImage(media.path("media_id").asText());return true;},done->{deleting=false;dialog.busy(false);dialog.dispose();if(closed)return;selected.remove(media.path("media_id").asText());load(page);},failure->{deleting=false;dialog.busy(false);dialog.message.setText(failure.getMessage()==null?"Deletion could not be confirmed. Close this dialog and refresh the library before trying again.":failure.getMessage()+" Close and refresh the library before trying again.");});});
    // The dialog is sized to 520 by 370, positioned relative to this panel, then shown.
    dialog.footer.add(confirm);RecordUi.fit(dialog,this,520,370);CameraCaptureDialog.fitLocation(dialog,this);dialog.setVisible(true);}

  /**
   * Opens at most one upload screen. A pending search timer is stopped so it cannot fire while the
   * library is hidden, and is replaced by a page-0 load on return; otherwise the page reloads only
   * if uploads changed something. In picker mode each uploaded image with an id is auto-selected
   * while retained plus selected is below limit.
   */
  private void openUploads(){if(closed||uploadScreen!=null)return;boolean pendingSearch=debounce.isRunning();debounce.stop();uploadScreen=new ImageUploadScreen(service,!picker,result->{if(picker&&retained+selected.size()<limit&&!result.path("media_id").asText().isBlank())selected.put(result.path("media_id").asText(),result.deepCopy());},changed->{uploadScreen=null;Theme.ensureCurrent(libraryPage);removeAll();add(libraryPage);updateSelection();if(pendingSearch)load(0);else if(changed)load(page);revalidate();repaint();upload.requestFocusInWindow();});removeAll();add(uploadScreen);revalidate();repaint();}
  /**
   * Files are passed on only if an upload screen exists after openUploads; a closed screen creates
   * none, so the files are dropped.
   */
  public void uploadFiles(List<File> files){openUploads();if(uploadScreen!=null)uploadScreen.addFiles(files);}
  /**
   * Leaving is blocked during a delete and otherwise defers to the open upload screen.
   */
  public boolean canLeave(){if(deleting)return false;return uploadScreen==null||uploadScreen.canLeave();}
  /**
   * Bumping request makes every in-flight load reply fail its ticket check; the open upload screen
   * is closed too.
   */
  public void close(){closed=true;request++;debounce.stop();if(uploadScreen!=null)uploadScreen.close();}
}

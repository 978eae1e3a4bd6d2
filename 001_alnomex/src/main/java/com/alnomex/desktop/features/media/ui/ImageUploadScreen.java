/*
 * A Swing panel that queues up to twelve local images or camera captures, prepares each at a
 * chosen quality away from the event thread, and uploads the ready ones one after another. Every
 * slow step (inspection, capture, re-preparation, upload, cleanup) runs on one daemon worker
 * thread, so jobs run strictly in the order they were submitted. Results come back through
 * publish, which applies them on the event thread unless the screen has been closed. The preparing
 * and uploading flags gate every user action; each is set by the action that queues a job and
 * cleared by that job's final published task. After each change, refresh rebuilds the buttons,
 * totals and every queue row from the entries list, and leaving goes through canLeave and then
 * close.
 */
package com.alnomex.desktop.features.media.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.media.application.CameraSource;
import com.alnomex.desktop.features.media.application.CameraSources;
import com.alnomex.desktop.features.media.application.ImagePreparation;
import com.alnomex.desktop.features.media.application.MediaOperations;
import com.alnomex.desktop.features.media.application.UploadReviewRequired;
import com.alnomex.desktop.shared.i18n.AppLocale;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.ui.ColorToken;
import com.alnomex.desktop.shared.ui.LoadingIndicator;
import com.alnomex.desktop.shared.ui.Theme;
import com.alnomex.desktop.shared.ui.WorkspaceUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Lets shopkeepers review, prepare and upload several local images. */
public final class ImageUploadScreen extends JPanel implements AutoCloseable {
    /**
     * Prepended by both ui overloads to screen-local keys; keys from the preparation and upload
     * layers are built with UiText.key directly in known and qualityTitle.
     */
    private static final String PREFIX = "media.imageUploadScreen.";
    /**
     * Resolved once when the class loads.
     */
    private static final Color EDGE=Theme.color(ColorToken.MEDIA_EDGE), NAVY=Theme.color(ColorToken.HOME_NAVIGATION), RED=Theme.color(ColorToken.DANGER);
    /**
     * Queue cap, enforced in chooseFiles (as the remaining slot count), takePhoto, addCapture and
     * addFiles; refresh also disables the add and camera buttons once it is reached.
     */
    private static final int MAX_FILES=12;

    /**
     * Entry lifecycle: PREPARING until the worker reports back, then READY or INVALID; READY moves
     * through UPLOADING to DONE, FAILED or REVIEW. Only FAILED rows offer retry, and REVIEW rows
     * count as handled when leaving.
     */
    private enum State { PREPARING, READY, UPLOADING, DONE, FAILED, REVIEW, INVALID }

    /**
     * One queued image; its fields are assigned on the event thread, inside publish tasks or
     * before the job is queued.
     */
    private static final class Entry {
        /**
         * For files, source is the absolute normalized path used for duplicate checks; for
         * captures, it is only a generated file name used as the row label.
         */
        final int id; final Path source; ImagePreparation.Snapshot snapshot; ImagePreparation.Prepared prepared;
        /**
         * id comes from the screen's sequence counter and keeps component names such as
         * uploadRow-3 unique within this screen.
         */
        State state=State.PREPARING; UiText message=ui("checkingImage"); Entry(int id, Path source){this.id=id;this.source=source;}
    }

    /**
     * library is forwarded to every service.upload call, and uploaded receives each successful
     * upload result.
     */
    private final MediaOperations service; private final CameraSource cameraSource; private final boolean library; private final Consumer<JsonNode> uploaded;
    /**
     * Every call on preparation is made from this single thread, so jobs never overlap. It is a
     * daemon so that pending work cannot keep the JVM alive.
     */
    private final ImagePreparation preparation=new ImagePreparation(); private final ExecutorService worker=Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,"media-upload");t.setDaemon(true);return t;});
    /**
     * rows is emptied and refilled on every refresh, and layoutQuality swaps qualityPanel and
     * compactQuality in and out of centre.
     */
    private final List<Entry> entries=new ArrayList<>(); private final JPanel rows=Theme.column(),centre=Theme.panel(new BorderLayout(18,12)),qualityPanel=Theme.column(),compactQuality=Theme.panel(new BorderLayout(12,0)); private final JScrollPane queueScroll;
    private final JLabel summary=Theme.label("",13,Theme.INK,true),total=Theme.label("",30,Theme.color(ColorToken.HOME_NAVIGATION_TEXT),true),saved=Theme.label("",12,Theme.color(ColorToken.MEDIA_SUMMARY_MUTED),false),compactSummary=Theme.label("",11,Theme.MUTED,false);
    /**
     * qualityChoice (compact layout) and qualityButtons (wide layout) show the same setting;
     * changeQuality keeps both in step.
     */
    private final JTextArea message=LocalizedText.copy(UiText.literal(""),12,Theme.MUTED,false); private final JComboBox<ImagePreparation.Quality> qualityChoice=Theme.comboBox(ImagePreparation.Quality.values()); private final EnumMap<ImagePreparation.Quality,JRadioButton> qualityButtons=new EnumMap<>(ImagePreparation.Quality.class); private final JButton add,camera,upload,stop,returnButton; private final JProgressBar progress=new JProgressBar();
    /**
     * preparing and uploading are touched only on the event thread, while closed and stopRequested
     * are volatile because worker loops read them between entries. refreshLibrary records that
     * something may have reached the server and is handed to back on leave.
     */
    private ImagePreparation.Quality quality=ImagePreparation.Quality.ORIGINAL; private boolean preparing,uploading,refreshLibrary,compact; private volatile boolean closed,stopRequested; private int sequence; private final java.util.function.Consumer<Boolean> back;
    /**
     * Kept so that the LocalizedText suppliers bound in the constructor can re-render the current
     * text after a language change.
     */
    private UiText summaryText=ui("addImagesToGetStarted"), messageText=ui("upTo12Images20MbEach");
    /**
     * Byte totals over READY entries, recomputed by refresh and read by the total, saved and
     * compactSummary suppliers.
     */
    private long readyBytes,savedBytes;

    /**
     * Uses the platform camera source from CameraSources.create().
     */
    public ImageUploadScreen(MediaOperations service,boolean library,Consumer<JsonNode> uploaded,Consumer<Boolean> back){this(service,library,uploaded,back,CameraSources.create());}
    /**
     * Builds heading, queue, quality side panel and footer, then calls refresh so that button
     * states and texts match the empty queue from the start.
     */
    public ImageUploadScreen(MediaOperations service,boolean library,Consumer<JsonNode> uploaded,Consumer<Boolean> back,CameraSource cameraSource){super(new BorderLayout(0,16));setOpaque(false);setName("imageUploadScreen");this.service=service;this.library=library;this.uploaded=uploaded;this.back=back;this.cameraSource=cameraSource;
        JPanel heading=Theme.panel(new BorderLayout(16,0));JPanel words=Theme.column();
        // These suppliers repeat refresh's formatting so that a locale change alone can redraw the
        // labels; total shows a dash instead of a size when nothing is ready.
        LocalizedText.text(summary,()->summaryText.render()); LocalizedText.text(message,()->messageText.render()); LocalizedText.text(total,()->readyBytes==0?"—":size(readyBytes));
        // Savings win over the other texts. With no savings, the hint depends on whether anything
        // is ready yet.
        LocalizedText.text(saved,()->savedBytes>0?ui("lessToUpload",Map.of("value1",size(savedBytes))).render():ui(readyBytes==0?"chooseImagesToCompareSizes":"originalFilesStayUnchanged").render());
        LocalizedText.text(compactSummary,()->(readyBytes>0?ui("ready.9f929c38",Map.of("value1",size(readyBytes))).render():"")+(savedBytes>0?ui("saved",Map.of("value1",size(savedBytes))).render():ui("originalFilesStayUnchanged").render()));
        // Goes through leave, so a busy queue or a declined confirmation keeps the user here.
        returnButton=LocalizedText.action(ui("library"),"uploadBack",false,this::leave);
        heading.add(returnButton,BorderLayout.WEST); Theme.add(words,LocalizedText.text(Theme.label("",28,Theme.INK,true),ui("uploadImages"))); Theme.gap(words,5); Theme.add(words,LocalizedText.copy(ui("chooseImagesOrTakeAPhotoUploadWhenReady"),12,Theme.MUTED,false)); heading.add(words); JPanel sources=Theme.panel(new FlowLayout(FlowLayout.RIGHT,8,0));
        add=LocalizedText.action(ui("chooseImages"),"addUploadImages",false,this::chooseFiles); sources.add(add); camera=LocalizedText.action(ui("takePhoto"),"takeUploadPhoto",false,this::takePhoto); sources.add(camera); JPanel top=Theme.panel(new BorderLayout(0,8)); top.add(heading); top.add(sources,BorderLayout.SOUTH); add(top,BorderLayout.NORTH);
        // The rows sit at the NORTH of a width-tracking panel, so cards stack from the top instead
        // of stretching to fill the scroll view.
        JPanel queueBody=new WorkspaceUi.WidthPanel(); queueBody.add(rows,BorderLayout.NORTH); queueScroll=Theme.scroll(queueBody); centre.add(queueScroll); buildQuality(); qualityPanel.setPreferredSize(new Dimension(280,340)); centre.add(qualityPanel,BorderLayout.EAST); add(centre);
        JPanel footer=new Theme.Rounded(ColorToken.CARD,ColorToken.MEDIA_EDGE,18); footer.setLayout(new BorderLayout(16,8)); footer.setBorder(Theme.pad(12,16)); message.setName("imageUploadFooterMessage"); JPanel status=Theme.column(); Theme.add(status,summary); Theme.gap(status,5); Theme.add(status,message); footer.add(status); JPanel actions=Theme.panel(new FlowLayout(FlowLayout.RIGHT,8,0));
        // Stop only raises a flag that the upload loop checks before each entry, so the current
        // image always finishes. Upload snapshots the READY entries at click time. Resizing
        // re-evaluates the compact layout.
        stop=LocalizedText.action(ui("stopAfterThisImage"),"stopImageUploads",false,()->{stopRequested=true;refresh();}); actions.add(stop); upload=LocalizedText.action(ui("uploadImages"),"startImageUploads",true,()->start(entries.stream().filter(e->e.state==State.READY).toList())); actions.add(upload); footer.add(actions,BorderLayout.EAST); progress.setName("imageUploadProgress"); progress.setPreferredSize(new Dimension(100,4)); progress.setBorderPainted(false); footer.add(progress,BorderLayout.SOUTH); add(footer,BorderLayout.SOUTH); addComponentListener(new ComponentAdapter(){@Override public void componentResized(ComponentEvent event){layoutQuality();}});refresh();}

    /**
     * Builds both quality controls up front; layoutQuality decides which one is attached.
     */
    private void buildQuality(){qualityPanel.setBorder(Theme.pad(4,0)); Theme.add(qualityPanel,LocalizedText.text(Theme.label("",11,Theme.MUTED,true),ui("imageQuality"))); Theme.gap(qualityPanel,12); ButtonGroup group=new ButtonGroup();
        // One card per Quality constant. The ButtonGroup keeps the radios exclusive, and the
        // initial selection matches the quality field, which starts at ORIGINAL.
        for(ImagePreparation.Quality choice:ImagePreparation.Quality.values()){Theme.Rounded card=new Theme.Rounded(ColorToken.CARD,ColorToken.MEDIA_EDGE,16);card.setLayout(new BorderLayout(0,4));card.setBorder(Theme.pad(10,12));JRadioButton option=new JRadioButton("",choice==quality);LocalizedText.text(option,qualityTitle(choice));option.setName("uploadQuality-"+choice.name());option.setOpaque(false);option.setFont(Theme.font(14,true));option.addActionListener(e->changeQuality(choice));group.add(option);qualityButtons.put(choice,option);card.add(option,BorderLayout.NORTH);JTextArea detail=LocalizedText.copy(description(choice),12,Theme.MUTED,false);card.add(detail);card.setMaximumSize(new Dimension(Integer.MAX_VALUE,84));card.setPreferredSize(new Dimension(280,84));Theme.add(qualityPanel,card);Theme.gap(qualityPanel,10);}
        // The navy totals card holds the total and saved labels that refresh keeps current.
        Theme.Rounded totals=new Theme.Rounded(NAVY,null,18);totals.setLayout(new BorderLayout(0,10));totals.setBorder(Theme.pad(18,16));totals.add(LocalizedText.text(Theme.label("",10,Theme.color(ColorToken.MEDIA_SUMMARY_MUTED),true),ui("readyToUpload")),BorderLayout.NORTH);totals.add(total);totals.add(saved,BorderLayout.SOUTH);totals.setMaximumSize(new Dimension(Integer.MAX_VALUE,118));totals.setPreferredSize(new Dimension(280,118));Theme.add(qualityPanel,totals);Theme.gap(qualityPanel,12);Theme.add(qualityPanel,LocalizedText.copy(ui("yourOriginalFilesStayUntouchedWeKeepThemWhenCompression"),12,Theme.MUTED,false));
        // The combo renders items through qualityTitle and repaints on a locale change. Its
        // listener also fires when changeQuality calls setSelectedItem, but that second call
        // returns early because quality already equals the new value.
        qualityChoice.setName("compactUploadQuality");Theme.labels(qualityChoice,value->value instanceof ImagePreparation.Quality choice?qualityTitle(choice).render():"");LocalizedText.bind(qualityChoice,"items",qualityChoice::repaint);qualityChoice.setPreferredSize(new Dimension(155,40));qualityChoice.addActionListener(e->changeQuality((ImagePreparation.Quality)qualityChoice.getSelectedItem()));JPanel compactWords=Theme.column();Theme.add(compactWords,LocalizedText.text(Theme.label("",12,Theme.INK,true),ui("imageQuality.6ad454c2")));Theme.gap(compactWords,4);Theme.add(compactWords,compactSummary);compactQuality.add(compactWords);compactQuality.add(qualityChoice,BorderLayout.EAST);}
    /**
     * The default branch throws if a Quality constant has no description here.
     */
    private static UiText description(ImagePreparation.Quality quality){UiText text;switch(quality){case ORIGINAL->text=ui("keepTheOriginalSizeAndDetail");case BALANCED->text=ui("goodDetailLighterUploadsUpTo2400px");case SMALLER->text=ui("saveMoreDataUpTo1600pxLessDetail");default->throw new IncompatibleClassChangeError();}return text;}
    /**
     * Switches to the compact layout below 920 pixels of width and returns early when the mode is
     * unchanged, so ordinary resizes do not rebuild the centre. On macOS the panel being attached
     * first goes through Theme.ensureCurrent.
     */
    private void layoutQuality(){boolean next=getWidth()<920;if(next==compact)return;compact=next;centre.remove(qualityPanel);centre.remove(compactQuality);if(System.getProperty("os.name","").toLowerCase(java.util.Locale.ROOT).startsWith("mac"))Theme.ensureCurrent(compact?compactQuality:qualityPanel);centre.add(compact?compactQuality:qualityPanel,compact?BorderLayout.NORTH:BorderLayout.EAST);revalidate();repaint();}

    /**
     * Hands the picker the number of free slots and the set of queued sources.
     */
    private void chooseFiles(){if(closed||preparing||uploading)return;addFiles(ImageFilePicker.choose(this,MAX_FILES-entries.size(),entries.stream().map(e->e.source).collect(java.util.stream.Collectors.toSet())));}
    /**
     * A null photo from the dialog means nothing was captured, and the queue stays unchanged.
     */
    private void takePhoto(){if(closed||preparing||uploading||entries.size()>=MAX_FILES)return;BufferedImage photo=CameraCaptureDialog.take(this,cameraSource);if(photo!=null)addCapture(photo);}
    /**
     * The name joins a second-resolution timestamp with eight characters of a random UUID, so two
     * captures within one second still differ. The quality is copied to a local so that the job
     * uses the setting in force at capture time. The finally task is published after the result
     * task, and invokeLater keeps that order, so the row updates before preparing clears.
     */
    public void addCapture(BufferedImage photo){if(photo==null||closed||preparing||uploading||entries.size()>=MAX_FILES)return;String name="Photo-"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))+"-"+UUID.randomUUID().toString().substring(0,8)+".jpg";Entry entry=new Entry(++sequence,Path.of(name));entries.add(entry);preparing=true;refresh();ImagePreparation.Quality selected=quality;worker.execute(()->{try{ImagePreparation.Snapshot snapshot=preparation.capture(photo,name);ImagePreparation.Prepared prepared=preparation.prepare(snapshot,selected);publish(()->{entry.snapshot=snapshot;entry.prepared=prepared;entry.state=State.READY;entry.message=ui("ready");refresh();});}catch(Exception ex){publish(()->{entry.state=State.INVALID;entry.message=error(ex);refresh();});}finally{publish(()->finishPreparation(camera));}});}
    /**
     * Paths are made absolute and normalized, then de-duplicated within the batch and against the
     * queue. Overflow rejects the whole batch: with 10 queued and 3 new paths, 13 > 12, so nothing
     * is added.
     */
    public void addFiles(List<File> files){if(closed||preparing||uploading||files.isEmpty())return;List<Path> newPaths=files.stream().map(file->file.toPath().toAbsolutePath().normalize()).distinct().filter(path->entries.stream().noneMatch(entry->entry.source.equals(path))).toList();if(entries.size()+newPaths.size()>MAX_FILES){message(ui("chooseUpTo12ImagesRemoveAQueuedImageTo"));return;}
        // Entries join the queue at once in PREPARING, so their rows appear before inspection
        // finishes.
        List<Entry> added=new ArrayList<>();for(Path path:newPaths){Entry entry=new Entry(++sequence,path);entries.add(entry);added.add(entry);}
        // Reached when every chosen file was already queued; preparing is never set, so no job
        // runs.
        if(added.isEmpty()){message(ui("thoseImagesAreAlreadyInThisUploadQueue"));return;}
        // Files are inspected and prepared one at a time, and each outcome is published separately
        // so rows update as they finish. A close stops the loop between files, and publish then
        // drops the closing finishPreparation.
        preparing=true;refresh();ImagePreparation.Quality selectedQuality=quality;worker.execute(()->{for(Entry entry:added){if(closed)break;try{ImagePreparation.Snapshot snapshot=preparation.inspect(entry.source);ImagePreparation.Prepared result=preparation.prepare(snapshot,selectedQuality);publish(()->{entry.snapshot=snapshot;entry.prepared=result;entry.state=State.READY;entry.message=ui("ready");refresh();});}catch(Exception ex){publish(()->{entry.state=State.INVALID;entry.message=error(ex);refresh();});}}publish(()->finishPreparation(add));});}

    /**
     * Re-prepares only entries that have a snapshot and are READY or FAILED, leaving their state
     * unchanged unless preparation throws, which marks them INVALID. With nothing to redo,
     * preparing stays false and no job is queued. Focus afterwards returns to whichever control is
     * visible in the current layout.
     */
    private void changeQuality(ImagePreparation.Quality next){if(next==null||quality==next||closed||preparing||uploading)return;quality=next;qualityChoice.setSelectedItem(next);qualityButtons.get(next).setSelected(true);List<Entry> pending=entries.stream().filter(e->e.snapshot!=null&&(e.state==State.READY||e.state==State.FAILED)).toList();preparing=!pending.isEmpty();refresh();if(!preparing)return;JComponent focusAfterPreparation=compact?qualityChoice:qualityButtons.get(next);worker.execute(()->{for(Entry entry:pending){if(closed)break;try{ImagePreparation.Prepared result=preparation.prepare(entry.snapshot,next);publish(()->{entry.prepared=result;refresh();});}catch(Exception ex){publish(()->{entry.state=State.INVALID;entry.message=error(ex);refresh();});}}publish(()->finishPreparation(focusAfterPreparation));});}
    /**
     * Blocked while busy so that a worker loop never sees an entry vanish. The snapshot cleanup is
     * queued on the worker with its errors ignored.
     */
    private void remove(Entry entry){if(preparing||uploading||closed)return;entries.remove(entry);if(entry.snapshot!=null)worker.execute(()->{try{preparation.remove(entry.snapshot);}catch(Exception ignored){}});refresh();restoreFocus(add);}

    /**
     * Uploads the fixed batch in order, checking closed and the stop flag before each entry. A
     * null result or blank media_id is treated like UploadReviewRequired, giving REVIEW and
     * marking the library for refresh, because the server may hold the image. Any other exception
     * gives FAILED, which can be retried. Progress strings pass through known.
     */
    private void start(List<Entry> batch){if(closed||preparing||uploading||batch.isEmpty())return;uploading=true;stopRequested=false;refresh();worker.execute(()->{for(Entry entry:batch){if(closed||stopRequested)break;publish(()->{entry.state=State.UPLOADING;entry.message=ui("preparingUpload");refresh();});try{JsonNode result=service.upload(entry.prepared.image(),library,state->publish(()->{entry.message=known(state);refresh();}));if(result==null||result.path("media_id").asText().isBlank())throw new UploadReviewRequired(ui("theImageWasSentButItsLibraryDetailsAreMissing").render(),null);publish(()->{entry.state=State.DONE;entry.message=ui("uploaded");refreshLibrary=true;uploaded.accept(result);refresh();});}catch(UploadReviewRequired ex){publish(()->{entry.state=State.REVIEW;entry.message=error(ex);refreshLibrary=true;refresh();});}catch(Exception ex){publish(()->{entry.state=State.FAILED;entry.message=error(ex);refresh();});}}publish(()->{uploading=false;refresh();restoreFocus(upload.isEnabled()?upload:returnButton);});});}

    /**
     * Every worker-to-UI update goes through here. invokeLater keeps submission order, and tasks
     * arriving after close are discarded.
     */
    private void publish(Runnable update){SwingUtilities.invokeLater(()->{if(!closed)update.run();});}
    private void finishPreparation(JComponent control){preparing=false;refresh();restoreFocus(control);}
    /**
     * Refocuses only when the window is active, the target is showing and enabled, and nothing
     * else owns focus, so focus is never taken from another control.
     */
    private void restoreFocus(JComponent control){Window owner=SwingUtilities.getWindowAncestor(this);if(owner!=null&&owner.isActive()&&control.isShowing()&&control.isEnabled()&&KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()==null)control.requestFocusInWindow();}
    /**
     * A null or blank message falls back to a generic text; anything else goes through known,
     * which returns the text as a literal when unrecognised.
     */
    private static UiText error(Exception ex){return ex.getMessage()==null||ex.getMessage().isBlank()?ui("weCouldnTFinishProcessingThisImage"):known(ex.getMessage());}

    /**
     * The summary chooses in priority order: preparing, uploading, empty, all done, then counts.
     * For example, 5 entries with 2 DONE, 2 READY and 1 FAILED give uploadedReady(2, 2,
     * needAttention(1)). The upload label passes "s" as value2 whenever ready is not 1.
     */
    private void refresh(){boolean busy=preparing||uploading;long ready=entries.stream().filter(e->e.state==State.READY).count(),done=entries.stream().filter(e->e.state==State.DONE).count(),failures=entries.stream().filter(e->e.state==State.FAILED||e.state==State.REVIEW||e.state==State.INVALID).count();add.setEnabled(!busy&&entries.size()<MAX_FILES);camera.setEnabled(!busy&&entries.size()<MAX_FILES);upload.setEnabled(!busy&&ready>0);returnButton.setEnabled(!busy);qualityChoice.setEnabled(!busy);qualityButtons.values().forEach(button->button.setEnabled(!busy));stop.setVisible(uploading);stop.setEnabled(!stopRequested);LocalizedText.text(stop,ui(stopRequested?"stoppingAfterThisImage":"stopAfterThisImage"));progress.setIndeterminate(busy);progress.setVisible(busy);LoadingIndicator.setBusy(summary,busy);LocalizedText.text(upload,ready>0?ui("uploadImage",Map.of("value1",ready,"value2",ready==1?"":"s")):ui("uploadImages"));fitAction(upload,160);fitAction(stop,200);summary(preparing?ui("preparingYourImages"):uploading?ui("ofUploaded",Map.of("value1",done,"value2",entries.size())):entries.isEmpty()?ui("addImagesToGetStarted"):done==entries.size()?ui("allImagesUploaded"):ui("uploadedReady",Map.of("value1",done,"value2",ready,"value3",failures>0?ui("needAttention",Map.of("value1",failures)):UiText.literal(""))));message(uploading?ui("youCanStopTheQueueAfterTheCurrentImageFinishes"):preparing?ui("preparingLocallyChooseUploadWhenYouAreReady"):ui("uploadsStayInYourLibraryEvenIfYouCancelImage"));
        // Only READY entries with a prepared result count toward the totals. The row list is
        // rebuilt from scratch, so row components and their listeners are recreated on every
        // refresh.
        long bytes=0,saving=0;for(Entry entry:entries)if(entry.prepared!=null&&entry.state==State.READY){bytes+=entry.prepared.image().size();saving+=entry.prepared.saving();}readyBytes=bytes;savedBytes=saving;total.setText(bytes==0?"—":size(bytes));saved.setText(savedBytes>0?ui("lessToUpload",Map.of("value1",size(savedBytes))).render():ui(readyBytes==0?"chooseImagesToCompareSizes":"originalFilesStayUnchanged").render());compactSummary.setText((readyBytes>0?ui("ready.9f929c38",Map.of("value1",size(readyBytes))).render():"")+(savedBytes>0?ui("saved",Map.of("value1",size(savedBytes))).render():ui("originalFilesStayUnchanged").render()));rows.removeAll();if(entries.isEmpty())rows.add(empty());else for(Entry entry:entries){Theme.add(rows,row(entry,busy));Theme.gap(rows,10);}rows.revalidate();rows.repaint();revalidate();repaint();}

    /**
     * Clearing the preferred size first makes getPreferredSize reflect the current text. Width
     * becomes at least the minimum, so text needing 130 px gets 160 and text needing 210 keeps
     * 210, and height is fixed at 46.
     */
    private static void fitAction(JButton button,int minimumWidth){button.setPreferredSize(null);button.setPreferredSize(new Dimension(Math.max(minimumWidth,button.getPreferredSize().width),46));}

    /**
     * Shown only for an empty queue; its buttons call the same chooseFiles and takePhoto as the
     * header.
     */
    private JComponent empty(){Theme.Rounded card=new Theme.Rounded(ColorToken.CARD,ColorToken.MEDIA_EDGE,22);card.setLayout(new GridBagLayout());card.setPreferredSize(new Dimension(400,290));JPanel content=Theme.column();JLabel icon=new JLabel(new Theme.Glyph("box",42,Theme.BLUE));Theme.add(content,icon);Theme.gap(content,18);Theme.add(content,LocalizedText.text(Theme.label("",21,Theme.INK,true),ui("aBetterHomeForYourImages")));Theme.gap(content,10);Theme.add(content,LocalizedText.copy(ui("addProductPhotosOrYourStoreLogoReviewEveryImage"),13,Theme.MUTED,false));Theme.gap(content,18);JPanel sources=Theme.panel(new FlowLayout(FlowLayout.LEFT,8,0));sources.add(LocalizedText.action(ui("chooseImages"),"chooseFirstUploadImages",true,this::chooseFiles));sources.add(LocalizedText.action(ui("takePhoto"),"takeFirstUploadPhoto",false,this::takePhoto));Theme.add(content,sources);Theme.gap(content,14);Theme.add(content,LocalizedText.text(Theme.label("",11,Theme.MUTED,true),ui("jpgPngWebpGif")));card.add(content);return card;}
    /**
     * REVIEW and INVALID rows get the review border colour. The size line shows "original →
     * prepared" only when preparation saved bytes. Remove is always present; retry appears only
     * for FAILED rows and re-runs start with that single entry, while REVIEW rows offer a library
     * check through leave. All row buttons are disabled while busy.
     */
    private JComponent row(Entry entry,boolean busy){Theme.Rounded card=new Theme.Rounded(Theme.color(ColorToken.CARD),entry.state==State.REVIEW||entry.state==State.INVALID?Theme.color(ColorToken.MEDIA_REVIEW_EDGE):EDGE,18);card.setName("uploadRow-"+entry.id);card.setLayout(new BorderLayout(14,0));card.setBorder(Theme.pad(14,14));card.setPreferredSize(new Dimension(460,148));card.setMaximumSize(new Dimension(Integer.MAX_VALUE,148));card.add(new Preview(entry.snapshot==null?null:entry.snapshot.thumbnail()),BorderLayout.WEST);JPanel details=Theme.column();JLabel name=Theme.label(entry.source.getFileName().toString(),14,Theme.INK,true);name.setToolTipText(name.getText());Theme.add(details,name);Theme.gap(details,7);JLabel dimensions=Theme.label("",11,Theme.MUTED,false);LocalizedText.text(dimensions,()->entry.snapshot==null?ui("checkingFile").render():entry.snapshot.original().width()+" × "+entry.snapshot.original().height()+" · "+entry.snapshot.original().ext().toUpperCase(java.util.Locale.ROOT));Theme.add(details,dimensions);Theme.gap(details,5);JLabel sizes=Theme.label("",13,Theme.INK,true);LocalizedText.text(sizes,()->entry.prepared==null?"":size(entry.prepared.originalSize())+(entry.prepared.saving()>0?" → "+size(entry.prepared.image().size()):""));sizes.setName("uploadSize-"+entry.id);Theme.add(details,sizes);Theme.gap(details,5);JTextArea state=WorkspaceUi.copy("",12,entry.state==State.DONE?Theme.GREEN:entry.state==State.FAILED||entry.state==State.REVIEW||entry.state==State.INVALID?RED:Theme.MUTED);LocalizedText.text(state,()->entryText(entry).render());state.setName("uploadState-"+entry.id);LocalizedText.bind(state,"tooltip",()->state.setToolTipText(entryText(entry).render()));Theme.add(details,state);card.add(details);JPanel actions=Theme.column();JButton remove=LocalizedText.action(ui("remove"),"removeUpload-"+entry.id,false,()->remove(entry));remove.setFont(Theme.font(11,true));remove.setMargin(new Insets(8,10,8,10));remove.setEnabled(!busy);Theme.add(actions,remove);if(entry.state==State.FAILED){Theme.gap(actions,8);JButton retry=LocalizedText.action(ui("retry"),"retryUpload-"+entry.id,false,()->start(List.of(entry)));retry.setEnabled(!busy);Theme.add(actions,retry);}if(entry.state==State.REVIEW){Theme.gap(actions,8);JButton review=LocalizedText.action(ui("checkLibrary"),"reviewUpload-"+entry.id,false,this::leave);review.setFont(Theme.font(11,true));review.setMargin(new Insets(8,8,8,8));review.setEnabled(!busy);Theme.add(actions,review);}card.add(actions,BorderLayout.EAST);return card;}

    /**
     * Uses binary units: under 1024 bytes uses the byte key, under 1,048,576 divides by 1024.0
     * (1,536 gives 1.5), and larger sizes divide by 1,048,576.0 (3,145,728 gives 3.0).
     */
    public static String size(long bytes){return bytes<1024?ui("b",Map.of("value1",bytes)).render():bytes<1_048_576?String.format(AppLocale.locale(),Messages.text("media.imageUploadScreen.0fKb"),bytes/1024.0):String.format(AppLocale.locale(),Messages.text("media.imageUploadScreen.2fMb"),bytes/1_048_576.0);}
    /**
     * Fits the thumbnail inside a 6-pixel inset with its aspect ratio kept and centres it. In the
     * 88×104 area, a 400×200 image scales by min(76/400, 92/200) = 0.19 to 76×38 at (6, 33);
     * smaller images are enlarged the same way. The graphics copy is disposed so that its settings
     * do not leak.
     */
    private static final class Preview extends JComponent{private final BufferedImage image;Preview(BufferedImage image){this.image=image;setPreferredSize(new Dimension(88,104));}@Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();Theme.quality(g);g.setColor(Theme.color(ColorToken.MEDIA_THUMBNAIL));g.fillRoundRect(0,0,getWidth(),getHeight(),14,14);if(image!=null){double scale=Math.min((getWidth()-12.0)/image.getWidth(),(getHeight()-12.0)/image.getHeight());int w=(int)(image.getWidth()*scale),h=(int)(image.getHeight()*scale);g.drawImage(image,(getWidth()-w)/2,(getHeight()-h)/2,w,h,null);}else new Theme.Glyph("box",30,ColorToken.MEDIA_THUMBNAIL_ICON).paintIcon(this,g,(getWidth()-30)/2,(getHeight()-30)/2);g.dispose();}}

    /**
     * Refuses outright while anything is running. Otherwise it counts entries that are neither
     * DONE nor REVIEW: with one DONE, one REVIEW and one INVALID, pending is 1 and the user must
     * confirm.
     */
    public boolean canLeave(){if(preparing||uploading){JOptionPane.showMessageDialog(this,ui(uploading?"letTheCurrentImageFinishOrChooseStopAfterThis":"yourImagesAreBeingPreparedYouCanLeaveWhenThis").render(),ui("imagesInProgress").render(),JOptionPane.INFORMATION_MESSAGE);return false;}long pending=entries.stream().filter(e->e.state!=State.DONE&&e.state!=State.REVIEW).count();return pending==0||JOptionPane.showConfirmDialog(this,ui("leaveThisUploadQueueImageSHaveNotBeenUploaded",Map.of("value1",pending)).render(),ui("leaveUploads").render(),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION;}
    /**
     * refreshLibrary is read before close so that back learns whether the library may have
     * changed.
     */
    private void leave(){if(!canLeave())return;boolean changed=refreshLibrary;close();back.accept(changed);}
    /**
     * Idempotent. Setting stopRequested ends an upload loop at the next entry. preparation.close
     * is queued behind any running job, and shutdown lets queued tasks finish while accepting no
     * new ones.
     */
    @Override public void close(){if(closed)return;closed=true;stopRequested=true;LoadingIndicator.setBusy(summary,false);worker.execute(()->{try{preparation.close();}catch(Exception ignored){}});worker.shutdown();}

    /**
     * Storing the UiText lets the bound suppliers re-render it after a locale change.
     */
    private void summary(UiText text){summaryText=text;summary.setText(text.render());}private void message(UiText text){messageText=text;message.setText(text.render());}
    /**
     * A READY row shows its preparation explanation, and every other state shows its last status
     * message.
     */
    private static UiText entryText(Entry entry){return entry.state==State.READY&&entry.prepared!=null?explanation(entry.prepared.explanation()):entry.message;}
    /**
     * The default branch throws if a Quality constant has no title key here.
     */
    private static UiText qualityTitle(ImagePreparation.Quality quality){String s;switch(quality){case ORIGINAL->s="original";case BALANCED->s="balanced";case SMALLER->s="smallerFiles";default->throw new IncompatibleClassChangeError();}return UiText.key("media.imagePreparation."+s);}
    /**
     * Parses English texts of the form "<label> · <n>% smaller": "Balanced · 42% smaller" has its
     * separator at 8 and yields percentage "42" with the BALANCED title. Any other label maps to
     * SMALLER, and texts that do not match go to known.
     */
    private static UiText explanation(String text){int split=text.indexOf(" · ");if(split>0&&text.endsWith("% smaller")){String percentage=text.substring(split+3,text.length()-"% smaller".length());return UiText.key("media.imagePreparation.smaller",Map.of("value1",qualityTitle(text.startsWith("Balanced")?ImagePreparation.Quality.BALANCED:ImagePreparation.Quality.SMALLER),"value2",percentage));}return known(text);}
    /** Maps known English messages from preparation and upload to localized keys. */
    private static UiText known(String text){return switch(text){case "Choose a readable image file."->UiText.key("media.imagePreparation.chooseAReadableImageFile");case "Choose an image up to 20 MB."->UiText.key("media.imagePreparation.chooseAnImageUpTo20Mb");case "Original quality · unchanged"->UiText.key("media.imagePreparation.originalQualityUnchanged");case "Already small · original kept"->UiText.key("media.imagePreparation.alreadySmallOriginalKept");case "Format preserved · original kept"->UiText.key("media.imagePreparation.formatPreservedOriginalKept");case "Photo metadata could not be verified · original kept"->UiText.key("media.imagePreparation.photoMetadataCouldNotBeVerifiedOriginalKept");case "Little to save · original kept"->UiText.key("media.imagePreparation.littleToSaveOriginalKept");case "Could not reduce this image safely · original kept"->UiText.key("media.imagePreparation.couldNotReduceThisImageSafelyOriginalKept");case "Animated image · original kept"->UiText.key("media.imagePreparation.animatedImageOriginalKept");case "Image metadata preserved · original kept"->UiText.key("media.imagePreparation.imageMetadataPreservedOriginalKept");case "High colour depth · original kept"->UiText.key("media.imagePreparation.highColourDepthOriginalKept");case "The camera image is too large or could not be read."->UiText.key("media.imagePreparation.theCameraImageIsTooLargeOrCouldNotBe");case "This image is incomplete or cannot be read. Choose a different copy."->UiText.key("media.imagePreparation.thisImageIsIncompleteOrCannotBeReadChooseA");case "No image preview is available."->UiText.key("media.imagePreparation.noImagePreviewIsAvailable");case "This image encoder is unavailable."->UiText.key("media.imagePreparation.thisImageEncoderIsUnavailable");case "Invalid photo name."->UiText.key("media.imagePreparation.invalidPhotoName");case "Invalid photo orientation."->UiText.key("media.imagePreparation.invalidPhotoOrientation");case "Unknown photo orientation."->UiText.key("media.imagePreparation.unknownPhotoOrientation");case "Incomplete PNG image."->UiText.key("media.imagePreparation.incompletePngImage");case "Choose an image between 1 byte and 20 MB."->UiText.key("media.imageUpload.chooseAnImageBetween1ByteAnd20Mb");case "Choose JPG, PNG, WebP or GIF images."->UiText.key("media.imageUpload.chooseJpgPngWebpOrGifImages");case "This file could not be read as an image."->UiText.key("media.imageUpload.thisFileCouldNotBeReadAsAnImage");case "The image format does not match its file extension."->UiText.key("media.imageUpload.theImageFormatDoesNotMatchItsFileExtension");case "Choose an image up to 32 megapixels."->UiText.key("media.imageUpload.chooseAnImageUpTo32Megapixels");case "Preparing upload…"->UiText.key("desktop.productService.preparingUpload");case "Uploading image…"->UiText.key("desktop.productService.uploadingImage");case "Finishing upload…"->UiText.key("desktop.productService.finishingUpload");case "The upload address could not be verified."->UiText.key("desktop.productService.theUploadAddressCouldNotBeVerified");case "We couldn't confirm this upload. Check the library before uploading this image again."->UiText.key("desktop.productService.weCouldnTConfirmThisUploadCheckTheLibraryBefore");case "The image uploaded, but we couldn't confirm it in your library. Refresh the library before uploading it again."->UiText.key("desktop.productService.theImageUploadedButWeCouldnTConfirmItIn");case "The image was sent, but its library details are missing. Check the library before trying again."->ui("theImageWasSentButItsLibraryDetailsAreMissing");default->{String prefix="Upload failed. The image was not added to the library (";yield text.startsWith(prefix)&&text.endsWith(").")?UiText.key("desktop.productService.uploadFailedTheImageWasNotAddedToTheLibrary",Map.of("value1",text.substring(prefix.length(),text.length()-2))):UiText.literal(text);}};}private static UiText ui(String suffix){return UiText.key(PREFIX+suffix);}private static UiText ui(String suffix,Map<String,?> values){return UiText.key(PREFIX+suffix,values);}
}

/*
 * Creates print screens for saved orders and prints a saved order's receipt straight to the saved
 * receipt printer. printDefault loads a snapshot, renders it on roll paper and prints one copy. It
 * returns empty when no printer is saved, the roll page can't be rendered, or the printer needs
 * setup, which lets the caller fall back to the screen. Before printing it reads the current
 * receipt again and throws if it differs from the snapshot.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.ui.DocumentPrintView;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

final class SavedOrderPrinting implements DocumentPrintView.Factory{
    private final OrderPrintSource source;
    private final LocalStore preferences;
    private final LabelPrinting printing;
    private final Runnable setup;
    private final Function<Exception,Boolean> expired;

    SavedOrderPrinting(OrderPrintSource source,LocalStore preferences,LabelPrinting printing,Runnable setup,
                       Function<Exception,Boolean> expired){
        this.source=source; this.preferences=preferences; this.printing=printing;
        this.setup=setup; this.expired=expired;
    }

    @Override public DocumentPrintView open(OrderRecord order,Runnable back){
        // Each call builds a new screen with the shared dependencies and the caller's back action.
        return new OrderPrintScreen(source,order,preferences,printing,back,setup,expired);
    }

    /**
     * The returned text is the printer's result message.
     */
    @Override public Optional<String> printDefault(OrderRecord order) throws Exception{
        Optional<SavedReceiptPrinter> saved=SavedReceiptPrinter.find(preferences,printing);
        if(saved.isEmpty()) return Optional.empty();
        SavedReceiptPrinter printer=saved.get();
        OrderPrintSource.Snapshot snapshot=source.loadReceipt(order);
        OrderDocument.Options options=new OrderDocument.Options(
                OrderDocument.Paper.roll(printer.settings(),printer.settings().widthMm()),null,false,List.of());
        OrderDocument.Document document;
        try{
            document=OrderDocument.render(snapshot.order(),snapshot.branding(),snapshot.config(),options);
        }catch(IllegalArgumentException rollPageUnavailable){
            return Optional.empty();
        }
        // Refuse to print when the order no longer matches the snapshot the document was rendered from.
        if(!source.currentReceipt(order.id()).data.equals(snapshot.order().data))
            throw new IOException("This order changed. Refresh its details before printing again.");
        // Prints exactly one copy.
        try{return Optional.of(printing.printOrder(printer.device(),document,1).message());}
        catch(LabelPrinting.SetupRequired unavailable){return Optional.empty();}
    }
}

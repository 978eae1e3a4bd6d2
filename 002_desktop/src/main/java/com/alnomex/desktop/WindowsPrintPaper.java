/*
 * Works out where a receipt printer can really print on long continuous paper, and registers
 * custom paper forms on Windows. Both tasks convert a PageFormat's point sizes to metric integers
 * and run an embedded PowerShell script through WindowsTools.json, passing the values in
 * environment variables and reading back compact JSON. The public receiptArea first decides
 * whether a measurement is needed at all. The overload then checks the script's numbers and
 * narrows a clone of the actual format to the measured band. register creates a form named from
 * its size only when none exists.
 */
package com.alnomex.desktop;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.IOException;
import java.util.Map;

/// Windows printable area and paper forms for receipt printers.
final class WindowsPrintPaper {
  /// 0.3 mm in points; tolerance for comparing page measurements.
  private static final double SB_MM_POINTS = 0.8503937007874015;

  /// For a receipt no wider than 150 mm and longer than A4 whose driver-reported area ends before the page does,
  /// measures the driver's real printing band. Any other page format is returned unchanged.
  static PageFormat receiptArea(String printer, PageFormat requested, PageFormat actual) throws IOException {
    // Measurement runs only when the driver kept the requested size, the width is at most 150 mm,
    // the length is beyond A4, and the reported imageable area stops more than the tolerance short
    // of the page end. For example, an 80 × 1000 mm request whose area ends near 297 mm is
    // measured, while the same request with an area ending at 999.9 mm is returned as is.
    if(!sameSize(requested,actual)||requested.getWidth()>425.1968503937008||requested.getHeight()<=841.8897637795276||
        requested.getHeight()<=actual.getImageableY()+actual.getImageableHeight()+SB_MM_POINTS)return actual;
    // Sizes go to the script in tenths of a millimetre, which the script requires to be between 10
    // and 32760. For example, a width of 226.77 points gives 226.77 × 25.4 / 72 × 10 ≈ 800.
    var m=WindowsTools.json(AREA_SCRIPT,Map.of(
        "SB_PAPER_PRINTER",printer,"SB_PAPER_WIDTH",Long.toString(Math.round(requested.getWidth()*25.4/72*10)),
        "SB_PAPER_HEIGHT",Long.toString(Math.round(requested.getHeight()*25.4/72*10))),30);
    // Each missing JSON key becomes NaN, so the overload rejects an incomplete reply instead of
    // treating the gap as zero.
    return receiptArea(requested,actual,m.path("width").asDouble(Double.NaN),m.path("height").asDouble(Double.NaN),
        m.path("x").asDouble(Double.NaN),m.path("y").asDouble(Double.NaN),m.path("iw").asDouble(Double.NaN),
        m.path("ih").asDouble(Double.NaN));
  }

  /// Applies the measured printing band, limited horizontally by the actual format's imageable area.
  static PageFormat receiptArea(PageFormat requested, PageFormat actual, double width, double height,
      double x, double y, double iw, double ih) throws IOException {
    // All six values are in points. They must be finite and non-negative before any of them is
    // compared.
    for(var v:new double[]{width,height,x,y,iw,ih})if(!Double.isFinite(v)||v<0)throw new IOException("Windows returned invalid receipt paper measurements.");
    // The driver must have taken the requested paper within the tolerance, and the band must have
    // a positive size. Otherwise the length was not accepted as sent.
    if(!sameSize(requested,actual)||
        Math.abs(width-requested.getWidth())>SB_MM_POINTS||Math.abs(height-requested.getHeight())>SB_MM_POINTS||iw<=0||ih<=0)
      throw new IOException("The driver did not accept this continuous receipt length. Check this printer's paper settings.");
    // The top edge comes only from the measurement. Left and right are intersected with the actual
    // format's imageable area and with the paper, and the bottom is capped at the page height. For
    // example, an actual area of x 5.67 and width 215 with a measured x of 8.5 and iw of 204 gives
    // left 8.5 and right min(220.67, 226.77, 212.5) = 212.5.
    double left=Math.max(actual.getImageableX(),x),right=Math.min(actual.getImageableX()+actual.getImageableWidth(),Math.min(width,x+iw)),bottom=Math.min(height,y+ih);
    // Once clipping is applied, the ranges can cross or collapse even though iw and ih were
    // positive.
    if(right<=left||bottom<=y)throw new IOException("Windows returned an empty receipt printing area.");
    // The clone leaves the caller's actual format unchanged. getPaper returns a copy, so the
    // setPaper call below is required for the new area to take effect.
    var result=(PageFormat)actual.clone();var paper=result.getPaper();
    paper.setImageableArea(left,y,right-left,bottom-y);
    result.setPaper(paper);
    return result;
  }

  /**
   * Width and height must each match within 0.3 mm. Receipt measurement and both validity checks
   * depend on this before any driver number is trusted.
   */
  static boolean sameSize(PageFormat requested,PageFormat actual){
    return Math.abs(requested.getWidth()-actual.getWidth())<=SB_MM_POINTS&&
        Math.abs(requested.getHeight()-actual.getHeight())<=SB_MM_POINTS;
  }

  /// Applies the requested size (tenths of a millimetre) to a copy of the printer's driver settings and reports
  /// the resulting device context's paper and printable area in points. Nothing is saved to the printer.
  private static final String AREA_SCRIPT = """
      Add-Type -TypeDefinition @'
      using System; using System.Runtime.InteropServices; using System.ComponentModel;
      public static class AlnoMexReceiptArea {
          [DllImport("winspool.drv",CharSet=CharSet.Unicode,SetLastError=true)] static extern bool OpenPrinter(string n,out IntPtr p,IntPtr d);
          [DllImport("winspool.drv",CharSet=CharSet.Unicode)] static extern int DocumentProperties(IntPtr w,IntPtr p,string n,IntPtr o,IntPtr i,int mode);
          [DllImport("winspool.drv")] static extern bool ClosePrinter(IntPtr p);
          [DllImport("gdi32.dll",CharSet=CharSet.Unicode,SetLastError=true)] static extern IntPtr CreateDC(string driver,string device,string output,IntPtr mode);
          [DllImport("gdi32.dll")] static extern int GetDeviceCaps(IntPtr dc,int index);
          [DllImport("gdi32.dll")] static extern bool DeleteDC(IntPtr dc);
          public static double[] Measure(string name,int width,int height) {
              if(String.IsNullOrWhiteSpace(name)||width<10||height<10||width>32760||height>32760)throw new ArgumentException("Invalid receipt dimensions");
              IntPtr printer,mode=IntPtr.Zero,dc=IntPtr.Zero;
              if(!OpenPrinter(name,out printer,IntPtr.Zero))throw new Win32Exception();
              try {
                  int count=DocumentProperties(IntPtr.Zero,printer,name,IntPtr.Zero,IntPtr.Zero,0);
                  if(count<220||count>1048576)throw new InvalidOperationException("Invalid driver settings size");
                  mode=Marshal.AllocHGlobal(count);
                  if(DocumentProperties(IntPtr.Zero,printer,name,mode,IntPtr.Zero,2)!=1)throw new InvalidOperationException("Could not read driver settings");
                  int publicSize=(ushort)Marshal.ReadInt16(mode,68),extra=(ushort)Marshal.ReadInt16(mode,70);
                  if(publicSize<220||publicSize+extra>count)throw new InvalidOperationException("Invalid driver settings layout");
                  // DEVMODEW public offsets. Preserve all private driver bytes. No DM_UPDATE,
                  // SetPrinter or global default changes; this context is only a measurement.
                  int flags=(Marshal.ReadInt32(mode,72)|13)&~0x10002;
                  Marshal.WriteInt32(mode,72,flags);Marshal.WriteInt16(mode,76,1);
                  Marshal.WriteInt16(mode,78,0);Marshal.WriteInt16(mode,80,(short)height);Marshal.WriteInt16(mode,82,(short)width);
                  if(DocumentProperties(IntPtr.Zero,printer,name,mode,mode,10)!=1)throw new InvalidOperationException("Driver rejected receipt settings");
                  dc=CreateDC("WINSPOOL",name,null,mode);if(dc==IntPtr.Zero)throw new Win32Exception();
                  int xr=GetDeviceCaps(dc,88),yr=GetDeviceCaps(dc,90);
                  if(xr<=0||yr<=0)throw new InvalidOperationException("Invalid driver resolution");
                  double x=72.0/xr,y=72.0/yr;
                  return new double[]{GetDeviceCaps(dc,110)*x,GetDeviceCaps(dc,111)*y,GetDeviceCaps(dc,112)*x,GetDeviceCaps(dc,113)*y,GetDeviceCaps(dc,8)*x,GetDeviceCaps(dc,10)*y};
              } finally {if(dc!=IntPtr.Zero)DeleteDC(dc);if(mode!=IntPtr.Zero)Marshal.FreeHGlobal(mode);ClosePrinter(printer);}
          }
      }
      '@
      $m=[AlnoMexReceiptArea]::Measure($env:SB_PAPER_PRINTER,[int]$env:SB_PAPER_WIDTH,[int]$env:SB_PAPER_HEIGHT)
      @{width=$m[0];height=$m[1];x=$m[2];y=$m[3];iw=$m[4];ih=$m[5]} | ConvertTo-Json -Compress
      """;

  /// Adds a form of the page's size (thousandths of a millimetre) to the printer's forms if none exists;
  /// an existing form with the same name must have the same dimensions.
  static void register(String printer,PageFormat page)throws IOException{
    // Forms use thousandths of a millimetre, so an 80 mm width becomes 80000. The name built in
    // the script comes from these rounded values, so equal sizes always look up the same form.
    int w=(int)Math.round(page.getWidth()*25.4/72*1000),h=(int)Math.round(page.getHeight()*25.4/72*1000);
    // The bounds are 1 mm and 3276 mm. A blank printer name is rejected before any script runs.
    if(printer.isBlank()||w<1000||h<1000||w>3276000||h>3276000)throw new IOException("Check the requested paper dimensions.");
    // The script opens the printer and asks GetForm for the buffer size it needs. If the form
    // exists, it reads it and fails when the stored dimensions differ. If not, it adds a form
    // whose imageable rectangle covers the whole sheet.
    var result=WindowsTools.json(SCRIPT,Map.of("SB_PAPER_PRINTER",printer,
        "SB_PAPER_WIDTH",Integer.toString(w),"SB_PAPER_HEIGHT",Integer.toString(h)),30);
    // A reply without a true ready field counts as failure, just like an explicit false.
    if(!result.path("ready").asBoolean())throw new IOException("Windows could not prepare this paper size. Open Printer preferences and add the loaded paper size, then try again.");
  }

  /**
   * Takes its printer name and sizes from environment variables, not from script text. It prints
   * ready only after Ensure returns without throwing.
   */
  private static final String SCRIPT = """
      Add-Type -TypeDefinition @'
      using System;
      using System.Runtime.InteropServices;
      using System.ComponentModel;
      public static class AlnoMexPaper {
          [StructLayout(LayoutKind.Sequential,CharSet=CharSet.Unicode)] public struct Defaults { public string type; public IntPtr mode; public int access; }
          [StructLayout(LayoutKind.Sequential,CharSet=CharSet.Unicode)] public struct Form { public int flags; public string name; public int width,height,left,top,right,bottom; }
          [DllImport("winspool.drv",CharSet=CharSet.Unicode,SetLastError=true)] static extern bool OpenPrinter(string name,out IntPtr printer,ref Defaults defaults);
          [DllImport("winspool.drv",CharSet=CharSet.Unicode,SetLastError=true)] static extern bool GetForm(IntPtr printer,string name,int level,IntPtr form,int bytes,out int needed);
          [DllImport("winspool.drv",CharSet=CharSet.Unicode,SetLastError=true)] static extern bool AddForm(IntPtr printer,int level,ref Form form);
          [DllImport("winspool.drv")] static extern bool ClosePrinter(IntPtr printer);
          public static void Ensure(string printer,int width,int height) {
              var defaults=new Defaults{access=0xC}; IntPtr handle;
              if(!OpenPrinter(printer,out handle,ref defaults))throw new Win32Exception();
              try {
                  string name="AlnoMex "+width+"x"+height;
                  int needed;
                  GetForm(handle,name,1,IntPtr.Zero,0,out needed);
                  if(needed>0) {
                      IntPtr data=Marshal.AllocHGlobal(needed);
                      try {
                          if(!GetForm(handle,name,1,data,needed,out needed))throw new Win32Exception();
                          var existing=(Form)Marshal.PtrToStructure(data,typeof(Form));
                          if(existing.width!=width||existing.height!=height)throw new InvalidOperationException("Paper form dimensions conflict");
                          return;
                      } finally {Marshal.FreeHGlobal(data);}
                  }
                  var form=new Form{name=name,width=width,height=height,right=width,bottom=height};
                  if(!AddForm(handle,1,ref form))throw new Win32Exception();
              } finally {ClosePrinter(handle);}
          }
      }
      '@
      [AlnoMexPaper]::Ensure($env:SB_PAPER_PRINTER,[int]$env:SB_PAPER_WIDTH,[int]$env:SB_PAPER_HEIGHT)
      @{ready=$true} | ConvertTo-Json -Compress
      """;
}

/*
 * Reads Windows' installed driver names and its printer queues with their drivers and ports, and
 * answers questions about them. inventory runs one PowerShell query and snapshot turns the JSON
 * into a Snapshot. Any malformed entry makes the whole result unknown rather than partly filled.
 * Snapshot then checks supported drivers, finds a queue's driver and builds connection text. parse
 * handles a separate JSON array of driver names in the same way.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.shared.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// Reads Windows' installed printer drivers and printer queues.
final class WindowsPrinterDrivers {
  /**
   * Queue names map to driver names in queues and to port names in ports. When known is false, the
   * lists are empty and no answer can be trusted.
   */
  record Snapshot(boolean known,List<String> drivers,Map<String,String> queues,Map<String,String> ports){
    Snapshot(boolean known,List<String> drivers,Map<String,String> queues){
      this(known,drivers,queues,Map.of());
    }
    /**
     * Each collection is stored as an unmodifiable copy, so later changes to the caller's
     * collections do not reach the snapshot.
     */
    Snapshot {drivers=List.copyOf(drivers);queues=Map.copyOf(queues);ports=Map.copyOf(ports);}
    static Snapshot unknown(){return new Snapshot(false,List.of(),Map.of());}
    /// Driver names are compared case-insensitively.
    Check check(List<String> supported){
      // An UNKNOWN result keeps "could not tell" separate from MISSING, which needs a successful
      // read and a non-empty supported list.
      if(!known||supported.isEmpty())return Check.unknown();
      // Installed drivers form the outer loop, so the first match in Windows' order wins. The
      // installed name is returned in its own spelling.
      for(var name:drivers)for(var expected:supported)
        if(expected.equalsIgnoreCase(name.strip()))return new Check(State.INSTALLED,name);
      return new Check(State.MISSING,"");
    }
    /**
     * Queue names are matched case-insensitively. If no queue matches, the result is an empty
     * string.
     */
    String driverFor(String printer){
      return queues.entrySet().stream().filter(e->e.getKey().equalsIgnoreCase(printer))
          .map(Map.Entry::getValue).findFirst().orElse("");
    }
    String connection(String printer){
      var port=ports.entrySet().stream().filter(e->e.getKey().equalsIgnoreCase(printer))
          .map(Map.Entry::getValue).findFirst().orElse("");
      // When no port is known, only the printer name is shown.
      if(port.isBlank())return printer;
      var text=printer+" · "+port;
      // For example, the port LPT1 gives "Receipt · LPT1" followed by the USB hint. Any other port
      // leaves the text as it is.
      return port.toUpperCase(Locale.ROOT).startsWith("LPT")?
          text+". Connected by USB? Choose its USB port in Windows printer settings.":text;
    }
  }
  enum State{INSTALLED,MISSING,UNKNOWN}
  record Check(State state,String name){
    static Check unknown(){return new Check(State.UNKNOWN,"");}
  }

  /// One bounded query supplies both datasets; returns unknown when either cannot be read.
  static Snapshot inventory(){
    // Any read or parse failure ends in an unknown snapshot, so callers never see an exception
    // from here.
    try{
      // Wrapping each list in @() keeps it a JSON array even when it holds a single item or none,
      // which is what snapshot checks for.
      return snapshot(WindowsTools.json("""
          $sbDrivers = @(Get-PrinterDriver -ErrorAction Stop | Select-Object -ExpandProperty Name)
          $sbQueues = @(Get-Printer -ErrorAction Stop | Select-Object Name,DriverName,PortName)
          @{ drivers = $sbDrivers; queues = $sbQueues } | ConvertTo-Json -Depth 4 -Compress
          """,Map.of(),15));
    }catch(IOException|RuntimeException ex){return Snapshot.unknown();}
  }
  static Snapshot snapshot(JsonNode json){
    if(json==null||!json.path("drivers").isArray()||!json.path("queues").isArray())return Snapshot.unknown();
    var drivers=new ArrayList<String>();
    var queues=new LinkedHashMap<String,String>();
    var ports=new LinkedHashMap<String,String>();
    for(var node:json.path("drivers")){
      // A single blank or non-text driver entry discards the whole inventory.
      if(!node.isTextual()||node.asText().isBlank())return Snapshot.unknown();
      drivers.add(node.asText().strip());
    }
    for(var node:json.path("queues")){
      // Each queue must have a text name and a text driver. PortName is optional and is stored
      // only when it is text.
      if(!node.path("Name").isTextual()||node.path("Name").asText().isBlank()||
          !node.path("DriverName").isTextual()||node.path("DriverName").asText().isBlank())return Snapshot.unknown();
      // If two queue entries share a name, the later one replaces the earlier.
      queues.put(node.path("Name").asText(),node.path("DriverName").asText());
      if(node.path("PortName").isTextual())ports.put(node.path("Name").asText(),node.path("PortName").asText());
    }
    return new Snapshot(true,drivers,queues,ports);
  }
  static Check check(List<String> supportedNames){
    return inventory().check(supportedNames);
  }
  /**
   * A leading byte-order mark is removed first. Trailing tokens after the array make the read
   * fail, which gives unknown.
   */
  static Check parse(String output,List<String> supported){
    if(supported.isEmpty())return Check.unknown();
    try{
      var values=Json.MAPPER.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
          .readTree(output.startsWith("\uFEFF")?output.substring(1):output);
      if(values==null||!values.isArray())return Check.unknown();
      // Every entry is validated before any matching, so a bad list never yields INSTALLED.
      for(var value:values)if(!value.isTextual()||value.asText().isBlank())return Check.unknown();
      // Names are trimmed on both sides here. The returned name is the trimmed installed value.
      for(var value:values)for(var name:supported)
          if(name.strip().equalsIgnoreCase(value.asText().strip()))
            return new Check(State.INSTALLED,value.asText().strip());
      return new Check(State.MISSING,"");
    }catch(IOException|RuntimeException ex){return Check.unknown();}
  }
}

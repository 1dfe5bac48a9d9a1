// Stand-in for the collector host (com.lanretro.collector.common), which no registry serves: it
// builds the module's Settings (retainRawData from the system property of that name), feeds the
// real Transformer one JSON event per line of standard input, and prints each translated event as
// one JSON line.
package com.lanretro.collector.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Json;
import com.lanretro.scsp.translator.Transformer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

public final class Collector {

 private static final ObjectMapper Mapper = new ObjectMapper();

 private Collector() {
 }

 public static void main(String[] args) {
  final Settings settings = new Settings();
  settings.setProperty("retainRawData", System.getProperty("retainRawData", "false"));
  final Iterator<String> lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
    .lines().filter(line -> !line.isBlank()).iterator();
  new Transformer(settings,
    () -> lines.hasNext() ? new Message(read(lines.next())) : null,
    message -> System.out.println(Json.toString(message.data()))).run();
 }

 @SuppressWarnings("unchecked")
 private static Map<String, Object> read(String line) {
  try {
   return Mapper.readValue(line, Map.class);
  } catch (JsonProcessingException e) {
   throw new UncheckedIOException(e);
  }
 }
}

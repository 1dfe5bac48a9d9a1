/*
 * Runs events through a Transformer the way the host does and collects what reaches its Sink. run
 * builds Settings carrying retainRawData and queues each event as a Message in a deque that serves
 * as the Source. It returns the data of every output Message in order. translate wraps run for a
 * single event with raw data off, and TranslatorTest imports it for its cases.
 */
package com.lanretro.scsp.translator;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import org.junit.jupiter.api.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransformerTest {

 // Runs the events through a Transformer as the host joins it, and returns what its Sink got.
 private static List<Map<String, Object>> run(boolean retainRawData, List<Map<String, Object>> events) {
  final Settings settings = new Settings();
  settings.setProperty("retainRawData", String.valueOf(retainRawData));
  final ArrayDeque<Message> in = new ArrayDeque<>();
  events.forEach(e -> in.add(new Message(e)));
  final List<Map<String, Object>> out = new ArrayList<>();
  // poll gives null once the deque is empty, which the Source takes to mean none is left, so run
  // returns after the last event; it runs on this thread, so out is complete when it returns.
  new Transformer(settings, in::poll, m -> out.add(m.data())).run();
  return out;
 }

 // One event from key/value pairs, translated.
 static Map<String, Object> translate(Object... pairs) {
  return run(false, List.of(event(pairs))).get(0);
 }

 private static Map<String, Object> event(Object... pairs) {
  final Map<String, Object> event = new HashMap<>();
  // Pairs alternate key then value; a HashMap is used because it keeps a null value, which Map.of
  // would reject, so the null "gone" below can reach the Transformer.
  for (int i = 0; i < pairs.length; i += 2) event.put((String) pairs[i], pairs[i + 1]);
  return event;
 }

 @Test
 void movesEachEventFromSourceToSink() {
  for (boolean retain : new boolean[]{false, true}) {
   final List<Map<String, Object>> out = run(retain, List.of(
     event("event_type", "MREP", "asset_rid", "A-1", "extra", "x", "gone", null),
     event("event_type", "DSYS", "asset_rid", "A-2")));
   assertEquals(2, out.size());
   final Map<String, Object> first = out.get(0);
   assertEquals("A-1", first.get("device_uid"));
   assertFalse(first.containsKey("device_ref_uid"));
   assertEquals(Map.of("extra", "x"), first.get("product_data"));
   assertEquals("A-2", out.get(1).get("device_uid"));
   // The raw text is searched for fragments rather than compared whole, since HashMap gives no
   // fixed key order; the null "gone" must survive in orig_data even though product_data drops it.
   assertEquals(retain, first.containsKey("orig_data"));
   if (retain) {
    final String orig = (String) first.get("orig_data");
    assertTrue(orig.contains("\"event_type\":\"MREP\"") && orig.contains("\"gone\":null"), orig);
   }
  }
 }
}

/*
 * Converts one record map into translated form through Translator, then tidies the result. When
 * translation yields a new map, it moves a few fields to their output names, copies leftover
 * non-null source attributes under product_data, and can attach the raw JSON as orig_data.
 */
package com.lanretro.scsp.translator;

import com.lanretro.collector.common.CollectorModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.util.Map;

public class Transformer extends CollectorModule {

 protected final String ProductUUID() { return "1F4A6425-878A-482C-9F4D-F6BC49DED2CA"; }

 public Transformer(Settings config, Source<Message> in, Sink<Message> out) {
  super(config, in, out);
 }


 /**
  * Implementation must translate Assets referred from source message.
  *
  * @param data Map to translate
  * @return Translated Map
  */
 @Override
 protected Map<String, Object> translate(Map<String, Object> data) {
  // The JSON snapshot is taken first, because the retention step below strips entries from data in
  // place.
  final var source = retainRawData ? Json.toString(data) : null;
  final var out = Translator.translate(data);
  // If Translator hands back the same map, nothing was translated, so it is returned with no
  // cleanup or retention.
  if (out != data) {
   // required cleanups
   if (((Integer) out.getOrDefault("type_id", -1)) == 1000) {
    Maps.put(out,"process", out.remove("actor"));
   }
   Maps.put(out,"device_uid", out.remove("device_ref_uid"));
   // data retention
   data.entrySet().removeIf(i -> i.getValue() == null || i.getKey().isEmpty());
   if (!data.isEmpty()) {
    // preserve remaining attributes
    out.put("product_data", data);
   }
   Maps.put(out, "orig_data", source);
  }
  return out;
 }
}

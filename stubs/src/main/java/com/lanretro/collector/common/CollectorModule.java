// Stand-in for the maker's collector framework (com.lanretro.collector.common), which no registry
// serves: the base of a module, moving messages from its Source through translate to its Sink.
package com.lanretro.collector.common;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.util.Map;

public abstract class CollectorModule implements Runnable {

 /** Keep the raw input beside the translated event; setting retainRawData, off unless true. */
 protected final boolean retainRawData;
 private final Source<Message> in;
 private final Sink<Message> out;

 protected CollectorModule(Settings config, Source<Message> in, Sink<Message> out) {
  this.retainRawData = Boolean.parseBoolean(config.getProperty("retainRawData"));
  this.in = in;
  this.out = out;
 }

 protected abstract Map<String, Object> translate(Map<String, Object> data);

 /** Translates each message of the Source into the Sink, until the Source has no more. */
 @Override
 public void run() {
  for (Message message = in.take(); message != null; message = in.take()) {
   out.put(new Message(translate(message.data())));
  }
 }
}

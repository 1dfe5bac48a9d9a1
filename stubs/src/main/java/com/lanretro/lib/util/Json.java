// Stand-in for the maker's shared library (com.lanretro.lib), which no registry serves: only the
// members that this module calls, handed on to jackson-databind.
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class Json {

 private static final ObjectMapper Mapper = new ObjectMapper();

 private Json() {
 }

 /** JSON text of the given value. */
 public static String toString(Object o) {
  try {
   return Mapper.writeValueAsString(o);
  } catch (JsonProcessingException e) {
   throw new IllegalArgumentException(e);
  }
 }
}

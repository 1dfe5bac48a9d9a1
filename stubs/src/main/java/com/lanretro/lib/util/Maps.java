// Stand-in for the maker's shared library (com.lanretro.lib), which no registry serves: only the
// members that this module calls.
package com.lanretro.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

 /** Insertion ordered map with fluent puts: p puts any value, o only a value that is not null. */
 public static class FMap<K, V> extends LinkedHashMap<K, V> {

  public FMap<K, V> p(K key, V value) {
   put(key, value);
   return this;
  }

  public FMap<K, V> o(K key, V value) {
   return (value != null) ? p(key, value) : this;
  }
 }

 private Maps() {
 }

 public static <K, V> FMap<K, V> b() {
  return new FMap<>();
 }

 /** Puts the value only when it is not null. */
 public static <K, V> void put(Map<K, V> map, K key, V value) {
  if (value != null) map.put(key, value);
 }

 /** Puts the value, or otherwise when the value is null. */
 public static <K, V> void put(Map<K, V> map, K key, V value, V otherwise) {
  map.put(key, (value != null) ? value : otherwise);
 }

 /**
  * Nests keys whose levels are joined by '$': {"policy$name": n} gives {"policy": {"name": n}}. A map
  * value merges with the keys nested under the same name, whichever comes first.
  */
 @SuppressWarnings("unchecked")
 public static Map<String, Object> unflatten(Map<String, Object> map) {
  final Map<String, Object> res = new LinkedHashMap<>();
  map.forEach((key, value) -> {
   final String[] path = key.split("\\$");
   Map<String, Object> level = res;
   for (int i = 0; i < path.length - 1; i++) {
    level = level(level, path[i]);
   }
   final String leaf = path[path.length - 1];
   if (value instanceof Map) {
    level(level, leaf).putAll((Map<String, Object>) value);
   } else {
    level.put(leaf, value);
   }
  });
  return res;
 }

 // The nested map under name, made here, so merging never changes the input's own maps.
 @SuppressWarnings("unchecked")
 private static Map<String, Object> level(Map<String, Object> parent, String name) {
  final Object found = parent.get(name);
  if (found instanceof Map) return (Map<String, Object>) found;
  final Map<String, Object> made = new LinkedHashMap<>();
  parent.put(name, made);
  return made;
 }
}

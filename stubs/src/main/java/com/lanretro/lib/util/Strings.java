// Stand-in for the maker's shared library (com.lanretro.lib), which no registry serves: only the
// members that this module calls.
package com.lanretro.lib.util;

public final class Strings {

 private Strings() {
 }

 public static boolean isEmpty(String s) {
  return s == null || s.isEmpty();
 }
}

// Stand-in for the maker's shared library (com.lanretro.lib), which no registry serves: only the
// members that this module calls.
package com.lanretro.lib.event;

public enum Severity {
 Unknown(0), Info(1), Warning(2), Minor(3), Major(4), Critical(5), Fatal(6);

 public final int value;

 Severity(int value) {
  this.value = value;
 }
}

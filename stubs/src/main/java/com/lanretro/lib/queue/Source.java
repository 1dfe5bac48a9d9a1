// Stand-in for the maker's shared library (com.lanretro.lib), which no registry serves.
package com.lanretro.lib.queue;

public interface Source<T> {

 /** The next item, null when none is left. */
 T take();
}

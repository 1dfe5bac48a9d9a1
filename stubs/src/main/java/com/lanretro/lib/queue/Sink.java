// Stand-in for the maker's shared library (com.lanretro.lib), which no registry serves.
package com.lanretro.lib.queue;

public interface Sink<T> {

 void put(T item);
}

// Stand-in for the maker's shared library (com.lanretro.lib), which no registry serves: a message
// carries one event map.
package com.lanretro.lib.msg;

import java.util.Map;

public record Message(Map<String, Object> data) {
}

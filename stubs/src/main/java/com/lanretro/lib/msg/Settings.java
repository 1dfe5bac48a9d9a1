// Stand-in for the maker's shared library (com.lanretro.lib), which no registry serves: a module's
// settings, by name.
package com.lanretro.lib.msg;

import java.util.Properties;

public class Settings extends Properties {
}

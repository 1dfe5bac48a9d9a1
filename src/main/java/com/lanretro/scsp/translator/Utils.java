/*
 * Static helpers that turn loosely typed record values into numeric codes, enums, lists and
 * file-path parts. Many cast their argument to String and branch on its first character, returning
 * a default such as 0 or Unknown when the text is empty or unmatched, so a non-String value throws
 * ClassCastException. The numeric parsers instead accept Number or String and return null on
 * anything unparsable.
 */
package com.lanretro.scsp.translator;

import com.lanretro.lib.event.Severity;
import com.lanretro.lib.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class Utils {

 private Utils() {
 }

 /**
  * Numbers are truncated to int (3.9 gives 3); strings parse as decimal, and unparsable text or
  * other types yield null instead of throwing.
  */
 static final Integer asInt(Object o) {
  if (o instanceof Number) return ((Number) o).intValue();
  if (o instanceof String) {
   try {
    return Integer.parseInt((String) o);
   } catch (NumberFormatException e) {
   }
  }
  return null;
 }

 /**
  * Strings parse as base 16, so "1F" gives 31, but a Number is not reinterpreted, so 16 stays 16.
  */
 static final Integer asIntHex(Object o) {
  if (o instanceof Number) return ((Number) o).intValue();
  if (o instanceof String) {
   try {
    return Integer.parseInt((String) o, 16);
   } catch (NumberFormatException e) {
   }
  }
  return null;
 }

 static final Long asLong(Object o) {
  if (o instanceof Number) return ((Number) o).longValue();
  if (o instanceof String) {
   try {
    return Long.parseLong((String) o);
   } catch (NumberFormatException e) {
   }
  }
  return null;
 }

 //--------------------------------------------------------------------------

 static final Integer severity(Object o) {
  // Only the first character counts, so "Critical" and "C" both give Critical; unmatched or empty
  // text gives Unknown.
  if (!Strings.isEmpty((String) o)) {
   switch (((String) o).charAt(0)) {
    case 'N': return Severity.Warning.value;
    case 'I': return Severity.Info.value;
    case 'W': return Severity.Minor.value;
    case 'M': return Severity.Major.value;
    case 'C': return Severity.Critical.value;
    case 'E':
     // fatal error
     return Severity.Fatal.value;
   }
  }
  return Severity.Unknown.value;
 }

 static final Integer operatingSystem(Object o) {
  if (!Strings.isEmpty((String) o)) {
   // Unlike the other first-letter mappers this one ignores case, so "linux" gives 200; other
   // non-empty text gives 1001 and empty gives 0.
   switch (Character.toUpperCase(((String) o).charAt(0))) {
    case 'W': return 100;   // Windows
    case 'L': return 200;   // Linux
    case 'S': return 300;   // Solaris
    case 'H': return 302;   // HP-UX
    case 'A': return 301;   // AIX
    default: return 1001;   // Other
   }
  }
  return 0;
 }

 static final Integer protocol(Object o) {
  if (!Strings.isEmpty((String) o)) {
   switch (((String) o).charAt(0)) {
    case 'T': return 6; // tcp
    case 'U': return 17; // udp
   }
  }
  // Names starting with T or U become protocol numbers; anything else, such as "58", falls back to
  // decimal parsing and is null when not numeric.
  return asInt(o);
 }

 static final int direction(Object value) {
  if (!Strings.isEmpty((String) value)) {
   switch (((String) value).charAt(0)) {
    case 'A': return 1;
    case 'C': return 2;
   }
  }
  return 0;
 }

 /**
  * Checks are ordered, so a name containing "open" wins even if it also contains "create". For
  * create, info flag 1 gives 3 and any other integer gives 1; a create with unparsable info, or a
  * name matching nothing, gives 0.
  */
 static final int fileActivity(String event, Object info) {
  if (!Strings.isEmpty(event)) {
   final String name = event.toLowerCase();
   if (name.contains("open")) return 3; // open
   if (name.contains("create")) {
    final Integer flag = asInt(info);
    if (flag != null) {
     return (flag == 1) ? 3 : 1; // open : create
    }
   } else if (name.contains("rename")) {
    return 4; // rename
   }
  }
  return 0; // unknown
 }

 // numeric value of the leading digit, -1 if empty
 static final int changeValue(Object value) {
  // For "2abc" this gives 2; a non-digit first character gives its offset from '0', so 'A' gives
  // 17, which the callers below treat as Unknown.
  return (!Strings.isEmpty((String) value)) ? ((String) value).charAt(0) - '0' : -1;
 }

 static enum FileTypeId {Unknown, File, Directory, HardLink, Mount, Node, SymbolicLink, NamedPipe, Socket, Device}

 /**
  * Codes 2 and 3 are files, 0 and 1 symbolic links; anything else, including -1 for empty, is
  * Unknown.
  */
 static final FileTypeId fileTypeId(Object value) {
  switch (changeValue(value)) {
   case 2:
   case 3:
    return FileTypeId.File;
   case 0:
   case 1:
    return FileTypeId.SymbolicLink;
   default:
    return FileTypeId.Unknown;
  }
 }

 /**
  * Uses a different code table from fileTypeId: 1 and 2 are files, 0 and 3 symbolic links.
  */
 static final FileTypeId newFileTypeId(Object o) {
  switch (changeValue(o)) {
   case 2:
   case 1: return FileTypeId.File;
   case 0:
   case 3: return FileTypeId.SymbolicLink;
   default: return FileTypeId.Unknown;
  }
 }

 static enum DetectionDisposition {Unknown, Blocked, Allowed}

 /**
  * The result matches DetectionDisposition ordinals: S gives Blocked (1), F gives Allowed (2),
  * else Unknown (0).
  */
 static final int disposition(Object value) {
  if (!Strings.isEmpty((String) value)) {
   switch (((String) value).charAt(0)) {
    case 'S': return 1; //block
    case 'F': return 2; //allow
   }
  }
  return 0;
 }

 /**
  * Unmatched or empty input is returned unchanged, so "Xyz" stays "Xyz".
  */
 static final String dispositionToString(String value) {
  if (!Strings.isEmpty(value)) {
   switch (value.charAt(0)) {
    case 'S': return "Success";
    case 'F': return "Failure";
    case 'E': return "Error";
    case 'D': return "Denied";
    case 'A': return "Allowed";
    case 'P': return "Polling";
    case 'R': return "Real-Time";
   }
  }
  return value;
 }

 static final Boolean openMode(Object value) {
  // Three states: null when absent, true only for exactly "W", false for anything else.
  return (value == null) ? null : ("W".equals(value)); // false = read
 }

 static final List<String> previousUsers(Object o) {
  if (o instanceof String) {
   final String s = (String) o;
   // comma separated list or single user
   return (s.indexOf(',') > 0) ? Arrays.asList(s.split("\\s*,\\s*")) : Collections.singletonList(s);
  }
  return null;
 }

 static final Optional<Boolean> isUserPresent(String s) {
  // Q takes precedence over B, so "QB" gives false; s must be non-null.
  return (s.indexOf('Q') >= 0) ? Optional.of(Boolean.FALSE) : (s.indexOf('B') >= 0) ? Optional.of(Boolean.TRUE) : Optional.empty();
 }

 /**
  * Emits one code per character in order and is case-sensitive, so "PXq" gives [1, 3, 0]; p maps
  * to 19 while P maps to 1.
  */
 static final List<Integer> policyState(String log) {
  final List<Integer> res = new ArrayList<>();
  for (char c : log.toCharArray()) {
   switch (c) {
    case 'P': res.add(1); break;
    case 'G': res.add(2); break;
    case 'X': res.add(3); break;
    case 'N': res.add(4); break;
    case 'R': res.add(5); break;
    case 'V': res.add(6); break;
    case 'I': res.add(7); break;
    case 'T': res.add(8); break;
    case 'C': res.add(9); break;
    case 'D': res.add(10); break;
    case 'F': res.add(11); break;
    case 'S': res.add(12); break;
    case 'L': res.add(13); break;
    case 'Z': res.add(14); break;
    case 'A': res.add(15); break;
    case 'B': res.add(16); break;
    case 'Q': res.add(17); break;
    case 'p': res.add(19); break;
    case 'K': res.add(18); break;
    case 'O': res.add(20); break;
    case 'E': res.add(21); break;
    case 'Y': res.add(25); break;
    case 'y': res.add(22); break;
    case 'W': res.add(23); break;
    case 'g': res.add(24); break;
    default: res.add(0);
   }
  }
  return res;
 }

 //--------------------------------------------------------------------------

 static boolean localConnection(String source, String destination) {
  return source.equalsIgnoreCase(destination) || localIp(source) || localIp(destination);
 }

 private static boolean localIp(String adr) {
  return "localhost".equalsIgnoreCase(adr) || adr.startsWith("127.") || "0.0.0.0".equals(adr);
 }

 //--------------------------------------------------------------------------
 /**
  * Maps override name to override code.
  */
 static int overrideId(final Object o) {
  // Names are lower-cased before matching, so "Override" gives 30; unknown or empty names give 0.
  if (!Strings.isEmpty((String) o)) {
   switch (((String) o).toLowerCase()) {
    case "user_rule_override": return 10;
    case "admin_request": return 20;
    case "override": return 30;
    case "extension": return 31;
    case "reenable": return 33;
    case "execute_override": return 40;
    case "drift_removed": return 41;
   }
  }
  return 0;
 }

 //--------------------------------------------------------------------------
 /**
  * Parses File Name or Path.
  *
  * @param o value can be File Name or File Path, empty optional is returned if value is empty.
  * @return Hash map containing keys: name, folder and path. Folder and path are present only if the value contains a separator.
  */
 static Optional<Map<String, Object>> parseFileName(Object o) {
  return !Strings.isEmpty((String) o) ? Optional.of(parseFileName((String) o)) : Optional.empty();
 }

 private static Map<String, Object> parseFileName(String value) {
  final Map<String, Object> res = new HashMap<>(4);
  // splitPath adds folder only when a separator was found, so more than one entry means the value
  // was a path.
  splitPath(value, res);
  // add full path
  if (res.size() > 1) res.put("path", value);
  return res;
 }

 /**
  * @param path Full path or Leaf Name
  * @param out  Hash Map to return extracted file parts
  */
 private static final void splitPath(String path, Map<String, Object> out) {
  if (!Strings.isEmpty(path)) {
   // The backslash split runs first and && short-circuits, so "C:\a/b.txt" gives name "a/b.txt"
   // and folder "C:"; only when neither split applies is the whole value the name.
   if (split(path, '\\', out) && split(path, '/', out)) {
    out.put("name", path);
   }
  }
 }

 private static final boolean split(String path, int separator, Map<String, Object> out) {
  final int index = path.lastIndexOf(separator);
  // A separator at index 0 does not split, so "/etc" becomes name "/etc" with no folder.
  if (index > 0) {
   out.put("name", path.substring(index + 1)); // leaf name
   out.put("folder", path.substring(0, index)); // folder path
   return false;
  }
  return true;
 }

}

/*
 * Checks the translation of each event family, one event at a time through
 * TransformerTest.translate, comparing whole nested maps or lists of chosen values. event_type
 * picks the job; events with only an operation come out typed CAUD. The later tests pin shared
 * rules: severity and OS lookups, splitting paths into name and folder, count and device names,
 * and disposition letters. Map equality fails on any extra key, so an expected nested map also
 * proves which input keys are left out.
 */
package com.lanretro.scsp.translator;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.lanretro.scsp.translator.TransformerTest.translate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

// Each job through the module: TransformerTest.translate runs one event through a Transformer.
class TranslatorTest {

 // The values under the keys, nulls included.
 private static List<Object> values(Map<String, Object> out, String... keys) {
  // A missing key yields null rather than throwing, and Collectors.toList accepts nulls, so a
  // compared list can also prove a key's absence.
  return Arrays.stream(keys).map(out::get).collect(Collectors.toList());
 }

 @Test
 void network() {
  final var out = translate("event_type", "PNET", "disposition", "D", "operation", "Connect", "target_info", "T",
    "value3", "5000", "value4", "10.0.0.1", "value5", "8.8.8.8", "value6", "53");
  // For Connect, value4 and value3 give the source and value5 and value6 the destination, ports as
  // ints; target_info T gives protocol_id 6 and U below gives 17.
  assertEquals(Map.of("direction_id", 2, "protocol_id", 6, "local", false, "src_ip", "10.0.0.1",
    "dst_ip", "8.8.8.8", "src_port", 5000, "dst_port", 53), out.get("connection"));
  final var in = translate("event_type", "ANET", "operation", "Accept", "target_info", "U",
    "value3", "80", "value4", "127.0.0.1", "value5", "10.0.0.9", "value6", "40000");
  // For Accept the roles swap: value5 and value6 become the source and value4 and value3 the
  // destination, giving src_port 40000 and dst_port 80.
  assertEquals(Map.of("direction_id", 1, "protocol_id", 17, "local", true, "src_ip", "10.0.0.9",
    "dst_ip", "127.0.0.1", "src_port", 40000, "dst_port", 80), in.get("connection"));
  final var other = translate("event_type", "ANET", "operation", "Bind", "target_info", "47",
    "value3", "80", "value4", "10.0.0.1", "value5", "10.0.0.1", "value6", "81");
  // Bind is neither Connect nor Accept, so direction_id is 0 and connection holds no addresses;
  // the numeric target_info 47 becomes protocol_id 47.
  assertEquals(Map.of("direction_id", 0, "protocol_id", 47, "local", true), other.get("connection"));
  // The unused addresses and ports are kept in product_data under local and remote names, with
  // ports parsed as ints, 80 and 81.
  assertEquals(Map.of("operation", "Bind", "local_ip", "10.0.0.1", "remote_ip", "10.0.0.1", "local_port", 80,
    "remote_port", 81), other.get("product_data"));
 }

 @Test
 void files() {
  final var create = translate("event_type", "PFIL", "disposition", "A", "operation", "FileCreate", "value7", "1",
    "value4", "ff", "target_info", "C:\\dir\\a.txt");
  // value4 is read as hex, so ff gives access_mask 255; value7 1 with FileCreate gives id 2, while
  // value7 2 below gives id 1.
  assertEquals(List.of(3, 2, 255), values(create, "activity_id", "id", "access_mask"));
  // target_info is split at its last backslash into folder and name, and the full text is kept as
  // path.
  assertEquals(Map.of("name", "a.txt", "folder", "C:\\dir", "path", "C:\\dir\\a.txt"), create.get("file"));
  assertEquals(1, translate("event_type", "AFIL", "operation", "FileCreate", "value7", "2").get("id"));
  // Without value7 the id comes from the operation alone: FileOpen gives 3 and FileRename gives 4.
  assertEquals(3, translate("event_type", "AFIL", "operation", "FileOpen").get("id"));
  assertEquals(4, translate("event_type", "AFIL", "operation", "FileRename").get("id"));
 }

 @Test
 void registry() {
  final var open = translate("event_type", "PREG", "disposition", "D", "operation", "NtOpenKey",
    "target_info", "HKLM\\A");
  // With PREG and disposition D, activity_id is 3; reg_key holds target_info unchanged as path.
  assertEquals(3, open.get("activity_id"));
  assertEquals(Map.of("path", "HKLM\\A"), open.get("reg_key"));
  final var create = translate("event_type", "AREG", "operation", "NtCreateKey", "target_info", "HKLM\\B");
  assertEquals(1, create.get("id"));
  assertEquals(Map.of("path", "HKLM\\B"), create.get("reg_key"));
  final var other = translate("event_type", "AREG", "operation", "NtDeleteKey", "target_info", "HKLM\\C");
  assertEquals(0, other.get("id"));
  // An unmatched registry operation gives id 0 and keeps both operation and target_info in
  // product_data, while a matched one consumes them.
  assertEquals(Map.of("operation", "NtDeleteKey", "target_info", "HKLM\\C"), other.get("product_data"));
 }

 @Test
 void processCreateAndDestroy() {
  final var create = translate("event_type", "PCRE", "value2", "100", "value5", "/usr/bin/bash", "value26", "ab12",
    "value18", "1a", "value21", "Maker", "process_id", "200", "value12", "CORP\\j.doe, web-admin");
  // value18 is read as hex, so 1a gives signature_value 26; value2, value5, value26 and value21
  // all describe the parent, while process_id goes to the actor.
  assertEquals(Map.of("pid", 100, "file", Map.of("name", "bash", "folder", "/usr/bin", "path", "/usr/bin/bash",
    "sha2", "ab12", "signature_value", 26, "signature_company_name", "Maker")), create.get("parent"));
  // value12 is split at the comma, with the space after it dropped, into previous_users in their
  // given order.
  assertEquals(Map.of("pid", 200, "session", Map.of("previous_users", List.of("CORP\\j.doe", "web-admin"))),
    create.get("actor"));
  // PCRE and PDES share id 4 and differ only by activity_id, 1 and 2; ACRE and ADES instead give
  // ids 1 and 2.
  assertEquals(List.of(4, 1), values(create, "id", "activity_id"));
  final var destroy = translate("event_type", "PDES");
  assertEquals(List.of(4, 2), values(destroy, "id", "activity_id"));
  assertEquals(1, translate("event_type", "ACRE").get("id"));
  assertEquals(2, translate("event_type", "ADES").get("id"));
 }

 @Test
 void processStart() {
  final var exec = translate("event_type", "PPST", "disposition", "A", "operation", "exec", "process_id", "7",
    "process_path", "/bin/sh", "target_info", "/bin/sh -c ls");
  // process_path becomes the actor's file, split into name and folder, and target_info becomes
  // cmd_line unchanged.
  assertEquals(Map.of("pid", 7, "file", Map.of("name", "sh", "folder", "/bin", "path", "/bin/sh"),
    "cmd_line", "/bin/sh -c ls"), exec.get("actor"));
  assertEquals(List.of(2, 1), values(exec, "id", "activity_id"));
  final var setid = translate("event_type", "PPST", "operation", "setid");
  assertEquals(5, setid.get("id"));
  // setid gives id 5 and no activity_id key at all, rather than a default value.
  assertFalse(setid.containsKey("activity_id"));
  assertEquals(1, translate("event_type", "APST", "operation", "exec").get("id"));
 }

 @Test
 void processAccess() {
  final var open = translate("event_type", "PPRC", "disposition", "D", "operation", "OpenProcess", "value6", "321",
    "value5", "box", "target_info", "C:\\w\\x.exe", "value26", "cd34", "value18", "5", "value4", "0x1000",
    "value7", "0x1fffff");
  assertEquals(3, open.get("activity_id"));
  // Both permission values stay the given hex strings instead of being parsed.
  assertEquals(List.of("0x1000", "0x1fffff"), values(open, "requested_permissions", "actual_permissions"));
  // value6 gives the process pid 321 and value5 its sandbox_name; value18 5 read as hex is still
  // 5.
  assertEquals(Map.of("pid", 321, "sandbox_name", "box", "file", Map.of("name", "x.exe", "folder", "C:\\w",
    "path", "C:\\w\\x.exe", "sha2", "cd34", "signature_value", 5)), open.get("process"));
  // Terminate matches no known activity, so activity_id falls to 0.
  assertEquals(0, translate("event_type", "APRC", "operation", "Terminate").get("activity_id"));
 }

 @Test
 void kernel() {
  final var create = translate("event_type", "POSC", "operation", "create", "target_info", "mem");
  // type_id follows the operation, 8030 for create and 8009 for Delete, while activity_id is 1, 2
  // and 3 for create, Delete and read.
  assertEquals(List.of(8030, 1), values(create, "type_id", "activity_id"));
  assertEquals(Map.of("name", "mem", "type_id", 2), create.get("kernel"));
  final var delete = translate("event_type", "AOSC", "operation", "Delete");
  assertEquals(List.of(8009, 2), values(delete, "type_id", "activity_id"));
  assertEquals(3, translate("event_type", "AOSC", "operation", "read").get("activity_id"));
 }

 @Test
 void bufferOverflowAndMount() {
  final var denied = translate("event_type", "PBOP", "disposition", "Denied");
  // The full word Denied gives the same status_id 1 as a letter, and nothing is left over for
  // product_data.
  assertEquals(List.of(1, 1), values(denied, "id", "status_id"));
  assertFalse(denied.containsKey("product_data"));
  final var delete = translate("event_type", "ABOP", "operation", "Delete", "value2", "5");
  // For ABOP, value2 5 becomes status_os 5 with status_os_src 0.
  assertEquals(List.of(2, 2, 5, 0), values(delete, "id", "status_id", "status_os", "status_os_src"));
  final var mount = translate("event_type", "PMNT", "disposition", "E", "operation", "Mount", "value3", "1f",
    "value2", "0");
  // For PMNT, status_os comes from value3 read as hex, 1f giving 31, and status_os_src is 1.
  assertEquals(List.of(5, 2, 31, 1), values(mount, "id", "status_id", "status_os", "status_os_src"));
  // operation and the unused value2 stay in product_data as strings; the disposition E is
  // consumed.
  assertEquals(Map.of("operation", "Mount", "value2", "0"), mount.get("product_data"));
  final var attach = translate("event_type", "AMNT", "operation", "Attach", "value2", "0");
  assertEquals(List.of(3, 1), values(attach, "id", "status_id"));
 }

 @Test
 void fileWatch() {
  final var modify = translate("event_type", "DFWU", "operation", "Modify", "value15", "2", "value16", "1",
    "target_info", "/etc/hosts", "value3", "10", "value7", "1700", "value9", "1800", "value13", "1600",
    "value17", "root", "value19", "wheel", "value4", "12");
  assertEquals(List.of(8003, 5), values(modify, "type_id", "id"));
  // Sizes and times are parsed to Long, so the expected values carry the L suffix; an Integer
  // would not equal them.
  assertEquals(Map.of("name", "hosts", "folder", "/etc", "path", "/etc/hosts", "type_id", 6, "size", 10L,
    "modified", 1700L, "accessed", 1800L, "created", 1600L,
    "xattributes", Map.of("owner", "root", "primary_group", "wheel")), modify.get("file"));
  // value15 2 with value16 1 gives file type_id 6 and file_result type_id 1, and value4 becomes
  // the result size 12.
  assertEquals(Map.of("type_id", 1, "size", 12L), modify.get("file_result"));
  final var dir = translate("event_type", "DFWW", "operation", "C", "value15", "0");
  assertEquals(List.of(8004, 1), values(dir, "type_id", "id"));
  assertEquals(Map.of("type_id", 2), dir.get("file_result"));
  final var n = translate("event_type", "DFWU", "operation", "N", "value15", "3", "value16", "3", "target_info", "x");
  // Of these four cases only DFWU Modify gives type_id 8003; the single-letter operations give
  // 8004, with N giving id 12 and U id 13.
  assertEquals(List.of(8004, 12), values(n, "type_id", "id"));
  assertEquals(Map.of("name", "x", "type_id", 2), n.get("file"));
  final var u = translate("event_type", "DFWW", "operation", "U", "value15", "2", "value16", "3");
  assertEquals(List.of(8004, 13), values(u, "type_id", "id"));
  assertEquals(Map.of("type_id", 6), u.get("file_result"));
 }

 @Test
 void registryWatch() {
  final var create = translate("event_type", "DRGW", "operation", "CREATE", "target_info", "K");
  assertEquals(List.of(8005, 1, Map.of("path", "K")), values(create, "type_id", "id", "reg_key"));
  final var rename = translate("event_type", "DRGW", "operation", "RENAME", "value1", "Old", "target_info", "New");
  // RENAME takes the old key path from value1 and the new one from target_info.
  assertEquals(List.of(8005, 4, Map.of("path", "Old"), Map.of("path", "New")),
    values(rename, "type_id", "id", "reg_key", "reg_key_result"));
  final var delete = translate("event_type", "DRGW", "operation", "DELETE", "target_info", "K");
  assertEquals(List.of(8005, 2, Map.of("path", "K")), values(delete, "type_id", "id", "reg_key"));
  final var set = translate("event_type", "DRGW", "operation", "SET VALUE", "target_info", "K", "value1", "a",
    "value2", "b");
  // Value operations switch type_id to 8006: value1 goes under reg_value data and value2 under
  // reg_value_result data.
  assertEquals(List.of(8006, 2, Map.of("path", "K", "data", "a"), Map.of("data", "b")),
    values(set, "type_id", "id", "reg_value", "reg_value_result"));
  final var unset = translate("event_type", "DRGW", "operation", "DELETE VALUE", "target_info", "K", "value1", "a");
  assertEquals(List.of(8006, 3, Map.of("path", "K", "data", "a")), values(unset, "type_id", "id", "reg_value"));
 }

 @Test
 void logs() {
  final var ntl = translate("event_type", "DNTL", "value1", "S", "value2", "4624", "operation", "3",
    "target_info", "Security", "value5", "x");
  // value1 S gives status_id 1, value2 and operation stay strings, and value5 is dropped, since no
  // product_data appears.
  assertEquals(List.of(1, "4624", Map.of("type_id", "3", "facility", "Security")),
    values(ntl, "status_id", "message_id", "source"));
  assertFalse(ntl.containsKey("product_data"));
  final var sys = translate("event_type", "DSYS", "target_info", "kern", "process_id", "9");
  assertEquals(Map.of("facility", "kern"), sys.get("source"));
  assertEquals(Map.of("pid", 9), sys.get("actor"));
  final var wtm = translate("event_type", "DWTM", "value1", "login", "target_info", "tty1");
  assertEquals(Map.of("facility", "login", "facility_detail", "tty1"), wtm.get("source"));
  final var gen = translate("event_type", "DGEN", "target_info", "app");
  assertEquals(Map.of("facility_detail", "app"), gen.get("source"));
  final var ips = translate("event_type", "DIPS", "disposition", "P");
  assertEquals("Polling", ips.get("status_detail"));
  final var aud = translate("event_type", "DAUD", "process_id", "9");
  // DAUD keeps process_id as the raw string in product_data, unlike DSYS, which turns it into an
  // actor pid.
  assertEquals(Map.of("process_id", "9"), aud.get("product_data"));
  for (var out : List.of(ntl, sys, wtm, gen, ips, aud, translate("event_type", "DUC2"))) {
   // Every log code, DUC2 with no other fields included, shares category_id 5, type_id 8015 and id
   // 4.
   assertEquals(List.of(5, 8015, 4), values(out, "category_id", "type_id", "id"), out.toString());
  }
 }

 @Test
 void ruleOverride() {
  final var reenable = translate("event_type", "MOVR", "operation", "reenable", "target_info", "0", "disposition", "S",
    "value14", "done", "process_name", "rules");
  // target_info 0 with reenable gives id 32, while 5 below gives 33; disposition F gives status_id
  // 2.
  assertEquals(List.of(4, 22, 32, 1, "done", "rules"),
    values(reenable, "category_id", "type_id", "id", "status_id", "status_detail", "subfeature_name"));
  final var other = translate("event_type", "MOVR", "operation", "reenable", "target_info", "5", "disposition", "F");
  assertEquals(List.of(33, 2), values(other, "id", "status_id"));
  final var request = translate("event_type", "MOVR", "operation", "admin_request", "disposition", "S",
    "value9", "please", "value10", "a@b.c", "value11", "R-1");
  assertEquals(List.of(20, "please", "a@b.c", "R-1"),
    values(request, "id", "comment", "csp_user_email", "csp_request_uid"));
  // admin_request sets no status_id, and the unused disposition S stays in product_data with
  // operation.
  assertNull(request.get("status_id"));
  assertEquals(Map.of("operation", "admin_request", "disposition", "S"), request.get("product_data"));
 }

 @Test
 void agentAndDetectionStatus() {
  final var sta = translate("event_type", "MSTA", "rule_id", "12", "operation", "START", "system_state", "PGB",
    "disposition", "S");
  // rule_id becomes the int message_id and, in policy below, the string rule_uid.
  assertEquals(List.of(12, "START", 1, true),
    values(sta, "message_id", "message_code", "status_id", "is_user_present"));
  // Each system_state letter adds one state id in order: P gives 1, G 2, B 16, and Q below gives
  // 17.
  assertEquals(Map.of("state_ids", List.of(1, 2, 16), "rule_uid", "12"), sta.get("policy"));
  final var com = translate("event_type", "MCOM", "system_state", "BQ");
  assertEquals(List.of(false, Map.of("state_ids", List.of(16, 17))), values(com, "is_user_present", "policy"));
  final var std = translate("event_type", "MSTD", "rule_name", "RN", "disposition", "F", "value1", "x");
  assertEquals(List.of("RN", 2), values(std, "message_code", "status_id"));
  // MSTD uses rule_name as message_code, and value1 is dropped rather than kept in product_data.
  assertFalse(std.containsKey("product_data"));
  final var stp = translate("event_type", "MSTP", "rule_name", "RN", "process_path", "stopped");
  assertEquals(List.of(Map.of("rule_name", "RN"), "stopped"), values(stp, "policy", "status_detail"));
  final var svr = translate("event_type", "MSVR", "process_path", "/x", "value3", "y", "process_name", "svc");
  assertEquals("svc", svr.get("subfeature_name"));
  // process_name becomes subfeature_name, while process_path and value3 are dropped.
  assertFalse(svr.containsKey("product_data"));
  for (var out : List.of(sta, com, std, stp, svr, translate("event_type", "MCON"), translate("event_type", "MERR"))) {
   // Every agent code, MCON and MERR with no other fields included, shares category_id 6, type_id
   // 1000 and id 1.
   assertEquals(List.of(6, 1000, 1), values(out, "category_id", "type_id", "id"), out.toString());
  }
 }

 @Test
 void reports() {
  for (String type : List.of("MEFR", "MBIN", "MREP", "ZZZZ")) {
   final var out = translate("event_type", type, "event_id", "E1");
   // The unknown code ZZZZ is handled like the report codes; type echoes event_type and event_id
   // becomes ref_uid.
   assertEquals(List.of(type, 3, 1, 4, "E1"), values(out, "type", "category_id", "type_id", "id", "ref_uid"));
  }
 }

 @Test
 void consoleAudit() {
  final var failed = translate("operation", "LOGIN", "msg", "Failed login attempt for x", "objectrid", "U1",
    "objectname", "x", "objectpath", "/users", "tablename", "users");
  // Events without event_type are typed CAUD; the failed-attempt msg gives status_id 2, while
  // plain Login below gives 1.
  assertEquals(List.of("CAUD", 4, 20, 1, 2), values(failed, "type", "category_id", "type_id", "id", "status_id"));
  // objectrid and objectname become the entity uid and name, and objectpath and tablename nest
  // under its data.
  assertEquals(Map.of("uid", "U1", "name", "x", "data", Map.of("path", "/users", "table", "users")),
    failed.get("entity"));
  assertEquals(1, translate("operation", "LOGIN", "msg", "Login").get("status_id"));
  final var logout = translate("operation", "LOGOUT");
  assertEquals(List.of(20, 2), values(logout, "type_id", "id"));
  final var update = translate("operation", "UPDATE_RULE");
  assertEquals(List.of(21, 2), values(update, "type_id", "id"));
  assertEquals(3, translate("operation", "DELETE_RULE").get("id"));
  final var cancel = translate("operation", "AutoCancelCommands");
  // AutoCancelCommands is the only case here outside category_id 4, giving 3, 11 and 6.
  assertEquals(List.of(3, 11, 6), values(cancel, "category_id", "type_id", "id"));
 }

 // The rules the jobs rest on.

 @Test
 void severityAndOperatingSystemLetters() {
  // The letter is passed as the failure message, so a wrong mapping names its letter; X gives 0.
  Map.of("N", 2, "I", 1, "W", 3, "M", 4, "C", 5, "E", 6, "X", 0).forEach((letter, id) ->
    assertEquals(id, translate("event_type", "MREP", "event_severity", letter).get("severity_id"), letter));
  // An empty ostype still gives device_os_type_id 0 rather than leaving the key out.
  Map.of("Windows", 100, "linux", 200, "Solaris", 300, "HP-UX", 302, "AIX", 301, "BSD", 1001, "", 0).forEach((os, id) ->
    assertEquals(id, translate("event_type", "MREP", "ostype", os).get("device_os_type_id"), os));
 }

 @Test
 void fileNames() {
  assertEquals(Map.of("name", "b.exe", "folder", "C:\\a", "path", "C:\\a\\b.exe"),
    translate("event_type", "AFIL", "target_info", "C:\\a\\b.exe").get("file"));
  assertEquals(Map.of("name", "x", "folder", "/usr/bin", "path", "/usr/bin/x"),
    translate("event_type", "AFIL", "target_info", "/usr/bin/x").get("file"));
  // Text with no separator gives only name, and /tmp also stays whole, so a separator only at the
  // start does not split.
  assertEquals(Map.of("name", "x.exe"), translate("event_type", "AFIL", "target_info", "x.exe").get("file"));
  assertEquals(Map.of("name", "/tmp"), translate("event_type", "AFIL", "target_info", "/tmp").get("file"));
 }

 @Test
 void countAndDeviceName() {
  final var ended = translate("event_type", "MREP", "event_cnt", "3", "event_end_dt", "t1", "hostname", "h",
    "agentname", "ag");
  // With event_end_dt present, event_cnt becomes the int count and hostname and agentname become
  // device_name and device_alias_name.
  assertEquals(List.of(3, "t1", "h", "ag"),
    values(ended, "count", "device_end_time", "device_name", "device_alias_name"));
  final var open = translate("event_type", "MREP", "event_cnt", "3", "agentname", "ag");
  // Without event_end_dt, event_cnt is dropped rather than kept, and device_name falls back to
  // agentname when hostname is absent.
  assertFalse(open.containsKey("count") || open.containsKey("product_data"));
  assertEquals("ag", open.get("device_name"));
 }

 @Test
 void dispositionLetters() {
  // Compared as text because the expected lists hold null, which List.of rejects; E and F also
  // give status_detail Error and Failure.
  Map.of("D", "[1, 1, null]", "A", "[2, 1, null]", "S", "[4, 1, null]", "E", "[4, 2, Error]", "F", "[4, 2, Failure]")
    .forEach((letter, want) -> assertEquals(want, values(translate("event_type", "POSC", "disposition", letter),
      "id", "status_id", "status_detail").toString(), letter));
  final var unknown = translate("event_type", "POSC", "disposition", "Q");
  // An unknown letter Q gives id 0 and is kept in product_data.
  assertEquals(List.of(0, Map.of("disposition", "Q")), values(unknown, "id", "product_data"));
  final var empty = translate("event_type", "POSC", "disposition", "");
  assertEquals(0, empty.get("id"));
  // An empty disposition gives id 0 but neither status_id nor product_data, so it is treated as
  // absent.
  assertFalse(empty.containsKey("status_id") || empty.containsKey("product_data"));
 }
}

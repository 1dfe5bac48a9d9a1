/*
 * Converts a flat event record, keyed by names such as event_id, rule_name and value1 to value26,
 * into an output map of category, type and activity ids with actor, file, connection and registry
 * sections. The public translate takes event_type out of the record and dispatches on it. Most
 * branches call init to stamp category and type, then a chain of helpers that read and remove the
 * source keys they use, so entries left in the source map afterward are the ones no helper
 * claimed. All helpers write into one shared Maps.FMap, so when two helpers write the same key,
 * such as id or status_id, the call order within a branch matters. A record with no event_type is
 * treated as an audit record, and the finished builder goes through Maps.unflatten before return.
 */
package com.lanretro.scsp.translator;

import com.lanretro.lib.event.Severity;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless holder of static conversion methods; each method takes the source map, which it
 * changes, and the output builder, so callers must not expect the input map to be intact after
 * translate.
 */
public final class Translator {
    /**
     * Source-map keys shared by several helpers; Operation is mostly read with get rather than
     * remove, so it usually stays in the source map, while the other keys are removed when
     * consumed.
     */
    private static final String EventType = "event_type";
    private static final String Operation = "operation";
    private static final String Disposition = "disposition";
    private static final String TargetInfo = "target_info";
    private static final String ProcessPath = "process_path";
    private static final String ProcessName = "process_name";

    /**
     * Output keys: activity_id holds the activity for prevention events, whose id is taken by the
     * disposition, and status_detail carries text that several helpers may write in turn.
     */
    private static final String ActivityId = "activity_id";
    private static final String StatusDetail = "status_detail";

    /**
     * Values compared against Utils.direction in translatePNET to decide whether the local or the
     * remote address and port become the source.
     */
    private static final int InboundConnectionId = 1;
    private static final int OutboundConnectionId = 2;

    /**
     * Output keys whose segments are joined by $, in the same form as policy$name and
     * reg_key$path, left for Maps.unflatten at the end of translate.
     */
    private static final String LocalConnectionField = "connection$local";
    private static final String ServiceNameField = "connection$svc_name";
    private static final String SourceIpField = "connection$src_ip";
    private static final String DestIpField = "connection$dst_ip";
    private static final String SourcePortField = "connection$src_port";
    private static final String DestPortField = "connection$dst_port";

    /**
     * Removes event_type from the caller's map before dispatching, so the caller's map loses that
     * entry and everything the helpers consume; a non-String event_type fails the cast with
     * ClassCastException.
     */
    public static Map<String, Object> translate(Map<String, Object> map) {
        return Translator.translate((String) map.remove(EventType), map);
    }

    /**
     * Codes starting with P go through translateDetectionDisposition, which puts the disposition
     * into id, so their activity goes to activity_id; the matching A codes skip that step and put
     * the activity into id, which is why PFIL, PREG and PPST pass a key name down. Example: PFIL
     * writes category_id 1, type_id 8031, reason_id 1, the disposition id, then the file activity
     * under activity_id; AFIL writes category_id 5, type_id 8003 and the activity under id.
     */
    private static Map<String, Object> translate(String eventType, final Map<String, Object> map) {
        Maps.FMap<String, Object> data = Maps.b();
        data.put("version", "1.0");
        if (eventType != null) {
            data.put("type", eventType);
            switch (eventType) {
                case "PNET":
                    init(data, 1, 8040);
                    translateDetectionDisposition(map, data);
                    translatePNET(map, data);
                    break;
                case "ANET":
                    init(data, 5, 8007);
                    translatePNET(map, data);
                    break;
                case "PFIL":
                    init(data, 1, 8031);
                    translateDetectionDisposition(map, data);
                    translatePFIL(map, data, ActivityId);
                    break;
                case "AFIL":
                    init(data, 5, 8003);
                    translatePFIL(map, data, "id");
                    break;
                case "PREG":
                    init(data, 1, 8032);
                    translateDetectionDisposition(map, data);
                    translatePREG(map, data, ActivityId);
                    break;
                case "AREG":
                    init(data, 5, 8005);
                    translatePREG(map, data, "id");
                    break;
                case "PCRE":
                    init(data, 1, 8027);
                    // PCRE has no disposition step, so id is fixed at 4 and activity_id at 1 here,
                    // and the disposition entry stays in the source map.
                    data.p("id", 4);
                    data.p(ActivityId, 1);
                    translatePCRE(map, data);
                    break;
                case "ACRE":
                    init(data, 5, 8001);
                    data.p("id", 1);
                    translatePCRE(map, data);
                    break;
                case "PDES":
                    init(data, 1, 8027);
                    data.p("id", 4);
                    // PDES reuses the PCRE type and id with activity_id 2 and only the
                    // prevention-event fields, so no parent process section is built.
                    data.p(ActivityId, 2);
                    translatePreventionEvent(map, data);
                    break;
                case "ADES":
                    init(data, 5, 8001);
                    data.p("id", 2);
                    translatePreventionEvent(map, data);
                    break;
                case "PPST":
                    init(data, 1, 8027);
                    // When a disposition is present, even one with an unknown first letter, the
                    // activity goes to activity_id; with an empty disposition it goes to id,
                    // replacing the Unknown ordinal just written, but only when the operation is
                    // exec, create or setid.
                    if (translateDetectionDisposition(map, data)) {
                        translatePPST(map, data, ActivityId);
                    } else {
                        translatePPST(map, data, "id");
                    }
                    break;
                case "APST":
                    init(data, 5, 8001);
                    translatePPST(map, data, "id");
                    break;
                case "PPRC":
                    init(data, 1, 8027);
                    translateDetectionDisposition(map, data);
                    translatePPRC(map, data);
                    break;
                case "APRC":
                    init(data, 5, 8001);
                    translatePPRC(map, data);
                    break;
                case "POSC":
                    init(data, 1, 8030);
                    translateDetectionDisposition(map, data);
                    translatePOSC(map, data);
                    break;
                case "AOSC":
                    init(data, 5, 8009);
                    translatePOSC(map, data);
                    break;
                case "PBOP":
                    init(data, 1, 8029);
                    translateDetectionDisposition(map, data);
                    translatePBOP(map, data);
                    break;
                case "ABOP":
                    init(data, 5, 8008);
                    translatePBOP(map, data);
                    break;
                case "PMNT":
                    init(data, 1, 8031);
                    translateDetectionDisposition(map, data);
                    translatePMNT(map, data);
                    break;
                case "AMNT":
                    init(data, 5, 8004);
                    translatePMNT(map, data);
                    break;
                // DFWU and DFWW share one translation; category_id is set without init, so no
                // reason_id is added, and translateDFWU supplies type_id itself.
                case "DFWU":
                case "DFWW":
                    data.p("category_id", 5);
                    translateDFWU(map, data);
                    break;
                // category_id is written without init, and translateDRGW sets type_id only when
                // the operation is non-empty.
                case "DRGW":
                    data.p("category_id", 5);
                    translateDRGW(map, data);
                    break;
                // For DNTL, value1 becomes status_id, value2 message_id, and operation and
                // target_info become the source type and facility; unlike most branches, operation
                // is removed here, and value5 is discarded.
                case "DNTL":
                    translateLogs(map, data);
                    data.o("status_id", Utils.disposition(map.remove("value1")));
                    data.o("message_id", map.remove("value2"));
                    data.o("source$type_id", map.remove(Operation));
                    data.o("source$facility", map.remove(TargetInfo));
                    map.remove("value5");
                    break;
                case "DSYS":
                    translateLogs(map, data);
                    data.o("source$facility", map.remove(TargetInfo));
                    break;
                case "DWTM":
                    translateLogs(map, data);
                    data.o("source$facility", map.remove("value1"));
                    data.o("source$facility_detail", map.remove(TargetInfo));
                    break;
                case "DGEN":
                    translateLogs(map, data);
                    data.o("source$facility_detail", map.remove(TargetInfo));
                    break;
                case "DIPS":
                    translateDIPS(map, data);
                    break;
                case "DUC2":
                    translateLogs(map, data);
                    break;
                // DAUD uses the same category, type and id as translateLogs but builds no actor
                // section.
                case "DAUD":
                    init(data, 5, 8015);
                    data.p("id", 4);
                    translateDAUD(map, data);
                    break;
                // The only init call with category 4; translateMOVR then sets id from the kind of
                // override.
                case "MOVR":
                    init(data, 4, 22);
                    translateMOVR(map, data);
                    break;
                // Status codes get category 6 and type 1000 from translateMSCommon rather than
                // init, so no reason_id is written.
                case "MSTA":
                case "MCOM":
                case "MCON":
                    translateAgentStatus(map, data);
                    break;
                case "MSTD":
                case "MERR":
                    translateDetectionStatus(map, data);
                    break;
                case "MSTP":
                    translateMSTP(map, data);
                    break;
                case "MSVR":
                    translateMSVR(map, data);
                    break;
                // MEFR, MBIN and MREP record only the common fields under category 3, type 1, id
                // 4.
                case "MEFR":
                case "MBIN":
                case "MREP":
                    translateMREP(map, data);
                    break;
                // Any unrecognized code keeps its type string and gets the same generic category
                // 3, type 1, id 4 as the MREP group, plus the common fields.
                default:
                    data.p("category_id", 3);
                    data.p("type_id", 1);
                    data.p("id", 4);
                    translateCommon(map, data);
                    break;
            }
        } else {
            // A record with no event_type is an audit record: its type is fixed to CAUD and
            // translateAudit reads a separate key set such as appname, rid and userrid.
            data.put("category_id", 4);
            data.put("type", "CAUD");
            translateAudit(map, data);
        }
        // All helpers write into the flat builder; this single Maps.unflatten call produces the
        // returned map.
        return Maps.unflatten(data);
    }

    /**
     * Stamps category and type; only category 1, which every P-prefixed code uses, also gets
     * reason_id 1.
     */
    private static void init(Maps.FMap<String, Object> data, int categoryId, int typeId) {
        data.p("category_id", categoryId).p("type_id", typeId);
        if (categoryId == 1) {
            data.p("reason_id", 1);
        }
    }

    /**
     * Maps the first letter of the disposition to id and status_id and reports whether a non-empty
     * disposition was found. D and A give the Blocked and Allowed ordinals with status 1; S gives
     * id 4 with status 1; E and F give id 4, status 2 and a detail of Error or Failure. Example:
     * "Denied" starts with D, so id is Blocked's ordinal and status_id is 1.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static boolean translateDetectionDisposition(Map<String, Object> map,
                                                         Maps.FMap<String, Object> data) {
        String disposition = (String) map.remove(Disposition);
        if (!Strings.isEmpty(disposition)) {
            switch (disposition.charAt(0)) {
                case 'D':
                    data.p("id", Utils.DetectionDisposition.Blocked.ordinal());
                    data.p("status_id", 1);
                    break;
                case 'S':
                    data.p("id", 4);
                    data.p("status_id", 1);
                    break;
                case 'A':
                    data.p("id", Utils.DetectionDisposition.Allowed.ordinal());
                    data.p("status_id", 1);
                    break;
                case 'E':
                    data.p("id", 4);
                    data.p("status_id", 2);
                    data.p(StatusDetail, "Error");
                    break;
                case 'F':
                    data.p("id", 4);
                    data.p("status_id", 2);
                    data.p(StatusDetail, "Failure");
                    break;
                // An unrecognized letter puts the raw value back into the source map so it is not
                // lost, and the method still returns true.
                default:
                    map.put(Disposition, disposition);
                    data.p("id", Utils.DetectionDisposition.Unknown.ordinal());
                    break;
            }
            return true;
        } else {
            data.p("id", Utils.DetectionDisposition.Unknown.ordinal());
            return false;
        }
    }

    /**
     * Writes an id from the first letter of operation: C 1, D 2, A 3, R 4, M 5, any other letter
     * 0; nothing is written for a null or empty operation, and operation stays in the source map.
     * Example: "Modify" gives id 5. For PBOP and PMNT this id is written after the disposition id
     * under the same key.
     */
    private static void translateOperation(Map<String, Object> map, Maps.FMap<String, Object> data) {
        String operation = (String) map.get(Operation);
        if (!Strings.isEmpty(operation)) {
            switch (operation.charAt(0)) {
                case 'C':
                    data.p("id", 1);
                    break;
                case 'D':
                    data.p("id", 2);
                    break;
                case 'R':
                    data.p("id", 4);
                    break;
                case 'A':
                    data.p("id", 3);
                    break;
                case 'M':
                    data.p("id", 5);
                    break;
                default:
                    data.p("id", 0);
                    break;
            }
        }
    }

    /**
     * Translates an audit record: unlike the other paths it reads appname, rid, userrid, username,
     * ts, hostname and hostaddr, fixes severity to Info and the OS type to the value for "W", and
     * derives type_id and id from the operation name.
     */
    private static void translateAudit(Map<String, Object> map, Maps.FMap<String, Object> data) {
        data.o("feature_name", map.remove("appname"))
                .p("ref_uid", map.remove("rid"))
                .o("severity_id", Severity.Info.value)
                .o("user_uid", map.remove("userrid"))
                .o("user_name", map.remove("username"))
                .o("device_time", map.remove("ts"))
                .o("device_name", map.remove("hostname"))
                .o("device_ip", map.remove("hostaddr"))
                .o("device_os_type_id", Utils.operatingSystem("W"));
        // msg is kept in a local because the LOGIN case inspects it after it has been removed from
        // the map.
        String desc = (String) map.remove("msg");
        Maps.put(data, "message", desc);
        // Success by default; only a LOGIN whose message contains "Failed login attempt" changes
        // it to 2.
        data.p("status_id", 1);

        // String.valueOf turns a missing operation into "null", which falls to the default case
        // and yields type_id 21, id 4 instead of a NullPointerException from the string switch.
        String op = String.valueOf(map.get(Operation));
        switch (op) {
            case "LOGIN":
                data.p("type_id", 20).p("id", 1);
                if (desc != null && desc.contains("Failed login attempt")) {
                    data.p("status_id", 2);
                }
                break;
            case "LOGOUT":
                data.p("type_id", 20).p("id", 2);
                break;
            case "CHANGE_PASSWORD":
            case "SAVE":
                data.p("type_id", 21).p("id", 2);
                break;
            case "NEW":
            case "CREATE":
                data.p("type_id", 21).p("id", 1);
                break;
            case "MOVE":
                data.p("type_id", 21).p("id", 5);
                break;
            // AutoCancelCommands is recategorized to 3 with type 11, id 6, replacing the
            // category_id 4 set by the caller.
            case "AutoCancelCommands":
                data.put("category_id", 3);
                data.p("type_id", 11).p("id", 6);
                break;
            // Other operations are matched by prefix: UPDATE_USER gives id 2, DELETE_RULE id 3,
            // anything else id 4, all under type 21.
            default:
                data.p("type_id", 21);
                if (op.startsWith("UPDATE")) {
                    data.p("id", 2);
                } else if (op.startsWith("DELETE")) {
                    data.p("id", 3);
                } else {
                    data.p("id", 4);
                }
                break;
        }
        // The empty checks keep the data and entity maps out of the output when nothing was put
        // into them.
        Map<String, Object> entity = new HashMap<>(8);
        Maps.put(entity, "uid", map.remove("objectrid"));
        Maps.put(entity, "name", map.remove("objectname"));
        Maps.put(entity, "version", map.remove("objectver"));
        Maps.put(entity, "type", map.remove("objecttype"));
        // entity data : {path, table}
        Map<String, Object> extra = new HashMap<>(4);
        Maps.put(extra, "path", map.remove("objectpath"));
        Maps.put(extra, "table", map.remove("tablename"));
        if (!extra.isEmpty()) {
            entity.put("data", extra);
        }
        if (!entity.isEmpty()) {
            data.p("entity", entity);
        }
    }

    /**
     * Translates a rule-based override: the id comes from Utils.overrideId on operation, operation
     * stays in the source map, and the trailing fields depend on whether the operation is
     * admin_request.
     */
    private static void translateMOVR(Map<String, Object> map, Maps.FMap<String, Object> data) {
        // MOVR : The event is generated whenever rule based override takes place.
        translateCommon(map, data);
        policyRule(map, data);
        map.remove(ProcessPath);
        data.o("subfeature_name", map.remove(ProcessName));
        data.o(StatusDetail, map.remove("value2"));
        String operation = (String) map.get(Operation);
        // target_info is read as an integer only to choose between ids 33 and 32 and is not
        // written to the output.
        Integer targetInfo = Utils.asInt(map.remove(TargetInfo));
        // override id 33 with a target of 0 is reported as id 32
        int overrideId = Utils.overrideId(operation);
        // A missing target_info keeps id 33, and an override id of 0 is written unchanged by the
        // outer else.
        if (overrideId != 0) {
            if (overrideId == 33 && targetInfo != null && targetInfo == 0) {
                data.p("id", 32);
            } else {
                data.p("id", overrideId);
            }
        } else {
            data.p("id", overrideId);
        }
        data.o("override_duration", map.remove("value1"));
        data.o("csp_rule_group_id", map.remove("value5"));
        data.o("csp_event_src_time", map.remove("value7"));
        data.o("csp_event_src_seq_num", Utils.asInt(map.remove("value8")));
        data.o("displayed_text", map.remove("value6"));
        // admin_request is compared case-insensitively; such requests carry a comment, user email
        // and request uid and get no status_id, while other overrides take status_id from the
        // disposition and a second status_detail write from value14.
        if ("admin_request".equalsIgnoreCase(operation)) {
            data.o("comment", map.remove("value9"));
            data.o("csp_user_email", map.remove("value10"));
            data.o("csp_request_uid", map.remove("value11"));
        } else {
            data.p("status_id", Utils.disposition(map.remove(Disposition)));
            data.o(StatusDetail, map.remove("value14"));
        }

    }

    /**
     * Status record: common status fields and the rule, with status_id from the disposition and
     * process_path reused as the status detail.
     */
    private static void translateMSTP(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translateMSCommon(map, data);
        policyRule(map, data);
        data.p("status_id", Utils.disposition(map.remove(Disposition)));
        data.o(StatusDetail, map.remove(ProcessPath));
    }

    /**
     * Same shape as MSTP plus message_id from rule_id and message_code from operation, which is
     * read with get and so stays in the source map.
     */
    private static void translateAgentStatus(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translateMSCommon(map, data);
        // Read before policyRule, which consumes rule_id.
        data.o("message_id", Utils.asInt(map.get("rule_id")));
        policyRule(map, data);
        data.p("status_id", Utils.disposition(map.remove(Disposition)));
        data.o(StatusDetail, map.remove(ProcessPath));
        data.o("message_code", map.get(Operation));
    }

    /**
     * Unlike the other status paths it calls no policyRule: rule_name is removed into
     * message_code, rule_id and user_text stay in the source map, and value1 is discarded.
     */
    private static void translateDetectionStatus(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translateMSCommon(map, data);
        data.p("status_id", Utils.disposition(map.remove(Disposition)));
        data.o(StatusDetail, map.remove(ProcessPath));
        data.o("message_code", map.remove("rule_name"));
        map.remove("value1");
    }

    /**
     * Keeps only the common status and rule fields; process_path and value3 are discarded and no
     * status_id is written.
     */
    private static void translateMSVR(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translateMSCommon(map, data);
        policyRule(map, data);
        map.remove(ProcessPath);
        map.remove("value3");

    }

    /**
     * Shared start for the status codes: fixes category 6, type 1000, id 1, then adds common
     * fields, system state and process_name as subfeature_name.
     */
    private static void translateMSCommon(Map<String, Object> map, Maps.FMap<String, Object> data) {
        // Note: status_id and desc needs to be populated by the caller.
        data.p("category_id", 6).p("type_id", 1000).p("id", 1);
        translateCommon(map, data);
        systemState(map, data);
        Maps.put(data, "subfeature_name", map.remove(ProcessName));
    }

    /**
     * Records only common fields, with no rule or system state, so rule_name, rule_id and
     * system_state stay in the source map.
     */
    private static void translateMREP(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translateCommon(map, data);
        data.p("category_id", 3).p("type_id", 1).p("id", 4);
    }

    /**
     * Builds the connection section after the prevention-event fields; the direction from
     * operation decides which address and port pair becomes the source. Both addresses are removed
     * up front because the local-connection flag needs them in every case.
     */
    private static void translatePNET(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translatePreventionEvent(map, data);
        String local_ip = (String) map.remove("value4");
        String remote_ip = (String) map.remove("value5");
        String operation = (String) map.get(Operation);
        int direction = Utils.direction(operation);
        data.o("connection$direction_id", direction)
                .o("connection$protocol_id", Utils.protocol(map.remove(TargetInfo)))
                .p(LocalConnectionField, Utils.localConnection(local_ip, remote_ip))
                .o(ServiceNameField, map.remove("value10"));
        // Example: direction 1 makes value5 the source IP and value6 the source port; direction 2
        // swaps them so value4 and value3 are the source.
        switch (direction) {
            case InboundConnectionId:
                data.o(SourceIpField, remote_ip)
                        .o(DestIpField, local_ip)
                        .o(SourcePortField, Utils.asInt(map.remove("value6")))
                        .o(DestPortField, Utils.asInt(map.remove("value3")));
                break;
            case OutboundConnectionId:
                data.o(SourceIpField, local_ip)
                        .o(DestIpField, remote_ip)
                        .o(SourcePortField, Utils.asInt(map.remove("value3")))
                        .o(DestPortField, Utils.asInt(map.remove("value6")));
                break;
            // Any other direction writes no source or destination fields to the output.
            default:
                // ['value3']  Local port , ['value6']  Remote port , ['value4']  Local IP address , ['value5']  Remote IP address
                // Keep the connection fields in the source map
                Maps.put(map, "local_ip", local_ip);
                Maps.put(map, "remote_ip", remote_ip);
                Maps.put(map, "local_port", Utils.asInt(map.remove("value3")));
                Maps.put(map, "remote_port", Utils.asInt(map.remove("value6")));
                break;
        }
    }

    /**
     * Translates a file access. translateAccess must run before the activity lookup, because
     * Utils.fileActivity reads create_mask_id back from the output builder, not from the source
     * map. activityId is activity_id for PFIL and id for AFIL.
     */
    private static void translatePFIL(Map<String, Object> map, Maps.FMap<String, Object> data, String activityId) {
        translatePreventionEvent(map, data);
        translateStatus(map, data);

        translateAccess(map, data);
        data.p(activityId, Utils.fileActivity((String) map.get(Operation), data.get("create_mask_id")));
        // The file section is added only when target_info parses to a file name.
        Utils.parseFileName(map.remove(TargetInfo)).ifPresent(file -> Maps.put(data, "file", file));
    }


    /**
     * Registry access: the operation is lower-cased, so NtOpenKey gives activity 3 and NtCreateKey
     * 1, each with target_info as the key path; other operations give 0 and leave target_info in
     * the source map, and an empty operation writes no activity.
     */
    private static void translatePREG(Map<String, Object> map, Maps.FMap<String, Object> data, String activityId) {
        translatePreventionEvent(map, data);
        translateStatus(map, data);

        translateAccess(map, data);
        String operation = (String) map.get(Operation);
        if (!Strings.isEmpty(operation)) {
            switch (operation.toLowerCase()) {
                case "ntopenkey":
                    data.p(activityId, 3);
                    data.p("reg_key$path", map.remove(TargetInfo));
                    break;
                case "ntcreatekey":
                    data.p(activityId, 1);
                    data.p("reg_key$path", map.remove(TargetInfo));
                    break;
                default:
                    data.p(activityId, 0);
                    break;
            }
        }
    }

    /**
     * Builds the parent-process section: value2 is its pid and value5 its file, enriched with hash
     * and signature fields; the parent is added only when something was put into it.
     */
    private static void translatePCRE(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translatePreventionEvent(map, data);
        Map<String, Object> parent = new HashMap<>();
        // NOTE: it doesn't have any actor details so, just add the pid in
        Maps.put(parent, "pid", Utils.asInt(map.remove("value2")));

        // ['value18']  Signature Status , ['value21']  Signature Company Name , ['value26']  SHA2 Hash
        Utils.parseFileName(map.remove("value5")).ifPresent(file -> {
            Maps.put(file, "sha2", map.remove("value26"));
            Maps.put(file, "signature_value", Utils.asIntHex(map.remove("value18")));
            Maps.put(file, "signature_company_name", map.remove("value21"));
            parent.put("file", file);
        });

        if (!parent.isEmpty()) {
            data.put("parent", parent);
        }
    }

    /**
     * Persistence events reuse the whole PCRE translation, so value2 and value5 become the parent
     * pid and file, then target_info becomes the actor command line. Operations are compared
     * case-sensitively: exec and create give 1, setid 5, anything else writes no activity.
     */
    private static void translatePPST(Map<String, Object> map, Maps.FMap<String, Object> data, String activityId) {
        translatePCRE(map, data);

        // Put the file/path to the cmdline direction
        data.o("actor$cmd_line", map.remove(TargetInfo));
        String operation = (String) map.get(Operation);
        // exec || create || setid
        if ("exec".equals(operation) || "create".equals(operation)) {
            data.p(activityId, 1);
        } else if ("setid".equals(operation)) {
            data.p(activityId, 5);
        }
    }

    /**
     * Process access: the activity always goes to activity_id, so the APRC branch also writes
     * activity_id. An operation containing "open" in any case, such as NtOpenProcess, gives 3; any
     * other, including null, gives 0.
     */
    private static void translatePPRC(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translatePreventionEvent(map, data);
        translateStatus(map, data);
        String operation = (String) map.get(Operation);
        if (operation != null && operation.toLowerCase().contains("open")) {
            data.p(ActivityId, 3);
        } else {
            data.p(ActivityId, 0);
        }
        data.o("actual_permissions", map.remove("value7"));
        data.o("requested_permissions", map.remove("value4"));

        // Target process section: value6 is the pid, value5 the sandbox name, target_info the file
        // with hash and signature fields; it is added only when non-empty.
        Map<String, Object> process = new HashMap<>();
        Maps.put(process, "pid", Utils.asInt(map.remove("value6")));
        Maps.put(process, "sandbox_name", map.remove("value5"));

        // ['value18']  Signature Status , ['value21']  Signature Company Name , ['value26']  SHA2 Hash
        Utils.parseFileName(map.remove(TargetInfo)).ifPresent(file -> {
            Maps.put(file, "sha2", map.remove("value26"));
            Maps.put(file, "signature_value", Utils.asIntHex(map.remove("value18")));
            Maps.put(file, "signature_company_name", map.remove("value21"));
            process.put("file", file);
        });
        if (!process.isEmpty()) {
            data.put("process", process);
        }

    }

    /**
     * Kernel-object access, named from target_info; operations are lower-cased before matching.
     */
    private static void translatePOSC(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translatePreventionEvent(map, data);
        translateStatus(map, data);

        // The kernel object is of type 2; the event keeps the type_id that init wrote. Operations
        // other than create, delete and read set no activity.
        data.put("kernel$type_id", 2);
        data.o("kernel$name", map.remove(TargetInfo));
        String operation = (String) map.get(Operation);
        if (!Strings.isEmpty(operation)) {
            switch (operation.toLowerCase()) {
                case "create":
                    data.p(ActivityId, 1);
                    break;
                case "delete":
                    data.p(ActivityId, 2);
                    break;
                case "read":
                    data.p(ActivityId, 3);
                    break;
            }
        }
    }

    /**
     * Shared by PBOP and ABOP; the operation letter sets id after any disposition id, and
     * translateStatus may then set status_id from value2.
     */
    private static void translatePBOP(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translatePreventionEvent(map, data);
        translateOperation(map, data);
        translateStatus(map, data);
    }

    /**
     * Same steps as translatePBOP, used for PMNT and AMNT.
     */
    private static void translatePMNT(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translatePreventionEvent(map, data);
        translateOperation(map, data);
        translateStatus(map, data);
    }

    /**
     * Registry write log. Operation names are matched exactly in upper case; RENAME takes the old
     * key path from value1 and the new one from target_info, and SET VALUE takes old data from
     * value1 and new data from value2. Key operations use type 8005 and value operations 8006; an
     * unknown name gives 8005 with id 0, and an empty operation sets neither.
     */
    private static void translateDRGW(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translateAPDCommon(map, data);
        translateActor(map, data);
        data.p("status_id", Utils.disposition(map.remove(Disposition)));
        String operation = (String) map.get(Operation);
        if (!Strings.isEmpty(operation)) {
            switch (operation) {
                case "CREATE": // create registry key
                    data.p("type_id", 8005).p("id", 1);
                    data.p("reg_key", Maps.b().o("path", map.remove(TargetInfo)));
                    break;
                case "RENAME": // rename registry key
                    data.p("type_id", 8005).p("id", 4);
                    data.p("reg_key", Maps.b().o("path", map.remove("value1")));
                    data.p("reg_key_result", Maps.b().o("path", map.remove(TargetInfo)));
                    break;
                case "DEL":
                case "DELETE": // delete registry key
                    data.p("type_id", 8005).p("id", 2);
                    data.p("reg_key", Maps.b().o("path", map.remove(TargetInfo)));
                    break;
                case "SET VALUE": // set registry value
                    data.p("type_id", 8006).p("id", 2);
                    data.p("reg_value", Maps.b().o("path", map.remove(TargetInfo)).o("data", map.remove("value1")));
                    data.p("reg_value_result", Maps.b().o("data", map.remove("value2")));
                    break;
                case "DELETE VALUE": // delete registry value
                    data.p("type_id", 8006).p("id", 3);
                    data.p("reg_value", Maps.b().o("path", map.remove(TargetInfo)).o("data", map.remove("value1")));
                    break;
                default:
                    data.p("type_id", 8005).p("id", 0);
            }
        }
    }

    /**
     * Translates a file-change log. The change code picks initial file and result types, then the
     * first letter of operation picks id and for N and U forces the file to a directory with type
     * 8004. Example: value15 giving 2 with operation "Create" yields id 1, type 8003 and both file
     * types from value16; value15 giving 3 with an N operation yields id 12, type 8004, file and
     * result both Directory.
     */
    private static void translateDFWU(Map<String, Object> map, Maps.FMap<String, Object> data) {
        // value15 selects the file types of the file and the file result
        int action = Utils.changeValue(map.remove("value15"));
        Object value16 = map.remove("value16"); // change value
        int typeId = 8003;
        int fileTypeId;
        int fileResultTypeId;
        switch (action) {
            case 0:
                fileTypeId = Utils.FileTypeId.Directory.ordinal();
                fileResultTypeId = Utils.FileTypeId.Directory.ordinal();
                typeId = 8004;
                break;
            case 1:
                fileTypeId = Utils.FileTypeId.Directory.ordinal();
                fileResultTypeId = Utils.newFileTypeId(value16).ordinal();
                typeId = 8004;
                break;
            case 2:
                fileTypeId = Utils.fileTypeId(value16).ordinal();
                fileResultTypeId = Utils.newFileTypeId(value16).ordinal();
                break;
            case 3:
                fileTypeId = Utils.fileTypeId(value16).ordinal();
                fileResultTypeId = Utils.FileTypeId.Directory.ordinal();
                break;
            default:
                fileTypeId = Utils.FileTypeId.Unknown.ordinal();
                fileResultTypeId = Utils.FileTypeId.Unknown.ordinal();
                break;
        }
        // Letters are case-sensitive; N and U override only the file type, so the result type
        // chosen from value15 is kept.
        String operation = (String) map.get(Operation);
        if (!Strings.isEmpty(operation)) {
            switch (operation.charAt(0)) {
                case 'N':
                    data.p("id", 12);
                    fileTypeId = Utils.FileTypeId.Directory.ordinal();
                    typeId = 8004;
                    break;
                case 'U':
                    data.p("id", 13);
                    fileTypeId = Utils.FileTypeId.Directory.ordinal();
                    typeId = 8004;
                    break;
                case 'C':
                    data.p("id", 1);
                    break;
                case 'D':
                    data.p("id", 2);
                    break;
                case 'R':
                    data.p("id", 4);
                    break;
                case 'M':
                    data.p("id", 5);
                    break;
                case 'A':
                    data.p("id", 3);
                    break;
                default:
                    data.p("id", 0);
                    break;
            }
        }
        // type_id is written only after both switches because either can change it.
        data.p("type_id", typeId);
        translateAPDCommon(map, data);
        translateActor(map, data);
        data.p(StatusDetail, Utils.dispositionToString((String) map.remove(Disposition)));
        // Copied into a final local because the lambda below needs an effectively final value.
        final int fileTypeIdFinal = fileTypeId;
        // The file section and its attribute, time and owner fields are taken only when
        // target_info parses; otherwise value1, value3, value7, value9, value13, value17 and
        // value19 stay in the source map.
        Utils.parseFileName(map.remove(TargetInfo)).ifPresent(file -> {
            file.put("type_id", fileTypeIdFinal);
            Maps.put(file, "attributes", map.remove("value1"));
            Maps.put(file, "size", Utils.asLong(map.remove("value3")));
            Maps.put(file, "modified", Utils.asLong(map.remove("value7")));
            Maps.put(file, "accessed", Utils.asLong(map.remove("value9")));
            Maps.put(file, "created", Utils.asLong(map.remove("value13")));

            Map<String, Object> fileXattributes = new HashMap<>(4);
            Maps.put(fileXattributes, "owner", map.remove("value17"));
            Maps.put(fileXattributes, "primary_group", map.remove("value19"));
            if (!fileXattributes.isEmpty()) {
                file.put("xattributes", fileXattributes);
            }

            data.put("file", file);
        });
        // file_result is always written: when value5 does not parse, an empty map still receives
        // type_id and any result attributes.
        Map<String, Object> file_result = Utils.parseFileName(map.remove("value5")).orElseGet(() -> new HashMap<>(4));
        file_result.put("type_id", fileResultTypeId);
        Maps.put(file_result, "attributes", map.remove("value2"));
        Maps.put(file_result, "size", Utils.asLong(map.remove("value4")));
        Maps.put(file_result, "modified", Utils.asLong(map.remove("value8")));
        Maps.put(file_result, "accessed", Utils.asLong(map.remove("value10")));
        Maps.put(file_result, "created", Utils.asLong(map.remove("value14")));

        Map<String, Object> xattributes = new HashMap<>(4);
        Maps.put(xattributes, "owner", map.remove("value18"));
        Maps.put(xattributes, "primary_group", map.remove("value20"));
        if (!xattributes.isEmpty()) {
            file_result.put("xattributes", xattributes);
        }
        data.put("file_result", file_result);

        // binarydata is cast to String, so a non-String value throws ClassCastException here.
        data.put("file_diff", (String) map.remove("binarydata"));
    }

    /**
     * Common start for the D-prefixed log codes: category 5, type 8015, id 4, then the common,
     * rule, state and actor fields; callers add their own source fields afterward.
     */
    private static void translateLogs(Map<String, Object> map, Maps.FMap<String, Object> data) {
        init(data, 5, 8015);
        data.p("id", 4);
        translateAPDCommon(map, data);
        translateActor(map, data);
    }

    /**
     * IPS logs add the disposition as text in status_detail instead of as a status_id.
     */
    private static void translateDIPS(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translateLogs(map, data);
        data.p(StatusDetail, Utils.dispositionToString((String) map.remove(Disposition)));
    }

    /**
     * Only the common, rule and state fields; no actor is built, so process_id and process_path
     * stay in the source map.
     */
    private static void translateDAUD(Map<String, Object> map, Maps.FMap<String, Object> data) {
        translateAPDCommon(map, data);
    }

    /**
     * Builds the actor for prevention events: process id, thread id from value9, sandbox name from
     * value1, a nested session with id and previous users from value12, the process image as file
     * and value8 as module, each with its own hash and signature keys. Sub-sections are added only
     * when non-empty, and process_name is discarded.
     */
    private static void translatePreventionEvent(Map<String, Object> map,
                                                 Maps.FMap<String, Object> data) {
        // Note: status_id and desc needs to be populated by the caller.
        translateAPDCommon(map, data);

        Map<String, Object> actor = new HashMap<>();
        Maps.put(actor, "pid", Utils.asInt(map.remove("process_id")));
        Maps.put(actor, "tid", Utils.asInt(map.remove("value9")));
        Maps.put(actor, "sandbox_name", map.remove("value1"));

        Map<String, Object> session = new HashMap<>();
        Maps.put(session, "id", Utils.asInt(map.remove("session_id")));
        Maps.put(session, "previous_users", Utils.previousUsers(map.remove("value12")));
        if (!session.isEmpty()) {
            actor.put("session", session);
        }

        map.remove(ProcessName);
        // SHA2Hash, AuthenticodeSignature
        Utils.parseFileName(map.remove(ProcessPath)).ifPresent(file -> {
            Maps.put(file, "sha2", map.remove("value24"));
            Maps.put(file, "signature_value", Utils.asIntHex(map.remove("value16")));
            Maps.put(file, "signature_company_name", map.remove("value19"));
            actor.put("file", file);
        });

        // SHA2Hash, AuthenticodeSignature
        Utils.parseFileName(map.remove("value8")).ifPresent(file -> {
            Maps.put(file, "sha2", map.remove("value25"));
            Maps.put(file, "signature_value", Utils.asIntHex(map.remove("value17")));
            Maps.put(file, "signature_company_name", map.remove("value20"));
            actor.put("module", file);
        });
        if (!actor.isEmpty()) {
            data.put("actor", actor);
        }
    }

    /**
     * Common fields, then rule and system state; every prevention and log path starts here.
     */
    private static void translateAPDCommon(Map<String, Object> map, Maps.FMap<String, Object> data) {
        // Note: status_id and desc needs to be populated by the caller.
        translateCommon(map, data);
        policyRule(map, data);
        systemState(map, data);
    }

    /**
     * Copies the fields every event shares: identity, severity, message, user, OS, time, asset,
     * agent and policy.
     */
    private static void translateCommon(Map<String, Object> map, Maps.FMap<String, Object> data) {
        // Note: status_id and desc needs to be populated by the caller.
        data.p("ref_uid", map.remove("event_id"))
                .o("severity_id", Utils.severity(map.remove("event_severity")))
                .o("message", map.remove("description"))
                .o("user_name", map.remove("user_name"))
                .o("seq_num", Utils.asInt(map.remove("event_seq")))
                .o("device_os_ver", map.remove("osversion"))
                .o("device_os_type_id", Utils.operatingSystem(map.remove("ostype")))
                .o("device_time", map.remove("event_dt"))
                .o("timezone", Utils.asInt(map.remove("timezone_adj")))

                // asset related
                .o("device_ref_uid", map.remove("asset_rid"))
                .o("logging_device_ref_uid", map.remove("asset_collectorrid"))
                .o("logging_device_name", map.remove("collectorname"))
                .o("logging_device_post_time", map.remove("post_dt"))
                .o("remediated", map.remove("event_remediated"))
                .o("device_domain", map.remove("domain_name"));

        // event_cnt is kept only together with event_end_dt; without an end time the count is
        // dropped from both the output and the source map.
        Object end_time = map.remove("event_end_dt");
        if (end_time != null) {
            data.o("count", Utils.asInt(map.remove("event_cnt")))
                    .o("device_end_time", end_time);
        } else {
            map.remove("event_cnt");
        }

        // The agent name is read once and used both as the alias and as the extra argument for
        // device_name.
        String agent_name = (String) map.remove("agentname");
        data.o("device_alias_name", agent_name)
                .o("product_ver", map.remove("agent_version"))
                .o("device_ip", map.remove("hostaddr"));
        Maps.put(data, "device_name", map.remove("hostname"), agent_name);

        // policy related
        data.o("policy$name", map.remove("policy_name"))
                .o("policy$uid", map.remove("policyrid"));
    }

    /**
     * Lighter actor for log events: pid, a flat session_id and the process file, with no thread,
     * sandbox or signature fields.
     */
    private static void translateActor(Map<String, Object> map, Maps.FMap<String, Object> data) {
        Map<String, Object> actor = new HashMap<>(4); // {pid, session_id, file}
        Maps.put(actor, "pid", Utils.asInt(map.remove("process_id")));
        Maps.put(actor, "session_id", Utils.asInt(map.remove("session_id")));
        map.remove(ProcessName);

        Utils.parseFileName(map.remove(ProcessPath)).ifPresent(file -> Maps.put(actor, "file", file));

        if (!actor.isEmpty()) {
            Maps.put(data, "actor", actor);
        }
    }

    /**
     * A non-zero value3 wins: it is recorded as status_os with source 1, status_id is left as is,
     * and value2 stays in the source map. Otherwise value2 decides: 0 gives status_id 1, any other
     * value 2, recorded with source 0; when both are absent the earlier status values are kept.
     * Example: value3 reading as 0 and value2 as 5 give status_id 2, status_os 5, status_os_src 0.
     */
    private static void translateStatus(Map<String, Object> map, Maps.FMap<String, Object> data) {
        Integer dcs_result = Utils.asIntHex(map.remove("value3"));
        if ((dcs_result != null) && (dcs_result != 0)) {
            data.p("status_os", dcs_result);
            data.p("status_os_src", 1); // dcs_result
        } else {
            Integer status_os = Utils.asIntHex(map.remove("value2"));
            if (status_os != null) {
                if (status_os == 0) {
                    data.p("status_id", 1);
                } else {
                    data.p("status_id", 2);
                }
                data.p("status_os", status_os);
                data.p("status_os_src", 0); // status_os
            }
            // else keep the Status_id, Status_Os, and Status_Os_Src default value
        }
        data.o(StatusDetail, map.remove("value10"));
    }

    /**
     * system_state is read with get and only when it is a String; policy state ids are written
     * only when the list is non-empty, and is_user_present only when Utils.isUserPresent yields a
     * value.
     */
    private static void systemState(Map<String, Object> map, Maps.FMap<String, Object> data) {
        Object state = map.get("system_state");
        if (state instanceof String) {
            List<Integer> policyState = Utils.policyState((String) state);
            if (!policyState.isEmpty()) {
                data.p("policy$state_ids", policyState);
            }
            Utils.isUserPresent((String) state)
                    .ifPresent(p -> data.put("is_user_present", p));
        }
    }

    /**
     * Access fields for file and registry events; create_mask_id is read back from the builder by
     * translatePFIL.
     */
    private static void translateAccess(Map<String, Object> map, Maps.FMap<String, Object> data) {
        data.o("access_mask", Utils.asIntHex(map.remove("value4")))
                .o("create_mask_id", Utils.asInt(map.remove("value7")))
                .o("open_mode", Utils.openMode(map.remove("value11")));
    }

    /**
     * Removes the three rule keys, so anything needing rule_id must read it before this call, as
     * translateAgentStatus does.
     */
    private static void policyRule(Map<String, Object> map, Maps.FMap<String, Object> data) {
        data.o("policy$rule_name", map.remove("rule_name"))
                .o("policy$rule_uid", map.remove("rule_id"))
                .o("policy$csp_text", map.remove("user_text"));
    }

    /**
     * Private constructor: all members are static.
     */
    private Translator() {
    }
}

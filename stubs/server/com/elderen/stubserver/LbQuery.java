/*
 * Part of the stand-in for the company's server (master and tenant API), for local runs and
 * tests only; it is not the real server. This class evaluates, over the documents the stand-in
 * holds, the LoopBack filters (where, include with scope, order, skip, limit, fields) and the
 * aggregate stages ($match, $group with $first/$push/$sum/$max, $sort, $skip, $limit) that the
 * app sends.
 */
package com.elderen.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

final class LbQuery {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern DATE_LIKE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}.*");

    private LbQuery() {
    }

    static String formatDate(Instant instant) {
        return ISO.format(instant);
    }

    static Instant parseDate(String text) {
        if (text == null || !DATE_LIKE.matcher(text).matches()) return null;
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (Exception e) {
            try {
                return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    // ---------------------------------------------------------------- values

    /** The value under a dotted path, or null when absent. */
    static JsonElement get(JsonElement doc, String path) {
        JsonElement current = doc;
        for (String part : path.split("\\.")) {
            if (current == null || !current.isJsonObject()) return null;
            current = current.getAsJsonObject().get(part);
        }
        return current == null || current.isJsonNull() ? null : current;
    }

    static boolean isNull(JsonElement e) {
        return e == null || e.isJsonNull();
    }

    private static Double number(JsonElement e) {
        if (isNull(e) || !e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) return p.getAsDouble();
        if (p.isString()) {
            try {
                return Double.parseDouble(p.getAsString().trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static String text(JsonElement e) {
        if (isNull(e)) return null;
        if (e.isJsonPrimitive()) return e.getAsString();
        if (e.isJsonObject() && e.getAsJsonObject().has("ru") && !isNull(e.getAsJsonObject().get("ru"))) {
            return e.getAsJsonObject().get("ru").getAsString();
        }
        return e.toString();
    }

    /** Orders two values: nulls first, then numbers, dates, booleans and texts by their kind. */
    static int compare(JsonElement a, JsonElement b) {
        if (isNull(a) || isNull(b)) return isNull(a) ? (isNull(b) ? 0 : -1) : 1;
        boolean aNum = a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber();
        boolean bNum = b.isJsonPrimitive() && b.getAsJsonPrimitive().isNumber();
        if (aNum || bNum) {
            Double x = number(a), y = number(b);
            if (x != null && y != null) return Double.compare(x, y);
        }
        boolean aBool = a.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean();
        boolean bBool = b.isJsonPrimitive() && b.getAsJsonPrimitive().isBoolean();
        if (aBool || bBool) {
            return Boolean.compare(Boolean.parseBoolean(text(a)), Boolean.parseBoolean(text(b)));
        }
        String sa = text(a), sb = text(b);
        Instant da = parseDate(sa), db = parseDate(sb);
        if (da != null && db != null) return da.compareTo(db);
        return sa.compareTo(sb);
    }

    static boolean equal(JsonElement a, JsonElement b) {
        if (isNull(a) || isNull(b)) return isNull(a) && isNull(b);
        if (a.isJsonArray() && !b.isJsonArray()) {
            for (JsonElement item : a.getAsJsonArray()) {
                if (equal(item, b)) return true;
            }
            return false;
        }
        if (!a.isJsonPrimitive() || !b.isJsonPrimitive()) return a.equals(b);
        boolean aNum = a.getAsJsonPrimitive().isNumber(), bNum = b.getAsJsonPrimitive().isNumber();
        // A number and a text holding that number are equal here, so 5 matches "5"; a MongoDB
        // $match never matches a number against a string.
        if ((aNum || bNum) && (number(a) == null || number(b) == null)) return false;
        return compare(a, b) == 0;
    }

    // ---------------------------------------------------------------- where

    static boolean matches(JsonObject doc, JsonElement where) {
        if (isNull(where) || !where.isJsonObject()) return true;
        for (Map.Entry<String, JsonElement> entry : where.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            JsonElement cond = entry.getValue();
            if (key.equals("and")) {
                for (JsonElement sub : asList(cond)) {
                    if (!matches(doc, sub)) return false;
                }
            } else if (key.equals("or")) {
                boolean any = false;
                for (JsonElement sub : asList(cond)) {
                    if (matches(doc, sub)) {
                        any = true;
                        break;
                    }
                }
                if (!any) return false;
            } else if (!test(get(doc, key), cond)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOperatorObject(JsonElement cond) {
        if (isNull(cond) || !cond.isJsonObject() || cond.getAsJsonObject().size() == 0) return false;
        for (String key : cond.getAsJsonObject().keySet()) {
            // Only these operators are known here. LoopBack's between, exists, regexp, nlike,
            // ilike and nilike, and MongoDB's $in and $ne, are not, so an object holding any of
            // them counts as a plain value and test compares the field to that whole object.
            switch (key.startsWith("$") ? key.substring(1) : key) {
                case "eq": case "neq": case "gt": case "gte": case "lt": case "lte": case "inq": case "nin": case "like":
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    private static boolean test(JsonElement value, JsonElement cond) {
        if (!isOperatorObject(cond)) return equal(value, cond);
        for (Map.Entry<String, JsonElement> op : cond.getAsJsonObject().entrySet()) {
            String name = op.getKey().startsWith("$") ? op.getKey().substring(1) : op.getKey();
            JsonElement arg = op.getValue();
            boolean ok;
            switch (name) {
                case "eq": ok = equal(value, arg); break;
                case "neq": ok = !equal(value, arg); break;
                case "gt": ok = !isNull(value) && !isNull(arg) && compare(value, arg) > 0; break;
                case "gte": ok = !isNull(value) && !isNull(arg) && compare(value, arg) >= 0; break;
                case "lt": ok = !isNull(value) && !isNull(arg) && compare(value, arg) < 0; break;
                case "lte": ok = !isNull(value) && !isNull(arg) && compare(value, arg) <= 0; break;
                case "inq": ok = in(value, arg); break;
                case "nin": ok = !in(value, arg); break;
                case "like": ok = like(value, arg); break;
                default: ok = false;
            }
            if (!ok) return false;
        }
        return true;
    }

    private static boolean in(JsonElement value, JsonElement arg) {
        for (JsonElement candidate : asList(arg)) {
            if (equal(value, candidate)) return true;
        }
        return false;
    }

    private static boolean like(JsonElement value, JsonElement arg) {
        if (isNull(value) || isNull(arg)) return false;
        StringBuilder regex = new StringBuilder();
        for (char c : text(arg).toCharArray()) {
            if (c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile("^" + regex + "$", Pattern.DOTALL).matcher(text(value)).matches();
    }

    /** An array, an object with numeric keys (bracket style), or one value, as a list. */
    static List<JsonElement> asList(JsonElement e) {
        List<JsonElement> list = new ArrayList<>();
        if (isNull(e)) return list;
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(list::add);
        } else if (e.isJsonObject() && !e.getAsJsonObject().keySet().isEmpty()
                && e.getAsJsonObject().keySet().stream().allMatch(k -> k.matches("\\d+"))) {
            e.getAsJsonObject().entrySet().stream()
                    .sorted(Comparator.comparingInt(x -> Integer.parseInt(x.getKey())))
                    .forEach(x -> list.add(x.getValue()));
        } else if (e.isJsonPrimitive() && e.getAsString().trim().startsWith("[")) {
            try {
                JsonParser.parseString(e.getAsString()).getAsJsonArray().forEach(list::add);
            } catch (Exception ignored) {
                list.add(e);
            }
        } else {
            list.add(e);
        }
        return list;
    }

    static long toLong(JsonElement e, long defaultValue) {
        Double n = number(e);
        return n == null ? defaultValue : n.longValue();
    }

    // ---------------------------------------------------------------- find

    /**
     * Runs a LoopBack filter over docs. relations resolves a relation that is not an item array
     * of the document (relation name, document) to the related object or null.
     */
    static List<JsonObject> find(List<JsonObject> docs, JsonObject filter, Function<Map.Entry<String, JsonObject>, JsonElement> relations) {
        List<JsonObject> result = filterAndSort(docs, filter);
        // Only skip is read; LoopBack's offset, which it takes as another name for skip, is
        // ignored, so such a filter starts at the first document.
        long skip = filter == null ? 0 : Math.max(toLong(filter.get("skip"), 0), 0);
        long limit = filter == null ? -1 : toLong(filter.get("limit"), -1);
        List<JsonObject> page = new ArrayList<>();
        for (int i = (int) Math.min(skip, result.size()); i < result.size() && (limit < 0 || page.size() < limit); i++) {
            page.add(shape(result.get(i), filter, relations));
        }
        return page;
    }

    /** where and order only, without paging and shaping. */
    static List<JsonObject> filterAndSort(List<JsonObject> docs, JsonObject filter) {
        List<JsonObject> result = new ArrayList<>();
        JsonElement where = filter == null ? null : filter.get("where");
        for (JsonObject doc : docs) {
            if (matches(doc, where)) result.add(doc);
        }
        if (filter != null && !isNull(filter.get("order"))) {
            Comparator<JsonObject> comparator = null;
            for (JsonElement entry : orderList(filter.get("order"))) {
                String property;
                boolean desc;
                if (entry.isJsonObject()) {
                    property = text(entry.getAsJsonObject().get("property"));
                    desc = "DESC".equalsIgnoreCase(text(entry.getAsJsonObject().get("order")));
                } else {
                    String[] parts = entry.getAsString().trim().split("\\s+");
                    property = parts[0];
                    desc = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
                }
                if (property == null || property.isEmpty()) continue;
                Comparator<JsonObject> next = (x, y) -> compare(get(x, property), get(y, property));
                if (desc) next = next.reversed();
                comparator = comparator == null ? next : comparator.thenComparing(next);
            }
            if (comparator != null) result.sort(comparator);
        }
        return result;
    }

    private static List<JsonElement> orderList(JsonElement order) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : asList(order)) {
            if (e.isJsonPrimitive() && e.getAsString().contains(",")) {
                for (String part : e.getAsString().split(",")) list.add(new JsonPrimitive(part.trim()));
            } else {
                list.add(e);
            }
        }
        return list;
    }

    /** Includes relations and applies fields to a copy of doc; item arrays not included are left out. */
    static JsonObject shape(JsonObject doc, JsonObject filter, Function<Map.Entry<String, JsonObject>, JsonElement> relations) {
        JsonObject copy = doc.deepCopy();
        Map<String, JsonObject> includes = includes(filter == null ? null : filter.get("include"));
        for (String key : new ArrayList<>(copy.keySet())) {
            if (key.endsWith("Items") && copy.get(key).isJsonArray() && !includes.containsKey(key)) copy.remove(key);
        }
        for (Map.Entry<String, JsonObject> include : includes.entrySet()) {
            String relation = include.getKey();
            JsonObject scope = include.getValue();
            JsonElement own = doc.get(relation);
            if (own != null && own.isJsonArray()) {
                List<JsonObject> items = new ArrayList<>();
                own.getAsJsonArray().forEach(e -> items.add(e.getAsJsonObject()));
                JsonArray out = new JsonArray();
                find(items, scope, relations).forEach(out::add);
                copy.add(relation, out);
            } else if (relations != null) {
                JsonElement related = relations.apply(Map.entry(relation, doc));
                if (related != null && related.isJsonObject()) {
                    copy.add(relation, shape(related.getAsJsonObject(), scope, relations));
                } else if (relation.endsWith("Items")) {
                    // a line relation without lines is an empty list
                    copy.add(relation, new JsonArray());
                }
            }
        }
        JsonElement fields = filter == null ? null : filter.get("fields");
        if (!isNull(fields)) {
            Map<String, Boolean> flags = new LinkedHashMap<>();
            if (fields.isJsonObject()) {
                // Only the object form of fields is read; LoopBack's array form, a list of names
                // to keep, leaves flags empty, so nothing is removed.
                fields.getAsJsonObject().entrySet().forEach(f -> flags.put(f.getKey(), Boolean.parseBoolean(text(f.getValue()))));
            }
            boolean anyTrue = flags.containsValue(true);
            for (String key : new ArrayList<>(copy.keySet())) {
                if (includes.containsKey(key)) continue;
                Boolean flag = flags.get(key);
                if ((anyTrue && !Boolean.TRUE.equals(flag)) || Boolean.FALSE.equals(flag)) copy.remove(key);
            }
        }
        return copy;
    }

    /** include as the app sends it: a list of {"relation":"a","scope":{...}}. */
    private static Map<String, JsonObject> includes(JsonElement include) {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        for (JsonElement e : asList(include)) {
            // Only {"relation", "scope"} objects count; LoopBack's other forms, a relation name as
            // a string, a list of names, or {"name": scope}, are skipped, so nothing is included
            // for them.
            if (!e.isJsonObject() || !e.getAsJsonObject().has("relation")) continue;
            JsonElement scope = e.getAsJsonObject().get("scope");
            map.put(e.getAsJsonObject().get("relation").getAsString(), scope != null && scope.isJsonObject() ? scope.getAsJsonObject() : null);
        }
        return map;
    }

    // ---------------------------------------------------------------- aggregate

    static JsonArray aggregate(List<JsonObject> docs, List<JsonElement> stages) {
        List<JsonObject> current = new ArrayList<>(docs);
        for (JsonElement stageElement : stages) {
            if (!stageElement.isJsonObject()) continue;
            // A stage object with several keys runs each key as its own stage in key order;
            // MongoDB requires exactly one key per stage.
            for (Map.Entry<String, JsonElement> stage : stageElement.getAsJsonObject().entrySet()) {
                JsonElement arg = stage.getValue();
                switch (stage.getKey()) {
                    case "$match": {
                        List<JsonObject> next = new ArrayList<>();
                        for (JsonObject doc : current) if (matches(doc, arg)) next.add(doc);
                        current = next;
                        break;
                    }
                    case "$group":
                        current = group(current, arg.getAsJsonObject());
                        break;
                    case "$sort": {
                        Comparator<JsonObject> comparator = null;
                        for (Map.Entry<String, JsonElement> key : arg.getAsJsonObject().entrySet()) {
                            String path = key.getKey();
                            Comparator<JsonObject> next = (x, y) -> compare(get(x, path), get(y, path));
                            // Any negative value sorts descending and anything else ascending;
                            // MongoDB accepts only 1 and -1 here.
                            if (toLong(key.getValue(), 1) < 0) next = next.reversed();
                            comparator = comparator == null ? next : comparator.thenComparing(next);
                        }
                        if (comparator != null) current.sort(comparator);
                        break;
                    }
                    case "$skip": {
                        int skip = (int) Math.min(Math.max(toLong(arg, 0), 0), current.size());
                        current = new ArrayList<>(current.subList(skip, current.size()));
                        break;
                    }
                    case "$limit": {
                        // A limit of zero or less keeps no documents, where MongoDB rejects a
                        // $limit that is not a positive integer.
                        int limit = (int) Math.min(Math.max(toLong(arg, current.size()), 0), current.size());
                        current = new ArrayList<>(current.subList(0, limit));
                        break;
                    }
                    default:
                        // Stages not listed, $project and $unwind among them, pass the documents
                        // on unchanged, where MongoDB runs them.
                        break;
                }
            }
        }
        JsonArray out = new JsonArray();
        current.forEach(out::add);
        return out;
    }

    /** "$a.b" is a path, "$$ROOT" the document, an object a set of expressions, anything else a literal. */
    private static JsonElement expression(JsonObject doc, JsonElement spec) {
        if (isNull(spec)) return JsonNull.INSTANCE;
        if (spec.isJsonPrimitive() && spec.getAsJsonPrimitive().isString()) {
            String s = spec.getAsString();
            if (s.equals("$$ROOT")) return doc.deepCopy();
            if (s.startsWith("$")) {
                JsonElement value = get(doc, s.substring(1));
                return value == null ? JsonNull.INSTANCE : value.deepCopy();
            }
            return spec;
        }
        if (spec.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : spec.getAsJsonObject().entrySet()) out.add(e.getKey(), expression(doc, e.getValue()));
            return out;
        }
        return spec;
    }

    private static List<JsonObject> group(List<JsonObject> docs, JsonObject spec) {
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        Map<String, JsonElement> ids = new LinkedHashMap<>();
        for (JsonObject doc : docs) {
            // Without an _id, every document gets JsonNull here and falls into one group whose
            // output has no _id; MongoDB rejects a $group that has no _id.
            JsonElement id = expression(doc, spec.get("_id"));
            String key = id.toString();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(doc);
            ids.putIfAbsent(key, id);
        }
        List<JsonObject> result = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> group : groups.entrySet()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> field : spec.entrySet()) {
                if (field.getKey().equals("_id")) {
                    out.add("_id", ids.get(group.getKey()));
                    continue;
                }
                Map.Entry<String, JsonElement> accumulator = field.getValue().getAsJsonObject().entrySet().iterator().next();
                out.add(field.getKey(), accumulate(accumulator.getKey(), accumulator.getValue(), group.getValue()));
            }
            result.add(out);
        }
        return result;
    }

    private static JsonElement accumulate(String op, JsonElement arg, List<JsonObject> docs) {
        switch (op) {
            case "$first":
                return docs.isEmpty() ? JsonNull.INSTANCE : expression(docs.get(0), arg);
            case "$push": {
                JsonArray array = new JsonArray();
                for (JsonObject doc : docs) array.add(expression(doc, arg));
                return array;
            }
            case "$sum": {
                double sum = 0;
                for (JsonObject doc : docs) {
                    Double value = number(expression(doc, arg));
                    if (value != null) sum += value;
                }
                // A whole total becomes an integer even when it comes from doubles: 1.5 + 1.5
                // gives 3, where MongoDB gives the double 3.0.
                return sum == Math.rint(sum) && Math.abs(sum) < 1e15 ? new JsonPrimitive((long) sum) : new JsonPrimitive(sum);
            }
            case "$max": {
                JsonElement best = null;
                for (JsonObject doc : docs) {
                    JsonElement value = expression(doc, arg);
                    if (!isNull(value) && (best == null || compare(value, best) > 0)) best = value;
                }
                return best == null ? JsonNull.INSTANCE : best;
            }
            default:
                // $avg, $min, $last, $addToSet and other MongoDB accumulators are not handled here
                // and end in this exception.
                throw new IllegalArgumentException("Неизвестный оператор группировки " + op.toLowerCase(Locale.ROOT));
        }
    }
}

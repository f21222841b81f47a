/*
 * Part of the stand-in for the company's server (master and tenant API), for local runs and
 * tests only; it is not the real server. This class evaluates, over the documents the stand-in
 * holds, the LoopBack filters (where, include with scope, order, skip, limit, fields) and the
 * aggregate stages ($match, $group with $first/$last/$push/$sum/$max/$min, $sort, $skip, $limit,
 * $project) that the app sends.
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
        if ((aNum || bNum) && (number(a) == null || number(b) == null)) return false;
        return compare(a, b) == 0;
    }

    // ---------------------------------------------------------------- where

    static boolean matches(JsonObject doc, JsonElement where) {
        if (isNull(where) || !where.isJsonObject()) return true;
        for (Map.Entry<String, JsonElement> entry : where.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            JsonElement cond = entry.getValue();
            if (key.equals("and") || key.equals("$and")) {
                for (JsonElement sub : asList(cond)) {
                    if (!matches(doc, sub)) return false;
                }
            } else if (key.equals("or") || key.equals("$or")) {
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
            switch (key.startsWith("$") ? key.substring(1) : key) {
                case "eq": case "neq": case "ne": case "gt": case "gte": case "lt": case "lte":
                case "inq": case "in": case "nin": case "like": case "nlike": case "ilike":
                case "nilike": case "between": case "exists": case "regexp":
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
                case "neq": case "ne": ok = !equal(value, arg); break;
                case "gt": ok = !isNull(value) && !isNull(arg) && compare(value, arg) > 0; break;
                case "gte": ok = !isNull(value) && !isNull(arg) && compare(value, arg) >= 0; break;
                case "lt": ok = !isNull(value) && !isNull(arg) && compare(value, arg) < 0; break;
                case "lte": ok = !isNull(value) && !isNull(arg) && compare(value, arg) <= 0; break;
                case "inq": case "in": ok = in(value, arg); break;
                case "nin": ok = !in(value, arg); break;
                case "between": {
                    List<JsonElement> range = asList(arg);
                    ok = range.size() == 2 && !isNull(value) && compare(value, range.get(0)) >= 0 && compare(value, range.get(1)) <= 0;
                    break;
                }
                case "exists": ok = isNull(value) != Boolean.parseBoolean(text(arg)); break;
                case "like": ok = like(value, arg, false); break;
                case "ilike": ok = like(value, arg, true); break;
                case "nlike": ok = !like(value, arg, false); break;
                case "nilike": ok = !like(value, arg, true); break;
                case "regexp": ok = !isNull(value) && Pattern.compile(regexBody(text(arg))).matcher(text(value)).find(); break;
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

    private static boolean like(JsonElement value, JsonElement arg, boolean ignoreCase) {
        if (isNull(value) || isNull(arg)) return false;
        StringBuilder regex = new StringBuilder();
        for (char c : text(arg).toCharArray()) {
            if (c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile("^" + regex + "$", ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL : Pattern.DOTALL);
        return pattern.matcher(text(value)).matches();
    }

    private static String regexBody(String text) {
        // "/abc/i" style or a bare pattern
        if (text.length() > 1 && text.startsWith("/") && text.lastIndexOf('/') > 0) {
            String flags = text.substring(text.lastIndexOf('/') + 1);
            String body = text.substring(1, text.lastIndexOf('/'));
            return (flags.contains("i") ? "(?iu)" : "") + body;
        }
        return text;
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
        long skip = filter == null ? 0 : Math.max(toLong(filter.get("skip"), toLong(filter.get("offset"), 0)), 0);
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
            if (fields.isJsonArray()) {
                fields.getAsJsonArray().forEach(f -> flags.put(f.getAsString(), true));
            } else if (fields.isJsonObject()) {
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

    /** include in its LoopBack forms: "a", ["a", {...}], {"relation":"a","scope":{}}, {"a": "b"}. */
    private static Map<String, JsonObject> includes(JsonElement include) {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        if (isNull(include)) return map;
        if (include.isJsonPrimitive()) {
            String s = include.getAsString().trim();
            if (s.startsWith("[") || s.startsWith("{")) return includes(JsonParser.parseString(s));
            map.put(s, null);
        } else if (include.isJsonArray() || (include.isJsonObject() && !include.getAsJsonObject().has("relation")
                && include.getAsJsonObject().keySet().stream().allMatch(k -> k.matches("\\d+")))) {
            for (JsonElement e : asList(include)) map.putAll(includes(e));
        } else if (include.isJsonObject()) {
            JsonObject object = include.getAsJsonObject();
            if (object.has("relation")) {
                JsonElement scope = object.get("scope");
                map.put(object.get("relation").getAsString(), scope != null && scope.isJsonObject() ? scope.getAsJsonObject() : null);
            } else {
                for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                    JsonObject scope = new JsonObject();
                    scope.add("include", e.getValue());
                    map.put(e.getKey(), scope);
                }
            }
        }
        return map;
    }

    // ---------------------------------------------------------------- aggregate

    static JsonArray aggregate(List<JsonObject> docs, List<JsonElement> stages) {
        List<JsonObject> current = new ArrayList<>(docs);
        for (JsonElement stageElement : stages) {
            if (!stageElement.isJsonObject()) continue;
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
                        int limit = (int) Math.min(Math.max(toLong(arg, current.size()), 0), current.size());
                        current = new ArrayList<>(current.subList(0, limit));
                        break;
                    }
                    case "$project": {
                        List<JsonObject> next = new ArrayList<>();
                        for (JsonObject doc : current) {
                            JsonObject out = new JsonObject();
                            boolean exclusion = arg.getAsJsonObject().entrySet().stream()
                                    .allMatch(e -> e.getValue().isJsonPrimitive() && toLong(e.getValue(), 1) == 0);
                            if (exclusion) {
                                out = doc.deepCopy();
                                for (String key : arg.getAsJsonObject().keySet()) out.remove(key);
                            } else {
                                if (!arg.getAsJsonObject().has("_id") && doc.has("_id")) out.add("_id", doc.get("_id"));
                                for (Map.Entry<String, JsonElement> e : arg.getAsJsonObject().entrySet()) {
                                    JsonElement spec = e.getValue();
                                    boolean flag = spec.isJsonPrimitive() && !spec.getAsJsonPrimitive().isString();
                                    if (flag && toLong(spec, 1) == 0 && !spec.getAsJsonPrimitive().isBoolean()) continue;
                                    if (flag && spec.getAsJsonPrimitive().isBoolean() && !spec.getAsBoolean()) continue;
                                    JsonElement value = flag ? get(doc, e.getKey()) : expression(doc, spec);
                                    if (value != null) out.add(e.getKey(), value);
                                }
                            }
                            next.add(out);
                        }
                        current = next;
                        break;
                    }
                    default:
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
            case "$last":
                return docs.isEmpty() ? JsonNull.INSTANCE : expression(docs.get(docs.size() - 1), arg);
            case "$push":
            case "$addToSet": {
                JsonArray array = new JsonArray();
                for (JsonObject doc : docs) {
                    JsonElement value = expression(doc, arg);
                    if (op.equals("$addToSet") && array.contains(value)) continue;
                    array.add(value);
                }
                return array;
            }
            case "$sum":
            case "$avg": {
                double sum = 0;
                int count = 0;
                for (JsonObject doc : docs) {
                    Double value = number(expression(doc, arg));
                    if (value != null) {
                        sum += value;
                        count++;
                    }
                }
                double result = op.equals("$sum") ? sum : (count == 0 ? 0 : sum / count);
                return result == Math.rint(result) && Math.abs(result) < 1e15 ? new JsonPrimitive((long) result) : new JsonPrimitive(result);
            }
            case "$max":
            case "$min": {
                JsonElement best = null;
                for (JsonObject doc : docs) {
                    JsonElement value = expression(doc, arg);
                    if (isNull(value)) continue;
                    int c = best == null ? 1 : compare(value, best);
                    if (best == null || (op.equals("$max") ? c > 0 : c < 0)) best = value;
                }
                return best == null ? JsonNull.INSTANCE : best;
            }
            default:
                throw new IllegalArgumentException("Неизвестный оператор группировки " + op.toLowerCase(Locale.ROOT));
        }
    }
}

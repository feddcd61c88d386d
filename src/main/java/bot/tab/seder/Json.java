/*
 * Builds, reads and writes the JSON used for requests and on-disk records: obj makes ordered maps;
 * s, l and b read values with defaults; parse is a recursive-descent reader whose position is
 * threaded through a one-element int array; str writes values back. Parsed results are
 * LinkedHashMap, ArrayList, String, Long, Double, Boolean or null, and trailing text is rejected.
 */
package bot.tab.seder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Small JSON helpers: maps keep insertion order, parsed numbers are Long or Double. */
final class Json {
    private Json() { }

    /** A mutable map of the given key/value pairs, values kept as given. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys go through String.valueOf and a repeated key keeps its later value; an odd trailing
        // key is dropped, so obj("a", 1, "b") gives {a: 1}.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    static String s(Map<?, ?> m, String key, String def) {
        Object v = m == null ? null : m.get(key);
        // Any non-null value is turned into text, so 5 gives "5"; a null map or missing key gives
        // def.
        return v == null ? def : String.valueOf(v);
    }

    static long l(Map<?, ?> m, String key, long def) {
        Object v = m == null ? null : m.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        // Numbers are cut by longValue (2.9 gives 2); strings are trimmed and parsed; anything
        // else, or unparsable text, gives def.
        if (v instanceof String) try { return Long.parseLong(((String) v).trim()); } catch (NumberFormatException e) { }
        return def;
    }

    static boolean b(Map<?, ?> m, String key, boolean def) {
        Object v = m == null ? null : m.get(key);
        // Only a real Boolean counts; the string "true" gives def.
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /** Maps, lists, strings, numbers, booleans and null; null for a blank text. */
    static Object parse(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        int[] at = {0};
        Object v = value(text, at);
        skip(text, at);
        // Trailing non-space text fails, so "{} x" raises an error.
        if (at[0] != text.length()) throw new IllegalArgumentException("Bad JSON at " + at[0]);
        return v;
    }

    private static void skip(String t, int[] at) {
        while (at[0] < t.length() && Character.isWhitespace(t.charAt(at[0]))) at[0]++;
    }

    private static Object value(String t, int[] at) {
        skip(t, at);
        if (at[0] >= t.length()) throw new IllegalArgumentException("Unexpected end of JSON");
        char c = t.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            at[0]++;
            skip(t, at);
            if (t.charAt(at[0]) == '}') { at[0]++; return m; }
            while (true) {
                skip(t, at);
                if (t.charAt(at[0]) != '"') throw new IllegalArgumentException("Bad JSON at " + at[0]);
                String k = string(t, at);
                skip(t, at);
                // The cursor moves past the character even when it isn't a colon.
                if (t.charAt(at[0]++) != ':') throw new IllegalArgumentException("Bad JSON at " + at[0]);
                m.put(k, value(t, at));
                skip(t, at);
                char e = t.charAt(at[0]++);
                if (e == '}') return m;
                if (e != ',') throw new IllegalArgumentException("Bad JSON at " + at[0]);
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            at[0]++;
            skip(t, at);
            if (t.charAt(at[0]) == ']') { at[0]++; return l; }
            while (true) {
                l.add(value(t, at));
                skip(t, at);
                char e = t.charAt(at[0]++);
                if (e == ']') return l;
                if (e != ',') throw new IllegalArgumentException("Bad JSON at " + at[0]);
            }
        }
        if (c == '"') return string(t, at);
        // Literals match by prefix at the cursor.
        for (String w : new String[]{"true", "false", "null"}) {
            if (t.startsWith(w, at[0])) {
                at[0] += w.length();
                return w.equals("null") ? null : (Object) w.equals("true");
            }
        }
        int s = at[0];
        while (at[0] < t.length() && "+-0123456789.eE".indexOf(t.charAt(at[0])) >= 0) at[0]++;
        String n = t.substring(s, at[0]);
        if (n.isEmpty()) throw new IllegalArgumentException("Bad JSON at " + s);
        if (n.matches("-?\\d+")) try { return Long.parseLong(n); } catch (NumberFormatException e) { }
        return Double.parseDouble(n);
    }

    private static String string(String t, int[] at) {
        StringBuilder sb = new StringBuilder();
        at[0]++;
        while (true) {
            char c = t.charAt(at[0]++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            char e = t.charAt(at[0]++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                // Reads exactly four hex digits; any other escaped character, such as a slash, is
                // kept as itself.
                case 'u': sb.append((char) Integer.parseInt(t.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
                default: sb.append(e);
            }
        }
    }

    /** JSON text of maps, collections, arrays of objects, strings, numbers, booleans and null. */
    static String str(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection || v instanceof Object[]) {
            sb.append('[');
            boolean first = true;
            for (Object o : v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v)) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // NaN and infinities become null; whole doubles under 1e15 lose their fraction, so 3.0
            // is written as 3 and reads back as a Long.
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null"
                    : d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
        } else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else quote(sb, String.valueOf(v));
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }
}

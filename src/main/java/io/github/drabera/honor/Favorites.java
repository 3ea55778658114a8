/*
 * Keeps two lists of flattened ComponentName strings in one private SharedPreferences file: the
 * favorites and a capped "extra" list. For each list, a string set decides membership and a
 * newline-joined string decides order. order() and extraOrder() reconcile the two by dropping
 * ordered entries no longer in the set and appending the rest alphabetically. Manual page numbers
 * are stored per entry under PAGE_PREFIX keys. plan() feeds the reconciled order and those numbers
 * to PagePlan, and pages(), displayOrder(), numberOf() and appCount() are all derived from that
 * result on every call.
 */
package io.github.drabera.honor;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Favorites {

    /**
     * Applied both when reading extraOrder and when saving extras; entries beyond the tenth are
     * cut from the end of the list.
     */
    static final int MAX_EXTRA = 10;
    static final String PREFS = "honor_freeform";
    static final String KEY_SET = "favorites";
    static final String KEY_ORDER = "order";
    static final String KEY_EXTRA = "extra";
    static final String KEY_EXTRA_ORDER = "extra_order";
    static final String PAGE_PREFIX = "page_";
    /** Synthetic end-of-flow entry; never part of saved configuration. */
    static final ComponentName MORE = new ComponentName(
        "io.github.drabera.honor", "more.more");

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Worked example: stored order "b\na\nx\na" and set {a,b,c}. Parsing skips the duplicate to
     * give [b,a,x], retainAll drops x, and the unordered c is appended, giving [b,a,c].
     */
    static List<String> order(SharedPreferences p) {
        List<String> o = new ArrayList<>();
        String raw = p.getString(KEY_ORDER, "");
        if (raw != null && !raw.isEmpty()) {
            for (String flat : raw.split("\n")) {
                if (!flat.isEmpty() && !o.contains(flat)) o.add(flat);
            }
        }
        Set<String> set = new HashSet<>(p.getStringSet(KEY_SET, Collections.emptySet()));
        o.retainAll(set);
        ArrayList<String> missing = new ArrayList<>();
        for (String flat : set) if (!o.contains(flat)) missing.add(flat);
        // Sorting gives entries without a stored position a stable alphabetical place instead of
        // HashSet iteration order.
        Collections.sort(missing);
        o.addAll(missing);
        return o;
    }

    /** Persists an explicit order. */
    static void saveOrder(SharedPreferences p, List<String> order) {
        StringBuilder sb = new StringBuilder();
        // Only the order string is written; the membership set is untouched, so any entry not in
        // KEY_SET is dropped again on the next order() read.
        for (String s : order) { if (sb.length() > 0) sb.append('\n'); sb.append(s); }
        p.edit().putString(KEY_ORDER, sb.toString()).apply();
    }

    /** Manual page assignment; 0 means automatic placement. */
    static int pageOf(SharedPreferences p, String flat) {
        return p.getInt(PAGE_PREFIX + flat, 0);
    }

    static void setPage(SharedPreferences p, String flat, int page) {
        SharedPreferences.Editor e = p.edit();
        // A page of zero or below deletes the key so pageOf falls back to 0 (automatic), rather
        // than storing a non-positive number.
        if (page <= 0) e.remove(PAGE_PREFIX + flat);
        else e.putInt(PAGE_PREFIX + flat, page);
        e.apply();
    }

    /**
     * Only entries with a positive manual page appear in the map; automatic entries are left for
     * PagePlan to place.
     */
    static Map<String, Integer> pageMap(SharedPreferences p, List<String> order) {
        Map<String, Integer> m = new HashMap<>();
        for (String flat : order) {
            int page = pageOf(p, flat);
            if (page > 0) m.put(flat, page);
        }
        return m;
    }

    /** Favorites split into pages by PagePlan. */
    static List<List<String>> plan(SharedPreferences p) {
        List<String> order = order(p);
        return PagePlan.build(order, pageMap(p, order));
    }

    /** At least two menu pages; the More entry is appended to the second one. */
    static ArrayList<ArrayList<ComponentName>> pages(Context c) {
        SharedPreferences p = prefs(c);
        // Rows mirror the plan, then padding to two rows guarantees that index 1 exists for the
        // MORE entry even when the plan yields zero or one page.
        ArrayList<ArrayList<ComponentName>> result = new ArrayList<>();
        for (List<String> page : PagePlan.build(order(p), pageMap(p, order(p)), 2)) {
            ArrayList<ComponentName> row = new ArrayList<>();
            for (String flat : page) {
                // Strings that unflattenFromString cannot parse return null and are skipped, so a
                // row can be shorter than its planned page.
                ComponentName component = ComponentName.unflattenFromString(flat);
                if (component != null) row.add(component);
            }
            result.add(row);
        }
        while (result.size() < 2) result.add(new ArrayList<ComponentName>());
        // Exactly one end-of-flow entry, placed on the second page.
        result.get(1).add(MORE);
        if (result.isEmpty()) result.add(new ArrayList<ComponentName>());
        return result;
    }

    static List<String> extraOrder(SharedPreferences p) {
        List<String> o = new ArrayList<>();
        String raw = p.getString(KEY_EXTRA_ORDER, "");
        if (raw != null && !raw.isEmpty()) {
            for (String flat : raw.split("\n")) {
                if (!flat.isEmpty() && !o.contains(flat)) o.add(flat);
            }
        }
        Set<String> set = new HashSet<>(p.getStringSet(KEY_EXTRA, Collections.emptySet()));
        o.retainAll(set);
        ArrayList<String> missing = new ArrayList<>();
        for (String flat : set) if (!o.contains(flat)) missing.add(flat);
        // The cap is applied after this append, so with more than ten members the alphabetically
        // last unordered entries are lost first.
        Collections.sort(missing);
        o.addAll(missing);
        while (o.size() > MAX_EXTRA) o.remove(o.size() - 1);
        return o;
    }

    static List<ComponentName> extras(SharedPreferences p) {
        List<ComponentName> list = new ArrayList<>();
        for (String flat : extraOrder(p)) {
            ComponentName c = ComponentName.unflattenFromString(flat);
            if (c != null) list.add(c);
        }
        return list;
    }

    static List<ComponentName> extras(Context c) {
        return extras(prefs(c));
    }

    /** Page members excluding the synthetic More entry. */
    static int appCount(Context c) {
        // Rebuilds the pages on each call; only parseable components other than MORE are counted.
        int n = 0;
        for (ArrayList<ComponentName> page : pages(c)) {
            for (ComponentName comp : page) {
                if (!MORE.equals(comp)) n++;
            }
        }
        return n;
    }

    static void saveExtras(SharedPreferences p, List<String> order) {
        List<String> o = new ArrayList<>();
        // Nulls and repeats are removed, keeping the first occurrence, before the cap, so the
        // saved set and order string hold the same entries.
        for (String s : order) if (s != null && !o.contains(s)) o.add(s);
        while (o.size() > MAX_EXTRA) o.remove(o.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (String s : o) { if (sb.length() > 0) sb.append('\n'); sb.append(s); }
        // Both keys are written in one editor commit so membership and order stay consistent with
        // each other.
        p.edit().putStringSet(KEY_EXTRA, new HashSet<>(o)).putString(KEY_EXTRA_ORDER, sb.toString()).apply();
    }

    /** All planned entries, page by page. */
    static List<String> displayOrder(SharedPreferences p) {
        List<String> ordered = new ArrayList<>();
        for (List<String> page : plan(p)) ordered.addAll(page);
        return ordered;
    }

    /** Returns the 1-based page containing the entry, or 0 when it is not planned. */
    static int numberOf(SharedPreferences p, String flat){
        // The plan is rebuilt on each call; list index i maps to page i+1, so the first page
        // reports 1.
        List<List<String>> plan = plan(p);
        for(int i=0;i<plan.size();i++) if(plan.get(i).contains(flat)) return i+1;
        return 0;
    }
}

/*
 * Splits an ordered list of item keys into pages of up to SLOTS entries. Items with a positive
 * requested page go on that page whatever its size. The rest go, in source order, onto the lowest
 * page from 1 upward that still has room, with new pages created as needed. Trailing empty pages
 * are dropped, but empty pages before the last filled one remain.
 */
package io.github.drabera.honor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Stable drawer paging: explicit pages are reserved; auto pages refill holes first. */
public final class PagePlan {
    public static final int SLOTS = 5;

    public static List<List<String>> build(List<String> source, Map<String, Integer> requested) {
        return build(source, requested, 0);
    }

    /**
     * {@code shortPage} holds at most {@code SLOTS - 1} unpinned items. Unpinned items fill
     * the lowest page with room, from page 1 upward.
     */
    public static List<List<String>> build(List<String> source,
                                                  Map<String, Integer> requested,
                                                  int shortPage) {
        if (source == null) source = new ArrayList<>();
        Map<Integer, List<String>> reserved = new TreeMap<>();
        List<String> dynamic = new ArrayList<>();
        Set<String> tracked = new HashSet<>();
        for (String item : source) {
            // Null and empty keys are skipped, and for duplicates only the first occurrence
            // counts.
            if (item == null || item.isEmpty() || !tracked.add(item)) continue;
            Integer page = requested == null ? null : requested.get(item);
            // A page of zero or less is treated as no request.
            if (page != null && page > 0) {
                reserved.computeIfAbsent(page, ignored -> new ArrayList<>()).add(item);
            } else {
                dynamic.add(item);
            }
        }
        for (String item : dynamic) {
            for (int page = 1; ; page++) {
                List<String> slot = reserved.get(page);
                if (slot == null) {
                    slot = new ArrayList<>();
                    reserved.put(page, slot);
                }
                // For example, with shortPage 2, page 1 holding 5 pinned items and page 2 holding
                // 3, the next item goes to page 2 and the one after to page 3. A shortPage of 0
                // never matches.
                if (slot.size() < (page == shortPage ? SLOTS - 1 : SLOTS)) {
                    slot.add(item);
                    break;
                }
            }
        }
        int max = reserved.isEmpty() ? 0 : Collections.max(reserved.keySet());
        List<List<String>> pages = new ArrayList<>();
        for (int page = 1; page <= max; page++) {
            // A gap left between pinned pages becomes an empty page.
            pages.add(reserved.getOrDefault(page, new ArrayList<>()));
        }
        while (!pages.isEmpty() && pages.get(pages.size() - 1).isEmpty()) {
            pages.remove(pages.size() - 1);
        }
        return pages;
    }
}

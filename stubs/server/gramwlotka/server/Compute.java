// Part of the stand-in for the app's backend: works out results, statistics and reduced systems from the server's data.
package gramwlotka.server;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/** The stub server's answers that are worked out from its data: draws, jackpots, statistics, reduced systems. */
public final class Compute {
    public static final ZoneId WARSAW = ZoneId.of("Europe/Warsaw");
    static final int TOP_PAIRS = 200, TOP_TRIPLES = 100, HIST = 10;

    private Compute() {
    }

    static long num(Object o, long def) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof String && ((String) o).trim().matches("-?\\d+")) return Long.parseLong(((String) o).trim());
        return def;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /** "yyyy-MM-dd[ HH:mm[:ss]]" in Warsaw wall time to Unix seconds; "" or null gives 0. */
    public static long seconds(String date) {
        if (date == null || date.trim().isEmpty()) return 0;
        String d = date.trim();
        LocalDateTime t = d.length() <= 10 ? LocalDate.parse(d).atStartOfDay()
                : LocalDateTime.parse(d.replace(' ', 'T').length() == 16 ? d.replace(' ', 'T') + ":00" : d.replace(' ', 'T'));
        return t.atZone(WARSAW).toEpochSecond();
    }

    /** A draw's time in Unix seconds: its "termin", else its "data" (Warsaw wall time). */
    public static long termin(Map<String, Object> draw) {
        long t = num(draw.get("termin"), -1);
        return t >= 0 ? t : seconds(str(draw.get("data")));
    }

    static List<Integer> numbers(Object text) {
        List<Integer> l = new ArrayList<>();
        for (String p : str(text).split(",")) if (!p.trim().isEmpty()) l.add(Integer.parseInt(p.trim()));
        return l;
    }

    /** Prize rows of a draw as maps; rows may be held as [stopien, ile_liczb, ilosc_wygranych, kwota, czy_plus] or as objects. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> tiers(Map<String, Object> draw) {
        List<Map<String, Object>> out = new ArrayList<>();
        Object w = draw.get("wygrana");
        if (!(w instanceof List)) return out;
        long base = num(draw.get("id"), 0) * 1000;
        int idx = 0;
        for (Object r : (List<Object>) w) {
            Map<String, Object> m = new LinkedHashMap<>();
            idx++;
            if (r instanceof List) {
                List<Object> a = (List<Object>) r;
                m.put("id", base + idx);
                m.put("stopien", num(a.get(0), 0));
                m.put("ile_liczb", num(a.get(1), 0));
                m.put("ilosc_wygranych", num(a.get(2), 0));
                m.put("kwota", ((Number) a.get(3)).doubleValue());
                m.put("czy_plus", num(a.get(4), 0));
            } else {
                Map<String, Object> o = (Map<String, Object>) r;
                m.put("id", num(o.get("id"), base + idx));
                for (String k : new String[]{"stopien", "ile_liczb", "ilosc_wygranych", "czy_plus"}) m.put(k, num(o.get(k), 0));
                m.put("kwota", o.get("kwota") instanceof Number ? ((Number) o.get("kwota")).doubleValue() : 0.0);
            }
            out.add(m);
        }
        return out;
    }

    /** Whether a prize row is the game's main tier: the jackpot definition in games.json, else degree 1 without plus. */
    @SuppressWarnings("unchecked")
    static boolean isMainTier(Map<String, Object> game, Map<String, Object> row) {
        Map<String, Object> j = game.get("_jackpot") instanceof Map ? (Map<String, Object>) game.get("_jackpot") : Collections.emptyMap();
        return num(row.get("stopien"), -1) == num(j.get("degree"), 1)
                && num(row.get("czy_plus"), 0) == num(j.get("plus"), 0)
                && (!j.containsKey("count") || num(row.get("ile_liczb"), 0) == num(j.get("count"), 0));
    }

    /** A draw in the reply shape of get_wyniki / get_wynik. */
    public static Map<String, Object> drawReply(Map<String, Object> game, Map<String, Object> draw) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", num(draw.get("id"), 0));
        m.put("gra_id", num(draw.get("gra_id"), 0));
        m.put("termin", termin(draw));
        for (String k : new String[]{"wyniki", "wyniki_plus", "wyniki2", "wyniki2_plus"}) {
            Object v = draw.get(k);
            m.put(k, v == null || str(v).isEmpty() ? null : str(v));
        }
        List<Map<String, Object>> rows = tiers(draw);
        int main = rows.isEmpty() ? -1 : 0;
        for (Map<String, Object> r : rows) if (game != null && isMainTier(game, r) && num(r.get("ilosc_wygranych"), 0) > 0) main = 1;
        m.put("glowna_wygrana", main);
        Object ss = draw.get("super_szansa");
        m.put("super_szansa", ss == null || str(ss).isEmpty() ? null : str(ss));
        m.put("wygrana", rows);
        return m;
    }

    /** The first scheduled draw of the game strictly after the given time (seconds), from jakie_dni / godzina_losowania. */
    public static long nextDraw(Map<String, Object> game, long after) {
        Set<String> days = new HashSet<>(Arrays.asList(str(game.get("jakie_dni")).split(",")));
        LocalDate d = java.time.Instant.ofEpochSecond(after).atZone(WARSAW).toLocalDate();
        for (int n = 0; n < 15; n++, d = d.plusDays(1)) {
            // Calendar.DAY_OF_WEEK numbering: Sunday = 1 ... Saturday = 7
            int cal = d.getDayOfWeek() == DayOfWeek.SUNDAY ? 1 : d.getDayOfWeek().getValue() + 1;
            if (!days.contains("" + cal)) continue;
            TreeSet<Long> times = new TreeSet<>();
            for (String h : str(game.get("godzina_losowania")).split(","))
                if (!h.trim().isEmpty()) times.add(d.atTime(LocalTime.parse(h.trim().length() == 4 ? "0" + h.trim() : h.trim())).atZone(WARSAW).toEpochSecond());
            Long t = times.higher(after);
            if (t != null) return t;
        }
        return 0;
    }

    /**
     * The jackpot for the game's next draw: min + step for every draw since the main tier was last
     * won (draws without prize rows count as not won). Null for games without "_jackpot".
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> jackpot(Map<String, Object> game, List<Map<String, Object>> draws) {
        if (!(game.get("_jackpot") instanceof Map)) return null;
        Map<String, Object> j = (Map<String, Object>) game.get("_jackpot");
        long rolls = 0, last = 0;
        for (Map<String, Object> d : draws) {
            boolean won = false;
            for (Map<String, Object> r : tiers(d)) won |= isMainTier(game, r) && num(r.get("ilosc_wygranych"), 0) > 0;
            rolls = won ? 0 : rolls + 1;
            last = Math.max(last, termin(d));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("gra_id", num(game.get("id"), 0));
        m.put("nazwa", str(game.get("nazwa")));
        m.put("kwota", num(j.get("min"), 0) + num(j.get("step"), 0) * rolls);
        m.put("termin_do", nextDraw(game, last == 0 ? System.currentTimeMillis() / 1000 : last));
        return m;
    }

    /** The version of a game's statistics: the time (seconds) of its latest draw; "" without draws. */
    public static String statsVersion(List<Map<String, Object>> draws) {
        long v = 0;
        for (Map<String, Object> d : draws) v = Math.max(v, termin(d));
        return v == 0 ? "" : "" + v;
    }

    /**
     * Number (size 1), pair (2) or triple (3) statistics over the game's draws in time order: "n"
     * over the main numbers, and for plus games "p" over the main draws together with the plus
     * draws named by the game's "_stat_plus" (the same as "n" when it names none).
     */
    public static Map<String, Object> stats(Map<String, Object> game, List<Map<String, Object>> draws, int size) {
        List<Map<String, Object>> sorted = new ArrayList<>(draws);
        sorted.sort(Comparator.comparingLong(Compute::termin));
        List<List<Integer>> ev = new ArrayList<>(), evPlus = new ArrayList<>();
        List<Long> t = new ArrayList<>(), tPlus = new ArrayList<>();
        String plusKey = str(game.get("_stat_plus"));
        for (Map<String, Object> d : sorted) {
            List<Integer> main = numbers(d.get("wyniki"));
            ev.add(main);
            t.add(termin(d));
            evPlus.add(main);
            tPlus.add(termin(d));
            if (!plusKey.isEmpty() && !numbers(d.get(plusKey)).isEmpty()) {
                evPlus.add(numbers(d.get(plusKey)));
                tPlus.add(termin(d));
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("n", rows(game, ev, t, size));
        if (num(game.get("czy_plus"), 0) == 1) m.put("p", rows(game, evPlus, tPlus, size));
        return m;
    }

    private static List<Map<String, Object>> rows(Map<String, Object> game, List<List<Integer>> ev, List<Long> t, int size) {
        Map<Integer, List<Integer>> occ = new HashMap<>();
        if (size == 1)
            for (long l = num(game.get("wartosc_od"), 1); l <= num(game.get("wartosc_do"), 0); l++) occ.put((int) l, new ArrayList<>());
        for (int e = 0; e < ev.size(); e++) {
            List<Integer> n = new ArrayList<>(new TreeSet<>(ev.get(e)));
            for (int a = 0; a < n.size(); a++) {
                if (size == 1) { occ.computeIfAbsent(n.get(a), k -> new ArrayList<>()).add(e); continue; }
                for (int b = a + 1; b < n.size(); b++) {
                    if (size == 2) { occ.computeIfAbsent(n.get(a) * 100 + n.get(b), k -> new ArrayList<>()).add(e); continue; }
                    for (int c = b + 1; c < n.size(); c++)
                        occ.computeIfAbsent((n.get(a) * 100 + n.get(b)) * 100 + n.get(c), k -> new ArrayList<>()).add(e);
                }
            }
        }
        List<Integer> keys = new ArrayList<>(occ.keySet());
        keys.sort(size == 1 ? Comparator.naturalOrder() : (x, y) -> {
            List<Integer> ox = occ.get(x), oy = occ.get(y);
            if (ox.size() != oy.size()) return oy.size() - ox.size();
            int lx = ox.get(ox.size() - 1), ly = oy.get(oy.size() - 1);
            return lx != ly ? ly - lx : x - y;
        });
        int limit = size == 1 ? keys.size() : Math.min(keys.size(), size == 2 ? TOP_PAIRS : TOP_TRIPLES);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int key : keys.subList(0, limit)) {
            List<Integer> o = occ.get(key);
            Map<String, Object> r = new LinkedHashMap<>();
            if (size == 1) r.put("l", key);
            else if (size == 2) { r.put("l1", key / 100); r.put("l2", key % 100); }
            else { r.put("l1", key / 10000); r.put("l2", key / 100 % 100); r.put("l3", key % 100); }
            int n = ev.size(), m = o.size();
            // gaps: draws without the item before the first, between occurrences and since the last
            List<Integer> gaps = new ArrayList<>();
            int prev = -1, repeats = 0, lastRepeat = -1;
            for (int e : o) {
                gaps.add(e - prev - 1);
                if (prev >= 0 && e == prev + 1) { repeats++; lastRepeat = e; }
                prev = e;
            }
            gaps.add(n - prev - 1);
            r.put("wyst", m);
            r.put("odsm", Collections.max(gaps));
            r.put("odss", Math.round(100.0 * (n - m) / (m + 1)) / 100.0);
            r.put("odso", gaps.get(gaps.size() - 1));
            if (m > 0) r.put("ostw", t.get(o.get(m - 1)));
            r.put("powt", repeats);
            if (lastRepeat >= 0) r.put("powto", t.get(lastRepeat));
            StringBuilder h = new StringBuilder();
            for (int g = gaps.size() - 1; g >= Math.max(0, gaps.size() - HIST); g--) h.append(h.length() > 0 ? ", " : "").append(gaps.get(g));
            r.put("hist", h.toString());
            out.add(r);
        }
        return out;
    }

    /**
     * A reduced system: {@code bets} distinct bets of {@code k} numbers each over {@code pool},
     * chosen greedily and then improved by moving numbers between bets, so that each number is used
     * equally often where the counts allow it and the pairs of numbers as evenly as the search finds.
     * {@code bets} at or above C(pool, k) gives the full system.
     */
    public static List<List<Integer>> reducedSystem(List<Integer> pool, int k, int bets, long seed) {
        int v = pool.size();
        List<Integer> sortedPool = new ArrayList<>(new TreeSet<>(pool));
        List<List<Integer>> out = new ArrayList<>();
        if (binomial(v, k) <= bets) {
            combos(sortedPool, k, 0, new ArrayList<>(), out);
            return out;
        }
        Random rnd = new Random(seed);
        int[] count = new int[v];
        int[][] pair = new int[v][v];
        Set<String> used = new HashSet<>();
        List<List<Integer>> chosen = new ArrayList<>();
        for (int b = 0; b < bets; b++) {
            List<Integer> pick = null;
            for (int attempt = 0; attempt < 200 && pick == null; attempt++) {
                double noise = attempt == 0 ? 1e-6 : 0.5 + attempt / 20.0;
                List<Integer> s = new ArrayList<>();
                while (s.size() < k) {
                    int best = -1;
                    double bestScore = Double.MAX_VALUE;
                    for (int x = 0; x < v; x++) {
                        if (s.contains(x)) continue;
                        double score = count[x] + rnd.nextDouble() * noise;
                        for (int y : s) score += pair[x][y] * (double) v;
                        if (score < bestScore) { bestScore = score; best = x; }
                    }
                    s.add(best);
                }
                if (used.add(key(s))) pick = s;
            }
            if (pick == null) break; // no new bet found
            for (int x : pick) {
                count[x]++;
                for (int y : pick) if (x != y) pair[x][y]++;
            }
            chosen.add(pick);
        }
        // then move numbers between bets (or swap one for an unused number) while that evens out
        // the number counts first and the pair counts next; even moves now and then keep it going
        for (int eval = 0; eval < 300_000 && chosen.size() > 1; eval++) {
            List<Integer> b1 = chosen.get(rnd.nextInt(chosen.size())), b2 = chosen.get(rnd.nextInt(chosen.size()));
            boolean exchange = rnd.nextBoolean() && b1 != b2;
            int x = b1.get(rnd.nextInt(k)), y = exchange ? b2.get(rnd.nextInt(k)) : rnd.nextInt(v);
            if (b1.contains(y) || exchange && b2.contains(x)) continue;
            String old1 = key(b1), old2 = key(b2);
            long delta = move(pair, count, b1, x, y, v * k) + (exchange ? move(pair, count, b2, y, x, v * k) : 0);
            String new1 = key(b1), new2 = key(b2);
            boolean fresh = !used.contains(new1) && (!exchange || !used.contains(new2) && !new1.equals(new2));
            if (fresh && (delta < 0 || delta == 0 && rnd.nextInt(4) == 0)) {
                used.remove(old1);
                used.remove(old2);
                used.add(new1);
                used.add(new2);
            } else {
                if (exchange) move(pair, count, b2, x, y, v * k);
                move(pair, count, b1, y, x, v * k);
            }
        }
        for (List<Integer> pick : chosen) {
            List<Integer> bet = new ArrayList<>();
            for (int x : pick) bet.add(sortedPool.get(x));
            Collections.sort(bet);
            out.add(bet);
        }
        return out;
    }

    private static String key(List<Integer> bet) {
        List<Integer> s = new ArrayList<>(bet);
        Collections.sort(s);
        return s.toString();
    }

    /** Puts y in place of x in the bet, updating the counts; returns the change of the weighted sums of squares. */
    private static long move(int[][] pair, int[] count, List<Integer> bet, int x, int y, int weight) {
        long d = 2L * (count[y] - count[x] + 1) * weight;
        for (int z : bet) {
            if (z == x) continue;
            d += 2L * (pair[y][z] - pair[x][z] + 1);
            pair[x][z]--;
            pair[z][x]--;
            pair[y][z]++;
            pair[z][y]++;
        }
        count[x]--;
        count[y]++;
        bet.set(bet.indexOf(x), y);
        return d;
    }

    private static void combos(List<Integer> pool, int k, int from, List<Integer> cur, List<List<Integer>> out) {
        if (cur.size() == k) { out.add(new ArrayList<>(cur)); return; }
        for (int x = from; x < pool.size(); x++) {
            cur.add(pool.get(x));
            combos(pool, k, x + 1, cur, out);
            cur.remove(cur.size() - 1);
        }
    }

    static long binomial(int n, int k) {
        if (k < 0 || k > n) return 0;
        long r = 1;
        for (int x = 1; x <= k; x++) {
            r = r * (n - k + x) / x;
            if (r > Integer.MAX_VALUE) return Long.MAX_VALUE;
        }
        return r;
    }
}

// Part of the stand-in for the app's backend: ocr_image.php, reading an uploaded coupon scan with Debian's tesseract.
package gramwlotka.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ocr_image.php: reads the uploaded coupon scan ("scan_file") with Debian's tesseract (packages tesseract-ocr,
 * tesseract-ocr-pol) and answers with the coupon fields OcrRemoteAsyncTask reads: data_utworzenia, data_losowania,
 * data_do ("yyyy-MM-dd HH:mm:ss"), ile_losowan, plus, stawka, ss (Super Szansa), skreslenia and the bets in "z"
 * (bet number -> its numbers as printed). A scan without a draw date or a bet answers FAILED, msgId 1.
 * The printed coupon is read line by line: "DATA LOSOWANIA: dd.mm.yy HH:MM", "DO: dd.mm.yy HH:MM", a created line
 * "dd.mm.yy HH:MM:SS", "n: 01 02 ...", "PLUS", "STAWKA x n", "SUPER SZANSA: TAK" with its 7 digits below.
 */
final class OcrImage {
    private static final String DATE = "([0-9]{2})\\.([0-9]{2})\\.([0-9]{2})\\s+([0-9]{1,2}):([0-9]{2})";
    private static final Pattern DRAW = Pattern.compile("(?m)^DATA LOSOWANIA:\\s*" + DATE);
    private static final Pattern UNTIL = Pattern.compile("(?m)^DO:\\s*" + DATE);
    private static final Pattern CREATED = Pattern.compile("(?m)^" + DATE + ":([0-9]{2})\\s*$");
    private static final Pattern BET = Pattern.compile("(?m)^([0-9]+):((?:\\s+[0-9]{1,2})+)\\s*$");
    private static final Pattern STAKE = Pattern.compile("(?m)^STAWKA\\s*x\\s*([0-9]+)");
    private static final Pattern SUPER = Pattern.compile("SUPER SZANSA:?\\s*TAK[^\\n]*\\n+((?:[0-9]\\s*){7})");

    private OcrImage() {
    }

    static Map<String, Object> answer(byte[] scan, Map<String, Object> game) throws IOException {
        String text = scan == null || game == null ? "" : read(scan);
        Matcher draw = DRAW.matcher(text);
        Map<String, Object> z = new LinkedHashMap<>();
        Matcher bet = BET.matcher(text);
        while (bet.find()) {
            List<Integer> numbers = new ArrayList<>();
            for (String n : bet.group(2).trim().split("\\s+")) numbers.add(Integer.parseInt(n));
            z.put(bet.group(1), numbers);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        if (!draw.find() || z.isEmpty()) {
            m.put("result", "FAILED");
            m.put("msgId", 1);
            return m;
        }
        String from = date(draw, "00");
        Matcher until = UNTIL.matcher(text);
        String to = until.find() ? date(until, "00") : from;
        Matcher created = CREATED.matcher(text);
        Matcher stake = STAKE.matcher(text);
        Matcher superChance = SUPER.matcher(text);
        m.put("result", "OK");
        m.put("data_utworzenia", created.find() ? date(created, created.group(6)) : from);
        m.put("data_losowania", from);
        m.put("data_do", to);
        m.put("ile_losowan", draws(game, from, to));
        m.put("plus", text.contains("PLUS") ? 1 : 0);
        m.put("stawka", stake.find() ? Integer.parseInt(stake.group(1)) : 1);
        if (superChance.find()) m.put("ss", superChance.group(1).replaceAll("\\s", ""));
        m.put("skreslenia", ((List<?>) z.values().iterator().next()).size());
        m.put("z", z);
        m.put("msgId", 0);
        return m;
    }

    private static String date(Matcher d, String seconds) {
        return "20" + d.group(3) + "-" + d.group(2) + "-" + d.group(1) + " " + (d.group(4).length() == 1 ? "0" : "")
                + d.group(4) + ":" + d.group(5) + ":" + seconds;
    }

    /** Draws of the game from the first to the last date, both included, by its schedule. */
    private static int draws(Map<String, Object> game, String from, String to) {
        long end = Compute.seconds(to);
        int count = 1;
        for (long t = Compute.seconds(from); (t = Compute.nextDraw(game, t)) != 0 && t <= end; ) count++;
        return count;
    }

    private static String read(byte[] scan) throws IOException {
        Path image = Files.createTempFile("scan", ".jpg");
        try {
            Files.write(image, scan);
            ProcessBuilder pb = new ProcessBuilder("tesseract", image.toString(), "stdout", "-l", "pol", "--psm", "6")
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
            return out.toString(StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } finally {
            Files.deleteIfExists(image);
        }
    }
}

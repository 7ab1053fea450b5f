// Stand-in for tess-two's TessBaseAPI, whose Android native libraries cannot load on this host: only the members the
// app calls. Recognition hands the image to Debian's tesseract command (packages tesseract-ocr, tesseract-ocr-pol),
// reading the language data installed under the data path (<datapath>/tessdata), and returns its text. The engine
// mode is not passed on: Debian's data holds the LSTM engine only, not the legacy one (mode 0) tess-two used.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TessBaseAPI {
    private static final String TAG = "TessBaseAPI";

    private String dataPath;
    private String language;
    private int pageSegMode = 6; // PSM_SINGLE_BLOCK, tess-two's default
    private final Map<String, String> variables = new LinkedHashMap<>();
    private File image;
    private boolean debug;

    public void setDebug(boolean enabled) {
        debug = enabled;
    }

    /** Checks the data path as tess-two does (IllegalArgumentException when tessdata or a language file is missing). */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        if (datapath == null) throw new IllegalArgumentException("Data path must not be null!");
        if (!datapath.endsWith(File.separator)) datapath += File.separator;
        if (!new File(datapath).exists()) throw new IllegalArgumentException("Data path does not exist!");
        File tessdata = new File(datapath + "tessdata");
        if (!tessdata.isDirectory()) throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        for (String code : language.split("\\+")) {
            File file = new File(tessdata, code + ".traineddata");
            if (!code.startsWith("~") && !file.exists()) throw new IllegalArgumentException("Data file not found at " + file);
        }
        this.dataPath = datapath;
        this.language = language;
        return true;
    }

    public boolean setVariable(String var, String value) {
        variables.put(var, value);
        return true;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    /** The image is copied at once (as tess-two copies it into its own buffer), here into a PNG file. */
    public void setImage(Bitmap bmp) {
        try {
            if (image == null) image = File.createTempFile("tess", ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            Log.e(TAG, "setImage: " + e.getLocalizedMessage());
        }
    }

    /** The recognised text, trimmed as tess-two trims it; "" when the image cannot be read. */
    public String getUTF8Text() {
        if (dataPath == null || image == null) return "";
        List<String> cmd = new ArrayList<>(List.of("tesseract", image.getPath(), "stdout", "-l", language,
                "--psm", "" + pageSegMode, "--tessdata-dir", dataPath + "tessdata"));
        for (Map.Entry<String, String> v : variables.entrySet()) {
            cmd.add("-c");
            cmd.add(v.getKey() + "=" + v.getValue());
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
            // One thread: tesseract's OpenMP threads only slow a small image down.
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(text);
            }
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
            String result = text.toString(StandardCharsets.UTF_8.name()).trim();
            if (debug) Log.d(TAG, "psm " + pageSegMode + ": " + result);
            return result;
        } catch (IOException e) {
            Log.e(TAG, "getUTF8Text: " + e.getLocalizedMessage());
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    public void end() {
        if (image != null && !image.delete()) image.deleteOnExit();
        image = null;
        dataPath = null;
    }
}

/*
 * Seeds the native OpenSSL random generator and puts a /dev/urandom-backed SecureRandom provider
 * first in the platform's provider list. apply() runs the OpenSSL seeding, then the provider
 * install, and each step checks the API level itself: the seeding runs only on 16 to 18 inclusive,
 * the install on 18 and below. Either step throws SecurityException when it cannot complete, and
 * the install also checks that both new SecureRandom() and SecureRandom.getInstance("SHA1PRNG")
 * now come from the installed provider. LinuxPRNGSecureRandom instances share one read stream and
 * one write stream on /dev/urandom, opened lazily under a static lock, and each instance mixes a
 * generateSeed() value into the device before its first read.
 */
package com.pl.kstelm.gramwlotka.util;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Fixes for the output of the default PRNG having low entropy on API 16-18. Both fixes only act
 * on those API levels; on later levels apply() does nothing.
 */
public final class PRNGFixes {

    /**
     * Inclusive bounds of the API range checked below: SDK 15 or 19 makes the OpenSSL seeding
     * return at once.
     */
    private static final int VERSION_CODE_JELLY_BEAN = 16;
    private static final int VERSION_CODE_JELLY_BEAN_MR2 = 18;
    /**
     * Built once when the class initialises, so every seed carries the same build bytes and only
     * the time and process parts change from one seed to the next.
     */
    private static final byte[] BUILD_FINGERPRINT_AND_DEVICE_SERIAL = getBuildFingerprintAndDeviceSerial();

    private PRNGFixes() {
    }

    /**
     * Applies all fixes. Must be called before any SecureRandom or key generation is used.
     *
     * @throws SecurityException if a fix is needed but could not be applied.
     */
    public static void apply() {
        // The OpenSSL seeding runs first, so a SecurityException from it stops the provider
        // install from running at all.
        applyOpenSSLFix();
        installLinuxPRNGSecureRandom();
    }

    /**
     * Seeds the OpenSSL PRNG from /dev/urandom (API 16-18 only).
     */
    private static void applyOpenSSLFix() throws SecurityException {
        if (Build.VERSION.SDK_INT < VERSION_CODE_JELLY_BEAN || Build.VERSION.SDK_INT > VERSION_CODE_JELLY_BEAN_MR2) {
            return;
        }
        try {
            // Calls the internal NativeCrypto class by reflection to mix a generateSeed() value
            // into OpenSSL's pool; a missing class or method or a failed call all land in the
            // catch below.
            Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
                    .getMethod("RAND_seed", byte[].class)
                    .invoke(null, generateSeed());
            // The call returns the number of bytes OpenSSL read from /dev/urandom, boxed as
            // Integer, so the cast unboxes it before the check.
            int bytesRead = (Integer) Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
                    .getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, "/dev/urandom", 1024);
            // A short read counts as failure; the IOException exists only to reach the shared
            // catch, which wraps it as SecurityException.
            if (bytesRead != 1024) {
                throw new IOException("Unexpected number of bytes read from Linux PRNG: " + bytesRead);
            }
        } catch (Exception e) {
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
    }

    /**
     * Makes a /dev/urandom backed SecureRandom the highest-priority one (API 18 and lower only).
     */
    private static void installLinuxPRNGSecureRandom() throws SecurityException {
        if (Build.VERSION.SDK_INT > VERSION_CODE_JELLY_BEAN_MR2) {
            return;
        }
        // Inserts only when this provider is not already first for SHA1PRNG, so calling apply()
        // twice adds no second copy.
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        if (providers == null || providers.length < 1 || !LinuxPRNGSecureRandomProvider.class.equals(providers[0].getClass())) {
            // Position 1 is the highest priority; providers already registered move one place
            // down.
            Security.insertProviderAt(new LinuxPRNGSecureRandomProvider(), 1);
        }

        // The no-argument constructor takes the highest-priority provider, so this shows whether
        // the insert really took precedence.
        SecureRandom rng1 = new SecureRandom();
        if (!LinuxPRNGSecureRandomProvider.class.equals(rng1.getProvider().getClass())) {
            throw new SecurityException("new SecureRandom() backed by wrong Provider: " + rng1.getProvider().getClass());
        }
        try {
            // Lookup by name goes through the provider list separately, so it is checked on its
            // own.
            SecureRandom rng2 = SecureRandom.getInstance("SHA1PRNG");
            if (!LinuxPRNGSecureRandomProvider.class.equals(rng2.getProvider().getClass())) {
                throw new SecurityException("SecureRandom.getInstance(\"SHA1PRNG\") backed by wrong Provider: " + rng2.getProvider().getClass());
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("SHA1PRNG not available", e);
        }
    }

    /**
     * Registers LinuxPRNGSecureRandom under the same "SecureRandom.SHA1PRNG" key that
     * installLinuxPRNGSecureRandom queries, so a SHA1PRNG lookup instantiates this class.
     */
    private static class LinuxPRNGSecureRandomProvider extends Provider {
        LinuxPRNGSecureRandomProvider() {
            super("LinuxPRNG", 1.0, "A Linux-specific random number provider that uses /dev/urandom");
            put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    /**
     * Reads from and mixes seeds into /dev/urandom.
     */
    public static class LinuxPRNGSecureRandom extends SecureRandomSpi {

        /**
         * The streams are static, so every instance reads from and writes to the same two streams;
         * they are opened on first use and not closed here.
         */
        private static final File URANDOM_FILE = new File("/dev/urandom");
        private static final Object sLock = new Object();
        private static DataInputStream sUrandomIn;
        private static OutputStream sUrandomOut;
        /**
         * Per instance, and false until engineSetSeed has run on this instance.
         */
        private boolean mSeeded;

        @Override
        protected void engineSetSeed(byte[] bytes) {
            try {
                OutputStream out;
                // The lock covers only the lazy opening; the write itself happens outside it.
                synchronized (sLock) {
                    out = getUrandomOutputStream();
                }
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // A failed mix-in only loses the extra seed; /dev/urandom stays usable.
            } finally {
                // Set in finally, so even a failed write marks the instance as seeded and
                // engineNextBytes never tries to seed it again.
                mSeeded = true;
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            // The first read on an instance pushes a seed into /dev/urandom before taking any
            // bytes from it.
            if (!mSeeded) {
                engineSetSeed(generateSeed());
            }
            try {
                DataInputStream in;
                synchronized (sLock) {
                    in = getUrandomInputStream();
                }
                // Locking the shared stream stops concurrent readFully calls from interleaving;
                // readFully either fills the whole array or throws.
                synchronized (in) {
                    in.readFully(bytes);
                }
            } catch (IOException e) {
                throw new SecurityException("Failed to read from " + URANDOM_FILE, e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            // Seed bytes are simply read from /dev/urandom; a size of 0 gives an empty array.
            byte[] seed = new byte[size];
            engineNextBytes(seed);
            return seed;
        }

        /**
         * A failure to open is thrown as SecurityException because reads can't go on without the
         * stream, whereas the output opener throws IOException, which engineSetSeed swallows.
         */
        private DataInputStream getUrandomInputStream() {
            synchronized (sLock) {
                if (sUrandomIn == null) {
                    try {
                        sUrandomIn = new DataInputStream(new FileInputStream(URANDOM_FILE));
                    } catch (IOException e) {
                        throw new SecurityException("Failed to open " + URANDOM_FILE + " for reading", e);
                    }
                }
                return sUrandomIn;
            }
        }

        private OutputStream getUrandomOutputStream() throws IOException {
            synchronized (sLock) {
                if (sUrandomOut == null) {
                    sUrandomOut = new FileOutputStream(URANDOM_FILE);
                }
                return sUrandomOut;
            }
        }
    }

    /**
     * Seed from the time, the process ids and the device build data.
     */
    private static byte[] generateSeed() {
        try {
            // Layout: 8 bytes of wall-clock millis, 8 of nanoTime, 4 of pid and 4 of uid, then the
            // build bytes, so a seed is 24 bytes plus their length.
            ByteArrayOutputStream seedBuffer = new ByteArrayOutputStream();
            DataOutputStream seedBufferOut = new DataOutputStream(seedBuffer);
            seedBufferOut.writeLong(System.currentTimeMillis());
            seedBufferOut.writeLong(System.nanoTime());
            seedBufferOut.writeInt(Process.myPid());
            seedBufferOut.writeInt(Process.myUid());
            seedBufferOut.write(BUILD_FINGERPRINT_AND_DEVICE_SERIAL);
            seedBufferOut.close();
            return seedBuffer.toByteArray();
        } catch (IOException e) {
            throw new SecurityException("Failed to generate seed", e);
        }
    }

    /**
     * A null fingerprint or serial is skipped; the two are joined with no separator and encoded as
     * UTF-8.
     */
    @SuppressWarnings("deprecation")
    private static byte[] getBuildFingerprintAndDeviceSerial() {
        StringBuilder result = new StringBuilder();
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint != null) {
            result.append(fingerprint);
        }
        String serial = Build.SERIAL;
        if (serial != null) {
            result.append(serial);
        }
        try {
            return result.toString().getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("UTF-8 encoding not supported");
        }
    }
}

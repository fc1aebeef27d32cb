package com.selvero.xyxpos.dms.start;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Environment;
import android.provider.Settings;

import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FDServiceSeparateHandler;
import com.selvero.xyxpos.dms.util.ConfigUtil;
import com.selvero.xyxpos.dms.util.StorageUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * The start's device, kept between runs in target/start/device: one run is one boot. It keeps what a device
 * keeps over a reboot: the app's data (data/: preferences, databases, files), its shared storage (sdcard/,
 * with the app's /sdcard/dsm downloads and its recovery marker) and, in device.properties, the boot count
 * (Settings.Global.BOOT_COUNT, one more at each boot), the firmware version (ro.fw.version), the user's
 * answers on other apps' pages (the permissions and access granted, until a wipe) and a wipe asked for. What the device was asked in a run (the shell and SysApi stand-ins' record, $DMS_DEVICE_LOG) is
 * read at its end: a recovery wipe leaves the next boot with the app's data wiped and shared storage kept,
 * and a firmware install boots into the version that its package holds. The storage's figures are those
 * of the disk that holds it. The test run (no dms.start.seconds) boots a new device in its temporary folder.
 */
final class StartDevice {
    private static final File LOG = new File(System.getenv().getOrDefault("DMS_DEVICE_LOG", "target/device-calls.log"));
    private static final Pattern WIPE = Pattern.compile("sysapi systemRecovery|recovery --wipe_data");
    private static final Pattern FIRMWARE = Pattern.compile("(?:sysapi systemUpgrade|sideload) (.+)");
    private static final Properties STATE = new Properties();
    private static File dir;
    private static long logStart;

    private StartDevice() {
    }

    /** The boot, before the app starts; the app's OSS endpoint is the server stand-in's object store. */
    static void boot(Application app, String ossEndpoint) {
        try {
            dir = System.getProperty("dms.start.seconds") == null ? RuntimeEnvironment.getTempDirectory().create("device").toFile()
                    : new File("target/start/device").getAbsoluteFile();
            STATE.clear();
            File saved = new File(dir, "device.properties");
            if (saved.isFile()) {
                try (FileReader in = new FileReader(saved, StandardCharsets.UTF_8)) {
                    STATE.load(in);
                }
            }
            File data = new File(dir, "data");
            if (STATE.remove("wipe") != null) {
                delete(data);
                answers().keySet().forEach(page -> STATE.remove("page " + page));
            }
            data.mkdirs();
            delete(app.getDataDir());
            Files.createSymbolicLink(app.getDataDir().toPath(), data.toPath());
            File sdcard = new File(dir, "sdcard");
            sdcard.mkdirs();
            ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
            ShadowEnvironment.addExternalDir(sdcard.getPath());
            ShadowStatFs.registerStats("/", (int) (dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (dir.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
            int boots = Integer.parseInt(STATE.getProperty("boot_count", "0")) + 1;
            STATE.setProperty("boot_count", String.valueOf(boots));
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, boots);
            if (STATE.containsKey("firmware")) {
                ShadowSystemProperties.override("ro.fw.version", STATE.getProperty("firmware"));
            }
            ConfigUtil.OSS_END_POINT_ID = ossEndpoint;
            logStart = LOG.length();
            save();
            // A run stopped by Ctrl-C ends its boot too.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    shutDown();
                } catch (IOException ignored) {
                    // the device stays as it was saved at its boot
                }
            }));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** An answer on another app's page (its action and detail), kept as Android keeps a grant, until a wipe. */
    static synchronized void keepAnswer(String page, boolean allow) {
        STATE.setProperty("page " + page, String.valueOf(allow));
    }

    /** The answers kept: page to allow. */
    static synchronized Map<String, Boolean> answers() {
        Map<String, Boolean> answers = new TreeMap<>();
        for (String key : STATE.stringPropertyNames()) {
            if (key.startsWith("page ")) {
                answers.put(key.substring(5), Boolean.parseBoolean(STATE.getProperty(key)));
            }
        }
        return answers;
    }

    /** The run's end: what the device was asked for takes effect at the next boot. */
    static synchronized void shutDown() throws IOException {
        if (dir == null) {
            return;
        }
        if (LOG.length() > logStart) {
            byte[] asked = new byte[(int) (LOG.length() - logStart)];
            try (RandomAccessFile in = new RandomAccessFile(LOG, "r")) {
                in.seek(logStart);
                in.readFully(asked);
            }
            for (String line : new String(asked, StandardCharsets.UTF_8).split("\n")) {
                Matcher firmware = FIRMWARE.matcher(line);
                String version = firmware.matches() ? version(firmware.group(1)) : null;
                if (WIPE.matcher(line).matches()) {
                    STATE.setProperty("wipe", "true");
                } else if (version != null) {
                    STATE.setProperty("firmware", version);
                }
            }
        }
        save();
        dir = null;
    }

    /** The version that a stand-in firmware package holds: the last word of its first entry; null if unreadable. */
    private static String version(String path) {
        try (ZipFile zip = new ZipFile(path); InputStream in = zip.getInputStream(zip.entries().nextElement())) {
            String[] words = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+");
            return words[words.length - 1];
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static void save() throws IOException {
        try (FileWriter out = new FileWriter(new File(dir, "device.properties"), StandardCharsets.UTF_8)) {
            STATE.store(out, "the start's device (StartDevice)");
        }
    }

    private static void delete(File root) throws IOException {
        if (Files.exists(root.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
                for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }

    /** On a device /sdcard is the shared storage: the app's downloads (/sdcard/dsm) go to the device's. */
    @Implements(StorageUtils.class)
    public static class SharedStorage {
        @Implementation
        protected static File getDmsDownloadRootDirectory() {
            return new File(Environment.getExternalStorageDirectory(), "dsm");
        }
    }

    /**
     * FileDownloader's service runs in its own process (:filedownloader), where its handler takes the downloads'
     * messages and hands them to the app's process over binder. In this one process both share one message
     * flow, which the app's side (its gate) keeps.
     */
    @Implements(MessageSnapshotFlow.class)
    public static class DownloadsProcess {
        @RealObject
        private MessageSnapshotFlow flow;

        @Implementation
        protected void setReceiver(MessageSnapshotFlow.MessageReceiver receiver) {
            if (!(receiver instanceof FDServiceSeparateHandler)) {
                reflector(Flow.class, flow).setReceiver(receiver);
            }
        }
    }

    @ForType(MessageSnapshotFlow.class)
    interface Flow {
        @Direct
        void setReceiver(MessageSnapshotFlow.MessageReceiver receiver);
    }

    /**
     * Android's package parser reads an archive's signers (APK signature scheme v1) with a native jar reader
     * that Robolectric lacks: the JDK's, which checks the same signature, gives them here.
     */
    @Implements(ApplicationPackageManager.class)
    public static class ArchiveSigners extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo archive = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
            if (archive == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) {
                return archive;
            }
            Set<Signature> signers = new LinkedHashSet<>();
            try (JarFile jar = new JarFile(path, true)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                        continue;
                    }
                    try (InputStream in = jar.getInputStream(entry)) {
                        in.readAllBytes(); // a digest that does not match throws here
                    }
                    if (entry.getCertificates() == null) {
                        return null; // an entry that no signer covers
                    }
                    for (Certificate certificate : entry.getCertificates()) {
                        signers.add(new Signature(certificate.getEncoded()));
                    }
                }
            } catch (IOException | SecurityException | CertificateEncodingException unverified) {
                return null;
            }
            archive.signingInfo = new SigningInfo();
            shadowOf(archive.signingInfo).setSignatures(signers.toArray(new Signature[0]));
            return archive;
        }
    }
}

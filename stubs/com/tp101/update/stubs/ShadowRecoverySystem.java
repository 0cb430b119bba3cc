// Stand-in for the device's recovery system (android.os.RecoverySystem) under Robolectric: a
// shadow with only the two members SoftwareUpgradeActivity calls. It checks no signature (the
// device's certificates are the device's) and reboots through the PowerManager, which
// Robolectric's ShadowPowerManager records.
package com.tp101.update.stubs;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {

	private static final File COMMAND_FILE = new File("/cache/recovery/command");

	/** Reads the package through as a zip archive; IOException where it is missing, damaged or not a zip. */
	@Implementation
	protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
			File deviceCertsZipFile) throws IOException {
		try (ZipFile zip = new ZipFile(packageFile)) {
			listener.onProgress(0);
			byte[] buffer = new byte[8192];
			int done = 0;
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				try (InputStream in = zip.getInputStream(entries.nextElement())) {
					while (in.read(buffer) != -1) {
					}
				}
				listener.onProgress(++done * 100 / zip.size());
			}
		}
	}

	/** Writes the recovery command for the package, then reboots into recovery. */
	@Implementation
	protected static void installPackage(Context context, File packageFile) throws IOException {
		COMMAND_FILE.getParentFile().mkdirs();
		try (FileWriter command = new FileWriter(COMMAND_FILE)) {
			command.write("--update_package=" + packageFile.getCanonicalPath() + "\n");
		}
		context.getSystemService(PowerManager.class).reboot(PowerManager.REBOOT_RECOVERY_UPDATE);
	}
}

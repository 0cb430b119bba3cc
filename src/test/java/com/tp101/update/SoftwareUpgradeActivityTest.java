/*
 * Drives SoftwareUpgradeActivity under Robolectric: setUp clears the fixed /cache paths, points
 * ro.recovery.updatepath at a temporary folder, sends AsyncTask work to a paused executor and
 * starts the activity. Tests then write update.zip into that folder, tap the single row and answer
 * dialogs, idling the main looper after each step. Background verification runs only when
 * finishBackgroundWork calls runAll, so a test can inspect or disturb the pending update first.
 * Results are read from the latest dialog or toast, the copied file, the recovery command file and
 * the reboots PowerManager recorded.
 */
package com.tp101.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoftwareUpgradeActivityTest {

	/**
	 * Fixed path the package is copied to; the recovery command names its canonical path.
	 */
	private static final File CACHE_COPY = new File("/cache/update.zip");
	private static final File RECOVERY = new File("/cache/recovery");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Queues every AsyncTask started after the override in setUp until runAll, so no background
	 * work runs on its own.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private ActivityController<SoftwareUpgradeActivity> controller;
	private File updateFile;

	@Before
	public void setUp() throws Exception {
		new File("/cache").mkdirs();	// the device's cache partition
		// These paths lie outside the temporary folder, so leftovers from earlier tests are
		// removed; command goes before RECOVERY because File.delete fails on a non-empty
		// directory.
		CACHE_COPY.delete();
		new File(RECOVERY, "command").delete();
		RECOVERY.delete();
		// Installed before the activity is built so any task it starts is queued rather than run.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// The tests place update.zip in the temporary folder and rely on this property to make the
		// activity look there.
		ShadowSystemProperties.override("ro.recovery.updatepath", folder.getRoot().getPath());
		updateFile = new File(folder.getRoot(), "update.zip");
		controller = Robolectric.buildActivity(SoftwareUpgradeActivity.class).setup();
	}

	/**
	 * Builds a readable zip with two entries, so verification reads each entry and reports
	 * progress after each one.
	 */
	private void writeZipPackage() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(updateFile))) {
			zip.putNextEntry(new ZipEntry("payload.bin"));
			zip.write(new byte[20000]);
			zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
			zip.write("post-build=test\n".getBytes());
		}
	}

	private void tap() {
		// Clicks position 0, the only row; idling afterwards lets the resulting toast or dialog
		// appear before assertions.
		controller.get().getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answer(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void confirmUpdate() {
		tap();
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Runs the queued tasks, then idles the looper so the results they post to the main thread,
	 * such as closing the progress dialog, are handled; returns how many tasks ran.
	 */
	private int finishBackgroundWork() {
		int tasks = executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return tasks;
	}

	private String latestMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private PowerManager powerManager() {
		return controller.get().getSystemService(PowerManager.class);
	}

	@Test
	public void openingShowsTheRowAndRemovesALeftoverCopy() throws Exception {
		// Created before a fresh activity is built, so the final assertion shows that startup
		// deleted it.
		CACHE_COPY.createNewFile();
		controller = Robolectric.buildActivity(SoftwareUpgradeActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		SoftwareUpgradeActivity activity = controller.get();
		assertEquals(1, activity.getListView().getCount());
		TextView title = activity.getListView().getChildAt(0).findViewById(android.R.id.text1);
		TextView summary = activity.getListView().getChildAt(0).findViewById(android.R.id.text2);
		assertEquals(activity.getString(R.string.storage_software_update_title), title.getText().toString());
		assertEquals(activity.getString(R.string.storage_software_update_summary), summary.getText().toString());
		assertFalse(CACHE_COPY.exists());
	}

	@Test
	public void tapWithoutPackageShowsTheToast() {
		tap();

		assertEquals(controller.get().getString(R.string.msg_no_file_exist), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void tapWithPackageAsksAndCancelStartsNothing() throws Exception {
		writeZipPackage();
		tap();
		assertEquals(controller.get().getString(R.string.storage_update_warning_summary), latestMessage());

		answer(DialogInterface.BUTTON_NEGATIVE);

		assertFalse(executor.hasQueuedTasks());
		// Only the confirmation dialog was ever shown; no progress dialog followed the cancel.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void okVerifiesCopiesAndInstallsThePackage() throws Exception {
		writeZipPackage();
		confirmUpdate();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// A second OK while verification runs starts no second task.
		confirmUpdate();

		// Exactly one task ran, so the second confirm queued nothing.
		assertEquals(1, finishBackgroundWork());

		assertFalse(progress.isShowing());
		// Two entries give progress 0, then 1*100/2 = 50, then 2*100/2 = 100.
		assertEquals(100, ((ProgressDialog) progress).getProgress());
		assertArrayEquals(Files.readAllBytes(updateFile.toPath()), Files.readAllBytes(CACHE_COPY.toPath()));
		// Exactly one reboot, with the recovery-update reason.
		assertEquals("[" + PowerManager.REBOOT_RECOVERY_UPDATE + "]",
				shadowOf(powerManager()).getRebootReasons().toString());
		assertEquals("--update_package=" + CACHE_COPY.getCanonicalPath() + "\n",
				new String(Files.readAllBytes(new File(RECOVERY, "command").toPath())));
	}

	@Test
	public void damagedPackageShowsTheVerifyFailure() throws Exception {
		// Not a zip archive, so opening it during verification throws and nothing is copied.
		Files.write(updateFile.toPath(), "not a zip archive".getBytes());
		confirmUpdate();
		finishBackgroundWork();

		assertEquals(controller.get().getString(R.string.storage_update_package_verify_fail), latestMessage());
		assertFalse(CACHE_COPY.exists());
		assertEquals(0, shadowOf(powerManager()).getTimesRebooted());
	}

	@Test
	public void failedInstallShowsTheInstallFailure() throws Exception {
		writeZipPackage();
		RECOVERY.createNewFile();	// a file where the folder should be: no command can be written
		try {
			confirmUpdate();
			finishBackgroundWork();

			assertEquals(controller.get().getString(R.string.storage_update_fail), latestMessage());
			assertEquals(0, shadowOf(powerManager()).getTimesRebooted());
		} finally {
			// Removes the blocking file so later tests can create the recovery folder.
			RECOVERY.delete();
		}
	}

	@Test
	public void stoppingWhileVerifyingCancelsTheUpdate() throws Exception {
		writeZipPackage();
		confirmUpdate();
		Dialog progress = ShadowDialog.getLatestDialog();

		// Stopped while the task is still queued; the task then runs, but the update must not copy
		// or reboot.
		controller.pause().stop();
		finishBackgroundWork();

		assertFalse(progress.isShowing());
		assertFalse(CACHE_COPY.exists());
		assertEquals(0, shadowOf(powerManager()).getTimesRebooted());
	}

	@Test
	public void md5ChecksumGivesTheHexDigest() throws Exception {
		File file = folder.newFile("abc.txt");
		Files.write(file.toPath(), "abc".getBytes());

		// MD5Checksum is an inner class, so it is created through an activity instance.
		assertEquals("900150983cd24fb0d6963f7d28e17f72",
				controller.get().new MD5Checksum().getMD5Checksum(file.getPath()));
	}
}

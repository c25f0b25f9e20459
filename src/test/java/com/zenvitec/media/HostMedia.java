/*
 * Test helper that gives recordings a length under Robolectric. install grants the record
 * permission, maps every file descriptor to the path it is open on, and makes the media player
 * report the length read from that file. soundAt writes "sound:<ms>" as the file's only content.
 * lengthOf reads the length back through DataSource's private dataSource field, and pathOf
 * registers it on the way as duration metadata for the path.
 */
package com.zenvitec.media;

import android.Manifest;
import android.media.MediaMetadataRetriever;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test helper: the host's microphone and speaker. Robolectric's MediaRecorder writes no sound, so the
 * microphone's file gets its length written in here ("sound:<ms>"); Robolectric's MediaPlayer and
 * MediaMetadataRetriever read that length from any file (or copy) they are given.
 */
public final class HostMedia {
	private HostMedia() {
	}

	/** Lets the app use the microphone and names descriptors by the file they are open on. */
	public static void install() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Descriptor-backed sources become path-backed ones, so the player and the metadata reader
		// see the same path that soundAt wrote.
		DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengthOf(source), 0));
	}

	/**
	 * Returns the number after "sound:", so a file holding sound:1500 gives 1500. Any other
	 * content, a missing field, an unreadable file or a bad number gives 0.
	 */
	static int lengthOf(DataSource source) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			String text = new String(Files.readAllBytes(Paths.get((String) f.get(source))), "UTF-8");
			return text.startsWith("sound:") ? Integer.parseInt(text.substring(6).trim()) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/** The microphone recorded sound of the given length (ms) into the file at path. */
	public static void soundAt(File path, int lengthMs) {
		try {
			Files.write(path.toPath(), ("sound:" + lengthMs).getBytes("UTF-8"));
		} catch (java.io.IOException e) {
			// A failed write fails the test at once, rather than leaving a file with no length.
			throw new AssertionError(e);
		}
	}

	/** The file a descriptor is open on; a recorded file (or a copy of one) is made known to the metadata reader on the way. */
	static String pathOf(FileDescriptor fd) {
		try {
			Field f = FileDescriptor.class.getDeclaredField("fd");
			f.setAccessible(true);
			// On Linux, /proc/self/fd/<n> is a link to the file that descriptor n is open on; the
			// number n comes from FileDescriptor's private fd field.
			String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + f.getInt(fd))).toString();
			int length = lengthOf(DataSource.toDataSource(path));
			// Only a positive length is registered, so files without the sound prefix get no
			// duration entry.
			if (length > 0) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(length));
			return path;
		} catch (Exception e) {
			// When the path cannot be found, the descriptor's own string is returned, and that
			// reads as length 0.
			return String.valueOf(fd);
		}
	}
}

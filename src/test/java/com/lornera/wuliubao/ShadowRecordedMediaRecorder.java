/*
 * Replaces MediaRecorder.stop() on the host so a stopped recording leaves a file behind. After the
 * inherited stop, it writes a short header and 32 zero bytes at the recorder's output path.
 */
package com.lornera.wuliubao;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Host stand-in for the microphone: Robolectric's recorder keeps only its settings, so stop() here
 * also leaves a short AMR file at the output path, as a real recording would.
 */
@Implements(MediaRecorder.class)
public class ShadowRecordedMediaRecorder extends ShadowMediaRecorder {
	@Implementation
	@Override
	protected void stop() {
		super.stop();
		// When no output path is set, stop writes nothing.
		if (getOutputPath() == null)
			return;
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write("#!AMR\n".getBytes("US-ASCII"));
			out.write(new byte[32]);
		} catch (IOException e) {
			// A write failure is rethrown unchecked, which fails the test at stop.
			throw new IllegalStateException(e);
		}
	}
}

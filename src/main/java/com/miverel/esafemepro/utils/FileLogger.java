/*
 * Keeps the latest log lines in a fixed-size ring of strings. Once a chosen number of further
 * lines has been added, it hands the whole ring to Log2FileService, which appends it from oldest
 * to newest to a timestamped file in the app's external files directory. writeOnceAt or
 * writePeriodicallyAt sets the write point, and add triggers the service when the ring reaches it.
 */
package com.miverel.esafemepro.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miverel.pti.common.RotatingBufferIndex;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
	
	private static final String TAG =  FileLogger.class.getSimpleName();
	
	private final Context context;
	private final String strings[];
	private final String filename;
	private final String ext;

	private final RotatingBufferIndex	currentIndex = new RotatingBufferIndex();
	/**
	 * -1 matches no slot of the ring, so add never triggers a write until a write point is set.
	 */
	private int writingIndex = -1;
	private boolean isPeriodic = false;
	private String completeFilename = "";

	public FileLogger(Context context, int bufferSize, String filename, String ext) {
		this.context = context;
		this.filename = filename;
		this.ext = ext;
		
		this.strings = new String[bufferSize];
		currentIndex.setBufferSize(bufferSize);
		currentIndex.setCurrent(0);
	}
	
	public void add(String s) {
		strings[currentIndex.current()] = s;
		currentIndex.increment();
		
		// The slot now current is the one about to be overwritten, which holds the oldest entry,
		// so it is the starting index for the write.
		if (currentIndex.current() == writingIndex) {
			Intent log2FileIntent = new Intent(context, Log2FileService.class);
			log2FileIntent.putExtra("filename", completeFilename);
			log2FileIntent.putExtra("starting_index", writingIndex);
			log2FileIntent.putExtra("strings", strings);
			
			// If written only once, writingIndex = -1, to stop writing in the file.
			if (!isPeriodic) { writingIndex = -1; }
			
			context.startService(log2FileIntent);
		}
	}

	public boolean writeOnceAt(final int entriesBeforeWriting) {
		if (entriesBeforeWriting >= strings.length) { return false; }
		
		isPeriodic = false;
		// Example: with a buffer of 100, current at 90 and 20 entries, the index is 10, reached on
		// the 20th add. A value of 0 waits a full round of 100 adds.
		writingIndex = (currentIndex.current() + entriesBeforeWriting) % strings.length;

		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		completeFilename = filename + "_" + timestamp + "." + ext;

		return true;
	}

	public boolean writePeriodicallyAt(final int entriesBeforeWriting) {
		if (entriesBeforeWriting >= strings.length) { return false; }
		
		isPeriodic = true;
		// When periodic, writingIndex is kept after each write, so the ring is written again every
		// bufferSize adds, appended to the same file name.
		writingIndex = (currentIndex.current() + entriesBeforeWriting) % strings.length;

		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		completeFilename = filename + "_" + timestamp + "." + ext;

		return true;
	}
	
	
	public static class Log2FileService extends IntentService {

		private RotatingBufferIndex currentIndex;

		public Log2FileService()
		{
			super("Log2FileService");

			currentIndex = new RotatingBufferIndex();
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			
			if (intent == null) { return; }
			String filename = intent.getStringExtra("filename");
			String strings[] = intent.getStringArrayExtra("strings");
			if (TextUtils.isEmpty(filename) || (strings == null)) { return; }
			
			int startingIndex = intent.getIntExtra("starting_index", 0);
			currentIndex.setBufferSize(strings.length);
			currentIndex.setCurrent(startingIndex);

			android.util.Log.i(TAG, "Writing of file, starting index = " + startingIndex);

			// Visits every slot once, starting at startingIndex and wrapping past the end, so
			// lines are written oldest first.
			for (int i = 0; i < strings.length; ++i) {
				// Slots not filled yet (the buffer has not gone round once) hold nothing to write
				if (strings[currentIndex.current()] != null)
					log2File(filename, strings[currentIndex.current()]);
				currentIndex.increment();
			}
		}
		
		private void log2File(String filename, String s) {
			// Each string is appended as it is, in the default charset and with no separator, so
			// entries need their own line endings.
			FileUtils.write(this.getExternalFilesDir(null) + "/" + filename , new ByteArrayInputStream(s.getBytes()), true);
		}
	}
}

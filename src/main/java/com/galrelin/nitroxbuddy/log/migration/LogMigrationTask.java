/*
 * Replaces the database logs with logs from the older file layout on a background thread: it loads
 * the index, deletes every database row, then saves each old log as a new row and copies its
 * signature and gallery across. LogManager must already be open, since getAllLogs and deleteLog
 * call checkOpen.
 */
package com.galrelin.nitroxbuddy.log.migration;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.galrelin.common.ui.Signature;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;
import com.galrelin.nitroxbuddy.log.LogManager;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unchecked")
public class LogMigrationTask extends AsyncTask {

	@Override
	protected Object doInBackground(Object[] params) {
		// execute(context) passes an Object array, which cannot be cast to Context[].
		return migrate(Arrays.copyOf(params, params.length, Context[].class));
	}
	
	protected Boolean migrate(Context... contexts) {
		// Exactly one context is expected; anything else returns false.
		if (contexts == null || contexts.length != 1) { return false; }
		
		Context context = contexts[0];
		
		LogCache cache = LogCache.getInstance();
		LogManager manager = LogManager.getInstance();
		
		// Its result is ignored: without an index the database is still cleared.
		cache.loadLocalLogs(context);
		
		NitroxBuddyLog[] logs = manager.getAllLogs();
		
		for (int i = 0; i < logs.length; ++i) {
			manager.deleteLog(logs[i], context);
		}
		
		NitroxBuddyLog[] cacheLogs = cache.getAllLogs();
		for (int i = 0; i < cacheLogs.length; ++i) {
			NitroxBuddyLog log = cache.loadLog(context, i);
			if (log == null) { continue; }
			// Read before the id is cleared, because both files are keyed by the old id.
			Signature signature = cache.getSignature(log, context);
			List<Uri> galleryList = cache.getGalleryUris(log, context);
			
			// With no id, saveLog inserts a new row, so the signature and gallery are saved under
			// the new row's id.
			log.setId(null);
			manager.saveLog(log);
			
			if (signature != null) {
				manager.saveSignature(log, signature, context);
			}
			
			if (galleryList != null) {
				manager.saveGallery(log, galleryList, context);
			}
		}
		
		manager.setContext(context);
		
		return true;
	}
}

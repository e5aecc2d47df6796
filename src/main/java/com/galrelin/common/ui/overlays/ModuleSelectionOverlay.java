package com.galrelin.common.ui.overlays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * List of tutorial modules (chapters) and their steps to jump to. Each module is one line
 * "Module title|Step 1 title|Step 2 title...", from Options.items or else the raw resource
 * Options.itemsResource. Modules and steps are numbered from 1.
 */
public class ModuleSelectionOverlay {

	public class Options {
		public String[] items;
		public String title;
		public int selectedModule;
		public int selectedStep;
		public int itemsResource;
	}

	private Activity activity;
	private Options options;
	private View customTitle;
	private DialogInterface.OnCancelListener cancelListener;
	private DialogInterface.OnDismissListener dismissListener;
	private int selectedModule;
	private int selectedStep;

	/**
	 * customTitle, when not null, is shown instead of options.title.
	 */
	public void setup(Activity activity, Options options, View customTitle) {
		this.activity = activity;
		this.options = options;
		this.customTitle = customTitle;
		selectedModule = options.selectedModule;
		selectedStep = options.selectedStep;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		cancelListener = listener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * The picked module and step: first = module, second = step.
	 */
	public Pair<Integer, Integer> getSelection() {
		return new Pair<Integer, Integer>(selectedModule, selectedStep);
	}

	public void show() {
		// One entry per step: its module and step number, and its label
		final List<int[]> positions = new ArrayList<int[]>();
		List<String> labels = new ArrayList<String>();
		int checked = -1;
		String[] modules = options.items != null ? options.items : readModules();
		for (int module = 1; module <= modules.length; module++) {
			String[] fields = modules[module - 1].split("\\|");
			for (int step = 1; step < fields.length; step++) {
				if (module == selectedModule && step == selectedStep) {
					checked = positions.size();
				}
				positions.add(new int[] { module, step });
				labels.add(fields[0] + ": " + fields[step]);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (customTitle != null) {
			builder.setCustomTitle(customTitle);
		} else {
			builder.setTitle(options.title);
		}
		builder.setSingleChoiceItems(labels.toArray(new String[labels.size()]), checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedModule = positions.get(which)[0];
				selectedStep = positions.get(which)[1];
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(cancelListener);
		builder.setOnDismissListener(dismissListener);
		builder.show();
	}

	private String[] readModules() {
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					activity.getResources().openRawResource(options.itemsResource), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() > 0) {
						lines.add(line.trim());
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// an unreadable list shows no modules
		}
		return lines.toArray(new String[lines.size()]);
	}
}

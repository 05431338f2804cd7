/*
 * Lays out a path label, a folder list that takes the leftover height, and a file-name field, top
 * to bottom. Every folder change goes through setCurrentPath, which updates the label, the adapter
 * and mCurrentPath together, so the list always shows the children of the path that getCurrentPath
 * returns. A caller should read getCurrentPath and getFileName only after validatePath returns
 * true. validatePath may create the folder on disk as it checks it.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;

/**
 * Chooses where a project is exported to: a folder (browsed from the downloads folder, ".." goes up)
 * and a file name, prefilled with the project's name.
 */
public class ViewExportProject extends LinearLayout {
	/**
	 * A list entry that moves one folder up rather than into a child. java.io.File.listFiles never
	 * returns ".." entries, so no real child folder is shown under this name.
	 */
	private static final String PARENT = "..";

	private final TextView mTextPath;
	private final ListView mListFolders;
	private final EditText mEditFileName;
	private final ArrayAdapter<String> mAdapter;
	private File mCurrentPath;

	public ViewExportProject(Context context, DTO projectDTO) {
		super(context);
		setOrientation(VERTICAL);
		int pad = UIProperties.GetPadding();
		setPadding(pad, pad, pad, pad);

		mTextPath = new TextView(context);
		addView(mTextPath);

		mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
		mListFolders = new ListView(context);
		mListFolders.setAdapter(mAdapter);
		mListFolders.setOnItemClickListener((parent, view, position, id) -> {
			String name = mAdapter.getItem(position);
			// getParentFile is null at the file-system root, and the tap is then ignored.
			File next = PARENT.equals(name) ? mCurrentPath.getParentFile() : new File(mCurrentPath, name);
			if (next != null) {
				setCurrentPath(next);
			}
		});
		// A height of 0 with weight 1 gives the list all the height that the label and the field
		// leave free.
		addView(mListFolders, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		TextView label = new TextView(context);
		label.setText(R.string.pm_export_filename);
		addView(label);
		mEditFileName = new EditText(context);
		mEditFileName.setSingleLine(true);
		mEditFileName.setText(projectDTO.get(DTDisplayName.class, ""));
		addView(mEditFileName);

		// This runs last because setCurrentPath writes to mTextPath and mAdapter, which must
		// already exist.
		setCurrentPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
	}

	private void setCurrentPath(File path) {
		mCurrentPath = path;
		mTextPath.setText(path.getAbsolutePath());
		List<String> names = new ArrayList<>();
		if (path.getParentFile() != null) {
			names.add(PARENT);
		}
		// listFiles returns null for an unreadable folder or one that does not exist, and the list
		// then holds only the ".." entry. Folders are sorted by their path names.
		File[] dirs = path.listFiles(File::isDirectory);
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				names.add(dir.getName());
			}
		}
		mAdapter.clear();
		mAdapter.addAll(names);
	}

	public File getCurrentPath() {
		return mCurrentPath;
	}

	public String getFileName() {
		return mEditFileName.getText().toString();
	}

	/**
	 * True when a file name is given and the chosen folder exists (or can be made) and is writable;
	 * otherwise the reason is shown at the field.
	 */
	public boolean validatePath() {
		if (getFileName().trim().isEmpty()) {
			mEditFileName.setError(getContext().getString(R.string.pm_export_filename_missing));
			return false;
		}
		// mkdirs is tried only when the path is not already a folder. A folder that exists or was
		// just created still fails if it cannot be written.
		if (!(mCurrentPath.isDirectory() || mCurrentPath.mkdirs()) || !mCurrentPath.canWrite()) {
			mEditFileName.setError(getContext().getString(R.string.pm_export_folder_not_writable));
			return false;
		}
		return true;
	}
}

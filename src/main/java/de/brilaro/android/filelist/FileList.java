package de.brilaro.android.filelist;

import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.sourcemanager.SourceManager;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * A list of files given by their ids, in that order: their entries are loaded in the background
 * from the sources; a file that can't be loaded stays in the list as missing, with the reason.
 */
public class FileList {
	private List<DTOContainer> mEntries = new ArrayList<>();

	/**
	 * Replaces the list with the files of the ids once their entries are loaded.
	 */
	public Task<None> setFiles(final List<Id> ids) {
		final List<Id> copy = new ArrayList<>(ids);
		return Task.create(Exec.inBackground(), () -> {
			List<DTOContainer> entries = new ArrayList<>(copy.size());
			for (Id id : copy) {
				if (Thread.currentThread().isInterrupted()) {
					return Result.err(DSErr.auto(new InterruptedException()));
				}
				Result<DTO, DSErr> dto = SourceManager.getDTO(id);
				entries.add(dto.isOk() ? DTOContainer.CreateOk(dto.get()) : DTOContainer.CreateMissing(id, dto.getErr()));
			}
			synchronized (FileList.this) {
				mEntries = entries;
			}
			return Result.none();
		});
	}

	public synchronized int getCount() {
		return mEntries.size();
	}

	public synchronized DTOContainer getDTO(int position) {
		return mEntries.get(position);
	}

	/**
	 * Puts the entry in place of the file with the id; false when the list has no such file.
	 */
	public synchronized boolean updateItem(Id id, DTO dto) {
		for (int i = 0; i < mEntries.size(); i++) {
			if (mEntries.get(i).getId().equals(id)) {
				mEntries.set(i, DTOContainer.CreateOk(dto));
				return true;
			}
		}
		return false;
	}
}

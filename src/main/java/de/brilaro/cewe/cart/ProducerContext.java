package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWProject;

import java.io.File;

/**
 * What a producer of a project's order files works with: the project and the folder the order's
 * files are written to.
 */
public class ProducerContext {

	private final CWProject<?> mProject;
	private final File mOrderFolder;

	public ProducerContext(CWProject<?> project, File orderFolder) {
		mProject = project;
		mOrderFolder = orderFolder;
	}

	public CWProject<?> getProject() {
		return mProject;
	}

	public File getOrderFolder() {
		return mOrderFolder;
	}
}

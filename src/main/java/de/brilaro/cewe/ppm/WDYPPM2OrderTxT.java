package de.brilaro.cewe.ppm;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.projectmanager.Scrapers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * Helpers turning a wdyppm project into its order text.
 */
public class WDYPPM2OrderTxT {

	public static final String PROJECT_META_FILE = "project.meta";

	/**
	 * Writes the project's meta data (id, kind, name, article, page count) into the order folder
	 * and names the file in the order text.
	 */
	public static void setProjectMetaFile(TxTDocument txt, ProducerContext context) {
		CWProject<?> project = context.getProject();
		Result<String, DSErr> name = project.getData().execute(DataSource.IsolationLevel.Default, Scrapers::readProjectName);
		List<String> lines = new ArrayList<>();
		lines.add("id=" + project.getId());
		lines.add("kind=" + project.getProjectModelKind());
		lines.add("name=" + (name.isOk() ? name.get() : ""));
		lines.add("article=" + txt.getArticleId());
		lines.add("pages=" + txt.getPageCount());
		File folder = context.getOrderFolder();
		try {
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("cannot create " + folder);
			}
			Files.write(new File(folder, PROJECT_META_FILE).toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write the project meta file", e);
		}
		txt.setProjectMetaFile(PROJECT_META_FILE);
	}
}

/*
 * Converts prints.xml into prints.json within one transaction. It checks that the file exists,
 * parses each print element into a new PrintsEditor with the CLASSIC aspect ratio, writes the
 * JSON, and then deletes the XML. Each step runs only if the one before succeeded. Once the
 * conversion has succeeded, a later run finds no prints.xml and does nothing.
 */
package de.brilaro.cewe.prints.migration;

import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Moves a prints project of the first format (prints.xml, one print element per photo with its
 * resource, article and quantity) to the json format of {@link PrintsEditor}. A project without
 * prints.xml is left as it is.
 */
public class MigrateV1ToV2 implements ProjectProcessor<None> {

	static final Path PRINTS_XML = Path.create("prints.xml");

	private final CWResources mResources;

	public MigrateV1ToV2(CWResources resources) {
		mResources = resources;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction transaction) {
		Result<Boolean, DSErr> exists = DS.exists(transaction, PRINTS_XML);
		if (exists.hasErr()) {
			return Result.err(exists.getErr());
		}
		if (!exists.get()) {
			return Result.none();
		}
		Result<PrintsEditor, DSErr> editor = DS.read(transaction, PRINTS_XML, in -> {
			try {
				Document doc = XMLHelper.load(in);
				// The editor starts empty, with a null default article and CLASSIC as the last
				// used aspect ratio.
				PrintsEditor ed = PrintsEditor.createNew(mResources, new ArrayList<>(), null, PrintAspectRatio.CLASSIC);
				// getElementsByTagName matches print elements at any depth, not only direct
				// children.
				NodeList prints = doc.getDocumentElement().getElementsByTagName("print");
				for (int i = 0; i < prints.getLength(); i++) {
					Element p = (Element) prints.item(i);
					Id resource = Id.parse(p.getAttribute("resource")).get();
					String quantity = p.getAttribute("quantity");
					// A missing attribute reads as "" in DOM, so a missing quantity becomes 1 and
					// a missing article becomes "". For example, quantity="3" gives 3, while a
					// non-numeric quantity throws and is caught below.
					ed.addPrint(resource, p.getAttribute("articleId"), quantity.isEmpty() ? 1 : Integer.parseInt(quantity), PrintAspectRatio.CLASSIC);
				}
				return Result.ok(ed);
			} catch (Exception e) {
				return Result.err(DSErr.auto(e));
			}
		});
		// prints.xml is deleted only after prints.json was written, so a failed write leaves the
		// XML in place.
		return editor.ifOk(ed -> PrintsEditor.save(ed.getModel(), transaction)).ifOk(n -> DS.delete(transaction, PRINTS_XML));
	}

	@Override
	public JSONObject describe() {
		JSONObject jo = new JSONObject();
		jo.put("action", "printsV1ToV2");
		return jo;
	}
}

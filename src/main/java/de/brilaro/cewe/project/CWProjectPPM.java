package de.brilaro.cewe.project;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.w3c.dom.Document;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * A project whose model is a wdyppm document, stored as "project.ppm".
 */
public abstract class CWProjectPPM<E extends ProjectDocument> extends CWProject<E> {

	public static final Path PROJECT_PPM = Path.create("project.ppm");

	@Override
	protected Optional<E> parseModel(DataSourceTransaction transaction) {
		Result<Boolean, DSErr> exists = DS.exists(transaction, PROJECT_PPM);
		if (!exists.isOk() || !exists.get()) {
			return Optional.none();
		}
		Result<E, DSErr> res = DS.read(transaction, PROJECT_PPM, in -> {
			try {
				Document doc = XMLHelper.load(in);
				return Result.ok(new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), getProjectModelType()));
			} catch (Exception e) {
				return Result.err(DSErr.auto(e));
			}
		});
		res.logErr();
		return res.isOk() ? Optional.some(res.get()) : Optional.none();
	}

	@Override
	public Result<None, DSErr> saveModel(Optional<E> model, DataSourceTransaction transaction) {
		if (!model.isPresent()) {
			return Result.none();
		}
		try {
			return DS.writeUTF8(transaction, PROJECT_PPM, XMLHelper.transform(new XMLMarshaller().marshal(model.get())));
		} catch (Exception e) {
			return Result.err(DSErr.auto(e));
		}
	}
}

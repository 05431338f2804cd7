/*
 * Describes an event box project kind to the project framework: its model kind id, its document
 * class, and its article ids. It declares no migrations. It offers the order text generator only
 * while a document is loaded, and its cart conversion and production both go through the order
 * text classes.
 */
package de.brilaro.cewe.event_box;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.projectmanager.Migration;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

/**
 * An event box project: its document in project.ppm, ordered through its order text.
 */
public class CWProjectEventBox extends CWProjectPPM<ProjectDocumentEventBox> {
	/**
	 * Returned as the project model kind, so it names this kind of project.
	 */
	public static final String ID = "cweventbox";

	@Override
	public String getProjectModelKind() {
		return ID;
	}

	@Override
	public Class<ProjectDocumentEventBox> getProjectModelType() {
		return ProjectDocumentEventBox.class;
	}

	/**
	 * The box's article, none while no document is loaded.
	 */
	@Override
	public List<Integer> getArticleIds() {
		List<Integer> ids = new ArrayList<>();
		// With no model loaded the list is empty; otherwise it holds exactly one article id, taken
		// from the document.
		if (getModel().isPresent()) {
			ids.add(getModel().get().getArticleIdAsInt());
		}
		return ids;
	}

	@Override
	protected List<Migration> getProjectMigrations() {
		// A new empty list each time: this project kind declares no migrations.
		return new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <A> Optional<A> getAbstraction(Class<A> abstraction) {
		// Only the order text generator is offered, and only while a model is loaded; any other
		// type, or no model, gives none.
		if (abstraction.equals(OrderTxTModelGenerator.class) && getModel().isPresent()) {
			return Optional.some((A) new EventBoxOrderTxt(getModel().get()));
		}
		return Optional.none();
	}

	@Override
	public XTCIConverter createXTCIConverter() {
		// The converter and the producer both work on the order text, the same format the
		// generator above provides.
		return new OrderTxTConverter();
	}

	@Override
	public XTCIProducer createXTCIProducer() {
		return new OrderTxTProducer();
	}
}

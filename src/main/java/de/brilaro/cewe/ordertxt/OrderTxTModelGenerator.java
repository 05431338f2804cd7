package de.brilaro.cewe.ordertxt;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;

/**
 * Turns a project into its order text: converted to be priced, produced (with its page files) to
 * be ordered. Projects hand it out as an abstraction.
 */
public interface OrderTxTModelGenerator {

	TxTDocument convertDocument(int quantity);

	TxTDocument produceDocument(ProducerContext context, int quantity);
}

package de.brilaro.cewe.prints;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIProducer;

import java.io.IOException;

/**
 * Produces an instant print (DFM) order of an OMS prints project: order.txt and one image per
 * print in the order folder, under the order's access code.
 */
public class DFMPrintsProducer implements XTCIProducer {

	public void produce(ProducerContext context, String accessCode) throws IOException, InterruptedException {
		((CWProjectOMSPrints) context.getProject()).exportAsDfmLocalOrder(context.getOrderFolder(), accessCode, null);
	}
}

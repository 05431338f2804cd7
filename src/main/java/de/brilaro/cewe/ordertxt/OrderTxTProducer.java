/*
 * Writes a project's order text to disk. The project's generator produces the document for the
 * context and quantity, and the order folder is created when it is missing. The lines of the
 * document are then written as the order text file, and the document is returned to the caller.
 */
package de.brilaro.cewe.ordertxt;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.model.TxTDocument;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Produces a project's order text through its generator and writes it as "order.txt" into the
 * order folder of the context.
 */
public class OrderTxTProducer implements XTCIProducer {

	public static final String ORDER_TXT = "order.txt";

	public TxTDocument produce(ProducerContext context, int quantity) throws IOException {
		// A project that offers no generator fails here with an IOException naming the project.
		OrderTxTModelGenerator generator = context.getProject().getAbstraction(OrderTxTModelGenerator.class)
				.getOrThrow(() -> new IOException("no order text for " + context.getProject()));
		TxTDocument doc = generator.produceDocument(context, quantity);
		File folder = context.getOrderFolder();
		// The directory is checked first because mkdirs also returns false when the folder already
		// exists.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		// Each entry of toLines becomes one UTF-8 line, and an existing file is replaced.
		Files.write(new File(folder, ORDER_TXT).toPath(), doc.toLines(), StandardCharsets.UTF_8);
		return doc;
	}
}

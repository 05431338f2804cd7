package de.brilaro.shoppingcart;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shopping cart: the ordered projects and the cart's properties (delivery, payment, coupon
 * and the like, as text). A cart loaded from a file is written back to it on {@link #commit()}.
 */
@Root(name = "cart")
public class Cart implements MarshalledObject, UnmarshalledObject, Serializable {

	/**
	 * One stored property.
	 */
	@Root(name = "property")
	public static class Property implements Serializable {
		@Attribute
		String name;
		@Attribute
		String value;
	}

	@ElementList(entry = "order")
	private List<Order> orders = new ArrayList<>();

	@ElementList(entry = "property")
	private List<Property> properties;

	private transient Map<String, String> mProperties = new LinkedHashMap<>();
	private transient File mFile;

	/**
	 * An empty cart kept in memory only.
	 */
	public Cart() {
	}

	/**
	 * The cart stored in the file, or a new empty one when there is none or it cannot be read (an
	 * unreadable file is logged and will be overwritten).
	 */
	public static Cart loadOrCreate(File file) {
		Cart cart = null;
		if (file.isFile()) {
			try {
				cart = new XMLUnmarshaller().unmarshal(XMLHelper.load(file).getDocumentElement(), Cart.class);
			} catch (Exception e) {
				LoggerFactory.getLogger(Cart.class).error("cannot read the cart {}, starting empty", file, e);
			}
		}
		if (cart == null) {
			cart = new Cart();
		}
		cart.mFile = file;
		return cart;
	}

	/**
	 * The entries; changes to the list change the cart.
	 */
	public synchronized List<Order> getOrders() {
		return orders;
	}

	/**
	 * Adds the project, or raises its count when it is in the cart already.
	 */
	public synchronized Order addOrder(String contentId, int count) {
		for (Order o : orders) {
			if (o.getContentId().equals(contentId)) {
				o.setCount(o.getCount() + count);
				return o;
			}
		}
		long id = 1;
		for (Order o : orders) {
			id = Math.max(id, o.getId() + 1);
		}
		Order o = new Order(id, contentId, count);
		orders.add(o);
		return o;
	}

	/**
	 * The properties; changes to the map change the cart.
	 */
	public synchronized Map<String, String> getProperties() {
		return mProperties;
	}

	public synchronized void setProperties(Map<String, String> properties) {
		mProperties = new LinkedHashMap<>(properties);
	}

	/**
	 * Writes the cart to the file it was loaded from; a cart kept in memory only is not written.
	 */
	public synchronized void commit() throws IOException {
		if (mFile != null) {
			save(mFile);
		}
	}

	/**
	 * Writes the cart to the file, replacing it only once the cart is written completely.
	 */
	public synchronized void save(File file) throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			XMLHelper.transform(new XMLMarshaller().marshal(this), out);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot write the cart", e);
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IOException("cannot replace " + file);
		}
	}

	@Override
	public synchronized void beforeMarshal() {
		properties = new ArrayList<>();
		for (Map.Entry<String, String> e : mProperties.entrySet()) {
			Property p = new Property();
			p.name = e.getKey();
			p.value = e.getValue();
			properties.add(p);
		}
	}

	@Override
	public synchronized void unmarshalComplete() {
		if (orders == null) {
			orders = new ArrayList<>();
		}
		mProperties = new LinkedHashMap<>();
		if (properties != null) {
			for (Property p : properties) {
				mProperties.put(p.name, p.value);
			}
		}
	}
}

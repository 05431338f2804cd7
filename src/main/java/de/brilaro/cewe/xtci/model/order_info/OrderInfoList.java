package de.brilaro.cewe.xtci.model.order_info;

import de.brilaro.cewe.xtci.model.XTCIResponse;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The orders XTCI knows under an order id, with their status and positions.
 */
@Root(name = "response")
public class OrderInfoList extends XTCIResponse implements Serializable {

	/**
	 * An order: its ids at the customer account and the lab, its status, when it was placed
	 * ("yyyy-MM-dd'T'HH:mm:ss"), the parcel's tracking link and the ordered positions.
	 */
	@Root(name = "order")
	public static class Order implements Serializable {
		@Attribute
		private int customer_id;
		@Attribute
		private int lab_order_id;
		@Attribute
		private String status;
		@Attribute
		private String timestamp;
		@Attribute
		private String tracking_link;
		@ElementList(entry = "position")
		private List<Position> positions;

		public int getCustomer_id() {
			return customer_id;
		}

		public void setCustomer_id(int customer_id) {
			this.customer_id = customer_id;
		}

		public int getLab_order_id() {
			return lab_order_id;
		}

		public void setLab_order_id(int lab_order_id) {
			this.lab_order_id = lab_order_id;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}

		/**
		 * Null until the parcel is shipped.
		 */
		public String getTracking_link() {
			return tracking_link;
		}

		public void setTracking_link(String tracking_link) {
			this.tracking_link = tracking_link;
		}

		public List<Position> getPositions() {
			return positions == null ? new ArrayList<>() : positions;
		}

		public void setPositions(List<Position> positions) {
			this.positions = positions;
		}
	}

	/**
	 * An ordered article and its quantity; the title may be missing.
	 */
	@Root(name = "position")
	public static class Position implements Serializable {
		@Attribute
		private int art_id;
		@Attribute
		private int quantity;
		@Attribute
		private String title;

		public int getArt_id() {
			return art_id;
		}

		public void setArt_id(int art_id) {
			this.art_id = art_id;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}

	@ElementList(entry = "order")
	private List<Order> orders;

	public List<Order> getOrders() {
		return orders == null ? new ArrayList<>() : orders;
	}

	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}
}

package de.brilaro.cewe.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The orders a project was ordered in.
 */
public class DTOrderInformation extends ImmutableDataTransfer<DTOrderInformation.CWOrderInformations> {

	public DTOrderInformation(CWOrderInformations value) {
		super(value);
	}

	@Override
	public DTOrderInformation setValue(CWOrderInformations value) {
		return new DTOrderInformation(value);
	}

	public static final class CWOrderInformations implements Serializable {
		private final List<CWOrderInfomation> mOrderInformations;

		public CWOrderInformations(List<CWOrderInfomation> orderInformations) {
			mOrderInformations = new ArrayList<>(orderInformations);
		}

		public List<CWOrderInfomation> getOrderInformations() {
			return Collections.unmodifiableList(mOrderInformations);
		}
	}

	/**
	 * One order: its id, when it was placed and, per ordered project, the data its cloud upload
	 * is tied to the order with.
	 */
	public static final class CWOrderInfomation implements Serializable {
		private final String mOrderId;
		private final Long mTimestamp;
		private final List<ProjectData> mProjectData;
		private final String mDFMAccessCode;
		private final boolean mPaid;

		/**
		 * @param dfmAccessCode the code the store (DFM) order is reached with, null for none
		 * @param paid          whether the order is paid
		 */
		public CWOrderInfomation(String orderId, Long timestamp, List<ProjectData> projectData, String dfmAccessCode, boolean paid) {
			mDFMAccessCode = dfmAccessCode;
			mPaid = paid;
			mOrderId = orderId;
			mTimestamp = timestamp;
			mProjectData = new ArrayList<>(projectData);
		}

		public String getDFMAccessCode() {
			return mDFMAccessCode;
		}

		public boolean isPaid() {
			return mPaid;
		}

		public String getOrderId() {
			return mOrderId;
		}

		public Long getTimestamp() {
			return mTimestamp;
		}

		public List<ProjectData> getProjectData() {
			return Collections.unmodifiableList(mProjectData);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CWOrderInfomation)) {
				return false;
			}
			CWOrderInfomation other = (CWOrderInfomation) o;
			return Objects.equals(mOrderId, other.mOrderId) && Objects.equals(mTimestamp, other.mTimestamp);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mOrderId, mTimestamp);
		}

		public static final class ProjectData implements Serializable {
			public final String projectId;
			public final String sessionToken;
			public final String orderPositionId;

			public ProjectData(String projectId, String sessionToken, String orderPositionId) {
				this.projectId = projectId;
				this.sessionToken = sessionToken;
				this.orderPositionId = orderPositionId;
			}

			/**
			 * The data of the given project, null if the order has none for it.
			 */
			public static ProjectData findProjectData(List<ProjectData> data, String projectId) {
				for (ProjectData d : data) {
					if (d.projectId.equals(projectId)) {
						return d;
					}
				}
				return null;
			}
		}
	}
}
